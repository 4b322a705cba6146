/*
 * Runs as a daemon thread that calls onIdle on each registered client in turn, then sleeps for the
 * rest of the poll period. The client map, keyed by client with its last-call time, is guarded by
 * the thread's own monitor. The same monitor carries halt's wake-up to the sleeping loop.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One idle worker thread: calls onIdle on its clients every poll period with the time since their last call. */
public class IdleWorkerUtil extends Thread
{
	private int index = 0;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private Map<IIdleNotify, Long> clients = new LinkedHashMap<IIdleNotify, Long>();

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
		setName("IdleWorker-" + index);
		setDaemon(true);
	}

	public int getIndex()
	{
		return index;
	}

	public synchronized void addClient(IIdleNotify client)
	{
		// Stamps the current time, so the first onIdle reports the time since registration; adding
		// a client again resets its stamp.
		clients.put(client, System.currentTimeMillis());
	}

	public synchronized boolean removeClient(IIdleNotify client)
	{
		return clients.remove(client) != null;
	}

	public synchronized int getClientCount()
	{
		return clients.size();
	}

	public synchronized void halt()
	{
		running = false;
		notifyAll();
	}

	@Override
	public void run()
	{
		while (true)
		{
			long start = System.currentTimeMillis();
			List<IIdleNotify> list = null;
			synchronized (this)
			{
				if (!running)
					break;
				// Callbacks run on a copy and outside the lock, so clients may register or
				// unregister from inside onIdle.
				list = new ArrayList<IIdleNotify>(clients.keySet());
			}
			for (IIdleNotify client : list)
			{
				long now = System.currentTimeMillis();
				Long last = null;
				synchronized (this)
				{
					last = clients.get(client);
					// A client removed after the copy was taken is skipped.
					if (last == null)
						continue;
					clients.put(client, now);
				}
				try
				{
					client.onIdle(now - last);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error("IdleWorkerUtil.run: ", e);
				}
			}
			// For example, with pollFreq 100 a 30 ms pass waits 70 ms, while a 120 ms pass waits
			// only minimumWaitTime.
			long wait = Math.max(minimumWaitTime, pollFreq - (System.currentTimeMillis() - start));
			synchronized (this)
			{
				// Checked again under the lock, so a halt that arrives during the pass ends the
				// thread before it sleeps. halt's notifyAll cuts a wait short, and an interrupt
				// also ends the loop.
				if (!running)
					break;
				try
				{
					wait(wait);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}
}
