package com.lanteza.util;

/**
 * A table of ints held in memory.
 */
public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry, int item)
	{
		return (int)getValue(entry, item);
	}
}
