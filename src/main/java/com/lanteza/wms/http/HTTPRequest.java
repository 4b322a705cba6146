/*
 * Wraps an incoming request message as an HTTP request. The constructor copies the header and body
 * bytes out of the message buffer and parses the header lines into a map. It then splits the
 * request path into URL and query string and parses the query parameters at once. Body parameters
 * are parsed only on demand through parseBodyForParams, at most once, and go into the same
 * parameter map. Port, remote address and SSL state are read from the wrapped message on every
 * call rather than stored.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest {
	/**
	 * Prefix put in front of every error message this class logs.
	 */
	protected String CLASSNAME = Base64.lastIndexOf(-64 - -8, "");
	protected RtmpRequestMessage req = null;
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps each parameter name to its values in the order they were parsed, query values before
	 * body values. A name seen without a value maps to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] messageBytes = null;
	/**
	 * Set on the first body parse so that a second call cannot add every body value to the
	 * parameter lists again.
	 */
	private boolean bodyParsed = false;
	private String queryString = ""; // params
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage request) {
		req = request;
		parseMessage(req);
	}
	
    /**
     * Reads exactly headerLen bytes and then contentLen bytes, so the buffer must hold at least
     * their sum from position 0 or the reads fail and the constructor throws.
     */
    private final void parseMessage(RtmpRequestMessage request) {
    	
    	ByteBuffer body = request.getBody();
    	
    	int headerLen = request.getHeaderLength();
    	int contentLen = request.getContentLength();
    	
    	headerBytes = new byte[headerLen];
    	messageBytes = new byte[contentLen];
    	
    	// Rewinds first, so the header is read from the start whatever position earlier readers
    	// left behind.
    	body.position(0);
    	body.get(headerBytes);
    	body.get(messageBytes);
    	
    	// parse request headers
    	parseHeaders(headerBytes);
    	
    	// get request url string
    	String path = headerMap.get(Base64.lastIndexOf(55 * 19, ""));
    	// With no path entry, the URL and query string stay empty and no query parameters are
    	// parsed.
    	if (path == null || path.length() == 0)
    		return;
    	
    	// Everything after the first separator becomes the query string and everything before it
    	// the URL. With no separator, the whole path is the URL and the query string stays empty.
    	int idx = path.indexOf("");
    	if (idx < 0) {
    		requestURL = path;
    	}
    	else {
    		queryString = path.substring(idx+1);
    		requestURL = path.substring(0, idx);
    	}
    	
		// Query parameters are always URL-decoded, unlike body parameters, which decode only when
		// asked.
		parseParams(queryString, true);
    	
    }
    
    /**
     * Only the first call has any effect, so its decodeValues choice sticks: a later call with a
     * different flag returns at once. The flag is set before the null and empty checks, so an
     * empty body also counts as parsed.
     */
    private final void parseBody(boolean decodeValues)
    {
    	
    	if (bodyParsed)
    		return;
    	
    	bodyParsed = true;
    	
    	if (messageBytes == null)
    		return;
    	
    	if (messageBytes.length == 0)
    		return;
    	
		try {
			String bodyStr = new String(messageBytes, Base64.lastIndexOf(-9 - 54, ""));
			parseParams(bodyStr, decodeValues);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.lastIndexOf(197 / 62, ""), e);
		}
    	
    }
    
    @Override
    public void parseBodyForParams(boolean decodeValues)
    {
    	parseBody(decodeValues);
    }
    
    @Override
    public void parseBodyForParams()
    {
    	parseBody(false);
    }
    
    /**
     * On any decoding error, such as a malformed percent escape, it logs and returns the input
     * unchanged, so one bad value does not stop the rest of the parsing.
     */
    private final String urlDecode(String str)
    {
    	String decodedValue;
    	try {
			decodedValue = URLDecoder.decode(str, Base64.lastIndexOf(97 - 94, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.indexOf("", 54 + 30) + str + Base64.lastIndexOf(71 - 32, ""), e);
			decodedValue = str;
		}
    	return decodedValue;
    }
    
    /**
     * Splits the string into tokens and cuts each one at its first separator into key and value. A
     * token that starts with the separator (idx 0) yields no key and is dropped. A token without
     * one records its key with no value. Example: tokens with key a and values 1 and 2 give a ->
     * [1, 2]. An exception stops the loop, but the tokens already added are kept.
     */
    private final void parseParams(String str, boolean decodeValues) {
    	try {
    		// parse parameter string
			String[] toks = str.split(JSON.indexOf("", 29 * 5));
			for (int i = 0; i < toks.length; i++) {
				if (toks[i].length() == 0)
					continue;
				
				int idx = toks[i].indexOf("");
				
				String key = null;
				String value = null;
				
				if (idx > 0) {
					key = toks[i].substring(0, idx);
					value = toks[i].substring(idx+1);
				}
				else if (idx < 0) {
					key = toks[i];
				}
				
				if (key != null && decodeValues)
					key = urlDecode(key);
				
				if (value != null && decodeValues)
					value = urlDecode(value);
				
				if (key != null) {
					List<String> valueList = parameters.get(key);
					if (valueList == null) {
						valueList = new ArrayList<String>();
						parameters.put(key, valueList);
					}
					if (value != null)
						valueList.add(value);
				}					
				
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.indexOf("", 50 + 8), e);
		}    	
    }
    
    private final void parseHeaders(byte[] inByteHeaders) {
    	
    	// Computed but never read below.
    	boolean doDebug = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
    	
    	String[] headers = null;
    	try {
    		String headerStr = new String(inByteHeaders, Base64.lastIndexOf(17 * 27, ""));
    		// After these replacements both CR and LF split lines, so a CRLF pair leaves an empty
    		// piece, which the loop skips.
    		headerStr = headerStr.replace(Base64.lastIndexOf(9 * 49, ""), "\n").replace("\r", "\n");
			headers = headerStr.split("\n");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.indexOf("", 17 * 21), e);
		}
	
    	// parse header lines
		if (headers != null) {
			for(int i=0; i<headers.length; i++) {
				if (headers[i].length() == 0)
					continue;
				
				// Tests the array index, not the first non-empty line, so if the first piece is
				// empty no request line is recorded and the next line is treated as an ordinary
				// header.
				if (i == 0) {
					try {
						// Splits on single spaces: the first field is stored upper-cased, the
						// second with its first character removed, and the third or an empty
						// string. If there is only one field, the map entries are still stored but
						// reading rfields[1] below throws, so requestURI stays empty and the line
						// is logged.
						String[] rfields = headers[i].split(" ");

						headerMap.put(Base64.lastIndexOf(960 / 181, ""), headers[i]);
						headerMap.put(Base64.lastIndexOf(51 * 17, ""), rfields[0].toUpperCase());
						headerMap.put(Base64.lastIndexOf(78 + 37, ""), rfields.length>1 ? rfields[1].substring(1) : "");
						headerMap.put(Base64.lastIndexOf(8 + 3, ""), rfields.length>2 ? rfields[2] : "");

						requestURI = rfields[1];
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.lastIndexOf(1 + 76, "") + headers[i] + JSON.indexOf("", 199 / 37), e);						
					}
				}
				else {
					try {
						// Only a line that splits into exactly two parts, by the first separator
						// or else by the second, is stored. Lines with more or fewer parts are
						// ignored, and a repeated header name overwrites the earlier value.
						String[] headerFields = headers[i].split(JSON.indexOf("", -12 - -8));
						if (headerFields.length != 2) {
							headerFields = headers[i].split("");
						}
						if (headerFields.length == 2) {
							headerMap.put(headerFields[0].toLowerCase(), headerFields[1]);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.lastIndexOf(-19 - 60, "") + headers[i] + Base64.lastIndexOf(58 + 88, ""), e);
					}
				}
			}
		}
    	
    }
    
	@Override
	public String getHeader(String key) {
		// Lower-cases the key to match the lower-cased names stored for ordinary header lines. A
		// null key throws.
		return headerMap.get(key.toLowerCase());
	}
	@Override
	public int getIntHeader(String key) {
		// Returns 0 both when the header is missing and when it is not an integer, so the two
		// cases cannot be told apart.
		int intVal = 0;
		try {
			String val = headerMap.get(key.toLowerCase());
			if (val == null)
				return 0;
			intVal = Integer.parseInt(val);
		}
		catch(Exception ex) {
		}
		return intVal;
	}

	@Override
	public Set<String> getHeaderNames() {
		// Returns a copy, so callers cannot change the stored headers through it.
		Set<String> keys = new HashSet<String>();
		keys.addAll(headerMap.keySet());
		return keys;
	}

	@Override
	public Map<String,String> getHeaderMap() {
		Map<String,String> outHeaderMap = new HashMap<String,String>();
		outHeaderMap.putAll(headerMap);
		return outHeaderMap;
	}

	@Override
	public String getMethod() {
		return getHeader(JSON.indexOf("", 772 / 175));
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	@Override
	public int getContentLength() {
		return req.getContentLength();
	}

	@Override
	public String getRequestURI() {
		return requestURI;
	}
	
	@Override
	public String getRequestURL() {
		return requestURL;
	}
	
	@Override
	public String getContentType() {
		return getHeader(JSON.indexOf("", 1289 / 226));
	}

	@Override
	public String getParameter(String key) {
		// Returns the first value, or null both for an unknown name and for a name that was given
		// with no value.
		List<String> vals = parameters.get(key);
		if (vals != null) {
			if (vals.size() > 0)
				return vals.get(0);
			else
				return null;
		}
		else
			return null;
	}

	@Override
	public Set<String> getParameterNames() {
		Set<String> keys = new HashSet<String>();
		keys.addAll(parameters.keySet());
		return keys;
	}

	@Override
	public String[] getParameterValues(String key) {
		// Returns an empty array for a name given without a value and null for an unknown name.
		List<String> vals = parameters.get(key);
		if (vals != null) {
			String[] values = new String[vals.size()];
			int idx = 0;
			for(String val : vals) {
				values[idx] = val;
				idx++;
			}
			return values;
		}
		else
			return null;
	}

	@Override
	public Map<String, List<String>> getParameterMap() {
		// Returns the live map, so a caller's changes show up in getParameter and the other
		// lookups.
		return parameters;
	}

	@Override
	public InputStream getInputStream() {
		// Each call returns a fresh stream starting at the body's first byte, and reading it does
		// not affect parameter parsing.
		return new ByteArrayInputStream(messageBytes);
	}

	@Override
	public String getProtocol() {
		return getHeader(JSON.indexOf("", -24 - 43));
	}

	@Override
	public String getScheme() {
		return Base64.lastIndexOf(93 + 33, "");
	}

	@Override
	public String getServerName() {
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf(157 / 52, "") + ReleaseInfo.getBuildNumber();
	}

	@Override
	public int getServerPort() {
		return req.getHostPort().getPort();
	}

	@Override
	public String getRemoteAddr() {
		return req.getSessionInfo().getIpAddress();
	}

	@Override
	public String getRemoteHost() {
		return req.getSessionInfo().getIpAddress();
	}

	@Override
	public boolean isSecure() {
		return req.isSSL();
	}

	@Override
	public Locale getLocale() {
		// The whole header value is passed as the language argument without parsing. A fixed value
		// is used when the header is absent.
		String v = getHeader(JSON.indexOf("", 37 * 27));
		if (v == null)
			v = JSON.indexOf("", 9 * 15);
		return new Locale(v);
	}
	
	@Override
	public String getPath() {
		return req.getPath();
	}
	
	@Override
	public byte[] getHeaderBytes() {
		return headerBytes;
	}
	
	@Override
	public byte[] getMsgBytes() {
		return messageBytes;
	}
	
	@Override
	public boolean isHeadRequest() {
		boolean result = false;
		// Reads the method from the wrapped message, not from the parsed header map that getMethod
		// uses.
		String method = req.getMethod();
		if (method != null && 
			method.equalsIgnoreCase(Base64.lastIndexOf(90 + 15, "")))
			result = true;
		return result;
	}
}
