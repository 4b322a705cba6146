/*
 * Runs submitted tasks on a fixed pool of daemon threads with an unbounded queue; init replaces
 * any earlier pool, executeRaw creates a pool on demand, and terminate lets queued tasks finish
 * while refusing new ones.
 */
package com.lanteza.io;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of threads that run file reads (read ahead requests) for a virtual host.
 */
public class IOScheduler
{
	private ThreadPoolExecutor executor = null;
	private int poolSize = 0;

	public synchronized void init(int poolSize)
	{
		terminate();
		// A pool size of zero or less becomes one, so executeRaw before init gets a single thread.
		this.poolSize = poolSize > 0 ? poolSize : 1;
		executor = new ThreadPoolExecutor(this.poolSize, this.poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			Thread t = new Thread(r, "IOScheduler");
			t.setDaemon(true);
			return t;
		});
	}

	public synchronized void executeRaw(Runnable task)
	{
		if (executor == null)
			init(poolSize);
		executor.execute(task);
	}

	public synchronized void terminate()
	{
		if (executor != null)
			executor.shutdown();
		executor = null;
	}

	public int getPoolSize()
	{
		return poolSize;
	}

	public int getActiveCount()
	{
		ThreadPoolExecutor e = executor;
		return e == null ? 0 : e.getActiveCount();
	}

	public int getQueueSize()
	{
		ThreadPoolExecutor e = executor;
		return e == null ? 0 : e.getQueue().size();
	}
}
