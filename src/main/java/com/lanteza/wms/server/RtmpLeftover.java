package com.lanteza.wms.server;

/** Bytes of a session kept for the next message: an interleaved frame or request cut at a read boundary. */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
