package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * An output stream that collects what is written in a list of buffers, and carries the protocol
 * (and WOWZ session) of the connection it is written for.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	public abstract List<ByteBuffer> getBuffers();

	public abstract ByteBuffer toByteBuffer();

	public abstract byte[] toByteArray();

	public abstract int size();

	public abstract void reset();

	/**
	 * Encrypts what was written (a copy, as blocks may be shared); with skipFirstByte the first byte stays plain.
	 */
	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		byte[] data = toByteArray();
		int skip = skipFirstByte && data.length > 0 ? 1 : 0;
		encrypt.encrypt(data, skip, data.length - skip);
		reset();
		try
		{
			write(data, 0, data.length);
		}
		catch (java.io.IOException e)
		{
		}
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWOWZSession()
	{
		return wowzSession;
	}

	public void setWOWZSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public static int getProtocol(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getProtocol() : 0;
	}

	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocol(protocol);
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getWOWZSession() : null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWOWZSession(wowzSession);
	}
}
