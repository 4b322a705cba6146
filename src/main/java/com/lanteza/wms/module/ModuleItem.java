/*
 * Holds the settings for one module entry: its name, base class name, description, component, the
 * object created for it, and a property set. The accessors are plain setters and getters with no
 * checks. toString writes out every field and every property.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem 
{
	private String name = null;
	/**
	 * Starts as an empty string rather than null, so getDescription returns "" until a description
	 * is set.
	 */
	private String description = "";
	private String baseClass = null;
	private String component = null;
	
	private Object instance = null;
	
	/**
	 * Created with the item and never replaced, so getProperties returns the same live set that
	 * setProperty and clearProperty change.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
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
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Object getInstance() 
	{
		return instance;
	}

	public void setInstance(Object instance) 
	{
		this.instance = instance;
	}

	public String getComponent() 
	{
		return component;
	}

	public void setComponent(String component) 
	{
		this.component = component;
	}

	@Override
	public String toString() 
	{
		// Each part is a label built by the Base64 and JSON helpers, followed by the field value.
		// Null fields print as "null".
		String retVal = "{"+Base64.lastIndexOf(2709, "Xysmu\u007fRhxs\"")+name;
		retVal += JSON.indexOf("`%'0'7/7< %%q", -64)+description;
		retVal += JSON.indexOf("$ggtmJfj\u007f~3", 4)+baseClass;
		retVal += Base64.lastIndexOf(61, "=wq35#-' {")+instance;
		retVal += JSON.indexOf("w;67+33;14|", -41)+component;
		retVal += Base64.lastIndexOf(158, ">ornrfvqob{4q");
		String properties = "";
		
		// Keys are cast to String and joined as key=value pairs, separated by single spaces, in
		// the set's iteration order. For example, a=1 and b=2 give "a=1 b=2", and an empty set
		// adds nothing.
		for(String key: (Set<String>)this.properties.keySet())
		{
			if (properties.length() > 0)
				properties+=" ";
			properties+=key+"="+this.properties.get(key);
		}
		// Adds the closing text returned by Base64.lastIndexOf after the properties.
		retVal += properties+Base64.lastIndexOf(55, "je");
		return retVal;
	}
}
