/*
 * Adds the video-specific fields of a visual sample entry on top of the shared sample-entry fields
 * in the base class. getSize, parse and buildBytes all assume a fixed 66-byte block right after
 * the base bytes, in the same field order, so a change to one must be mirrored in the others.
 * getBytes returns the base's bytes unchanged when the base reports them as pre-formatted, and
 * otherwise builds the full entry.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static String ENCODER_NAME = JSON.indexOf("", 2209);

	/**
	 * -1 marks a size not yet set; the H.264 subclass fills it from the decoded codec config.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;

	private int vendorName = 0;
	private int temporalQuality = 0;
	private int spatialQuality = 0;
	/**
	 * 16.16 fixed point: 72<<16 = 0x00480000, i.e. 72.0.
	 */
	private int horizontalRes = (72<<16);			//72dpi
	private int verticalRes = (72<<16);				//72dpi
	
	private short frameCount = 1;
	private short depth = 24;
	
	private short colorTableId = -1;				//ffff
	
	/**
	 * 4 vendor + 4 temporal + 4 spatial + 2 width + 2 height + 4 + 4 resolution + 4 data size + 2
	 * frame count + 32 name slot + 2 depth + 2 color table = 66.
	 */
	private static int extraSize = 66;

	private String encoderName = ENCODER_NAME;
	private int dataSize = 0;
	
	private byte[] extraBytes = null;

	public QTWriterTrackCodecConfigVideo()
	{
		super();
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVendorName()
	{
		return vendorName;
	}

	public void setVendorName(int vendorName)
	{
		this.vendorName = vendorName;
	}

	public int getTemporalQuality()
	{
		return temporalQuality;
	}

	public void setTemporalQuality(int temporalQuality)
	{
		this.temporalQuality = temporalQuality;
	}

	public int getSpatialQuality()
	{
		return spatialQuality;
	}

	public void setSpatialQuality(int spatialQuality)
	{
		this.spatialQuality = spatialQuality;
	}

	public int getHorizontalRes()
	{
		return horizontalRes;
	}

	public void setHorizontalRes(int horizontalRes)
	{
		this.horizontalRes = horizontalRes;
	}

	public int getVerticalRes()
	{
		return verticalRes;
	}

	public void setVerticalRes(int verticalRes)
	{
		this.verticalRes = verticalRes;
	}

	public short getFrameCount()
	{
		return frameCount;
	}

	public void setFrameCount(short frameCount)
	{
		this.frameCount = frameCount;
	}

	public short getDepth()
	{
		return depth;
	}

	public void setDepth(short depth)
	{
		this.depth = depth;
	}

	public short getColorTableId()
	{
		return colorTableId;
	}

	public void setColorTableId(short colorTableId)
	{
		this.colorTableId =colorTableId;
	}
	
	@Override
	public byte[] getBytes()
	{
		byte[] retVal = null;
		
		if (super.isPreFormatted())
			retVal = super.getBytes();
		else
			retVal = buildBytes();
		
		return retVal;
	}
	
	@Override
	public int getSize()
	{
		return super.getSize()+extraSize;
	}
	
	/**
	 * Every video field, including dataSize and encoderName, must match before the base comparison
	 * runs.
	 */
	@Override
	public boolean equals(Object object)
	{
		boolean retVal = false;
		
		if (object instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo o = (QTWriterTrackCodecConfigVideo)object;

			if (this.videoHeight == o.videoHeight && this.videoWidth == o.videoWidth &&
				this.vendorName == o.vendorName && this.temporalQuality == o.temporalQuality &&
				this.spatialQuality == o.spatialQuality && this.horizontalRes == o.horizontalRes &&
				this.verticalRes == o.verticalRes && this.frameCount == o.frameCount &&
				this.depth == o.depth && this.colorTableId == o.colorTableId &&
				this.dataSize == o.dataSize && this.encoderName.equals(o.encoderName))
			{
				retVal = super.equals(object);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Returns the offset just past the 66-byte block, or the base's non-positive result unchanged.
	 */
	@Override
	public int parse(byte[] data)
	{
		int retVal = super.parse(data);
		if (retVal>0)
		{
			int offset = retVal;
			vendorName = BufferUtils.byteArrayToInt(data, offset); offset+=4;
			temporalQuality = BufferUtils.byteArrayToInt(data, offset); offset+=4;
			spatialQuality = BufferUtils.byteArrayToInt(data, offset); offset+=4;
			videoWidth = BufferUtils.byteArrayToShort(data, offset); offset+=2;
			videoHeight = BufferUtils.byteArrayToShort(data, offset); offset+=2;
			horizontalRes = BufferUtils.byteArrayToInt(data, offset); offset+=4;
			verticalRes = BufferUtils.byteArrayToInt(data, offset); offset+=4;
			dataSize = BufferUtils.byteArrayToInt(data, offset); offset+=4;
			frameCount = (short)BufferUtils.byteArrayToShort(data, offset); offset+=2;
			
			// The encoder name lives in a 32-byte slot: a length byte followed by 31 bytes, read
			// as stringLen characters. The offset always advances by the full 31 bytes, whatever
			// the length.
			int stringLen = data[offset];offset++;
			encoderName = BufferUtils.byteArrayToString(data, offset, stringLen); offset+=31;
			
			depth = (short)BufferUtils.byteArrayToShort(data, offset); offset+=2;
			colorTableId = (short)BufferUtils.byteArrayToShort(data, offset); offset+=2;
			
			retVal = offset;
		}
		
		return retVal;
	}

	/**
	 * Copies the base bytes first, then writes the video block in the order parse reads it.
	 */
	private final byte[] buildBytes()
	{
		byte[] retVal = new byte[getSize()];
		int offset = 0;
		
		System.arraycopy(super.getBytes(), 0, retVal, offset, super.getSize());
		offset+=super.getSize();
		
		BufferUtils.intToByteArray(vendorName, retVal, offset, 4); offset+=4;
		BufferUtils.intToByteArray(temporalQuality, retVal, offset, 4); offset+=4;
		BufferUtils.intToByteArray(spatialQuality, retVal, offset, 4); offset+=4;
		
		BufferUtils.intToByteArray(videoWidth, retVal, offset, 2); offset+=2;
		BufferUtils.intToByteArray(videoHeight, retVal, offset, 2); offset+=2;
		BufferUtils.intToByteArray(horizontalRes, retVal, offset, 4); offset+=4;
		BufferUtils.intToByteArray(verticalRes, retVal, offset, 4); offset+=4;
		
		// The data size slot is written as 0 here, whatever dataSize holds.
		BufferUtils.intToByteArray(0, retVal, offset, 4); offset+=4;
		BufferUtils.intToByteArray(frameCount, retVal, offset, 2); offset+=2;

		retVal[offset] = (byte)encoderName.length(); offset++;
		// The name bytes fill the 31-byte slot from its start, and the offset still moves by 31 so
		// that depth lands at a fixed position.
		System.arraycopy(encoderName.getBytes(), 0, retVal, offset, encoderName.length()); offset+=31;
		
		BufferUtils.intToByteArray(depth, retVal, offset, 2); offset+=2;
		// The color table slot is written as 0xffff rather than taken from colorTableId.
		BufferUtils.intToByteArray(0xffff, retVal, offset, 2); offset+=2;
		
		return retVal;
	}

}
