/*
 * An RTSP action listener that forwards only DESCRIBE to the push publish module, passing the RTP
 * session, request and response unchanged; every other handler is empty.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Hands an RTSP DESCRIBE to the push publish module so a multicast play joins the stream's RTP destination.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	/**
	 * Set once by the constructor and used on every DESCRIBE; a null module makes onDescribe throw
	 * NullPointerException.
	 */
	private ModulePushPublish module = null;

	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	public void onDescribe(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		module.onRTPDescribe(rtspSession, req, resp);
	}

	/**
	 * From here on each handler is a no-op; acting on another RTSP method means adding a call in
	 * that handler, as onDescribe does.
	 */
	public void onAnnounce(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onGetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onOptions(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPause(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPlay(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRecord(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRedirect(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetup(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onTeardown(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}
}
