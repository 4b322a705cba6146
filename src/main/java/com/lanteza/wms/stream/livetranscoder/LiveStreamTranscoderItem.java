/*
 * Describes one transcoder definition: its name, the class the factory loads, an optional
 * description, and properties that the base transcoder merges before the application instance's.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

/** One live stream transcoder definition of a vhost: its name and the transcoder class. */
public class LiveStreamTranscoderItem
{
	private String name = null;
	/**
	 * Must be a full class name that Class.forName can load, with a public no-argument
	 * constructor.
	 */
	private String baseClass = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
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
		return "LiveStreamTranscoderItem[" + name + ", " + baseClass + "]";
	}
}
