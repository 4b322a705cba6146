/*
 * Per-connection state record; the decoding and handling code fills it through its setters. Header
 * fields are set while a request is parsed and cleared by resetHeader. A chunked body runs through
 * setChunkedInfo, setChunkedMsgDone and resetHeader in that order. Locking differs by field: the
 * message queue locks on itself; HTTP sessions, the pending request, leftovers and interleave
 * handlers use this object's monitor; the other fields take no lock here.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What a TCP session carries between its messages: protocol, parsed HTTP header, client, queued messages, RTSP and HTTP streamer state. */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	private int protocol = 0;
	private IServer server = null;
	/**
	 * ssl has no setter, so it is fixed at construction, while ipAddress set there can still be
	 * changed by setIpAddress.
	 */
	private VHost vhost = null;
	private HostPort hostPort = null;
	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * Starts at -1 and changes only through setClientId.
	 */
	private int clientId = -1;
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private int inHandler = 0;
	/**
	 * Takes any Object, but only RtmpRequestMessage entries count toward getMessageQueueBytes.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	/**
	 * A header length of 0 means no header has been parsed, which gotHeader reports as false.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String method = null;
	private String protocolStr = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;
	private RtmpChunkedInfo chunkedInfo = null;
	/**
	 * Set once a chunked body has ended; it lets resetHeader drop the chunked state.
	 */
	private boolean chunkedMsgDone = false;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private List<IHTTPStreamerSession> httpSessions = new ArrayList<IHTTPStreamerSession>();
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * Both of these start at -1 and change only through their setters.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private boolean closeOnIdle = false;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 12000;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Keyed by interleaved channel number; a later handler for the same channel replaces the
	 * earlier one.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public void setVHost(VHost vhost)
	{
		this.vhost = vhost;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	// the handler counter is guarded by the caller's lock on the IoSession
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		synchronized (messageQueue)
		{
			messageQueue.add(message);
		}
	}

	public boolean isMessageQueueEmpty()
	{
		// Reads without the queue's lock, unlike the methods that add, sum and remove.
		return messageQueue.isEmpty();
	}

	/** The body bytes of the messages waiting for the handler. */
	public long getMessageQueueBytes()
	{
		// Example: two queued requests with content lengths 100 and 50 plus one queued object of
		// another type give 150.
		long total = 0;
		synchronized (messageQueue)
		{
			for (Object message : messageQueue)
			{
				if (message instanceof RtmpRequestMessage)
					total += ((RtmpRequestMessage)message).getContentLength();
			}
		}
		return total;
	}

	public Object getFirstMessageQueue()
	{
		synchronized (messageQueue)
		{
			// Removes from the head, so messages come out in the order addMessageQueue put them
			// in; null when the queue is empty.
			return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
		}
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/** The bytes a whole request needs: header and body. */
	public int getReqSize()
	{
		// Example: a 120-byte header with Content-Length 500 needs 620 bytes before the request is
		// whole.
		return headerLength + contentLength;
	}

	public boolean gotHeader()
	{
		return headerLength > 0;
	}

	/** Clears the parsed header once its message is decoded; a finished chunked body ends its chunked state. */
	public void resetHeader()
	{
		headerLength = 0;
		contentLength = 0;
		// Chunked state survives resetHeader unless setChunkedMsgDone(true) came after the last
		// setChunkedInfo, so a body spread over several decoded messages keeps its
		// RtmpChunkedInfo.
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		// A new chunked state clears the done flag, so a stale true cannot end it at the next
		// resetHeader.
		this.chunkedMsgDone = false;
	}

	public boolean inChunkedMessage()
	{
		// True from setChunkedInfo with a non-null value until resetHeader after the body ends, or
		// until setChunkedInfo(null).
		return chunkedInfo != null;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns a copy in insertion order, so callers can iterate without the lock, and their
		// changes do not reach this list.
		return new LinkedHashSet<IHTTPStreamerSession>(httpSessions);
	}

	/** Adds an HTTP streamer session served over this connection, dropping the oldest beyond maxSessions (0: no limit). */
	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession, int maxSessions)
	{
		// A session already present, by equals, is not added twice and does not move.
		if (httpSessions.contains(httpSession))
			return;
		httpSessions.add(httpSession);
		// Example: with maxSessions 2 and A, B held, adding C gives A, B, C, then A is dropped to
		// leave B, C; a negative maxSessions also means no limit.
		while (maxSessions > 0 && httpSessions.size() > maxSessions)
			httpSessions.remove(0);
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	/**
	 * Reading and clearing under one lock means only one caller gets a given pending request.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public synchronized boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public synchronized List<RtmpLeftover> getLeftovers()
	{
		// Returns the list itself, not a copy, so a caller's later walks or changes happen outside
		// this object's lock.
		return leftovers;
	}

	public synchronized void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public synchronized void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// A put for a channel that is already mapped replaces its handler.
		rtpInterleaveHandlers.put(channel, handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		return rtpInterleaveHandlers.get(channel);
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}
}
