package com.lanteza.util;

import java.util.LinkedList;

/**
 * A pool of at most maxSize objects made by a factory; acquire waits while all are in use.
 */
public class GenericPool<T>
{
	private final IGenericPoolFactory<T> factory;
	private final int maxSize;
	private final LinkedList<T> idle = new LinkedList<T>();
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(IGenericPoolFactory<T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public synchronized T acquire() throws Exception
	{
		waitingCount++;
		try
		{
			while (idle.isEmpty() && maxSize > 0 && activeCount >= maxSize)
				wait();
		}
		finally
		{
			waitingCount--;
		}
		T obj = idle.isEmpty() ? factory.create() : idle.removeFirst();
		activeCount++;
		return obj;
	}

	public synchronized void release(T obj)
	{
		activeCount--;
		if (obj != null)
			idle.addLast(obj);
		notifyAll();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
