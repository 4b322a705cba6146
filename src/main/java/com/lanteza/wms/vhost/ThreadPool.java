package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A named pool of VHostWorkerThreads of a vhost (or of the server when the vhost is null). */
public class ThreadPool
{
	private IVHost vhost = null;
	private String name = null;
	private ThreadPoolExecutor executor = null;
	private AtomicInteger threadCount = new AtomicInteger();

	public ThreadPool(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public void init(int poolSize)
	{
		executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			VHostWorkerThread thread = new VHostWorkerThread(r, vhost);
			thread.setName(name + "-" + threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		})
		{
			@Override
			protected void afterExecute(Runnable r, Throwable t)
			{
				if (t != null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error("ThreadPool[" + name + "]: task failed", t);
				if (Thread.currentThread() instanceof IWorkerThreadClear)
					((IWorkerThreadClear)Thread.currentThread()).clear();
			}
		};
	}

	public void execute(Runnable task)
	{
		executor.execute(task);
	}

	public Executor getExecutor()
	{
		return executor;
	}

	/** Lets running tasks (the transports' workers end once unbound) finish for up to a second, then interrupts them. */
	public void terminate()
	{
		executor.shutdown();
		try
		{
			if (executor.awaitTermination(1, TimeUnit.SECONDS))
				return;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		executor.shutdownNow();
	}
}
