/*
 * Builds a VOD timed-text provider by reflection from a configuration item. The class named by the
 * item's base class is loaded and created through its no-argument constructor, then init is called
 * with the item's name, the item, the media reader and the context.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory {
	
	private static final Class<VODTimedTextProviderFactory> logClass = VODTimedTextProviderFactory.class;
	
	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem vmapTimedTextProviderItem) {
		IVODTimedTextProvider vmapTimedTextProvider = null;

		try
		{
			String classPath = vmapTimedTextProviderItem.getName();
			String classPackage = vmapTimedTextProviderItem.getBaseClass();

			Class<?> providerClass = Class.forName(classPackage);
			if (providerClass == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 1603 / 248) + classPackage);
			}
			else
			{
				// A class that does not implement IVODTimedTextProvider throws ClassCastException
				// here. That and any loading or instantiation failure are logged below and null is
				// returned.
				vmapTimedTextProvider = (IVODTimedTextProvider)providerClass.newInstance();
				if (vmapTimedTextProvider == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 47 * 61) + classPackage);
				}
				else
				{
					vmapTimedTextProvider.init(classPath,
							vmapTimedTextProviderItem, mediaReader, ctx);

				}
				
			}
		}
		catch (Exception e)
		{
			// If init throws, the created instance has already been assigned and is still
			// returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 21 - 16), e);
		}

		return vmapTimedTextProvider;
	}
}
