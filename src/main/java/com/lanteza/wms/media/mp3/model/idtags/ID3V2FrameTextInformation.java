/*
 * Encodes a text frame body as one encoding byte followed by a single string, written by the base
 * class's serializeString with the stored encoding. getBodySize adds 1 to serializeStringLen for
 * the same string, encoding and flag, so callers can size the buffer before serializeBody.
 * deserializeBody reads the encoding byte first and then the string in that encoding.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	/**
	 * Defaults to 3. It is written as the first body byte and used both to size and to write the
	 * value, so changing it can change getBodySize.
	 */
	private int textEncoding=0x03;
	private String value=null;

	public ID3V2FrameTextInformation(String frameName,int flags)
	{
		super(frameName, flags);
	}

	public ID3V2FrameTextInformation(String frameName)
	{
		super(frameName,0);
	}

	@Override
	public int serializeBody(byte[] outputBuff, int outPtr)
	{
		int bytesWritten=0;
		try
		{
			outputBuff[outPtr+bytesWritten]=(byte)(textEncoding & 0xFF);
			bytesWritten+=1;

			bytesWritten+=serializeString(value,outputBuff,outPtr+bytesWritten, textEncoding, true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(-57 - -29, ""), ex);
		}
		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] data, int pos, int dataEnd)
	{
		try
		{
			// Needs at least two bytes; a body holding only the encoding byte leaves both fields
			// unchanged.
			if (pos+1 < dataEnd)
			{
				textEncoding=(int)(data[pos] & 0xFF);
				pos+=1;
				DeserializeResult dsrValue=deserializeString(data, pos, dataEnd, textEncoding);
				this.value=dsrValue.value;
				pos+=dsrValue.consumed;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(178 / 35, ""), ex);
		}
	}

	@Override
	public int getBodySize()
	{
		int bodySize=1+serializeStringLen(value,textEncoding,true);
		return bodySize;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}
