/*
 * Coordinates the caption providers of one on-demand media reader. init binds the reader, the
 * context and a supported interface, after which providers can be initialised and indexed. Lookups
 * filter providers by class and language, and determineCaptionLanguages maps language keys to
 * providers for a request.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);
	public void initializeTimedTextProviders();
	public void indexTimedText();
	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);
	public List<IVODTimedTextProvider> getTimedTextProviders();
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> desiredClass);
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> desiredClass, String language);
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextRequest, Class<?> desiredClass);
}
