/*
 * Setup surface of a CEA-608 decoder bound to one stream: listener registration, enabling each
 * field, XDS parsing, idle flush time, logging formats and a warning limit.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

public interface ICEA608Decoder
{
	public IMediaStream getStream();
	/**
	 * Listeners added here are the receivers of the ICEA608CaptionListener callbacks.
	 */
	public void addCaptionListener(ICEA608CaptionListener listener);
	public void setEnableField1(boolean enable);
	public void setEnableField2(boolean enable);
	public void setXDSParsingEnabled(boolean enable);
	public void setIdleTimeToFlushDecoder(int idleTime);
	public void setVerboseLogging(boolean verboseLogging);
	public void setLog608AsRaw(boolean log608AsRaw);
	public void setLog608AsSCC(boolean log608AsSCC);
	public void setMaximumWarnMessages(int maximumWarnMessages);
}
