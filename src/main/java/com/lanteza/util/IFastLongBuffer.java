package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of numbers read from an MP4 sample table (see FastBufferBase).
 */
public interface IFastLongBuffer
{
	public long get(int entry, int item);

	public int size();

	public int floorIndex(long value);

	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setTotalSize(int totalSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long pos);

	public void setData(byte[] data);

	public void allocateBuffer();

	public void generateIndex();
}
