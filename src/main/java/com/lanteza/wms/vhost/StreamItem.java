/*
 * Holds one named stream type. The name, base class and play class are fixed at construction,
 * while the description and the properties can change later.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

/** One stream type of a vhost: its name, stream class and player class (null if none). */
public class StreamItem
{
	private String name = null;
	private String baseClass = null;
	private String playClass = null;
	private String description = null;
	/**
	 * Made with the item and never replaced; callers change settings through the returned object.
	 */
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Leaves out the description and the properties.
		return "StreamItem[" + name + ", " + baseClass + ", " + playClass + "]";
	}
}
