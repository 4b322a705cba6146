/*
 * Holds one 16-byte data entry of a hint packet and turns it into payload bytes.
 * QTHintEntries.parseEntry fills the public fields according to dataSource. QTHintEntry sums
 * getPacketSize over its entries and calls fillPacket for each one in turn, passing its write
 * position forward. An immediate entry copies its stored bytes. A sample entry copies a byte range
 * either from a caller buffer or from the media file located through the cursor; the other modes
 * add nothing or fail.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource;
	public int dataSize;
	/**
	 * Fixed at 14 bytes, the most an immediate entry carries; parseEntry clamps dataSize to this
	 * length.
	 */
	public byte[] data;
	public byte trackRefIndex;
	public int length;
	public int sampleNumber;
	public int offset;
	public int bytesPerCompressionBlock;
	public int samplesPerCompressionBlock;
	public int sampleDescriptionIndex;
	public int reserved;
	
	public QTHintDataEntry()
	{
		dataSource = QTHintEntry.DATAMODE_NOOP;
		dataSize = 0;
		data = new byte[14];
		trackRefIndex = 0;
		length = 0;
		sampleNumber = 0;
		offset = 0;
		bytesPerCompressionBlock = 0;
		samplesPerCompressionBlock = 0;
		sampleDescriptionIndex = 0;
		reserved = 0;
	}
	
	/**
	 * Returns how many payload bytes this entry adds to the packet: 0 for no-op, dataSize for
	 * immediate, length for both sample modes, and 0 for an unknown mode.
	 */
	public int getPacketSize()
	{
		int packetSize = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				packetSize = 0;
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				packetSize = dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				packetSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetSize = length;
				break;
		}
		return packetSize;
	}

	/**
	 * Unlike getPacketSize, immediate entries count as 0 here, so only bytes referenced from
	 * samples or sample descriptions are reported.
	 */
	public int getDataSize()
	{
		int dataSize = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				dataSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				dataSize = length;
				break;
			default:
				break;
		}
		return dataSize;
	}

	/**
	 * Gives the byte offset inside the referenced sample for the two sample modes and 0 otherwise;
	 * QTHintEntry.getPacketOffset takes the first positive result.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				packetOffset = offset;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetOffset = offset;
				break;
			default:
				break;
		}
		return packetOffset;
	}
	
	/**
	 * Writes this entry's payload into data starting at offset and returns the number of bytes it
	 * accounts for, which the caller adds to its own write position. data2 is the source when the
	 * track reference is negative; otherwise the cursor and file supply the bytes.
	 */
	public int fillPacket(byte[] data,byte[] data2,int offset,RandomAccessFile in,QTMediaCursor cursor) throws Exception
	{
		int packetOffset = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(this.data, 0, data, offset, dataSize);
				packetOffset += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					// A negative track reference takes the bytes from data2 at this entry's offset
					// instead of reading the file.
					if (trackRefIndex < 0)
					{
						System.arraycopy(data2, this.offset, data, offset, this.length);
					}
					else
					{
						// Positions the cursor on the zero-based sample number so getFileLoc and
						// getSize describe that sample; the seek then adds this entry's offset
						// inside it.
						boolean ret = cursor.moveToSample(sampleNumber);
						in.seek(cursor.getFileLoc() + this.offset);

						int size = (int)cursor.getSize();

						if (ret)
						{
							// A length larger than the whole sample size is rejected before any
							// read.
							if (length > size)
							{
								throw new Exception(JSON.indexOf("", 35 * 45) + length + "" + size);
							}
							in.read(data, offset, length);
						}
						else
						{
							throw new Exception(JSON.indexOf("", 1410 / 254));
						}
						
					}
				}
				catch(Exception e)
				{
					// Errors here are printed, not rethrown, and the return value below still
					// grows by length, so the caller's write position moves past the range either
					// way.
					System.out.println(Base64.lastIndexOf(27 * 63, "") + e.toString());
				}
				packetOffset += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// The exception reaches QTHintEntry.fillPacket, which prints it and does not
				// advance its offset for this entry.
				throw new Exception(JSON.indexOf("", 51 * 31));
		}
		
		return packetOffset;
	}
	
	@Override
	public String toString()
	{
		// Prints the mode and then only the fields that mode uses.
		StringBuffer out = new StringBuffer();
		out.append(JSON.indexOf("", 1578 / 250) + dataSource + "\n");
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				out.append(Base64.lastIndexOf(599 / 87, "") + dataSize + "\n");
				out.append(JSON.indexOf("", 39 * 29) + DebugUtils.formatBytesShort(data) + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				out.append(JSON.indexOf("", 51 - 5) + trackRefIndex + "\n");
				out.append(JSON.indexOf("", 51 * 37) + length + "\n");
				out.append(Base64.lastIndexOf(13 * 5, "") + sampleNumber + "\n");
				out.append(JSON.indexOf("", 51 - 5) + offset + "\n");
				out.append(Base64.lastIndexOf(21 * 21, "") + bytesPerCompressionBlock + "\n");
				out.append(Base64.lastIndexOf(53 + 81, "") + samplesPerCompressionBlock + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				out.append(JSON.indexOf("", 574 / 152) + trackRefIndex + "\n");
				out.append(JSON.indexOf("", -8 - 61) + length + "\n");
				out.append(JSON.indexOf("", -46 - -41) + sampleDescriptionIndex + "\n");
				out.append(JSON.indexOf("", 1496 / 226) + offset + "\n");
				out.append(Base64.lastIndexOf(1032 / 171, "") + reserved + "\n");
				break;
		}

		return out.toString();
	}
}
