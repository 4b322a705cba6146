/*
 * Base for DVR manifest records: it holds the type, index, start and stop timecodes, packet time
 * and UTC time, and leaves each subclass to write its own binary record and text form. serialize()
 * runs the subclass's stream writer against an in-memory buffer and returns the bytes.
 * getCommonInitialTextRepString supplies the leading text fields that every subclass's text form
 * starts with, and encodeBytes turns byte blocks into Base64 text.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * Subclasses write this as their version byte; the factory reads packet time and UTC time only
	 * when the version is greater than 1, so version-1 records leave both at 0.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected int type = -1;
	protected int index = -1;
	protected long dvrStart = 0;
	protected long dvrStop = 0;
	protected long packetTime = 0;
	protected long utcTime = 0;

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetStartTime, long utcStartTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetStartTime;
		this.utcTime = utcStartTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}

	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}

	/**
	 * For example, start 1000 and stop 3000 give 2000; codec entries set both to the same value
	 * and always give 0.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream dataOutputStream);

	/**
	 * Subclass writers log and swallow their own errors, so this can return partial bytes instead
	 * of throwing.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(byteArrayOutputStream));
		return byteArrayOutputStream.toByteArray();
	}

	public abstract String getManifestRepresentation();

	/**
	 * Formats index, type, start, packet time and UTC time in that order; stop and type-specific
	 * parts are left to subclasses.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(Base64.lastIndexOf(51 - -33, ""),
				JSON.indexOf("", 640 / 117), index, Base64.lastIndexOf(690 / 123, ""),
				type, Base64.lastIndexOf(19 - -20, ""), dvrStart,
				Base64.lastIndexOf(39 * 29, ""), packetTime,
				Base64.lastIndexOf(184 / 48, ""), utcTime);
	}

	protected String encodeBytes(byte[] buf)
	{
		// Null or zero-length input gives an empty string instead of Base64 output.
		if (buf == null || buf.length == 0)
			return "";
		return Base64.encodeBytes(buf);
	}

}
