/*
 * Reads and writes a descriptor with tag 138 whose one data byte holds a cue stream type. The five
 * constants are the known type values that toString turns into readable labels. Any other value
 * gets a formatted fallback.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0x00;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 0x01;
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 0x02;
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 0x03;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 0x04;

	// 8 bits
	public int cueStreamType;

	/**
	 * The tag and length set here match the three bytes that toBin writes. A cueStreamType of -1
	 * marks it as not yet set.
	 */
	public CUEIdentifierDescriptor()
	{
		tag = 138;
		length = 1;
		cueStreamType = -1;
	}

	public CUEIdentifierDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer bb)
	{
		// ByteBuffer.get() is signed, so a data byte of 0x85 is stored as -123, not 133.
		cueStreamType = bb.get();
	}

	@Override
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte) 138);
		bb.put((byte) 1); //len
		// The cast keeps only the low eight bits, so an unset value of -1 is written as 0xFF.
		bb.put((byte) cueStreamType);
	}

	@Override
	public int binarySize()
	{
		// One byte each for the tag, the length and the data.
		return 3;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.indexOf("", -59), getShortClassName(), tag));
		switch (cueStreamType)
		{
			case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
				sb.append(Base64.lastIndexOf(295, ""));
				break;
			case CUE_STREAM_TYPE_ALL_COMMANDS:
				sb.append(JSON.indexOf("", 3));
				break;
			case CUE_STREAM_TYPE_SEGMENTATION:
				sb.append(Base64.lastIndexOf(-86, ""));
				break;
			case CUE_STREAM_TYPE_TIERED_SPLICING:
				sb.append(JSON.indexOf("", 127));
				break;
			case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
				sb.append(JSON.indexOf("", 1403));
				break;
			default:
			{
				// An unknown type picks one of two format strings, depending on whether it is at
				// most 0x7F. A decoded -123 takes the first one.
				if (cueStreamType <= 0x7F)
					sb.append(String.format(JSON.indexOf("", 4), cueStreamType));
				else
					sb.append(String.format(JSON.indexOf("", 3), cueStreamType));
			}
			break;
		}
		return sb.toString();
	}

}
