/*
 * Creates a DvrBasePlaylistRequestDelegate from a class name by reflection; the result is null,
 * after an error log, when the class is missing, cannot be instantiated or does not extend that
 * base class.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate delegate = null;
		try
		{
			// The class needs a public no-argument constructor; exceptions it throws are caught
			// and logged below.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBasePlaylistRequestDelegate)
				delegate = (DvrBasePlaylistRequestDelegate)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: class is not a DvrBasePlaylistRequestDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: " + className, e);
		}
		return delegate;
	}
}
