package com.lanteza.wms.mediacaster;

/** The bytes of one message a media caster session received. */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
