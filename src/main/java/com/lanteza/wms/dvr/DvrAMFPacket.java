/*
 * Wraps an existing AMF packet and pairs it with a UTC time held in a long. Each AMFPacket method
 * overridden here forwards to the wrapped packet, so size, type, data, sequence and timecodes all
 * live in that inner object, while the UTC time is the only state this wrapper keeps for itself.
 * The constructor stores the given reference rather than a copy, so changes made through this
 * wrapper and through getPacket() act on the same packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	
	private AMFPacket packet;
	private long utcTime;
	
	/**
	 * Keeps the caller's packet by reference; the UTC time is separate from the packet's own
	 * timecode and absolute timecode.
	 */
	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}

	/**
	 * Clones the inner packet and wraps the copy with the same UTC time, so the result is again a
	 * DvrAMFPacket, and a later setUtcTime call on either object leaves the other unchanged.
	 */
	@Override
	public AMFPacket clone()
	{
		return new DvrAMFPacket(packet.clone(), utcTime);
	}
	
	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}
	
	@Override
	public int getSize()
	{
		return packet.getSize();
	}

	@Override
	public void setSize(int size)
	{
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int offset)
	{
		packet.truncatePacket(offset);
	}

	@Override
	public int getMissing()
	{
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer buffer)
	{
		packet.setDataBuffer(buffer);
	}

	@Override
	public void setDataBuffer(byte data[])
	{
		packet.setDataBuffer(data);
	}

	@Override
	public int addData(byte data[], int offset, int size)
	{
		return packet.addData(data, offset, size);
	}

	@Override
	public int getType()
	{
		return packet.getType();
	}

	@Override
	public void setType(int type)
	{
		packet.setType(type);
	}

	@Override
	public int getSrc()
	{
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	@Override
	public long getTimecode()
	{
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long absTimecode)
	{
		packet.setTimecodes(timecode, absTimecode);
	}

	@Override
	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode)
	{
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq()
	{
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio()
	{
		return packet.isAudio();
	}

	@Override
	public boolean isVideo()
	{
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData()
	{
		return packet.getData();
	}

	@Override
	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte data[], int offset, int size, int missing)
	{
		return packet.addDataEx(data, offset, size, missing);
	}
	
	/**
	 * Formats seven values from the inner packet and this wrapper in a fixed order: size, type,
	 * src, seq, absolute timecode, timecode, then UTC time.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(59 * 27, ""), Integer.valueOf(packet.getSize()), Integer.valueOf(packet.getType()), Integer.valueOf(packet.getSrc()), Long.valueOf(packet.getSeq()), Long.valueOf(packet.getAbsTimecode()), Long.valueOf(packet.getTimecode()), Long.valueOf(utcTime));
	}

}
