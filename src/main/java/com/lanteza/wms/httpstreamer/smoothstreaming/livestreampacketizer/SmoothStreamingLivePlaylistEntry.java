/*
 * Plain holder for one playlist quality level, filled and read through setters and getters that
 * store values exactly as given, with no checks or conversion. Some values (playlist bitrate,
 * extension, numeric bitrate, total bitrate, entry type) can be set but are not read back here.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// one video quality level of a live SMIL playlist: the stream that carries it and its bitrates
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * The bitrate is kept as text, while bitrateNum holds a numeric form set separately; nothing
	 * here keeps the two in step.
	 */
	private String bitrate = null;
	private String playlistBitrate = null;
	private String streamName = null;
	private String streamExt = null;
	private int bitrateNum = 0;
	/**
	 * Total, audio and video bitrates are set independently; nothing checks that audio plus video
	 * equals the total.
	 */
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;
	private int index = 0;

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	// position of this entry in its playlist (0 = the first quality level)
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
}
