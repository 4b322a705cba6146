package com.lanteza.util;

/**
 * A table of longs held in memory.
 */
public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	public long get(int entry, int item)
	{
		return getValue(entry, item);
	}
}
