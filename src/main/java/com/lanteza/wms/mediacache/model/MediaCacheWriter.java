package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Writes a block read from a source into the item's store file (runs on the cache's writer pool).
 */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem mediaCacheItem = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem mediaCacheItem, MediaCacheBlockPtr blockPtr)
	{
		this.mediaCacheItem = mediaCacheItem;
		this.blockPtr = blockPtr;
	}

	public void run()
	{
		try
		{
			mediaCacheItem.saveBlock(blockPtr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheWriter.class).error("MediaCacheWriter.run: " + mediaCacheItem.getMediaName(), e);
		}
	}
}
