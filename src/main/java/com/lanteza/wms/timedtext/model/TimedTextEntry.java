/*
 * Base caption entry holding start and end times, text, optional region and style references, and
 * properties created on demand. Every field has a setter and is protected for subclasses such as
 * TimedTextCEA608.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	protected long startTime = -1;
	protected long endTime = -1;
	protected String text = null;
	protected String regionRef = null;
	protected String styleRef = null;
	protected WMSProperties properties = null;

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	/**
	 * Created on first call; synchronized so that concurrent first calls share one instance.
	 */
	public synchronized WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	@Override
	public String toString()
	{
		// regionRef, styleRef and properties are not printed.
		return "{TimedTextEntry: start:" + startTime + " end:" + endTime + " text:" + text + "}";
	}
}
