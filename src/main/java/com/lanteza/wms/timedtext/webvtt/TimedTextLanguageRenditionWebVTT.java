package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

// The WebVTT cues of one language, by start time
public class TimedTextLanguageRenditionWebVTT extends TimedTextLanguageRendition
{
	public TimedTextLanguageRenditionWebVTT(String languageId)
	{
		super(languageId);
	}
}
