/*
 * Holds values parsed from an H.265 stream's video and sequence parameter sets and derives frame
 * size, display size, frame rate, profile, level and a codec string from them. Parsing code
 * outside this class fills the public fields, and postParse must then run, or the size and rate
 * getters return their zero defaults. Profile, level and codec string take the video parameter
 * set's profile-tier-level first and fall back to the sequence parameter set's.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int vps_nuh_layer_id = 0;
	public int vps_nuh_temporal_id_plus1 = 0;
	public int vps_video_parameter_set_id = 0;
	public int vps_reserved_three_2bits = 0;
	public int vps_max_layers_minus1 = 0;
	public int vps_max_sub_layers_minus1 = 0;
	public int vps_temporal_id_nesting_flag = 0;
	public int vps_reserved_0xffff_16bits = 0;

	/**
	 * Stays null until a parser assigns it; every profile and level lookup checks it before the
	 * SPS copy.
	 */
	public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;
	
	public int vps_num_units_in_tick = 0;
	public int vps_time_scale = 0;
	public int vps_poc_proportional_to_timing_flag = 0;
	public int vps_num_ticks_poc_diff_one_minus1 = 0;
	public int vps_num_hrd_parameters = 0;
	
	public int sps_nuh_layer_id = 0;
	public int sps_nuh_temporal_id_plus1 = 0;

	public int sps_video_parameter_set_id = 0;
	public int sps_max_sub_layers_minus1 = 0;
	public int sps_temporal_id_nesting_flag = 0;
	public int sps_bit_depth_luma_minus8 = 0;
	public int sps_bit_depth_chroma_minus8 = 0;
	public int sps_log2_max_pic_order_cnt_lsb_minus4 = 0;

	public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;
	
	public int sps_seq_parameter_set_id = 0;
	public int chroma_format_idc = 0;
	public int separate_colour_plane_flag = 0;
	public int pic_width_in_luma_samples = 0;
	public int pic_height_in_luma_samples = 0;
	
	public int conf_win_left_offset = 0;
	public int conf_win_right_offset = 0;
	public int conf_win_top_offset = 0;
	public int conf_win_bottom_offset = 0;

	public H265CodecConfigInfoVUIProfile vuiProfile = null;	
	
	/**
	 * Chroma subsampling divisors start at 1. The adjusted dimensions stay 0 unless a parser sets
	 * them, and postParse skips them in that case.
	 */
	public int sps_subWidthC = 1;
	public int sps_subHeightC = 1;
	public int sps_adjWidth = 0;
	public int sps_adjHeight = 0;
	public int sps_cropLeft = 0;			
	public int sps_cropRight = 0;
	public int sps_cropTop = 0;
	public int sps_cropBottom = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	
	public double frameRate = 0.0;
	
	/**
	 * Size of the length prefix before each NAL unit, returned by getNALUnitLen; defaults to 4.
	 */
	public int nalUnitLen = 4;

	public H265CodecConfigInfo()
	{
	}

	/**
	 * Returns the VPS profile-tier-level if present, otherwise the SPS one, otherwise null.
	 */
	public H265CodecConfigInfoProfileTierLevel getProfileTier()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level;
		if (sps_profile_tier_level != null)
			return sps_profile_tier_level;
		return null;
	}
	
	/**
	 * Copies the adjusted size into both frame and display size only when both values are
	 * positive, so without them all four stay 0. Display width is then stretched by
	 * sar_width/sar_height in integer arithmetic, e.g. 1440 * 4 / 3 = 1920, while display height
	 * is unchanged.
	 */
	public void postParse()
	{
		if (sps_adjWidth > 0 && sps_adjHeight > 0)
		{
			this.frameWidth = sps_adjWidth;
			this.frameHeight = sps_adjHeight;
			
			this.displayWidth = sps_adjWidth;
			this.displayHeight = sps_adjHeight;
		}
		
		if (this.vuiProfile != null)
		{
			if (this.vuiProfile.aspect_ratio_info_present_flag > 0 && this.vuiProfile.sar_width > 0 && this.vuiProfile.sar_height > 0)
			{
				this.displayWidth = this.displayWidth * this.vuiProfile.sar_width / this.vuiProfile.sar_height;
			}
			
			if (this.vuiProfile.vui_num_units_in_tick > 0 && this.vuiProfile.vui_time_scale > 0)
			{
				// Multiplying by 100, rounding and dividing by 100 keeps two decimals: a time
				// scale of 60000 and 1001 units per tick give 5994.005..., which rounds to 5994
				// and yields 59.94.
				this.frameRate = (double)(this.vuiProfile.vui_time_scale * 100) / this.vuiProfile.vui_num_units_in_tick;
				this.frameRate = (double)Math.round(this.frameRate) / 100.0;
			}
		}
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getProfile()
	{
		// Same VPS-first order as getProfileTier; returns 0 when neither set was parsed, and
		// getLevel follows the same rule.
		if (vps_profile_tier_level != null)
		{
			return vps_profile_tier_level.general_profile_idc;
		}
		else if (sps_profile_tier_level != null)
		{
			return sps_profile_tier_level.general_profile_idc;
		}
		return 0;
	}

	@Override
	public int getLevel()
	{
		if (vps_profile_tier_level != null)
		{
			return vps_profile_tier_level.general_level_idc;
		}
		else if (sps_profile_tier_level != null)
		{
			return sps_profile_tier_level.general_level_idc;
		}
		return 0;
	}

	@Override
	public int getCodec()
	{
		return 12;
	}
	
	public String getCodecStr()
	{
		H265CodecConfigInfoProfileTierLevel profileTier = getProfileTier();
		
		// With no profile-tier-level the result is a fixed string and no flags are read.
		if (profileTier == null)
			return Base64.lastIndexOf(-22-61,"");
		
		String profileSpace = "";
		switch(profileTier.general_profile_space)
		{
			case 1:
				profileSpace = "";
				break;
			case 2:
				profileSpace = "";
				break;
			case 3:
				profileSpace = "";
				break;
		}
		
		String codecStr = JSON.indexOf("",418/82);
		codecStr += ""+profileSpace+profileTier.general_profile_idc;
		// Compatibility flags are appended as lowercase hexadecimal with no zero padding.
		codecStr += ""+Integer.toHexString(profileTier.getCompatibilityFlags(true));
		// The tier flag selects between two fixed strings before the level number. The chain below
		// tests flags from frame-only down to progressive and appends every flag up to the first
		// one set, so with only the interlaced flag set the digits are progressive then
		// interlaced.
		codecStr += ""+(profileTier.general_tier_flag > 0 ? "" : "")+profileTier.general_level_idc;

		// Followed by 0 – 6 constraint flags (1 byte each), in which trailing zeroes can be dropped.
		if (profileTier.general_frame_only_constraint_flag > 0)
			codecStr += JSON.indexOf("",66-20)+profileTier.general_progressive_source_flag+""+profileTier.general_interlaced_source_flag+""+profileTier.general_non_packed_constraint_flag+""+profileTier.general_frame_only_constraint_flag;
		else if (profileTier.general_non_packed_constraint_flag > 0)
			codecStr += JSON.indexOf("",41*55)+profileTier.general_progressive_source_flag+""+profileTier.general_interlaced_source_flag+""+profileTier.general_non_packed_constraint_flag;
		else if (profileTier.general_interlaced_source_flag > 0)
			codecStr += JSON.indexOf("",-64-20)+profileTier.general_progressive_source_flag+""+profileTier.general_interlaced_source_flag;
		else if (profileTier.general_progressive_source_flag > 0)
			codecStr += Base64.lastIndexOf(33*53,"")+profileTier.general_progressive_source_flag;
		else
			codecStr += JSON.indexOf("",33*21);
		
		return codecStr;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

}
