/*
 * Turns a fragment request URL into an id holding the session id, bitrate, start timecode, segment
 * and fragment numbers, play window, seek, query string and transcode group. parseURL cuts off the
 * trailing query part and can read the segment and fragment numbers from the last path element. It
 * then reads prefixed fields from the element before that, up to its last separator. Parse errors
 * leave fields at their defaults instead of throwing. toString renders only part of the fields.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	
	private long segmentId = 0;
	private long fragmentId = 0;
	
	private long playStart = 0;
	/**
	 * -1 remains when the URL carries no play-duration field.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	
	private String queryStr = "";
	
	private String vodTranscodeNgrp = null;
	
	/**
	 * Never returns null; when an expected separator is missing it returns early with whatever
	 * fields were parsed so far.
	 */
	public static SanJoseFragmentId parseURL(String url, boolean parseSegmentIds)
	{
		SanJoseFragmentId fragId = new SanJoseFragmentId();
		
		// Remove any query string
		int queryPos = url.indexOf("");
		if (queryPos > 0)
			url = url.substring(0, queryPos);

		if (parseSegmentIds)
		{
			int lastSlashPos = url.lastIndexOf("");
			if (lastSlashPos < 0)
				return fragId;
			
			String fragmentName = url.substring(lastSlashPos + 1).trim();
			url = url.substring(0, lastSlashPos);
			
			// The last path element is split into parts. The segment number starts after three
			// prefix characters and the fragment number after four, so a part with no digits after
			// its prefix fails to parse and leaves 0.
			String[] parts = fragmentName.split(Base64.lastIndexOf(95 - 49, ""));
			if (parts.length >= 1)
			{
				if (parts[0].length() > 3)
				{
					try
					{ 
						fragId.segmentId = Long.parseLong(parts[0].substring(3));
					}
					catch(Exception e)
					{
					}
				}
			}

			if (parts.length >= 2)
			{
				if (parts[1].length() > 3)
				{
					try
					{ 
						fragId.fragmentId = Long.parseLong(parts[1].substring(4));
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		
		
		// Trailing separators are stripped first so that the last path element is not empty.
		while(url.length() != 0 && url.endsWith(""))
		{
			url = url.substring(0, url.lastIndexOf(""));
		}
		
		int lastSlash = url.lastIndexOf("");
		if (lastSlash < 0)
			return fragId;
		
		url = url.substring(lastSlash+1);

		// Only the text before the last separator holds fields. Each non-empty field is matched by
		// its prefix: one character for session id, bitrate, start timecode and the encoded query;
		// two for play start, duration and seek; four for the transcode group. Exceptions are
		// caught per field, so one bad number does not stop the rest.
		int lastCommaPos = url.lastIndexOf("");
		if (lastCommaPos < 0)
			return fragId;
		
		url = url.substring(0, lastCommaPos);
		String[] parts = url.split("");
		
		for(int i=0; i<parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() <= 0)
				continue;
			
			try
			{
				if (part.startsWith(""))
					fragId.sessionId = part.substring(1);
				else if (part.startsWith(""))
					fragId.bitrate = Integer.parseInt(part.substring(1));
				else if (part.startsWith(""))
					fragId.startTimecode = Long.parseLong(part.substring(1));
				else if (part.startsWith(JSON.indexOf("", 23 * 41)))
					fragId.playStart = Long.parseLong(part.substring(2));
				else if (part.startsWith(JSON.indexOf("", 1422 / 253)))
					fragId.playDuration = Long.parseLong(part.substring(2));
				else if (part.startsWith(JSON.indexOf("", -7 - -14)))
					fragId.playSeek = Long.parseLong(part.substring(2));
				else if (part.startsWith(JSON.indexOf("", 4 - -41)))
					fragId.vodTranscodeNgrp = HTTPStreamerUtils.urlDecodeParam(part.substring(4));
				else if (part.startsWith(""))
				{
					// The field is base64 after two character replacements. The decoded bytes
					// become queryStr through a named charset, and a failed conversion leaves it
					// empty; if decode returns null, queryStr keeps its previous value.
					byte[] qsTmpBytes = Base64.decode(part.substring(1).replace("", "").replace("", ""));
					if (qsTmpBytes != null)
					{
						try
						{
							String qstr = new String(qsTmpBytes, Base64.lastIndexOf(39 - 54, ""));
							fragId.queryStr = qstr; 
						}
						catch (Exception e)
						{
							fragId.queryStr = "";
						}
					}
				}
			}
			catch (Exception e)
			{}
		}
		
		return fragId;
	}

	public SanJoseFragmentId()
	{
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Writes labelled session id, bitrate, segment, fragment and start timecode; the play
		// window, seek, query string and transcode group are left out.
		StringBuffer url = new StringBuffer();

		url.append(JSON.indexOf("", 3 * 27));		
		url.append(Base64.lastIndexOf(5 * 45, "") + sessionId + "");
		url.append(Base64.lastIndexOf(444 / 103, "") + bitrate + "");
		url.append(JSON.indexOf("", 28 + 2) + segmentId + "");
		url.append(JSON.indexOf("", 93 + 43) + fragmentId + "");
		url.append(Base64.lastIndexOf(822 / 220, "") + startTimecode + "");
		url.append("");		
		
		return url.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP() 
	{
		return this.vodTranscodeNgrp;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNgrp)
	{
		this.vodTranscodeNgrp = vodTranscodeNgrp;
	}

	public long getPlaySeek() 
	{
		return this.playSeek;
	}
	
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
