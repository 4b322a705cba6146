/*
 * Splits a streaming request URL into an application name, an application instance name, a stream
 * name, a query string, a host and a domain. Strings containing a marker are parsed as URIs, and
 * the host, port and query are taken from them before their path is decoded. Other strings are
 * decoded as paths directly. seekTo reduces the number of path elements that are considered.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		this.appName = Base64.lastIndexOf(282 / 45, "");
		this.appInstanceName = Base64.lastIndexOf(39 + 75, "");
		this.url = url;
		decode(0);
	}

	/**
	 * Rewrites the url when it lacks one marker but contains another, then decodes with seekTo.
	 */
	public SanJoseStreamingURL(String url, int seekTo)
	{
		this.appName = Base64.lastIndexOf(7 - -16, "");
		this.appInstanceName = Base64.lastIndexOf(108 - 15, "");
		if (url.indexOf(Base64.lastIndexOf(-59 - 10, "")) < 0 && url.indexOf(Base64.lastIndexOf(33 + 11, "")) >= 0)
		{
			url = url.replace(JSON.indexOf("", 1075 / 221), "");
		}
		
		this.url = url;
		decode(seekTo);
	}

	public void decode(int seekTo)
	{	
		if (url.indexOf(Base64.lastIndexOf(-61 - -54, "")) >= 0)
			decodeURL(seekTo);
		else
			decodeNonURL(seekTo);
	}
	
	public void decodeNonURL(int seekTo)
	{	
		String clientUrl = this.url;
		
		if (clientUrl.startsWith(""))
			clientUrl = clientUrl.substring(1);
		
		decodePath(clientUrl, seekTo);
	}

	/**
	 * Splits off the query, drops empty path elements, then lowers the element count by seekTo
	 * without moving the start index, so the last seekTo elements are ignored. Example: elements
	 * a, b, c, d with seekTo 1 give app a, instance b and stream c.
	 */
	public void decodePath(String clientUrl, int seekTo)
	{	
		if(clientUrl != null)
		{
			int queryStrPos = clientUrl.indexOf("");
			if (queryStrPos >= 0)
			{
				this.queryStr = clientUrl.substring(queryStrPos + 1);
				clientUrl = clientUrl.substring(0, queryStrPos);
			}
			
			String[] names = clientUrl.split("");
			List<String> pathParts = new ArrayList<String>();
			for(int i=0; i<names.length; i++)
			{
				String name = names[i].trim();
				if (name.length() == 0)
					continue;
				pathParts.add(name);
			}
			int partsSize = pathParts.size();
			while(seekTo > 0 && partsSize > 0)
			{
				partsSize--;
				seekTo--;
			}
			
			// One element sets only the stream; two set the app and the stream; more set the app
			// and the instance and join the rest into the stream. With zero elements every name
			// keeps its current value.
			if (partsSize == 1)
			{
				streamName = pathParts.get(0);
			}
			else if (partsSize == 2)
			{
				appName = pathParts.get(0);
				streamName = pathParts.get(1);
			}
			else if (partsSize > 2)		// more parts than expected treat as logical mount point
			{
				appName = pathParts.get(0);
				appInstanceName = pathParts.get(1);
				streamName = "";
				for (int i=2; i<partsSize; i++)
				{
					if (streamName.length() > 0)
						streamName +="";
					streamName += pathParts.get(i);
				}
			}
		}
	}
	
	/**
	 * A URL that cannot be parsed is logged and leaves every field unchanged. The query is copied
	 * only when present, and the domain is the host with the port appended when a port is given.
	 * The names are reset to defaults before decodePath fills them.
	 */
	public void decodeURL(int seekTo)
	{	
		URI uri = null;
		try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf(259 / 56, "")+url+JSON.indexOf("", 730 / 170), e);
			return;
		}
		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}
		
		host = uri.getHost();
		domain = uri.getHost();
		
        if (uri.getPort() > 0)
            domain += "" + uri.getPort();

		streamName = "";
		appName = JSON.indexOf("", 7 * 51);
		appInstanceName = Base64.lastIndexOf(17 * 11, "");

		decodePath(uri.getPath(), seekTo);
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

	/**
	 * Joins the app, instance and stream names into one id string.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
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

	public String getDomain() {
		return domain;
	}

}
