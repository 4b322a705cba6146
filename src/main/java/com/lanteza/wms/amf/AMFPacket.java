package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A media or data message of a stream: type (8 audio, 9 video, 18/15 data, ...), stream id (src),
 * sequence number, relative and absolute timecodes and the body, which may be filled in parts.
 */
public class AMFPacket
{
	protected int type = 0;
	protected int src = 0;
	protected long seq = 0;
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected int size = 0;
	protected int filled = 0;
	protected byte[] data = null;
	protected Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	/**
	 * A packet whose body of size bytes is still to be added.
	 */
	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		return clone(false);
	}

	/**
	 * A copy of the packet; it shares the body unless copyData is set.
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket();
		packet.type = getType();
		packet.src = getSrc();
		packet.seq = getSeq();
		packet.timecode = getTimecode();
		packet.absTimecode = getAbsTimecode();
		packet.size = getSize();
		packet.filled = packet.size - getMissing();
		byte[] body = getData();
		packet.data = copyData && body != null ? body.clone() : body;
		packet.extraData = extraDataClone();
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setType(byte type)
	{
		this.type = type & 0xFF;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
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

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(filled, size));
			data = newData;
		}
	}

	/**
	 * Bytes of the body not added yet.
	 */
	public int getMissing()
	{
		return size - filled;
	}

	/**
	 * Adds the next part of the body; returns the bytes still missing (0 when the packet is whole).
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		return addDataEx(buf, offset, filled, len);
	}

	/**
	 * Copies len bytes of buf from offset into the body at dataOffset; the body is then filled up to
	 * dataOffset+len. Returns the bytes still missing.
	 */
	public int addDataEx(byte[] buf, int offset, int dataOffset, int len)
	{
		if (dataOffset + len > size)
			setSize(dataOffset + len);
		if (len > 0)
			System.arraycopy(buf, offset, data, dataOffset, len);
		filled = dataOffset + len;
		return size - filled;
	}

	/**
	 * Keeps only the first newSize bytes of the body.
	 */
	public void truncatePacket(int newSize)
	{
		if (newSize < size)
		{
			size = newSize;
			filled = Math.min(filled, newSize);
		}
	}

	/**
	 * The body array; it may be longer than getSize().
	 */
	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data == null ? 0 : data.length;
		this.filled = size;
	}

	/**
	 * Sets the body to the bytes between the buffer's position and limit (the buffer is not moved).
	 */
	public void setDataBuffer(ByteBuffer buffer)
	{
		if (buffer == null)
		{
			setDataBuffer((byte[])null);
			return;
		}
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public int getFirstByte()
	{
		return size > 0 ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xFF : 0;
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData == null)
			return;
		if (this.extraData == null)
			this.extraData = new HashMap<String, IAMFPacketExtraData>();
		this.extraData.putAll(extraData);
	}

	public Map<String, IAMFPacketExtraData> extraDataClone()
	{
		return extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> extraData)
	{
		return extraData == null ? null : new HashMap<String, IAMFPacketExtraData>(extraData);
	}

	/**
	 * The packet as bytes: type, src, seq, timecode, absolute timecode, size, body (extra data is not kept).
	 */
	public byte[] serializePacket()
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream(size + 33);
			DataOutputStream out = new DataOutputStream(bout);
			out.write(type);
			out.writeInt(src);
			out.writeLong(seq);
			out.writeLong(timecode);
			out.writeLong(absTimecode);
			out.writeInt(size);
			out.write(data, 0, size);
			return bout.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFPacket.class).error("AMFPacket.serializePacket", e);
			return null;
		}
	}

	public static AMFPacket deserializePacket(byte[] bytes)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			AMFPacket packet = new AMFPacket();
			packet.type = in.read();
			packet.src = in.readInt();
			packet.seq = in.readLong();
			packet.timecode = in.readLong();
			packet.absTimecode = in.readLong();
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			packet.setDataBuffer(body);
			return packet;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFPacket.class).error("AMFPacket.deserializePacket", e);
			return null;
		}
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " seq:" + seq + " size:" + size + " tc:" + timecode + " absTC:" + absTimecode + "]";
	}
}
