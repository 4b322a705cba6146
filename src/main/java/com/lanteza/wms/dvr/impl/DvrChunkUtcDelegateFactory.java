/*
 * Creates an IDvrChunkUtcDelegate for one stream store from a class name by reflection; a load or
 * construction failure, or a class of the wrong type, is logged with the store's context string
 * and gives null, so callers must check the result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrChunkUtcDelegate utcDelegate = null;
		try
		{
			// The class needs a public no-argument constructor.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkUtcDelegate)
				utcDelegate = (IDvrChunkUtcDelegate)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance[" + streamStore.getContextStr() + "]: class is not an IDvrChunkUtcDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance[" + streamStore.getContextStr() + "]: " + className, e);
		}
		return utcDelegate;
	}
}
