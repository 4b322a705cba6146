package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A named performance test setting and the properties that go with it.
 */
public class PerformanceTest
{
	private final String name;
	private final String value;
	private final WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
