/*
 * Idle callback for one RTPSession: each onIdle passes on to the session's RTSP stream, if there
 * is one, and the elapsed time is ignored.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{

	private RTPSession session = null;
	private long lastIdleTime = -1L;

	public RTPIdleHandler(RTPSession session)
	{
		super();

		this.session = session;
	}
	
	@Override
	public void onIdle(long elapsedTimeMills)
	{
		RTPStream sessStream = session.getRTSPStream();
		
		if (sessStream != null)
			sessStream.idle(null, null);

	}

}
