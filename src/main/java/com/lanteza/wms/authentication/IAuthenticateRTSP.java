package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Checks an RTSP request of a session; adds its challenge to the responses and returns false when it may not go on.
 */
public interface IAuthenticateRTSP extends IAuthenticate
{
	public boolean authenticateRTSP(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);
}
