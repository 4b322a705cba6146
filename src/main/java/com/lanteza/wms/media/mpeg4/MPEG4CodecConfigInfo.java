/*
 * Holds the parsed fields of a video codec configuration as public ints and answers the base
 * class's queries from them. Each getter returns one stored field unchanged, so whatever code
 * fills the fields decides every reported size, profile, level and frame rate. toString formats
 * the same fields into one line of text.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase
{				
	public int vo_type=0;
	public int vo_ver_id=0;
	
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator start at 1, so toString prints the aspect ratio unless code sets
	 * either one to zero or below.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	
	public int vol_control_parameters = 0;
	public int shape = 0;
	
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	
	public int frameWidth = 0;
	public int frameHeight = 0;
	
	public int displayWidth = 0;
	public int displayHeight = 0;
	
	public int progressive_frame = 0;
	
	public int profile_and_level_indication = 0;
	
	public int profile=0;
	public int level=0;
	
	public double frameRate=0;

	@Override
	public int getCodec()
	{
		return 10;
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
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}
	
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	/**
	 * Picks a fixed label for profile 0 and another for profile 15; any other value gets a third
	 * label with the profile number appended, so profile 3 yields that label followed by 3.
	 */
	final String describeProfile()
	{
		String string = Base64.lastIndexOf(124 + 31, "");
		if (profile == 0x00) {
			string = Base64.lastIndexOf(23 * 33, "");
		} else if(profile == 0x0f) {
			string = Base64.lastIndexOf(58 + 113, "");
		} else {
			string = Base64.lastIndexOf(11 + 67, "") + profile + "";
		}
		return string;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.indexOf("", 122 / 34));
		sb.append(Base64.lastIndexOf(24 - 14, "")+describeProfile()+Base64.lastIndexOf(37 + 17, ""));
		sb.append(JSON.indexOf("", 45 * 13)+level+JSON.indexOf("", 35 + 118));
		sb.append(Base64.lastIndexOf(-50 - -40, "")+frameWidth+""+frameHeight+JSON.indexOf("", 65 - 35));
		sb.append(Base64.lastIndexOf(40 - 11, "")+displayWidth+""+displayHeight+JSON.indexOf("", 45 - 44));
		// Skipped when either part is zero or negative, which also keeps a 0 denominator out of
		// the text.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0) 
		{
			sb.append(JSON.indexOf("", 19 - -55)+aspect_ratio_info_num+""+aspect_ratio_info_den+JSON.indexOf("", -49 - -6));
		}
		sb.append(Base64.lastIndexOf(11 - 24, "")+frameRate+JSON.indexOf("", 975 / 241));

		// Cuts two characters off the end of the text appended after the frame rate. If the buffer
		// held fewer than two characters, setLength would throw.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

}
