package com.lanteza.util;

/**
 * A run of bytes in a buffer: buffer, offset, length.
 */
public interface IPacketFragment
{
	public byte[] getBuffer();

	public void setBuffer(byte[] buffer);

	public int getOffset();

	public void setOffset(int offset);

	public int getLen();

	public void setLen(int len);
}
