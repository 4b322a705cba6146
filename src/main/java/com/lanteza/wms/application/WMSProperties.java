/*
 * A string-keyed property map whose typed getters read a stored value as a string, boolean or
 * number. They fall back to the default when the key is absent, the value is null, or the text
 * does not parse. Values may be stored as native types or as text.
 */
package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public static void cloneProperties(WMSProperties from, WMSProperties to)
	{
		if (from == null || to == null || from == to)
			return;
		// Holds the source's lock while copying, so code that also locks it cannot change it
		// mid-copy; target entries under other keys stay.
		synchronized(from)
		{
			for(Map.Entry<String, Object> entry : from.entrySet())
				to.put(entry.getKey(), entry.getValue());
		}
	}

	public Object getProperty(String name)
	{
		return get(name);
	}

	public void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getPropertyBoolean(String name)
	{
		return getPropertyBoolean(name, false);
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value == null)
			return defaultValue;
		// Text is trimmed and matched without case, so " TRUE " is true, while "yes" or "1" gives
		// the default.
		String str = value.toString().trim();
		if (str.equalsIgnoreCase("true"))
			return true;
		if (str.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	public int getPropertyInt(String name)
	{
		return getPropertyInt(name, 0);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		// Numbers are narrowed by intValue, so a stored Double 2.9 gives 2 and Longs beyond int
		// range wrap.
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			// Text is trimmed before parsing, so " 42 " gives 42 and "4.2" gives the default.
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).longValue();
		try
		{
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		try
		{
			return value == null ? defaultValue : Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
