/*
 * Holds the status of one cache item: whether it is active and in the store, its length, last
 * release time, reader count, pending write and read-ahead counts, and minimum and maximum time to
 * live. It has only getters and setters with no synchronization, so filling it and reading it in
 * one thread is up to the caller.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheItemInfo
{
	private boolean active = false;
	private boolean inStore = false;
	private long length = 0;
	/**
	 * Defaults to -1, unlike the other numbers here, which start at 0, so a value never set can be
	 * told apart from a time of 0.
	 */
	private long lastRelease = -1;
	private int readerSize = 0;
	private long pendingWriteCount = 0;
	private int pendingReadAheadCount = 0;
	/**
	 * Neither setter checks units or that the minimum stays at or below the maximum; any value is
	 * stored as given.
	 */
	private long minTimeToLive = 0;
	private long maxTimeToLive = 0;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isInStore()
	{
		return inStore;
	}

	public void setInStore(boolean inStore)
	{
		this.inStore = inStore;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getLastRelease()
	{
		return lastRelease;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public int getReaderSize()
	{
		return readerSize;
	}

	public void setReaderSize(int readerSize)
	{
		this.readerSize = readerSize;
	}

	public long getPendingWriteCount()
	{
		return pendingWriteCount;
	}

	public void setPendingWriteCount(long pendingWriteCount)
	{
		this.pendingWriteCount = pendingWriteCount;
	}

	public int getPendingReadAheadCount()
	{
		return pendingReadAheadCount;
	}

	public void setPendingReadAheadCount(int pendingReadAheadCount)
	{
		this.pendingReadAheadCount = pendingReadAheadCount;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
}
