/*
 * Loads a converter class by name through its no-argument constructor and initializes it with the
 * context. Any exception from loading, casting, construction or init is logged and gives null.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextAMFConverterFactory
{
	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String converterClassName)
	{
		ITimedTextAMFConverter converter = null;
		try
		{
			converter = (ITimedTextAMFConverter)Class.forName(converterClassName).getDeclaredConstructor().newInstance();
			// If init throws, the converter is discarded rather than returned half set up.
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TimedTextAMFConverterFactory.class).error("TimedTextAMFConverterFactory.createInstance: " + converterClassName, e);
			converter = null;
		}
		return converter;
	}
}
