/*
 * Points at one FLV tag's bytes for an HDS fragment as a block, an offset and a length, along with
 * its tag type, codec and timecode. Type, codec and timecode are fixed at construction. The byte
 * range, a separate dataLen (zero until set) and the key flag (false until set) can change
 * afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/** Bytes of an HDS fragment made from one holder (an FLV tag; type 8 audio, 9 video, 18 data), with its time. */
public class SanJoseTSHolder
{
	private int type;
	private int codec;
	private byte[] block;
	private int offset;
	private int len;
	private int dataLen = 0;
	private long timecode;
	private boolean key = false;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		// The array reference is stored as given, so later writes to that array show through
		// getBlock.
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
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

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}
