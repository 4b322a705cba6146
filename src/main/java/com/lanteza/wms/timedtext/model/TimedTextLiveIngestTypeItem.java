/*
 * Holds one live ingest type as a name and a timed text type string, both fixed at construction.
 * It also holds a WMSProperties object created per item, which callers fill in place through
 * getProperties.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

public class TimedTextLiveIngestTypeItem
{
	private String name = null;
	private String timedTextType = null;
	private WMSProperties properties = new WMSProperties();

	public TimedTextLiveIngestTypeItem(String name, String timedTextType)
	{
		this.name = name;
		this.timedTextType = timedTextType;
	}

	public String getName()
	{
		return name;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "{TimedTextLiveIngestTypeItem: " + name + " type:" + timedTextType + "}";
	}
}
