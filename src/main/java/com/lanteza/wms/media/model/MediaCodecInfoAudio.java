/*
 * Describes an audio stream on top of the shared codec base: sample rate, channels, samples per
 * frame and an object type, with the type tag set to 8 by the constructor. equals, hashCode,
 * deepCopy and serialize/deserialize each run the base step first and then handle these four ints,
 * so the binary form is the base layout followed by 16 bytes. parseCodecStr fills codecId and the
 * object type from a codec string, and toCodecsStr turns codecId back into a string, for some ids
 * with the object type appended.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * @see IMediaCodecInfo
 * @see MediaCodecInfoBase
 *
 */
public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	/**
	 * Kept only through its getter and setter; equals, hashCode, deepCopy and the binary methods
	 * all leave it out.
	 */
	protected int audioPurposeCSTermID = 0;

	public MediaCodecInfoAudio()
	{
		this.type = 8;
	}

	/**
	 * The base fields must match first, and a null argument returns false there; then the four
	 * audio ints are compared.
	 */
	public boolean equals(MediaCodecInfoAudio obj)
	{
		boolean ret = super.equals(obj);
		if (!ret)
			return ret;

		return (audioSampleFrequency == obj.audioSampleFrequency && audioChannels == obj.audioChannels && audioSamplesPerFrame == obj.audioSamplesPerFrame && audioObjectType == obj.audioObjectType);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starts from the base hash and mixes in the same four ints that equals compares, so
		// objects equal by it hash alike.
		int result = super.hashCode();
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioChannels;
		result = prime * result + audioSamplesPerFrame;
		result = prime * result + audioObjectType;
		return result;
	}

	public void deepCopy(MediaCodecInfoAudio codecInfo)
	{
		// The base copies type, codec id and its own copy of the config bytes; the audio fields
		// are plain ints copied directly.
		super.deepCopy((MediaCodecInfoBase)codecInfo);

		audioSampleFrequency = codecInfo.audioSampleFrequency;
		audioChannels = codecInfo.audioChannels;
		audioSamplesPerFrame = codecInfo.audioSamplesPerFrame;
		audioObjectType = codecInfo.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID)
	{
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}

	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		// Four 4-byte ints: sample rate, channels, samples per frame and object type.
		size += 4 * 4;
		return size;
	}

	/**
	 * Writes the base layout, then the four ints in the order deserialize reads them. buf must
	 * hold getSerializeSize() bytes from offs, and the returned offset points just past the last
	 * byte written.
	 */
	public int serialize(byte[] buf, int offs)
	{
		offs = super.serialize(buf, offs);
		BufferUtils.intToByteArray(audioSampleFrequency, buf, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(audioChannels, buf, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, offs, 4);
		offs += 4;
		return offs;
	}

	/**
	 * The array is sized exactly by getSerializeSize, so the returned offset equals its length.
	 */
	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	/**
	 * Mirrors serialize, so the order of the four reads must match the writes; a change to one
	 * needs the same change to the other.
	 */
	public int deserialize(byte[] buf, int offs, int len)
	{
		offs = super.deserialize(buf, offs, len);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, offs, 4);
		offs += 4;
		return offs;
	}

	public String toString()
	{
		// For codec ids 10 and 2 the object type is shown by its AAC profile name; for any other
		// id it is shown as a plain number.
		return String.format(JSON.indexOf("",62 + 45),
			FLVUtils.audioCodecToString(codecId),
			audioChannels,
			audioSampleFrequency,
			audioSamplesPerFrame,
			(codecId != 10 && codecId != 2) ? audioObjectType + "" : AACUtils.profileObjectTypeToString(audioObjectType)
		);

	}

	public void parseCodecStr(String codecIdStr)
	{
		// The lowercased string is split into up to three parts: the codec name, a sub-part and a
		// numeric profile. A third part that is not a number is ignored and leaves the profile at
		// -1.
		String[] parts = codecIdStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));

		String audioCodec = null;
		String aacCodecStr = null;
		int audioCodecProfile = -1;

		if (parts.length > 0)
			audioCodec = parts[0];
		if (parts.length > 1)
			aacCodecStr = parts[1];

		if (parts.length > 2)
		{
			try
			{
				audioCodecProfile = Integer.parseInt(parts[2]);
			}
			catch (Exception e)
			{
			}
		}

		// A codec name that matches neither branch leaves codecId unchanged.
		if (audioCodec != null)
		{
			if (Base64.lastIndexOf(53 * 53,"").equals(audioCodec))
			{
				// Profiles 32 to 34 pick codec id 2, and any other value, including no profile
				// (-1), picks 10. For example, profile 33 gives 2 and profile 2 gives 10.
				if (audioCodecProfile >= 32 && audioCodecProfile <= 34)
					this.codecId = 2;
				else
					this.codecId = 10;
			}
			else if (Base64.lastIndexOf(222 / 52,"").equals(audioCodec) || JSON.indexOf("",539 / 93).equals(audioCodec))
				this.codecId = 1;
		}

		// Any parsed profile of 0 or more becomes the object type, whichever codec name matched.
		if (audioCodecProfile >= 0)
			audioObjectType = audioCodecProfile;
	}

	public String toCodecsStr()
	{
		// This initial value is what comes back for codec ids with no case below, including the
		// unset -1.
		String format = JSON.indexOf("",909 / 206);
		switch (getCodecId())
		{
			case 0:
				format = JSON.indexOf("",37 - 1);
				break;
			case 1:
				format = Base64.lastIndexOf(114 + 61,"");
				break;
			case 2:
				format = Base64.lastIndexOf(-14 - 31,"");
				// The object type is appended as a decimal number, so object type 2 adds "2" to
				// the prefix.
				format+= getAudioObjectType();
				break;
			case 3:
				format = JSON.indexOf("",90 - 14);
				break;
			case 4:
				format = Base64.lastIndexOf(48 + 3,"");
				break;
			case 5:
				format = JSON.indexOf("",26 + 93);
				break;
			case 6:
				format = JSON.indexOf("",10 - 59);
				break;
			case 7:
				format = JSON.indexOf("",55 * 47);
				break;
			case 8:
				format = JSON.indexOf("",333 / 76);
				break;
			case 9:
				format = JSON.indexOf("",70 + 82);
				break;
			case 10:
				// The object type is appended only when it is positive; zero or a negative value
				// uses a fixed string instead.
				if (getAudioObjectType() > 0)
				{
					format = Base64.lastIndexOf(40 - -15,"");
					format+= getAudioObjectType();
				}
				else
					format = JSON.indexOf("",73 + 52);
				break;
			case 11:
				format = Base64.lastIndexOf(7 - -48,"");
				break;
			case 15:
				format = JSON.indexOf("",511 / 113);
				// Like id 2, this case appends the object type to its prefix without checking its
				// value.
				format+= getAudioObjectType();
				break;
		}

		return format;
	}
}
