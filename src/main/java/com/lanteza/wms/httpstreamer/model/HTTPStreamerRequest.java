package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

/** An HTTP request to an HTTP streamer adapter: the parsed request with its message and byte range. */
public class HTTPStreamerRequest extends HTTPRequest
{
	private HTTPStreamerByteRange byteRange = null;
	private boolean byteRangeParsed = false;

	public HTTPStreamerRequest(RtmpRequestMessage request)
	{
		super(request);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	public HTTPStreamerByteRange getByteRange()
	{
		if (!byteRangeParsed)
		{
			byteRange = HTTPStreamerByteRange.parse(getHeader("range"));
			byteRangeParsed = true;
		}
		return byteRange;
	}

	public boolean isByteRangeRequest()
	{
		return getByteRange() != null;
	}
}
