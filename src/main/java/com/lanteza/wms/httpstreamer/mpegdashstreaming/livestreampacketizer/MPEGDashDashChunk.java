/*
 * Holds one MPEG-DASH segment: its type and index, fixed at construction, a PacketFragmentList for
 * its bytes, and its timecode and duration in units of timescale. The timescale defaults to 1000,
 * so times are in ms until setTimescale changes it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import java.util.Date;

import com.lanteza.util.PacketFragmentList;

// one MPEG-DASH segment (init or media): its bytes and its place on the track's time line
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	private long chunkIndex = -1;
	/**
	 * getFragments returns this list itself, so fragments added through it become the chunk's
	 * bytes.
	 */
	private PacketFragmentList fragments = new PacketFragmentList();
	private long timecode = 0;
	private long duration = 0;
	private long timescale = 1000;
	/**
	 * Set when the chunk is constructed; it has no setter.
	 */
	private Date creationDate = new Date();
	/**
	 * Starts true, so code that fills the chunk must clear it on failure.
	 */
	private boolean fillSuccessful = true;

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
}
