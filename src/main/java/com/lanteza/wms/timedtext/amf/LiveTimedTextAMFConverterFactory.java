/*
 * Creates converters for live timed text by passing the live context straight to
 * TimedTextAMFConverterFactory, so failures likewise give null.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;

public class LiveTimedTextAMFConverterFactory
{
	public static ITimedTextAMFConverter createInstance(TimedTextLiveContext ctx, String converterClassName)
	{
		return TimedTextAMFConverterFactory.createInstance(ctx, converterClassName);
	}
}
