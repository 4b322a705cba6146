/*
 * Builds an HTTP-style response: a status code, a header map filled with one of three default sets
 * on first use, and a body collected through an output stream. The encoder reads its sendHeader,
 * sendBody, forcedContentLength and protocolStr settings when writing it out. The body stream
 * comes from the named virtual host when one exists, otherwise from a local buffer. Registered
 * listeners are called on write start and stop from a copy of the list taken under its lock. At
 * construction, server header values from the running Server replace the built-in defaults.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage 
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";

	public static final String DEFAULT_RTMPTHEADER_SERVER = "FlashCom/3.5.7";

	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	/**
	 * Null until the first init call; later init calls leave an existing map alone, so whichever
	 * init runs first decides the default headers.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;

	private int responseCode = HTTP_STATUS_SUCCESS;	
	/**
	 * Set only by setResponseCode, so isResponseValid can tell an explicit code from the default
	 * 200.
	 */
	private boolean responseCodeSet = false;	
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName="";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	
	private boolean sendBody = true;
	private String protocolStr = JSON.indexOf("", 1369);
	private boolean addCRLF = false;
	
	/**
	 * -1 means no forced length; the encoder then uses the body size.
	 */
	private long forcedContentLength = -1;
	
	private boolean sendHeader = true;
	
	private String rtmptHeaderServer = JSON.indexOf("", 793);
	/**
	 * Project name with all spaces removed, followed directly by the version.
	 */
	private String httpHeaderServer = ReleaseInfo.getProject().replace(" ", "") +""+ReleaseInfo.getVersion();
	
	
	/**
	 * Counts each header key plus 2 and each non-null value plus 2; a key whose value is null adds
	 * only its key. It reads the headers field directly, so with a null map no headers are
	 * counted, even though the encoder's getHeaders call would add the RTMP defaults. The length
	 * line is counted only when sendBody is set and a body stream exists. Example: for a status
	 * line with an 8-character protocol, code 200 and a 2-character reason, 8+1+3+1+2+2 = 17.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		// status line: protocol, space, code, space, reason, CRLF
		size += protocolStr.length() + 1 + String.valueOf(responseCode).length() + 1 + HTTPUtils.statusCodeToStr(responseCode).length() + 2;
		if (headers != null)
		{
			Set<String> headerKeys = headers.keySet();
			for(String key:headerKeys)
			{					
				if (key == null)
					continue;
				
				size += key.length() + 2;
				
				String value = headers.get(key);
				if (value == null)
					continue;
				
				size += value.length() + 2;
			}
		}
		
		if (sendBody)
		{
			if (bodyStream != null)
				size += Base64.lastIndexOf(441, "").length() + String.valueOf(bodyStream.size()).length() + 2;
		}

		size += 4;
		return size;
	}
	
	/**
	 * A running server's RTMPT and HTTP server header values replace the defaults only when
	 * non-null; with no server instance the defaults stay.
	 */
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
		
		IServer server = Server.getInstance();
		if (server != null)
		{
			String tempStr = server.getRTMPTHeaderServer();
			if (tempStr != null)
				rtmptHeaderServer = tempStr;
			
			tempStr = server.getHTTPHeaderServer();
			if (tempStr != null)
				httpHeaderServer = tempStr;
			
		}
	}
	
	public void addResponseListener(IResponseListener responseListener)
	{
		// Listener changes lock the list itself, the same monitor the notify methods hold while
		// copying it.
		synchronized(responseListeners)
		{
			responseListeners.add(responseListener);
		}
	}

	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void notifyResponseStart()
	{
		ArrayList responseListenersCopy = null;
		synchronized(responseListeners)
		{
			// The copy is taken under the lock and iterated outside it, so a listener may add or
			// remove listeners during its callback without disturbing the loop.
			responseListenersCopy = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(Object obj:responseListenersCopy)
		{
			((IResponseListener)obj).onResponseWriteStart(this);
		}		
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void notifyResponseStop()
	{
		ArrayList responseListenersCopy = null;
		synchronized(responseListeners)
		{
			responseListenersCopy = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(Object obj:responseListenersCopy)
		{
			((IResponseListener)obj).onResponseWriteStop(this);
		}		
	}
		
	/**
	 * Called by setHeader, removeHeader, getHeaders and setContentType, so any of them used before
	 * initHeadersHTTP or initHeadersMinimal locks in these RTMP defaults.
	 */
	private final void initHeadersRtmp()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.indexOf("", 32), "no-cache");
			headers.put(JSON.indexOf("", 36), "Keep-Alive");
			headers.put(Base64.lastIndexOf(164, ""), rtmptHeaderServer);
			headers.put(JSON.indexOf("", 106), "application/x-fcs");
		}		
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.indexOf("", 173), "no-cache");
			headers.put(Base64.lastIndexOf(17, ""), "Keep-Alive");
			headers.put(Base64.lastIndexOf(73, ""), httpHeaderServer);
			headers.put(Base64.lastIndexOf(11, ""), "text/html");
		}		
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.indexOf("", -18), httpHeaderServer);
		}		
	}

	/**
	 * Created on first use: the stream comes from the vhost named at construction, or a new 10 KB
	 * stream when no such vhost is found.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10*1024);
			else
				bodyStream = vhost.getOutputStream();
		}
		
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		initHeadersRtmp();
		
		headers.put(key, value);
	}

	public void removeHeader(String key)
	{
		initHeadersRtmp();
		
		headers.remove(key);
	}

	public Map<String, String> getHeaders()
	{
		initHeadersRtmp();
		
		return headers;
	}

	public void setContentType(String value)
	{
		initHeadersRtmp();
		
		headers.put(JSON.indexOf("", -8), value);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
	
	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}
	
	public ByteBuffer getBody()
	{
		return bodyStream==null?null:bodyStream.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		// With no body stream this returns a new empty list each time, so changes to it do not
		// persist.
		return bodyStream==null?new ArrayList<ByteBuffer>():bodyStream.getBuffers();
	}
	
	/**
	 * Resets the stream and drops the reference, so the next getOutputStream call obtains a new
	 * stream.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}
	
    public int getBodyLength()
    {
    	return bodyStream==null?0:bodyStream.size();
    }

	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
    public int getContentLength()
    {
    	return bodyStream==null?0:bodyStream.size();
    }
	
	public boolean isResponseValid()
	{
		// True once any body stream exists or a code was set explicitly, even if the code is the
		// default 200.
		return bodyStream != null || responseCodeSet;
	}
	

	public IClient getClient()
    {
        return client;
    }

	public void setClient(IClient client)
    {
        this.client = client;
    }

	public boolean isDidClose()
    {
        return didClose;
    }

	public void setDidClose(boolean didClose)
    {
        this.didClose = didClose;
    }

	public void checkContentLength()
	{
		// On a mismatch it logs both lengths and, when a body exists, a formatted dump of its
		// bytes.
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.lastIndexOf(111, "")+getContentLength()+""+getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(JSON.indexOf("", 48)+DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
    {
        return immediateIdle;
    }

	public void setImmediateIdle(boolean immediateIdle)
    {
        this.immediateIdle = immediateIdle;
    }

	public boolean isSendBody()
    {
        return sendBody;
    }

	public void setSendBody(boolean sendBody)
    {
        this.sendBody = sendBody;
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
    	return protocolStr.equals(Base64.lastIndexOf(6, ""));
    }

	public boolean isAddCRLF()
    {
        return addCRLF;
    }

	public void setAddCRLF(boolean addCRLF)
    {
        this.addCRLF = addCRLF;
    }

	public long getForcedContentLength()
    {
        return forcedContentLength;
    }

	public void setForcedContentLength(long forcedContentLength)
    {
        this.forcedContentLength = forcedContentLength;
    }

	public boolean isSendHeader()
    {
        return sendHeader;
    }

	public void setSendHeader(boolean sendHeader)
    {
        this.sendHeader = sendHeader;
    }
	
	public String getRTMPTHeaderServer()
    {
        return rtmptHeaderServer;
    }
	
	public void setRTMPTHeaderServer(String rtmptHeaderServer)
    {
        this.rtmptHeaderServer = rtmptHeaderServer;
    }
	
	public String getHTTPHeaderServer()
    {
        return httpHeaderServer;
    }

	public void setHTTPHeaderServer(String httpHeaderServer)
    {
        this.httpHeaderServer = httpHeaderServer;
    }
}
