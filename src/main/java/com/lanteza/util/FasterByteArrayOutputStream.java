package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Collects what is written in blocks of blockSize bytes, so that a large body is never copied
 * into one growing array; bytes written by reference are kept as they are.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private final int blockSize;
	private List<PacketFragment> blocks = new ArrayList<PacketFragment>();
	private PacketFragment current = null;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
		this(8 * 1024);
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize > 0 ? blockSize : 8 * 1024;
	}

	public void write(int b)
	{
		if (current == null || current.len == current.buffer.length)
		{
			current = new PacketFragment(new byte[blockSize], 0, 0);
			blocks.add(current);
		}
		current.buffer[current.len++] = (byte)b;
		size++;
	}

	public void write(byte[] buf, int offset, int len)
	{
		write(buf, offset, len, false);
	}

	public void write(byte[] buf, int offset, int len, boolean byReference)
	{
		if (len <= 0)
			return;
		size += len;
		if (byReference)
		{
			blocks.add(new PacketFragment(buf, offset, len));
			current = null;
			return;
		}
		while (len > 0)
		{
			if (current == null || current.len == current.buffer.length)
			{
				current = new PacketFragment(new byte[blockSize], 0, 0);
				blocks.add(current);
			}
			int n = Math.min(len, current.buffer.length - current.len);
			System.arraycopy(buf, offset, current.buffer, current.len, n);
			current.len += n;
			offset += n;
			len -= n;
		}
	}

	/**
	 * The bytes written so far, one buffer a block, each ready to be read.
	 */
	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>(blocks.size());
		for (PacketFragment block : blocks)
			ret.add(ByteBuffer.wrap(block.buffer, block.offset, block.len));
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public byte[] toByteArray()
	{
		byte[] out = new byte[size];
		int pos = 0;
		for (PacketFragment block : blocks)
		{
			System.arraycopy(block.buffer, block.offset, out, pos, block.len);
			pos += block.len;
		}
		return out;
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		blocks = new ArrayList<PacketFragment>();
		current = null;
		size = 0;
	}
}
