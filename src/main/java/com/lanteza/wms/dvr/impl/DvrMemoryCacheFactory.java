package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> CLASS = DvrMemoryCacheFactory.class;
	
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String cacheClassStr)
	{
		IDvrChunkMemoryCache retMemCache = null;
		
		try
		{
			/*
			 * Try and create an instance of the class
			 */
			Object newObject = Class.forName(cacheClassStr).newInstance();
			
			/*
			 * Make sure it's of the right type
			 */
			if (!(newObject instanceof IDvrChunkMemoryCache))
			{
				/*
				 * Wrong type, emit error and make sure it's NULL'ed out
				 */
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(3 + 114, "") + cacheClassStr + JSON.indexOf("", 21 * 19));
				newObject = null;
			}
			else
				;
			
			retMemCache = (IDvrChunkMemoryCache)newObject;
			
			/*
			 * Initialize the memory cache class passing in the given stream store...
			 */
			if (retMemCache != null)			
				retMemCache.init(streamStore);
			else
				;
		}
		catch(Exception cacheException)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(53 * 57, ""), cacheException);
		}

		return (retMemCache);
	}
}
