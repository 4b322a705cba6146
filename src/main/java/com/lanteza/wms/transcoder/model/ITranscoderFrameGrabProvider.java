package com.lanteza.wms.transcoder.model;

import java.util.List;

/** Takes frame grab requests and hands them to the worker that has the frames. */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
