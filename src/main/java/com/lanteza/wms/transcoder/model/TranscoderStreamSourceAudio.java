/*
 * Holds the audio decoder implementation as a plain field. It also holds a logStop flag whose
 * accessors synchronize on the instance, so threads see one another's writes.
 */
package com.lanteza.wms.transcoder.model;

/** How the source audio is decoded. */
public class TranscoderStreamSourceAudio
{
	private int implementation = TranscoderStream.DECODING_AUDIO_IMPLEMENTATION_DEFAULT;
	private boolean logStop = false;

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
