/*
 * Holds one definition's configured class names, filter, packetizer and repeater names, idle
 * frequency and properties, through plain getters and setters. Nothing here checks or loads the
 * named classes.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * One HTTP streamer definition of a vhost: its name, the adapter class that serves its requests (base class),
 * the application context class created per application instance, and its request filter and packetizers.
 */
public class HTTPStreamerItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String applicationContextClass = null;
	private String requestFilter = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Default 250, kept until setIdleFrequency is called; this class gives it no unit.
	 */
	private int idleFrequency = 250;
	/**
	 * Returned by reference from getProperties, so edits by callers change the definition itself;
	 * HTTPStreamerApplicationContextBase.init copies the entries into its own set.
	 */
	private WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Description, packetizer, repeater, idle frequency and properties are left out of this
		// string.
		return "HTTPStreamerItem[" + name + ", " + baseClass + ", " + applicationContextClass + ", filter: " + requestFilter + "]";
	}
}
