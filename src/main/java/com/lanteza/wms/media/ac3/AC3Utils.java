/*
 * Parses AC-3 and E-AC-3 sync frame headers into AC3Frame, choosing the layout by the bsid field.
 * It converts an AC3Frame to and from a dac3 or dec3 box payload, a full box used as codec config,
 * and Smooth Streaming WAVEFORMATEX private data. setChannels sets the channel count and layout
 * from acmod and lfeon on every parse path. getCodecConfig and codecConfigToAC3Frame use the same
 * box layout: a 4-byte size, the 4-byte type, then the payload.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;

// AC-3 and E-AC-3 (ETSI TS 102 366) sync frames and their dac3/dec3 boxes
public class AC3Utils
{
	/**
	 * Indexed by fscod. Code 3 is reserved for AC-3; in E-AC-3 it selects the reduced rates,
	 * indexed by fscod2.
	 */
	public static final int[] SAMPLERATES = {48000, 44100, 32000};
	public static final int[] EAC3_REDUCED_SAMPLERATES = {24000, 22050, 16000};
	/**
	 * In kbit/s, indexed by frmsizecod >> 1 (0 to 18).
	 */
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	/**
	 * Full-bandwidth channels for each acmod, with acmod 0 (dual mono) counted as 2; lfeon is
	 * added on top.
	 */
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	public static final int[] EAC3_BLOCKS = {1, 2, 3, 6};
	/**
	 * Each mask is ORed with lfeon, so the LFE flag takes the lowest bit.
	 */
	private static final int[] ACMOD_LAYOUT = {0xA000, 0x4000, 0xA000, 0xE000, 0xA100, 0xE100, 0xB800, 0xF800};
	private static final int[] ACMOD_SPEAKERS = {0x3, 0x4, 0x3, 0x7, 0x103, 0x107, 0x33, 0x37};
	private static final byte[] BOX_DAC3 = {'d', 'a', 'c', '3'};
	private static final byte[] BOX_DEC3 = {'d', 'e', 'c', '3'};

	// Parses the sync frame header at offset; null if there is none
	public static AC3Frame decodeAC3Frame(byte[] buffer, int offset, int len)
	{
		if (buffer == null || len < 8 || offset + len > buffer.length || (buffer[offset] & 0xff) != 0x0b || (buffer[offset + 1] & 0xff) != 0x77)
			return null;
		try
		{
			// bsid is the top 5 bits of byte 5 in both formats, so it can be read before the
			// layout is known: values up to 10 are AC-3, values 11 to 16 E-AC-3.
			int bsid = (buffer[offset + 5] >> 3) & 0x1f;
			AC3Frame frame = new AC3Frame();
			// The reader starts right after the 2-byte sync word.
			BitReader br = new BitReader(buffer, offset + 2, len - 2);
			if (bsid <= 10)
			{
				br.skip(16); // crc1
				frame.fscod = br.getInt(2);
				int frmsizecod = br.getInt(6);
				// Rejects the reserved fscod 3 and any frmsizecod above 37, which has no bitrate.
				if (frame.fscod == 3 || (frmsizecod >> 1) >= BITRATES.length)
					return null;
				frame.bsid = br.getInt(5);
				frame.bsmod = br.getInt(3);
				frame.acmod = br.getInt(3);
				// The optional mix fields must be skipped to reach lfeon: cmixlev when there are 3
				// front channels (odd acmod other than mono), surmixlev when there is a surround
				// channel, and dsurmod for 2/0 stereo.
				if ((frame.acmod & 1) != 0 && frame.acmod != 1)
					br.skip(2); // cmixlev
				if ((frame.acmod & 4) != 0)
					br.skip(2); // surmixlev
				if (frame.acmod == 2)
					br.skip(2); // dsurmod
				frame.lfeon = br.getInt(1);
				frame.bitRateCode = frmsizecod >> 1;
				frame.bitrate = BITRATES[frame.bitRateCode];
				frame.sampleRate = SAMPLERATES[frame.fscod];
				frame.samplesPerFrame = 1536;
				// Frame size in 16-bit words from the bitrate. For example, 384 kbit/s at 48 kHz
				// gives 384000*1536/48000/16 = 768 words, or 1536 bytes.
				int words = frame.bitrate * 1000 * 1536 / frame.sampleRate / 16;
				// At 44.1 kHz the division is not exact, so the low bit of frmsizecod adds one
				// padding word. For example, 128 kbit/s gives 278 words, or 279 when frmsizecod is
				// odd.
				if (frame.fscod == 1)
					words += frmsizecod & 1;
				frame.frameSize = words * 2;
			}
			else if (bsid <= 16)
			{
				frame.eac3 = true;
				br.skip(2); // strmtyp
				br.skip(3); // substreamid
				// frmsiz holds the word count minus 1, so 767 gives 768 words, or 1536 bytes.
				frame.frameSize = (br.getInt(11) + 1) * 2;
				frame.fscod = br.getInt(2);
				int blocks = 6;
				// fscod 3 takes the rate from fscod2 and keeps 6 blocks; otherwise the same 2 bits
				// are numblkscod, which gives 1, 2, 3 or 6 blocks.
				if (frame.fscod == 3)
				{
					int fscod2 = br.getInt(2);
					if (fscod2 == 3)
						return null;
					frame.sampleRate = EAC3_REDUCED_SAMPLERATES[fscod2];
				}
				else
				{
					blocks = EAC3_BLOCKS[br.getInt(2)];
					frame.sampleRate = SAMPLERATES[frame.fscod];
				}
				frame.acmod = br.getInt(3);
				frame.lfeon = br.getInt(1);
				frame.bsid = br.getInt(5);
				frame.samplesPerFrame = 256 * blocks;
				// The bitrate comes from the frame size and duration, computed in long. For
				// example, 1536 bytes over 1536 samples at 48 kHz gives 1536*8*48000/1536/1000 =
				// 384 kbit/s.
				frame.bitrate = (int)((long)frame.frameSize * 8 * frame.sampleRate / frame.samplesPerFrame / 1000);
			}
			else
				return null;
			setChannels(frame);
			return frame;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void setChannels(AC3Frame frame)
	{
		// For example, stereo with LFE (acmod 2, lfeon 1) gives 3 channels and layout 0xA001.
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.channelLayout = ACMOD_LAYOUT[frame.acmod] | frame.lfeon;
	}

	// The payload of the dac3 (AC-3) or dec3 (E-AC-3) box for frame
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		if (frame.eac3)
		{
			// The dec3 payload opens with a 13-bit data_rate and a 3-bit count of extra
			// independent substreams, here 0.
			int value = (frame.bitrate & 0x1fff) << 3; // data_rate, num_ind_sub = 0
			// Byte 2 holds fscod, bsid and a reserved 0 bit; byte 3 holds asvc 0, bsmod, acmod and
			// lfeon; the last byte is 0.
			return new byte[] {(byte)(value >> 8), (byte)value, (byte)((frame.fscod << 6) | (frame.bsid << 1)),
					(byte)((frame.bsmod << 4) | (frame.acmod << 1) | frame.lfeon), 0};
		}
		// The 24-bit dac3 layout is fscod 2, bsid 5, bsmod 3, acmod 3, lfeon 1 and bit_rate_code 5
		// bits, then 5 zero bits. For example, 48 kHz, bsid 8, acmod 7, lfeon 1 and code 15 give
		// 10 3D E0.
		int value = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | (frame.bitRateCode << 5);
		return new byte[] {(byte)(value >> 16), (byte)(value >> 8), (byte)value};
	}

	// Parses a dac3 or dec3 box payload (the first independent substream of a dec3)
	public static AC3Frame boxToAC3Frame(byte[] buffer, int offset, int len, boolean isEAC3)
	{
		if (buffer == null || len < (isEAC3 ? 5 : 3) || offset + len > buffer.length)
			return null;
		BitReader br = new BitReader(buffer, offset, len);
		AC3Frame frame = new AC3Frame();
		frame.eac3 = isEAC3;
		if (isEAC3)
		{
			// Only the first independent substream is read. samplesPerFrame is set to 1536, and
			// fscod 3 yields a sampleRate of 0 because the box carries no fscod2.
			frame.bitrate = br.getInt(13);
			br.skip(3); // num_ind_sub
			frame.fscod = br.getInt(2);
			frame.bsid = br.getInt(5);
			br.skip(2); // reserved, asvc
			frame.bsmod = br.getInt(3);
			frame.acmod = br.getInt(3);
			frame.lfeon = br.getInt(1);
			frame.samplesPerFrame = 1536;
			frame.sampleRate = frame.fscod < 3 ? SAMPLERATES[frame.fscod] : 0;
		}
		else
		{
			frame.fscod = br.getInt(2);
			frame.bsid = br.getInt(5);
			frame.bsmod = br.getInt(3);
			frame.acmod = br.getInt(3);
			frame.lfeon = br.getInt(1);
			frame.bitRateCode = br.getInt(5);
			// Reserved sample rate and bitrate codes are rejected, as they are for sync frames.
			if (frame.fscod == 3 || frame.bitRateCode >= BITRATES.length)
				return null;
			frame.bitrate = BITRATES[frame.bitRateCode];
			frame.sampleRate = SAMPLERATES[frame.fscod];
		}
		setChannels(frame);
		return frame;
	}

	// The codec config of an AC-3 stream: the whole dac3 or dec3 box
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		byte[] payload = ac3FrameToBox(frame);
		byte[] ret = new byte[8 + payload.length];
		// The size fits in the last size byte: 8 + 3 = 11 for dac3 and 8 + 5 = 13 for dec3.
		ret[3] = (byte)ret.length;
		System.arraycopy(frame.eac3 ? BOX_DEC3 : BOX_DAC3, 0, ret, 4, 4);
		System.arraycopy(payload, 0, ret, 8, payload.length);
		return ret;
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		// E-AC-3 is recognised only by the dec3 type at bytes 4 to 7; anything else is parsed as
		// dac3.
		return codecConfig != null && codecConfig.length >= 8 && codecConfig[4] == BOX_DEC3[0] && codecConfig[5] == BOX_DEC3[1] && codecConfig[6] == BOX_DEC3[2]
				&& codecConfig[7] == BOX_DEC3[3];
	}

	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		if (codecConfig == null || codecConfig.length < 8)
			return null;
		return boxToAC3Frame(codecConfig, 8, codecConfig.length - 8, isCodecConfigEAC3(codecConfig));
	}

	// TV-Anytime AudioPurposeCS term for the bitstream mode: 1 visually impaired, 2 hearing impaired, 3 commentary, 6 main programme
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		switch (frame.bsmod)
		{
		case 2:
			return 1;
		case 3:
			return 2;
		case 5:
			return 3;
		}
		return 6;
	}

	// Smooth Streaming WaveFormatEx: WAVEFORMATEX (AC-3) or WAVEFORMATEXTENSIBLE with the Dolby Digital Plus subtype (E-AC-3), then the box payload
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] boxPayload)
	{
		// E-AC-3 uses WAVEFORMATEXTENSIBLE, which adds 22 bytes: valid bits (2), channel mask (4)
		// and the 16-byte subtype.
		int extra = frame.eac3 ? 22 : 0;
		int payloadLen = boxPayload != null ? boxPayload.length : 0;
		byte[] ret = new byte[18 + extra + payloadLen];
		// 0x2000 is the AC-3 format tag; 0xFFFE marks the extensible form.
		writeLE(ret, 0, 2, frame.eac3 ? 0xfffe : 0x2000);
		writeLE(ret, 2, 2, frame.channels);
		writeLE(ret, 4, 4, frame.sampleRate);
		// Average bytes per second from kbit/s; for example 384 gives 48000.
		writeLE(ret, 8, 4, frame.bitrate * 1000 / 8);
		writeLE(ret, 12, 2, 1);
		writeLE(ret, 14, 2, 16);
		// cbSize covers the extensible part and the box payload.
		writeLE(ret, 16, 2, extra + payloadLen);
		if (frame.eac3)
		{
			writeLE(ret, 18, 2, 16);
			// The speaker mask comes from acmod, with 0x8 (low frequency) added when lfeon is set;
			// for example acmod 7 with LFE gives 0x3F.
			writeLE(ret, 20, 4, ACMOD_SPEAKERS[frame.acmod] | (frame.lfeon != 0 ? 0x8 : 0));
			byte[] guid = {0x0a, 0x00, 0x00, 0x00, (byte)0xea, 0x0c, 0x10, 0x00, (byte)0x80, 0x00, 0x00, (byte)0xaa, 0x00, 0x38, (byte)0x9b, 0x71};
			System.arraycopy(guid, 0, ret, 24, 16);
		}
		if (payloadLen > 0)
			System.arraycopy(boxPayload, 0, ret, 18 + extra, payloadLen);
		return ret;
	}

	private static void writeLE(byte[] buffer, int offset, int len, int value)
	{
		for (int i = 0; i < len; i++)
			buffer[offset + i] = (byte)((value >> (8 * i)) & 0xff);
	}
}
