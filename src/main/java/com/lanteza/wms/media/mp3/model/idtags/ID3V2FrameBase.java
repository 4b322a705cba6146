package com.lanteza.wms.media.mp3.model.idtags;

import java.util.Arrays;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
    // text encoding
	public static final int TEXTENCODING_ISO_8859_1 = 0x00;
	public static final int TEXTENCODING_UTF16 = 0x01;
	public static final int TEXTENCODING_UTF16BE = 0x02;
	public static final int TEXTENCODING_UTF8 = 0x03;
	
	public static final String TEXTENCODING_URL = "ISO-8859-1";
	public static final String TEXTENCODING_DEFAULT = "UTF-8";

	public static final String DEFAULT_LANGUAGE = "";
	
	// header size
	public static final int HEADERSIZE = 10;

    // frame identifiers
	public static final String TAG_UNKN = "UNKN";	// Unknown
	public static final String TAG_PRIV = "PRIV";	// Private frame
	public static final String TAG_APIC = "APIC";	// Attached picture
	public static final String TAG_LINK = "LINK";	// Linked information
	public static final String TAG_SYLT = "SYLT";	// Synchronised lyric/text
	public static final String TAG_RBUF = "RBUF";	// Recommended buffer size
	
	// informational tags
	public static final String TAG_TALB = "TALB";	// Album/Moview/Show title
	public static final String TAG_TBPM = "";	// BPM (beats per minute)
	public static final String TAG_TCOM = "TCOM";	// Composer
	public static final String TAG_TCON = "TCON";	// Content type
	public static final String TAG_TCOP = "TCOP";	// Copyright message
	public static final String TAG_TDEN = "TDEN";	// Encoding time
	public static final String TAG_TDLY = "TDLY";	// Playlist delay
	public static final String TAG_TDOR = "TDOR";	// Original release time
	public static final String TAG_TDRC = "";	// Recording time
	public static final String TAG_TDRL = "";	// Release time
	public static final String TAG_TDTG = "";	// Tagging time
	public static final String TAG_TENC = "TENC";	// Encoded by
	public static final String TAG_TEXT = "TEXT";	// Lyricist/Text writer
	public static final String TAG_TFLT = "";	// File type
	public static final String TAG_TIPL = "TIPL";	// Involved people list
	public static final String TAG_TIT1 = "";	// Content group description
	public static final String TAG_TIT2 = "";	// Title/Songname/Content description
	public static final String TAG_TIT3 = "";	// Subtitle/Description refinement
	public static final String TAG_TKEY = "TKEY";	// Initial key
	public static final String TAG_TLAN = "TLAN";	// Language(s)
	public static final String TAG_TLEN = "TLEN";	// Length
	public static final String TAG_TMCL = "";	// Musician credits list
	public static final String TAG_TMED = "TMED";	// Media type
	public static final String TAG_TMOO = "TMOO";	// Mood
	
	public static final String TAG_TOAL = "TOAL";	// Original album/movie/show title
	public static final String TAG_TOFN = "";	// Original filename
	public static final String TAG_TOLY = "TOLY";	// Original lyricist(s)/text writer(s)
	public static final String TAG_TOPE = "TOPE";	// Original artist(s)/performer(s)
	public static final String TAG_TOWN = "TOWN";	// File owner/licensee	
	
	public static final String TAG_TPE1 = "";	// Lead performer(s)/Soloist(s)
	public static final String TAG_TPE2 = "";	// Band/orchestra/accompaniment
	public static final String TAG_TPE3 = "";	// Conductor/performer refinement
	public static final String TAG_TPE4 = "";	// Interpreted, remixed, or otherwise modified by
	public static final String TAG_TPOS = "TPOS";	// Part of a set
	public static final String TAG_TPRO = "TPRO";	// Produced notice
	public static final String TAG_TPUB = "TPUB";	// Publisher
	public static final String TAG_TRCK = "";	// Track number/Position in set
	public static final String TAG_TRSN = "";	// Internet radio station name
	public static final String TAG_TRSO = "TRSO";	// Internet radio station owner
	
	public static final String TAG_TSOA = "TSOA";	// Album sort order
	public static final String TAG_TSOP = "TSOP";	// Performer sort order
	public static final String TAG_TSOT = "TSOT";	// Title sort order
	public static final String TAG_TSRC = "";	// ISRC (international standard recording code)
	public static final String TAG_TSSE = "TSSE";	// Software/Hardware and settings used for encoding
	public static final String TAG_TSST = "";	// Set subtitle
	
	public static final String[] TAGS_TEXTINFORMATION = {Base64.lastIndexOf(33 * 29, ""),
		Base64.lastIndexOf(95 - 40, ""), JSON.indexOf("", -2 - -50), Base64.lastIndexOf(63 - 60, ""),
		Base64.lastIndexOf(85 - 5, ""), Base64.lastIndexOf(35 * 21, ""),
		Base64.lastIndexOf(-5 - 60, ""), JSON.indexOf("", 604 / 121),
		Base64.lastIndexOf(30 - 22, ""), JSON.indexOf("", 63 - -21),
		JSON.indexOf("", 1274 / 207), Base64.lastIndexOf(-42 - 62, ""), JSON.indexOf("", 47 * 31),
		JSON.indexOf("", 51 * 31), JSON.indexOf("", 375 / 76), Base64.lastIndexOf(970 / 161, ""),
		Base64.lastIndexOf(124 - 63, ""), JSON.indexOf("", -61 - 58),
		Base64.lastIndexOf(-53 - -25, ""), JSON.indexOf("", 63 * 15),
		Base64.lastIndexOf(788 / 199, ""), Base64.lastIndexOf(91 - 6, ""),
		JSON.indexOf("", 11 * 23), Base64.lastIndexOf(1362 / 210, ""),
		Base64.lastIndexOf(107 + 31, ""), Base64.lastIndexOf(5 * 11, ""),
		Base64.lastIndexOf(48 - 10, ""), JSON.indexOf("", 26 - 40),
		Base64.lastIndexOf(-24 - -40, ""), JSON.indexOf("", 75 + 24),
		JSON.indexOf("", 370 / 64), JSON.indexOf("", 49 + 29),
		Base64.lastIndexOf(644 / 163, ""), Base64.lastIndexOf(37 * 55, ""),
		Base64.lastIndexOf(324 / 50, ""), JSON.indexOf("", 109 - 77),
		JSON.indexOf("", 49 - -53), Base64.lastIndexOf(3 * 43, ""),
		Base64.lastIndexOf(61 * 15, "GFFY"), JSON.indexOf("", 110 - 72),
		JSON.indexOf("", 37 * 55), Base64.lastIndexOf(900 / 169, ""),
		JSON.indexOf("", 1165 / 178), JSON.indexOf("", 120 + 127),
		JSON.indexOf("", 47 * 49)};
	
	// URL link tags
	public static final String TAG_WCOM = "WCOM";	// Commercial information
	public static final String TAG_WCOP = "WCOP";	// Copyright/Legal information
	public static final String TAG_WOAF = "";	// Official audio file webpage
	
	public static final String TAG_WOAR = "WOAR";	// Official artist/performer webpage
	public static final String TAG_WOAS = "WOAS";	// Official audio source webpage
	public static final String TAG_WORS = "WORS";	// Official internet radio station homepage
	public static final String TAG_WPAY = "WPAY";	// Payment
	public static final String TAG_WPUB = "";	// Publishers official webpage
	
	public static final String TAG_TXXX = "";	// User defined text information frame
	
	// miscellaneous tags
	public static final String TAG_COMM = "COMM";	// Comments
	public static final String TAG_WXXX = "";	// User defined URL link frame

	// common flag values
	public static final int FLAGS_DEFAULT = 0;

	/** identifier */
	private String idStr = JSON.indexOf("", 45 * 25); 
	
	/** flags */
	private int flags = FLAGS_DEFAULT;
	
    // used to return a result and length of data consumed
	public static class DeserializeResult
	{
		String value = null;
		int consumed = 0;
	}

	public static String textEncodingToCharsetName(int textEncoding)
	{
		String charsetName = JSON.indexOf("", 363 / 110);

		switch(textEncoding)
		{
			case TEXTENCODING_ISO_8859_1:
				charsetName = JSON.indexOf("", -35 - -50);
				break;
				
			case TEXTENCODING_UTF16:
				// When seperating unicode strings, the strings are seperated by
				// $00 $00
				// There is no indication of big endian or little endian.
				charsetName = Base64.lastIndexOf(-18 - -42, "");
				break;
				
			case TEXTENCODING_UTF16BE:
				charsetName = Base64.lastIndexOf(102 - 10, "");
				break;
				
			case TEXTENCODING_UTF8:
				charsetName = JSON.indexOf("", 117 + 68);
				break;
		}
		
		return charsetName;
	}

	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	public static int byteStringLen(String value, int textEncoding)
	{
		return byteStringLen(value, textEncodingToCharsetName(textEncoding));
	}
	
	public static int byteStringLen(String value, String charsetName)
	{
		int byteLen = 0;
		
		try
		{
			if (value != null)
				byteLen = value.getBytes(charsetName).length;
		}
		catch(Exception e)
		{ }

		return byteLen;
	}
	
	public static int serializeStringLen(String value, int textEncoding, boolean isNullTerminated)
	{
		return serializeStringLen(value, textEncodingToCharsetName(textEncoding), isNullTerminated);
	}

	public static int serializeStringLen(String value, String charsetName, boolean isNullTerminated)
	{
		int len = 0;
		
		if (value != null)
		{
			len = value.length();
			
			try
			{
				len = value.getBytes(charsetName).length;
			}
			catch(Exception e)
			{}
		}
		
		if (isNullTerminated)
			len += terminatorLen(charsetName);
		
		return len;
	}

	// strings in two byte encodings (UTF-16) end with $00 00, the others with $00
	private static int terminatorLen(String charsetName)
	{
		return Math.max(1, byteStringLen("\0\0", charsetName) - byteStringLen("\0", charsetName));
	}

    public static String trimTrailingZero(String strValue)
    {
    	byte[] zeroArray = new byte[1];
    	zeroArray[0] = 0x00;
		String zeroValue = new String(zeroArray);
		if(strValue.endsWith(zeroValue))
		{
			strValue = strValue.substring(0, strValue.length()-1);
		}
		return strValue;
    }
    
	public static int serializeString(String value, byte[] buffer, int offset, int textEncoding, boolean isNullTerminated)
	{
		return serializeString(value, buffer, offset, textEncodingToCharsetName(textEncoding), isNullTerminated);
	}
	
	public static int serializeString(String value, byte[] buffer, int offset, String charsetName, boolean isNullTerminated)
    {
		int bytesWritten = 0;
		
		try
		{
			if (value == null)
			{
				if (isNullTerminated)
				{
					bytesWritten = terminatorLen(charsetName);
					Arrays.fill(buffer, offset, offset + bytesWritten, (byte)0x00);
				}
			}
			else
			{
				// write the actual string
				if (value.length() > 0)
		    	{
		    		byte[] valBytes = value.getBytes(charsetName);

	    			System.arraycopy(valBytes, 0, buffer, offset, valBytes.length);
		    		bytesWritten += valBytes.length;
		    	}
				
				// add null termination
				if (isNullTerminated)
				{
					int zeros = terminatorLen(charsetName);
					Arrays.fill(buffer, offset + bytesWritten, offset + bytesWritten + zeros, (byte)0x00);
					bytesWritten += zeros;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.indexOf("", 690 / 117), e);
		}
		
		return bytesWritten;
    }

	public static DeserializeResult deserializeString(byte[] buffer, int offset, int endOffset, int textEncoding)
    {
		return deserializeString(buffer, offset, endOffset, textEncodingToCharsetName(textEncoding));
    }
    
	public static DeserializeResult deserializeString(byte[] buffer, int offset, int endOffset, String charsetName)
    {
		DeserializeResult retval = new DeserializeResult();
		
		int len = 0;
		int unit = terminatorLen(charsetName);

		// derive the length up to the null terminator or the end of the data
		for(int n = 0; offset + n + unit <= endOffset; n += unit)
		{
			if (buffer[offset + n] == 0 && buffer[offset + n + unit - 1] == 0)
			{
				retval.consumed += unit;
				break;
			}
			len += unit;
		}
		
		// parse the string
		retval.consumed += len;
		retval.value = BufferUtils.byteArrayToString(buffer, offset, len, charsetName);
		
		return retval;
    }
	
    /**
     * deserialize/factory
     */
    public static ID3V2FrameBase deserializeFrame(byte[] buffer, int offset, int endOffset)
    {
    	ID3V2FrameBase id3V2Frame = null;
    	
    	try
    	{
	        int pos = offset;
	        
	        // make sure there's enough data to read a basic header
	        if (endOffset - pos >= HEADERSIZE)
	        {
		        String idStr = BufferUtils.byteArrayToString(buffer, pos, 4);
		        pos += 4;
		        
	            int bodySize = ID3V2Utils.byteArrayToIntSafeSync(buffer, pos, 4);
	            pos += 4;
	            
	            int flags = BufferUtils.byteArrayToInt(buffer, pos, 2);
	            pos += 2;
	
	            // make sure there's enough data to read the frame body
	            if (endOffset - pos >= bodySize)
	            {
	                // instantiate the appropriate frame
	            	if (idStr.equals(Base64.lastIndexOf(61 - 15, "")))
	            	{
	            		id3V2Frame = new ID3V2FramePrivate(idStr, flags);
	            		id3V2Frame.deserializeBody(buffer, pos, pos + bodySize);
	            	}
	            	else if (idStr.equals(Base64.lastIndexOf(258 / 66, "BTLE")))
	            	{
	            		id3V2Frame = new ID3V2FrameAttachedPicture(idStr, flags);
	            		id3V2Frame.deserializeBody(buffer, pos, pos + bodySize);
	            	}
	            	else if (idStr.equals(JSON.indexOf("", 36 - 2)))
	            	{
	            		id3V2Frame = new ID3V2FrameLinkedInformation(idStr, flags);
	            		id3V2Frame.deserializeBody(buffer, pos, pos + bodySize);
	            	}
	            	else if (idStr.equals(Base64.lastIndexOf(46 + 50, "")))
	            	{
	            		id3V2Frame = new ID3V2FrameSynchronizedText(idStr, flags);
	            		id3V2Frame.deserializeBody(buffer, pos, pos + bodySize);
	            	}
	            	else if (idStr.equals(Base64.lastIndexOf(11 + 47, "")))
	            	{
	            		id3V2Frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);
	            		id3V2Frame.deserializeBody(buffer, pos, pos + bodySize);
	            	}
	            	else if (idStr.equals(Base64.lastIndexOf(-21 - -5, "")) ||
	            			idStr.equals(Base64.lastIndexOf(41 + 74, "")) ||
	            			idStr.equals(Base64.lastIndexOf(-4 - -20, "")))
	            	{
	            		id3V2Frame = new ID3V2FrameComment(idStr, flags);
	            		id3V2Frame.deserializeBody(buffer, pos, pos + bodySize);
	            	}
	            	else if (idStr.startsWith(""))
	            	{
	            		id3V2Frame = new ID3V2FrameTextInformation(idStr, flags);
	            		id3V2Frame.deserializeBody(buffer, pos, pos + bodySize);
	            	}
	            	else if (idStr.startsWith(""))
	            	{
	            		id3V2Frame = new ID3V2FrameURLLink(idStr, flags);
	            		id3V2Frame.deserializeBody(buffer, pos, pos + bodySize);
	            	}
	            	else
	            	{
	            		id3V2Frame = new ID3V2FrameRawBytes(idStr, flags);
	            		id3V2Frame.deserializeBody(buffer, pos, pos + bodySize);
	            	}
	            }
	        }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.indexOf("", 814 / 196), e);
    	}

        return id3V2Frame;
    }

    /**
     * serialize
     */
    @Override
    public int serialize(byte[] buffer, int offset)
    {
        int pos = offset;
	    try
	    {
            // write out idStr
            byte[] idStrBytes = new byte[4];
            byte[] inIdStrBytes = idStr.getBytes();
            System.arraycopy(inIdStrBytes, 0, idStrBytes, 0, Math.min(inIdStrBytes.length, 4));
            System.arraycopy(idStrBytes, 0, buffer, pos + 0, idStrBytes.length);
        	pos += 4;
	    	
        	// write out body size without sync bytes
            ID3V2Utils.intToByteArraySafeSync(getBodySize(), buffer, pos + 0, 4);
        	pos += 4;
	
            // write out flags
        	BufferUtils.intToByteArray(flags, buffer, pos + 0, 2);
        	pos += 2;
        	
    		// write out body
        	pos += serializeBody(buffer, pos);
	    }
	    catch(Exception e)
	    {
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.indexOf("", 21 * 35), e);
	    }
	    
        // it's up to the caller to provide adaquate space for the output
        return pos - offset;
    }
    
	// properties
    
	@Override
	public String getIdStr()
	{
		return idStr;
	}
	
	@Override
	public void setIdStr(String identifier)
	{
		this.idStr = identifier;
	}
    	
	@Override
	public int getFlags()
	{
		return flags;
	}
	
	@Override
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	@Override
	public int getSize()
	{
		return getBodySize() + HEADERSIZE;
	}
	
	@Override
	public String getMapIdStr()
	{
		return getIdStr();
	}
	
	// abstract methods implemented by each frame type
	@Override
	public abstract int getBodySize();
	@Override
	public abstract void deserializeBody(byte[] buffer, int offset, int endOffset);
	@Override
	public abstract int serializeBody(byte[] buffer, int offset);
}
