package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/** F4F helpers: FLV tags of packets, lengths of the null-terminated strings of the abst box. */
public class SanJoseUtilities
{
	/** The bytes a string takes in an abst box: its bytes and the terminating zero. */
	public static int getABSTStringLength(String str)
	{
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/** A packet as an FLV tag: the 11-byte tag header, the data and the 4-byte size of the tag. */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		int dataSize = packet.getSize();
		byte[] block = new byte[11 + dataSize + 4];
		writeTagHeader(block, 0, holder.getType(), dataSize, holder.getTimecode());
		System.arraycopy(packet.getData(), 0, block, 11, dataSize);
		writeTagSize(block, 11 + dataSize, dataSize);
		return block;
	}

	/** An FLV tag header: type, data size, timestamp (24 bits and the extended upper 8), stream id 0. */
	public static void writeTagHeader(byte[] buf, int offset, int type, int dataSize, long timecode)
	{
		buf[offset] = (byte)type;
		buf[offset + 1] = (byte)(dataSize >> 16);
		buf[offset + 2] = (byte)(dataSize >> 8);
		buf[offset + 3] = (byte)dataSize;
		buf[offset + 4] = (byte)(timecode >> 16);
		buf[offset + 5] = (byte)(timecode >> 8);
		buf[offset + 6] = (byte)timecode;
		buf[offset + 7] = (byte)(timecode >> 24);
		buf[offset + 8] = 0;
		buf[offset + 9] = 0;
		buf[offset + 10] = 0;
	}

	/** The previous-tag-size field that follows an FLV tag. */
	public static void writeTagSize(byte[] buf, int offset, int dataSize)
	{
		int size = 11 + dataSize;
		buf[offset] = (byte)(size >>> 24);
		buf[offset + 1] = (byte)(size >>> 16);
		buf[offset + 2] = (byte)(size >>> 8);
		buf[offset + 3] = (byte)size;
	}
}
