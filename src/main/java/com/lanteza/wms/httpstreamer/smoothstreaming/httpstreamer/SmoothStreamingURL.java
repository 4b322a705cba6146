/*
 * Splits a request into application, application instance, stream name and query. java.net.URI
 * first reduces a full URL to its raw path and query, while a plain path goes straight to
 * decodePath. decodePath cuts off the query, splits the rest on slashes and assigns the parts by
 * their count. All fields start empty and stay empty when parsing fails.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;

// a Smooth Streaming request URL or path split into application, application instance, stream name and query:
// [scheme://host[:port]]/app[/appInstance]/stream.../[last part]?query (the last part, e.g. the manifest name, is dropped when asked)
public class SmoothStreamingURL
{
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = "";

	public SmoothStreamingURL(String url, boolean dropLastSubPath)
	{
		String path = url;
		if (url.indexOf("://") >= 0)
		{
			try
			{
				URI uri = new URI(url);
				path = uri.getRawPath();
				if (uri.getRawQuery() != null)
					path += "?" + uri.getRawQuery();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingURL.class).warn("SmoothStreamingURL: cannot parse: " + url, e);
				return;
			}
		}
		decodePath(path, dropLastSubPath);
	}

	private void decodePath(String path, boolean dropLast)
	{
		if (path == null)
			return;
		int qmIdx = path.indexOf('?');
		if (qmIdx >= 0)
		{
			queryStr = path.substring(qmIdx + 1);
			path = path.substring(0, qmIdx);
		}
		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			// Blank segments, such as those from leading, doubled or trailing slashes, are
			// skipped, and each kept part is trimmed.
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}
		int count = parts.size();
		if (dropLast && count > 0)
			count--;
		// With parts a/b/c/d and dropLast, count is 3, giving app a, instance b and stream c. One
		// part is a stream only, two are an app and a stream, and deeper parts join with slashes
		// into the stream name.
		if (count == 1)
			streamName = parts.get(0);
		else if (count == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (count > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuilder name = new StringBuilder();
			for (int i = 2; i < count; i++)
				name.append(name.length() > 0 ? "/" : "").append(parts.get(i));
			streamName = name.toString();
		}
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
}
