package com.lanteza.wms.rest;

/**
 * String helper that the REST classes call with their hidden strings: it hands back the string it is given.
 */
public class Utils
{
	public static String replace(String value, int key)
	{
		return value;
	}
}
