/*
 * Turns the timed text entries of one language into a raw List of WebVTT cues once init has given
 * the converter a context.
 */
package com.lanteza.wms.timedtext.webvtt;

import java.util.List;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextWebVTTConverter
{
	/**
	 * LiveTimedTextWebVTTConverterFactory calls this right after it constructs a converter.
	 */
	public void init(ITimedTextContext ctx);

	// The entries as TimedTextWebVTT cues
	@SuppressWarnings("rawtypes")
	public List convertTimedTextToWebVTT(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> timedTextEntries);
}
