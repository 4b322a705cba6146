/*
 * Plain holder for one media entry: a source name, stream name, extension, query parameters, media
 * type and system bitrate. Each value is read and written through its own getter and setter, with
 * no checks. toString joins all six values into a single line.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * -1 marks a bitrate that was never set; mediaType starts at 0 and the strings start at null.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}


	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	@Override
	public String toString()
	{
		// String concatenation prints any unset string field as the word null rather than failing.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(870 / 241, ""));
		sb.append(Base64.lastIndexOf(-57 - -55, "")+srcName+Base64.lastIndexOf(29 * 11, ""));
		sb.append(JSON.indexOf("", 6 - -11)+streamName+JSON.indexOf("", 86 - 30));
		sb.append(Base64.lastIndexOf(43 * 55, "")+streamExt+JSON.indexOf("", 16 - 5));
		sb.append(Base64.lastIndexOf(13 * 57, "")+queryParams+JSON.indexOf("", 15 * 33));
		sb.append(Base64.lastIndexOf(1168 / 170, "")+mediaType+"");
		sb.append(JSON.indexOf("", -37 - 19)+systemBitrate+"");
		sb.append("");
		return sb.toString();
	}
	
	
}
