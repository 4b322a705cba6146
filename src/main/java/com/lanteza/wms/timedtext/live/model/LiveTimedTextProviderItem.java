/*
 * Configuration record of one live caption provider: name, path, source type and base class name,
 * plus a description, output types and free-form properties. Only description and output types
 * have setters; properties is changed through the object its getter returns.
 */
package com.lanteza.wms.timedtext.live.model;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.application.WMSProperties;

public class LiveTimedTextProviderItem
{
	private String name = null;
	private String path = null;
	private String sourceType = null;
	private String baseClass = null;
	/**
	 * Starts empty rather than null.
	 */
	private String description = "";
	private List<String> outputTypes = new ArrayList<String>();
	private WMSProperties properties = new WMSProperties();

	public LiveTimedTextProviderItem(String name, String path, String sourceType, String baseClass)
	{
		this.name = name;
		this.path = path;
		this.sourceType = sourceType;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public String getSourceType()
	{
		return sourceType;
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

	public List<String> getOutputTypes()
	{
		return outputTypes;
	}

	public void setOutputTypes(String[] outputTypes)
	{
		// Null or empty input keeps the current list instead of clearing it.
		if (outputTypes == null || outputTypes.length == 0)
			return;
		// A new list replaces the old one, so a list obtained earlier from getOutputTypes stops
		// reflecting updates. Each entry is trimmed, so " vtt" becomes "vtt", and a null element
		// throws NullPointerException.
		this.outputTypes = new ArrayList<String>();
		for (String type : outputTypes)
			this.outputTypes.add(type.trim());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "{LiveTimedTextProviderItem: " + name + " type:" + sourceType + " class:" + baseClass + " outputTypes:" + outputTypes + "}";
	}
}
