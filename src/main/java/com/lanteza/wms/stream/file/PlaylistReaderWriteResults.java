package com.lanteza.wms.stream.file;

/** What a media reader wrote in one round: packets by type, the timecodes it spanned, its size, and whether it hit the end. */
public class PlaylistReaderWriteResults
{
	private PlaylistCursor cursor = null;
	private boolean hitEnd = false;
	private long audioPackets = 0;
	private long videoPackets = 0;
	private long dataPackets = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private long totalSize = 0;

	/** Results of the cursor's rounds: the last timecode written moves the cursor's too. */
	public PlaylistReaderWriteResults(PlaylistCursor cursor)
	{
		this.cursor = cursor;
	}

	public void reset()
	{
		this.hitEnd = false;
		this.audioPackets = 0;
		this.videoPackets = 0;
		this.dataPackets = 0;
		this.firstTC = -1;
		this.lastTC = -1;
		this.totalSize = 0;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		this.audioPackets++;
	}

	public long getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		this.videoPackets++;
	}

	public void incDataPackets()
	{
		this.dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		if (this.firstTC < 0)
			this.firstTC = lastTC;
		this.lastTC = lastTC;
		this.cursor.setLastTC(lastTC);
	}

	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}
}
