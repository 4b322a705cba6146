package com.lanteza.wms.transcoder.model;

/** A transcoder worker as the session shuts it down. */
public interface ITranscoderWorker
{
	public boolean isRunning();
	public boolean deactivate();
	public void destroy();
	public boolean isEncoderInUse();
	public String getContextStr();
}
