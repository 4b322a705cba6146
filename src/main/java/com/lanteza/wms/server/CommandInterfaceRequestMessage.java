/*
 * Holds one parsed command interface request. The codec's decoder sets the request line, headers
 * and body, and the IoSession is set separately. setRequestLine splits the line and moves any
 * query string into queryParams, while header names are stored lowercased.
 */
package com.lanteza.wms.server;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/** A request to the command interface: an HTTP request line, its headers, query parameters and body. */
public class CommandInterfaceRequestMessage
{
	private String method = null;
	private String path = null;
	private String protocolStr = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private byte[] body = null;
	private IoSession ioSession = null;

	/** Takes "METHOD /path?query PROTOCOL"; the path keeps its leading slash, the query is decoded into parameters. */
	public void setRequestLine(String requestLine)
	{
		// The line is split on single spaces, so "GET /stats HTTP/1.1" gives GET, /stats and
		// HTTP/1.1; a missing path becomes empty and a missing protocol becomes HTTP/1.0.
		String[] parts = requestLine.trim().split(" ");
		method = parts[0];
		path = parts.length > 1 ? parts[1] : "";
		protocolStr = parts.length > 2 ? parts[2] : "HTTP/1.0";

		int queryIndex = path.indexOf('?');
		if (queryIndex < 0)
			return;
		// Example: "/cmd?a=1&b" leaves the path "/cmd", with a mapped to "1" and b mapped to the
		// empty string; a repeated name keeps its last value.
		String query = path.substring(queryIndex + 1);
		path = path.substring(0, queryIndex);
		for (String param : query.split("&"))
		{
			// Empty pieces, such as those from "&&" or a trailing "&", are skipped.
			if (param.length() == 0)
				continue;
			int eqIndex = param.indexOf('=');
			String name = eqIndex < 0 ? param : param.substring(0, eqIndex);
			String value = eqIndex < 0 ? "" : param.substring(eqIndex + 1);
			try
			{
				queryParams.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
			catch (Exception e)
			{
				// If URL decoding fails, the raw name and value are stored instead.
				queryParams.put(name, value);
			}
		}
	}

	public String getMethod()
	{
		return method;
	}

	public String getPath()
	{
		return path;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setHeader(String name, String value)
	{
		// Lowercasing here and in getHeader makes header lookups ignore case, and a repeated
		// header keeps its last value.
		headers.put(name.toLowerCase(), value);
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public String getQueryParam(String name)
	{
		return queryParams.get(name);
	}

	public long getContentLength()
	{
		// Counts the stored body, or 0 when none is set, not the Content-Length header.
		return body == null ? 0 : body.length;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
}
