/*
 * Keeps seven running byte totals in AtomicLong fields. Each inc method adds with addAndGet, so
 * many threads can count at once without a lock. Each getter reads one total on its own with get,
 * so several totals read one after another are not one consistent snapshot.
 */
package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte counts of the media cache: where reads were served from and why.
 */
public class MediaCachePerformanceCounter
{
	private AtomicLong readSource = new AtomicLong();
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();

	/**
	 * len is added as given; a negative value lowers the total.
	 */
	public void incReadSource(long len)
	{
		readSource.addAndGet(len);
	}

	public void incReadCache(long len)
	{
		readCache.addAndGet(len);
	}

	public void incHitPendingWrites(long len)
	{
		hitPendingWrites.addAndGet(len);
	}

	public void incHitStore(long len)
	{
		hitStore.addAndGet(len);
	}

	public void incMissNotInCache(long len)
	{
		missNotInCache.addAndGet(len);
	}

	public void incMissWriteFull(long len)
	{
		missWriteFull.addAndGet(len);
	}

	public void incMissStoreFull(long len)
	{
		missStoreFull.addAndGet(len);
	}

	public long getReadSource()
	{
		return readSource.get();
	}

	public long getHitPendingWrites()
	{
		return hitPendingWrites.get();
	}

	public long getMissWriteFull()
	{
		return missWriteFull.get();
	}

	public long getMissStoreFull()
	{
		return missStoreFull.get();
	}
}
