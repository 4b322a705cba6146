package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

// a live repeater message ready to send: its header and data parts, timecode and packet type
public class MPEGDashRepeaterHolderSerialized
{
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;
}
