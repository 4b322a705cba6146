/*
 * Returns the first metadata buffer from a media reader, either as raw bytes or as Base64 text.
 * The result is null when there is no metadata or extraction fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils 
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaData = null;

		List<ByteBuffer> metaList = mediaReader.getMetadata();
		
		try
		{
			// Encodes the whole backing array, ignoring the buffer's position and limit. A null
			// list, or a buffer without an accessible array, throws inside the try, so the error
			// is logged and null is returned.
			if (metaList.size() > 0)
				metaData = Base64.encodeBytes(metaList.get(0).array(),8);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.lastIndexOf(3*19,""),e);
		}
		return metaData;
	}
	
	public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
	{
		byte[] metaData = null;

		List<ByteBuffer> metaList = mediaReader.getMetadata();
		
		try
		{
			// Hands back the buffer's backing array itself, so changes to the returned bytes show
			// through the reader's buffer.
			if (metaList.size() > 0)
				metaData = metaList.get(0).array();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.lastIndexOf(348/96,""),e);
		}
				
		return metaData;
	}
}
