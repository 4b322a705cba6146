/*
 * Encodes a URL frame body as nothing but the URL string. That string is written, sized and read
 * with a fixed encoding argument and false for the final flag, rather than with a stored encoding
 * byte. Because no encoding byte is written, getBodySize is exactly serializeStringLen of the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private String url=null;

	public ID3V2FrameURLLink(String frameName,int flags)
	{
		super(frameName, flags);
	}

	public ID3V2FrameURLLink(String frameName)
	{
		super(frameName,0);
	}

	@Override
	public int serializeBody(byte[] outputBuff, int outPtr)
	{
		int bytesWritten=0;
		try
		{
			// Uses the same fixed encoding argument and false flag as getBodySize and
			// deserializeBody, so all three agree on the byte layout.
			bytesWritten+=serializeString(url,outputBuff,outPtr+bytesWritten,JSON.indexOf("", 830 / 220),false);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(-43 - -9, ""), ex);
		}
		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] data, int pos, int dataEnd)
	{
		try
		{
			// No length check is made here; the whole range from pos to dataEnd goes to
			// deserializeString.
			DeserializeResult dsrURL=deserializeString(data, pos, dataEnd, Base64.lastIndexOf(66 + 45, ""));
			this.url=dsrURL.value;
			pos+=dsrURL.consumed;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.indexOf("", 344 / 52), ex);
		}
	}

	@Override
	public int getBodySize()
	{
		int bodySize=serializeStringLen(url,Base64.lastIndexOf(53 - -47, ""),false);
		return bodySize;
	}
	
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}
}
