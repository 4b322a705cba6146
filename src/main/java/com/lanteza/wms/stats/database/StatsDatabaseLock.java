/*
 * Per-file record shared through StatsDatabase's lock map: the object callers synchronize on, a
 * count of references held by running or open users, and the shared open file handle.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class StatsDatabaseLock
{
	private volatile AtomicInteger refCount = new AtomicInteger(0);
	private IStatsFileDatabase db = null;

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}
	
	public int getRefCount()
	{
		return refCount.get();
	}

	public void incrementRefcount()
	{
		refCount.incrementAndGet();
	}

	public int decrementRefCount()
	{
		return refCount.decrementAndGet();
	}
}
