/*
 * Creates a converter by reflection from a class name through its no-argument constructor, then
 * passes the context to init. Any exception is logged and gives null.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory
{
	public static ITimedTextCEA608Converter createInstance(ITimedTextContext ctx, String converterClassName)
	{
		ITimedTextCEA608Converter converter = null;
		try
		{
			converter = (ITimedTextCEA608Converter)Class.forName(converterClassName).getDeclaredConstructor().newInstance();
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TimedTextCEA608ConverterFactory.class).error("TimedTextCEA608ConverterFactory.createInstance: " + converterClassName, e);
			// This matters when init throws: the instance was built but is discarded, so callers
			// get either null or a converter whose init returned.
			converter = null;
		}
		return converter;
	}
}
