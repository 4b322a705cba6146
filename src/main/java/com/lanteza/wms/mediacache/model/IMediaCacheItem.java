/*
 * A single cached media file: its name, source, length and modification time, local file, and its
 * blocks, which may be cached or pending write. Reads go through a read context, either as a
 * result object or into a caller's buffer.
 */
package com.lanteza.wms.mediacache.model;

import java.io.File;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface IMediaCacheItem
{
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem);

	public String getMediaName();

	public IMediaCacheSource getMediaCacheSource();

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);

	public WMSReadWriteLock getSyncLock();

	public boolean exists();

	public long length();

	public void setLength(long length);

	public long lastModified();

	public void setLastModified(long lastModified);

	public void setMinTimeToLive(long minTimeToLive);

	public void setMaxTimeToLive(long maxTimeToLive);

	public String getLocalPath();

	public File getMediaFile();

	public int lock();

	public int unlock();

	public void close();

	public MediaCacheItemInfo getInfo();

	public IMediaCacheStoreItem getStoreItem();

	public IMediaCacheStoreItem getStoreItem(boolean createIfNull);

	public MediaCacheBlockPtr getBlockPtr(long offset, long len);

	/**
	 * Block ids here are the values posToBlock gives for file positions.
	 */
	public boolean isBlockInCache(long blockId);

	public MediaCacheBlockPtr getPendingWrites(long blockId);

	public void addPendingWrites(MediaCacheBlockPtr blockPtr);

	public MediaCacheBlockPtr removePendingWrites(long blockId);

	/**
	 * Pending writes are counted by these paired calls, so each increment needs a matching
	 * decrement.
	 */
	public void incPendingWriteCount();

	public void decPendingWriteCount();

	public long posToBlock(long pos);

	public boolean isReadAheadTrigger(long pos, int percent);

	public void tiggerReadAhead(long pos);

	public void readAhead();

	public void saveBlock(MediaCacheBlockPtr blockPtr);

	public MediaCacheReadResult read(MediaCacheReadContext ctx, long offset, long len);

	public long read(MediaCacheReadContext ctx, long pos, byte[] buf, long off, long len);
}
