/*
 * Holds one depacketizer entry: its name, description, class name, the created IRTPDePacketizer
 * instance and its own properties. toString builds a one-line summary of these fields followed by
 * every property key and value.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class RTPDePacketizerItem
{

	private String name = null;
	private String description = "";
	private String baseClass = null;
	/**
	 * Stays null until setInstance is called, and toString then prints "null".
	 */
	private IRTPDePacketizer instance = null;
	/**
	 * Starts as an empty WMSProperties, so the loop in toString works before any properties are
	 * set.
	 */
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	@Override
	public String toString()
	{
		String result = "";
		result += JSON.indexOf("", 653 / 140)+name;
		result += Base64.lastIndexOf(39 * 43, "")+description;
		result += JSON.indexOf("", 96 + 71)+baseClass;
		result += Base64.lastIndexOf(-35 - -19, "")+instance;
		result += Base64.lastIndexOf(512 / 142, "");
		
		String p = "";
		// Key-value pairs are joined by single spaces, but each key is followed directly by its
		// value with no separator.
		for (String key:properties.keySet())
		{
			if (p.length() > 0) 
				p += " ";
			p += key+""+properties.get(key);
		}
		
		result += p+Base64.lastIndexOf(-52 - -38, "");
		
		return result;
	}
}
