package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

/**
 * Checks a SIP request of a session; adds its challenge to the responses and returns false when it may not go on.
 */
public interface IAuthenticateSIP extends IAuthenticate
{
	public boolean authenticateSIP(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses);
}
