package com.lanteza.wms.util;

import javax.management.ObjectName;

public class AdminUtils
{
	/** A value for a JMX object name key: quoted when it holds a character the name syntax reserves. */
	public static String encodeValue(String value)
	{
		if (value == null)
			return "";
		for (char c : ",=:\"*?\n".toCharArray())
		{
			if (value.indexOf(c) >= 0)
				return ObjectName.quote(value);
		}
		return value;
	}
}
