/*
 * The read side of one HTTP request: headers, method, URI parts, parameters, the body as a stream
 * and as bytes, and client and server address details. HTTProvider2Base matches its request
 * filters against getPath.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean decodeValues);
	public void parseBodyForParams();
	public String getHeader(String key);
	public int getIntHeader(String key);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getRequestURI();
	public String getRequestURL();
	public String getContentType();
	public String getParameter(String key);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String key);
	public Map<String, List<String>> getParameterMap();
	public InputStream getInputStream();
	public String getProtocol();
	public String getScheme();
	public String getServerName();
	public int getServerPort();
	public String getRemoteAddr();
	public String getRemoteHost();
	public boolean isSecure();
	public Locale getLocale();
	/**
	 * HTTProvider2Base treats a null path as the empty string.
	 */
	public String getPath();
	public byte[] getHeaderBytes();
	public byte[] getMsgBytes();
	public boolean isHeadRequest();
}
