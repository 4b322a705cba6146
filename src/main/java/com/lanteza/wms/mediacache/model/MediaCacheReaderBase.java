/*
 * Base class for cache readers. It keeps the cache item being read, an opaque object attached by
 * the caller, and the current file position. seek only stores the position without any range
 * check, so the reading code must handle a position past the item's length.
 */
package com.lanteza.wms.mediacache.model;

public abstract class MediaCacheReaderBase implements IMediaCacheReader
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected long pos = 0;
	protected Object opaqueObject = null;

	public IMediaCacheItem getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}
}
