/*
 * Holds one anchor point tying a DVR time to a packet timecode and a UTC timecode, with an
 * optional name, and writes and reads it in a binary layout that starts with a version byte.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	/**
	 * Only deserialize sets this, but it is still written, read and compared like the other times.
	 */
	private long reserved = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{

	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	/**
	 * Compares the four long fields and ignores name.
	 */
	public boolean equals(TimeMapRecord rec)
	{
		return (dvrTime == rec.dvrTime && packetTimecode == rec.packetTimecode && reserved == rec.reserved && utcTimecode == rec.utcTimecode);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = (int) (prime * result + dvrTime);
		result = (int) (prime * result + packetTimecode);
		result = (int) (prime * result + reserved);
		result = (int) (prime * result + utcTimecode);
		return prime * result + ((name == null) ? 0 : name.hashCode());
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * 1 version byte plus four 8-byte longs plus a 4-byte name length makes 37; a name "cam1"
	 * gives 41.
	 */
	public int getSerializeSize()
	{
		return 37 + (name != null ? name.length() : 0);
	}

	/**
	 * Writes into b from offset i and returns the offset just past the record, so the caller must
	 * size b from getSerializeSize.
	 */
	public int serialize(byte[] b, int i)
	{
		final byte version = 0x01;
		b[i++] = version;

		BufferUtils.longToByteArray(dvrTime, b, i, 8);
		i += 8;

		BufferUtils.longToByteArray(packetTimecode, b, i, 8);
		i += 8;

		BufferUtils.longToByteArray(reserved, b, i, 8);
		i += 8;

		BufferUtils.longToByteArray(utcTimecode, b, i, 8);
		i += 8;

		// A null name is written as length 0 with no name bytes.
		int nameLength = (name != null ? name.length() : 0);

		BufferUtils.intToByteArray(nameLength, b, i, 4);
		i += 4;

		if (name != null)
		{
			// getBytes uses the platform default charset.
			System.arraycopy(name.getBytes(), 0, b, i, nameLength);
			i += nameLength;
		}

		return i;
	}

	/**
	 * Reads the fields back in the order serialize writes them and returns the offset just past
	 * the record.
	 */
	public int deserialize(byte[] b, int i, int numBytes)
	{
		final byte version = b[i++];

		dvrTime = BufferUtils.byteArrayToLong(b, i, 8);
		i += 8;

		packetTimecode = BufferUtils.byteArrayToLong(b, i, 8);
		i += 8;

		reserved = BufferUtils.byteArrayToLong(b, i, 8);
		i += 8;

		utcTimecode = BufferUtils.byteArrayToLong(b, i, 8);
		i += 8;

		int nameLength = BufferUtils.byteArrayToInt(b, i, 4);
		i += 4;

		// A length of 0 leaves any existing name in place.
		if (nameLength > 0)
		{
			byte[] nameBytes = new byte[nameLength];
			System.arraycopy(b, i, nameBytes, 0, nameLength);
			name = new String(nameBytes);
			i += nameLength;
		}

		return i;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.indexOf("",108+111),dvrTime, utcTimecode, packetTimecode);
	}
}
