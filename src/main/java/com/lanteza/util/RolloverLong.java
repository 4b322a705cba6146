package com.lanteza.util;

/**
 * Extends a counter of a fixed number of bits (an RTP or MPEG-TS timestamp) to a long that keeps
 * counting across wraps: a new value far below the last one is taken to be after a wrap, one far
 * above it before.
 */
public class RolloverLong
{
	private final long mask;
	private final long half;
	private final long range;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = range - 1;
		this.half = range >> 1;
	}

	public long get()
	{
		return value;
	}

	public void set(long lowBits)
	{
		lowBits &= mask;
		if (!isSet)
		{
			value = (value & ~mask) | lowBits;
			isSet = true;
			return;
		}
		long high = value & ~mask;
		long last = value & mask;
		if (lowBits < last && last - lowBits > half)
			high += range;
		else if (lowBits > last && lowBits - last > half && high >= range)
			high -= range;
		value = high | lowBits;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public void setHighBits(long highBits)
	{
		value = (highBits & ~mask) | (value & mask);
	}
}
