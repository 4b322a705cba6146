/*
 * Supplies one language's CEA-608 data for a time window, along with the provider's timed-text
 * representation.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderCEA608
{
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
	public TimedTextRepresentation getTimedTextRepresentation();
}
