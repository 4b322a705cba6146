/*
 * Creates a timed-text delegate by reflection from a class name, using the class's no-argument
 * constructor, then calls init with a null interface so the delegate keeps its own default. Any
 * failure during loading, construction or the cast is logged and null is returned. If init itself
 * throws, the delegate has already been created and is still returned.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> ownClass = VODTimedTextDelegateFactory.class;
	
	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String timedTextDelegateClassName)
	{
		IVODTimedTextDelegate timedTextDelegate = null;
		
		try
		{
			Class<?> delegateClass = Class.forName(timedTextDelegateClassName);
			if (delegateClass == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.indexOf("", 59 * 45) + timedTextDelegateClassName);
				return timedTextDelegate;
			}
			
			timedTextDelegate = (IVODTimedTextDelegate)delegateClass.newInstance();
			if (timedTextDelegate == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.indexOf("", 31 * 25) + timedTextDelegateClassName);
				return timedTextDelegate;
			}
				
			timedTextDelegate.init(mediaReader, ctx, null);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.indexOf("", 1102 / 250), ex);
		}

		return timedTextDelegate;
	}

}
