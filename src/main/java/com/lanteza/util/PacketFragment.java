/*
 * A mutable view of len bytes of a byte array starting at offset; the array is held as given
 * rather than copied, and nothing checks that offset and len stay within it.
 */
package com.lanteza.util;

public class PacketFragment implements IPacketFragment
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int len = 0;

	public PacketFragment(byte[] buffer)
	{
		// A null buffer yields length 0 instead of a NullPointerException.
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
