package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A block of bytes read from a client, queued for its worker.
 */
public class RequestData
{
	private ByteBuffer buffer = null;
	private int offset = 0;
	private int len = 0;

	public RequestData(ByteBuffer buffer, int offset, int len, List messages)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
