package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

/** A growing byte buffer written like a file, for building F4V boxes whose sizes are filled in afterwards. */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer;
	private int pos = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int size)
	{
		if (size > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void write(int b)
	{
		ensure(pos + 1);
		buffer[pos++] = (byte)b;
		length = Math.max(length, pos);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(pos + len);
		System.arraycopy(data, offset, buffer, pos, len);
		pos += len;
		length = Math.max(length, pos);
	}

	/** Writes the size of the box that starts at boxStart (up to the current position) into its first 4 bytes. */
	public void writeAtomSize(long boxStart)
	{
		int start = (int)boxStart;
		int size = pos - start;
		buffer[start] = (byte)(size >>> 24);
		buffer[start + 1] = (byte)(size >>> 16);
		buffer[start + 2] = (byte)(size >>> 8);
		buffer[start + 3] = (byte)size;
	}

	public byte[] toArray()
	{
		return Arrays.copyOf(buffer, length);
	}

	/** Ends the writing; what was written stays there for toArray. */
	public void close()
	{
		buffer = Arrays.copyOf(buffer, length);
		pos = length;
	}
}
