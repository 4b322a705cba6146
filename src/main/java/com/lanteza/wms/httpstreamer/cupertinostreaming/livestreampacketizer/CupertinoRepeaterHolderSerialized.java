package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/** An HLS repeater message ready to send to an edge: its header and data parts, timecode and packet type. */
public class CupertinoRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
	public CupertinoRepeaterHolderSerialized(byte[] header, byte[] data, int doffset, int dlen, long timecode, int type)
	{
		this.header = header;
		this.hlen = header.length;
		this.data = data;
		this.doffset = doffset;
		this.dlen = dlen;
		this.timecode = timecode;
		this.type = type;
	}
}
