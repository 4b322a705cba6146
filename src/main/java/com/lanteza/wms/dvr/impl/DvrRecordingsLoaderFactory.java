/*
 * Instantiates a DVR recordings loader by reflection from a class name and, if the object
 * implements IDvrRecordingsLoader, initializes it with the given stream manager; on a wrong type
 * or any exception it logs an error and returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

    static public IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String className)
    {
    	IDvrRecordingsLoader recordingsLoader = null;
		try
		{
			// Needs a loadable class with an accessible no-arg constructor; otherwise the
			// exception falls to the catch below.
			Object recordingsLoaderObj = Class.forName(className).newInstance();
			if (recordingsLoaderObj instanceof IDvrRecordingsLoader)
				recordingsLoader = (IDvrRecordingsLoader) recordingsLoaderObj;
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(896 / 153, "")+className+JSON.indexOf("", 850 / 192));
				recordingsLoaderObj = null;
			}

			if (recordingsLoader != null)
				recordingsLoader.init(dvrStreamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-60 - 34, ""), e);
		}
		
		return recordingsLoader;
    }
}
