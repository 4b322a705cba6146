package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one RTMP chunk stream: the header fields last sent or received on it (message size,
 * type, stream id, timecodes), and the chunks of the message being put together.
 */
public class AMFObj
{
	private static final long TIMECODE_24BIT = 0x1000000L;

	private int id;
	private int objectEncoding = 0;
	private boolean isNew = true;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this(id, 0);
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	/**
	 * Sets the absolute timecode to a full (32 bit or wider) value.
	 */
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the absolute timecode from a 24 bit header timecode: the bits above 24 are kept, and
	 * moved on by one wrap when the new value is far below the last one.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		long base = absTimecode & ~(TIMECODE_24BIT - 1);
		long value = base + (timecode & (TIMECODE_24BIT - 1));
		if (value < absTimecode && absTimecode - value > (TIMECODE_24BIT >> 1))
			value += TIMECODE_24BIT;
		absTimecode = value;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Keeps a copy of len bytes of buf from offset as the next chunk of the message.
	 */
	public void addChunk(byte[] buf, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buf, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		return byteContainerLevel >= size;
	}

	/**
	 * Starts a new message: the chunks list handed out before stays with its holder.
	 */
	public void clearByteContainer()
	{
		chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}
}
