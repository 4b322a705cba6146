/*
 * Describes one cache block and the buffer holding its bytes: block id, block size and count, a
 * slice of buffer given by offset and length, and a read result code. Every field is public and
 * also exposed through a getter, so callers may set fields directly.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheBlockPtr
{
	public long blockId = 0;
	public long blockSize = 0;
	public long blockCount = 0;
	public byte[] buffer = null;
	/**
	 * Start of the block's bytes inside buffer; read together with bufferLen, not from index 0.
	 */
	public long bufferOffset = 0;
	public long bufferLen = 0;
	// 0 = pending, 1 = read ok, 2 = read failed
	public int readResult = 0;
	protected MediaCachePendingRequestTracker pendingRequestTracker = null;

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	/**
	 * Byte position of the block in the media, derived rather than stored: for example, block 3
	 * with a size of 65536 starts at 196608.
	 */
	public long getBlockOffset()
	{
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public int getReadResult()
	{
		return readResult;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}
}
