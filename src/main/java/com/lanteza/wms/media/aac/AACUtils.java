/*
 * Converts between AAC headers and AACFrame values. It decodes 7-byte ADTS headers and
 * AudioSpecificConfig bit fields and writes both back. It also wraps a config in a WAVEFORMATEX
 * block and scans a buffer for the first pair of ADTS frames that sit back to back. The two tables
 * map the 4-bit sampling frequency index and the channel configuration to values; decodeFrame is
 * the one header parser behind compareFrameParams and decodeFirstChunkAACP. All methods are static
 * and keep no state.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;

public class AACUtils
{
	/**
	 * Indexed by the 4-bit sampling frequency index. Indexes 13 to 15 hold 0: decodeFrame rejects
	 * them, and decodeAACCodecConfig reads index 15 as an explicit 24-bit rate and rejects 13 and
	 * 14.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};
	/**
	 * Indexed by the 3-bit channel configuration; index 7 means 8 channels and index 0 gives 0.
	 */
	public static final int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	// Parses an ADTS header at offset; null if there is none
	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		int pos = (int)offset;
		// All 7 header bytes must lie inside the buffer; the long offset is cast to int first.
		if (buffer == null || pos < 0 || pos + 7 > buffer.length)
			return null;
		// Mask 0xf6 tests the low 4 sync bits and the 2 layer bits while ignoring the MPEG version
		// bit (bit 3) and protection_absent (bit 0).
		if ((buffer[pos] & 0xff) != 0xff || (buffer[pos + 1] & 0xf6) != 0xf0)
			return null;
		int rateIndex = (buffer[pos + 2] >> 2) & 0x0f;
		if (AAC_SAMPLERATES[rateIndex] == 0)
			return null;
		AACFrame frame = new AACFrame();
		// When protection_absent is set, no CRC follows the header.
		frame.setErrorBitsAbsent((buffer[pos + 1] & 0x01) == 1);
		// The 2-bit ADTS profile is the object type minus 1, so profile 1 becomes LC (object type
		// 2).
		frame.setProfileObjectType(((buffer[pos + 2] >> 6) & 0x03) + 1);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(AAC_SAMPLERATES[rateIndex]);
		// The channel configuration spans two bytes: bit 0 of byte 2 is its top bit, and the top 2
		// bits of byte 3 are the rest; for example 0 and 10 give 2.
		int channelIndex = ((buffer[pos + 2] & 0x01) << 2) | ((buffer[pos + 3] >> 6) & 0x03);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(AAC_CHANNELS[channelIndex]);
		// The 13-bit frame length, header included, is split into 2, 8 and 3 bits across bytes 3
		// to 5. For example, low bits 00, then 0x2E, then 000 gives 0x2E << 3 = 368.
		frame.setSize(((buffer[pos + 3] & 0x03) << 11) | ((buffer[pos + 4] & 0xff) << 3) | ((buffer[pos + 5] >> 5) & 0x07));
		// The low 2 bits hold the number of raw data blocks minus 1.
		frame.setRdb(buffer[pos + 6] & 0x03);
		return frame;
	}

	// Writes a 7 byte ADTS header (no CRC) for frame, whose size is the whole ADTS frame
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		int profile = frame.getProfileObjectType() - 1;
		// ADTS can only hold object types 1 to 4, so any other type is written as LC; HE-AAC (5),
		// for example, is written as profile 1.
		if (profile < 0 || profile > 3)
			profile = 1;
		int size = frame.getSize();
		buffer[offset] = (byte)0xff;
		// 0xf1 sets MPEG-4, layer 0 and protection_absent, which is why no CRC bytes follow.
		buffer[offset + 1] = (byte)0xf1;
		buffer[offset + 2] = (byte)((profile << 6) | ((frame.getRateIndex() & 0x0f) << 2) | ((frame.getChannelIndex() >> 2) & 0x01));
		buffer[offset + 3] = (byte)(((frame.getChannelIndex() & 0x03) << 6) | ((size >> 11) & 0x03));
		buffer[offset + 4] = (byte)((size >> 3) & 0xff);
		// The low 5 bits here and the top 6 bits of byte 6 make buffer fullness 0x7FF, the value
		// that marks variable bitrate.
		buffer[offset + 5] = (byte)(((size & 0x07) << 5) | 0x1f);
		buffer[offset + 6] = (byte)(0xfc | (frame.getRdb() & 0x03));
	}

	// True if the ADTS header at offset has the given sample rate and channel indexes
	public static boolean compareFrameParams(byte[] buffer, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(buffer, offset);
		return frame != null && frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	// Parses an AudioSpecificConfig (ISO/IEC 14496-3 1.6.2.1); null if it doesn't parse
	public static AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		if (buffer == null || offset < 0 || offset + 2 > buffer.length)
			return null;
		try
		{
			// The reader covers everything up to the end of the buffer, so an escaped object type
			// or an explicit rate can read past the 2 bytes checked above; any exception becomes
			// null.
			BitReader br = new BitReader(buffer, offset, buffer.length - offset);
			AACFrame frame = new AACFrame();
			int objectType = readObjectType(br);
			int rateIndex = br.getInt(4);
			int sampleRate = rateIndex == 15 ? br.getInt(24) : AAC_SAMPLERATES[rateIndex];
			int channelIndex = br.getInt(4);
			frame.setProfileObjectType(objectType);
			frame.setRateIndex(rateIndex);
			frame.setSampleRate(sampleRate);
			frame.setChannelIndex(channelIndex);
			frame.setChannels(channelIndex < AAC_CHANNELS.length ? AAC_CHANNELS[channelIndex] : 0);
			// This check comes after the frame is filled; reserved indexes 13 and 14 map to 0 and
			// end here.
			if (sampleRate <= 0)
				return null;
			return frame;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static int readObjectType(BitReader br)
	{
		int objectType = br.getInt(5);
		// 31 is an escape: the next 6 bits are added to 32, so 31 followed by 000010 gives 34
		// (MP3).
		if (objectType == 31)
			objectType = 32 + br.getInt(6);
		return objectType;
	}

	// Writes a 2 byte AudioSpecificConfig for frame
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
		// The fields are a 5-bit object type, a 4-bit rate index and a 4-bit channel
		// configuration, with the low 3 bits zero. For example, LC (2), index 4 and 2 channels
		// give 0x1210, written as bytes 12 10.
		int value = ((frame.getProfileObjectType() & 0x1f) << 11) | ((frame.getRateIndex() & 0x0f) << 7) | ((frame.getChannelIndex() & 0x0f) << 3);
		buffer[offset] = (byte)((value >> 8) & 0xff);
		buffer[offset + 1] = (byte)(value & 0xff);
	}

	// WAVEFORMATEX (format tag 0x00FF, AAC) followed by the AudioSpecificConfig
	public static byte[] codecConfigToWaveFormatEX(byte[] buffer, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(buffer, offset);
		if (frame == null)
			return null;
		// An 18-byte WAVEFORMATEX header is followed by the len config bytes, and cbSize is set to
		// len.
		byte[] ret = new byte[18 + len];
		writeLE(ret, 0, 2, 0x00ff);
		writeLE(ret, 2, 2, frame.getChannels());
		writeLE(ret, 4, 4, frame.getSampleRate());
		// Average bytes per second is left at 0, block align is 1 and bits per sample is 16.
		writeLE(ret, 8, 4, 0);
		writeLE(ret, 12, 2, 1);
		writeLE(ret, 14, 2, 16);
		writeLE(ret, 16, 2, len);
		System.arraycopy(buffer, offset, ret, 18, len);
		return ret;
	}

	/**
	 * Writes the low len bytes of value, least significant first; for example 44100 in 4 bytes
	 * gives 44 AC 00 00.
	 */
	private static void writeLE(byte[] buffer, int offset, int len, int value)
	{
		for (int i = 0; i < len; i++)
			buffer[offset + i] = (byte)((value >> (8 * i)) & 0xff);
	}

	// Offset of the first ADTS header that another follows right after; 0 if there is none
	public static long decodeFirstChunkAACP(byte[] buffer, int offset, long len)
	{
		long end = offset + len;
		// Every byte offset is tried, so a false sync inside payload data is accepted only when a
		// matching header lies exactly one frame size later.
		for (int pos = offset; pos + 7 <= end; pos++)
		{
			AACFrame frame = decodeFrame(buffer, pos);
			// A size under 7 cannot even cover the header, so that candidate is skipped.
			if (frame == null || frame.getSize() < 7)
				continue;
			int next = pos + frame.getSize();
			// This stops the whole scan, not only the current candidate.
			if (next + 7 > end)
				break;
			AACFrame nextFrame = decodeFrame(buffer, next);
			if (nextFrame != null && nextFrame.getRateIndex() == frame.getRateIndex() && nextFrame.getChannelIndex() == frame.getChannelIndex())
				return pos;
		}
		return 0;
	}

	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
		case 1:
			return "AAC Main";
		case 2:
			return "LC";
		case 3:
			return "SSR";
		case 4:
			return "LTP";
		case 5:
			return "HE-AAC";
		case 6:
			return "Scalable";
		case 29:
			return "HE-AACv2";
		case 32:
			return "MP1";
		case 33:
			return "MP2";
		case 34:
			return "MP3";
		}
		// Unlisted types come back as their number; for example 23 gives "23".
		return "" + objectType;
	}
}
