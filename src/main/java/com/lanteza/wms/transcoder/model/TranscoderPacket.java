package com.lanteza.wms.transcoder.model;

/** An encoded frame the native library hands back (or one handed to it): the bytes, their time and frame type. */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
