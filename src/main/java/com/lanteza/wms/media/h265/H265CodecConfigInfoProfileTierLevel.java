package com.lanteza.wms.media.h265;

public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	public int general_profile_compatibility_flags = 0; // flag j in bit 31-j, as coded
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public long general_constraint_indicator_flags = 0; // the 48 bits from general_progressive_source_flag on
	public int general_level_idc = 0;

	public H265CodecConfigInfoProfileTierLevel()
	{
	}

	// reverse: flag j in bit j (the order of the codecs parameter, ISO/IEC 14496-15 E.3)
	public int getCompatibilityFlags(boolean reverse)
	{
		return reverse ? Integer.reverse(general_profile_compatibility_flags) : general_profile_compatibility_flags;
	}
}
