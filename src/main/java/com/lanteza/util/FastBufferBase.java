package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A table of fixed size entries, each holding entrySize/dataSize big-endian numbers of dataSize bytes,
 * held in memory (setData) or read from a file a window of bufferSize bytes at a time
 * (setRandomAccessReader, setRandomAccessReaderStartPos, setTotalSize, allocateBuffer).
 */
public abstract class FastBufferBase
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 64 * 1024;
	protected int totalSize = 0;
	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected byte[] data = null;
	protected long windowStart = -1;
	protected int windowLen = 0;
	protected long[] blockIndex = null;

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long readerStartPos)
	{
		this.readerStartPos = readerStartPos;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
		this.windowStart = 0;
		this.windowLen = data.length;
		this.reader = null;
	}

	public void allocateBuffer()
	{
		int size = Math.max(entrySize, bufferSize - (bufferSize % entrySize));
		data = new byte[Math.min(size, totalSize)];
		windowStart = -1;
		windowLen = 0;
	}

	/**
	 * The number of entries.
	 */
	public int size()
	{
		return entrySize > 0 ? totalSize / entrySize : 0;
	}

	protected synchronized long getValue(int entry, int item)
	{
		long pos = (long)entry * entrySize + (long)item * dataSize;
		if (pos < 0 || pos + dataSize > totalSize)
			throw new ArrayIndexOutOfBoundsException((name == null ? "" : name) + ": entry " + entry + " item " + item);
		if (pos < windowStart || pos + dataSize > windowStart + windowLen)
			loadWindow(pos - (pos % entrySize));
		return BufferUtils.byteArrayToLong(data, (int)(pos - windowStart), dataSize);
	}

	private void loadWindow(long start)
	{
		int len = (int)Math.min(data.length, totalSize - start);
		synchronized (reader)
		{
			reader.seek(readerStartPos + start);
			int read = 0;
			while (read < len)
			{
				int n = reader.read(data, read, len - read);
				if (n <= 0)
					break;
				read += n;
			}
			if (read < len)
				WMSLoggerFactory.getLogger(FastBufferBase.class).warn("FastBufferBase.loadWindow[" + name + "]: short read: " + read + " of " + len);
		}
		windowStart = start;
		windowLen = len;
	}

	/**
	 * Keeps the first number of every window, so that floorIndex reads only one window.
	 */
	public void generateIndex()
	{
		int perBlock = Math.max(1, data.length / entrySize);
		int blocks = (size() + perBlock - 1) / perBlock;
		long[] index = new long[blocks];
		for (int i = 0; i < blocks; i++)
			index[i] = getValue(i * perBlock, 0);
		blockIndex = index;
	}

	/**
	 * For a table sorted on its first number: the index of the last entry whose first number
	 * is less than or equal to value, or -1.
	 */
	public int floorIndex(long value)
	{
		int lo = 0;
		int hi = size() - 1;
		if (blockIndex != null && blockIndex.length > 0)
		{
			int perBlock = Math.max(1, data.length / entrySize);
			int b = -1;
			for (int l = 0, h = blockIndex.length - 1; l <= h;)
			{
				int m = (l + h) >>> 1;
				if (blockIndex[m] <= value) { b = m; l = m + 1; }
				else h = m - 1;
			}
			if (b < 0)
				return -1;
			lo = b * perBlock;
			hi = Math.min(hi, lo + perBlock - 1);
		}
		int ret = -1;
		while (lo <= hi)
		{
			int m = (lo + hi) >>> 1;
			if (getValue(m, 0) <= value) { ret = m; lo = m + 1; }
			else hi = m - 1;
		}
		return ret;
	}
}
