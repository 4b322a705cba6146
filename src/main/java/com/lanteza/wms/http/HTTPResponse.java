/*
 * Adapter that forwards header, status and output calls to a wrapped response message. Only the
 * head-response flag is kept in this class.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse {

	protected RtmpResponseMessage resp = null;
	private boolean headResponse = false;
	
	/**
	 * Leaves resp null, so every forwarding method throws until a subclass assigns it.
	 */
	protected HTTPResponse() {
	}
	
	public HTTPResponse(RtmpResponseMessage response) {
		resp = response;
		// Initializes the message's HTTP headers at construction, before any caller can set a
		// header.
		resp.initHeadersHTTP();
	}
	
	@Override
	public OutputStream getOutputStream() {
		return resp.getOutputStream();
	}

	@Override
	public boolean containsHeader(String key) {
		return resp.getHeaders().containsKey(key);
	}

	@Override
	public void setHeader(String key, String value) {
		resp.setHeader(key, value);		
	}

	@Override
	public void removeHeader(String key) {
		resp.removeHeader(key);
	}
	
	@Override
	public void setIntHeader(String key, int value) {
		resp.setHeader(key, "" + value);
	}

	@Override
	public Map getHeaders() {
		return resp.getHeaders();
	}

	@Override
	public String getHeader(String key) {
		// The cast assumes header values are Strings. Any other value type throws
		// ClassCastException.
		return (String)resp.getHeaders().get(key);
	}

	@Override
	public void setResponseCode(int respCode) {
		resp.setResponseCode(respCode);
		
	}
	
	@Override
	public int getIntHeader(String key) {
		// Returns 0 when the header is missing, not numeric, or not a String, since the cast
		// failure is caught too.
		int intVal = 0;
		try {
			String val = (String)resp.getHeaders().get(key);
			if (val == null)
				return 0;
			intVal = Integer.parseInt(val);
		}
		catch(Exception ex) {
		}
		return intVal;
	}

	@Override
	public int getHeaderSize() {
		return resp.getHeaderSize();
	}

	public RtmpResponseMessage getRTMPResponse() {
		return resp;
	}
	
	@Override
	public void setHeadResponse(boolean headResponse) {
		// Only stores the flag. Nothing in this class changes the output because of it.
		this.headResponse = headResponse;
	}
	@Override
	public boolean isHeadResponse() {
		return headResponse;
	}

}
