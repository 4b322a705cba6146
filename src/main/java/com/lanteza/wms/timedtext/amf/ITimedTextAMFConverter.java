/*
 * Defines a converter that TimedTextAMFConverterFactory loads by class name and initializes once
 * with a context. The converter then turns one language's timed text entries into a list of
 * TimedTextAMF captions.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext ctx);

	// The entries as TimedTextAMF captions
	@SuppressWarnings("rawtypes")
	public List convertTimedTextToAMF(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> timedTextEntries);
}
