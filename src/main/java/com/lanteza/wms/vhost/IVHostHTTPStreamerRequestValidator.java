/*
 * Returns a boolean verdict on an HTTP streamer request, given its host port and request path.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

public interface IVHostHTTPStreamerRequestValidator
{
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String requestPath);
}
