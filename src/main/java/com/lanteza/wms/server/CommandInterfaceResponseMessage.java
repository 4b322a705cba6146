package com.lanteza.wms.server;

/** The answer of the command interface: an HTTP status and a body, encrypted with the request's key when it has one. */
public class CommandInterfaceResponseMessage
{
	private int responseCode = 200;
	private byte[] body = null;
	private byte[] encryptionKey = null;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
