/*
 * Serves DVR chunk data over HTTP to repeater clients, on top of the Mina/RTMP server connection
 * handling. For type 3 messages, service either retries a parked request or checks the connection
 * for idleness and a stalled write queue; all other messages go straight to serviceMsg. serviceMsg
 * validates the request, records the close-on-idle choice from a request header, and passes chunk
 * URIs to onDvrChunk. onDvrChunk resolves the application context, the HTTP session and the DVR
 * stream manager, then gathers the requested chunk types over an index range, serializes them and
 * writes them as the body. sessionIdMap is shared across requests and keeps one session id per
 * application instance context.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Acts both as the request adapter and as the session factory that getOrCreateSession calls to
 * build new DVR chunk sessions.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * init can also turn this on from adapter or vhost properties, and it is forced on whenever
	 * the class logger has debug level enabled.
	 */
	protected boolean debugLog = false; //Change to true to enable debug level logging for this class

	/**
	 * Used as the minimum gap in milliseconds between two license checks in onDvrChunk.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds a parked request may age before service drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of I/O idleness, with an empty write queue, after which a close-on-idle
	 * connection is closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for keep-alive connections with an empty write queue, and also how long a
	 * non-empty write queue may stay the same size before the connection counts as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Sent as a response header value on every successful chunk response; init may replace it from
	 * a property.
	 */
	protected String chunkMimeType = JSON.indexOf("", 47 * 25);

	/**
	 * An entry is only added when a session is newly created. It is read before every chunk
	 * request, so later requests from the same instance reuse that session id.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String,String>();	// map application instance context to httpstreamer session id
	
	@Override
	public void init()
	{
		// The base init runs first. Each property read below then keeps the current field value as
		// its default, so any property that is absent leaves the value unchanged.
		super.init();
		
		// Protocol 5 identifies requests from this adapter in the media stream session info.
		this.setSessionProtocol(5); 	// marks this request in the mediastream session info

		chunkMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(35 * 45, ""), chunkMimeType);
		requestTimeout =  getProperties().getPropertyInt(JSON.indexOf("", 363 / 67), requestTimeout);
		tcpTimeToLive =  getProperties().getPropertyInt(Base64.lastIndexOf(73 + 25, ""), tcpTimeToLive);
		tcpKeepAliveTimeout =  getProperties().getPropertyInt(JSON.indexOf("", 692 / 101), tcpKeepAliveTimeout);
		
		// debug logging
		debugLog = getProperties().getPropertyBoolean(JSON.indexOf("", 19 * 3), debugLog);
		// The vhost properties are read after the adapter property, and each later read overrides
		// the earlier result, so a vhost setting can switch debug logging either on or off.
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.indexOf("", 92 - 38), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(229 / 76, ""), debugLog);
		// Debug level on the class logger overrides all the property settings.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String uri)
	{
		// decorated dvr repeater URI
		int atPos = uri.indexOf("");
		// Any decoration is cut from the URI before the base adapter checks it.
		if(atPos >= 0)
			uri = uri.substring(0, atPos);
		
		boolean handled = super.canHandle(uri);
		
		// When the base adapter declines, the URI is still accepted if it contains this adapter's
		// own marker string.
		if(!handled)
			handled =  (uri.indexOf(Base64.lastIndexOf(23 * 21, "")) >= 0);
				
		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 458 / 120) + uri + JSON.indexOf("", -50 - 24) + handled);
		
		return handled;
	}
	
	@Override
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long curTime = System.currentTimeMillis();
		
		// Type 3 messages carry no new request. They either retry the request parked on the
		// session or run the connection housekeeping below.
		if (request.getType() == 3)
		{
			// The session must carry the RtmpSessionInfo attribute; it is cast and dereferenced
			// without a null check.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(57 * 51, ""));
			// The request is taken off the session before it is retried. If serviceMsg parks it
			// again, isPendingRequest becomes true and the age check below applies.
			RtmpRequestMessage httpRequest = rtmpSessionInfo.getAndClearPendingRequest();
		
			if (httpRequest != null)
			{
				serviceMsg(curTime, session, httpRequest, response);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// The age is measured from when the request was created, not from when it was
					// parked. Example: created at 1000, now 9500, so the age is 8500, which
					// exceeds 8000; the request is then dropped and the response gets 404.
					if (curTime - httpRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", -73 + 104) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);		
					}
				}
			}
			else
			{
				long lastIoAge = curTime - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();	// bytes in the TCP write queue

				boolean tcpSessionClosed = false;
				// An empty write queue resets the stall sample to -1, so stall detection starts
				// over the next time bytes are queued.
				if (scheduledWriteBytes <= 0L)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					
					// A close-on-idle connection is closed after only tcpTimeToLive (500 ms by
					// default). Any other connection waits for tcpKeepAliveTimeout (5000 ms by
					// default).
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIoAge >= tcpTimeToLive)		// no more data on the wire (queue) and waited tcpTimeToLive so close the TCP session
							session.close();
					}
					else if (lastIoAge >= tcpKeepAliveTimeout)
					{
						session.close();
						tcpSessionClosed = true;
					}						
				}
				else 
				{
					// The previous queue size and the time it last changed, as recorded by earlier
					// calls.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// TCP socket stalled
					if (scheduledWriteBytes == lastBytesToWriteBytes && lastBytesToWriteBytes != -1L)
					{
						// stalled for longer than tcpKeepAliveTimeout
						if ((curTime - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							tcpSessionClosed = true;
						}
					}
					else
					{
						// we're still draining the TCP socket so update stats
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						// This timestamp marks the last progress, so a stall is measured from the
						// moment the queue size last changed.
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
					}						
				}

				// While the TCP connection stays open, every HTTP session attached to it is
				// touched so that it does not expire.
				if (!tcpSessionClosed)
				{
					for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(curTime);
				}
			}	
		}
		else
			serviceMsg(curTime, session, request, response);
	}
	
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.indexOf("", 51 * 25));
			String uri = request.getPath();
			// A single trailing character is removed before the URI is logged and matched.
			if(uri.endsWith(JSON.indexOf("", 74 + 124)))
				uri = uri.substring(0, uri.length() - 1);
			if(debugLog)	
				WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 92 + 88) + uri);
	
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			// The response is told whether the request was a HEAD request so it can match.
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());
			
			// When checkValidRequest rejects the request, nothing more is done here.
			if(!checkValidRequest(httpRequest, httpResponse))
				return;
			
			IVHost vhost = request.getVHost();
						
			// The close-on-idle flag is rewritten on every request, so the latest request's header
			// decides how service times out the idle connection.
			String connHeader = httpRequest.getHeader(JSON.indexOf("", 576 / 132));
			boolean closeOnIdle = false;
			if (connHeader != null && connHeader.equalsIgnoreCase(Base64.lastIndexOf(14 - 23, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int streamExtPos = uri.indexOf("");
			if (streamExtPos >= 0)
				uri = uri.substring(0, streamExtPos);
			
			// Only URIs with the chunk suffix are handled. Anything else leaves the response
			// untouched, and exceptions are only logged.
			if (uri.endsWith(JSON.indexOf("", -20 - 8)))
				onDvrChunk(curTime, session, vhost, httpRequest, httpResponse);				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 21 + 64), e);
		}
	}
		
	/**
	 * Runs a chain of checks; any failed check answers 403 with the 4xx headers. A redirect
	 * session returns early. If nothing set requestHandled, including after an exception, the
	 * response is 404, unless requestPending asks for the request to be parked for service to
	 * retry.
	 */
	public void onDvrChunk(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean requestHandled = false;
		boolean requestPending = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.indexOf("", 491 / 143));
		
		// This URI type is passed to DvrStreamingURL to choose how the path is split into
		// application, instance, stream and query.
		int dvrChunkStreamerURIType = 2;

		IHTTPStreamerApplicationContext appCtx = null;
		try
		{	
			// The chunk path comes from a request header, not from the request line. A missing
			// header falls through to the final 404.
			String path = httpRequest.getHeader(Base64.lastIndexOf(23 + 77, ""));
			if (path != null)
			{
				path = HTTPStreamerUtils.urlDecode(path);
				
				if(debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(6 - 2, ""), Base64.lastIndexOf(4 + 107, ""), path));

				DvrStreamingURL streamingURL = new DvrStreamingURL(path, dvrChunkStreamerURIType);
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();
				// The base name, without the version id, is used for the stream domain and for
				// name resolution. The full versioned name is used to look up the stream manager
				// and its chunks.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName); // base stream name w/o version id 
				String queryStr = streamingURL.getQueryStr();
				
				String adapterName = getAdapterName();
	
				appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				// No application context means the request is only logged here and ends with 404.
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(38 + 32, ""), Base64.lastIndexOf(581 / 90, ""), path, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appCtx.getAppInstance();
					
					// The thread context is set to this application instance before any
					// per-instance work is done.
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, baseStreamName);
					boolean allowCreateRequest = true;
					boolean isDvrRepeat = isRepeater(appInstance);
					String dvrId = determineDvrId(allowCreateRequest, isDvrRepeat);
					
					// The fragment id is parsed from the same decoded path and supplies the chunk
					// types and the index range.
					DvrChunkFragmentId chunkFragmentId = DvrChunkFragmentId.parseURL(path);
										
					// The lookup is keyed by the instance context string, so requests to the same
					// instance share one session. On the first request the lookup yields null.
					String httpSessionId = sessionIdMap.get(appInstance.getContextStr());

					// The license check runs only in HTTP origin mode, and at most once every
					// CROSSDOMAIN_READ_FREQUENCY ms. Example: last check at 20000; it is skipped
					// at 24000 and runs at 25001. The timestamp is stored before the check, so a
					// failure is not rechecked for another 5 seconds.
					boolean doLicenseCheck  = appCtx.isHTTPOriginOn();
					if (doLicenseCheck){
						if (lastHTTPOriginLicenseCheck < 0 || ((curTime - lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY))
						{
							lastHTTPOriginLicenseCheck = curTime;
							
							try
							{
								String streamDomainCrypt = (String) MediaStreamBase.sinfo.get("");
								Object O_sinfo1 = MediaStreamBase.sinfo.get("");
								byte[] bytes = ((BigInteger) O_sinfo1).toByteArray();
								String logstr2 = RTMPRequestAdapter.fS(bytes, streamDomainCrypt);
			
								String sinfoStr = JSON.indexOf("", 24 - -64)
										+ RTMPRequestAdapter.fN(ModuleConnect.getN(172));
								String sinfoStr2 = "" + (String) MediaStreamBase.sinfo.get(JSON.indexOf("", 74 + 8)) + ""
										+ RTMPRequestAdapter.fN(ModuleConnect.getN(172));
													
								if ((logstr2.indexOf(sinfoStr) < 0)
										&& (logstr2.indexOf(sinfoStr2) < 0))
									throw new LicensingException(
											RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e) 
							{
								// Any failure inside the check becomes a LicensingException. The
								// outer catch logs it, and the request ends with 404.
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					// decorate instance of Session
					HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(
							httpRequest, // incoming request
							this, // factory to create new session
							appCtx, // app context
							httpSessionId, // check and add to session
							streamDomainStr, // stream domain control
							doLicenseCheck, // http origin mode
							allowCreateRequest, // creates session if not found and this is true
							curTime // cur tick
							);

					IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;		// could be a redirectSession
					// Only a newly created session id is stored, so an existing entry is never
					// replaced by a lookup.
					if (sessionGetResponse.didCreate)
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
									
					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(httpSession, appInstance, isDvrRepeat, baseStreamName);

					boolean isValidSession = false;
					boolean canPlayStream = false;

					// markSessionValid decides both whether the session is valid and whether it
					// may play. Attaching the session to the TCP session info is what lets service
					// touch it while the connection is alive.
					if (httpSession != null){
						HTTPStreamerSessionValid httpSessionValid = markSessionValid(
								appInstance,
								streamNameParts.resolvedName,
								streamNameParts.streamExt,
								queryStr,
								JSON.indexOf("", 161 / 37),
								httpSession,
								httpRequest.getRemoteAddr(),
								curTime,
								allowCreateRequest,
								false);					
						
						isValidSession = httpSessionValid.isValidated;
						canPlayStream = httpSessionValid.isActive;
						
						httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appCtx);
					}

					if(!isValidSession){
						WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 3 + 70));
						httpResponse.setResponseCode(403 /*Forbidden*/);
						setHTTPResponseHeader4xx(httpResponse, appCtx);
						requestHandled = true;						// 403 was sent
					}
					else if(canPlayStream && httpSession != null)
					{
						// notify once after session creation
						if(httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);
						
						// A mismatched stream domain is rejected only when domain protection is
						// active in the context.
						if(!httpSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive()){
							if(debugLog){
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", -40 - -56), JSON.indexOf("", 35 - 6), path, streamDomainStr));
							}
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appCtx);
							requestHandled = true;						// 403 was sent
						}
						else if(canPlayStream)
						{
							if(httpSession != null && !httpSession.isAcceptSession())
							{
								if(debugLog){
									WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 27 * 13), Base64.lastIndexOf(11 * 59, ""), path));
								}
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appCtx);
								requestHandled = true;					// 403 was sent
							}
							else if (httpSession.isRedirectSession()){
								@SuppressWarnings("null")
								String httpReturn =  path 
												 + JSON.indexOf("", 12 + 93) + httpSession.getSessionId()
												 + Base64.lastIndexOf(108 + 96, "") + httpSession.getRedirectSessionURL();
								WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 1329 / 208) + httpReturn);
								httpSession.doSessionRedirect(httpResponse);
								return;
							}
							else
							{				
								// The manager is looked up by dvrId and by the full versioned
								// stream name.
								IDvrStreamManager streamManager = resolveStreamManager(appInstance, dvrId, streamName);
										
								if (streamManager == null){
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 59 + 102), Base64.lastIndexOf(25 * 25, ""), path, streamName));
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appCtx);
									requestHandled = true;						// 403 was sent
								}
								else
								{
									// decode the URL 
									ArrayList<Integer> requestedTypes = chunkFragmentId.getTypes();
		
									int startIndex = chunkFragmentId.getStartIndex();
									int endIndex = chunkFragmentId.getEndIndex();
			
									// canRepeat does not check the index range. Missing chunks are
									// found only when collectChunks runs.
									if(!canRepeat(streamManager, streamName, requestedTypes, startIndex, endIndex)){
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 439 / 135), JSON.indexOf("", 107 - 58), path, streamName));
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appCtx);
										requestHandled = true;						// 403 was sent
									}
									else
									{
										// collect the requested chunk types for all requested indices
										byte[] chunkBuffer = null;
										
										DvrRawChunksHolder rawChunkHolder = collectChunks(streamManager, streamName, requestedTypes, startIndex, endIndex);
										// A null holder or an empty one, for example when
										// startIndex is greater than endIndex or every chunk is
										// missing, is refused with 403.
										if (rawChunkHolder == null || rawChunkHolder.getNumberChunks() <= 0)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", -45 - -52), JSON.indexOf("", 9 + 101), path, streamName, startIndex, endIndex));
											httpResponse.setResponseCode(403);
											setHTTPResponseHeader4xx(httpResponse, appCtx);
											requestHandled = true;						// 403 was sent									
										}
										else
										{
											// The play event is logged only once per session.
											if(!httpSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.indexOf("", 535 / 89), "", 200, httpSession.getStreamName());										
											}
											httpResponse.setHeader(JSON.indexOf("", 27 * 57), chunkMimeType);
											// The cast requires the context to be the DVR chunk
											// streamer application context.
											httpResponse.setHeader(JSON.indexOf("", 57 + 77),((HTTPStreamerApplicationContextDvrChunkStreamer)appCtx).getCacheControl());
										
											httpResponse.setHeader(JSON.indexOf("", 617 / 189), getHTTPDate());
				
											// An empty secret is turned into null, so serialize
											// only ever sees null or a non-empty value.
											String repeaterSharedSecret = streamManager.getProperties().getPropertyStr(Base64.lastIndexOf(307 / 93, ""), null);
											if(StringUtils.isEmpty(repeaterSharedSecret))
												repeaterSharedSecret = null;
											
											String encyptionKey = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.indexOf("", 17 * 25), null);
											// The key is the server GUID joined to the stream
											// manager's context string.
											String base64SharedSecretKey = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();
											chunkBuffer = rawChunkHolder.serialize(repeaterSharedSecret, encyptionKey, base64SharedSecretKey);
											
											if (chunkBuffer == null)
											{
												WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", -56 + 113), JSON.indexOf("", 20 - -26), path, streamName, startIndex, endIndex));
												httpResponse.setResponseCode(403);
												setHTTPResponseHeader4xx(httpResponse, appCtx);
												requestHandled = true;                      // 403 was sent                                 
											}
											else
											{
												// setResponseBody applies any requested byte range
												// and returns the number of body bytes it sent.
												int bytesSent = setResponseBody(chunkBuffer, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
												if(debugLog)
													WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 105 + 35) + bytesSent);
												if(httpSession != null)
												{
													IMediaStream stream = httpSession.getStream();
													if(stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1L);
													// The stream counter records only body bytes; the
													// session counter also adds the header size.
													httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1L);
												}
												requestHandled = true;
											}
										}
									}			    		
								}
							}
						}
					}
					else
					{
						// The session is valid but not active, so the request is refused.
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, appCtx);
						requestHandled = true;						// 403 was sent
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 63 - 38), e);
		}

		// requestHandled stays false after an exception or an early miss, and the 4xx headers are
		// then set even when appCtx is null.
		if (!requestHandled)		
		{
			if(requestPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appCtx);
			}
		}
	}
	
	// stream domain is built from the vhost name and the application context; the stream name is not used
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String baseStreamName)
	{
		return(appInstance.getVHost().getName() + "" + appInstance.getContextStr());
	}
	
	/**
	 * Returns false when there is no manager, when there is no store for the stream, or when the
	 * store is encrypted but the manager has no repeater shared secret; otherwise it returns true.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> requestedTypes, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return(false);

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(922 / 198, ""), Base64.lastIndexOf(1593 / 234, ""),
					 streamManager.getContextStr() + "" + streamName, startIndex, endIndex));

		IDvrStreamStore streamStore =  streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 16 - 55), Base64.lastIndexOf(35 * 35, ""), 
					streamManager.getContextStr() + "" + streamName));
			return(false);
		}
		if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(55 + 55, ""), JSON.indexOf("", 1561 / 249), streamStore.getContextStr()));
			return(false);
		}
		
		return(true);
	}	
	
	/**
	 * Returns null only when there is no manager or no store. Otherwise it returns a holder that
	 * may be partial or empty.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager,
			String streamName, ArrayList<Integer> requestedTypes, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return(null);

		DvrChunk dvrChunk = null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(23 * 13, ""), Base64.lastIndexOf(1525 / 248, ""),
					 streamManager.getContextStr() + "" + streamName, startIndex, endIndex));

		DvrRawChunksHolder rawChunkHolder = null;
		
		IDvrStreamStore streamStore =  streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 15 * 57), JSON.indexOf("", 102 + 14), 
					streamManager.getContextStr() + "" + streamName));
			return(null);
		}
		
		rawChunkHolder = new DvrRawChunksHolder();
		
		try
		{
			// Indices are inclusive and form the outer loop. Example: indices 3..4 with types
			// [a,b] are added in the order (3,a), (3,b), (4,a), (4,b).
			for (int t = startIndex; t <= endIndex; t++)
			{
				for (int chunkType : requestedTypes)
				{
					dvrChunk = streamStore.getDvrChunkByIndex(chunkType, t);
					if (dvrChunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-49 - -28, ""), JSON.indexOf("", 33 + 100), chunkType, t));
						
						addChunkToHolder(rawChunkHolder, chunkType, t, dvrChunk);
					}
					else
					{
						// A missing chunk is only warned about and skipped, so the holder can have
						// gaps.
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(29 * 13, ""), Base64.lastIndexOf(374 / 69, ""), streamStore.getContextStr(), chunkType, t));
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception stops the loops, but the chunks collected so far are still returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 15 + 12), Base64.lastIndexOf(467 / 75, ""), streamStore.getContextStr(), e.getMessage()), e);			
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(252 / 82, "") + rawChunkHolder + JSON.indexOf("", 33 * 41) + rawChunkHolder.getNumberChunks());
		
		return(rawChunkHolder);
	}

	/**
	 * Logs the lookup when debug logging is on and delegates to DvrStreamManagerUtils with the
	 * instance, the dvr id and the full stream name.
	 */
	private final IDvrStreamManager resolveStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 88 + 125), JSON.indexOf("", 57 - 3),
					appInstance.getContextStr() + "" + streamName));
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);		
	}
	
	// each chunk is added as a block of the chunk type it was requested and read for
	private final void addChunkToHolder(DvrRawChunksHolder rawChunkHolder, 
			int chunkType, int chunkIndexNumber, DvrChunk dvrChunk)
	{
		// The block keeps the requested type and index alongside the chunk, so serialize can label
		// each block.
		DvrRawChunkBlock rawChunkBlock = new DvrRawChunkBlock(chunkType, 
				chunkIndexNumber, dvrChunk);
		rawChunkHolder.addChunk(rawChunkBlock);
	}
	
	// Creates an instance of Session
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
}
