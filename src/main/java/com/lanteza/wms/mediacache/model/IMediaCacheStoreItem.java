/*
 * Describes one entry of a media cache store: its length, the store holding it, its media,
 * properties and block file paths, its properties, and a block mask that updateBlockMask changes
 * for a segment at an offset and size. initMedia takes the file size.
 */
package com.lanteza.wms.mediacache.model;

import java.util.Properties;

public interface IMediaCacheStoreItem
{
	public long length();

	public void setLength(long length);

	public MediaCacheStore getStore();

	public String getMediaPath();

	public String getPropertiesPath();

	public String getBlockPath();

	public Properties getProperties();

	public void setProperties(Properties properties);

	public byte[] getBlockMask();

	public void setBlockMask(byte[] blockMask);

	public void updateBlockMask(byte[] segment, long offset, long size);

	public void initMedia(long fileSize);
}
