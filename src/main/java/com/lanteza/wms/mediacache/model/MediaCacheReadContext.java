/*
 * Holds the IMediaCacheReader a read belongs to; it is set once in the constructor and never
 * changed.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
