package com.lanteza.wms.dvr;

/**
 * What storing a group of chunks gave: the chunk index (-1 when nothing was stored) and the start times of each track.
 */
public class DvrChunkStorageInfo
{
	public long index = -1;
	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;
	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;
	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		return "chunkStorageInfo{index:" + index + " v:" + vDvrStartTime + "/" + vPacketTime + "/" + vUtcTime + " a:" + aDvrStartTime + "/" + aPacketTime + "/" + aUtcTime
				+ " d:" + dDvrStartTime + "/" + dPacketTime + "/" + dUtcTime + "}";
	}
}
