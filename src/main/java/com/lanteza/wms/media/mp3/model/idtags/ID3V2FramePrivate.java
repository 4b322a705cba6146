/*
 * Holds a private frame body: a null-terminated owner identifier followed by raw data that runs to
 * the end of the body. serializeBody and getBodySize use the same two parts, so the size the base
 * class writes in the header matches the bytes written.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FramePrivate()
	{
		super(JSON.indexOf("", 82 - 80), FLAGS_DEFAULT);
	}
		
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int pos = offset;
		
		try
		{			
        	// write out unique owner identifier
    		pos += serializeString(ownerIdentifier, buffer, pos, Base64.lastIndexOf(126 + 43, ""), true);

        	// write out data directly
        	if (data != null)
        	{
        		System.arraycopy(data, 0, buffer, pos, data.length);
        		pos += data.length;
        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.indexOf("", 59 * 37), e);
		}
		
		return (pos - offset);
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{			
			int pos = offset;
			int chomp = 0;
			
	        int count;

	        // parse unique owner identifier
	    	DeserializeResult dr = deserializeString(buffer, pos, endOffset, Base64.lastIndexOf(99 - 1, ""));
	    	ownerIdentifier = dr.value;
	    	chomp = dr.consumed;
	    	pos += chomp;    

	    	// parse the remaining data
	    	count = endOffset - pos;
	    	// When no bytes follow the identifier, data is not cleared and keeps any earlier
	    	// value.
	    	if (count > 0)
	    	{
	        	data = new byte[count];
	        	System.arraycopy(buffer, pos, data, 0, count);
	        	pos += count;
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.indexOf("", 49 * 25), e);
		}
	}
	
	@Override
	public int getBodySize()
	{
		// Null data adds zero, matching serializeBody, which skips the copy.
		return serializeStringLen(ownerIdentifier, Base64.lastIndexOf(78 + 53, ""), true) + (data == null ? 0 : data.length);
	}

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

}
