/*
 * Gives the same values as BitReader.peekInt but takes up to a whole byte per step instead of one
 * bit.
 */
package com.lanteza.util;

/**
 * Bit reader that reads whole bytes at a time where it can.
 */
public class BitReaderFast extends BitReader
{
	public BitReaderFast(byte[] buf, int offset, int len)
	{
		super(buf, offset, len);
	}

	@Override
	public int peekInt(int bits)
	{
		if (pos + bits > end)
			throw new ArrayIndexOutOfBoundsException("BitReaderFast: " + bits + " bits asked, " + remaining() + " left");
		long value = 0;
		int p = pos;
		int left = bits;
		while (left > 0)
		{
			int bitInByte = p & 7;
			int take = Math.min(8 - bitInByte, left);
			// Shifts out the bits after the wanted run, then the mask keeps take bits, e.g.
			// bitInByte 3 and take 4 keep bits 3 to 6 of the byte.
			int b = (buf[p >> 3] & 0xFF) >> (8 - bitInByte - take);
			value = (value << take) | (b & ((1 << take) - 1));
			p += take;
			left -= take;
		}
		return (int)value;
	}
}
