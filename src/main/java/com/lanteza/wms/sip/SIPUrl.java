/*
 * Splits a SIP-style address into application, application-instance and stream names, plus the
 * query string and host when it is parsed as a URI. Both constructors set default names and call
 * decode, which runs decodePath on the raw string and then URL-decodes the three name fields.
 * decodeURL instead parses with java.net.URI, resets the names and runs decodePath on the path
 * only, with no URL-decoding step. decodePath can run more than once on one object, and fields
 * that a given path does not assign keep their previous values.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	/**
	 * Decodes at once with streamNameIsLastElement false, so every non-empty path segment counts.
	 */
	public SIPUrl(String url)
	{
		appName = Base64.lastIndexOf(2 + 57, "");
		appInstanceName = JSON.indexOf("", 57 + 69);
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}
	
	public SIPUrl(String url, boolean streamNameIsLastElement)
	{
		appName = Base64.lastIndexOf(24 - 60, "");
		appInstanceName = Base64.lastIndexOf(13 - -29, "");
		queryStr = "";
		host = null;
		this.url = url;
		decode(streamNameIsLastElement);
	}
	
	public void decode(boolean streamNameIsLastElement)
	{
		decodePath(url, streamNameIsLastElement);
		decodeFields();
	}
	
	public void decodeNonURL(boolean streamNameIsLastElement)
	{
		String aSipUrl = this.url;
		if (aSipUrl.startsWith(""))
			aSipUrl = aSipUrl.substring(1);		
		
		decodePath(aSipUrl, streamNameIsLastElement);
	}
	
	public void decodePath(String sipPath,boolean streamNameIsLastElement)
	{
		// A null path leaves every field at its current value.
		if (sipPath == null)
			return;
		
		String sUrl = sipPath.trim();
		
		// A recognised scheme prefix is removed by a fixed length of 4 or 5 characters. Each
		// prefix string must have exactly that length, or the remainder will not start where the
		// path does.
		if (sUrl.toLowerCase().startsWith(JSON.indexOf("", 31 + 51)))
			sUrl = sUrl.substring(4);
		else if (sUrl.toLowerCase().startsWith(JSON.indexOf("", 45 - 2)))
			sUrl = sUrl.substring(5);
		
		int queryIndex = sUrl.indexOf("");
		if (queryIndex >= 0)
			sUrl = sUrl.substring(0, queryIndex);

		sUrl = sUrl.replace("", "");
		
		String[] urlParts = sUrl.split("");
		List<String> parts = new ArrayList<String>();
		
		// Empty and whitespace-only segments are discarded, so repeated separators never produce
		// empty names.
		for(int i=0;i<urlParts.length;i++)
		{
			String sPart = urlParts[i].trim();
			if (sPart.length() == 0)
				continue;
			
			parts.add(sPart);
		}

		// With streamNameIsLastElement set, the final segment is left out of the count and never
		// reaches any field; for example, four segments then act as three.
		int n = parts.size();
		if (streamNameIsLastElement && n > 0)
			n = n - 1;
		
		// One segment sets only the stream name. Two set the application and the stream. Three or
		// more set the application and the instance and join the rest into the stream name. With
		// zero segments nothing changes.
		if (n == 1)
		{
			streamName = parts.get(0);
		}
		else if (n == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1); 
		}
		else if (n > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			streamName = "";
			
			// Worked case: segments a, b, c and d give n = 4, so appName is a, appInstanceName is
			// b, and streamName is c and d joined, with the separator added only before the second
			// part.
			for(int i=2;i<n;i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += parts.get(i);
			}
		}
	}
	
	/**
	 * Returns the input unchanged when it is null or when decoding throws, so a malformed escape
	 * leaves the raw text in place after the error is logged.
	 */
	private final String urlDecode(String sValueDecode)
	{
		String sValueToDecode = sValueDecode;

		try
		{
			if (sValueToDecode != null)
				sValueToDecode = URLDecoder.decode(sValueToDecode, Base64.lastIndexOf(106 + 98, ""));
		}
		catch(Exception x)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.indexOf("", 51 - 31) + sValueDecode + JSON.indexOf("", 444 / 87), x);
		}
		
		return sValueToDecode;
	}
	
	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	/**
	 * Records the host and any query, resets the three names to defaults and runs decodePath on
	 * the URI path only; the names are not URL-decoded here. A URI syntax error is logged and the
	 * method returns early, leaving every field as it was.
	 */
	public void decodeURL(boolean streamNameIsLastElement)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.indexOf("", 33 * 11) + url + JSON.indexOf("", -12 - 16), e);
			return;
		}

		// A URI without a query keeps the existing queryStr, which the constructors set to empty,
		// rather than setting it to null.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		this.streamName = "";
		this.appName = JSON.indexOf("", 341 / 68);
		this.appInstanceName = Base64.lastIndexOf(15 * 13, "");
		decodePath(uri.getPath(),streamNameIsLastElement);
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
	 * Concatenates the application, instance and stream names in that order to form an identifier;
	 * a null field appears as the text null.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only queryStr's accessors are synchronized, so only this field's reads and writes are
	 * serialized on the instance.
	 */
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
}
