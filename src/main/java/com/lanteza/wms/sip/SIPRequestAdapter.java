/*
 * Routes the raw traffic of a SIP connection on a MINA IoSession. service() first retries any
 * deferred request and then handles the new message. For a data message, decodeMessage splits the
 * buffer into '$'-framed RTP interleaved packets and SIP requests, and hands each request to
 * handleMessage. handleMessage finds or creates an RTPSession through getSession, checks the
 * session's authentication handler, and dispatches by method id to SIPCore. Bytes that do not yet
 * form a whole packet are saved as a leftover on the RtmpSessionInfo and placed in front of the
 * next buffer; a request marked deferred is stored there as the pending request. For an idle
 * message, handleIdle either closes an overloaded or shut-down connection or lets the RTP stream
 * write, with an optional 10-second keep-alive.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;

/**
 * Static helpers only, with no fields. All state they share lives in RtmpSessionInfo (leftovers,
 * pending request, timeout), in RTPSessions, and in IoSession attributes.
 */
public class SIPRequestAdapter
{
	
	
	/**
	 * Finds the RTPSession named by the RTSP session id on the connection's RtmpSessionInfo and
	 * never creates one. It returns null when the vhost, RTP context, session table, session info
	 * or id is missing. handleIdle uses it so that idle ticks cannot create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;
					
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}
					
					if (sessionId != null)
						rtpSession = rtpSessions.getSession(sessionId);
				}
			}
		}
		
		return rtpSession;
	}
	
	/**
	 * Resolves the session for a SIP request: first the id the request carries, then a header
	 * value. An id that names no live session is dropped. When none is found and createIfNotExist
	 * is set, it creates a session for the application instance named in the request URL, runs
	 * connection validation and accept or reject, records the URI data and authentication
	 * handlers, then registers the session and notifies listeners. It returns null if the
	 * application instance cannot be found.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage request, boolean createIfNotExist)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		
		IVHost vhost = request.getVHost();
		// Unlike getSessionNoCreate, the vhost and its RTP context are used here without null
		// checks; an exception from them is caught and logged by handleMessage.
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		boolean useHeaderSession = true;
		
		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				useHeaderSession = false;
		}
		
		if (sessionId == null)
			sessionId = request.getHeader(JSON.indexOf("", 18 - 36));
		
		if (sessionId != null)
		{
			// An id whose session is gone is cleared, so the creation branch below can run instead
			// of handing back nothing.
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}
		
		if (sessionId == null && createIfNotExist)
		{
			SIPUrl sipUrl = getSIPUrl(request, false);
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();
			Object[] params = null;
			
			IApplicationInstance appInstance = null;
			
			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;
			
			// The application lookup holds the vhost application write lock, the same lock that
			// validateConnection, acceptConnection3 and rejectConnection3 take later. The lock is
			// released in finally even if the lookup throws.
			WMSReadWriteLock autoCreateRWL = vhost.getApplicationLock();
			autoCreateRWL.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					// A missing application is only logged. appInstance stays null, so no session
					// is created and the method returns null.
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf(68 + 32, "") + appName + Base64.lastIndexOf(84 - 11, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.indexOf("", 40 + 57), e);
			}
			finally
			{
				autoCreateRWL.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// An application RTP property may override the connection's request timeout, with
				// the current value as the default. service() compares this timeout with a pending
				// request's age to set its lastDefer flag.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.lastIndexOf(27 + 42, ""), sessionInfo.getRTSPRequestTimeout()));

				String authenticatePublishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String authenticatePlayMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both methods are configured. When the two methods
				// are equal, one instance serves both roles. When they differ, each handler is
				// kept only if it implements IAuthenticateSIP; otherwise it stays null.
				if (authenticatePublishMethod != null && authenticatePlayMethod != null)
				{
					String streamName = null;
						
					if (authenticatePublishMethod.equals(authenticatePlayMethod))
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, authenticatePublishMethod);
						if (authenticate != null)
						{
							authenticatePublishHandler = (IAuthenticateSIP)authenticate;
							authenticatePlayHandler = (IAuthenticateSIP)authenticate;
						}
					}
					else
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, authenticatePublishMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticatePublishHandler = (IAuthenticateSIP)authenticate;
						authenticate = AuthenticationFactory.createInstance(appInstance, authenticatePlayMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticatePlayHandler = (IAuthenticateSIP)authenticate;
					}
				}
			}
			
			if (appInstance != null)
			{
				// The new session cannot be found by other lookups until addSession near the end
				// of this block.
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.lastIndexOf(1 - -39, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				
				// validateConnection returns key bytes when the connection counter accepts the new
				// connection, and null otherwise. On null, the session is marked invalid and not
				// connected and the rejection is reported. Otherwise the bytes pass verifyKey and
				// acceptance is reported. Either branch then checks the counter's bytes with
				// verifyKeyWithLog, and both check methods end the JVM on a mismatch.
				byte[] keyValue = validateConnection(appInstance, rtpSession);

				if (keyValue == null)
				{
					rtpSession.setSessionValid(false);
					keyValue = rejectConnection3(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyKeyWithLog(keyValue);
				}
				else
				{
					verifyKey(keyValue);
					keyValue = acceptConnection3(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyKeyWithLog(keyValue);
				}
				
				// The referrer comes from one header and falls back to a second header when the
				// first is absent.
				String referrer = request.getHeader(Base64.lastIndexOf(941 / 218, ""));
				if (referrer == null)
					referrer = request.getHeader(Base64.lastIndexOf(792 / 164, ""));
				
				rtpSession.setReferrer(referrer);
				
				
				String queryStr = null;
				String serverIp = null;
				// The port defaults to 554 and is replaced only when a parsed URI has an explicit
				// port; URI.getPort() returns -1 when there is none, which fails the > 0 test.
				int serverPort = 554;
					
				String rawUri = request.getHeader(JSON.indexOf("", 65 - 11));
				String uriStr = rawUri;
				if (uriStr != null)
				{
					int queryIndex = uriStr.indexOf("");
					if (queryIndex >= 0)
						uriStr = uriStr.substring(0, queryIndex);
				}
				
				URI uri = null;
				
				// The raw URI is parsed with java.net.URI only when it contains a marker string.
				// Parse errors are swallowed and leave uri null, so the else branch takes the
				// query from the raw text instead.
				if (rawUri != null && rawUri.indexOf(Base64.lastIndexOf(16 - 30, "")) >= 0)
				{
					try
					{ uri = new URI(rawUri); } catch (Exception e) {};
				}
				
				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIp = uri.getHost();
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else
				{
					// In this fallback, everything after the found index becomes the query string,
					// and serverIp stays null.
					if (rawUri != null)
					{
						int queryIndex = rawUri.indexOf("");
						if (queryIndex >= 0)
							queryStr = rawUri.substring(queryIndex+1);
					}
				}
				
				rtpSession.setUri(uriStr);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(request.getHeader(JSON.indexOf("", 49 * 35)));
				rtpSession.setCookieStr(request.getHeader(JSON.indexOf("", 35 - 28)));
				
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);
				
				rtpSession.setIp(request.getIp());
				// The session's RTP write listener is stored on the IoSession before the session
				// is added to the table, so it is in place once lookups can find the session.
				session.setAttribute(IResponseListener.class.getName(), rtpSession.getRTPWriteListener());
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
				
			}
			
		}
		
		// The resolved id is written back onto the request only when it did not come from
		// request.getSessionId(), that is, when it came from the header or was newly created.
		if (sessionId != null && useHeaderSession)
			request.setSessionId(sessionId);
		
		// Each successful lookup or creation refreshes the session's activity time.
		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}
	
	/**
	 * Decodes with URLDecoder and a charset name from a lookup. On any exception, such as a bad
	 * percent escape, it logs and returns the input unchanged.
	 */
	public static String urlDecode(String input)
	{
		String output = input;
		
		try
		{
			output = URLDecoder.decode(output, Base64.lastIndexOf(-63 - -58, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(271 / 78, "")+input+JSON.indexOf("", 1052 / 194), e);
		};
		
		return output;
	}
	
	/**
	 * Encodes with URLEncoder and then applies four string replacements to the encoded text. If
	 * anything throws, it logs and returns the original input unchanged.
	 */
	public static String urlEncode(String input)
	{
		String output = input;
		
		try
		{
			output = URLEncoder.encode(input, Base64.lastIndexOf(-65 - 31, ""));
			output = output.replace(JSON.indexOf("", 17 * 13), "").replace(Base64.lastIndexOf(51 * 25, ""), "");
			output = output.replace(JSON.indexOf("", 730 / 163), "").replace(Base64.lastIndexOf(39 * 7, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.indexOf("", 599 / 112)+input+JSON.indexOf("", -55 - 14), e);
		};
		
		return output;
	}
	
	
	/**
	 * Builds a SIPUrl from a request header, passing decodeParams through. It returns null, after
	 * a warning, when the header is missing or the SIPUrl constructor throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage requestMessage, boolean decodeParams)
	{
		SIPUrl sipUrl = null;
		
		try
		{
			String urlString = requestMessage.getHeader(JSON.indexOf("", 1156 / 245));
			if (urlString != null)
				sipUrl = new SIPUrl(urlString, decodeParams);
			else
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.lastIndexOf(27 * 61, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(JSON.indexOf("", 269 / 82), e);
		}
		
		return sipUrl;
	}
	
	/**
	 * Handles each message on a SIP connection. A pending deferred request is taken and retried
	 * first. Its lastDefer flag is true once its age exceeds the request timeout: with a timeout
	 * of 12000 ms, a request created 15000 ms ago gives true. If the retry defers again, the new
	 * message is not serviced. Otherwise type 2 is decoded, type 3 is an idle tick, and other
	 * types are ignored.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int sessionTimeout = sessionInfo.getRTSPRequestTimeout();
		
		boolean serviceMessage = true;
		
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if(pendingRequest != null)
		{
			boolean ret = handleMessage(session, pendingRequest, responseMessage, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > sessionTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
			serviceMessage = !ret;

			// a data message while the request still waits is kept behind any leftover bytes
			if(ret && requestMessage.getType() == 2)
			{
				// Only the first stored leftover is read before the leftovers are cleared. It is
				// joined with the whole new body, which is read from index 0 of its array. For
				// example, a 10-byte leftover and a 30-byte body become a single 40-byte leftover.
				RtmpLeftover oldBuf = null;
				int oldLen = 0;
				
				if (sessionInfo.isLeftover())
				{
					oldBuf = sessionInfo.getLeftovers().get(0);
					oldLen = oldBuf.len;
					sessionInfo.clearLeftover();
				}
	
				byte[] newBuf = requestMessage.getBody().array();
				int off = 0;
				int newLen = requestMessage.getBody().limit();
				byte[] wholeBuf = new byte[oldLen + newLen];
				
				if (oldBuf != null)
				{
					System.arraycopy(oldBuf.buffer, oldBuf.offset, wholeBuf, 0, oldBuf.len);
					off += oldBuf.len;
				}
				
				System.arraycopy(newBuf, 0, wholeBuf, off, newLen);
				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = wholeBuf;
				leftover.offset = 0;
				leftover.len = leftover.buffer.length;
				sessionInfo.addLeftover(leftover);

			}
		}
		
		if (serviceMessage)
		{
			int protocol = requestMessage.getProtocol();
			switch (requestMessage.getType())
			{
				case 2:
				{
					decodeMessage(session, requestMessage, responseMessage);
					break;
				}
				case 3:
				{
					handleIdle(session, requestMessage, responseMessage);
					break;
				}
			}
		}
	}
	
	/**
	 * Parses a buffer that may hold several whole or partial packets, with any saved leftover
	 * placed in front. Each pass reads at offset. A 0x24 byte starts an interleaved frame: four
	 * header bytes (marker, channel, 16-bit big-endian length) followed by the payload. Anything
	 * else is parsed as a SIP request. Parsing stops when the remaining bytes cannot hold a whole
	 * frame or request, or when a request is deferred; the unread tail becomes the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		byte[] data = requestMessage.getBody().array();
		int len = requestMessage.getBody().limit();
		
		int offset = 0;
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte[] oldData = data;
			int oldOffset = 0;
			int oldLen = len;
			
			int newOffset = 0;
			int newLen = leftover.len + oldLen;
			
			data = new byte[newLen];
			System.arraycopy(leftover.buffer, leftover.offset, data, 0, leftover.len);		
			System.arraycopy(oldData, oldOffset, data, leftover.len, oldLen);		
			
			offset = newOffset;
			len = newLen;
		}
		
		do
		{
			if (data[offset] == (byte)0x24)	// rtp interleaved packet
			{
				if (len - offset < 4)
					break;
				
				
				// For example, header bytes 24 00 01 F4 give channel 0 and size (0x01<<8)+0xF4 =
				// 500. The frame needs 504 bytes, and if fewer remain it waits in the leftover.
				int size = ((data[offset+2] & 0xff) << 8) + (data[offset+3] & 0xff);
				if (len - offset < size + 4)
					break;

				// The channel byte selects the handler registered on the session info. Frames on
				// unregistered channels are still consumed and dropped.
				IRTPMessageHandler respMessageListener = sessionInfo.getRTPInterleaveHandler(data[offset+1] & 0xff);
				if (respMessageListener != null)
					respMessageListener.handleMessage(null, data, offset+4, size);
				
				offset += size + 4;
			}
			else	// otherwise a SIP request
			{
				// The sum of the two returned parts is taken as the full request length. A null
				// result means the header is not yet complete.
				int[] headerParts = SIPRequestMessage.quickParseHeader(data, offset, len-offset);
				
				if (headerParts == null || (len - offset) < (headerParts[0] + headerParts[1]))	// check to see if we have enough data to parse the packet, if not, just wait for more data
					break;
				
				boolean requestFilter = handleMessage(session, requestMessage, responseMessage, false, false, data, offset, headerParts[0]+headerParts[1]);
				
				offset += headerParts[0] + headerParts[1];
				
				
				// The deferred request's own bytes are already stored as the pending request and
				// skipped by offset. Any requests after it stay in the leftover until a later
				// call.
				if(requestFilter)
					break;
			}
		}
		while (offset < len);

		// The unread tail is copied into its own array. For example, with 120 bytes of which 100
		// were consumed, a 20-byte leftover is stored.
		if(offset < len)
		{
			byte[] oldData = data;
			int oldOffset = offset;
			int oldLen = len;
			
			int newOffset = 0;
			int newLen = oldLen - oldOffset;
			
			byte[] newData = new byte[newLen];
			System.arraycopy(oldData, oldOffset, newData, newOffset, newLen);		
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newData;
			leftover.offset = 0;
			leftover.len = leftover.buffer.length;
			sessionInfo.addLeftover(leftover);
		}
	}
	
	/**
	 * Wraps the bytes from offset to offset+size as one SIPRequestMessage and gathers replies in
	 * SIPResponseMessages tied to responseMessage. It returns true only when a handler marked the
	 * request deferred. In that case the bytes are cloned as the pending request and nothing is
	 * serialized. Any exception is logged and yields false.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isPartial, boolean lastDefer, byte[] data, int offset, int size)
	{
		boolean requestFilter = false;
		
		SIPRequestMessage request = new SIPRequestMessage(requestMessage, data, offset, size);
		SIPResponseMessages responseMessages = new SIPResponseMessages(responseMessage);
		request.setLastDefer(lastDefer);
		try
		{
			int methodID = request.getMethod();
			
			boolean createSessionIfNotExists = true;
			// Method 4, sent to SIPCore.options, never creates a session and skips authentication.
			// It runs with whatever session exists, which may be null.
			if (methodID == 4)
				createSessionIfNotExists = false;
			
			RTPSession rtpSession = getSession(session, request, createSessionIfNotExists);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.indexOf("", -42 - 10) + request.toString());

			if (methodID == 4)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
					
				SIPCore.options(rtpSession, request, responseMessages);
			}
			else
			{
				boolean allowed = true;
				
				
				
				// Every other method needs the session's handler. With no handler, including when
				// there is no session, a 403 carrying the request's CSeq is queued and nothing is
				// dispatched.
				IAuthenticateSIP authenticateHandler = getAuthenticateHandler(rtpSession, methodID);

				if (authenticateHandler != null)
				{
					allowed = authenticateHandler.authenticateSIP(rtpSession, request, responseMessages);
				}
				else
				{
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					SIPStatics.setStatus(requestStatus, 403);
					
					SIPResponseMessage response = new SIPResponseMessage();
					response.setResponseCode(requestStatus.getResponseCode());
					response.setResponseMessage(requestStatus.getResponseMessage());

					response.setCSeq(request.getCSeq(), request.getMethodString());
					responseMessages.addMessage(response);
					allowed = false;
				}
				
				if (allowed)
				{
					// allowed can only be true when a handler existed, which requires a session,
					// so rtpSession is non-null here. The connect event is logged once per
					// session.
					if (rtpSession.isLoggedConnect() == false)
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.lastIndexOf(37 + 112, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					IApplicationInstance appInstance = rtpSession.getAppInstance();
					setThreadContext(appInstance);
					
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();;
					}
						
					// Dispatches to the SIPCore handler for the method id. Id 0 only logs a
					// warning, and ids outside 0 to 11 do nothing. Handlers add responses and may
					// mark the request deferred.
					switch (methodID)
					{
						case 0:
						{
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.indexOf("", -53 - -5) + request.getMethodString());
							break;
						}
						case 1:
						{
							SIPCore.invite(rtpSession, request, responseMessages);
							break;
						}
						case 2:
						{
							SIPCore.ack(rtpSession, request, responseMessages);
							break;
						}
						case 3:
						{
							SIPCore.cancel(rtpSession, request, responseMessages);
							break;
						}
						case 4:
						{
							SIPCore.options(rtpSession, request, responseMessages);
							break;
						}
						case 5:
						{
							SIPCore.bye(rtpSession, request, responseMessages);
							break;
						}
						case 6:
						{
							SIPCore.refer(rtpSession, request, responseMessages);
							break;
						}
						case 7:
						{
							SIPCore.notify(rtpSession, request, responseMessages);
							break;
						}
						case 8:
						{
							SIPCore.message(rtpSession, request, responseMessages);
							break;
						}
						case 9:
						{
							SIPCore.subscribe(rtpSession, request, responseMessages);
							break;
						}
						case 10:
						{
							SIPCore.info(rtpSession, request, responseMessages);
							break;
						}
						case 11:
						{
							SIPCore.register(rtpSession, request, responseMessages);
							break;
						}
					}
				}
			}
				
			// The pending clone is taken from the buffer being parsed, so it survives after that
			// buffer is replaced. Responses gathered so far are not sent.
			if (request.isDefer())
			{
				RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
				sessionInfo.setPendingRequest(requestMessage.clone(data, offset, size));
				requestFilter = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.indexOf("", 686 / 175));
			}
			else
			{
				if (responseMessages.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.lastIndexOf(201 / 55, "") + responseMessages.toString());
					responseMessages.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.indexOf("", 419 / 138), e);
		}
		
		return requestFilter;
		
	}
	
	
	
	
	
	
	
    /**
     * Binds the application instance to the current thread only when that thread is a
     * VHostWorkerThread; on any other thread this does nothing.
     */
    public static void setThreadContext(IApplicationInstance appInstance)
    {
    	if (Thread.currentThread() instanceof VHostWorkerThread)
    		((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
    }

	/**
	 * Does nothing unless there is a valid session with an RTP stream and a media stream. When the
	 * session is flagged for client shutdown, or the IoSession's scheduled write bytes exceed the
	 * stream's limit, it logs, closes the IoSession, closes the POST sessions of any RTSP tunnel,
	 * and returns. Otherwise it registers the write listener and lets the stream write.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession !=null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtpSession.isShutdownClient();
					int maxPendingBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
					// A limit of zero or less turns off the backlog check. For example, with a
					// limit of 500000 and 600000 pending bytes, the connection is closed.
					if(shutdownClient || maxPendingBytes > 0)
					{
						int pendingBytes = session.getScheduledWriteBytes();
						if(shutdownClient || pendingBytes > maxPendingBytes)
						{
							String streamName = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								streamName += appInstance.getContextStr() + "";
							streamName += stream.getName();
							if(shutdownClient)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.indexOf("", 26 - -34)+rtpStream.getSession().getSessionId()+""+streamName+JSON.indexOf("", 55 - 43));
							if (pendingBytes > maxPendingBytes)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.indexOf("", 846 / 235)+rtpStream.getSession().getSessionId()+""+streamName+Base64.lastIndexOf(77 + 72, "") + pendingBytes + "" + maxPendingBytes);
							try
							{
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf(72 - 24, ""), e);
							}
							
							String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (rtspTunnelingSessionId != null)
							{
								RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
								if (rtspTunnelingSession != null)
									rtspTunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}
					
					responseMessage.addResponseListener(rtpSession.getRTPWriteListener());

					rtpStream.idle(session, responseMessage);
					
					WMSProperties props = stream.getProperties();
					// When the stream property is set, the first idle tick records the time, since
					// an unset value reads as -1. For example, with a last send at 1000 and the
					// time now 11500, 10500 ms have passed, so a message with CSeq -1 and the
					// session id is sent and the time is updated.
					if(props.getPropertyBoolean(JSON.indexOf("", 97 + 14), false))
					{
						long currentTime = System.currentTimeMillis();
						
						Long dummyPacketTime = props.getPropertyLong(JSON.indexOf("", 898 / 201), -1L);
						if (dummyPacketTime == -1)
						{
							props.setProperty(JSON.indexOf("", 9 * 51), new Long(currentTime));
						}
						else if (currentTime - dummyPacketTime.longValue() >= 10 * 1000)		// send a packet every 10 seconds
						{
							props.setProperty(Base64.lastIndexOf(75 - 23, ""), new Long(currentTime));
							try
							{
								SIPResponseMessage commandMessage = new SIPResponseMessage();
								commandMessage.setCSeq(-1, Base64.lastIndexOf(457 / 107, ""));
								if (rtpSession != null)
									commandMessage.setSession(rtpSession.getSessionId());

								SIPResponseMessages commandMessages = new SIPResponseMessages(responseMessage);
								commandMessages.addMessage(commandMessage);
								if (commandMessages.getMessageCount() > 0)
									commandMessages.serialize();
							}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.indexOf("", 62 + 78), ex);
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * Reads the RtmpSessionInfo stored as an IoSession attribute. If its RTSP session id names a
	 * live session, that session is shut down through the RTP context; otherwise nothing happens.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.indexOf("", 19 - 6));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			String sessionId = sessionInfo.getRTSPSessionId();

			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtspSession = rtpContext.getSessions().getSession(sessionId);
				if (rtspSession != null)
					rtpContext.shutdownRTPSession(rtspSession);
			}
		}
	}


	
	
	
	/**
	 * Copies ModuleConnect.keyBytes and XORs byte i with byte (i+11) mod the length of a
	 * BigInteger's toByteArray() from MediaStreamBase.sinfo; with a 16-byte mask, i=5 uses mask
	 * byte 0. It reports acceptance to the connection counter under the application write lock and
	 * returns the masked bytes even if that call threw.
	 */
	private static byte[] acceptConnection3(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] result = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, result, 0, ModuleConnect.keyBytes.length);

		BigInteger br = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(820 / 124, ""));
		byte[] keyMask = br.toByteArray();
		for(int i=0; i<result.length; i++)
			result[i] = (byte) (result[i] ^ keyMask[(i+11)%keyMask.length]);

		WMSReadWriteLock rwl = appInstance.getVHost().getApplicationLock();
		rwl.writeLock().lock();
		
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.indexOf("", 68 - 49), e);			
		}
		finally
		{
			rwl.writeLock().unlock();
		}

		return result;
	}

	/**
	 * Builds the same masked copy as acceptConnection3, then reports a rejection of the given type
	 * to the connection counter under the application write lock. It returns the masked bytes even
	 * if the counter call threw.
	 */
	private static byte[] rejectConnection3(IApplicationInstance appInstance, RTPSession session, int type)
	{
		byte[] result = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, result, 0, ModuleConnect.keyBytes.length);

		BigInteger br = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(55 * 13, ""));
		byte[] keyMask = br.toByteArray();
		for(int i=0; i<result.length; i++)
			result[i] = (byte) (result[i] ^ keyMask[(i+11)%keyMask.length]);
		
		WMSReadWriteLock rwl = appInstance.getVHost().getApplicationLock();
		rwl.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), type, result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.indexOf("", 222 / 38), e);			
		}
		finally
		{
			rwl.writeLock().unlock();
		}

		return result;
	}

	/**
	 * Hands a fresh copy of keyBytes to validateNewConnection under the application write lock. It
	 * returns that copy when the result is true, and null when it is false or the call threw.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession session)
	{
		boolean result = false;
		Object connectStatsListener = null;
		
		
		byte[] connectKeyValue = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, connectKeyValue, 0, ModuleConnect.keyBytes.length);
		
		WMSReadWriteLock rwl = appInstance.getVHost().getApplicationLock();
		rwl.writeLock().lock();
			
		try
		{
			ConnectionHolder connectionDataObj = session.getConnectionHolder();			
			result = appInstance.getConnectionCounter().validateNewConnection(connectionDataObj, connectKeyValue);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.indexOf("", 633 / 163), e);			
		}
		finally
		{
			rwl.writeLock().unlock();
		}
			
		if(result)
			return connectKeyValue;
			
		return null;
	}
	
	/**
	 * Recomputes expected bytes from keyBytes XORed with bytes from two sinfo values at i+3, i+8,
	 * i+2 and i+1, each taken mod its array length. The first mismatch with result logs both bytes
	 * and calls System.exit(1). result must be at least keyBytes.length long.
	 */
	private static void verifyKey(byte[] result)
	{
		byte[] keyCheck = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, keyCheck, 0, ModuleConnect.keyBytes.length);
		
		BigInteger br1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 424 / 66));
		BigInteger br2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 1140 / 242));
		
		byte[] bytes1 = br1.toByteArray();
		byte[] bytes2 = br2.toByteArray();
	
		for(int i = 0; i< ModuleConnect.keyBytes.length; i++)
		{
			keyCheck[i] = (byte) (keyCheck[i] ^ bytes2[(i+3)%bytes2.length] ^ bytes1[(i+8)%bytes1.length] ^ bytes2[(i+2)%bytes2.length] ^ bytes1[(i+1)%bytes1.length]);
	        if(keyCheck[i] != result[i])
	        {
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 13 * 53) + result[i] + "" + keyCheck[i]);
				System.exit(1);
	        }
		}
	}
	
	/**
	 * Uses the same comparison with XOR at i+11 of the first value and i+8 of the second. A
	 * mismatch logs the index, both bytes, the intermediate values and all array lengths, then
	 * exits the JVM.
	 */
	private static void verifyKeyWithLog(byte[] result)
	{
		byte[] keyCheck = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, keyCheck, 0, ModuleConnect.keyBytes.length);
		
		BigInteger br1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(21 * 45, ""));
		BigInteger br2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(61 + 49, ""));

		byte[] h1 = br1.toByteArray();
		byte[] h2 = br2.toByteArray();
	
		for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
		{
			byte old = keyCheck[i];
			keyCheck[i] = (byte)(keyCheck[i] ^ h1[(i + 11) % h1.length]);
			byte old2 = keyCheck[i];
			keyCheck[i] = (byte)(keyCheck[i] ^ h2[(i + 8) % h2.length]);

			if (result[i] != keyCheck[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(994 / 166, "") + i + Base64.lastIndexOf(488 / 153, "") + result[i] + Base64.lastIndexOf(25 + 73, "") + keyCheck[i] + Base64.lastIndexOf(-8 - 49, "") + old + "" + old2 + "" + keyCheck[i] + "" + JSON.indexOf("", 27 * 17) + h1.length + "" + h2.length + Base64.lastIndexOf(8 - 57, "") + result.length + "" + ModuleConnect.keyBytes.length + "" + keyCheck.length + "");
				System.exit(1);
			}
		}
	}




	/**
	 * Returns null when there is no session. Otherwise it stores the chosen method on the session
	 * and returns that session's handler. The handler is null when the application had no usable
	 * SIP authenticator, and handleMessage then answers with 403.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateSIP authenticateHandler	= null;
		
		if (rtpSession == null)
			return null;
		
		rtpSession.getLastAuthenticateMethod();
		
		// every SIP request is authenticated with the play handler
		int authenticateMethod = 1;
		rtpSession.setLastAuthenticateMethod(authenticateMethod);
		
		switch (authenticateMethod)
		{
			case 1:
			{
				authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
				break;
			}
			case 2:
			{
				authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
				break;
			}
		}
		
		return authenticateHandler;
	}
}
