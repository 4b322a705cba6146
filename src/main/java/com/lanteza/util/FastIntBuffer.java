package com.lanteza.util;

/**
 * A table of ints read from the file a window at a time.
 */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry, int item)
	{
		return (int)getValue(entry, item);
	}
}
