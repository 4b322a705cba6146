package com.lanteza.wms.mediacaster;

/** The parts of a media caster id string: the stream name and the packetizer and repeater it is pulled for (or null). */
public class MediaCasterStreamId
{
	private String name = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	public MediaCasterStreamId(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.name = name;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getName()
	{
		return name;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
}
