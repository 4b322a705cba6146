package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/** The HTTP session of a DVR repeater edge that pulls DVR chunks from this origin. */
public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDvrChunk()
	{
		setSessionProtocol(5);
	}
}
