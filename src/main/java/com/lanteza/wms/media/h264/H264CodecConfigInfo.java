/*
 * Holds H.264 sequence values (profile, level, chroma format, bit depths, cropping, sample aspect
 * ratio and timing) along with frame size, display size and frame rate. It reports them through
 * the CodecConfigInfoVideoBase getters. The fields are public and nothing here keeps them
 * consistent with each other. toString names the profile and level through H264Utils.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	/**
	 * The defaults match a sequence that omits these fields: 4:2:0 chroma (1), 8-bit samples and
	 * frame-only coding.
	 */
	public int chromaFormatIDC = 1;
	public int bitDepthLuma = 8;
	public int bitDepthChroma = 8;
	public int picOrderCntType = 0;
	public int maxRefFrames = 0;
	public boolean frameMbsOnly = true;
	public int cropLeft = 0;
	public int cropRight = 0;
	public int cropTop = 0;
	public int cropBottom = 0;
	public int sarWidth = 0;
	public int sarHeight = 0;
	public int numUnitsInTick = 0;
	public int timeScale = 0;
	public boolean fixedFrameRate = false;

	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;

	/**
	 * Number of bytes in each NAL unit length prefix; 4 unless set.
	 */
	public int nalUnitLen = 4;

	public H264CodecConfigInfo()
	{
	}

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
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
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getCodec()
	{
		// 7 is the FLV video codec id for AVC.
		return 7;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	@Override
	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + width + "x" + height
				+ " displaySize:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + " nalUnitLen:" + nalUnitLen + "}";
	}
}
