package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written in order into the connection's response (which sends no header of its own).
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage response;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	public void serialize()
	{
		response.setSendHeader(false);
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		for (RTSPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
