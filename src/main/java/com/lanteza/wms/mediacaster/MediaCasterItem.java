package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

/**
 * One media caster definition of a vhost: its name, the media caster class, the stream type its streams are
 * published as, the connection timeout and how long an unused caster is kept alive (both in milliseconds).
 * Also makes and parses media caster id strings: the stream name alone, or the name followed by the packetizer and
 * repeater it is pulled for ("name|packetizer|repeater").
 */
public class MediaCasterItem
{
	public static final char ID_SEPARATOR = '|';

	private String name = null;
	private String baseClass = null;
	private String streamType = null;
	private String description = null;
	private int connectionTimeout = 12000;
	private int keepAliveTime = 60000;
	private WMSProperties properties = new WMSProperties();

	public MediaCasterItem(String name, String baseClass, String streamType)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.streamType = streamType;
	}

	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;
		return streamName + ID_SEPARATOR + (liveStreamPacketizer == null ? "" : liveStreamPacketizer) + ID_SEPARATOR + (liveStreamRepeater == null ? "" : liveStreamRepeater);
	}

	public static MediaCasterStreamId parseIdString(String idString)
	{
		int repeaterPos = idString.lastIndexOf(ID_SEPARATOR);
		int packetizerPos = repeaterPos > 0 ? idString.lastIndexOf(ID_SEPARATOR, repeaterPos - 1) : -1;
		if (packetizerPos < 0)
			return new MediaCasterStreamId(idString, null, null);

		String packetizer = idString.substring(packetizerPos + 1, repeaterPos);
		String repeater = idString.substring(repeaterPos + 1);
		return new MediaCasterStreamId(idString.substring(0, packetizerPos), packetizer.length() == 0 ? null : packetizer, repeater.length() == 0 ? null : repeater);
	}

	public String idStringToName(String idString)
	{
		return parseIdString(idString).getName();
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "MediaCasterItem[" + name + ", " + baseClass + ", streamType: " + streamType + ", connectionTimeout: " + connectionTimeout + ", keepAliveTime: " + keepAliveTime + "]";
	}
}
