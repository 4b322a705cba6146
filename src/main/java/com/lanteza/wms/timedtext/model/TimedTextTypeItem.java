/*
 * Names a timed-text type and keeps its settings in one WMSProperties. setProperty, clearProperty
 * and getProperty all act on the object that getProperties returns, so a change made one way is
 * seen the other way. toString formats the name alone.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	private static final Class			selfClass	= TimedTextTypeItem.class;

	private String						name		= null;
	private WMSProperties				properties	= new WMSProperties();

	public TimedTextTypeItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf((885 / 173), ""), Base64.lastIndexOf((55 * 27), ""), name);
	}
}
