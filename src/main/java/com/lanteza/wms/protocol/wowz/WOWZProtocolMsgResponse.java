package com.lanteza.wms.protocol.wowz;

/**
 * What to do after a WOWZ message was handled: go on, or (ACTION_FATAL) close the connection.
 */
public class WOWZProtocolMsgResponse
{
	public static final int ACTION_OK = 0;
	public static final int ACTION_FATAL = 2;

	public int action = ACTION_OK;
	public String description = null;

	public WOWZProtocolMsgResponse()
	{
	}

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
