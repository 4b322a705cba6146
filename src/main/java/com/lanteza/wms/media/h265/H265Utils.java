/*
 * Reads and writes H.265 decoder configuration. breakApartHVCC splits a record into VPS, SPS and
 * PPS units, and decodeVPS and decodeSPS read their fields into an H265CodecConfigInfo.
 * codecConfigInfoToHVCC builds a record back from an SPS, whose profile, chroma and bit depth
 * fields it first decodes. Parameter sets are read bit by bit after their two-byte NAL header,
 * with emulation prevention removed. H264Utils supplies the Exp-Golomb readers, the SAR table and
 * NAL unit scanning, and syntax elements that aren't kept are still read so that later fields line
 * up.
 */
package com.lanteza.wms.media.h265;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BitReader;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

// HEVCDecoderConfigurationRecord (ISO/IEC 14496-15 8.3.3) and H.265 parameter sets (ITU-T H.265 7.3.2)
public class H265Utils
{
	/**
	 * H.265 NAL types are six bits, taken from bits 6 to 1 of the first header byte as getNALType
	 * extracts them.
	 */
	public static final int NALTYPE_VPS = 32;
	public static final int NALTYPE_SPS = 33;
	public static final int NALTYPE_PPS = 34;

	/**
	 * Example: header 0x40 gives 32 (VPS), 0x42 gives 33 (SPS) and 0x44 gives 34 (PPS); the mask
	 * drops the sign bits of a negative byte.
	 */
	public static int getNALType(byte header)
	{
		return (header >> 1) & 0x3f;
	}

	/**
	 * Overloads that cover the rest of the array; a null record gives null.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] hvcc)
	{
		return hvcc == null ? null : decodeHVCC(hvcc, 0, hvcc.length);
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] hvcc, int offset)
	{
		return hvcc == null ? null : decodeHVCC(hvcc, offset, hvcc.length - offset);
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] hvcc, int offset, int len)
	{
		H265CodecConfigParts parts = breakApartHVCC(hvcc, offset, len);
		if (parts == null || parts.sps == null)
			return null;
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		// lengthSizeMinusOne is the low two bits of byte 21. breakApartHVCC has required 23 bytes,
		// so this byte is present.
		info.nalUnitLen = (hvcc[offset + 21] & 0x03) + 1;
		try
		{
			// The VPS is decoded first; if it throws, decodeSPS is never run.
			if (parts.vps != null)
				decodeVPS(parts.vps, info);
			decodeSPS(parts.sps, info);
		}
		catch (Exception e)
		{
			// A failure after the picture width was read keeps the partial result, and postParse
			// runs in that case too.
			if (info.pic_width_in_luma_samples <= 0)
				return null;
		}
		info.postParse();
		return info;
	}

	/**
	 * Requires configurationVersion 1 and the 23-byte fixed header; byte 22 gives the number of
	 * arrays. Each array has a type byte, a 16-bit unit count and units with 16-bit sizes, and any
	 * overrun gives null.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte[] hvcc, int offset, int len)
	{
		if (hvcc == null || len < 23 || offset + len > hvcc.length || hvcc[offset] != 1)
			return null;
		H265CodecConfigParts parts = new H265CodecConfigParts();
		int end = offset + len;
		int numArrays = hvcc[offset + 22] & 0xff;
		int pos = offset + 23;
		for (int i = 0; i < numArrays; i++)
		{
			if (pos + 3 > end)
				return null;
			// The top two bits (array_completeness and a reserved bit) are masked off. Units of
			// other types are bounds-checked and dropped, and only the first VPS and first SPS are
			// kept.
			int nalType = hvcc[pos] & 0x3f;
			int numNalus = ((hvcc[pos + 1] & 0xff) << 8) | (hvcc[pos + 2] & 0xff);
			pos += 3;
			for (int j = 0; j < numNalus; j++)
			{
				if (pos + 2 > end)
					return null;
				int size = ((hvcc[pos] & 0xff) << 8) | (hvcc[pos + 1] & 0xff);
				pos += 2;
				if (pos + size > end)
					return null;
				byte[] unit = new byte[size];
				System.arraycopy(hvcc, pos, unit, 0, size);
				pos += size;
				if (nalType == NALTYPE_VPS && parts.vps == null)
					parts.vps = unit;
				else if (nalType == NALTYPE_SPS && parts.sps == null)
					parts.sps = unit;
				else if (nalType == NALTYPE_PPS)
					parts.ppss.add(unit);
			}
		}
		return parts;
	}

	private static BitReader rbspReader(byte[] nalUnit)
	{
		// Skips the two-byte NAL header. A unit shorter than two bytes gives a negative length,
		// which ByteArrayOutputStream rejects with IllegalArgumentException.
		return new BitReader(H264Utils.removeEmulationPrevention(nalUnit, 2, nalUnit.length - 2));
	}

	public static void decodeVPS(byte[] vps, H265CodecConfigInfo info)
	{
		// nuh_layer_id spans bit 0 of byte 0 and the top five bits of byte 1, and the temporal id
		// is the low three bits; header 40 01 gives layer 0 and temporal_id_plus1 1.
		info.vps_nuh_layer_id = ((vps[0] & 1) << 5) | ((vps[1] >> 3) & 0x1f);
		info.vps_nuh_temporal_id_plus1 = vps[1] & 0x07;
		BitReader br = rbspReader(vps);
		info.vps_video_parameter_set_id = br.getInt(4);
		info.vps_reserved_three_2bits = br.getInt(2);
		info.vps_max_layers_minus1 = br.getInt(6);
		info.vps_max_sub_layers_minus1 = br.getInt(3);
		info.vps_temporal_id_nesting_flag = br.getInt(1);
		info.vps_reserved_0xffff_16bits = br.getInt(16);
		info.vps_profile_tier_level = decodeProfileTierLevel(br, info.vps_max_sub_layers_minus1);
		int orderingInfoPresent = br.getInt(1);
		// Each sub-layer has three ue(v) values (DPB size, reorder count, latency). When the
		// ordering flag is 0, the loop starts at the highest sub-layer and runs once.
		for (int i = orderingInfoPresent != 0 ? 0 : info.vps_max_sub_layers_minus1; i <= info.vps_max_sub_layers_minus1; i++)
		{
			H264Utils.readUE(br);
			H264Utils.readUE(br);
			H264Utils.readUE(br);
		}
		// For each layer set after the first, one layer_id_included_flag is read per layer id up
		// to the maximum.
		int maxLayerId = br.getInt(6);
		int numLayerSets = H264Utils.readUE(br) + 1;
		for (int i = 1; i < numLayerSets; i++)
			for (int j = 0; j <= maxLayerId; j++)
				br.getInt(1);
		if (br.getInt(1) == 1) // vps_timing_info_present_flag
		{
			info.vps_num_units_in_tick = (br.getInt(16) << 16) | br.getInt(16);
			info.vps_time_scale = (br.getInt(16) << 16) | br.getInt(16);
			info.vps_poc_proportional_to_timing_flag = br.getInt(1);
			if (info.vps_poc_proportional_to_timing_flag != 0)
				info.vps_num_ticks_poc_diff_one_minus1 = H264Utils.readUE(br);
			// Reading stops after the HRD count; the HRD parameters themselves are not read.
			info.vps_num_hrd_parameters = H264Utils.readUE(br);
		}
	}

	/**
	 * Reads the general profile fields, the 32 compatibility flags, the 48 constraint bits and the
	 * level. It then reads past the sub-layer part so the caller's reader sits on the next
	 * element.
	 */
	private static H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(BitReader br, int maxSubLayersMinus1)
	{
		H265CodecConfigInfoProfileTierLevel ptl = new H265CodecConfigInfoProfileTierLevel();
		ptl.general_profile_space = br.getInt(2);
		ptl.general_tier_flag = br.getInt(1);
		ptl.general_profile_idc = br.getInt(5);
		ptl.general_profile_compatibility_flags = (br.getInt(16) << 16) | br.getInt(16);
		// The 48 constraint bits are joined from three 16-bit reads. The four named flags are the
		// top four of them, so bits starting 1001 give progressive 1, interlaced 0, non-packed 0
		// and frame-only 1.
		long constraints = ((long)br.getInt(16) << 32) | ((long)br.getInt(16) << 16) | br.getInt(16);
		ptl.general_constraint_indicator_flags = constraints;
		ptl.general_progressive_source_flag = (int)(constraints >> 47) & 1;
		ptl.general_interlaced_source_flag = (int)(constraints >> 46) & 1;
		ptl.general_non_packed_constraint_flag = (int)(constraints >> 45) & 1;
		ptl.general_frame_only_constraint_flag = (int)(constraints >> 44) & 1;
		ptl.general_level_idc = br.getInt(8);
		int[] profilePresent = new int[maxSubLayersMinus1];
		int[] levelPresent = new int[maxSubLayersMinus1];
		for (int i = 0; i < maxSubLayersMinus1; i++)
		{
			profilePresent[i] = br.getInt(1);
			levelPresent[i] = br.getInt(1);
		}
		// When there are sub-layers, the two flags are padded out to 8 entries with 2-bit reserved
		// fields.
		if (maxSubLayersMinus1 > 0)
			for (int i = maxSubLayersMinus1; i < 8; i++)
				br.getInt(2);
		for (int i = 0; i < maxSubLayersMinus1; i++)
		{
			if (profilePresent[i] != 0)
			{
				// A present sub-layer profile takes 88 bits (32 + 32 + 24), and a present
				// sub-layer level takes 8 bits.
				br.skip(32);
				br.skip(32);
				br.skip(24);
			}
			if (levelPresent[i] != 0)
				br.skip(8);
		}
		return ptl;
	}

	public static void decodeSPS(byte[] sps, H265CodecConfigInfo info)
	{
		info.sps_nuh_layer_id = ((sps[0] & 1) << 5) | ((sps[1] >> 3) & 0x1f);
		info.sps_nuh_temporal_id_plus1 = sps[1] & 0x07;
		// The cropped size is worked out right after the conformance window is read, so a later
		// parse failure still leaves sps_adjWidth and sps_adjHeight set.
		BitReader br = rbspReader(sps);
		info.sps_video_parameter_set_id = br.getInt(4);
		info.sps_max_sub_layers_minus1 = br.getInt(3);
		info.sps_temporal_id_nesting_flag = br.getInt(1);
		info.sps_profile_tier_level = decodeProfileTierLevel(br, info.sps_max_sub_layers_minus1);
		info.sps_seq_parameter_set_id = H264Utils.readUE(br);
		info.chroma_format_idc = H264Utils.readUE(br);
		if (info.chroma_format_idc == 3)
			info.separate_colour_plane_flag = br.getInt(1);
		info.pic_width_in_luma_samples = H264Utils.readUE(br);
		info.pic_height_in_luma_samples = H264Utils.readUE(br);
		if (br.getInt(1) == 1) // conformance_window_flag
		{
			info.conf_win_left_offset = H264Utils.readUE(br);
			info.conf_win_right_offset = H264Utils.readUE(br);
			info.conf_win_top_offset = H264Utils.readUE(br);
			info.conf_win_bottom_offset = H264Utils.readUE(br);
		}
		// With separate colour planes, the crop units are those of monochrome. Example: 1920x1088
		// in 4:2:0 with conf_win_bottom_offset 4 gives subHeightC 2, crop 8 and a height of 1080.
		int chroma = info.separate_colour_plane_flag != 0 ? 0 : info.chroma_format_idc;
		info.sps_subWidthC = (chroma == 1 || chroma == 2) ? 2 : 1;
		info.sps_subHeightC = chroma == 1 ? 2 : 1;
		info.sps_cropLeft = info.sps_subWidthC * info.conf_win_left_offset;
		info.sps_cropRight = info.sps_subWidthC * info.conf_win_right_offset;
		info.sps_cropTop = info.sps_subHeightC * info.conf_win_top_offset;
		info.sps_cropBottom = info.sps_subHeightC * info.conf_win_bottom_offset;
		info.sps_adjWidth = info.pic_width_in_luma_samples - info.sps_cropLeft - info.sps_cropRight;
		info.sps_adjHeight = info.pic_height_in_luma_samples - info.sps_cropTop - info.sps_cropBottom;
		info.sps_bit_depth_luma_minus8 = H264Utils.readUE(br);
		info.sps_bit_depth_chroma_minus8 = H264Utils.readUE(br);
		info.sps_log2_max_pic_order_cnt_lsb_minus4 = H264Utils.readUE(br);
		int orderingInfoPresent = br.getInt(1);
		for (int i = orderingInfoPresent != 0 ? 0 : info.sps_max_sub_layers_minus1; i <= info.sps_max_sub_layers_minus1; i++)
		{
			H264Utils.readUE(br);
			H264Utils.readUE(br);
			H264Utils.readUE(br);
		}
		for (int i = 0; i < 6; i++) // coding block and transform sizes, transform hierarchy depths
			H264Utils.readUE(br);
		// The second flag is read only when the first is set, matching the syntax order.
		if (br.getInt(1) == 1 && br.getInt(1) == 1) // scaling_list_enabled_flag, sps_scaling_list_data_present_flag
			skipScalingListData(br);
		br.getInt(1); // amp_enabled_flag
		br.getInt(1); // sample_adaptive_offset_enabled_flag
		if (br.getInt(1) == 1) // pcm_enabled_flag
		{
			// The PCM fields are two 4-bit sample bit depths, two ue(v) block sizes and the loop
			// filter flag.
			br.getInt(8);
			H264Utils.readUE(br);
			H264Utils.readUE(br);
			br.getInt(1);
		}
		int numShortTermRefPicSets = H264Utils.readUE(br);
		// numDeltaPocs keeps each set's count, because a predicted set takes its entry count from
		// the set before it.
		int[] numDeltaPocs = new int[numShortTermRefPicSets];
		for (int i = 0; i < numShortTermRefPicSets; i++)
			numDeltaPocs[i] = skipShortTermRefPicSet(br, i, numDeltaPocs);
		if (br.getInt(1) == 1) // long_term_ref_pics_present_flag
		{
			int num = H264Utils.readUE(br);
			for (int i = 0; i < num; i++)
			{
				// Each long-term entry is a POC LSB of log2_max_pic_order_cnt_lsb bits plus a used
				// flag.
				br.getInt(info.sps_log2_max_pic_order_cnt_lsb_minus4 + 4);
				br.getInt(1);
			}
		}
		br.getInt(1); // sps_temporal_mvp_enabled_flag
		br.getInt(1); // strong_intra_smoothing_enabled_flag
		if (br.getInt(1) == 1) // vui_parameters_present_flag
			info.vuiProfile = decodeVUI(br);
	}

	/**
	 * For sizeId 3, only matrixId 0 and 3 are coded. A 0 mode flag reads one ue(v) delta;
	 * otherwise min(64, 16 << 2*sizeId) se(v) coefficients are read (16 for 4x4, 64 above), plus a
	 * DC value when sizeId is above 1.
	 */
	private static void skipScalingListData(BitReader br)
	{
		for (int sizeId = 0; sizeId < 4; sizeId++)
		{
			for (int matrixId = 0; matrixId < 6; matrixId += (sizeId == 3 ? 3 : 1))
			{
				if (br.getInt(1) == 0)
					H264Utils.readUE(br);
				else
				{
					int coefNum = Math.min(64, 1 << (4 + (sizeId << 1)));
					if (sizeId > 1)
						H264Utils.readSE(br);
					for (int i = 0; i < coefNum; i++)
						H264Utils.readSE(br);
				}
			}
		}
	}

	// Returns NumDeltaPocs of the set
	private static int skipShortTermRefPicSet(BitReader br, int idx, int[] numDeltaPocs)
	{
		// Set 0 cannot be predicted, so its flag is not read. A predicted set always refers to the
		// set just before it, reading one or two flags for each of that set's entries plus one,
		// and counting the entries that are kept.
		if (idx != 0 && br.getInt(1) == 1) // inter_ref_pic_set_prediction_flag
		{
			br.getInt(1); // delta_rps_sign
			H264Utils.readUE(br); // abs_delta_rps_minus1
			int count = 0;
			for (int j = 0; j <= numDeltaPocs[idx - 1]; j++)
			{
				int used = br.getInt(1);
				int useDelta = used == 0 ? br.getInt(1) : 1;
				if (used != 0 || useDelta != 0)
					count++;
			}
			return count;
		}
		// An explicit set lists its negative and positive deltas, each a ue(v) followed by a used
		// flag.
		int numNegative = H264Utils.readUE(br);
		int numPositive = H264Utils.readUE(br);
		for (int i = 0; i < numNegative + numPositive; i++)
		{
			H264Utils.readUE(br);
			br.getInt(1);
		}
		return numNegative + numPositive;
	}

	/**
	 * Follows the H.264 VUI layout up to the chroma location, then adds H.265's three flags and
	 * default display window. It stops after the timing values, which are read as two 16-bit
	 * halves.
	 */
	private static H265CodecConfigInfoVUIProfile decodeVUI(BitReader br)
	{
		H265CodecConfigInfoVUIProfile vui = new H265CodecConfigInfoVUIProfile();
		vui.aspect_ratio_info_present_flag = br.getInt(1);
		if (vui.aspect_ratio_info_present_flag != 0)
		{
			vui.aspect_ratio_idc = br.getInt(8);
			if (vui.aspect_ratio_idc == 255)
			{
				vui.sar_width = br.getInt(16);
				vui.sar_height = br.getInt(16);
			}
			else if (vui.aspect_ratio_idc < H264Utils.SAR_TABLE.length)
			{
				vui.sar_width = H264Utils.SAR_TABLE[vui.aspect_ratio_idc][0];
				vui.sar_height = H264Utils.SAR_TABLE[vui.aspect_ratio_idc][1];
			}
		}
		if (br.getInt(1) == 1) // overscan_info_present_flag
			br.getInt(1);
		if (br.getInt(1) == 1) // video_signal_type_present_flag
		{
			br.getInt(4);
			if (br.getInt(1) == 1)
				br.getInt(24);
		}
		if (br.getInt(1) == 1) // chroma_loc_info_present_flag
		{
			H264Utils.readUE(br);
			H264Utils.readUE(br);
		}
		br.getInt(3); // neutral_chroma_indication_flag, field_seq_flag, frame_field_info_present_flag
		if (br.getInt(1) == 1) // default_display_window_flag
			for (int i = 0; i < 4; i++)
				H264Utils.readUE(br);
		vui.vui_timing_info_present_flag = br.getInt(1);
		if (vui.vui_timing_info_present_flag != 0)
		{
			vui.vui_num_units_in_tick = (br.getInt(16) << 16) | br.getInt(16);
			vui.vui_time_scale = (br.getInt(16) << 16) | br.getInt(16);
		}
		return vui;
	}

	// Builds an HEVCDecoderConfigurationRecord (4 byte NAL lengths) from a VPS, SPS and PPSs
	public static byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo configInfo)
	{
		// The SPS is decoded to get the profile, tier, level, chroma and bit depth fields. A
		// failure is tolerated once the profile_tier_level has been read, leaving the later fields
		// as they were.
		if (configInfo == null || configInfo.sps == null || configInfo.sps.length < 3)
			return null;
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		try
		{
			decodeSPS(configInfo.sps, info);
		}
		catch (Exception e)
		{
			if (info.sps_profile_tier_level == null)
				return null;
		}
		H265CodecConfigInfoProfileTierLevel ptl = info.sps_profile_tier_level;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write((ptl.general_profile_space << 6) | (ptl.general_tier_flag << 5) | ptl.general_profile_idc);
		for (int shift = 24; shift >= 0; shift -= 8)
			out.write((ptl.general_profile_compatibility_flags >> shift) & 0xff);
		for (int shift = 40; shift >= 0; shift -= 8)
			out.write((int)(ptl.general_constraint_indicator_flags >> shift) & 0xff);
		out.write(ptl.general_level_idc);
		// 0xf0 and the next byte hold four reserved bits and a 12-bit min_spatial_segmentation_idc
		// of zero.
		out.write(0xf0);
		out.write(0x00); // min_spatial_segmentation_idc
		out.write(0xfc); // parallelismType
		out.write(0xfc | info.chroma_format_idc);
		out.write(0xf8 | info.sps_bit_depth_luma_minus8);
		out.write(0xf8 | info.sps_bit_depth_chroma_minus8);
		out.write(0);
		out.write(0); // avgFrameRate
		// Packs constantFrameRate 0, numTemporalLayers, temporalIdNested and lengthSizeMinusOne 3
		// (4-byte sizes); one sub-layer with nesting set gives 0x0F.
		out.write(((info.sps_max_sub_layers_minus1 + 1) << 3) | (info.sps_temporal_id_nesting_flag << 2) | 0x03);
		List<byte[]> vpss = new ArrayList<byte[]>();
		if (configInfo.vps != null)
			vpss.add(configInfo.vps);
		List<byte[]> spss = new ArrayList<byte[]>();
		spss.add(configInfo.sps);
		List<byte[]> ppss = configInfo.ppss != null ? configInfo.ppss : new ArrayList<byte[]>();
		// numOfArrays counts only the non-empty lists, so a VPS and a PPS list give 3. The arrays
		// follow in the order VPS, SPS, PPS.
		out.write((vpss.isEmpty() ? 0 : 1) + 1 + (ppss.isEmpty() ? 0 : 1));
		writeArray(out, NALTYPE_VPS, vpss);
		writeArray(out, NALTYPE_SPS, spss);
		writeArray(out, NALTYPE_PPS, ppss);
		return out.toByteArray();
	}

	/**
	 * 0x80 sets array_completeness, with the NAL type in the low six bits. An empty list writes
	 * nothing, which keeps the numOfArrays count right.
	 */
	private static void writeArray(ByteArrayOutputStream out, int nalType, List<byte[]> units)
	{
		if (units.isEmpty())
			return;
		out.write(0x80 | nalType);
		out.write((units.size() >> 8) & 0xff);
		out.write(units.size() & 0xff);
		for (byte[] unit : units)
		{
			out.write((unit.length >> 8) & 0xff);
			out.write(unit.length & 0xff);
			out.write(unit, 0, unit.length);
		}
	}

	// The VPS, SPS and PPSs of a frame (4 byte NAL lengths), or null if it has no SPS
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		// Uses 4-byte prefixes and copies out only types 32 to 34: the first VPS, the first SPS
		// and every PPS in order.
		List<int[]> nalUnits = H264Utils.findNALUnits(data, offset, len, 4);
		if (nalUnits == null)
			return null;
		RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
		configInfo.ppss = new ArrayList<byte[]>();
		for (int[] nalUnit : nalUnits)
		{
			int nalType = getNALType(data[nalUnit[0]]);
			if (nalType < NALTYPE_VPS || nalType > NALTYPE_PPS)
				continue;
			byte[] unit = new byte[nalUnit[1]];
			System.arraycopy(data, nalUnit[0], unit, 0, unit.length);
			if (nalType == NALTYPE_VPS && configInfo.vps == null)
				configInfo.vps = unit;
			else if (nalType == NALTYPE_SPS && configInfo.sps == null)
				configInfo.sps = unit;
			else if (nalType == NALTYPE_PPS)
				configInfo.ppss.add(unit);
		}
		return configInfo.sps == null ? null : configInfo;
	}
}
