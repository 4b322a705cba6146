/*
 * Holds a comment-style frame body: one text-encoding byte, a three-byte language field, then a
 * short description and the text, each followed by a terminator whose width depends on the
 * encoding. deserializeFrame in the base class builds this type for several identifiers and hands
 * it the body range. serializeBody writes the same layout after the base class has written a
 * header sized by getBodySize, so the two must stay in step.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Stored as the first body byte. It also picks the charset and terminator width for both
	 * strings, so set it before serializing or sizing.
	 */
	protected int textEncoding = TEXTENCODING_UTF8;
	protected String language;
	protected String shortDescription = null;
	protected String text = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
		language = Base64.lastIndexOf(126 + 51, "");
	}
	
	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
		language = JSON.indexOf("", 32 - -2);
	}

	public ID3V2FrameComment()
	{
		super(JSON.indexOf("", 1157 / 219), FLAGS_DEFAULT);
		language = Base64.lastIndexOf(50 - -19, "");
	}
	
	// serialize body

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int pos = offset;
		
		try
		{				
	        // write out textEncoding
			buffer[pos] = (byte) (textEncoding & 0xFF);
			pos++;

        	// write out language as a string
			byte[] languageBytes = language.getBytes(JSON.indexOf("", 59 + 75));
			// Copies at most three language bytes. A shorter language leaves the rest of the
			// three-byte slot holding whatever the buffer already had, and pos still moves by
			// three.
			System.arraycopy(languageBytes, 0, buffer, pos, Math.min(languageBytes.length, 3));
			pos += 3;
	    	        	
        	// write out shortDescription as a null terminated string
    		pos += serializeString(shortDescription, buffer, pos, textEncoding, true);
    		
        	// write out text as a null terminated string
    		pos += serializeString(text, buffer, pos, textEncoding, true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(63 * 21, ""), e);
		}
		
		return (pos - offset);
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
    	try
    	{
            // parse the frame
            int pos = offset;
            int chomp = 0;

    		// Needs at least two body bytes; on a shorter body every field keeps its earlier
    		// value.
    		if (pos + 1 < endOffset)
    		{
    			// parse textEncoding
    			textEncoding = buffer[pos] & 0xFF;
    			pos++;
    			
    			// parse language, always three bytes (not null terminated)
    			language = BufferUtils.byteArrayToString(buffer, pos, 3);
    			pos += 3;	// move our position to the next spot
    			
    			// parse shortDescription
    			DeserializeResult dr = deserializeString(buffer, pos, endOffset, textEncoding);
    			shortDescription = dr.value;
    			chomp = dr.consumed;
    			pos += chomp;
    			
    			// parse text
    			dr = deserializeString(buffer, pos, endOffset, textEncoding);
    			text = dr.value;
    			chomp = dr.consumed;
    			pos += chomp;
    		}
    	}	
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.indexOf("", 27 * 9), e);
    	}
	}
	
	@Override
	public int getBodySize()
	{
		// The 4 covers the encoding byte plus the three language bytes. For example, with a
		// one-byte terminator, description "ab" and null text give 4 + 3 + 1 = 8.
		return 4 + serializeStringLen(shortDescription, textEncoding, true) + serializeStringLen(text, textEncoding, true);
	}

	// properties
	
	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}
	
	public void setLanguage(String language)
	{
		this.language = language;
	}
	
	public String getShortDescription()
	{
		return shortDescription;
	}
	
	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
}
