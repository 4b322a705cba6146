/*
 * Holds one frame's pixel buffer and layout as public fields, with bean getters and setters over
 * the same fields. isValid is the check that a buffer and a positive size are present before the
 * frame is used.
 */
package com.lanteza.wms.transcoder.model;

/** A video frame passed to or from the native library: BGRA bytes (fourcc ARGB/BGRA), size, stride and where it is drawn. */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public int width = 0;
	public int height = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public long fourcc = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	/**
	 * Defaults to -1, outside the range of media times, until a caller stamps the frame; isValid
	 * does not look at it.
	 */
	public long timecode = -1;

	public boolean isValid()
	{
		// A null buffer or a width or height of 0 fails. Stride, fourcc and the destination
		// rectangle are not checked, so a frame with stride 0 still passes.
		return bytes != null && width > 0 && height > 0;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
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

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public long getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
