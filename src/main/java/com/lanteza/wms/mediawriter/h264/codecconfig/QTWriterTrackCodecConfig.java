package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

/**
 * A sample description (stsd entry). The writer puts the atom header, 6 reserved bytes and the data
 * reference index in front of getBytes(); this base holds what follows them for audio and video
 * entries: version and revision level (2 bytes each). A description read from a file but not
 * understood is kept whole, header included, as pre-formatted bytes.
 */
public class QTWriterTrackCodecConfig
{
	// atom header (8), reserved (6), data reference index (2)
	protected static final int ENTRYHEADERSIZE = 16;
	private static final int BASE_SIZE = 4;

	private byte[] bytes = null;
	private int version = 0;
	private int revisionLevel = 0;

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		if (bytes != null)
			return bytes;

		byte[] ret = new byte[BASE_SIZE];
		BufferUtils.intToByteArray(version, ret, 0, 2);
		BufferUtils.intToByteArray(revisionLevel, ret, 2, 2);
		return ret;
	}

	public int getSize()
	{
		return BASE_SIZE;
	}

	/** Reads a whole entry, atom header included; returns the offset behind what it read, or 0. */
	public int parse(byte[] data)
	{
		if (data == null || data.length < ENTRYHEADERSIZE+BASE_SIZE)
			return 0;
		version = BufferUtils.byteArrayToShort(data, ENTRYHEADERSIZE);
		revisionLevel = BufferUtils.byteArrayToShort(data, ENTRYHEADERSIZE+2);
		return ENTRYHEADERSIZE+BASE_SIZE;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof QTWriterTrackCodecConfig))
			return false;
		QTWriterTrackCodecConfig o = (QTWriterTrackCodecConfig)object;
		return version == o.version && revisionLevel == o.revisionLevel && Arrays.equals(bytes, o.bytes);
	}

	@Override
	public int hashCode()
	{
		return version*31+revisionLevel;
	}
}
