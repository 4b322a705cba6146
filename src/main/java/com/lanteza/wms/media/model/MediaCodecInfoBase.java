/*
 * Holds the fields shared by audio and video codec descriptions: a type tag (8 for audio, 9 for
 * video, as isAudio and isVideo test), a codec id and optional config bytes. The shown subclasses
 * chain equals, hashCode, deepCopy and the binary methods through it, so the base fields come
 * first in the byte layout and the subclass fields follow at the offset it returns. The layout is
 * a one-byte version, a 4-byte type, a 4-byte codec id, and a 3-byte length followed by that many
 * config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

/**
 * @see IMediaCodecInfo
 *
 */
abstract public class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize and stays -1 until then; serialize writes a constant rather than
	 * this field.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	/**
	 * Null means no config. setCodecConfig stores the given array as is, while deepCopy makes its
	 * own copy.
	 */
	protected byte[] codecConfig = null;

	public void deepCopy(MediaCodecInfoBase codecInfo)
	{
		type = codecInfo.type;
		codecId = codecInfo.codecId;

		// the config bytes are copied, not shared
		codecConfig = null;
		if (codecInfo.codecConfig != null)
		{
			codecConfig = new byte[codecInfo.codecConfig.length];
			System.arraycopy(codecInfo.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase obj)
	{
		if (obj == null)
			return false;

		// Arrays.equals compares the config contents, and two null configs count as equal.
		return (type == obj.type && codecId == obj.codecId && Arrays.equals(codecConfig, obj.codecConfig));
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 17;
		result = prime * result + type;
		result = prime * result + codecId;
		// Mixes the same three fields that equals compares, so objects equal by it hash alike.
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return (type == 8);
	}

	public boolean isVideo()
	{
		return (type == 9);
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// A fixed 12 bytes (1 version, 4 type, 4 codec id, 3 length) plus the config bytes; a
		// 40-byte config gives 52.
		int size = 1 + 4 + 4;
		size += 3 + (codecConfig != null ? codecConfig.length : 0);
		return size;
	}

	public int serialize(byte[] buf, int offs)
	{
		// Version 2 is always written; the video deserializer reads its frame rate only when the
		// version is above 1.
		buf[offs] = 2;
		offs++;			// serialize version
		BufferUtils.intToByteArray(type, buf, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(codecId, buf, offs, 4);
		offs += 4;
		// A null config is written as length 0. Reading a zero length back leaves codecConfig as
		// it was rather than setting it to null.
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, buf, offs, 3);
			offs += 3;
			System.arraycopy(codecConfig, 0, buf, offs, codecConfig.length);
			offs += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buf, offs, 3);
			offs += 3;
		}
		return offs;
	}

	/**
	 * Reads the layout that serialize writes, starting at offs, and returns the offset just past
	 * the config bytes. len is not consulted at this level.
	 */
	public int deserialize(byte[] buf, int offs, int len)
	{
		version = buf[offs];
		offs++;			// deserialize version
		type = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		codecId = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		int codecConfigLen = BufferUtils.byteArrayToInt(buf, offs, 3);
		offs += 3;
		if (codecConfigLen > 0)
		{
			codecConfig = new byte[codecConfigLen];
			System.arraycopy(buf, offs, codecConfig, 0, codecConfigLen);
			offs += codecConfigLen;
		}
		return offs;
	}

	public String toCodecsStr()
	{
		// A fixed string from a lookup; both shown subclasses override this method.
		String fourccStr = JSON.indexOf("",53 * 15);
		return fourccStr;
	}
}
