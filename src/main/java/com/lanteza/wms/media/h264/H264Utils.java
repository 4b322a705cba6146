/*
 * Parses and rebuilds H.264 stream data. findNALUnits locates NAL units in length-prefixed or
 * Annex B buffers, and the frame-level methods go through it to classify, copy, split or re-prefix
 * those units. breakApartAVCC and decodeSPS read an AVC configuration record and its sequence
 * parameter set, using readUE and readSE over a BitReader fed with emulation prevention bytes
 * removed. codecConfigInfoToAVCC and configPartsToSmoothPrivateData build configuration blobs back
 * from SPS and PPS units. The static tables hold profile and level codes, the level limits used by
 * estimateLevel, and the sample aspect ratios that the H.265 code also reads.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H264Utils
{
	/**
	 * NAL unit type values, compared with the low five bits of a NAL header byte (header & 0x1f).
	 */
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	/**
	 * profile_idc values accepted by isValidProfile; decodeSPS keeps its own list of the profiles
	 * that carry chroma and bit depth fields.
	 */
	private static final int[] PROFILES = {44, 66, 77, 83, 86, 88, 100, 110, 118, 122, 128, 134, 135, 138, 139, 144, 244};
	/**
	 * level_idc values accepted by isValidLevel; 9 is level 1b, which levelIDCToString prints as
	 * such.
	 */
	private static final int[] LEVELS = {9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62};
	// level_idc, MaxMBPS, MaxFS, MaxBR (kbit/s)
	private static final int[][] LEVEL_LIMITS = {{10, 1485, 99, 64}, {11, 3000, 396, 192}, {12, 6000, 396, 384}, {13, 11880, 396, 768},
			{20, 11880, 396, 2000}, {21, 19800, 792, 4000}, {22, 20250, 1620, 4000}, {30, 40500, 1620, 10000}, {31, 108000, 3600, 14000},
			{32, 216000, 5120, 20000}, {40, 245760, 8192, 20000}, {41, 245760, 8192, 50000}, {42, 522240, 8704, 50000},
			{50, 589824, 22080, 135000}, {51, 983040, 36864, 240000}, {52, 2073600, 36864, 240000}};
	/**
	 * Sample aspect ratios as {width, height}, indexed by aspect_ratio_idc. Index 0 is {0, 0},
	 * which the positive check in decodeSPS skips when it widens the display width. H265Utils also
	 * reads this table.
	 */
	public static final int[][] SAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33},
			{18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	// Start and length of each NAL unit (past its size prefix) of length prefixed NAL units, or of Annex B NAL units when nalUnitLen is 0; null if they don't parse
	public static List<int[]> findNALUnits(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		List<int[]> ret = new ArrayList<int[]>();
		int end = offset + len;
		if (buffer == null || end > buffer.length)
			return null;
		// Annex B scan: each 00 00 01 ends the previous unit and starts the next, and bytes before
		// the first start code are skipped. Example: 00 00 00 01 67 .. 00 00 01 68 .. gives units
		// starting at 67 and 68, and addAnnexBUnit trims the extra zero of the four-byte code off
		// the end of the 67 unit.
		if (nalUnitLen <= 0)
		{
			int start = -1;
			int pos = offset;
			while (pos + 3 <= end)
			{
				if (buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1)
				{
					if (start >= 0)
						addAnnexBUnit(ret, buffer, start, pos);
					pos += 3;
					start = pos;
				}
				else
					pos++;
			}
			if (start >= 0)
				addAnnexBUnit(ret, buffer, start, end);
			// Annex B input with no start code, or with only empty units, yields null rather than
			// an empty list.
			return ret.isEmpty() ? null : ret;
		}
		// Length-prefixed walk: each unit is a big-endian size of nalUnitLen bytes followed by
		// that many bytes, and the prefixes must tile [offset, end) exactly or the result is null.
		// Example: nalUnitLen 4 over 00 00 00 02 65 88 gives {offset + 4, 2}.
		int pos = offset;
		while (pos < end)
		{
			if (pos + nalUnitLen > end)
				return null;
			int size = readNALUnitSize(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (size < 0 || pos + size > end)
				return null;
			// Zero-size units are dropped, so this branch can return an empty list (for example
			// when len is 0), unlike the Annex B branch.
			if (size > 0)
				ret.add(new int[] {pos, size});
			pos += size;
		}
		return ret;
	}

	/**
	 * Trailing zero bytes are trimmed off each unit, so the leading zero of a following 00 00 00
	 * 01 start code does not end up in the previous unit.
	 */
	private static void addAnnexBUnit(List<int[]> units, byte[] buffer, int start, int end)
	{
		while (end > start && buffer[end - 1] == 0)
			end--;
		if (end > start)
			units.add(new int[] {start, end - start});
	}

	/**
	 * Reads nalUnitLen bytes big-endian. A size above Integer.MAX_VALUE, such as FF FF FF FF with
	 * nalUnitLen 4, returns -1, which findNALUnits treats as unparseable.
	 */
	public static int readNALUnitSize(byte[] buffer, int offset, int nalUnitLen)
	{
		long value = 0;
		for (int i = 0; i < nalUnitLen; i++)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value > Integer.MAX_VALUE ? -1 : (int)value;
	}

	/**
	 * Writes big-endian, filling the field from its last byte. Bits of size that don't fit in
	 * nalUnitLen bytes are dropped, so 0x12345 written into 2 bytes becomes 23 45.
	 */
	public static void writeNALUnitSize(byte[] buffer, int offset, int nalUnitLen, int size)
	{
		for (int i = nalUnitLen - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(size & 0xff);
			size >>>= 8;
		}
	}

	// Drops the emulation prevention bytes (00 00 03) of a NAL unit
	public static byte[] removeEmulationPrevention(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		// zeros counts the consecutive 00 bytes written so far. A 03 after two or more of them is
		// dropped and the count reset, so 00 00 03 00 00 03 becomes 00 00 00 00.
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * Inverse of removeEmulationPrevention: after two zero bytes, a 03 is inserted before any byte
	 * from 00 to 03, and the count restarts. For example, 00 00 01 becomes 00 00 03 01 and 00 00
	 * 00 becomes 00 00 03 00.
	 */
	public static byte[] addEmulationPrevention(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 8);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	// Exp-Golomb ue(v)
	public static int readUE(BitReader bitReader)
	{
		// Counts the zero bits before the first 1, rejecting more than 31. The value is 2^n - 1
		// plus the next n bits: bits 00111 have n = 2 and suffix 3, giving 6.
		int leadingZeros = 0;
		while (bitReader.getInt(1) == 0)
		{
			leadingZeros++;
			if (leadingZeros > 31)
				throw new IllegalArgumentException("bad exp-golomb code");
		}
		if (leadingZeros == 0)
			return 0;
		// A suffix longer than 16 bits is read as a high part and a low 16-bit part, then joined.
		return (int)((1L << leadingZeros) - 1 + (leadingZeros > 16 ? ((long)bitReader.getInt(leadingZeros - 16) << 16) | bitReader.getInt(16) : bitReader.getInt(leadingZeros)));
	}

	// Exp-Golomb se(v)
	public static int readSE(BitReader bitReader)
	{
		int value = readUE(bitReader);
		// Maps the ue(v) value k to (k + 1) / 2 when k is odd and to -(k / 2) when k is even, so
		// 1, 2, 3, 4 give 1, -1, 2, -2.
		return (value & 1) != 0 ? (value + 1) / 2 : -(value / 2);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		return decodeAVCC(avcc, 0);
	}

	// Parses an AVCDecoderConfigurationRecord (ISO/IEC 14496-15) and its first SPS
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		if (avcc == null)
			return null;
		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, avcc.length - offset);
		if (parts == null || parts.sps == null)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		// lengthSizeMinusOne is the low two bits of record byte 4, so 0xFF gives 4-byte prefixes.
		// breakApartAVCC has already required at least 7 bytes from offset, so this byte exists.
		info.nalUnitLen = (avcc[offset + 4] & 0x03) + 1;
		// Only the first SPS of the record is decoded; the PPSs play no part here.
		if (!decodeSPS(parts.sps, 0, parts.sps.length, info))
			return null;
		return info;
	}

	/**
	 * Requires configurationVersion 1 and at least 7 bytes. It keeps the profile, compatibility
	 * and level bytes, the first SPS and every PPS, and returns null if any size runs past offset
	 * + len.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] avcc, int offset, int len)
	{
		if (avcc == null || len < 7 || offset + len > avcc.length || avcc[offset] != 1)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		parts.profileLevel = new byte[] {avcc[offset + 1], avcc[offset + 2], avcc[offset + 3]};
		int end = offset + len;
		int pos = offset + 5;
		// Only the low five bits of byte 5 count SPSs; the top three bits are reserved.
		int numSPS = avcc[pos++] & 0x1f;
		for (int i = 0; i < numSPS; i++)
		{
			if (pos + 2 > end)
				return null;
			int size = ((avcc[pos] & 0xff) << 8) | (avcc[pos + 1] & 0xff);
			pos += 2;
			if (pos + size > end)
				return null;
			// SPSs after the first are bounds-checked and then skipped.
			if (parts.sps == null)
			{
				parts.sps = new byte[size];
				System.arraycopy(avcc, pos, parts.sps, 0, size);
			}
			pos += size;
		}
		// A record that ends right after its SPSs is accepted with an empty PPS list.
		if (pos >= end)
			return parts;
		int numPPS = avcc[pos++] & 0xff;
		for (int i = 0; i < numPPS; i++)
		{
			if (pos + 2 > end)
				return null;
			int size = ((avcc[pos] & 0xff) << 8) | (avcc[pos + 1] & 0xff);
			pos += 2;
			if (pos + size > end)
				return null;
			byte[] pps = new byte[size];
			System.arraycopy(avcc, pos, pps, 0, size);
			parts.ppss.add(pps);
			pos += size;
		}
		return parts;
	}

	// Parses a sequence parameter set NAL unit (ITU-T H.264 7.3.2.1.1, E.1.1) into info
	public static boolean decodeSPS(byte[] sps, int offset, int len, H264CodecConfigInfo info)
	{
		// The first byte must be an SPS NAL header. It is skipped and emulation prevention is
		// removed before bit reading starts at profile_idc.
		if (sps == null || len < 4 || (sps[offset] & 0x1f) != NALTYPE_SPS)
			return false;
		try
		{
			BitReader br = new BitReader(removeEmulationPrevention(sps, offset + 1, len - 1));
			info.profileIDC = br.getInt(8);
			info.constraintFlags = br.getInt(8);
			info.levelIDC = br.getInt(8);
			readUE(br); // seq_parameter_set_id
			int p = info.profileIDC;
			// Only these profiles code chroma_format_idc, bit depths and scaling matrices; for any
			// other profile, those fields of info keep whatever they held before the call.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				info.chromaFormatIDC = readUE(br);
				if (info.chromaFormatIDC == 3)
					br.getInt(1); // separate_colour_plane_flag
				info.bitDepthLuma = readUE(br) + 8;
				info.bitDepthChroma = readUE(br) + 8;
				br.getInt(1); // qpprime_y_zero_transform_bypass_flag
				if (br.getInt(1) == 1) // seq_scaling_matrix_present_flag
				{
					// Scaling lists are read only to move past them: 6 lists of 16 entries, then 2
					// lists (or 6 for 4:4:4) of 64 entries. Each list is delta-coded with se(v)
					// and stops reading once nextScale reaches 0.
					int count = info.chromaFormatIDC != 3 ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (br.getInt(1) == 0)
							continue;
						int size = i < 6 ? 16 : 64;
						int lastScale = 8;
						int nextScale = 8;
						for (int j = 0; j < size; j++)
						{
							if (nextScale != 0)
								nextScale = (lastScale + readSE(br) + 256) % 256;
							lastScale = nextScale == 0 ? lastScale : nextScale;
						}
					}
				}
			}
			readUE(br); // log2_max_frame_num_minus4
			info.picOrderCntType = readUE(br);
			// Which fields follow depends on pic_order_cnt_type; type 1 carries a cycle of
			// offset_for_ref_frame values, which are read and dropped.
			if (info.picOrderCntType == 0)
				readUE(br); // log2_max_pic_order_cnt_lsb_minus4
			else if (info.picOrderCntType == 1)
			{
				br.getInt(1); // delta_pic_order_always_zero_flag
				readSE(br); // offset_for_non_ref_pic
				readSE(br); // offset_for_top_to_bottom_field
				int cycle = readUE(br);
				for (int i = 0; i < cycle; i++)
					readSE(br);
			}
			info.maxRefFrames = readUE(br);
			br.getInt(1); // gaps_in_frame_num_value_allowed_flag
			// Sizes are coded in macroblocks of 16 luma samples. Without frame_mbs_only, each map
			// unit is a field pair, so the height is doubled below.
			int widthInMbs = readUE(br) + 1;
			int heightInMapUnits = readUE(br) + 1;
			info.frameMbsOnly = br.getInt(1) == 1;
			if (!info.frameMbsOnly)
				br.getInt(1); // mb_adaptive_frame_field_flag
			br.getInt(1); // direct_8x8_inference_flag
			if (br.getInt(1) == 1) // frame_cropping_flag
			{
				info.cropLeft = readUE(br);
				info.cropRight = readUE(br);
				info.cropTop = readUE(br);
				info.cropBottom = readUE(br);
			}
			// Cropping is counted in chroma units. 4:2:0 crops 2 samples per unit in each
			// direction (4 vertically with field coding), and 4:2:2 crops 2 horizontally only.
			// Example for 1080p: 120 x 68 macroblocks give 1920 x 1088, and crop_bottom 4 with a
			// unit of 2 leaves 1080.
			int frameHeightFactor = info.frameMbsOnly ? 1 : 2;
			int cropUnitX = 1;
			int cropUnitY = frameHeightFactor;
			if (info.chromaFormatIDC == 1 || info.chromaFormatIDC == 2)
				cropUnitX = 2;
			if (info.chromaFormatIDC == 1)
				cropUnitY = 2 * frameHeightFactor;
			info.width = widthInMbs * 16 - cropUnitX * (info.cropLeft + info.cropRight);
			info.height = frameHeightFactor * heightInMapUnits * 16 - cropUnitY * (info.cropTop + info.cropBottom);
			info.displayWidth = info.width;
			info.displayHeight = info.height;

			// VUI is parsed last, so a failure inside it still leaves the sizes already set.
			if (br.getInt(1) == 1) // vui_parameters_present_flag
				decodeVUI(br, info);
		}
		catch (Exception e)
		{
			// a short or cut SPS: keep what was read
			if (info.width <= 0)
				return false;
		}
		// The display width is widened by the sample aspect ratio using integer division: 720 wide
		// at 16:11 gives 720 * 16 / 11 = 1047. The height is left as coded.
		if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
			info.displayWidth = info.width * info.sarWidth / info.sarHeight;
		if (info.numUnitsInTick > 0 && info.timeScale > 0)
			info.frameRate = Math.round(info.timeScale * 100.0 / (info.numUnitsInTick * 2.0)) / 100.0;
		return true;
	}

	/**
	 * Reads VUI fields only up to the timing info, reading the fields it doesn't store just to
	 * reach it. aspect_ratio_idc 255 carries an explicit ratio; any other value past the table
	 * leaves the SAR unset.
	 */
	private static void decodeVUI(BitReader br, H264CodecConfigInfo info)
	{
		if (br.getInt(1) == 1) // aspect_ratio_info_present_flag
		{
			int aspectRatioIDC = br.getInt(8);
			if (aspectRatioIDC == 255)
			{
				info.sarWidth = br.getInt(16);
				info.sarHeight = br.getInt(16);
			}
			else if (aspectRatioIDC < SAR_TABLE.length)
			{
				info.sarWidth = SAR_TABLE[aspectRatioIDC][0];
				info.sarHeight = SAR_TABLE[aspectRatioIDC][1];
			}
		}
		if (br.getInt(1) == 1) // overscan_info_present_flag
			br.getInt(1);
		if (br.getInt(1) == 1) // video_signal_type_present_flag
		{
			// The 4 bits are video_format (3 bits) and video_full_range_flag. The 24 bits below
			// are colour primaries, transfer characteristics and matrix coefficients, 8 bits each.
			br.getInt(4); // video_format, video_full_range_flag
			if (br.getInt(1) == 1) // colour_description_present_flag
				br.getInt(24);
		}
		if (br.getInt(1) == 1) // chroma_loc_info_present_flag
		{
			readUE(br);
			readUE(br);
		}
		if (br.getInt(1) == 1) // timing_info_present_flag
		{
			// Each 32-bit value is read as two 16-bit halves. A value with its top bit set becomes
			// a negative int, which the positive checks in decodeSPS then ignore.
			info.numUnitsInTick = (br.getInt(16) << 16) | br.getInt(16);
			info.timeScale = (br.getInt(16) << 16) | br.getInt(16);
			info.fixedFrameRate = br.getInt(1) == 1;
		}
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo configInfo)
	{
		return codecConfigInfoToAVCC(configInfo, null);
	}

	// Builds an AVCDecoderConfigurationRecord (4 byte NAL lengths) from an SPS and PPSs
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo configInfo, byte[] profileLevel)
	{
		// The SPS must be at least 4 bytes, since its bytes 1 to 3 may supply the profile,
		// constraint and level fields.
		if (configInfo == null || configInfo.sps == null || configInfo.sps.length < 4)
			return null;
		byte[] sps = configInfo.sps;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		// When profileLevel is given, it overrides those three bytes, for example with the values
		// breakApartAVCC took from an existing record.
		if (profileLevel != null && profileLevel.length >= 3)
			out.write(profileLevel, 0, 3);
		else
			out.write(sps, 1, 3);
		// 0xff is reserved bits with lengthSizeMinusOne 3, so readers expect 4-byte NAL sizes;
		// 0xe1 is reserved bits with an SPS count of one.
		out.write(0xff);
		out.write(0xe1);
		out.write((sps.length >> 8) & 0xff);
		out.write(sps.length & 0xff);
		out.write(sps, 0, sps.length);
		List<byte[]> ppss = configInfo.ppss != null ? configInfo.ppss : new ArrayList<byte[]>();
		// The PPS count takes one byte, and every unit size takes two bytes, big-endian.
		out.write(ppss.size());
		for (byte[] pps : ppss)
		{
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	// Smooth Streaming CodecPrivateData: SPS and PPSs each after a 00 00 00 01 start code
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] startCode = {0, 0, 0, 1};
		out.write(startCode, 0, 4);
		out.write(parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
		{
			out.write(startCode, 0, 4);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	// 4 byte length prefixed NAL units led by an access unit delimiter, with the SPS and PPSs before a key frame
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		// Uses 4-byte prefixes. Input that doesn't parse is returned as a single fragment covering
		// it unchanged.
		PacketFragmentList ret = new PacketFragmentList();
		List<int[]> nalUnits = findNALUnits(data, offset, len, 4);
		if (nalUnits == null)
		{
			ret.addPacketFragment(new PacketFragment(data, offset, len));
			return ret;
		}
		int primaryPicType = frameType == 1 ? 0 : 1;
		addNALUnit(ret, new byte[] {NALTYPE_AUD, (byte)((primaryPicType << 5) | 0x10)});
		// The frame is scanned first so that configuration units are added only when it carries no
		// SPS of its own.
		boolean hasConfig = false;
		for (int[] nalUnit : nalUnits)
		{
			int nalType = data[nalUnit[0]] & 0x1f;
			if (nalType == NALTYPE_SPS)
				hasConfig = true;
		}
		if (frameType == 1 && !hasConfig && parts != null && parts.sps != null)
		{
			addNALUnit(ret, parts.sps);
			for (byte[] pps : parts.ppss)
				addNALUnit(ret, pps);
		}
		// Original units keep their own 4-byte prefixes, taken from the bytes just before each
		// unit. AUDs already present are dropped, so only the new one leads.
		for (int[] nalUnit : nalUnits)
		{
			if ((data[nalUnit[0]] & 0x1f) != NALTYPE_AUD)
				ret.addPacketFragment(new PacketFragment(data, nalUnit[0] - 4, nalUnit[1] + 4));
		}
		return ret;
	}

	/**
	 * Adds two fragments: a fresh 4-byte big-endian size, then the unit itself.
	 */
	private static void addNALUnit(PacketFragmentList list, byte[] nalUnit)
	{
		byte[] size = new byte[4];
		writeNALUnitSize(size, 0, 4, nalUnit.length);
		list.addPacketFragment(new PacketFragment(size, 0, 4));
		list.addPacketFragment(new PacketFragment(nalUnit, 0, nalUnit.length));
	}

	// Rewrites the NAL unit size prefixes from fromLen to toLen bytes; null if the NAL units don't parse
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int fromLen, int toLen)
	{
		List<int[]> nalUnits = findNALUnits(data, offset, len, fromLen);
		if (nalUnits == null)
			return null;
		// The output size is known up front as the sum of toLen plus the size of each unit; going
		// from 2-byte to 4-byte prefixes adds 2 bytes per unit.
		int total = 0;
		for (int[] nalUnit : nalUnits)
			total += toLen + nalUnit[1];
		byte[] ret = new byte[total];
		int pos = 0;
		for (int[] nalUnit : nalUnits)
		{
			writeNALUnitSize(ret, pos, toLen, nalUnit[1]);
			pos += toLen;
			System.arraycopy(data, nalUnit[0], ret, pos, nalUnit[1]);
			pos += nalUnit[1];
		}
		return ret;
	}

	// Splits 4 byte length prefixed NAL units that hold start codes: mode bit 1 splits on 00 00 00 01, bit 2 on 00 00 01.
	// Returns the whole buffer (the bytes before offset kept), data itself if there is nothing to fix.
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int mode)
	{
		List<int[]> nalUnits = findNALUnits(data, offset, len, 4);
		// The input is also returned unchanged when neither mode bit is set.
		if (nalUnits == null || (mode & 3) == 0)
			return data;
		List<int[]> fixed = new ArrayList<int[]>();
		boolean changed = false;
		for (int[] nalUnit : nalUnits)
		{
			int start = nalUnit[0];
			int end = nalUnit[0] + nalUnit[1];
			int pos = start;
			while (pos + 3 <= end)
			{
				// The four-byte code is tested first, so with bit 1 set, 00 00 00 01 is not split
				// as 00 plus 00 00 01. With only bit 2 set, the extra 00 stays at the end of the
				// piece before it. Empty pieces, such as one before a code at the very start of a
				// unit, are not kept.
				boolean four = (mode & 1) != 0 && pos + 4 <= end && data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 0 && data[pos + 3] == 1;
				boolean three = !four && (mode & 2) != 0 && data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 1;
				if (!four && !three)
				{
					pos++;
					continue;
				}
				if (pos > start)
					fixed.add(new int[] {start, pos - start});
				pos += four ? 4 : 3;
				start = pos;
				changed = true;
			}
			if (end > start)
				fixed.add(new int[] {start, end - start});
		}
		// If no start code was found in any unit, the input array itself is returned.
		if (!changed)
			return data;
		// Bytes before offset are copied unchanged, bytes after offset + len are not carried over,
		// and each piece gets a new 4-byte prefix. Example with mode 1: a unit 00 00 00 01 67 AA
		// 00 00 00 01 68 BB becomes two 2-byte units, for a total of offset + 12.
		int total = offset;
		for (int[] nalUnit : fixed)
			total += 4 + nalUnit[1];
		byte[] ret = new byte[total];
		System.arraycopy(data, 0, ret, 0, offset);
		int pos = offset;
		for (int[] nalUnit : fixed)
		{
			writeNALUnitSize(ret, pos, 4, nalUnit[1]);
			System.arraycopy(data, nalUnit[0], ret, pos + 4, nalUnit[1]);
			pos += 4 + nalUnit[1];
		}
		return ret;
	}

	// FLV frame type of the first coded slice: 1 key frame, 2 inter frame, 3 disposable inter frame; -1 if none
	public static int extractFrameType(byte[] data, int offset, int len, int nalUnitLen)
	{
		// Only the first coded slice decides. An IDR slice gives 1. A non-IDR slice (types 1 to 4)
		// gives 3 when its nal_ref_idc bits (0x60) are zero, and 2 otherwise, so header 0x41 gives
		// 2 and 0x01 gives 3.
		List<int[]> nalUnits = findNALUnits(data, offset, len, nalUnitLen);
		if (nalUnits == null)
			return -1;
		for (int[] nalUnit : nalUnits)
		{
			int header = data[nalUnit[0]] & 0xff;
			int nalType = header & 0x1f;
			if (nalType == NALTYPE_IDR)
				return 1;
			if (nalType >= 1 && nalType <= 4)
				return (header & 0x60) == 0 ? 3 : 2;
		}
		return -1;
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		return extractCodecConfigFromFrame(data, offset, len, 4);
	}

	// The SPS and PPSs of a frame, or null if it has no SPS
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len, int nalUnitLen)
	{
		// Units are copied out of data; only the first SPS is kept, along with every PPS in order.
		List<int[]> nalUnits = findNALUnits(data, offset, len, nalUnitLen);
		if (nalUnits == null)
			return null;
		RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
		configInfo.ppss = new ArrayList<byte[]>();
		for (int[] nalUnit : nalUnits)
		{
			int nalType = data[nalUnit[0]] & 0x1f;
			if (nalType != NALTYPE_SPS && nalType != NALTYPE_PPS)
				continue;
			byte[] unit = new byte[nalUnit[1]];
			System.arraycopy(data, nalUnit[0], unit, 0, unit.length);
			if (nalType == NALTYPE_SPS)
			{
				if (configInfo.sps == null)
					configInfo.sps = unit;
			}
			else
				configInfo.ppss.add(unit);
		}
		return configInfo.sps == null ? null : configInfo;
	}

	// Adds a copy of each SEI NAL unit (no size prefix) of the frame to seiNALUnits as an IPacketFragment
	public static void getSEINALUnits(byte[] data, int offset, int len, List seiNALUnits, int nalUnitLen)
	{
		// Input that doesn't parse adds nothing. seiNALUnits is a raw List that receives
		// PacketFragment objects wrapping fresh copies.
		List<int[]> nalUnits = findNALUnits(data, offset, len, nalUnitLen);
		if (nalUnits == null)
			return;
		for (int[] nalUnit : nalUnits)
		{
			if ((data[nalUnit[0]] & 0x1f) != NALTYPE_SEI)
				continue;
			byte[] unit = new byte[nalUnit[1]];
			System.arraycopy(data, nalUnit[0], unit, 0, unit.length);
			seiNALUnits.add(new PacketFragment(unit, 0, unit.length));
		}
	}

	public static void debugNALUntits(byte[] data, int offset, int len)
	{
		// Logs the type and length of each unit, assuming 4-byte prefixes.
		List<int[]> nalUnits = findNALUnits(data, offset, len, 4);
		if (nalUnits == null)
		{
			WMSLoggerFactory.getLogger(H264Utils.class).info("NAL units don't parse: len:" + len);
			return;
		}
		StringBuilder sb = new StringBuilder("NAL units:");
		for (int[] nalUnit : nalUnits)
			sb.append(" [type:").append(data[nalUnit[0]] & 0x1f).append(" len:").append(nalUnit[1]).append("]");
		WMSLoggerFactory.getLogger(H264Utils.class).info(sb.toString());
	}

	// The lowest level (level_idc) whose frame size, macroblock rate and bitrate (bit/s) limits the stream fits in
	public static int estimateLevel(int width, int height, double frameRate, long bitrate)
	{
		// Frame size is counted in macroblocks, rounding each side up. The ascending table is
		// searched, and the first row that meets all three limits wins, with the last row (52) as
		// fallback. Example: 1280x720 at 30 fps and 3,000,000 bit/s gives 80 x 45 = 3600
		// macroblocks and 108000 per second, which first fits level 31.
		long frameSize = (long)((width + 15) / 16) * ((height + 15) / 16);
		double mbRate = frameSize * frameRate;
		for (int[] limit : LEVEL_LIMITS)
		{
			if (frameSize <= limit[2] && mbRate <= limit[1] && bitrate <= limit[3] * 1000L)
				return limit[0];
		}
		return LEVEL_LIMITS[LEVEL_LIMITS.length - 1][0];
	}

	public static boolean isValidProfile(int profileIDC)
	{
		for (int profile : PROFILES)
			if (profile == profileIDC)
				return true;
		return false;
	}

	public static boolean isValidLevel(int levelIDC)
	{
		for (int level : LEVELS)
			if (level == levelIDC)
				return true;
		return false;
	}

	/**
	 * Names the common profile_idc values; any others, such as 134, 135, 138, 139 or 144, come
	 * back as the decimal number.
	 */
	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High 10";
		case 122:
			return "High 4:2:2";
		case 244:
			return "High 4:4:4";
		case 44:
			return "CAVLC 4:4:4";
		case 83:
			return "Scalable Baseline";
		case 86:
			return "Scalable High";
		case 118:
			return "Multiview High";
		case 128:
			return "Stereo High";
		}
		return "" + profileIDC;
	}

	public static String levelIDCToString(int levelIDC)
	{
		// level_idc is ten times the level, so 31 gives 3.1 and 40 gives 4.0; 9 is level 1b.
		if (levelIDC == 9)
			return "1b";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}
}
