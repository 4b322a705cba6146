/*
 * Describes a video stream on top of the shared codec base: coded frame size, display size,
 * profile, level and frame rate, with the type tag set to 9. It also implements the read-only
 * video info interface, whose getters map onto these same fields. equals, hashCode, deepCopy and
 * the binary methods run the base step first, then handle six 4-byte ints and an 8-byte frame
 * rate. parseCodecStr reads codec id, profile and level out of a codec string. toCodecsStr
 * rebuilds a string from codecId, profile and level, or for codec id 12 from the decoded config
 * bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * @see IMediaCodecInfo
 * @see MediaCodecInfoBase
 *
 */
public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	/**
	 * Compared exactly in equals and stored as its raw 64-bit pattern when serialized, so it reads
	 * back unchanged.
	 */
	protected double frameRate = 0;

	public MediaCodecInfoVideo()
	{
		this.type = 9;
	}

	public void deepCopy(MediaCodecInfoVideo codecInfo)
	{
		// The base copies type, codec id and its own copy of the config bytes; the video fields
		// are plain values copied directly.
		super.deepCopy((MediaCodecInfoBase)codecInfo);

		videoWidth = codecInfo.videoWidth;
		videoHeight = codecInfo.videoHeight;
		displayWidth = codecInfo.displayWidth;
		displayHeight = codecInfo.displayHeight;
		videoProfile = codecInfo.videoProfile;
		videoLevel = codecInfo.videoLevel;
		frameRate = codecInfo.frameRate;
	}

	public boolean equals(MediaCodecInfoVideo obj)
	{
		// The base fields must match first, and a null argument returns false there; then every
		// video field is compared with ==, including the frame rate.
		boolean ret = super.equals(obj);
		if (!ret)
			return ret;

		return(	videoWidth == obj.videoWidth &&
				videoHeight == obj.videoHeight &&
				displayWidth == obj.displayWidth &&
				displayHeight == obj.displayHeight &&
				videoProfile == obj.videoProfile &&
				videoLevel == obj.videoLevel &&
				frameRate == obj.frameRate);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		long temp;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		// The double is hashed from its 64-bit pattern, with the high half and then the low half
		// each mixed into the result.
		temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		// Six ints (width, height, display width, display height, profile, level) at 4 bytes each,
		// plus 8 for the frame rate: the base size plus 32 bytes.
		size += 4 * 6;
		size += 8;
		return size;
	}

	public int serialize(byte[] buf, int offs)
	{
		// Field order here must match deserialize exactly; the frame rate is last so that data
		// without it can still be read.
		offs = super.serialize(buf, offs);
		BufferUtils.intToByteArray(videoWidth, buf, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(videoHeight, buf, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(displayWidth, buf, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(displayHeight, buf, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(videoProfile, buf, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(videoLevel, buf, offs, 4);
		offs += 4;
		// The frame rate goes out as the bit pattern from doubleToLongBits and comes back through
		// longBitsToDouble.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buf, offs, 8);
		offs += 8;
		return offs;
	}

	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	public int deserialize(byte[] buf, int offs, int len)
	{
		offs = super.deserialize(buf, offs, len);
		videoWidth = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		videoHeight = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		displayHeight = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		videoProfile = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		videoLevel = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		// The frame rate is read only for version 2 or later data and only if 8 bytes remain
		// before len; otherwise frameRate keeps its current value. len is compared with the
		// absolute offset, so it acts as an end position in buf. For example, starting at 0 with a
		// 10-byte config, the ints end at 22 + 24 = 46, so len must be at least 54.
		if (version > 1)
		{
			if (offs + 8 <= len)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, offs, 8));
				offs += 8;
			}
		}
		return offs;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public String toString()
	{
		// Codec ids 7 and 12 show profile and level by their H.264 names via H264Utils; any other
		// id shows the raw numbers.
		return String.format(JSON.indexOf("",13 * 3),
			FLVUtils.videoCodecToString(codecId),
			(codecId != 7 && codecId != 12) ? videoProfile + "" : H264Utils.profileIDCToString(videoProfile),
			(codecId != 7 && codecId != 12) ? videoLevel + "" : H264Utils.levelIDCToString(videoLevel),
			videoWidth,
			videoHeight,
			displayWidth,
			displayHeight,
			frameRate
		);

	}

	public void parseCodecStr(String codecIdStr)
	{
		// The lowercased string is split into the codec name, a profile part and a numeric level.
		// A non-numeric third part is ignored.
		String[] parts = codecIdStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));

		String videoCodec = null;
		String avcCodecStr = null;
		int videoCodecLevel = -1;

		if (parts.length > 0)
			videoCodec = parts[0];
		if (parts.length > 1)
			avcCodecStr = parts[1];

		if (parts.length > 2)
		{
			try
			{
				videoCodecLevel = Integer.parseInt(parts[2]);
			}
			catch (Exception e)
			{
			}
		}

		// The level is stored before the codec name is checked, so it applies even when no name
		// matches.
		if (videoCodecLevel >= 0)
			videoLevel = videoCodecLevel;

		if (videoCodec != null)
		{
			// This match sets codec id 7, then maps a known profile part to its profile number;
			// any other part of six or more characters is read as hex.
			if (JSON.indexOf("",57 - -24).equals(videoCodec))
			{
				codecId = 7;
				if (avcCodecStr != null)
				{
					if (JSON.indexOf("",119 - 115).equals(avcCodecStr))
						videoProfile = 66;
					else if (Base64.lastIndexOf(494 / 91,"").equals(avcCodecStr))
						videoProfile = 77;
					else if (JSON.indexOf("",53 * 43).equals(avcCodecStr))
						videoProfile = 88;
					else if (JSON.indexOf("",-19 - -12).equals(avcCodecStr))
						videoProfile = 100;
					else if (Base64.lastIndexOf(9 + 8,"").equals(avcCodecStr))
						videoProfile = 110;
					else if (JSON.indexOf("",53 + 68).equals(avcCodecStr))
						videoProfile = 122;
					else if (JSON.indexOf("",855 / 136).equals(avcCodecStr))
						videoProfile = 244;
					else if (JSON.indexOf("",63 * 31).equals(avcCodecStr))
						videoProfile = 44;
					else if (avcCodecStr.length() >= 6)
					{
						// hex form: profile in the first byte, level in the third
						int h264ProfileIdc = -1;
						// For example, "64001f" gives profile 0x64 = 100 and level 0x1f = 31; the
						// middle two characters are skipped. A pair that fails to parse stays -1.
						try
						{
							h264ProfileIdc = Integer.parseInt(avcCodecStr.substring(0, 2), 16);
						}
						catch (Exception e1)
						{
						}
						int h264Level = -1;
						try
						{
							h264Level = Integer.parseInt(avcCodecStr.substring(4, 6), 16);
						}
						catch (Exception e1)
						{
						}

						// Only positive values are applied, so a failed or zero pair leaves the
						// field as it was, while a hex level overwrites one taken from the third
						// part.
						if (h264ProfileIdc > 0)
							videoProfile = h264ProfileIdc;
						if (h264Level > 0)
							videoLevel = h264Level;
					}
				}
			}
			else if (JSON.indexOf("",33 * 21).equals(videoCodec))
				codecId = 12;
		}
	}

	public String toCodecsStr()
	{
		String format = Base64.lastIndexOf(8 - -28,"");
		// Codec ids with no case below, including -1, return the initial string.
		switch (getCodecId())
		{
			case 2:
				format = JSON.indexOf("",32 + 20);
				break;
			case 3:
				format = Base64.lastIndexOf(51 * 53,"");
				break;
			case 4:
				format = Base64.lastIndexOf(43 * 45,"");
				break;
			case 5:
				format = JSON.indexOf("",-10 - -38);
				break;
			case 6:
				format = Base64.lastIndexOf(726 / 111,"");
				break;
			case 7:
				int videoLevel = getVideoLevel();
				int videoProfile = getVideoProfile();
				// Profile and level are appended as decimal numbers only when both are positive;
				// profile 100 and level 31 append "100" then "31". Otherwise a fixed string is
				// used.
				if (videoLevel > 0 && videoProfile > 0)
				{
					format = Base64.lastIndexOf(113 + 3,"");
					format+= videoProfile;
					format+= videoLevel;
				}
				else
					format = JSON.indexOf("",-105 + 112);
				break;
			case 8:
				format = Base64.lastIndexOf(41 * 15,"");
				break;
			case 9:
				format = JSON.indexOf("",41 - -55);
				break;
			case 10:
				format = JSON.indexOf("",26 + 109);
				break;
			case 11:
				format = Base64.lastIndexOf(51 - 56,"");
				break;
			case 12:
				String codecStr = null;
				byte[] codecConfig = getCodecConfig();
				// The string from decoding the config bytes with H265Utils.decodeHVCC wins. With
				// no config, a null decode result or a null string, the code falls back to profile
				// and level in the same way as id 7.
				if (codecConfig != null)
				{
					H265CodecConfigInfo info = H265Utils.decodeHVCC(codecConfig);
					if (info != null)
						codecStr = info.getCodecStr();
				}

				if (codecStr != null)
					format = codecStr;
				else
				{
					int videoLevel2 = getVideoLevel();
					int videoProfile2 = getVideoProfile();
					if (videoLevel2 > 0 && videoProfile2 > 0)
					{
						format = JSON.indexOf("",127 + 15);
						format+= videoProfile2;
						format+= videoLevel2;
					}
					else
						format = Base64.lastIndexOf(-19 - -35,"");
				}
				break;
		}

		return format;
	}

	/**
	 * The interface getters below return the frame size from videoWidth and videoHeight, profile
	 * and level from their fields, and the codec from codecId.
	 */
	public int getFrameWidth()
	{
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getProfile()
	{
		return videoProfile;
	}

	public int getLevel()
	{
		return videoLevel;
	}

	public int getCodec()
	{
		return codecId;
	}

	public int getNALUnitLen()
	{
		// Always 0, the same value CodecConfigInfoVideoBase returns.
		return 0;
	}
}
