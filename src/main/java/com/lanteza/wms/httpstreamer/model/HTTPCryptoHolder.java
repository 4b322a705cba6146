package com.lanteza.wms.httpstreamer.model;

/** A media sample held back while it is encrypted: its timecode, packet type and the bytes to encrypt. */
public class HTTPCryptoHolder
{
	public long timecode = 0;
	public int packetType = 0;
	public byte[] encBuf = null;
	public int encOffs = 0;
	public int encLen = 0;

	public HTTPCryptoHolder(long timecode, int packetType, byte[] encBuf, int encOffs, int encLen)
	{
		this.timecode = timecode;
		this.packetType = packetType;
		this.encBuf = encBuf;
		this.encOffs = encOffs;
		this.encLen = encLen;
	}
}
