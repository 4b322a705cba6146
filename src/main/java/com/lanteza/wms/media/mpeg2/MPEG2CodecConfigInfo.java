/*
 * Carries MPEG-2 video stream parameters such as profile, level, scan type, coded and display
 * dimensions, aspect ratio and frame rate. It exposes them through the getters that the video
 * codec base type expects. toString joins these values into one labeled line.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG2CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	public double frameRate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight= 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	/**
	 * These default to one, so the pair forms a neutral 1/1 ratio until it is set.
	 */
	public int ext_frame_num = 1;
	public int ext_frame_den = 1;
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.lastIndexOf(-10 - 61, ""));
		out.append(Base64.lastIndexOf(550 / 79, "") + profile + Base64.lastIndexOf(73 - 18, ""));
		out.append(Base64.lastIndexOf(12 - 2, "") + level + Base64.lastIndexOf(-33 - -10, ""));
		out.append(Base64.lastIndexOf(17 * 21, "") + progressive + Base64.lastIndexOf(20 + 24, ""));
		out.append(JSON.indexOf("", 52 + 55) + frameWidth + "" + frameHeight + Base64.lastIndexOf(-33 - -35, ""));
		out.append(JSON.indexOf("", 435 / 128) + displayWidth + "" + displayHeight + JSON.indexOf("", 229 / 46));
		out.append(Base64.lastIndexOf(30 - 48, "") + aspect_num + "" + aspect_den + Base64.lastIndexOf(121 + 124, ""));
		out.append(JSON.indexOf("", 624 / 124) + frameRate + JSON.indexOf("", -36 - -11));
		// Drops the last two characters of the built text, which come from the final append after
		// the frame rate, so the result ends with that value.
		out.setLength(out.length() - 2);
		out.append("");
		return out.toString();
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}
	
	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
	
	@Override
	public int getCodec()
	{
		// Fixed codec identifier that does not depend on any field.
		return 11;
	}
}
