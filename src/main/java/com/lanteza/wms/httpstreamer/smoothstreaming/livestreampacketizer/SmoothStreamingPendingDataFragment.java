package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// a fragment of the live data (text) track waiting for its read-ahead fragments: time, duration (100ns units) and payload
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
