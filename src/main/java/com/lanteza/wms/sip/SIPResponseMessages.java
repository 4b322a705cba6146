package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses to one request, written in order into the connection's response (which sends no header of its own).
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage response;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		response.setSendHeader(false);
		for (SIPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		for (SIPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
