package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/** An HTTP response of an HTTP streamer adapter; a HEAD response states the length it would have sent. */
public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage response)
	{
		super(response);
	}

	public void setForcedContentLength(long contentLength)
	{
		resp.setForcedContentLength(contentLength);
	}

	public long getForcedContentLength()
	{
		return resp.getForcedContentLength();
	}
}
