/*
 * Describes one timed text output type by its name, type string and MIME type, all fixed at
 * construction. It also holds a per-item WMSProperties object that getProperties hands out for
 * callers to change in place.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem
{
	private String name = null;
	private String timedTextType = null;
	private String mimeType = null;
	private WMSProperties properties = new WMSProperties();

	public TimedTextOutputTypeItem(String name, String timedTextType, String mimeType)
	{
		this.name = name;
		this.timedTextType = timedTextType;
		this.mimeType = mimeType;
	}

	public String getName()
	{
		return name;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// mimeType is left out of this text, so two items that differ only in MIME type print the
		// same.
		return "{TimedTextOutputTypeItem: " + name + " type:" + timedTextType + "}";
	}
}
