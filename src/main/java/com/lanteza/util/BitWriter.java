package com.lanteza.util;

/**
 * Writes bit fields, most significant bit first, into a byte array.
 */
public class BitWriter
{
	private byte[] buf;
	private int pos = 0;

	public BitWriter(byte[] buf)
	{
		this.buf = buf;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--, pos++)
		{
			int mask = 0x80 >> (pos & 7);
			if (((value >> i) & 1) != 0)
				buf[pos >> 3] |= mask;
			else
				buf[pos >> 3] &= ~mask;
		}
	}

	public int getBitCount()
	{
		return pos;
	}

	public byte[] getBuffer()
	{
		return buf;
	}
}
