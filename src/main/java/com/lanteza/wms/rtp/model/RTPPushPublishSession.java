package com.lanteza.wms.rtp.model;

/**
 * An RTP push of a stream to a destination: the session and stream that send it, and the SDP that describes it.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession;
	private RTPStream rtpStream;
	private String sdpData;

	public RTPPushPublishSession(RTPSession rtpSession, RTPStream rtpStream, String sdpData)
	{
		this.rtpSession = rtpSession;
		this.rtpStream = rtpStream;
		this.sdpData = sdpData;
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public String getSDPData()
	{
		return sdpData;
	}
}
