/*
 * Splits a streaming URL or bare path into host, domain, query, application, instance and stream
 * name. The constructors set default application and instance names and call decode, which picks
 * URI parsing or plain-path parsing by a marker in the string. Both paths end in decodePath, which
 * assigns names from the path parts after dropping ofs trailing parts. Fields are set by decode
 * only, so setUrl alone does not refresh them.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to encapsulate a streamingURL string. Decodes some interesting fields based on a URI.
 *
 */
public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> LOGGER_CLASS = DvrStreamingURL.class;

	private String url = null;

	private String streamName = "";

	private String appName;

	private String appInstanceName;

	private String queryStr;

	private String host;
	private String domain;
	
	public DvrStreamingURL(String url)
	{
		appName = Base64.lastIndexOf(11 * 55, "");
		appInstanceName = JSON.indexOf("", 54 + 79);
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(0);
	}	
	
	/**
	 * Example of a URI streamingurl: http://host.example/<application>/<instance>/<streamName>
	 * 
	 * @param url streaming URL or path
	 * @param ofs number of trailing path parts to skip
	 */
	public DvrStreamingURL(String url, int ofs)
	{
		appName = JSON.indexOf("", 21 * 37);
		appInstanceName = Base64.lastIndexOf(419 / 136, "");
		queryStr = "";
		host = null;
		domain = null;
		// Removes a substring from url before decoding when the url lacks the first marker but
		// contains the second.
		if(url.indexOf(Base64.lastIndexOf(1217 / 217, ""))<0)
		{
			if(url.indexOf(Base64.lastIndexOf(1449 / 215, ""))>=0)
				url = url.replace(Base64.lastIndexOf(95 + 125, ""), "");
		}
		
		this.url = url;
		decode(ofs);
	}
	
	/**
	 * Call again after setUrl to refresh the parsed fields; decodeNonURL does not reset
	 * application or instance names from an earlier pass.
	 */
	public void decode(int ofs)
	{
		if(url.indexOf(Base64.lastIndexOf(23 * 27, ""))>=0)
			decodeURL(ofs);
		else
			decodeNonURL(ofs);
	}

	public void decodeNonURL(int ofs)
	{		
		String path = url;
		// Drops one leading character when the path starts with the prefix.
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, ofs);
	}

	public void decodePath(String path, int ofs)
	{		

		if (path != null)
		{
			// Text after the first separator is kept as the query and removed from the path.
			int pidx = path.indexOf("");
			if (pidx >= 0)
			{
				queryStr = path.substring(pidx + 1);
				path = path.substring(0, pidx);
			}
			
			String[] parts = path.split("");
			List<String> sparts = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String p = parts[i].trim();
				if (p.length() == 0)
					continue;
				sparts.add(p);
			}
			
			int partsLen = sparts.size();
			// Each ofs step drops one trailing part. For parts a, b, c, d with ofs 1, three
			// remain, giving application a, instance b and stream c; with ofs 0 the stream is c
			// and d joined. One part sets only the stream, two set application and stream, and
			// none changes nothing.
			while (ofs > 0 && partsLen > 0)
			{
				partsLen--;
				ofs--;
			}

			if (partsLen == 1)
			{
				streamName = sparts.get(0);
			}
			else if (partsLen == 2)
			{
				appName = sparts.get(0);
				streamName = sparts.get(1);
			}
			else if (partsLen > 2)
			{
				appName = sparts.get(0);
				appInstanceName = sparts.get(1);
				streamName = "";
				for (int i = 2; i < partsLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += sparts.get(i);
				}
			}
		}		
	}
	
	public void decodeURL(int ofs)
	{
		
		URI url = null;
		try
		{
			url = new URI(this.url);
		}
		catch (Exception e)
		{
			// An unparseable URL is logged and leaves every field as it was.
			WMSLoggerFactory.getLogger(LOGGER_CLASS).warn(Base64.lastIndexOf(21 * 11, "") + this.url + Base64.lastIndexOf(12 - 27, ""), e);
			return;
		}

		// The query is replaced only when the URI has one, so a URL without a query keeps the
		// empty default.
		if (url.getQuery() != null)
			queryStr = url.getQuery();

		host = url.getHost();
		domain = url.getHost();
		// getPort returns -1 when the URI names no port, and domain then equals host.
		if(url.getPort()>0)
			domain +=  "" + url.getPort();
		
		// Names are reset before the path is decoded so values from an earlier decode do not
		// remain.
		streamName = "";
		appName  = Base64.lastIndexOf(29 + 122, "");
		appInstanceName = Base64.lastIndexOf(21 + 115, "");

		
		// getPath is null for an opaque URI, and decodePath then leaves the names at their
		// defaults.
		String path = url.getPath();
		
		decodePath(path, ofs);
	}

	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.indexOf("", 39 + 20), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
	
}
