package com.lanteza.wms.dvr.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A DVR store definition of a vhost: its name and the properties its stream managers take on.
 */
public class DvrStoreItem
{
	private String name;
	private WMSProperties properties = new WMSProperties();

	public DvrStoreItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "dvrStore{" + name + "}";
	}
}
