package com.lanteza.wms.mediawriter.webm;

import java.util.Arrays;

/** A growing byte buffer that WebM (EBML) elements are written into; the write position can be moved back to patch sizes. */
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int size)
	{
		if (size > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		length = Math.max(length, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public int getPosition()
	{
		return position;
	}

	/** Moves the write position; bytes skipped over (e.g. room left for a header) read as zero. */
	public void setPosition(int position)
	{
		ensure(position);
		this.position = position;
		length = Math.max(length, position);
	}

	public int getLength()
	{
		return length;
	}

	/** The bytes written: a copy of exactly the written length, or (copy false) the internal buffer itself. */
	public byte[] getBuffer(boolean copy)
	{
		return copy ? Arrays.copyOf(buffer, length) : buffer;
	}
}
