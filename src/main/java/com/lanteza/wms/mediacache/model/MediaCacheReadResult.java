/*
 * A buffer plus the offset and length of the data within it, filled in by whoever performs the
 * read.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheReadResult
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
}
