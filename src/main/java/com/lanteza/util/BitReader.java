/*
 * Reads bit fields from a byte range, tracking positions in bits: start and end are the byte
 * bounds times 8, and each get reads through peekInt, which does not move, then advances pos.
 */
package com.lanteza.util;

/**
 * Reads bit fields, most significant bit first, from a byte array.
 */
public class BitReader implements IBitReader
{
	protected byte[] buf;
	protected int start;
	protected int end;
	protected int pos;

	public BitReader(byte[] buf)
	{
		this(buf, 0, buf.length);
	}

	public BitReader(byte[] buf, int len)
	{
		this(buf, 0, len);
	}

	public BitReader(byte[] buf, int offset, int len)
	{
		this.buf = buf;
		this.start = offset << 3;
		this.end = (offset + len) << 3;
		this.pos = this.start;
	}

	public int getBit()
	{
		return getInt(1);
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		pos += bits;
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign-extends from the field's top bit, e.g. the 3 bits 101 give -3.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value |= -1 << bits;
		return value;
	}

	public int peekInt(int bits)
	{
		// Reading past end throws; skip does not check, so skipping past end makes the next read
		// throw.
		if (pos + bits > end)
			throw new ArrayIndexOutOfBoundsException("BitReader: " + bits + " bits asked, " + remaining() + " left");
		int value = 0;
		int p = pos;
		for (int i = 0; i < bits; i++, p++)
			value = (value << 1) | ((buf[p >> 3] >> (7 - (p & 7))) & 1);
		return value;
	}

	public void skip(int bits)
	{
		pos += bits;
	}

	public int remaining()
	{
		return end - pos;
	}

	public int count()
	{
		return pos - start;
	}
}
