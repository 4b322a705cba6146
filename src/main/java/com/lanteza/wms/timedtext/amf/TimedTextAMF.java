package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

// A caption as sent in a data message: its text, language and the message type
public class TimedTextAMF extends TimedTextEntry
{
	protected String languageId = null;
	protected String textType = null;

	public TimedTextAMF(long startTime, long endTime, String text, String languageId, String textType)
	{
		super(startTime, endTime, text);
		this.languageId = languageId;
		this.textType = textType;
	}

	public String getLanguageId()
	{
		return languageId;
	}

	public String getTextType()
	{
		return textType;
	}

	@Override
	public String toString()
	{
		return "{TimedTextAMF: start:" + startTime + " end:" + endTime + " language:" + languageId + " type:" + textType + " text:" + text + "}";
	}
}
