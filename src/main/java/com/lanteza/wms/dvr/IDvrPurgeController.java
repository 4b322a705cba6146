package com.lanteza.wms.dvr;

/**
 * Purges a store's chunks that fall out of its DVR window as its current DVR time moves on.
 */
public interface IDvrPurgeController
{
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentDvrTime);
	public long getLastPurgeTime();
}
