package com.lanteza.wms.rtp.model;

/**
 * The outcome of an RTSP/RTP request: a status code (200 until set otherwise) and its message.
 */
public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage = null;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public boolean isGood()
	{
		return responseCode >= 200 && responseCode < 300;
	}

	@Override
	public String toString()
	{
		return responseCode + " " + responseMessage;
	}
}
