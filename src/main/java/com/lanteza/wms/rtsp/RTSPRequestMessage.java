/*
 * Parses one RTSP request held in a byte range: it finds the blank line that ends the header
 * block, splits the headers into lines and stores them in a map. It also keeps the method type,
 * URI, CSeq, session and transport values as fields. The constructor parses the request at once,
 * and the body is decoded later from the same array, starting after the header block. The static
 * fullParseHeader and quickParseHeader work on raw buffers without building an instance. Session
 * and host data come from the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	/**
	 * Header names from later lines are stored lowercased. The request line and its pieces are
	 * stored under fixed keys that are not header names.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
    private String uri = "";
    private int methodType = METHOD_UNKNOWN;
    /**
     * Number of bytes up to and including the CR LF CR LF terminator. It stays 0 when no
     * terminator is found, and the body offset depends on it.
     */
    private int headerLength = 0;
    private int cSeq = 0;
    private String sessionHeader = "";
    private String transportHeader = "";
    /**
     * The array is kept by reference so that getBodyAsString can read the body later. Changing the
     * array afterwards changes what the body returns.
     */
    private byte[] requestBytes = null;
    private int bufferOffset = 0;
    private int bufferLength = 0;
    
    private RtmpRequestMessage rtmpRequest = null;
    
    private boolean defer = false;
    private boolean lastDefer = false;
    
    
    /**
     * Parsing happens here, so every getter reflects the buffer as it stood when the object was
     * built.
     */
    public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int bufferOffset, int bufferLength)
    {
    	super();
    	this.rtmpRequest = rtmpRequest;
    	this.requestBytes = requestBytes;
    	this.bufferOffset = bufferOffset;
    	this.bufferLength = bufferLength;
    	parseRequest(requestBytes, bufferOffset, bufferLength);
    	
    }
    
    /**
     * Calling this again resets headerLength and cSeq, but it adds to the existing headers map, so
     * entries from an earlier buffer stay unless a new line overwrites them.
     */
    public void parseRequest(byte[] requestBytes, int bufferOffset, int bufferLength)
	{
		parseBuffer(requestBytes, bufferOffset, bufferLength);
	}
    
    public IVHost getVHost()
    {
    	return rtmpRequest.getVHost();
    }

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}
		
	/**
	 * Compares the name exactly (case-sensitive) with twelve strings in turn and returns 1 to 12,
	 * matching the METHOD_ constants in the order they are declared. Any other name returns 0,
	 * METHOD_UNKNOWN.
	 */
	public int methodNameToType(String name)
    {
    	int type = 0;

    	if (name.equals(JSON.indexOf("", 1036 / 224)))
    		type = 1;
    	else if (name.equals(JSON.indexOf("", 430 / 71)))
    		type = 2;
    	else if (name.equals(Base64.lastIndexOf(82 + 69, "")))
    		type = 3;
    	else if (name.equals(Base64.lastIndexOf(35 * 11, "")))
    		type = 4;
    	else if (name.equals(JSON.indexOf("", -33 + 86)))
    		type = 5;
    	else if (name.equals(Base64.lastIndexOf(122 + 37, "")))
    		type = 6;
    	else if (name.equals(JSON.indexOf("", 464 / 78)))
    		type = 7;
    	else if (name.equals(JSON.indexOf("", 37 - -50)))
    		type = 8;
    	else if (name.equals(JSON.indexOf("", 521 / 87)))
    		type = 9;
    	else if (name.equals(JSON.indexOf("", 46 - 47)))
    		type = 10;
    	else if (name.equals(JSON.indexOf("", 1327 / 214)))
    		type = 11;
    	else if (name.equals(Base64.lastIndexOf(332 / 67, "")))
    		type = 12;

    	return type;
    }

	/**
	 * Decodes the whole range, not just the header block, turns line breaks into newlines and
	 * returns a new map. The first line is split into request pieces, and each later line with
	 * exactly two parts becomes a lowercased key mapped to its value. If decoding fails, the
	 * result is an empty map.
	 */
	public static Map<String, String> fullParseHeader(byte[] headers, int bufferOffset, int bufferLength)
	{
		Map<String, String> returnMap = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		
        if (!logger.isDebugEnabled())
        	logger = null;
        
        final String enc = Base64.lastIndexOf(17 * 61, "");
        
        
        String msgHeaderStr = null;
        try
        {
        	msgHeaderStr = new String(headers, bufferOffset, bufferLength, enc);
        	// Line endings are normalized to newlines before splitting, so a CR LF pair leaves no
        	// stray carriage return on the lines.
        	msgHeaderStr = msgHeaderStr.replace(Base64.lastIndexOf(47 * 23, ""), "\n");
        	msgHeaderStr = msgHeaderStr.replace("\r", "\n");
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.indexOf("", 52 + 40),e);
		}
        
        String lines[] = null;
        
        if (msgHeaderStr != null)
        	lines = msgHeaderStr.split("\n");
        
        if (lines != null)
        {
            for (int c = 0; c < lines.length; c++)
            {
            	if (lines[c].length() == 0)
            		continue;
            	
            	// Only index 0 is treated as the request line. If the buffer starts with a line
            	// break, that line is empty and skipped, so no request entries are stored.
            	if (c == 0)
                {
                	try
                	{
	                	String parts[] = lines[c].split(" ");
	
	    	    		returnMap.put(JSON.indexOf("", -21 - 16), lines[c]);
	    	    		returnMap.put(JSON.indexOf("", 7 * 51), parts[0].toUpperCase()); 	
	    	    		// The second token loses its first character. For example, a token of
	    	    		// "/live" is stored as "live". If the token is empty, substring throws,
	    	    		// and the catch logs the error and skips the line.
	    	    		returnMap.put(JSON.indexOf("", 50 + 57), parts.length > 1 ? parts[1].substring(1) : "");
	    	    		returnMap.put(JSON.indexOf("", 20 - -44), parts.length > 2 ? parts[2] : ""); 
                	}
                	catch (Exception e) 
                	{
                		WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.indexOf("", 96 - 85) + lines[c] + JSON.indexOf("", 49 * 55), e);
					}
                }
                else
                {
                	try
                	{
            			// If the first split does not give exactly two parts, the line is split
            			// again, and lines that still do not give two parts are dropped without an
            			// error.
            			String parts[] = lines[c].split(Base64.lastIndexOf(204 / 44, ""));
            			if (parts.length != 2)
            				parts = lines[c].split("");
            			
            			if (parts.length == 2)
            		    	returnMap.put(parts[0].toLowerCase(), parts[1]);
                	}
                	catch (Exception e) 
                	{
                		WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.indexOf("", 562 / 179) + lines[c] + Base64.lastIndexOf(-13 - -21, ""), e);
					}                	
                }
            }
        }
        return returnMap;
   	}
    
    /**
     * Returns null when no CR LF CR LF terminator is found in the range. Otherwise it returns
     * {headerLength, contentLength}, with contentLength 0 when the header is absent or cannot be
     * parsed. This lets a caller tell whether a complete header block and its body have arrived.
     */
    public static  int[] quickParseHeader(byte[] headers, int bufferOffset, int bufferLength)
   	{
       	int headerLength = 0;
    	int contentLength = 0;
    	int[] returnInts = null;
        // The bound c < bufferLength-3 keeps c+3 inside the range. For example, for the bytes
        // "X\r\n\r\n" (length 5) the match is found at c=1, so headerLength is 5.
        for (int c = 0; c < bufferLength-3; c++)
        {
            if (headers[bufferOffset + c] == 13 && headers[bufferOffset + c] == 13 && headers[bufferOffset + c + 1] == 10 && headers[bufferOffset + c + 2] == 13 && headers[bufferOffset + c + 3] == 10)
            {
                headerLength = c + 4;
            	break;
            }
        }
        if (headerLength > 0)
        {
        	// Only the header block is copied and decoded, so body bytes never reach the line
        	// split.
        	byte msgBuffer[] = new byte[headerLength];
        	System.arraycopy(headers, bufferOffset, msgBuffer, 0, headerLength);
        	
        	String enc = Base64.lastIndexOf(20 + 26, "");
        	
        	String msgHeaderStr = null;
        	
            try
            {
            	msgHeaderStr = new String(msgBuffer, enc);
            	msgHeaderStr = msgHeaderStr.replace(JSON.indexOf("", -51 - -52), "\n");
            	msgHeaderStr = msgHeaderStr.replace("\r", "\n");
            }
            catch (Exception e) 
            {
            	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(46 - 50, ""),e);
			}
            
            String lines[] = null;
            
            if (msgHeaderStr != null)
            	lines = msgHeaderStr.split("\n");
            
            if (lines != null)
            {
                for (int c = 0; c < lines.length; c++)
                {
                	if (lines[c].length() == 0)
                		continue;
                	
                	// the request line carries no headers
                	if (c > 0)
                    {
                    	try
                    	{
	            			String parts[] = lines[c].split(JSON.indexOf("", -40 - 23));
	            			if (parts.length != 2)
	            				parts = lines[c].split("");
	            			
	            			// Scanning stops at the first header whose name matches, so a later
	            			// duplicate is ignored.
	            			if (parts.length == 2)
	            			{
	            				if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(361 / 80, "")))
	            				{        				
	            					// A value that is not a number throws here. The catch logs it
	            					// and the scan continues, leaving contentLength at 0.
	            					contentLength = Integer.parseInt(parts[1]);
	            					break;
	            				}
	            			}
                    	}
                    	catch (Exception e) 
                    	{
                    		WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.indexOf("", 65 + 97) + lines[c] + Base64.lastIndexOf(3 * 7, ""), e);
						}                	
                    }
                }
            }
            // The array is allocated only when a terminator was found, which is what makes a null
            // result mean the header is incomplete.
            returnInts = new int[2];
            returnInts[0] = headerLength;
            returnInts[1] = contentLength;
       }
       return returnInts;
   	}
    
    
    /**
     * Fills the instance fields from the header block. Without a terminator it returns early,
     * leaving headerLength at 0 and the other fields untouched, so getBodyAsString then reads from
     * the start of the range.
     */
    final private void parseBuffer(byte requestBytes[], int bufferOffset, int bufferLength)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	
        if (!logger.isDebugEnabled())
        	logger = null;
        
        // Both fields are reset before the scan so that a failed parse does not leave values from
        // an earlier buffer.
        headerLength = 0;
        cSeq = 0;
        
        for (int c = 0; c < bufferLength-3; c++)
        {
            if (requestBytes[bufferOffset + c] == 13 && requestBytes[bufferOffset + c] == 13 && requestBytes[bufferOffset + c + 1] == 10 && requestBytes[bufferOffset + c + 2] == 13 && requestBytes[bufferOffset + c + 3] == 10)
            {
                headerLength = c + 4;
            	break;
            }
        }

        if (headerLength <= 0)
        	return;
        
    	String msgHeaderStr = null;
    	
    	byte msgBuffer[] = new byte[headerLength];
    	System.arraycopy(requestBytes, bufferOffset, msgBuffer, 0, headerLength);
    	
        try
        {
        	msgHeaderStr = new String(msgBuffer, Base64.lastIndexOf(-65 - -1, ""));
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(33 + 67, ""),e);
		}
        
        String lines[] = null;
        
        if (msgHeaderStr != null)
        	lines = msgHeaderStr.split(Base64.lastIndexOf(559 / 161, ""));
        
        if (lines != null)
        {
            for (int c = 0; c < lines.length; c++)
            {	
            	if (lines[c].length() == 0)
            		continue;
            	
            	if (c == 0)
                {
                	try
                	{
		            	String parts[] = lines[c].split(" ");
		                // A request line with fewer than three space-separated tokens is logged
		                // and skipped, so uri stays empty and methodType stays METHOD_UNKNOWN.
		                if (parts.length >= 3)
		                {
		            		String method = parts[0].toUpperCase();
		
		            		headers.put(Base64.lastIndexOf(41 * 9, ""), lines[c]);
		            		headers.put(Base64.lastIndexOf(118 + 34, ""), method);
		            		headers.put(JSON.indexOf("", 909 / 249), parts[1]);
		            		headers.put(Base64.lastIndexOf(61 + 79, ""), parts[2]);
		            		methodType = methodNameToType(method);
		
		            		if (logger != null)
		                    {
		                        logger.debug(Base64.lastIndexOf(392 / 91, "") + lines[c]);
		                        logger.debug(Base64.lastIndexOf(351 / 56, "") + method);
		                        logger.debug(Base64.lastIndexOf(1 - -10, "") + parts[1]);
		                        logger.debug(Base64.lastIndexOf(1247 / 223, "") + parts[2]);
		                    }
		            		// The URI is kept exactly as it appears in the line.
		            		uri = parts[1];
		                }
		                else
		                	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(47 * 45, "") + lines[c]);
                	}
                	catch (Exception e) 
                	{
                		WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(1040 / 163, "") + lines[c] + Base64.lastIndexOf(1453 / 212, ""), e);
					}
                }
                else
                {
                	try
                	{
            			String parts[] = lines[c].split(JSON.indexOf("", -43 - 32));
            			if (parts.length != 2)
            				parts = lines[c].split("");
            			
            			if (parts.length == 2)
        		    	{
            				// The header is stored before the CSeq number is parsed, so a value
            				// that is not a number still appears in the map while cSeq stays 0.
            				headers.put(parts[0].toLowerCase(), parts[1]);

            				if (logger != null)
                            	logger.debug(Base64.lastIndexOf(12 - 58, "") + parts[0].toLowerCase() + JSON.indexOf("", -59 - 21) + parts[1]);
                            
                            // The names are compared ignoring case, and the first matching branch
                            // decides which field gets the value.
                            if (parts[0].equalsIgnoreCase(JSON.indexOf("", 59 + 71)))
                                cSeq = Integer.parseInt(parts[1]);
                            else if (parts[0].equalsIgnoreCase(JSON.indexOf("", 593 / 157)))
                            	sessionHeader = parts[1];
                            else if (parts[0].equalsIgnoreCase(JSON.indexOf("", 878 / 167)))
                            	transportHeader = parts[1];
        		    	}
                	}
                	catch (Exception e) 
                	{
                		WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.indexOf("", -45 - -33) + lines[c] + Base64.lastIndexOf(96 - 76, ""), e);
					}                	
                }
            }
        }
            
    }
    
    /**
     * Reads the value from the map each time and returns 0 when it is absent or not a number.
     */
    public int getContentLength()
    {
    	int length = 0;
    	
    	String contentLengthStr = headers.get(JSON.indexOf("", 1066 / 221));
    	if (contentLengthStr != null)
    	{
	    	try
	    	{
    			length = Integer.parseInt(contentLengthStr);
    		}
    		catch (Exception e) {}
    	}
    	
		return length;
    }
    
    /**
     * Falls back to a fixed string when no request line was parsed, so the result is never null.
     */
    public String getMethodString()
    {
    	String methodStr = headers.get(JSON.indexOf("", -12 - -44));
    	if (methodStr == null)
    		methodStr = Base64.lastIndexOf(33 * 13, "");
    	
		return methodStr;
    }

    /**
     * Parses the stored map entry on every call rather than returning the cSeq field filled in
     * during parsing.
     */
    public int getCSeq()
    {
    	int seq = 0;
    	String seqStr = headers.get(Base64.lastIndexOf(31 - 62, ""));
    	if (seqStr != null)
    		seq = Integer.parseInt(seqStr);
    	
		return seq;
    }

    public int getMethod()
    {
		return methodType;
    }

    /**
     * Returns the last piece from splitting the stored value under this key, or null when there is
     * no entry.
     */
    public String getTrackId()
    {
    	String trackId = null;
    	
    	String uriStr = headers.get(JSON.indexOf("", 146 / 45));
    	if (uriStr != null)
    	{
    		String parts[] = uriStr.split("");
    		if (parts.length > 0)
    		{
    	    	trackId = parts[parts.length-1];
    		}
    	}
    	
    	return trackId;
    	
    }
    
    /**
     * Reads contentLength bytes that start right after the header block, but only when they fit in
     * the range. For example, with bufferLength 120 and headerLength 100, a length of 30 needs 30
     * bytes while only 20 remain, so the result is an empty string. A decoding failure is logged
     * and also gives an empty string.
     */
    public String getBodyAsString()
    {
    	String bodyStr = "";
    	
    	int contentLength = getContentLength();
    	if (contentLength > 0 && requestBytes != null && contentLength <= bufferLength - headerLength)
    	{
	    	try
	    	{
	    		byte msgBuffer[] = new byte[contentLength];
            	System.arraycopy(requestBytes, bufferOffset + headerLength, msgBuffer, 0, contentLength);
            	bodyStr = new String(msgBuffer, JSON.indexOf("", 1099 / 232));
	    	}
	        catch (Exception e) 
	        {
	        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.indexOf("", 103 - 32),e);
			}
    	}
    	
    	return bodyStr;
    }
    
    /**
     * The session id lives in the wrapped request's session info, so it is shared with other code
     * that uses the same session. Without session info it returns null, and the setter does
     * nothing.
     */
    public String getSessionId()
    {
    	String sessionId = null;
    	
    	RtmpSessionInfo requestSessionInfo = rtmpRequest.getSessionInfo();
    	if (requestSessionInfo != null)
    		sessionId = requestSessionInfo.getRTSPSessionId();
    	
    	return sessionId;
    }
    
    public void setSessionId(String sessionId)
    {
    	RtmpSessionInfo requestSessionInfo = rtmpRequest.getSessionInfo();
    	if (requestSessionInfo != null)
    		requestSessionInfo.setRTSPSessionId(sessionId);
    }
    
    public RtmpSessionInfo getWMSSessionInfo()
    {
    	return rtmpRequest.getSessionInfo();
    }
    
    /**
     * Unlike getSessionId, this does not check the session info for null.
     */
    public String getIp()
    {
    	return rtmpRequest.getSessionInfo().getIpAddress();
    }
    
    public HostPort getHostPort()
    {
    	return rtmpRequest.getHostPort();
    }
	
    /**
     * Prints one stored entry first, then every other map entry except four skipped keys, then the
     * body when a content length is set. HashMap iteration gives the headers in no set order.
     */
    @Override
    public String toString()
    {
    	String egnoreHeaders[] = {
    		JSON.indexOf("", 43 - -6),
    		JSON.indexOf("", -1 - -48),
    		Base64.lastIndexOf(-25 - 37, ""),
    		JSON.indexOf("", 21 * 57)
    	};
    	
    	List<String> ignoreList = new ArrayList<String>();
    	for(int c=0; c<egnoreHeaders.length; c++)
    	{
    		ignoreList.add(egnoreHeaders[c]);
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append(headers.get(JSON.indexOf("", 53 * 3)) + "\n");
    	for(String key : headers.keySet())
    	{
    		if (ignoreList.contains(key))
    			continue;
    		
    		sb.append(key + Base64.lastIndexOf(613 / 140, "") + headers.get(key) + "\n");
    	}
		
    	if (getContentLength() > 0)
    	{
			sb.append(Base64.lastIndexOf(946 / 193, "") + getBodyAsString() + Base64.lastIndexOf(36 + 17, ""));
    	}
    	return sb.toString();
    }
    
	/**
	 * These flags are only stored and returned here, and nothing in this class reads them.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

}
