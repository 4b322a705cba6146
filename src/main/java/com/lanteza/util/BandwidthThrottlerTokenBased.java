/*
 * Hands out byte allowances from a bucket that its own thread refills. run wakes every
 * fillFrequency milliseconds, adds rate bytes per second for the time that passed, caps the bucket
 * at maxBucketSize and, once a second, turns the bytes given out into throughput.
 * getByteAllocation may return fewer bytes than asked, down to 0. The bucket starts empty and is
 * filled only after the thread is started.
 */
package com.lanteza.util;

/**
 * Token bucket throttler: a thread adds rate bytes a second to the bucket, fillFrequency
 * milliseconds at a time, up to maxBucketSize; allocations take bytes out of it.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private final Object lock = new Object();
	private long rate = 1024 * 1024;
	private long maxBucketSize = 1024 * 1024;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private long allocated = 0;
	private long lastAllocated = 0;
	private long throughput = 0;
	private long throughputTime = System.currentTimeMillis();
	private volatile boolean running = true;

	public long getByteAllocation(int size)
	{
		synchronized (lock)
		{
			// Grants at most what the bucket holds, e.g. asking for 5000 with 3000 left returns
			// 3000 and empties it; a negative size gives 0.
			long n = Math.min(size, bucketSize);
			if (n < 0)
				n = 0;
			bucketSize -= n;
			allocated += n;
			return n;
		}
	}

	public void run()
	{
		long lastFill = System.currentTimeMillis();
		while (running)
		{
			try
			{
				Thread.sleep(fillFrequency);
			}
			catch (InterruptedException e)
			{
				break;
			}
			long now = System.currentTimeMillis();
			synchronized (lock)
			{
				// Uses the real time elapsed, not fillFrequency, so late wake-ups still add the
				// right amount; e.g. a rate of 1048576 over 100 ms gives 104857 bytes.
				bucketSize = Math.min(maxBucketSize, bucketSize + (rate * (now - lastFill)) / 1000L);
				if (now - throughputTime >= 1000)
				{
					throughput = ((allocated - lastAllocated) * 1000L) / (now - throughputTime);
					lastAllocated = allocated;
					throughputTime = now;
				}
			}
			lastFill = now;
		}
	}

	public void quit()
	{
		running = false;
		// Interrupting wakes the sleep so the loop ends at once.
		interrupt();
	}

	public long getRate()
	{
		return rate;
	}

	public void setRate(long rate)
	{
		this.rate = rate;
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public int getFillFrequency()
	{
		return fillFrequency;
	}

	public void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency > 0 ? fillFrequency : 100;
	}

	public long getBucketSize()
	{
		synchronized (lock)
		{
			return bucketSize;
		}
	}

	/**
	 * Bytes a second handed out, measured over the last second.
	 */
	public long getThroughput()
	{
		synchronized (lock)
		{
			return throughput;
		}
	}
}
