package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/** An HLS repeater message ready to send to an edge: its header and data parts, timecode and packet type. */
public class CupertinoRepeaterHolderSerialized
{
	private byte[] header;
	private int hoffset;
	private int hlen;
	private byte[] data;
	private int doffset;
	private int dlen;
	private long timecode;
	private int type;

	public CupertinoRepeaterHolderSerialized(byte[] header, byte[] data, int doffset, int dlen, long timecode, int type)
	{
		this.header = header;
		this.hoffset = 0;
		this.hlen = header.length;
		this.data = data;
		this.doffset = doffset;
		this.dlen = dlen;
		this.timecode = timecode;
		this.type = type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
