/*
 * Joins one long-lived response connection and any number of request connections into one tunnel.
 * Request connections send base64 text, possibly split across messages or packed with more than
 * one request. handleMessage buffers leftover text per request connection, decodes whole
 * four-character groups, cuts out the first complete request and passes it to RTSPRequestAdapter
 * on the response connection. closeSessionGET detaches the response connection and shuts down the
 * RTP session found through rtspSessionId. Every mutable field is read and written under lock, and
 * getLock exposes that monitor to static helpers.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
    /**
     * pendingData holds base64 text from earlier messages on this IoSession that could not yet be
     * decoded into a whole request; the next message's text is appended after it.
     */
    class RequestSession
    {
        IoSession session = null;
        byte[] pendingData = null;
        
        public RequestSession(IoSession session)
        {
            this.session = session;
        }
    }
    
    private Object lock = new Object();
    private RTPContext rtpContext = null;
    private String sessionId = null;
    /**
     * The first RTSP session id seen on the response connection's session info, captured in
     * handleMessage and later used by closeSessionGET to find the RTP session to shut down.
     */
    private String rtspSessionId = null;
    private IoSession responseSession = null;
    private Map<IoSession, RequestSession> requests = new HashMap<IoSession, RequestSession>();
    /**
     * Stays -1 until closeSessionGET detaches the response connection, then holds wall-clock
     * milliseconds.
     */
    private long closeTime = -1;

	/**
	 * Follows ioSession's RtmpSessionInfo attribute to its tunnel id, looks up that tunnel in the
	 * vhost's RTPContext and returns its response connection, or null if any link in the chain is
	 * missing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession ioSession)
    {
        IoSession responseSession = null;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.indexOf("", 740 / 159));
        if (rtmpSessionInfo != null)
        {
            String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
            if (rtspTunnelingSessionId != null)
            {
                RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
                if (rtspTunnelingSession != null)
                {
                    synchronized(rtspTunnelingSession.getLock())
                    {
                    	responseSession = rtspTunnelingSession.getResponseSession();
                    }
                }
            }
        }
        return responseSession;
    }

	/**
	 * Builds a lookup key from the remote address text and the value of one header parsed from the
	 * raw request body, returning null when that header is absent or no header block can be
	 * parsed.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
    {
		String ipAddr = Base64.lastIndexOf(-48 - -55, "");
		SocketAddress socketAddr = session.getRemoteAddress();
		// A remote address that is not an InetSocketAddress keeps the default prefix set just
		// above.
		if (socketAddr instanceof InetSocketAddress)
			ipAddr = ((InetSocketAddress) socketAddr).getAddress().toString().replace("", "");
		
		String sessionId = null;
        
		byte[] body = request.getBody().array();

		if(body != null)
		{
		    int[] quickParseResults = RTSPRequestMessage.quickParseHeader(body, 0, body.length);
		    
		    // Only a positive header length leads to a full header parse.
		    if (quickParseResults != null && quickParseResults[0] > 0)
		    {
				Map headers = RTSPRequestMessage.fullParseHeader(body, 0, quickParseResults[0]);
				
				if (headers != null)
				{
					String sessionIdHeader = (String) headers.get(Base64.lastIndexOf(238 / 35, ""));
					if(sessionIdHeader != null)
						sessionId = sessionIdHeader;
				}
		    }
		}

		// Address text and header value are joined directly, so the same header value arriving
		// from two hosts gives two different keys.
		return sessionId == null ? null : (ipAddr + "" + sessionId);
    }

    public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
    {
        this.rtpContext = rtpContext;
        this.sessionId = sessionId;
    }
    
	public Object getLock()
    {
        return lock;
    }
    
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}
    
    public void setResponseSession(IoSession responseSession)
    {
        WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(39 * 53, "") + sessionId+"");

        synchronized(lock)
        {
	        this.responseSession = responseSession;
        }
    }
    
	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return sessionId;
		}
    }

    public void handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean fixNewlines)
    {
        synchronized(lock)
        {
	        RequestSession requestSession = requests.get(ioSession);
	        // The first message from an IoSession registers it, so later closeSessionPOST and
	        // closeAllPOSTSessions calls can find it.
	        if (requestSession == null)
	        {
	            requestSession = new RequestSession(ioSession);
	            requests.put(ioSession, requestSession);
	            WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 114 - 94) + sessionId+"");
	        }
	        
	        // With no response connection attached, the message's data is neither forwarded nor
	        // kept as pending.
	        if (responseSession != null)
	        {
				byte[] body = request.getBody().array();
				
				int offset = 0;
				int length = request.getContentLength();
				
				// Here the body still begins with its own header block, so headerLen bytes are
				// skipped and taken off length; if no header parses, the whole body is treated as
				// payload.
				if (fixNewlines)
			    {
	            	int[] quickParseResults = RTSPRequestMessage.quickParseHeader(body, 0, body.length);
	                
	            	if(quickParseResults != null)
		    		{
	            		int headerLen = quickParseResults[0];
	            		offset = headerLen;
	        			length-=headerLen;
	            	}
			    }
				
				// A negative length, where the header is longer than the content length, leaves
				// the message unprocessed.
				if (length >= 0)
				{
	                // Leftover text is put in front of the new text, and the merged array starts
	                // at offset 0 with the combined length.
	                if (requestSession.pendingData != null)
	                {
	                    byte[] newBody = new byte[length+requestSession.pendingData.length];
	                    int pos = 0;
	                    System.arraycopy(requestSession.pendingData, 0, newBody, pos, requestSession.pendingData.length);
	                    pos += requestSession.pendingData.length;
	                    System.arraycopy(body, offset, newBody, pos, length);
	                    pos += length;
	                    
	                    body = newBody;
	                    offset = 0;
	                    length = pos;
	                    
	                    requestSession.pendingData = null;
	                }

	                if (length > 0)
	                {
	    			    // Base64 decodes in four-character groups, so the tail is left out: length
	    			    // 10 gives rdlen 8, which decodes to 6 bytes.
	    			    int rdlen = length - (length%4);
	    			    
	    			    if (rdlen > 0)
	    			    {
	    			    	byte[] ddata = null;
	    			        try
	    			        {
	    			        	// If decoding throws, a warning is logged and ddata stays null, so
	    			        	// nothing is forwarded or kept as pending for this message.
	    			        	ddata = Base64.decode(new String(body, offset, rdlen));
	    			        }
	    			        catch(Exception base64Exception)
	    			        {
	    			            WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(79 + 48, "") + sessionId + Base64.lastIndexOf(53 + 110, ""), base64Exception);
	    			        }

	    			        if (ddata != null)
	    		            {
	    			            int ddataLen = ddata.length;
	    			            boolean isIncomplete = true;
	    			           
	    			            int quickParseResults[] = RTSPRequestMessage.quickParseHeader(ddata, 0, ddataLen);
	    			            
	    			            // quickParseResults[0] plus quickParseResults[1] is the size of
	    			            // the first request; when the decoded bytes reach it, they are cut
	    			            // to exactly that request.
	    			            if (quickParseResults != null && ddataLen >= quickParseResults[0] + quickParseResults[1])
	    			            {
	    			                // if there are multiple rtsp requests in one packet we need to use only the first one
	    			                ddataLen = quickParseResults[0] + quickParseResults[1];
	    			                isIncomplete = false;
	    			            }
	    			            
	    			            if(isIncomplete)
	    			            {
	    			                System.out.println(Base64.lastIndexOf(39 * 15, "") + length);
	    			                requestSession.pendingData = new byte[length];
	    			                System.arraycopy(body, offset, requestSession.pendingData, 0, requestSession.pendingData.length);
	    			            }
	    			            else
	    			            {
	    			                // Counts the base64 characters that encoded the first request:
	    			                // ddataLen 100 gives 33*4 = 132, and 100 % 3 = 1 adds 4 for
	    			                // 136.
	    			                int decodeLen = (ddataLen / 3) << 2;
	    			                if(ddataLen % 3 > 0)
	    			                    decodeLen+=4;
	    			                // Text beyond the first request is kept as pending: with
	    			                // length 200 and decodeLen 136, the last 64 characters are
	    			                // saved for the next call.
	    			                if (decodeLen < length)
	    			                {
	    			                    requestSession.pendingData = new byte[length - decodeLen];
	    			                    System.arraycopy(body, offset + decodeLen, requestSession.pendingData, 0, requestSession.pendingData.length);
	    			                }
	    			            	
	    			            	try
	    			            	{
	            			            IVHost vhost = rtpContext.getVHost();
	            			            RtmpSessionInfo sessionInfo = (RtmpSessionInfo) responseSession.getAttribute(Base64.lastIndexOf(90 + 78, ""));
	            			            // The decoded request is wrapped in an RtmpRequestMessage
	            			            // that carries the response connection's session info and
	            			            // this vhost, then decoded against the response
	            			            // connection.
	            			            RtmpRequestMessage msg = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
	            			            msg.setVHost(vhost);
	            			            msg.setBody(ByteBuffer.wrap(ddata, 0, ddataLen));
	            			            RTSPRequestAdapter.decodeMessage(responseSession, msg, response);
	            			            String newSessionId = sessionInfo.getRTSPSessionId();
	            			            // Only the first id seen is kept; later changes on the
	            			            // session info do not replace it.
	            			            if(rtspSessionId == null && newSessionId != null)
	            			                rtspSessionId = newSessionId;
	    			            	}
	    			            	catch(Exception e)
	    			            	{
	    				                WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(59 * 33, "")+sessionId+JSON.indexOf("", 27 * 17), e);
	    			            	}
	    			            }
	    		            }
	    			    }
	    			    else
	    			    {
	    			        // One to three characters cannot form a base64 group, so they are all
	    			        // kept as pending.
	    			        requestSession.pendingData = new byte[length];
	    			        System.arraycopy(body, offset, requestSession.pendingData, 0, length);
	    			    }
	                }
	        	}
	        }
        }	
    }

    public void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        synchronized(lock)
        {
	        if (responseSession != null)
	        {
	        	// Idle events are passed on only while a response connection is attached.
	        	RTSPRequestAdapter.handleIdle(responseSession, request, response);
	        }
        }
    }

    public long getCloseTime()
    {
    	synchronized(lock)
        {
	    	return closeTime;
        }
    }
    
    public void closeSessionGET(IVHost vhost, IoSession ioSession)
    {
        boolean closed = false;

        RTPSessions rtpSessions = null;
        RTPSession rtpSession = null;
        
        synchronized(lock)
        {
	        // Only the connection currently attached as the response connection detaches the
	        // tunnel; any other connection only produces the log line with closed false.
	        if (responseSession == ioSession)
	        {
	            if (rtspSessionId != null)
	            {
	            	rtpSessions = rtpContext.getSessions();
	            	rtpSession = rtpSessions.getSession(rtspSessionId);
	            }
	            responseSession = null;
	            closeTime = System.currentTimeMillis();
	            closed = true;
	        }
        }
        
        try
        {
        	// The RTP session is shut down after the lock is released, and only when it was found
        	// and still reports itself connected.
        	if(rtpSessions != null && rtpSession != null)
        	{
        		if(rtpSession.isConnected())
        		{
        	        rtpContext.shutdownRTPSession(rtpSession);
        		}
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1517 / 253, "")+sessionId+JSON.indexOf("", -62 - 44), e);
        }

        WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(15 * 9, "")+sessionId+Base64.lastIndexOf(105 + 68, "")+closed);
    }
    
    public void closeSessionPOST(IVHost vhost, IoSession ioSession)
    {
    	RequestSession requestSession = null;
        synchronized(lock)
        {
	        // Removal tells the log whether this IoSession had been registered by handleMessage.
	        requestSession = requests.remove(ioSession);
        }
	    WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(5 * 35, "")+sessionId+JSON.indexOf("", 265 / 81)+(requestSession != null));
    }

	public void closeAllPOSTSessions()
	{
		// Connections are copied under the lock and closed after it is released, so the lock is
		// not held during each close; a failed close is logged and the loop goes on.
		List<RequestSession> list = new ArrayList<RequestSession>();
        synchronized(lock)
        {
        	list.addAll(requests.values());
        }
        
        for(RequestSession requestSession : list)
        {
            try
			{
            	requestSession.session.close();
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(51 * 41, "")+sessionId+JSON.indexOf("", 10 - -22), e);
			}
        }
	}

    public void shutdown()
    {
        synchronized(lock)
        {
	        // Registered request connections are forgotten without being closed, and closeTime is
	        // left unchanged.
	        requests.clear();
	        responseSession = null;
        }
        WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 566 / 157)+sessionId+"");
    }
}
