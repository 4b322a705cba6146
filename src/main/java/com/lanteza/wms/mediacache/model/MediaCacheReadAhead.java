package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Reads the item's next pending read-ahead block from its source (runs on the cache's read-ahead pool).
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem mediaCacheItem = null;

	public MediaCacheReadAhead(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void run()
	{
		try
		{
			mediaCacheItem.readAhead();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheReadAhead.class).error("MediaCacheReadAhead.run: " + mediaCacheItem.getMediaName(), e);
		}
	}
}
