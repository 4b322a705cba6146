/*
 * Owns a vhost's idle worker threads and places each idle client on the worker with the fewest
 * clients. The poll settings apply only to workers created by the next start. Clients registered
 * before start, or after halt, wait in pending until start creates workers. Listeners are told of
 * each worker's creation and halt.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The idle workers of a vhost: clients (packetizers, recorders, RTP sessions ...) registered here get onIdle calls from the least loaded worker. */
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private List<IIdleNotify> pending = new ArrayList<IIdleNotify>();
	private Set<IIdleWorkerNotify> listeners = new HashSet<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Callbacks run on this copy, so the listener lock is not held while they run and a listener
	 * may add or remove listeners.
	 */
	private List<IIdleWorkerNotify> copyListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}

	public synchronized void start()
	{
		// At least one worker is made even when the count is zero or negative. Each worker is
		// started before listeners see it.
		for (int i = 0; i < Math.max(1, workerCount); i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : copyListeners())
				listener.onIdleWorkerCreate(worker);
		}
		for (IIdleNotify client : pending)
			registerIdleClient(client);
		pending.clear();
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : copyListeners())
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		if (workers.isEmpty())
		{
			pending.add(client);
			return;
		}
		IdleWorkerUtil target = workers.get(0);
		for (IdleWorkerUtil worker : workers)
		{
			// Strict less-than keeps the earliest of tied workers: client counts 3,1,1 choose the
			// second worker.
			if (worker.getClientCount() < target.getClientCount())
				target = worker;
		}
		target.addClient(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// Covers a client that is still pending as well as one already placed on a worker.
		pending.remove(client);
		for (IdleWorkerUtil worker : workers)
		{
			// Stops at the first worker that held the client.
			if (worker.removeClient(client))
				break;
		}
	}
}
