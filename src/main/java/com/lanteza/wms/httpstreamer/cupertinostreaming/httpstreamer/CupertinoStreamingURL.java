/*
 * Parses an HLS request URL once, at construction, into app, instance, stream name, query string
 * and the optional tokens of its file name. The getters only return the parsed fields.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;

/**
 * An HLS request path, [app[/instance]/]stream[/file]. With a file name the last part is the file, whose
 * base name holds '_'-separated extras: w(session id), b(bitrate), lang, title, ps(play start),
 * pd(play duration), pk(play seek), ngrp, dvr, ao(audio only), vo(video only), kfo(key frames only).
 */
public class CupertinoStreamingURL
{
	private String url = null;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String fileName = null;
	private String queryStr = "";
	private long bitrate = 0;
	private String languageStr = null;
	private String titleStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	private String wowzaSessionId = null;
	private String ngrpStr = null;
	private boolean dvr = false;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;

	public CupertinoStreamingURL(String url, boolean hasFileName)
	{
		this.url = url;
		decode(hasFileName);
	}

	private void decode(boolean hasFileName)
	{
		String path = url == null ? "" : url;
		int pos = path.indexOf("://");
		if (pos >= 0)
		{
			path = path.substring(pos + 3);
			pos = path.indexOf('/');
			path = pos >= 0 ? path.substring(pos) : "";
		}
		pos = path.indexOf('?');
		if (pos >= 0)
		{
			queryStr = path.substring(pos + 1);
			path = path.substring(0, pos);
		}

		List<String> parts = new ArrayList<String>();
		// Empty segments are dropped, so doubled or trailing slashes add no parts.
		for (String part : path.split("/"))
		{
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}
		// The last part is taken as the file name only when another part remains, so a single part
		// is always the stream name.
		if (hasFileName && parts.size() > 1)
		{
			fileName = parts.remove(parts.size() - 1);
			decodeFileName(fileName);
		}

		// Continuing the example, the parts vod, inst, a and b give app "vod", instance "inst" and
		// stream "a/b". Two parts give app and stream with an empty instance.
		if (parts.size() == 1)
			streamName = parts.get(0);
		else if (parts.size() == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (parts.size() > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			streamName = String.join("/", parts.subList(2, parts.size()));
		}
	}

	private void decodeFileName(String name)
	{
		int dot = name.lastIndexOf('.');
		// The extension after the last dot is cut, and token 0 is skipped as the base name, so
		// "chunklist_w12_b800000.m3u8" yields the tokens w12 and b800000.
		String[] tokens = (dot >= 0 ? name.substring(0, dot) : name).split("_");
		for (int i = 1; i < tokens.length; i++)
		{
			String token = tokens[i];
			// Tokens are tested in this order and the first match wins, so "pd5000" sets the play
			// duration before the "w" or "b" checks are reached. Unknown tokens are ignored.
			if (token.equals("dvr"))
				dvr = true;
			else if (token.equals("ao"))
				audioOnly = true;
			else if (token.equals("vo"))
				videoOnly = true;
			else if (token.equals("kfo"))
				keyFrameOnly = true;
			else if (token.startsWith("ngrp"))
				ngrpStr = token.substring(4);
			else if (token.startsWith("lang"))
				languageStr = token.substring(4);
			else if (token.startsWith("title"))
				titleStr = token.substring(5);
			else if (token.startsWith("ps"))
				playStartStr = token.substring(2);
			else if (token.startsWith("pd"))
				playDurationStr = token.substring(2);
			else if (token.startsWith("pk"))
				playSeekStr = token.substring(2);
			else if (token.startsWith("w"))
				wowzaSessionId = token.substring(1);
			else if (token.startsWith("b"))
			{
				// A "b" token that is not a number, such as "bx", leaves the bitrate at its
				// current value, 0 by default.
				try
				{
					bitrate = Long.parseLong(token.substring(1));
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
	}

	/** A media playlist (chunk list) request rather than a master playlist. */
	public boolean isChunkList()
	{
		return fileName != null && fileName.startsWith(LiveStreamPacketizerCupertinoUtils.DEFAULT_CHUNKLISTNAME);
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public String getLanguageStr()
	{
		return languageStr;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getPlaySeekStr()
	{
		return playSeekStr;
	}

	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	public String getNGRPStr()
	{
		return ngrpStr;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}
}
