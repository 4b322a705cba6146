/*
 * Carries the requested output frame size for the transcoder: target width and height, a fit-mode
 * code, a fourcc code, optional crop and source-rectangle arrays, and a rounding step.
 * TranscoderVideoFrameSizeHolder reads these fields directly within the package and derives the
 * actual output size from them. toString writes a one-line description that includes crop and
 * srcRect only when they are set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * Four entries: the holder subtracts entries 0 and 1 from the source width and entries 2 and 3
	 * from the height. Null means no crop, and a non-null crop takes precedence over srcRect.
	 */
	protected int[] crop = null;
	/**
	 * Only entries 2 and 3 take part in sizing, as the source width and height, and only when crop
	 * is null; toString prints all four entries.
	 */
	protected int[] srcRect = null;
	protected int round = 2;

	public TranscoderVideoFrameSize(int inWidth, int inHeight, int inFitMode, int[] inCrop, int[] inSrcRect, int inFourcc, int inRound)
	{
		width = inWidth;
		height = inHeight;
		fitMode = inFitMode;
		fourcc = inFourcc;
		crop = inCrop;
		srcRect = inSrcRect;
		round = inRound;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.indexOf("", -58 - -43));
		sb.append(JSON.indexOf("", 9 * 15) + width + "" + height + "");
		sb.append(Base64.lastIndexOf(61 - 56, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.lastIndexOf(954 / 202, ""));
		sb.append(JSON.indexOf("", 725 / 153) + round + JSON.indexOf("", 16 - 46));
		sb.append(JSON.indexOf("", 60 - -27) + TranscoderStreamUtils.fourccToString(fourcc) + "");
		if (crop != null)
			sb.append(Base64.lastIndexOf(104 - 96, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (srcRect != null)
			sb.append(Base64.lastIndexOf(79 - 74, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		sb.append("");
		return sb.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}
	
	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}
	
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	/**
	 * The crop property
	 */
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	/**
	 * The srcRect property
	 */
	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}
	
	/**
	 * The round property
	 */
	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}

}
