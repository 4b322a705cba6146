/*
 * Holds the aspect ratio and timing fields that H265Utils.decodeVUI reads; each stays 0 when its
 * present flag is clear.
 */
package com.lanteza.wms.media.h265;

public class H265CodecConfigInfoVUIProfile
{
	public int aspect_ratio_info_present_flag = 0;
	public int aspect_ratio_idc = 0;
	public int sar_width = 0;
	public int sar_height = 0;
	public int vui_timing_info_present_flag = 0;
	public int vui_num_units_in_tick = 0;
	public int vui_time_scale = 0;

	public H265CodecConfigInfoVUIProfile()
	{
	}
}
