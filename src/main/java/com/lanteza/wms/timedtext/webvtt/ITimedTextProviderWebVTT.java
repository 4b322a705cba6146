/*
 * Gives WebVTT data for a language and time range, and the TimedTextRepresentation behind it.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderWebVTT
{
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime);
	public TimedTextRepresentation getTimedTextRepresentation();
}
