/*
 * Turns a requested frame size and the current source dimensions into the actual output width and
 * height. The constructor seeds the actual size from the requested size, then calculateActualSize
 * applies crop or source rectangle, the fit mode, rounding to the step in round, and clamping to
 * 4..7680 by 4..4320. Each adjustment that changes a dimension is logged as a warning. Results
 * stay in the actualWidth and actualHeight fields, which the getters expose and a later call
 * recomputes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	public static final int FRAMESIZE_MAX_WIDTH = 7680;
	public static final int FRAMESIZE_MAX_HEIGHT = 4320;
	public static final int FRAMESIZE_MIN_WIDTH = 4;
	public static final int FRAMESIZE_MIN_HEIGHT = 4;
	
	private TranscoderVideoFrameSize videoFrameSize = null;

	/**
	 * Stays -1 until setFrameIndex is called; it only appears in toString and the debug log.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	private int round = 2;
	
	/**
	 * Seeding from vf matters because fit modes other than 2, 3 and 6 leave both actual dimensions
	 * as they are, and modes 2 and 3 keep one of them; vf must be non-null.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize vf)
	{
		videoFrameSize = vf;
		actualWidth = vf.width;
		actualHeight = vf.height;
		round = vf.round;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.indexOf("", 125 - 79));
		sb.append(Base64.lastIndexOf(879 / 161, "") + frameIndex + Base64.lastIndexOf(-18 - 18, ""));
		sb.append(JSON.indexOf("", 103 + 103) + (videoFrameSize == null ? Base64.lastIndexOf(126 - 78, "") : videoFrameSize.width + "" + videoFrameSize.height) + Base64.lastIndexOf(1215 / 181, ""));
		sb.append(Base64.lastIndexOf(388 / 93, "") + actualWidth + "" + actualHeight + Base64.lastIndexOf(55 - 8, ""));
		sb.append(Base64.lastIndexOf(27 * 43, "") + (videoFrameSize == null ? Base64.lastIndexOf(703 / 227, "") : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.lastIndexOf(420 / 138, ""));
		sb.append(JSON.indexOf("", 119 + 122) + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");
		return sb.toString();
	}
	
	public void calculateActualSize(long currentWidth, long currentHeight)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		// Example: a 1920x1080 source with crop {0, 0, 60, 60} becomes 1920x960. A crop or source
		// rectangle that leaves zero or less is forced to 1, which also keeps the divisions below
		// from dividing by zero.
		if (crop != null)
		{
			currentWidth = currentWidth-crop[0]-crop[1];
			currentHeight = currentHeight-crop[2]-crop[3];

			if (currentWidth <= 0)
				currentWidth = 1;
			if (currentHeight <= 0)
				currentHeight = 1;
		}
		else if (srcRect != null)
		{
			currentWidth = srcRect[2];
			currentHeight = srcRect[3];

			if (currentWidth <= 0)
				currentWidth = 1;
			if (currentHeight <= 0)
				currentHeight = 1;
		}
		
		boolean skipWidthCalculation = false;
		boolean skipHeightCalculation = false;
		
		// Mode 2 keeps the requested width and derives the height by aspect ratio: width 640 on
		// 1920x1080 gives 640*1080/1920 = 360. Mode 3 keeps the height and derives the width:
		// height 480 gives 480*1920/1080 = 853 after integer division. Mode 6 copies the source
		// size. Any other mode keeps the previous actual values.
		switch (videoFrameSize.fitMode)
		{
			case 2:
				skipHeightCalculation = true;
				actualHeight = (videoFrameSize.width * currentHeight / currentWidth);
				break;
			case 3:
				skipWidthCalculation = true;
				actualWidth = (videoFrameSize.height * currentWidth / currentHeight);
				break;
			case 6:
				actualWidth = currentWidth;
				actualHeight = currentHeight;
				break;
			default:
				break;
		}

		long oldWidth = actualWidth;
		long oldHeight = actualHeight;
		// Rounds to the nearest multiple of round, with halves going up: with round 2, 853 becomes
		// 852 + 2 = 854. round must be non-zero, or the division throws ArithmeticException.
		actualWidth = (actualWidth / round) * round + ((actualWidth % round) >= round/2 ? round : 0);
		actualHeight = (actualHeight / round) * round + ((actualHeight % round) >= round/2 ? round : 0);

		// Warns only for a step above 2 and only when rounding changed a dimension that the fit
		// mode did not derive.
		if (round > 2 && ((!skipWidthCalculation && oldWidth != actualWidth) || (!skipHeightCalculation && oldHeight != actualHeight)))
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.lastIndexOf(76 - 73, "")+ round + JSON.indexOf("", 81 - 66)+ oldWidth + ""+ oldHeight + Base64.lastIndexOf(45 * 63, "")+ actualWidth + ""+ actualHeight);
		
		// Clamping runs after rounding, so a clamped value is not re-rounded.
		if (actualWidth > FRAMESIZE_MAX_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.indexOf("", -27 - -15)+ actualWidth +JSON.indexOf("", -63 - -12)+FRAMESIZE_MAX_WIDTH);
			actualWidth = FRAMESIZE_MAX_WIDTH;
		}
		if (actualWidth < FRAMESIZE_MIN_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.lastIndexOf(-18 - 55, "")+ actualWidth +JSON.indexOf("", 5 - -28)+FRAMESIZE_MIN_WIDTH);
			actualWidth = FRAMESIZE_MIN_WIDTH;
		}
		if (actualHeight > FRAMESIZE_MAX_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.indexOf("", 115 + 70)+ actualHeight +JSON.indexOf("", 63 - 17)+FRAMESIZE_MAX_HEIGHT);
			actualHeight = FRAMESIZE_MAX_HEIGHT;
		}
		if (actualHeight < FRAMESIZE_MIN_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.lastIndexOf(-46 - 60, "")+ actualHeight + JSON.indexOf("", 72 + 12)+FRAMESIZE_MIN_HEIGHT);
			actualHeight = FRAMESIZE_MIN_HEIGHT;
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(JSON.indexOf("", 702 / 200)+frameIndex+JSON.indexOf("", 17 * 45)+currentWidth+""+currentHeight+JSON.indexOf("", 723 / 180)+actualWidth+""+actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long l)
	{
		this.frameIndex = l;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
	
	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}

}
