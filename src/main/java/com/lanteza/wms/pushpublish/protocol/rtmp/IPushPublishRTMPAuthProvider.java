/*
 * Hooks an RTMP publish authentication scheme into a publisher: init binds the publisher,
 * addAuthQueryString adds credentials to the connect query, and handleConnectResponse reads the
 * server's answer.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublishRTMPAuthProvider
{
	public void init(PushPublishRTMP publisher);

	public PushPublishRTMP getPublisher();

	public String addAuthQueryString(String query);

	public void handleConnectResponse(RequestFunction function, AMFDataList params);
}
