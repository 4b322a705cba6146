/*
 * Routes RTSP traffic arriving on a network session and keeps per-connection state in the
 * session's RtmpSessionInfo. service first retries any pending (deferred) request, then sends data
 * messages to the tunnelled GET/POST handlers or to decodeMessage, and idle ticks to handleIdle or
 * the tunnelled idle handler. decodeMessage splits the byte stream into '$'-framed interleaved RTP
 * packets and text requests, keeping an incomplete tail as a leftover for the next call.
 * handleMessage validates each request, finds or creates its RTPSession through getSession, picks
 * an authentication handler and hands authenticated requests to RTSPCore by method number.
 * Creating a session also runs the connection counter's validate, accept or reject steps under the
 * vhost application write lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTSPRequestAdapter 
{
	/**
	 * Looks up an existing session by the RTSP session id held in the request's session info and
	 * never creates one. It returns null at the first missing link: vhost, RTP context, session
	 * table, id or table entry. handleIdle relies on this so idle ticks cannot create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage reqMessage)
	{
		RTPSession session = null;
		
		IVHost vhost = reqMessage.getVHost();
		if (vhost == null)
			return null;
		
		RTPContext context = vhost.getRTPContext();
		if (context == null)
			return null;
		
		RTPSessions sessions = context.getSessions();
		if (sessions == null)
			return null;
		
		String sessionId = null;
		if (sessionId == null)
		{
			RtmpSessionInfo sessionInfo = reqMessage.getSessionInfo();
			if (sessionInfo != null)
				sessionId = sessionInfo.getRTSPSessionId();
		}
		
		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
		}
		

		return session;
	}
	
	/**
	 * Resolves the session for a request. The id comes from the message's session id, or else from
	 * a request header. An id with no live session is dropped, and when canCreate is set a new
	 * session is built for the URL's application instance. The caller's ioSession becomes the new
	 * session's transport.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage message, boolean canCreate, boolean defer)
	{
		RTPSession session = null;
		RtmpSessionInfo	info = message.getWMSSessionInfo();

		IVHost vhost = message.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		String sessionId = null;
		// Stays true unless the message already carried a session id, so the id is written back to
		// the message only when it came from the header or from a new session.
		boolean newSession = true;
		if (sessionId == null)
		{
			sessionId = message.getSessionId();
			if (sessionId != null)
			{
				newSession = false;
			}
		}
		
		if (sessionId == null)
		{
			sessionId = message.getHeader(Base64.lastIndexOf(724 / 197, ""));
		}
		
		// Clearing an unknown id makes the request behave like a first request: with canCreate it
		// gets a new session, and without it the result is null.
		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
			if (session == null)
				sessionId = null;
		}

		
		if (sessionId == null && canCreate)
		{
			RTPUrl rtpUrl = getRTPUrl(message, defer);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();
			IApplicationInstance appInstance = null;
			
			IAuthenticateRTSP authPublish = null;
			IAuthenticateRTSP authPlay = null;
			// Application lookup runs under the vhost application write lock. The finally block
			// releases the lock, so an exception from getApplication or getAppInstance is only
			// logged and leaves appInstance null.
			WMSReadWriteLock vwmlApp = vhost.getApplicationLock();
			vwmlApp.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(24 - 48, "") + appName + Base64.lastIndexOf(101 - 79, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(278 / 55, ""),e);
			}
			finally
			{
				vwmlApp.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// Replaces the connection's request timeout with an application RTP property,
				// keeping the current timeout as the default. service later uses this value to
				// decide whether a deferred request has timed out.
				info.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.lastIndexOf(29 + 108, ""), info.getRTSPRequestTimeout()));

				// check to see if we need the client play and publish authentication handlers
				String streamPublishAuthentication = appInstance.getRTPPublishAuthenticationMethod();	
				String streamPlayAuthentication = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both methods are configured. The same method name
				// gives one shared instance for play and publish. Different names give two
				// instances, each kept only if it implements IAuthenticateRTSP. Otherwise both
				// stay null, and getAuthenticateHandler yields null, which becomes a 403 in
				// handleMessage.
				if (streamPublishAuthentication != null && streamPlayAuthentication != null)
				{					
					IAuthenticate auth = null;
					if (streamPublishAuthentication.equals(streamPlayAuthentication))
					{
						auth = AuthenticationFactory.createInstance(appInstance, streamPublishAuthentication);
						if(auth != null)
						{
							authPublish = (IAuthenticateRTSP)auth;
							authPlay = (IAuthenticateRTSP)auth;
						}
					}
					else
					{
						auth = AuthenticationFactory.createInstance(appInstance, streamPublishAuthentication);
						if(auth != null && auth instanceof IAuthenticateRTSP)
						{
							authPublish = (IAuthenticateRTSP)auth;
						}
						
						auth = AuthenticationFactory.createInstance(appInstance, streamPlayAuthentication);
						if(auth != null && auth instanceof IAuthenticateRTSP)
						{
							authPlay = (IAuthenticateRTSP)auth;
						}
					}
				}
			}

			// Without a resolved application instance no session is created, so sessionId and the
			// result both stay null.
			if (appInstance != null)
			{
				sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.indexOf("", 11 - -5), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(info.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)ioSession);

				byte[] connectionKey = null;
				// A non-null key means the connection counter accepted the connection. The
				// accepted path checks that key, accepts, marks the session connected and checks
				// the key returned by acceptConnection2. The rejected path marks the session
				// invalid, rejects with reason 0 and checks the returned key. Each check ends the
				// process on mismatch.
				connectionKey = validateNewConnection2(appInstance, session);
				boolean authd = (connectionKey != null);
				
				if (authd)
				{
					verifyConnectionKey(connectionKey);
				    connectionKey = acceptConnection2(appInstance, session);
					session.setConnected(true);
	                verifyConnectionKeyWithDetails(connectionKey);
				}
				else
				{
					session.setSessionValid(false);
				    connectionKey = rejectConnection2(appInstance, session, 0);
					session.setConnected(false);
					verifyConnectionKeyWithDetails(connectionKey);
				}

				String referrer = null;
				// The referrer is taken from one header, with a second header name as the fallback
				// when the first is absent.
				referrer = message.getHeader(JSON.indexOf("", 109 / 32));
				if (referrer == null)
					referrer = message.getHeader(JSON.indexOf("", -50 - 30));
				session.setReferrer(referrer);

				String uri = "";
				String serverIp = null;
				// 554 is kept as the server port unless a parsed request URI carries an explicit
				// positive port.
				int serverPort = 554;
				String queryStr = null;
				uri = message.getHeader(JSON.indexOf("", 18 - -50));
				// query keeps the full header value, while uri is cut at the first separator
				// match.
				String query = uri;
				if (uri != null)
				{
					int idx = uri.indexOf("");
					if (idx >= 0)
						uri = uri.substring(0,idx);
				}

				URI qry = null;
				// The header is parsed as a java.net.URI only when it contains a marker string. A
				// parse failure is swallowed and leaves qry null, and the else branch then takes
				// the query text after the separator.
				if (query != null && query.indexOf(Base64.lastIndexOf(21 + 124, "")) >= 0)
				{
					try { qry = new URI(query); } catch (Exception e) {}
				}
				
				if (qry != null)
				{
					if (qry.getHost() != null)
						serverIp = qry.getHost();
					if (qry.getPort() > 0)
						serverPort = qry.getPort();

					if (qry.getQuery() != null)
						queryStr = qry.getQuery();
				}
				else
				{
					if (query != null)
					{
						int idx = query.indexOf("");
						if (idx >= 0)
							queryStr = query.substring(idx+1);
					}
				}
				
				session.setUri(uri);
				session.setServerIp(serverIp);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);
				session.setUserAgent(message.getHeader(Base64.lastIndexOf(111 + 30, "")));
				session.setCookieStr(message.getHeader(Base64.lastIndexOf(1478 / 247, "")));
				session.setAuthenticatePublishHandler(authPublish);
				session.setAuthenticatePlayHandler(authPlay);
				if (appInstance == null)
					session.setSessionValid(false);
				
				session.setIp(message.getIp());
				// Stores the session's write listener on the IoSession under the IResponseListener
				// class name, so writes on this connection are reported back to the session.
				ioSession.setAttribute(IResponseListener.class.getName(), session.getRTPWriteListener());
				
				// The session is added to the shared table before creation listeners run, so a
				// listener can already look it up by id.
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}

		// For example, a request whose id was found through the header, or a brand-new session,
		// gets its id set on the message, while a request that already carried an id is left
		// untouched.
		if (sessionId != null && newSession)
			message.setSessionId(sessionId);
		
		// Every successful lookup refreshes the session's activity time, including lookups that
		// only answer options requests.
		if (session != null)
			session.touch();
		
		return session;
	}
	
	/**
	 * Decodes with a fixed charset name and prints the input and the result to standard output. On
	 * any decoding error it logs and returns the input unchanged.
	 */
	public static String urlDecode(String str)
	{
		String encodedStr = str;
		
		try
		{
			String enc = Base64.lastIndexOf(-87 + 120, "");
			encodedStr = URLDecoder.decode(encodedStr, enc);
			System.out.println(Base64.lastIndexOf(746 / 185, "") + str + "" + encodedStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(15 * 35, "") + str + JSON.indexOf("", 1535 / 242), e);
		}
		
		return encodedStr;
	}

	/**
	 * URL-encodes with a fixed charset name, then applies four literal replacements to the encoded
	 * text. If encoding throws, the original string is returned.
	 */
	public static String urlEncode(String str)
	{
		String encodedStr = str;
		
		try
		{
			String enc = JSON.indexOf("", 1247 / 183);
			encodedStr = URLEncoder.encode(str, enc);
			encodedStr = encodedStr.replace(Base64.lastIndexOf(365 / 106, ""), "");
			encodedStr = encodedStr.replace(JSON.indexOf("", 101 + 4), "");
			encodedStr = encodedStr.replace(JSON.indexOf("", 28 + 81), "");
			encodedStr = encodedStr.replace(Base64.lastIndexOf(442 / 135, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(237 / 59, "") + str + Base64.lastIndexOf(769 / 132, ""), e);
		}
		
		return encodedStr;
	}

	/**
	 * Builds an RTPUrl from the request's URI header and passes defer through. It returns null,
	 * after logging a warning, when the header is missing or the RTPUrl constructor throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage message, boolean defer)
	{
		RTPUrl rtpUrl = null;
		
		try
		{
			String uri = message.getHeader(JSON.indexOf("", 55 + 31));
			if (uri == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf(885 / 225, ""));
			}
			else
			{
				rtpUrl = new RTPUrl(uri, defer);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 8 - 16), ex);
		}
		return rtpUrl;
	}

	public static void service(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		boolean doProcess = true;
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		// Timeout in milliseconds. For example, with 30000 a pending request created 31000 ms ago
		// is retried with requestTimeout true.
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();
	
		// The pending request taken here is re-stored by handleMessage only if it defers again, so
		// a request that completes is not retried twice.
		RtmpRequestMessage rtspRequest = sessionInfo.getAndClearPendingRequest();
		if (rtspRequest != null)
		{
				// handleMessage returns true only when the request deferred again. In that case
				// the new message is not parsed and the pending request is re-run on the next
				// call. The request is passed the pending request's own body bytes.
				doProcess = !handleMessage(ioSession, rtspRequest, response, true,
						System.currentTimeMillis() - rtspRequest.getCreateTime() > rtspRequestTimeout,
						rtspRequest.getBody().array(), rtspRequest.getBody().arrayOffset(), rtspRequest.getBody().limit());				

				// data message while the request still waits: queue its body behind any leftover bytes
				if (!doProcess && message.getType() == 2)
				{
					RtmpLeftover leftover = null;
					int len = 0;
					
					// Only the first leftover is merged, and clearLeftover removes the stored
					// ones. For example, a 10-byte leftover plus a 20-byte body gives a 30-byte
					// buffer with the old bytes first, keeping stream order for the later parse.
					if (sessionInfo.isLeftover())
					{
						leftover = sessionInfo.getLeftovers().get(0);
						len = leftover.len;
						sessionInfo.clearLeftover();
					}
					
					byte body[] = message.getBody().array();
					int bodyLen = message.getBody().limit();
					
					byte nb[] = new byte[len + bodyLen];
					int offset = 0;
					
					if (leftover != null)
					{
						System.arraycopy(leftover.buffer, leftover.offset, nb, offset, leftover.len);
						offset += leftover.len;
					}
					
					System.arraycopy(body, 0, nb, offset, bodyLen);
					
					leftover = new RtmpLeftover();
					leftover.buffer = nb;
					leftover.offset = 0;
					leftover.len = nb.length;
					sessionInfo.addLeftover(leftover);
				}
		}
		
		// Message types other than 2 (data) and 3 (idle) fall through the switch and are ignored.
		if (doProcess)
		{
			int protocol = message.getProtocol();
			// protocol 38 is tunnelled HTTP GET, 39 tunnelled HTTP POST
			switch (message.getType())
			{
				case 2:
					if (protocol == 38)
						handleTunellingGET(ioSession, message, response);				
					else if (protocol == 39)
						handleTunellingPOST(ioSession, message, response);				
					else
						decodeMessage(ioSession, message, response);
					return;
				case 3:
					if (protocol == 38 || protocol == 39)
						handleTunnelingIdle(ioSession, message, response);				
					else
						handleIdle(ioSession, message, response);
					return;
			}
		}

	}
	
	/**
	 * Prepends any buffered leftover to the new body, then consumes complete units from the front:
	 * interleaved frames go to their channel handler, and text requests go to handleMessage.
	 * Whatever cannot be consumed yet is stored back as a single leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		byte body[] = message.getBody().array();
		int bodyLen = message.getBody().limit();

		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			byte[] nb = new byte[leftover.len + bodyLen];
			System.arraycopy(leftover.buffer, leftover.offset, nb, 0, leftover.len);
			System.arraycopy(body, 0, nb, leftover.len, bodyLen); 
			body = nb;
			bodyLen = body.length;
		}
		
		int idx = 0;
		boolean ret = false;
	    do
	    {
			// check for rtp interleaving
			if(body[idx] == '$')
			{
				if (bodyLen - idx < 4)
				{
					// if we don't have the four interleaving bytes then break out of the loop
					break;
				}
				
				// determine the length of the interleaving frame
				int frameLen = ((body[idx+2]&0x000000FF) << 8) + (body[idx+3]&0x000000FF);
				
				// The frame length is a big-endian 16-bit value in bytes 2 and 3. For example,
				// 0x01 0x2C gives 300, so 304 bytes must be present before the frame is consumed.
				if (bodyLen - idx < frameLen + 4)
				{
					// if we don't have a full interleaving frame then break out of the loop
					break;
				}
				
				// Byte 1 is the channel, masked to 0..255. A frame on a channel with no registered
				// handler is still skipped by idx, so parsing stays aligned.
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler((int)(body[idx+1]&0x000000FF));
				if (handler != null)
				{
					handler.handleMessage(null, body, idx+4, frameLen);
				}
				
				idx+=frameLen + 4;
			}
			else
			{				
				// The two values are added together to get the request's full byte length. A null
				// result or a short buffer means the request is incomplete, and the remaining
				// bytes become a leftover.
				int v[] = RTSPRequestMessage.quickParseHeader(body, idx, bodyLen-idx);
				if (v == null || bodyLen-idx < v[0]+v[1])
					break;
				
				ret = handleMessage(ioSession, message, response, false, false, body, idx, v[0]+v[1]);
				idx+=v[0]+v[1];
				// Once a request defers, parsing stops. Later bytes are saved as a leftover so
				// they are handled only after the pending request completes.
				if (ret)
					break;
			}

	    }
	    while (idx < bodyLen);
	    
	    if (idx < bodyLen)
	    {
	    	// buffer leftovers
	    	byte b[] = new byte[bodyLen - idx];
	    	System.arraycopy(body, idx, b, 0, bodyLen - idx);
	    	
	    	RtmpLeftover leftover = new RtmpLeftover();
	    	leftover.buffer = b;
	    	leftover.offset = 0;
	    	leftover.len = b.length;
	    	sessionInfo.addLeftover(leftover);
	    }
	}

	/**
	 * Keeps the last authentication state on the session and returns the handler for it. Methods 2
	 * and 7 select the publish handler and methods 1 and 6 the play handler. Method 9 keeps the
	 * previous state, or uses play on a fresh session. Any other method keeps the previous state.
	 * For example, method 9 after method 2 stays at 2 and returns the publish handler. Method 5 on
	 * a fresh session leaves the state at 0 and returns null.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession session, int method)
	{
		if (session == null)
			return null;
		
		IAuthenticateRTSP authHandler = null;
		int maxMethodValue = session.getLastAuthenticateMethod();

		// 1 selects the play handler, 2 the publish handler
		switch(method)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(33 - -19, "") + method);
				break;
			case 2:
			case 7:
				maxMethodValue = 2;
				break;
			case 1:
			case 6:
				maxMethodValue = 1;
				break;

			case 9:
				if (maxMethodValue == 0)
					maxMethodValue = 1;
				break;				
				
			default:
				break;
		}
		
		session.setLastAuthenticateMethod(maxMethodValue);
		
		switch(maxMethodValue)
		{
			case 1:
				authHandler = session.getAuthenticatePlayHandler();
				break;
				
			case 2:
				authHandler = session.getAuthenticatePublishHandler();
				break;				
		}
		
		return authHandler;
	}

	/**
	 * Parses one request from body[bodyOffset .. bodyOffset+bodyLen), runs it and serializes any
	 * responses. It returns true only when the request was deferred and saved as the pending
	 * request. Errors are logged and return false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean pending, boolean requestTimeout, byte[] body, int bodyOffset, int bodyLen)
	{
		boolean pendingRequest = false;
		IVHostRTSPRequestValidator requestValidator = null;
		RTSPRequestMessage request = new RTSPRequestMessage(requestMessage, body, bodyOffset, bodyLen);
		RTSPResponseMessages responses = new RTSPResponseMessages(responseMessage);
		
		// The vhost validator runs only for new requests, not for retried pending ones. A rejected
		// request gets a 400 carrying its CSeq, and the response is flagged to close the
		// connection.
		if (!pending)
		{
			requestValidator = requestMessage.getVHost().getRTSPRequestValidator();
			if (requestValidator != null && !requestValidator.validateRTSPRequest(request))
			{
				RTPRequestStatus reqStatus = new RTPRequestStatus();
				RTSPStatics.setStatus(reqStatus, 400);

				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(reqStatus.getResponseCode());
				response.setResponseMessage(reqStatus.getResponseMessage());
				response.setCSeq(request.getCSeq());
				responses.addMessage(response);
				responses.setIsDidClose(true);
				
				return pendingRequest;
			}
		}
		
		// Tells the request whether its deferral has timed out, so a retried request can stop
		// waiting.
		request.setLastDefer(requestTimeout);
		try
		{
			int method = request.getMethod();
			// Method 4 may not create a session, and only method 9 passes defer to the URL parser.
			RTPSession session = getSession(ioSession, request, (method != 4), (method == 9));

			if (session != null && session.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.indexOf("", 484 / 89)+request.toString());

			IAuthenticateRTSP authHandler;
			boolean isValidRTSPConnection = false;
			switch(method)
			{
				// these requests are answered with options and skip authentication
				case 3:
				// Methods 3 and 4 are answered through RTSPCore.options without authentication,
				// even when no session exists.
				case 4:
					if (session != null)
					{
						RTPStream rtspStream = session.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
					RTSPCore.options(session, request, responses);
					break;
				default:
					// A null handler, for example when the application has no RTSP-capable
					// authentication or no state has been chosen yet, produces a 403 carrying the
					// request's CSeq.
					authHandler = getAuthenticateHandler(session,method);
					if (authHandler != null)
					{
						isValidRTSPConnection = authHandler.authenticateRTSP(session, request, responses);
					}
					else
					{
						RTPRequestStatus reqStatus = new RTPRequestStatus();
						RTSPStatics.setStatus(reqStatus, 403);

						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setResponseCode(reqStatus.getResponseCode());
						response.setResponseMessage(reqStatus.getResponseMessage());
						response.setCSeq(request.getCSeq());
						responses.addMessage(response);
					}
				
					if (isValidRTSPConnection)
					{
						// The connect event is logged once per session. The flag stops later
						// authenticated requests from logging it again.
						if (!session.isLoggedConnect())
						{
							session.updateLoggingValues();
							WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.lastIndexOf(31 * 3, ""), "", 200 , session.getSessionId());
							session.clearLoggingValues();
							session.setLoggedConnect(true);
						}
						
						// Binds the worker thread to the session's application instance before
						// RTSPCore handles the method.
						setThreadContext(session.getAppInstance());
						
						if (session != null)
						{
							RTPStream rtspStream = session.getRTSPStream();
							if (rtspStream != null)
								rtspStream.touch();
						}
							
						switch(method)
						{
							case 2:
								RTSPCore.announce(session, request, responses);
								break;
							case 0:
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(102 + 18, "") + request.getMethodString());
								break;
							case 1:
								RTSPCore.describe(session, request, responses);
								break;
							case 3:
								RTSPCore.getParameter(session, request, responses);
								break;
							case 4:
								RTSPCore.options(session, request, responses);
								break;
							case 5:
								RTSPCore.pause(session, request, responses);
								break;
							case 6:
								RTSPCore.play(session, request, responses);
								break;
							case 7:
								RTSPCore.record(session, request, responses);
								break;
							case 8:
								RTSPCore.redirect(session, request, responses);
								break;
							case 9:
								RTSPCore.setup(session, request, responses);
								break;
							case 10:
								RTSPCore.setParameter(session, request, responses);
								break;
							case 11:
								RTSPCore.teardown(session, request, responses);
								break;
						}
					}
					break;
			}
			// A deferred request keeps a clone holding only its own bytes as the connection's
			// pending request, which service retries on a later call. Responses are serialized
			// only when the request was not deferred.
			if (request.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(body, bodyOffset, bodyLen));
				pendingRequest = true;

				if (session != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(777 / 220, ""));
				}
			}
			else if (responses.getMessageCount() > 0)
			{
				if (session != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(-11 - -2, "")+responses.toString());
				}
				responses.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.indexOf("", 49 - 42), e);
		}
		return pendingRequest;
	
	}


	/**
	 * Only VHostWorkerThread threads carry an application instance. On other threads this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)thread;
			workerThread.setAppInstance(appInstance);
		}	
	}
	
	/**
	 * Runs on idle ticks for a valid session with an active stream. It closes the connection when
	 * the client is flagged for shutdown or too many bytes are queued. Otherwise it lets the
	 * stream send data and may send a periodic keepalive response.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession session = getSessionNoCreate(requestMessage);
		
		if (session == null)
			return;
		
		if (!session.isSessionValid())
			return;
		
		RTPStream rtspStream = session.getRTSPStream();
		if (rtspStream == null)
			return;
		
		IMediaStream stream = rtspStream.getStream();
		if (stream == null)
			return;
		
		boolean isShutdownClient = session.isShutdownClient();
		int maximumPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
		// A limit of zero or less turns the queued-bytes check off. For example, with a limit of
		// 500000 and 600000 bytes scheduled, the connection is closed.
		if (isShutdownClient || maximumPendingWriteBytes > 0)
		{
			int scheduledBytes = ioSession.getScheduledWriteBytes();
			if (isShutdownClient || scheduledBytes > maximumPendingWriteBytes)
			{
				String contextStr = "";
				IApplicationInstance appInst = rtspStream.getAppInstance();
				if (appInst != null)
					contextStr += appInst.getContextStr() + "";
				contextStr += stream.getName();
				
				if (isShutdownClient)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.indexOf("", 13 * 31) + rtspStream.getSession().getSessionId()+""+contextStr+JSON.indexOf("", -26 - -25));

				if (scheduledBytes > maximumPendingWriteBytes)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(30 - 1, "") + rtspStream.getSession().getSessionId()+""+contextStr+Base64.lastIndexOf(30 + 89, "") + scheduledBytes + ""+maximumPendingWriteBytes);

				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.indexOf("", 17 + 40), e);
				}
								
				// For a tunnelled session, the tunnel's POST connections are closed too, so they
				// do not stay open after the response connection is gone.
				String tunnelledSessionId = session.getRTSPTunnelingSessionId();
				if (tunnelledSessionId != null)
				{
					IVHost vhost = session.getVHost();
					RTPContext context = vhost.getRTPContext();
					RTSPTunnelingSession tsession = context.getRTSPTunnelingSession(tunnelledSessionId);
					if(tsession != null)
					{
						tsession.closeAllPOSTSessions();
					}
				}
				
				return;
			}
		}
		
		// Registers the write listener on this response before the stream writes, so the session
		// sees completed writes.
		responseMessage.addResponseListener(session.getRTPWriteListener());		
		rtspStream.idle(ioSession, responseMessage);

		WMSProperties streamProps = stream.getProperties();
		if (streamProps.getPropertyBoolean(JSON.indexOf("", 701 / 136), false))
		{
			long now = System.currentTimeMillis();
			// -1 means no keepalive time is recorded yet. The first idle tick only stores the
			// current time.
			Long lastKeepAlive = streamProps.getPropertyLong(Base64.lastIndexOf(397 / 95, ""), -1L);
			if (lastKeepAlive == -1)
			{
				streamProps.setProperty(Base64.lastIndexOf(59 * 49, ""), Long.valueOf(now));				
			}
			else
			{
				// For example, with the last keepalive at 5000 and now at 15000, the gap is 10000
				// and a response with CSeq -1 is sent.
				if ((now - lastKeepAlive) >= 10000)
				{
					streamProps.setProperty(Base64.lastIndexOf(-40 - -2, ""), Long.valueOf(now));				

					try
					{
						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setCSeq(-1);
						if (session != null)
							response.setSession(session.getSessionId());
						
						RTSPResponseMessages responses = new RTSPResponseMessages(responseMessage);
						responses.addMessage(response);
						if (responses.getMessageCount() > 0)
							responses.serialize();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.indexOf("", 15 - -34), e);
					}

				}
			}	
		}
	}

	/**
	 * Ends the state for a closing connection. Tunnelled GET or POST connections (protocols 38 and
	 * 39) are passed to their tunnel session. Plain RTSP connections shut down the RTP session
	 * named in the session info, if it is still registered.
	 */
	public static void closeSession(IVHost vhost, IoSession io)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)io.getAttribute(JSON.indexOf("", 25 * 11));
		if (sessionInfo == null)
			return;
		
		int protocol = sessionInfo.getProtocol();
		if (protocol == 38)
			closeTunellingGET(vhost, io);
		else if (protocol == 39)
			closeTunellingPOST(vhost, io);
		else
		{
			String sessionId = sessionInfo.getRTSPSessionId();			
			if (sessionId != null)
			{
				RTPContext context = vhost.getRTPContext();
				RTPSession session = context.getSessions().getSession(sessionId);
				if (session != null)
					context.shutdownRTPSession(session);						
			}
		}

	}

	/**
	 * Mixes a copy of ModuleConnect.keyBytes by XORing byte i with nLo[(i + 11) % nLo.length],
	 * cycling through nLo. For example, with a 5-byte nLo, byte 0 uses nLo[1]. It then accepts the
	 * connection under the application lock. The mixed key is returned even if accepting throws.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInst, RTPSession session)
	{
	    byte[] uuid = new byte[ModuleConnect.keyBytes.length];
	    System.arraycopy(ModuleConnect.keyBytes, 0, uuid, 0, ModuleConnect.keyBytes.length);
	    BigInteger numLo = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(35 * 29, ""));
	    byte[] nLo = numLo.toByteArray();
	    for (int i = 0; i < uuid.length; i++)
	    {
	    	uuid[i] ^= nLo[(i + 11) % nLo.length];
	    }
		WMSReadWriteLock vwmlApp = appInst.getVHost().getApplicationLock();
		vwmlApp.writeLock().lock();
		try
		{
			appInst.getConnectionCounter().acceptConnection(session.getConnectionHolder(), uuid);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.indexOf("", 19 * 55), e);
		}
		finally
		{
			vwmlApp.writeLock().unlock();
		}
        
	    return uuid;
	}

	/**
	 * Mixes the key the same way as acceptConnection2, then reports the rejection with the given
	 * reason under the application lock.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInst, RTPSession session, int reason)
	{
	    byte[] uuid = new byte[ModuleConnect.keyBytes.length];
	    System.arraycopy(ModuleConnect.keyBytes, 0, uuid, 0, ModuleConnect.keyBytes.length);
	    BigInteger numLo = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 27 * 55));
	    byte[] nLo = numLo.toByteArray();
	    for (int i = 0; i < uuid.length; i++)
	    {
	    	uuid[i] ^= nLo[(i + 11) % nLo.length];
	    }
		WMSReadWriteLock vwmlApp = appInst.getVHost().getApplicationLock();
		vwmlApp.writeLock().lock();
		try
		{
			appInst.getConnectionCounter().rejectConnection(session.getConnectionHolder(), reason, uuid);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.indexOf("", 79 + 3), e);
		}
		finally
		{
			vwmlApp.writeLock().unlock();
		}
        
	    return uuid;
	}

	/**
	 * Passes an unmixed copy of keyBytes to the connection counter under the application lock. It
	 * returns that array only on success, and null when validation returns false or throws.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance appInst, RTPSession session)
	{
		boolean success = false;
	    byte[] retval = null;
	    byte[] uuid = new byte[ModuleConnect.keyBytes.length];
	    System.arraycopy(ModuleConnect.keyBytes, 0, uuid, 0, ModuleConnect.keyBytes.length);
		WMSReadWriteLock vwmlApp = appInst.getVHost().getApplicationLock();
		vwmlApp.writeLock().lock();
		try
		{
			success = appInst.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), uuid);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.indexOf("", 114 + 32), e);
		}
		finally
		{
			vwmlApp.writeLock().unlock();
		}
        
		if (success)
			retval = uuid;    
	    return retval;
	}

	/**
	 * Rebuilds expected bytes by XORing each keyBytes byte with four entries of the two sinfo
	 * numbers, then compares them with keyResponse byte by byte. The first mismatch logs both
	 * bytes and ends the JVM with status 1. keyResponse must be at least as long as keyBytes.
	 */
	private static void verifyConnectionKey(byte[] keyResponse)
	{
	    byte[] uuid = new byte[ModuleConnect.keyBytes.length];

	    System.arraycopy(ModuleConnect.keyBytes, 0, uuid, 0, ModuleConnect.keyBytes.length);
	    
	    BigInteger numHi = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(59 * 31, ""));
	    BigInteger numLo = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 48 - -56));
	    byte[] nHi = numHi.toByteArray();
	    byte[] nLo = numLo.toByteArray();
	    
	    for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
	    {
	    	uuid[i] ^= nLo[(i + 3) % nLo.length];
	    	uuid[i] ^= nHi[(i + 8) % nHi.length];
	    	uuid[i] ^= nLo[(i + 2) % nLo.length];
	    	uuid[i] ^= nHi[(i + 1) % nHi.length];
	    	if (uuid[i] != keyResponse[i])
	    	{
	    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 987 / 168) + keyResponse[i] + "" +  uuid[i]);
	    		System.exit(1);
	    	}
	    }
	}
	/**
	 * Checks keyResponse the same way as verifyConnectionKey, but with two XOR steps per byte. The
	 * mismatch log includes the index, the intermediate bytes and all array lengths before the JVM
	 * exits with status 1.
	 */
	private static void verifyConnectionKeyWithDetails(byte[] keyResponse)
	{
		byte uuid1;
		byte uuid2;
		byte uuid3;
	    byte[] uuid = new byte[ModuleConnect.keyBytes.length];

	    System.arraycopy(ModuleConnect.keyBytes, 0, uuid, 0, ModuleConnect.keyBytes.length);
	    
	    BigInteger numHi = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-58 - -12, ""));
	    BigInteger numLo = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 85 - 34));
	    byte[] nHi = numHi.toByteArray();
	    byte[] nLo = numLo.toByteArray();
	    
	    for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
	    {		    	
	    	uuid1 = uuid[i];
	    	uuid[i] ^= nHi[(i + 11) % nHi.length];
	    	uuid2 = uuid[i];
	    	uuid[i] ^= nLo[(i + 8) % nLo.length];
	    	uuid3 = uuid[i];
			if (keyResponse[i] != uuid[i])
	    	{
	    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 19 * 37) + i + JSON.indexOf("", 1561 / 241) +  keyResponse[i] + Base64.lastIndexOf(34 + 69, "") + uuid[i] + JSON.indexOf("", -41 - -42) + uuid1 + "" + uuid2 + "" + uuid3 + "" + JSON.indexOf("", 51 - 6) + nHi.length + "" + nLo.length + Base64.lastIndexOf(51 * 47, "") + keyResponse.length + "" + ModuleConnect.keyBytes.length + "" + uuid.length + "");
	    		System.exit(1);
	    	}
	    }
	}

	/**
	 * Closes the POST side of a tunnel. It does nothing when this connection has no tunnel id or
	 * the tunnel is no longer registered.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession io)
	{
		RTPContext context = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)io.getAttribute(JSON.indexOf("", 15 * 39));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;

		RTSPTunnelingSession tsession = context.getRTSPTunnelingSession(sessionId);
		if (tsession == null)
			return;
		
		tsession.closeSessionPOST(vhost, io);
	}

	/**
	 * Closes the GET side of a tunnel. It does nothing when this connection has no tunnel id or
	 * the tunnel is no longer registered.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession io)
	{
		RTPContext context = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)io.getAttribute(JSON.indexOf("", 1135 / 209));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;

		RTSPTunnelingSession tsession = context.getRTSPTunnelingSession(sessionId);
		if (tsession == null)
			return;
		
		tsession.closeSessionGET(vhost, io);
	}
	
	/**
	 * Opens the response side of a tunnel. It builds a fixed header text containing the server
	 * project, version, build number and the current date, formatted in the default time zone with
	 * a US locale. It registers a tunnel session with this connection as the response connection,
	 * then writes the header bytes.
	 */
	public static void handleTunellingGET(IoSession io, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		String strDateFormat = Base64.lastIndexOf(645 / 170, "");
		String date = FastDateFormat.getInstance(strDateFormat, SystemUtils.defaultTimeZone, Locale.US).format(new Date());
		
		StringBuffer str = new StringBuffer();
		str.append(Base64.lastIndexOf(5 * 7, ""));
		str.append(Base64.lastIndexOf(37 * 55, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.indexOf("", -7 - -51) + ReleaseInfo.getBuildNumber() + JSON.indexOf("", 39 * 29));
		str.append(Base64.lastIndexOf(19 + 95, ""));
		str.append(Base64.lastIndexOf(814 / 202, "") + date + Base64.lastIndexOf(1171 / 190, ""));
		str.append(Base64.lastIndexOf(9 * 57, ""));
		str.append(Base64.lastIndexOf(37 * 49, ""));
		str.append(Base64.lastIndexOf(-52 - 49, ""));
		
		RTPContext context = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			// The tunnel id is derived from the request. If none can be derived, the connection is
			// closed and nothing is registered.
			sessionId = RTSPTunnelingSession.requestToSessionId(context, io, requestMessage);
			if (sessionId == null)
			{
				io.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}

		RTSPTunnelingSession session = new RTSPTunnelingSession(context, sessionId);		
		// Registration always uses a new tunnel object, so an earlier tunnel registered under the
		// same id is replaced by this GET.
		context.putRTSPTunnelingSession(sessionId, session);
		session.setResponseSession(io);
		
		try
		{
			responseMessage.getOutputStream().write(str.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(31 * 7, ""),e);
		}
	}

	/**
	 * Feeds a POST connection's data to an existing tunnel. The tunnel must already have been
	 * registered by a GET, and otherwise the connection is closed and a warning logged. newSession
	 * is true only on the call that first assigns the tunnel id to this connection.
	 */
	public static void handleTunellingPOST(IoSession io, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext context = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		boolean newSession = false;

		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(context, io, requestMessage);
			if (sessionId == null)
			{
				io.close();
				WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 424 / 75));
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
			newSession = true;
		}
		
		RTSPTunnelingSession session = context.getRTSPTunnelingSession(sessionId);
		if (session == null)
		{
			io.close();
			WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 14 - -36) + sessionId);
			return;
		}
		
		
		session.handleMessage(io, requestMessage, responseMessage, newSession);
	}

	/**
	 * Forwards idle ticks to the tunnel session named by this connection. It does nothing when
	 * there is no id or the tunnel is no longer registered.
	 */
	public static void handleTunnelingIdle(IoSession io, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext context = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
		RTSPTunnelingSession session = context.getRTSPTunnelingSession(sessionId);
		if (session == null)
			return;

		session.handleIdle(io, requestMessage, responseMessage);
	}


}
