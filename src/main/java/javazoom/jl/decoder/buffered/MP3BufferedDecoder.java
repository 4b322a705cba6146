/*
 * Parses 4-byte MPEG audio frame headers and derives bitrate, sample rate, samples per frame and
 * frame length from them. syncHeader checks the raw bytes, and decodeHeader splits an accepted
 * value into an MP3HeaderData. The remaining methods read only those fields, indexing the tables
 * by h_version, layer and the header's index fields.
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	/**
	 * The outer index is 0 for both LSF versions and 1 for MPEG1, then comes layer minus 1, then
	 * the bitrate index; values are in kbit/s.
	 */
	private static final int[][][] BITRATES = {
		{ // MPEG-2 / 2.5 (LSF)
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}},
		{ // MPEG-1
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}}};

	/**
	 * Rows follow h_version (MPEG2_LSF, MPEG1, MPEG25_LSF); columns follow the sampling-frequency
	 * index.
	 */
	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000},
		{44100, 48000, 32000},
		{11025, 12000, 8000}};

	// Returns the 32 bit header in buf[0..3] when it is a valid MPEG audio frame header, else 0
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData header)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int value = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		// The top 11 bits must all be set, and the reserved version, layer, bitrate and frequency
		// codes are then refused. Example: bytes FF FB 90 64 pass and return 0xFFFB9064.
		if ((value & 0xffe00000) != 0xffe00000)
			return 0;
		int version = (value >>> 19) & 0x3;
		int layer = (value >>> 17) & 0x3;
		int bitrateIndex = (value >>> 12) & 0xf;
		int frequency = (value >>> 10) & 0x3;
		if (version == 1 || layer == 0 || bitrateIndex == 0xf || frequency == 3)
			return 0;
		return value;
	}

	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData header)
	{
		int version = (headerstring >>> 19) & 0x3;
		header.h_version = version == 3 ? MP3HeaderData.MPEG1 : (version == 2 ? MP3HeaderData.MPEG2_LSF : MP3HeaderData.MPEG25_LSF);
		// Layer bits 3, 2 and 1 become layers 1, 2 and 3; syncHeader has already refused bits 0.
		header.h_layer = 4 - ((headerstring >>> 17) & 0x3);
		header.h_protection_bit = (headerstring >>> 16) & 0x1;
		header.h_bitrate_index = (headerstring >>> 12) & 0xf;
		header.h_sample_frequency = (headerstring >>> 10) & 0x3;
		header.h_padding_bit = (headerstring >>> 9) & 0x1;
		header.h_mode = (headerstring >>> 6) & 0x3;
		header.h_mode_extension = (headerstring >>> 4) & 0x3;
		header.h_copyright = (headerstring >>> 3) & 0x1;
		header.h_original = (headerstring >>> 2) & 0x1;
		header.h_emphasis = headerstring & 0x3;
	}

	public static int frequency(MP3HeaderData header)
	{
		if (header.h_sample_frequency > 2 || header.h_version > 2)
			return 0;
		return FREQUENCIES[header.h_version][header.h_sample_frequency];
	}

	// bits per second
	public static int bitrate(MP3HeaderData header)
	{
		if (header.h_layer < 1 || header.h_layer > 3 || header.h_bitrate_index > 14)
			return 0;
		// Example: MPEG1, layer 3, index 9 reads 128 from the table and returns 128000.
		return BITRATES[header.h_version == MP3HeaderData.MPEG1 ? 1 : 0][header.h_layer - 1][header.h_bitrate_index] * 1000;
	}

	public static int samples_per_frame(MP3HeaderData header)
	{
		switch (header.h_layer)
		{
		case 1:
			return 384;
		case 2:
			return 1152;
		case 3:
			return header.h_version == MP3HeaderData.MPEG1 ? 1152 : 576;
		}
		return 0;
	}

	// Frame size in bytes without the 4 byte header
	public static int calculateFrameSize(MP3HeaderData header)
	{
		int bitrate = bitrate(header);
		int frequency = frequency(header);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		// Example for FF FB 90 64: MPEG1, layer 3, 128000 bit/s, 44100 Hz and no padding give
		// 144*128000/44100 = 417 after integer division, returned as 413.
		int framesize;
		if (header.h_layer == 1)
			framesize = ((12 * bitrate / frequency) + header.h_padding_bit) * 4;
		else if (header.h_layer == 3 && header.h_version != MP3HeaderData.MPEG1)
			framesize = (72 * bitrate / frequency) + header.h_padding_bit;
		else
			framesize = (144 * bitrate / frequency) + header.h_padding_bit;
		return framesize - 4;
	}
}
