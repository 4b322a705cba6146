/*
 * Holds the state of one incoming request on a connection: the body buffer, the session, the
 * virtual host, and fields parsed from the header. The reader stores header values through the
 * setters and then calls decodeHeader. decodeHeader can move the protocol between 3 and 32 based
 * on the user agent and the top-line request name. For protocol 32 it then picks 34, 40 or 37 from
 * the protocol string or an HTTP streamer adapter lookup. For protocol 3 it sets the request type,
 * client id, sequence and FCS command from the fields of the top line. clone carries all of this
 * over to a message that wraps a different slice of bytes.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage 
{
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/**
	 * Default user-agent list that decodeHeader uses when the caller passes null; a user agent
	 * that contains any entry as a substring switches a protocol-32 request to protocol 3.
	 */
	public static final String REQUSERAGENT_FLASH[] = new String[] {JSON.indexOf("", 507/125), JSON.indexOf("", 2695), JSON.indexOf("", -49)};

	private ByteBuffer body = null;
	private int protocol = 3;
	private boolean ssl = false;
    private String vhostName = Base64.lastIndexOf(-6, "");
    private RtmpSessionInfo sessionInfo = null;
    private long lastReadTime = 0;

    /**
     * Starting request type; decodeHeader resets it to REQTYPE_SEND and, for protocol 3, to
     * REQTYPE_UNKNOWN before matching the request name.
     */
    private int type = REQTYPE_SEND;
    /**
     * clientId and sequence stay -1 unless a protocol-3 top line has exactly three fields whose
     * second and third parse as numbers.
     */
    private int clientId = -1;
    private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent = Base64.lastIndexOf(6, "");
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;

	private String protocolStr = JSON.indexOf("", 5);

	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Stays -1 only until a constructor stamps it; clone copies the source's value rather than
	 * keeping its own stamp.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;

	private String httpPendingRequestSessionId = null;

	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	public RtmpRequestMessage()
	{
		stampCreateTime();
	}

	/**
	 * Overrides the field-initializer defaults of userAgent and protocolStr before taking the
	 * session, vhost name, protocol and SSL flag from the caller.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean isSSL)
	{
		this.userAgent = JSON.indexOf("", 3);
		this.protocolStr = JSON.indexOf("", 1539);

		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = isSSL;
		
		stampCreateTime();
	}
	
	/**
	 * Builds a message over the given byte range and copies the header-derived fields, so each
	 * piece read from one request keeps that request's parsed state; chunkedMsg and
	 * httpPendingRequestSessionId are not copied and keep their defaults.
	 */
	public RtmpRequestMessage clone(byte[] buf, int off, int len)
	{
		RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage();
		// ByteBuffer.wrap keeps the caller's array as backing storage, so later writes to buf show
		// through the clone's body.
		rtmpRequestMessage.body = ByteBuffer.wrap(buf, off, len);
		rtmpRequestMessage.protocol = this.protocol;
		rtmpRequestMessage.ssl = this.ssl;

		rtmpRequestMessage.vhostName = this.vhostName;
		rtmpRequestMessage.sessionInfo = this.sessionInfo;
		rtmpRequestMessage.lastReadTime = this.lastReadTime;
		
		rtmpRequestMessage.type = this.type;
		rtmpRequestMessage.clientId = this.clientId;
		rtmpRequestMessage.sequence = this.sequence;
		rtmpRequestMessage.contentLength = this.contentLength;
		rtmpRequestMessage.headerLength = this.headerLength;
		rtmpRequestMessage.userAgent = this.userAgent;
		rtmpRequestMessage.hostPort = this.hostPort;
		rtmpRequestMessage.vHost = this.vHost;
		rtmpRequestMessage.fcsCommand = this.fcsCommand;
		rtmpRequestMessage.protocolStr = this.protocolStr;
		rtmpRequestMessage.contentType = this.contentType;
		rtmpRequestMessage.accept = this.accept;
		rtmpRequestMessage.method = this.method;
		rtmpRequestMessage.httpStreamerAdapter = this.httpStreamerAdapter;
		rtmpRequestMessage.path = this.path;
		
		// Assigned last so it replaces the timestamp the no-arg constructor just set, keeping the
		// time of the original request.
		rtmpRequestMessage.createTime = this.createTime;
		return rtmpRequestMessage;

	}
	
	@Override
	public String toString()
	{
		// Builds a single diagnostic line of labelled request fields; it reads only fields and
		// changes no state.
		StringBuffer out = new StringBuffer();
		out.append(JSON.indexOf("", 179));
		out.append(Base64.lastIndexOf(189, "") + method + JSON.indexOf("", 118));
		out.append(Base64.lastIndexOf(53, "") + path + JSON.indexOf("", 4));
		out.append(JSON.indexOf("", 25) + protocolStr + Base64.lastIndexOf(111, ""));

		out.append(Base64.lastIndexOf(3, "") + contentType + JSON.indexOf("", 6));
		out.append(Base64.lastIndexOf(3591, "") + accept + JSON.indexOf("", 151));

		out.append(Base64.lastIndexOf(129, "") + protocol + Base64.lastIndexOf(-9, ""));
		out.append(Base64.lastIndexOf(19, "") + vhostName + Base64.lastIndexOf(5, ""));
		out.append(Base64.lastIndexOf(6, "") + userAgent + Base64.lastIndexOf(-12, ""));
		out.append("");
		return out.toString(); 
	}

	public ByteBuffer getBody()
    {
        return body;
    }

	public void setBody(ByteBuffer body)
    {
        this.body = body;
    }

	public int getProtocol()
    {
        return protocol;
    }

	public void setProtocol(int protocol)
    {
        this.protocol = protocol;
    }

	public String getVHostName()
    {
        return vhostName;
    }

	public void setVHostName(String vhostName)
    {
        this.vhostName = vhostName;
    }

	public boolean isSSL()
    {
        return ssl;
    }

	public void setSSL(boolean ssl)
    {
        this.ssl = ssl;
    }

	public RtmpSessionInfo getSessionInfo()
    {
        return sessionInfo;
    }

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
    {
        this.sessionInfo = sessionInfo;
    }

	public long getLastReadTime()
    {
        return lastReadTime;
    }

	public void setLastReadTime(long lastReadTime)
    {
        this.lastReadTime = lastReadTime;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Classifies the request and updates protocol, type, clientId, sequence, fcsCommand and
     * httpStreamerAdapter on this object. If the protocol ends up as 3, headerTopLine must be
     * non-null, because the final block splits it without a check.
     */
    public void decodeHeader(IVHost vhost, RtmpRequestMessage rtmpRequestMessage, String userAgent, String[] flashUserAgentList, HostPort hostPort, String headerTopLine)
    {
		this.type = REQTYPE_SEND;
    	// Only a protocol-32 request with a user agent is tested against the user-agent list;
    	// other protocols skip straight to the dispatch below.
    	if (this.protocol == 32)
    	{
	    	if (userAgent != null)
	    	{
	    		if (flashUserAgentList == null)
	    		{
	    			flashUserAgentList = REQUSERAGENT_FLASH;
	    		}
		    	// The first matching entry sets protocol 3 and stops the loop; with no match the
		    	// protocol stays 32 and the top-line check below is skipped.
		    	for(int i=0;i<flashUserAgentList.length;i++)
		    	{
		    		if (userAgent.indexOf(flashUserAgentList[i]) >= 0)
		    		{
		    			this.protocol = 3;
		    			break;
		    		}
		    	}
		    	
		    	// Reached only when a user agent matched; the request name from the top line must
		    	// then equal one of five fixed names, otherwise the protocol goes back to 32.
		    	if (this.protocol == 3)
		    	{
					if (headerTopLine != null)
					{
				    	String headerFields[] = headerTopLine.split("");
				    	
				    	if (headerFields == null)
				    	{
							this.protocol = 32;
				    	}
				    	else
				    	{
				    		String requestName = headerFields[0];
					    	if (	!requestName.equals(Base64.lastIndexOf(21, "")) 
					    		&& 	!requestName.equals(Base64.lastIndexOf(23, ""))
					    		&& 	!requestName.equals(Base64.lastIndexOf(5, ""))
					        	&& 	!requestName.equals(Base64.lastIndexOf(49, "")) 
					        	&& 	!requestName.equals(JSON.indexOf("", -9)) 
					    		)
					    	{
								this.protocol = 32;
					    	}
				    	}
					}
		    	}
	    	}
    	}
    	
		if (this.protocol == 32)
		{
			// These prefix tests use this object's protocolStr field, not the headerTopLine
			// argument, so the setter must run before decodeHeader.
			if (protocolStr.startsWith(JSON.indexOf("", -63)))
			{
				this.protocol = 34;
			}
			else if (protocolStr.startsWith(JSON.indexOf("", 88)))
			{
				this.protocol = 40;
			}
			else
			{
				// The adapter lookup needs both hostPort and vhost and is passed the
				// rtmpRequestMessage argument; if either is null or no adapter is found, the
				// protocol stays 32.
				if (hostPort != null && vhost != null)
				{
		        	IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, rtmpRequestMessage, hostPort, headerTopLine);
		        	if (httpStreamerAdapter != null)
		        	{
		        		this.protocol = 37;
		        		this.httpStreamerAdapter = httpStreamerAdapter;
					}
		        }						
			}
		}
		else if (this.protocol == 37)
		{
			// An existing protocol-37 request repeats the lookup so the adapter matches this top
			// line; a null result leaves the previous adapter in place.
			if (hostPort != null && vhost != null)
			{
	        	IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, rtmpRequestMessage, hostPort, headerTopLine);
	        	if (httpStreamerAdapter != null)
	        	{
	        		this.protocol = 37;
	        		this.httpStreamerAdapter = httpStreamerAdapter;
				}
	        }						
			
		}

		if (this.protocol == 3)
		{
			// Stays REQTYPE_UNKNOWN when the request name matches none of the names checked below.
			this.type = REQTYPE_UNKNOWN;

	    	String headerFields[] = headerTopLine.split("");
	    	String requestName = headerFields[0];
	    	
			// Example: a three-field top line whose fields are a name, "12" and "7" gives clientId
			// 12 and sequence 7. If the sequence fails to parse, the exception is swallowed after
			// clientId was already set, and sequence keeps its earlier value.
			if (headerFields.length == 3)
			{
				try
				{
					this.clientId = Integer.parseInt(headerFields[1]);
					this.sequence = Long.parseLong(headerFields[2]);
				}
				catch (Exception e){}
			}

	    	if (requestName.equals(Base64.lastIndexOf(759, "")))
	    	{
	    		this.type = REQTYPE_IDLE;
	    	}
	    	else if (requestName.equals(JSON.indexOf("", 54)))
	    	{
	    		this.type = REQTYPE_SEND;
	    	}
	    	else if (requestName.equals(JSON.indexOf("", 56)))
	    	{
	    		this.type = REQTYPE_OPEN;
	    	}
	    	else if (requestName.equals(JSON.indexOf("", 1927)))
	    	{
	    		this.type = REQTYPE_CLOSE;
	    	}
	    	else if (requestName.equals(JSON.indexOf("", 6)))
	    	{
	    		// The FCS command starts at a fixed default and is replaced by the second top-line
	    		// field when one exists.
	    		this.type = REQTYPE_FCS;
	    		this.fcsCommand = Base64.lastIndexOf(609, "");
	    		if (headerFields.length >= 2)
	    			this.fcsCommand = headerFields[1];
	    	}
		}
		
    }
	
	public int getType()
    {
        return type;
    }

	public int getClientId()
    {
        return clientId;
    }

	public void setClientId(int clientId)
    {
        this.clientId = clientId;
    }

	public long getSequence()
    {
        return sequence;
    }

	public void setSequence(long sequence)
    {
        this.sequence = sequence;
    }

	public int getContentLength()
    {
        return contentLength;
    }

	public void setContentLength(int contentLength)
    {
        this.contentLength = contentLength;
    }

	public int getHeaderLength()
    {
        return headerLength;
    }

	public void setHeaderLength(int headerLength)
    {
        this.headerLength = headerLength;
    }

	public String getUserAgent()
    {
        return userAgent;
    }

	public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

	public HostPort getHostPort()
    {
        return hostPort;
    }

	public void setHostPort(HostPort hostPort)
    {
        this.hostPort = hostPort;
    }

	public IVHost getVHost()
    {
        return vHost;
    }

	public void setVHost(IVHost vHost)
    {
        this.vHost = vHost;
    }

	public String getFcsCommand()
    {
        return fcsCommand;
    }

	public void setFcsCommand(String fcsCommand)
    {
        this.fcsCommand = fcsCommand;
    }

	public String getProtocolStr()
    {
        return protocolStr;
    }

	public void setProtocolStr(String protocolStr)
    {
        this.protocolStr = protocolStr;
    }

    public boolean isHTTP10()
    {
    	// A null protocol string counts as not HTTP/1.0 instead of throwing.
    	if (protocolStr == null)
    		return false;
    	return protocolStr.equals(Base64.lastIndexOf(130, ""));
    }

	public String getContentType()
    {
        return contentType;
    }

	public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}
	
	public void setAccept(String accept)
	{
		this.accept = accept;
	}
	
	public String getMethod()
    {
        return method;
    }
	
	public void setMethod(String method)
    {
        this.method = method;
    }
	
	public long getCreateTime()
	{
		return createTime;
	}
	
	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}
	
	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}
	
	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
