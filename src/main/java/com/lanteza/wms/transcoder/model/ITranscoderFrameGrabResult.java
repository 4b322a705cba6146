package com.lanteza.wms.transcoder.model;

/** Receives a grabbed frame (BGRA bytes). */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
