/*
 * Describes one VOD timed-text provider: its name, source type, base class name, description, file
 * extensions, output types and a property bag. The property methods all work on the single
 * WMSProperties that getProperties returns. The list getters hand back the live lists, so edits
 * made through a returned object change this item. toString includes every field except the
 * description.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

@SuppressWarnings("rawtypes")
public class VODTimedTextProviderItem
{
	private static final Class			selfClass		= VODTimedTextProviderItem.class;

	private String						name			= null;
	private String						sourceType		= null;
	/**
	 * Starts as an empty string rather than null, unlike the other string fields.
	 */
	private String						description		= "";
	private String						baseClass		= null;

	private ArrayList<String>			fileExtensions	= new ArrayList<String>();
	private ArrayList<String>			outputTypes		= new ArrayList<String>();

	private WMSProperties				properties		= new WMSProperties();

	public VODTimedTextProviderItem(String name, String sourceType, String baseClass)
	{
		this.name = name;
		this.sourceType = sourceType;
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * A null or empty array returns early and keeps the current list, so this setter cannot clear
	 * it. Otherwise a new list is filled with the array's elements in order, so later writes to
	 * the array do not reach it.
	 */
	public void setOutputTypes(String[] outputTypes)
	{
		if (ArrayUtils.isEmpty(outputTypes))
			return;

		this.outputTypes = new ArrayList<String>();
		for (String type : outputTypes)
		{
			this.outputTypes.add(type);
		}
	}

	public List<String> getOutputTypes()
	{
		return outputTypes;
	}
	
	/**
	 * Follows the same rule as setOutputTypes: null or empty input leaves the list as it was.
	 */
	public void setFileExtensions(String[] fileExtensions)
	{
		if (ArrayUtils.isEmpty(fileExtensions))
			return;

		this.fileExtensions = new ArrayList<String>();
		for (String type : fileExtensions)
		{
			this.fileExtensions.add(type);
		}
	}

	public List<String> getFileExtensions()
	{
		return fileExtensions;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Writes the same field that getSourceType reads.
	 */
	public void setType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf((63 * 61), ""), JSON.indexOf("", (53 - 15)), name, sourceType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(fileExtensions), StringUtils.toStringList(properties));
	}
}
