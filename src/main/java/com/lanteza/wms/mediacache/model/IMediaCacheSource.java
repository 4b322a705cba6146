/*
 * A configured media origin for the cache: name, base class, source path, block size, properties,
 * reader class, time-to-live bounds, and read-ahead and pass-through settings. canHandle tests a
 * path, and loadCacheItem or newCacheItem produce cache items.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaCacheSource
{
	public boolean canHandle(String fullPath);

	public MediaCachePerformanceCounter getPerformanceCount();

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public String getBaseClass();

	public void setBaseClass(String baseClass);

	public String getSourcePath();

	public void setSourcePath(String sourcePath);

	public int getDefaultBlockSize();

	public void setDefaultBlockSize(int defaultBlockSize);

	public WMSProperties getProperties();

	public void setProperties(WMSProperties properties);

	public String getReaderClass();

	public void setReaderClass(String readerClass);

	public MediaCache getMediaCache();

	public void setMediaCache(MediaCache mediaCache);

	public long getMinTimeToLive();

	public void setMinTimeToLive(long minTimeToLive);

	public long getMaxTimeToLive();

	public void setMaxTimeToLive(long maxTimeToLive);

	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem);

	/**
	 * Same as the two-argument form but also takes the media length and last-modified time.
	 */
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem, long mediaLength, long mediaLastModified);

	public IMediaCacheItem newCacheItem(String sourcePath);

	public boolean isReadAhead();

	public void setReadAhead(boolean readAhead);

	public int getReadAheadThreshold();

	public void setReadAheadThreshold(int readAheadThreshold);

	public boolean isPassThru();

	public void setPassThru(boolean value);
}
