/*
 * Listener for each stage of an outgoing RTMP publish connection, with the net connection session
 * passed to every call. It covers connect start, success and failure, and server replies to the
 * handshake, connect, stream creation, status and publish commands, each with the RequestFunction
 * and its AMF parameters. It also covers the publish handler's play step with the output stream
 * and a timecode range, and session open, idle, close, validation and publisher session create and
 * destroy.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublishRTMPNotify
{
	public void onConnectStart(PushPublishRTMPNetConnectionSession session);

	public void onConnectSuccess(PushPublishRTMPNetConnectionSession session);

	public void onConnectFailure(PushPublishRTMPNetConnectionSession session);

	public void onHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	/**
	 * These three receive replies to a set of challenge and login commands, each with the call's
	 * function and AMF parameters.
	 */
	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream outStr, long[] segTCRange);

	public void onSessionIdle(PushPublishRTMPNetConnectionSession session);

	public void onSessionOpened(PushPublishRTMPNetConnectionSession session);

	public void onSessionClosed(PushPublishRTMPNetConnectionSession session);

	public void onValidateSession(PushPublishRTMPNetConnectionSession session);

	/**
	 * Gives the outcome of a session validation as a boolean.
	 */
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean result);

	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session);

	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session);
}
