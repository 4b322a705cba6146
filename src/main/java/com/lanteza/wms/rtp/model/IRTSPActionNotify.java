/*
 * One callback per RTSP method, each given the session, the parsed request and the response
 * messages that will go back, so an implementation can read the request or change the reply.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Told of each RTSP request of a session, before the server answers it.
 */
public interface IRTSPActionNotify
{
	/**
	 * DESCRIBE asks for the SDP of a stream; resp holds what will be answered.
	 */
	public void onDescribe(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	/**
	 * ANNOUNCE carries the SDP of a stream the client is about to send.
	 */
	public void onAnnounce(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onGetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onOptions(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPause(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPlay(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRecord(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRedirect(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	/**
	 * SETUP names one track of the stream, so it comes once per track.
	 */
	public void onSetup(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onTeardown(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
