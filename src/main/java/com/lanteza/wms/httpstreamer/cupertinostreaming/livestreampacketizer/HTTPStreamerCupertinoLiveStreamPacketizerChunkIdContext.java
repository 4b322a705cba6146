package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/** What a chunk id handler knows of a new live segment: its running index and its start in 90kHz units. */
public class HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext
{
	private long chunkIndex = 0;
	private long timecode = 0;

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
