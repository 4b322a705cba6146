package com.lanteza.wms.media.ts;

// MPEG-2 transport stream tables (ISO/IEC 13818-1 2.4.4)
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final byte TS_SYNCBYTE = 0x47;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_MPEG2VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG1AUDIO = 0x03;
	public static final int STREAMTYPE_AACADTS = 0x0f;
	public static final int STREAMTYPE_MPEG4VIDEO = 0x10;
	public static final int STREAMTYPE_H264 = 0x1b;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_AC3 = 0x81;

	private static final int[] CRC_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
			CRC_TABLE[i] = crc;
		}
	}

	// CRC_32 of PSI sections
	public static int crc32(byte[] buffer, int offset, int len)
	{
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ buffer[i]) & 0xff];
		return crc;
	}

	// stream_type of a video codec id (7 H.264, 12 H.265, 10 MPEG-4 Part 2, 11 MPEG-2); 0 for none
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return STREAMTYPE_H264;
		case 12:
			return STREAMTYPE_H265;
		case 10:
			return STREAMTYPE_MPEG4VIDEO;
		case 11:
			return STREAMTYPE_MPEG2VIDEO;
		}
		return 0;
	}

	// stream_type of an audio codec id (10 AAC, 2 MP3, 1 AC-3); 0 for none
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
		case 10:
			return STREAMTYPE_AACADTS;
		case 2:
			return STREAMTYPE_MPEG1AUDIO;
		case 1:
			return STREAMTYPE_AC3;
		}
		return 0;
	}

	private static int startPacket(byte[] block, int pos, int pid, long cc)
	{
		java.util.Arrays.fill(block, pos, pos + TS_PACKETLEN, (byte)0xff);
		block[pos] = TS_SYNCBYTE;
		block[pos + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		block[pos + 2] = (byte)(pid & 0xff);
		block[pos + 3] = (byte)(0x10 | (cc & 0x0f));
		block[pos + 4] = 0; // pointer_field
		return pos + 5;
	}

	// Ends the section that starts at start (its table_id) and whose body ends at end: section_length and CRC_32
	private static void endSection(byte[] block, int start, int end)
	{
		int sectionLength = end - (start + 3) + 4;
		block[start + 1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		block[start + 2] = (byte)(sectionLength & 0xff);
		int crc = crc32(block, start, end - start);
		block[end] = (byte)(crc >>> 24);
		block[end + 1] = (byte)(crc >>> 16);
		block[end + 2] = (byte)(crc >>> 8);
		block[end + 3] = (byte)crc;
	}

	// Writes a PAT packet with one program at pos
	public static void fillPAT(byte[] block, int pos, long cc)
	{
		int start = startPacket(block, pos, 0, cc);
		int p = start;
		block[p++] = 0x00; // table_id
		p += 2;
		block[p++] = 0x00;
		block[p++] = 0x01; // transport_stream_id
		block[p++] = (byte)0xc1; // version 0, current_next_indicator
		block[p++] = 0x00;
		block[p++] = 0x00;
		block[p++] = (byte)(PROGRAM_NUMBER >> 8);
		block[p++] = (byte)PROGRAM_NUMBER;
		block[p++] = (byte)(0xe0 | (PMT_PID >> 8));
		block[p++] = (byte)(PMT_PID & 0xff);
		endSection(block, start, p);
	}

	// Writes a PMT packet at pos; the PCR is on the video PID, or the audio PID with no video (none if disablePCRPID)
	public static void fillPMT(byte[] block, int pos, long cc, boolean disablePCRPID, int videoPID, int audioPID, int videoType, int audioType)
	{
		int start = startPacket(block, pos, PMT_PID, cc);
		int pcrPID = disablePCRPID ? 0x1fff : (videoType != 0 ? videoPID : audioPID);
		int p = start;
		block[p++] = 0x02; // table_id
		p += 2;
		block[p++] = (byte)(PROGRAM_NUMBER >> 8);
		block[p++] = (byte)PROGRAM_NUMBER;
		block[p++] = (byte)0xc1;
		block[p++] = 0x00;
		block[p++] = 0x00;
		block[p++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		block[p++] = (byte)(pcrPID & 0xff);
		block[p++] = (byte)0xf0; // program_info_length
		block[p++] = 0x00;
		if (videoType != 0)
			p = writeStream(block, p, videoType, videoPID);
		if (audioType != 0)
			p = writeStream(block, p, audioType, audioPID);
		endSection(block, start, p);
	}

	private static int writeStream(byte[] block, int p, int streamType, int pid)
	{
		block[p++] = (byte)streamType;
		block[p++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		block[p++] = (byte)(pid & 0xff);
		block[p++] = (byte)0xf0; // ES_info_length
		block[p++] = 0x00;
		return p;
	}
}
