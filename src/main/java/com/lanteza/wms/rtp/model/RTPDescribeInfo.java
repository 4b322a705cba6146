/*
 * Plain holder, filled by a packetizer and read when the SDP of a track is written; every field
 * has a default, so an unset value never reads as null or zero.
 */
package com.lanteza.wms.rtp.model;

/**
 * A packetizer's part of an SDP description: its payload type, clock rate, channel count and attribute lines.
 */
public class RTPDescribeInfo
{
	/**
	 * 96 is the first of the dynamic RTP payload types (96 to 127).
	 */
	private int sdpTypeId = 96;
	/**
	 * Ticks per second of the track's RTP clock; 90000 is the standard clock for video.
	 */
	private int timescale = 90000;
	private int channels = 1;
	/**
	 * Starts empty, not null.
	 */
	private String sdpStr = "";

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	@Override
	public String toString()
	{
		return "describeInfo{type:" + sdpTypeId + " timescale:" + timescale + " channels:" + channels + "}";
	}
}
