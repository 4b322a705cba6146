package com.lanteza.wms.rtp.model;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Follows the writes of an RTSP session's responses (and interleaved data) and notes the session's activity.
 */
public class RTPWriteListener implements IResponseListener
{
	private RTPSession rtpSession;
	private int pendingWrites = 0;

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
		if (rtpSession != null)
			pendingWrites++;
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		if (rtpSession != null && pendingWrites > 0)
			pendingWrites--;
	}

	/**
	 * @return true while a response of the session is being written
	 */
	public synchronized boolean isWriting()
	{
		return pendingWrites > 0;
	}

	public synchronized void unhook()
	{
		rtpSession = null;
		pendingWrites = 0;
	}
}
