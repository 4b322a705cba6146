package com.lanteza.wms.stream.file;

/**
 * One item of a playlist: the file to play, from where (playStart, ms) and for how long (playLen, ms; -1 to the end,
 * 0 a single frame), and the file timecodes where its play starts and stops (-1 until known).
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = "";
	private double playStart = 0;
	private double playLen = -1;
	private int playReset = 1;
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr == null ? "" : queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	/** The length asked for in ms: -1 to the end of the file, 0 a single frame. */
	public long getDuration()
	{
		return this.playLen < 0 ? -1 : Math.round(this.playLen);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
