/*
 * Creates an ITimedTextWebVTTConverter by reflection from a class name and initializes it with a
 * live context. If any step throws an Exception, it logs the failure and returns null.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;

public class LiveTimedTextWebVTTConverterFactory
{
	public static ITimedTextWebVTTConverter createInstance(TimedTextLiveContext ctx, String converterClassName)
	{
		ITimedTextWebVTTConverter converter = null;
		try
		{
			// The class needs a no-argument constructor, and a class of the wrong type fails the
			// cast, which also ends in null.
			converter = (ITimedTextWebVTTConverter)Class.forName(converterClassName).getDeclaredConstructor().newInstance();
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveTimedTextWebVTTConverterFactory.class).error("LiveTimedTextWebVTTConverterFactory.createInstance: " + converterClassName, e);
			converter = null;
		}
		return converter;
	}
}
