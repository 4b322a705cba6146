/*
 * Represents one RTP packet described by a hint sample and builds its bytes.
 * QTHintEntries.parseEntry fills the header fields and data entries. getPacketSize tells the
 * caller how large a buffer fillPacket needs. fillPacket writes the 12-byte RTP header followed by
 * each data entry's payload in order. dataEntries may hold more objects than dataCount, and only
 * the first dataCount are used.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Values of a data entry's source byte, selecting how QTHintDataEntry is parsed and filled.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	public QTHintDataEntry[] dataEntries;
	public int dataCount;
	public int relativeTransmissionTime;
	public int timecodeOffset;
	/**
	 * First two bytes of the RTP header, copied unchanged into each built packet.
	 */
	public byte[] headerInfo;
	public int seqNum;
	public byte[] flags;
	public boolean hasTLV;
	public boolean isRFrame;
	public boolean isBFrame;
	
	public QTHintEntry()
	{
		dataEntries = null;
		dataCount = 0;
		relativeTransmissionTime = 0;
		timecodeOffset = 0;
		headerInfo = new byte[2];
		seqNum = 0;
		flags = new byte[2];

		hasTLV = false;
		isBFrame = false;
		isRFrame = false;
		
		dataEntries = new QTHintDataEntry[8];
		for (int i=0; i<dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	/**
	 * Grows dataEntries to exactly dataCount while keeping existing objects; it never shrinks.
	 */
	private final void ensureDataEntryCapacity()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
			for (int i=0; i<newDataEntries.length; i++)
			{
				if (i < dataEntries.length)
				{
					newDataEntries[i] = dataEntries[i];
				}
				else
				{
					newDataEntries[i] = new QTHintDataEntry();
				}
			}
			dataEntries = newDataEntries;
		}
	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		ensureDataEntryCapacity();
	}
	
	public int getPacketSize()
	{
		// 12 is the fixed RTP header that fillPacket writes: 2 header bytes, 2 sequence bytes, 4
		// timestamp bytes and 4 SSRC bytes. One 14-byte immediate entry plus one 1000-byte sample
		// entry gives 12 + 14 + 1000 = 1026.
		int packetSize = 12;
		for (int i = 0; i < dataCount; i++)
		{
			packetSize += dataEntries[i].getPacketSize();
		}
		return packetSize;
	}

	/**
	 * Returns the first positive offset among the used data entries, or 0 when none has one.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for (int i = 0; i < dataCount; i++)
		{
			int packetOffset2 = dataEntries[i].getPacketOffset();
			
			if (packetOffset2>0)
			{
				packetOffset = packetOffset2;
				break;
			}
		}
		return packetOffset;
	}

	/**
	 * out needs room for getPacketSize bytes from offset. The caller supplies the timestamp and
	 * SSRC; the stored relativeTransmissionTime is not added here.
	 */
	public void fillPacket(byte[] out, byte[] packetBuffer, int offset, long packetTimecode, int ssrc, RandomAccessFile in, QTMediaCursor cursor)
	{
		System.arraycopy(headerInfo, 0, out, offset, headerInfo.length);
		offset += headerInfo.length;
		
		out[offset + 0] = (byte) ((seqNum >> 8) & 0xff);
		out[offset + 1] = (byte) (seqNum & 0xff);
		offset += 2;

		// Only the low 32 bits of packetTimecode are written, big-endian, like the SSRC below.
		out[offset + 0] = (byte) ((packetTimecode >> 24) & 0xff);
		out[offset + 1] = (byte) ((packetTimecode >> 16) & 0xff);
		out[offset + 2] = (byte) ((packetTimecode >> 8) & 0xff);
		out[offset + 3] = (byte) (packetTimecode & 0xff);
		offset += 4;
		
		out[offset + 0] = (byte) ((ssrc >> 24) & 0xff);
		out[offset + 1] = (byte) ((ssrc >> 16) & 0xff);
		out[offset + 2] = (byte) ((ssrc >> 8) & 0xff);
		out[offset + 3] = (byte) (ssrc & 0xff);
		offset += 4;
		
		for (int i = 0; i < dataCount; i++)
		{
			try
			{
				// Each entry returns how many bytes it accounted for, so payloads land back to
				// back after the header.
				offset += dataEntries[i].fillPacket(out, packetBuffer, offset, in, cursor);
			}
			catch (Exception e)
			{
				// A failing entry is printed and skipped, and the next entry starts at the same
				// offset.
				System.out.println(Base64.lastIndexOf(234 / 52, "") + e.toString());
			}
		}
	}
	
	@Override
	public String toString()
	{
		// Prints the packet fields, then each used data entry with its index.
		StringBuffer out = new StringBuffer();
		out.append(JSON.indexOf("", 120 + 66) + relativeTransmissionTime + "\n");
		out.append(JSON.indexOf("", 831 / 190) + DebugUtils.formatBytesShort(headerInfo) + "\n");
		out.append(JSON.indexOf("", 1394 / 233) + seqNum + "\n");
		out.append(JSON.indexOf("", 516 / 124) + DebugUtils.formatBytesShort(flags) + "\n");
		out.append(JSON.indexOf("", 4 + 21) + hasTLV + "\n");
		out.append(JSON.indexOf("", -10 - -49) + isBFrame + "\n");
		out.append(Base64.lastIndexOf(41 + 20, "") + isRFrame + "\n");
		out.append(Base64.lastIndexOf(29 * 7, "") + timecodeOffset + "\n");
		out.append(JSON.indexOf("", 37 * 25) + dataCount + "\n");
		for (int i = 0; i < dataCount; i++)
		{
			out.append(Base64.lastIndexOf(43 * 11, "") + i + "\n");
			out.append(dataEntries[i].toString());
		}

		return out.toString();
	}
}
