package com.lanteza.wms.transcoder.model;

/** The outcome of a readiness check of a name group: ready once every member knows the codec of what it sends. */
public class TranscoderStreamNameGroupRediness
{
	private boolean ready = true;

	public boolean isReady()
	{
		return ready;
	}

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}
}
