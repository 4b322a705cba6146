/*
 * Hands one grabbed video frame to the grab callback stored in the holder at the moment run
 * executes, so delivery happens on whichever thread runs this Runnable.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{

	private TranscoderFrameGrabHolder		holder			= null;
	private TranscoderNativeVideoFrame		frame			= null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame frame)
	{
		this.holder = holder;
		this.frame = frame;
	}

	public void run()
	{
		// holder is dereferenced outside the try, so it must be non-null. A null frame or a
		// missing callback makes run do nothing, and callback exceptions are logged instead of
		// reaching the running thread.
		if (!(frame == null) && !(holder.grabResult == null))
			try
			{
				holder.grabResult.onGrabFrame(frame);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 21*19), ex);
			}
	}
}
