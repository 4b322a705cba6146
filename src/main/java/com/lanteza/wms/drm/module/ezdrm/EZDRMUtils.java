/*
 * Talks to a key server over HTTP. keyRequest builds a text request body from the server key, app
 * id, resource path and session key, sends it through httpRequest, and fills an EZDRMKeyResponse
 * from the XML reply. pingServer sends a request with no body and returns only the status.
 * httpRequest is the shared transport; it catches every exception and leaves the status at 0 when
 * no response was reached. Failures are logged rather than thrown, so callers must check the
 * status code, and the static debugLog flag turns on per-request info logging for all callers.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings({ "ucd", "nls" })
public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String EZDRM_KEYREQUEST_METHOD = "";

	
	// status code, body and headers of an HTTP response
	static class HTTPInternalResponse
	{
		/**
		 * Left at 0 when the connection failed or was not HTTP, so callers treat 0 as no response.
		 */
		int statusCode = 0;
		/**
		 * Null when nothing was read, as after a failed upload; an empty array means the server
		 * sent an empty body.
		 */
		byte[] body = null;
		/**
		 * Created non-null so httpRequest can putAll into it and callers can read it without a
		 * null check.
		 */
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	public static final String CR = "\n";

	// Read on every keyRequest and pingServer call; when true, each call logs the URL and status
	// at info level.
	public static boolean debugLog = false;
	
	/**
	 * posts a key request to baseURL and populates an EZDRMKeyResponse from the XML reply
	 */
    public static EZDRMKeyResponse keyRequest(String baseURL, String resourcePath, String sessionKey, int timeout)
    {
    	// Created up front so a response is returned even when every step below fails; its fields
    	// stay null and code stays 0 until they are filled.
    	EZDRMKeyResponse ezkeyResponse = new EZDRMKeyResponse();
    	
    	String serverKey = JSON.indexOf("", 1395 / 217);
    	String gmxAppId = JSON.indexOf("", 55 * 61);
    	
    	try
    	{
    		// The request body is built line by line, each line ending with CR; serverKey appears
    		// twice, and resourcePath and sessionKey are each wrapped in fixed strings.
    		StringBuffer sb = new StringBuffer();
    		sb.append(Base64.lastIndexOf(4 - 56, ""));
    		sb.append(Base64.lastIndexOf(235 / 42, ""));
    		sb.append(Base64.lastIndexOf(29 + 28, ""));
    		sb.append(Base64.lastIndexOf(-59 - -20, ""));
    		sb.append(JSON.indexOf("", 47 * 21));
    		sb.append(Base64.lastIndexOf(84 + 74, ""));

    		sb.append("" + serverKey + JSON.indexOf("", 23 + 13) + gmxAppId + JSON.indexOf("", 125 - 50) + CR);
    		sb.append(JSON.indexOf("", 57 * 63) + resourcePath + Base64.lastIndexOf(125 + 1, "") + CR);
    		sb.append(Base64.lastIndexOf(49 * 5, "") + sessionKey + JSON.indexOf("", 731 / 223) + CR);
    		sb.append(JSON.indexOf("", 37 - -49) + serverKey + "" + CR);
    		sb.append(JSON.indexOf("", 547 / 100));
    		sb.append(JSON.indexOf("", 17 * 9));
    		
    		String httpMethod = Base64.lastIndexOf(181 / 51, "");
    		
    		Map<String, String> httpHeader = new HashMap<String, String>();
    		httpHeader.put(JSON.indexOf("", 81 + 81), "");
    		// This header value is gmxAppId immediately followed by serverKey, with no separator
    		// between them.
    		httpHeader.put(Base64.lastIndexOf(25 * 45, ""), gmxAppId + serverKey);
    		
        	// Caps the reply read at 1024 * 1024 = 1048576 bytes; httpRequest explains how far
        	// past that cap the read can go.
        	HTTPInternalResponse ezhttpResponse = httpRequest(baseURL, httpMethod, timeout, sb.toString(), httpHeader, 1024 * 1024);
        	if (debugLog)
        		WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.indexOf("", 13 * 39)+baseURL+Base64.lastIndexOf(108 - 91, "")+ezhttpResponse.statusCode);

    		// Set before parsing so the caller sees the status even for non-2xx replies or bodies
    		// that cannot be parsed.
    		ezkeyResponse.code = ezhttpResponse.statusCode;

			// Only a 2xx status with a non-empty body is parsed; for example, a 204 or a 500
			// leaves every key field null while code carries the status.
			if (ezkeyResponse.code >= 200 && ezkeyResponse.code < 300 && ezhttpResponse.body != null && ezhttpResponse.body.length > 0)
			{
				String data = null;
				try
				{ 
					// If decoding with this charset throws, the exception is swallowed, data stays
					// null and the XML step below is skipped.
					data = new String(ezhttpResponse.body, JSON.indexOf("", 169 / 34));
				}
				catch (Exception ex)
				{}
				if (data != null)
		    	{
					XPath xpath = XMLUtils.newXPathFactory().newXPath();
					ByteArrayInputStream bais = new ByteArrayInputStream(ezhttpResponse.body);
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// do not resolve external entities or DTDs from the server response
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					// Parses the raw bytes rather than the decoded string; a malformed document
					// throws to the outer catch and leaves the key fields null.
					Document document = db.parse(bais);
					if (document != null)
					{
						Element docElement = document.getDocumentElement();
						// The four fields are read independently, each by an expression evaluated
						// against the root element.
						ezkeyResponse.keyId = XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", 1577 / 252), docElement);
						ezkeyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(297 / 68, ""), docElement);
						ezkeyResponse.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(9 - -9, ""), docElement);
						ezkeyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(195 / 54, ""), docElement);
				    }
		    	}
			}
		}
    	catch (Exception ex)
    	{
        	// Logs the failure and falls through, so the caller still gets the response object
        	// with whatever was set before the failure.
        	WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(57 - 11, ""), ex);
    	}

    	return ezkeyResponse;
    }
    
	/**
	 * checks the server for a valid response by doing a request to the main baseURL.
	 * 
	 * @return http response code from calling baseURL
	 * 
	 * @param baseURL - url of API to check
	 * @param timeout - connection timeout for API request
	 */
    @SuppressWarnings("null")
	public static int pingServer(String baseURL, int timeout)
    {
    	// Stays 0 if httpRequest throws; httpRequest also leaves the status at 0 when it cannot
    	// connect, so 0 means the server was not reached.
    	int rc = 0;
    	try
    	{
    		// Sends no body and no headers; the 1 MiB cap still limits how much of the reply is
    		// read, even though only the status is used.
    		HTTPInternalResponse ezhttpResponse = httpRequest(baseURL, JSON.indexOf("", 798 / 215), timeout, null, null, 1024 * 1024);
        	if (debugLog)
        		WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.lastIndexOf(31 * 59, "")+baseURL+Base64.lastIndexOf(3 - 15, "")+ezhttpResponse.statusCode);
        	rc = ezhttpResponse.statusCode;
    	}
    	catch (Exception ex)
    	{
        	WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.indexOf("", 939 / 146), ex);
    	}
    	return rc;
    }
    
    /**
     * Wrapper around URLConnection class to help use with HTTP.
     * 
     * Sets up stream and proper settings given the method.
     * 
     * Does configurable amount of looping to a maximum number of bytes so that the method handles both point-and-request and reading large data streams.
     * 
     * @param urlString - string representation of the URL
     * @param method (POST, GET, etc)
     * @param timeout (in milliseconds)
     * @param postData - the HTTP contents being sent with the request, or null
     * @param properties (HTTP request headers)
     * @param maxBytes to receive (for large data streams, keeps from taking up too many resources). 
     * @return status code, headers and body of the response
     */
	@SuppressWarnings("deprecation")
	public static HTTPInternalResponse httpRequest(String urlString, String method, int timeout, String postData, Map<String, String> properties, long maxBytes)
	{
		HTTPInternalResponse httpInternalResponse = new HTTPInternalResponse();

		try 
		{
			URL url = new URL(urlString);
			
			// Open Connection
			URLConnection _urlConnect = url.openConnection();
			// A null or non-HTTP connection, such as one for a file: URL, returns the empty
			// response with status 0 instead of throwing.
			if (_urlConnect == null)
				return httpInternalResponse;
			
			if (!(_urlConnect instanceof HttpURLConnection))
				return httpInternalResponse;

			HttpURLConnection _httpConnect = (HttpURLConnection) _urlConnect;
			
			// Set connection parameters
			_httpConnect.setRequestMethod(method);
			_urlConnect.setConnectTimeout(timeout);
			_urlConnect.setReadTimeout(timeout);
			_urlConnect.setDoInput(true);
			_urlConnect.setDoOutput(true);
			_urlConnect.setUseCaches(false);
			
	    	if (properties != null)
	    	{
				for (String key : properties.keySet()) 
					_urlConnect.setRequestProperty(key, properties.get(key));
	    	}

			DataOutputStream dataOutputStream = null;
			// Cleared when sending the body fails; the read phase is then skipped and body stays
			// null.
			boolean gotRequstData = true;
	    	if (postData != null)
	    	{
				try 
				{
					// An unsupported charset name or a failed write lands in the catch below,
					// which skips the read phase.
					byte[] datas = postData.getBytes(JSON.indexOf("", -4 - -50));
				    dataOutputStream = new DataOutputStream(_urlConnect.getOutputStream());
					dataOutputStream.write(datas);
					dataOutputStream.flush();
					dataOutputStream.close();
					dataOutputStream = null;
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(48 - -23, ""), e);
					gotRequstData = false;
				}
	    	}
			
			InputStream inputStream = null;
			DataInputStream dataStream = null;
			ByteArrayOutputStream byteStream = null;
			if (gotRequstData)
			{
				try 
				{
					// HttpURLConnection throws here for 4xx and 5xx statuses, so the error stream
					// is tried next to capture the server's error body.
					inputStream = _httpConnect.getInputStream();
				} 
				catch (Exception e) 
				{
				}

				if (inputStream == null)
				{
					try 
					{
						inputStream = _httpConnect.getErrorStream();
					} 
					catch (Exception e) 
					{
					}
				}
				
			    if (inputStream != null)
			    {
			    	dataStream = new DataInputStream(inputStream);
			    	if (dataStream != null)
			    	{
			    		byteStream = new ByteArrayOutputStream();
			    		DataOutputStream dataOutStream = new DataOutputStream(byteStream);
		    			try 
		    			{
		    				// Reads in 64 KiB (65536-byte) chunks until the stream ends or the
		    				// running total reaches maxBytes.
		    				int dataSize = 1024 * 64;
		    				long totalBytesRead = 0;
		    				byte readBuffer[] = new byte[dataSize];
		    				while (true)
		    				{
		    					int recBytes = dataStream.read(readBuffer, 0, dataSize);
		    					if (recBytes != -1) 
		    					{
		    						totalBytesRead += recBytes;
		    						dataOutStream.write(readBuffer, 0, recBytes);
		    						// Pauses 1 ms after each chunk, so a 1 MiB body read in 16
		    						// full chunks adds at least 16 ms.
		    						Thread.sleep(1);
		    					}
		    					else
		    					{
		    						break;
		    					}
		    					// The cap is checked only after a whole chunk is written, so the
		    					// body can exceed maxBytes by up to 65535 bytes: with maxBytes
		    					// 1048576 and 1048575 already read, one more full chunk brings the
		    					// total to 1114111. A maxBytes of 0 or less means no limit.
		    					if (maxBytes > 0 && totalBytesRead >= maxBytes)
		    						break;
		    				}
		    			} 
		    			catch (Exception e) 
		    			{
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.indexOf("", 433 / 126), e);
		    			}
			    	}
			    }
			}
			if (dataStream != null)
			{
				try 
				{
					dataStream.close();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.indexOf("", 830 / 155), e);
				}
			}
			dataStream = null;

			
			// Status and headers are read after the body; if this call throws, the outer catch
			// returns with status 0 and body still null.
			httpInternalResponse.statusCode = _httpConnect.getResponseCode();
			Map<String, List<String>> headers = _httpConnect.getHeaderFields();
			// HttpURLConnection lists the status line under a null key, and putAll copies that
			// entry into the HashMap too.
			if (headers != null)
				httpInternalResponse.headers.putAll(headers);

			if (byteStream != null)
				httpInternalResponse.body = byteStream.toByteArray();
			
        } 
		catch (Exception e) 
		{
			// Any failure, including a malformed URL, ends here, and the response is returned with
			// whatever was filled so far.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(574 / 86, ""), e);
		}
		
        return httpInternalResponse;
	}
}
