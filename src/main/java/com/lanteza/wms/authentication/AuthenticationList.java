package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a vhost: method name to the class that implements it.
 */
public class AuthenticationList
{
	private Map<String, String> methods = new HashMap<String, String>();

	public synchronized void put(String method, String className)
	{
		methods.put(method, className);
	}

	public synchronized String getClassName(String method)
	{
		return methods.get(method);
	}
}
