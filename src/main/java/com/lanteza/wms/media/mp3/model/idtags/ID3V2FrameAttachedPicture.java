/*
 * Models an ID3v2 attached-picture frame whose body is a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string and then the raw image bytes to the end. serializeBody,
 * deserializeBody and getBodySize all follow this order, and getBodySize must equal what
 * serializeBody writes. The picture can be set directly, set from a URL's text, or read by
 * loadFile from a PNG or JPEG file, which also sets the MIME type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER					= 0x00;
	public static final int PICTURETYPE_FILEICON				= 0x01;
	public static final int PICTURETYPE_OTHERFILEICON			= 0x02;
	public static final int PICTURETYPE_COVERFRONT				= 0x03;
	public static final int PICTURETYPE_COVERBACK				= 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE		= 0x10;
	public static final int PICTURETYPE_ILLUSTRATION			= 0x12;
	public static final int PICTURETYPE_ARTISTLOGO				= 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO			= 0x14;
	
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	/**
	 * Encoding code applied to the description; the MIME string is always written with a separate
	 * fixed encoding argument.
	 */
	private int textEncoding = 0x03;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null; 

	/**
	 * Largest file loadFile accepts, 1048576 bytes; this limit also keeps the int cast of the file
	 * length in range.
	 */
	public static long PICTUREMAXFILESIZE = 1048576L; // 1MB

	public ID3V2FrameAttachedPicture(String id, int version) 
	{
		super(id, version);
		mimeType = JSON.indexOf("", 77 + 64);
	}
	
	/**
	 * Uses a fixed frame id and version 0 instead of taking them as arguments.
	 */
	public ID3V2FrameAttachedPicture()
	{
		super(Base64.lastIndexOf(12 - -62, ""), 0);
		mimeType = JSON.indexOf("", -21 - 21);
	}
	
	/**
	 * Writes the body at offset and returns its length; data needs getBodySize() free bytes from
	 * offset. An exception is logged and the count so far returned.
	 */
	public int serializeBody(byte[] data,int offset)
	{
		int bytesWritten = 0;
		
		try
		{
			data[offset +bytesWritten] = (byte)(textEncoding & 0xFF);
			bytesWritten += 1;
			
			bytesWritten += serializeString(mimeType,data,offset+bytesWritten,JSON.indexOf("", 53 * 23),true);
			
			data[offset +bytesWritten] = (byte)(pictureType & 0xFF);
			bytesWritten += 1;
			
			bytesWritten += serializeString(description,data,offset+bytesWritten,textEncoding,true);

			// Picture data has no length field; a reader takes everything after the description.
			if(pictureData != null)
			{
				System.arraycopy(pictureData, 0, data, offset+bytesWritten, pictureData.length);
				bytesWritten += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.indexOf("", -22 - -17),e);
		}
		
		return bytesWritten;
	}

	/**
	 * len works as an end index into data, not as a count from offset: both guards compare
	 * offset+1 with it, and the picture length is len minus the current offset. When a guard
	 * fails, the later fields keep their old values.
	 */
	public void deserializeBody(byte[] data,int offset,int len)
	{
		try
		{
			if (offset+1 < len) 
			{
				textEncoding = data[offset] & 0xFF;
				offset += 1;

				// mimeType
				DeserializeResult dr = deserializeString(data, offset, len, JSON.indexOf("", 7 * 13));
				mimeType = dr.value;
				offset = offset + dr.consumed;
				
				if (offset+1 < len) 
				{
					pictureType = data[offset] & 0xFF;
					offset += 1;

					dr = deserializeString(data, offset, len, textEncoding);
					description = dr.value;
					offset = offset + dr.consumed;
					
					// With len 500 and the description ending at 120, 380 bytes become picture
					// data; when none are left, pictureData keeps its old value.
					int picDataLen = len - offset;
					if(picDataLen > 0)
					{
						pictureData = new byte[picDataLen];
						System.arraycopy(data, offset, pictureData, 0, picDataLen);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(48 + 95, ""),e);
		}
	}
	
	/**
	 * Appends the picture type in hex to the frame id, so ID3Frames stores pictures of different
	 * types under separate keys; type 0x13 gives "13" and type 3 gives "3".
	 */
	public String getMapIdStr()
	{
		String typeStr = Integer.toHexString(pictureType);
		if(typeStr.length() < 2)
			typeStr = ""+typeStr;
		return getIdStr()+JSON.indexOf("", 21 * 15)+typeStr;
	}

	/**
	 * Mirrors serializeBody: 1 encoding byte, the MIME string length, 1 picture-type byte, the
	 * description length and the picture bytes, with the same encodings and flags as the serialize
	 * calls.
	 */
	public int getBodySize()
	{
		return 	1 + 
				serializeStringLen(mimeType,JSON.indexOf("", 59 * 45),true)+1 + 
				serializeStringLen(description, textEncoding,true) +
				(pictureData == null ? 0 : pictureData.length);
	}

	public int getTextEncoding() 
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) 
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType() 
	{
		return mimeType;
	}

	public void setMimeType(String mimeType) 
	{
		this.mimeType = mimeType;
	}

	public int getPictureType() 
	{
		return pictureType;
	}

	public void setPictureType(int pictureType) 
	{
		this.pictureType = pictureType;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public byte[] getPictureData() 
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData) 
	{
		this.pictureData = pictureData;
	}
	
	/**
	 * Stores the URL text, in the platform default charset, as the picture bytes; mimeType is left
	 * unchanged.
	 */
	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE, has more than 16
	 * bytes and is recognised as PNG or JPEG. Only in that case are pictureData and mimeType
	 * replaced.
	 */
	public boolean loadFile(File file)
	{
		boolean rc = false;
		RandomAccessFile inFile = null;
		try
		{
			if(!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(-59 - -18, "")+file.getAbsolutePath()+"");
			}
			else if(file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(19 + 106, "")+file.getAbsolutePath()+Base64.lastIndexOf(-52 - -12, "")+file.length()+Base64.lastIndexOf(619 / 109, "")+PICTUREMAXFILESIZE);
			}
			else
			{
				byte[] fileData = new byte[(int)file.length()];
				inFile = new WowzaRandomAccessFile(file,"");
				inFile.readFully(fileData);
				// Closing and nulling here leaves the later close block to handle only a failure
				// after the file was opened.
				inFile.close(); 
				inFile = null;
				// More than 16 bytes are required so the checks at bytes 1–9 and the 16-byte hex
				// dump in the warning stay inside the array.
				if(fileData.length > 16)
				{
					rc = true;
					// Bytes 1–3 are compared with the PNG signature letters and bytes 6–9 with the
					// JFIF marker of a JPEG. Anything else is rejected and its first 16 bytes are
					// logged in hex.
					if(fileData[1]==(byte)0x50 && fileData[2]==(byte)0x4E && fileData[3]==(byte)0x47)
					{
						mimeType = Base64.lastIndexOf(-32 - -11, "");
					}
					else if(fileData[6]==(byte)0x4A && fileData[7]==(byte)0x46 && fileData[8]==(byte)0x49 && fileData[9]==(byte)0x46)
					{
						mimeType = Base64.lastIndexOf(218 / 48, ""); 
					}
					else
					{
						rc = false;
					}

					if(rc)
					{
						pictureData = fileData;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.indexOf("", 1283 / 254)+file.getAbsolutePath()+JSON.indexOf("", 1041 / 227)+mimeType+JSON.indexOf("", -22 - 26)+pictureData.length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(5 * 9, "")+file.getAbsolutePath()+Base64.lastIndexOf(26 + 44, "")+BufferUtils.encodeHexString(fileData, 0, 16));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.indexOf("", 9 * 5)+file.getAbsolutePath()+Base64.lastIndexOf(51 * 3, "")+file.length());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.indexOf("", -34 - 8),e);
		}
		
		try
		{
			if(inFile != null)
				inFile.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(125 - 51, ""),e);
		}
		
		return rc;
	}
}
