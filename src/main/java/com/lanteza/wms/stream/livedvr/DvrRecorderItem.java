/*
 * Holds one recorder definition. The name and class name are fixed at construction; the
 * description can be set later. getProperties returns the item's own map, so callers fill in
 * properties in place.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

/** One DVR recorder definition of a vhost: its name and the recorder class. */
public class DvrRecorderItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	/**
	 * This map is created with the item and never replaced, so getProperties always returns the
	 * same instance.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name, String baseClass)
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
		return "DvrRecorderItem[" + name + ", " + baseClass + "]";
	}
}
