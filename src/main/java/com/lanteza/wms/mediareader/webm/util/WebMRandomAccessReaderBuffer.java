/*
 * Reads EBML values from a byte range of an array with one moving position. Ids and sizes are
 * variable-length integers whose length is the number of leading zero bits of the first byte plus
 * one. Numbers are big-endian. Reading past end throws IndexOutOfBoundsException.
 */
package com.lanteza.wms.mediareader.webm.util;

import java.nio.charset.StandardCharsets;

/** Reads EBML values (ids, variable size integers, numbers, strings) from a byte range. */
public class WebMRandomAccessReaderBuffer
{
	public static final long UNKNOWN_SIZE = -1;

	private byte[] data = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.start = start;
		// end is clamped to the array, so reads never go past data.length.
		this.end = Math.min(end, data.length);
		this.position = start;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public boolean isEOF()
	{
		return position >= end;
	}

	public int readByte()
	{
		if (position >= end)
			throw new IndexOutOfBoundsException("WebM data ends at " + end);
		return data[position++] & 0xFF;
	}

	private int vintLength(int first)
	{
		for (int len = 1; len <= 8; len++)
		{
			// Example: first byte 0x1A (0001 1010) gives length 4. A zero byte has no marker bit
			// and throws.
			if ((first & (0x80 >> (len - 1))) != 0)
				return len;
		}
		throw new IllegalStateException("invalid EBML variable size integer at " + (position - 1));
	}

	/** An element id, its length marker kept (0x1A45DFA3 for the EBML header). */
	public long readID()
	{
		int first = readByte();
		int len = vintLength(first);
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | readByte();
		return id;
	}

	/** An element data size, or UNKNOWN_SIZE when all its value bits are set. */
	public long readSize()
	{
		int first = readByte();
		int len = vintLength(first);
		// The marker bit is masked off. Example: 0x81 is size 1. 0xFF has all value bits set, so
		// it means an unknown size.
		long value = first & (0xFF >> len);
		boolean allOnes = value == (0xFF >> len);
		for (int i = 1; i < len; i++)
		{
			int b = readByte();
			allOnes &= b == 0xFF;
			value = (value << 8) | b;
		}
		return allOnes ? UNKNOWN_SIZE : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		// Values are big-endian; a length of 0 gives 0.
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte();
		return value;
	}

	public double readFloat(int len)
	{
		if (len == 4)
			return Float.intBitsToFloat((int)readUnsigned(4));
		if (len == 8)
			return Double.longBitsToDouble(readUnsigned(8));
		// Lengths other than 4 or 8 are skipped and read as 0.
		position += len;
		return 0;
	}

	public byte[] readBytes(int len)
	{
		if (position + len > end)
			throw new IndexOutOfBoundsException("WebM data ends at " + end);
		byte[] bytes = new byte[len];
		System.arraycopy(data, position, bytes, 0, len);
		position += len;
		return bytes;
	}

	public String readString(int len)
	{
		byte[] bytes = readBytes(len);
		int n = 0;
		// The string ends at the first zero byte, so padding is dropped. Example: "V_VP8" followed
		// by two zeros gives "V_VP8".
		while (n < bytes.length && bytes[n] != 0)
			n++;
		return new String(bytes, 0, n, StandardCharsets.UTF_8);
	}
}
