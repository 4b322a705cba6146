package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Makes an instance of a named authentication method of a vhost (null when it has none by that name).
 */
public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		String className = vhost.getAuthenticationList().getClassName(method);
		if (className == null)
			return null;
		try
		{
			return (IAuthenticate)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory.createInstance: " + method + ": " + className, e);
		}
		return null;
	}

	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		return createInstance(appInstance.getVHost(), method);
	}
}
