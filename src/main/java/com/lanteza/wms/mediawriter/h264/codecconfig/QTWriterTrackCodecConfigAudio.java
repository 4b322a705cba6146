/*
 * Builds and reads the audio fields of a sample description, written after the base version and
 * revision. getBytes puts the 4 base bytes first and the audio fields after them, for 20 bytes in
 * all. parse reads the same layout from a whole entry, starting behind the 16-byte entry header
 * and the base fields. A pre-formatted description is returned as stored.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * An audio sample description: behind the base fields come vendor (4), channel count (2), sample
 * size (2), compression id (2), packet size (2) and the sample rate as 16.16 fixed point (4).
 */
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	private static final int EXTRA_SIZE = 16;

	private int audioChannelCount = 2;
	/**
	 * There is no setter for this field; it only changes through parse.
	 */
	private int audioSampleSize = 16;
	private int audioSampleRate = 44100;

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	@Override
	public int getSize()
	{
		return super.getSize()+EXTRA_SIZE;
	}

	@Override
	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();

		byte[] ret = new byte[getSize()];
		int offset = super.getSize();
		System.arraycopy(super.getBytes(), 0, ret, 0, offset);
		// Vendor, compression id and packet size are left as zero bytes.
		offset += 4; // vendor
		BufferUtils.intToByteArray(audioChannelCount, ret, offset, 2); offset+=2;
		BufferUtils.intToByteArray(audioSampleSize, ret, offset, 2); offset+=2;
		offset += 4; // compression id, packet size
		// The rate goes in the high 16 bits of 16.16 fixed point. For example, 48000 is written as
		// 0xBB800000. Rates above 65535 do not fit.
		BufferUtils.intToByteArray(audioSampleRate<<16, ret, offset, 4);
		return ret;
	}

	@Override
	public int parse(byte[] data)
	{
		int offset = super.parse(data);
		// A whole entry needs at least 16 + 4 + 16 = 36 bytes; a shorter one returns 0.
		if (offset <= 0 || data.length < offset+EXTRA_SIZE)
			return 0;

		offset += 4;
		audioChannelCount = BufferUtils.byteArrayToShort(data, offset); offset+=2;
		audioSampleSize = BufferUtils.byteArrayToShort(data, offset); offset+=2;
		offset += 4;
		// The unsigned shift drops the fraction and keeps the rate positive.
		audioSampleRate = BufferUtils.byteArrayToInt(data, offset) >>> 16; offset+=4;
		return offset;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof QTWriterTrackCodecConfigAudio))
			return false;
		QTWriterTrackCodecConfigAudio o = (QTWriterTrackCodecConfigAudio)object;
		return audioChannelCount == o.audioChannelCount && audioSampleSize == o.audioSampleSize && audioSampleRate == o.audioSampleRate && super.equals(object);
	}
}
