/*
 * Reads and writes a fixed eight-byte frame body: a three-byte buffer size, one flag byte and a
 * four-byte offset, in that order, with BufferUtils handling the multi-byte fields. getBodySize
 * returns 8 whatever the field values, matching what serializeBody writes. The defaults of 10000,
 * 0 and 0 are what gets serialized unless a setter or deserializeBody replaces them.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Serialized in three bytes, so it must fit in 24 bits to come back unchanged after a round
	 * trip.
	 */
	private int bufferSize=10000;
	private byte embeddedFlag=0;
	private long offsetToNextTag=0;

	public ID3V2FrameRecommendedBufferSize(String frameName,int flags)
	{
		super(frameName, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		// Uses a fixed frame name and zero flags.
		super(JSON.indexOf("", 752 / 235), 0);
	}

	@Override
	public int serializeBody(byte[] outputBuff, int outPtr)
	{
		int bytesWritten=0;
		try
		{
			BufferUtils.intToByteArray(bufferSize, outputBuff, outPtr+bytesWritten, 3);
			bytesWritten+=3;
			outputBuff[outPtr+bytesWritten]=(byte)(embeddedFlag & 0xFF);
			bytesWritten+=1;
			BufferUtils.longToByteArray(offsetToNextTag, outputBuff, outPtr+bytesWritten, 4);
			bytesWritten+=4;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(53 - 30, ""), ex);
		}
		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] data, int pos, int dataEnd)
	{
		try
		{
			// Each field is read only if enough bytes remain, so a truncated body keeps the
			// current values for the missing trailing fields. For example, a 4-byte body sets
			// bufferSize and embeddedFlag but not the offset, and a 3-byte body sets nothing.
			if (pos+3 < dataEnd)
			{
				bufferSize=BufferUtils.byteArrayToInt(data, pos, 3);
				pos+=3;
				
				if (pos+1 <= dataEnd)
				{
					embeddedFlag=(byte)(data[pos] & 0xFF);
					pos+=1;
					
					if (pos+4 <= dataEnd)
					{
						offsetToNextTag=BufferUtils.byteArrayToLong(data, pos, 4);
						pos+=4;
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(19 + 5, ""), ex);
		}
	}

	@Override
	public int getBodySize()
	{
		return 8;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}
	
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}
	
	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}
	
	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}
	
	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}
	
	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
