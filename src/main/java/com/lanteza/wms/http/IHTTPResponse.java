/*
 * The write side of one HTTP response: status code, headers and body stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public boolean containsHeader(String key);
	public void setHeader(String key, String value);
	public void removeHeader(String key);
	public void setIntHeader(String key, int value);
	public Map getHeaders();
	public String getHeader(String key);
	public void setResponseCode(int respCode);
	public int getIntHeader(String key);
	public int getHeaderSize();
	public void setHeadResponse(boolean headResponse);
	/**
	 * When this is true, HTTPCrossdomainHandler sets headers but writes no body.
	 */
	public boolean isHeadResponse();
}
