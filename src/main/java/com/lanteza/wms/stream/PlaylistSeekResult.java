/*
 * Carries one seek from request to answer. setResults fills in the stream position reached, its
 * timecode, the frame type and a result code, and a separate video position and video timecode can
 * be added through their own setters. Until then the video timecode is -1 and both positions are
 * null.
 */
package com.lanteza.wms.stream;

/** What a media reader's seek found: the position to read on from and the timecode it lands on. */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = -1;
	private int resultFrameType = 0;
	private int resultCode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		// The result starts at the searched time, so if setResults never runs the result reads as
		// landing exactly where asked: 5000 in, 5000 out.
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Leaves the video timecode and the video position as they were; those have their own setters.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultFrameType, int resultCode)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultFrameType = resultFrameType;
		this.resultCode = resultCode;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public int getResultFrameType()
	{
		return resultFrameType;
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public void setStreamPos(IMediaReaderStreamPosition streamPos)
	{
		this.streamPos = streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
