/*
 * Random-access reader over a cache item with file-like open, seek, read, length and close, plus
 * an opaque slot for caller data.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheReader
{
	public IMediaCacheItem getMediaCacheItem();

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);

	public Object getOpaqueObject();

	public void setOpaqueObject(Object opaqueObject);

	public void open();

	public void close();

	public long length();

	public long lastModified();

	public void seek(long pos);

	public long getFilePointer();

	public int read(byte[] b, int off, int len);
}
