package com.lanteza.util;

/**
 * A table of longs read from the file a window at a time.
 */
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public long get(int entry, int item)
	{
		return getValue(entry, item);
	}
}
