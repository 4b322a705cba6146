/*
 * Converts a language's text caption entries into timed CEA-608 command entries.
 * TimedTextCEA608ConverterFactory creates implementations by class name and calls init before
 * returning them.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.List;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext ctx);
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> captionEntries);
}
