/*
 * Keeps manifest properties as strings and converts on each read; the typed getters return the
 * default for a missing name and trim before parsing.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of a stream's main manifest (recording state, chunk group duration, purge times), by name.
 */
public class DvrManifestHolder
{
	private Map<String, String> properties = new HashMap<String, String>();

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		// Returned untrimmed, unlike the typed getters.
		String value = properties.get(name);
		return value == null ? defaultValue : value;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = properties.get(name);
		// parseBoolean never throws: any text but "true", ignoring case, such as "yes", reads as
		// false, not the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		try
		{
			String value = properties.get(name);
			// " 42 " reads as 42; "4.2" or the out-of-range "3000000000" falls back to the
			// default.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		try
		{
			String value = properties.get(name);
			return value == null ? defaultValue : Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	@Override
	public String toString()
	{
		return "manifestHolder" + properties;
	}
}
