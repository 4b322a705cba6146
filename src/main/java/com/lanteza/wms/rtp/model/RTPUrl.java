package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * An RTSP URL taken apart: rtsp://host[:port]/application[/appInstance]/streamName[?query]; a SETUP URL
 * carries the track control as its last path element.
 */
public class RTPUrl
{
	private String url;
	private String urlId;
	private String host = null;
	private String appName = null;
	private String appInstanceName = null;
	private String streamName = "";
	private String queryStr = "";

	/**
	 * @param trackElementIsLast true when the last path element names a track (SETUP); it is left out of the stream name and the URL id
	 */
	public RTPUrl(String url, boolean trackElementIsLast)
	{
		this.url = url == null ? "" : url.trim();
		this.urlId = this.url;
		decode(trackElementIsLast);
	}

	private final void decode(boolean trackElementIsLast)
	{
		try
		{
			String base = url;
			String query = null;
			int queryPos = base.indexOf('?');
			if (queryPos >= 0)
			{
				query = base.substring(queryPos + 1);
				base = base.substring(0, queryPos);
			}
			if (trackElementIsLast)
			{
				if (query != null && query.indexOf('/') >= 0)
					query = query.substring(0, query.lastIndexOf('/'));
				else if (base.lastIndexOf('/') > base.indexOf("//") + 1)
				{
					int last = base.lastIndexOf('/');
					URI uri = new URI(base);
					if (uri.getPath() != null && uri.getPath().length() > 1)
						base = base.substring(0, last);
				}
			}
			urlId = query == null ? base : base + "?" + query;
			queryStr = query == null ? "" : query;

			URI uri = new URI(base);
			host = uri.getHost();
			List<String> parts = new ArrayList<String>();
			String path = uri.getRawPath();
			if (path != null)
			{
				for (String part : path.split("/"))
				{
					if (part.trim().length() > 0)
						parts.add(URLDecoder.decode(part.trim(), "UTF-8"));
				}
			}
			int n = parts.size();
			if (n == 1)
				appName = parts.get(0);
			else if (n == 2)
			{
				appName = parts.get(0);
				streamName = parts.get(1);
			}
			else if (n > 2)
			{
				appName = parts.get(0);
				appInstanceName = parts.get(1);
				StringBuilder name = new StringBuilder();
				for (int i = 2; i < n; i++)
				{
					if (name.length() > 0)
						name.append('/');
					name.append(parts.get(i));
				}
				streamName = name.toString();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUrl.class).warn("RTPUrl.decode: " + url + ": " + e.toString());
		}
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * @return the URL of the stream (without the track element): the same for a stream's DESCRIBE and SETUP requests
	 */
	public String getUrlId()
	{
		return urlId;
	}

	public String getHost()
	{
		return host;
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

	@Override
	public String toString()
	{
		return "RTPUrl{" + url + " app:" + appName + " instance:" + appInstanceName + " stream:" + streamName + " query:" + queryStr + "}";
	}
}
