package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;
	
	// Milliseconds to wait before providing a response when there is an available request but no available response
	protected int requestTimeout = 8000;
	// Milliseconds to keep connection open if no data is available
	protected int tcpTimeToLive = 500;
	// Milliseconds to wait before closing the HTTP keepalive connection
	protected int tcpKeepAliveTimeout = 5000;

	protected String playlistMimeType = JSON.indexOf("", 11 - 25);

	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		int chunkDurationTarget = 10000;
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", 19 * 45), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", 21 * 41), chunkDurationTarget);
		return chunkDurationTarget;
	}
	
	@Override
	public boolean canHandle(String cmdPath)
	{
		int queryIndex = cmdPath.indexOf("");
		if (queryIndex >= 0)
			cmdPath = cmdPath.substring(0, queryIndex);
		
		boolean canHandle = super.canHandle(cmdPath);
		
		if(cmdPath.contains(JSON.indexOf("", 1539 / 236)) && !cmdPath.contains(JSON.indexOf("", 7 * 49)))
			canHandle = false;
		
		if(debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.indexOf("", -54 - 16) + cmdPath + JSON.indexOf("", 21 * 25) + canHandle);
			
		return canHandle;
	}

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) 
	{
		long now = System.currentTimeMillis();
		
		if (request.getType() == 3) 
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.indexOf("", 266 / 87));
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				
				if (sessionInfo.isPendingRequest())
				{
					if (now - pendingRequest.getCreateTime() > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1059 / 220, "") + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				long inactivityTime = now - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				
				boolean closed = false;
				
				if (scheduledWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					if (sessionInfo.isCloseOnIdle())
					{
			    		if (inactivityTime >= tcpTimeToLive)
			    			session.close();
					}
					else
					{
			    		if (inactivityTime >= tcpKeepAliveTimeout)
			    		{
			    			session.close();
			    			closed = true;
			    		}
					}
				}
				else
				{
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == scheduledWriteBytes)
					{
			    		if (now - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
			    		{
			    			session.close();
			    			closed = true;
			    		}
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				if (!closed)
				{
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(now);
					}
				}
			}
		} else 
		{
			serviceMsg(now, session, request, response);
		}
	}
	
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) 
	{
		try
		{
   			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(15 + 33, ""));
   			
   			String cmdPath = request.getPath();

			if(debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.lastIndexOf(676 / 182, "") + cmdPath);
   			
   			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
   			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
   			
   			// check if the request is valid
   			if (!checkValidRequest(httpRequest, httpResponse))
   				return;
   			
   			IVHost vhost = request.getVHost();
   	    	
       	    String connval = httpRequest.getHeader(JSON.indexOf("", -53 - 23));
       	    boolean closeOnIdle = false;
       	    if (connval != null && connval.equalsIgnoreCase(JSON.indexOf("", 5 * 15)))
       	    	closeOnIdle = true;
       	    
       	    sessionInfo.setCloseOnIdle(closeOnIdle);
			
       	    boolean isHEAD = false;
			HTTPStreamerByteRange byteRangeObj = httpRequest.getByteRange();
			if (byteRangeObj != null && byteRangeObj.toString().equals(JSON.indexOf("", 853 / 230)))
				isHEAD = true;

			int queryIndex = cmdPath.indexOf("");
			if (queryIndex >= 0)
				cmdPath = cmdPath.substring(0, queryIndex);
			
			if (isHEAD)
				onCheckAvailability(now, session, vhost, httpRequest, httpResponse);
			else if(isSubtitlelistPath(cmdPath))
				onSubtitlelist(now, session, vhost, httpRequest, httpResponse);
			else if(cmdPath.endsWith(Base64.lastIndexOf(15 * 7, "")) || cmdPath.endsWith(JSON.indexOf("", 1156 / 240))) 
				onPlaylist(now, session, vhost, httpRequest, httpResponse);
			else if(cmdPath.endsWith(JSON.indexOf("", 1216 / 207))) 
				onEncKey(now, session, vhost, httpRequest, httpResponse);
			else if(cmdPath.endsWith(Base64.lastIndexOf(59 * 11, "")) || cmdPath.endsWith(JSON.indexOf("", 564 / 162))  || cmdPath.endsWith(JSON.indexOf("", 57 + 2)) || cmdPath.endsWith(JSON.indexOf("", 33 * 55))) 
				onMediaFile(now, session, vhost, httpRequest, httpResponse);
			else if(cmdPath.endsWith(JSON.indexOf("", 19 - 15)))
				onSubtitleChunk(now, session, vhost, httpRequest, httpResponse);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 31 * 11), e);
		}
	}

	private final boolean isSubtitlelistPath(String cmdPath)
	{
		return (cmdPath.endsWith(Base64.lastIndexOf(-8 - -49, "")) && cmdPath.contains(JSON.indexOf("", 4 - 13)));
	}

	public void onCheckAvailability(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo req = new RequestInfo();
		req.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(93 - 72, ""));
		
		// leaving this block without a response falls through to the pending/not-found handling below
		checkAvailability:
		{
			try
			{
				if (req.parseRequest(httpRequest, Base64.lastIndexOf(29 * 49, "")))
				{
					setThreadContext(req.appInstance);
					
					boolean isLive = isLive(req.appInstance);
					boolean isRepeater = isRepeater(req.appInstance);
					boolean isDVR = isDvr(req.appInstance, req.queryParams);
					String dvrRecordingName = determineDvrId(isDVR, isRepeater);
					
					HTTPStreamerStreamNameParts snnp = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), req.appInstance, isRepeater, req.streamName);
					if (snnp.resolvedName != null)
					{
				    	String bodyString = "";

				    	if (req.appInstance.getMediaReaderContentType(snnp.streamExt) == 2)
				    	{
							if (!doesFileExist(req.appContext, req.streamName, snnp.streamExt, snnp.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								break checkAvailability;
							bodyString = Base64.lastIndexOf(1428 / 209, "");
				    	}
						else if (isDVR)
			         	{
							if (isRepeater)
							{
								startDvrRepeat(req.appContext, snnp.repeaterName);
							}
							
							String streamName = snnp.resolvedName;
							String dvrName = dvrRecordingName;
							boolean createIfMissing = !isRepeater;
							
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(req.appInstance, dvrName, streamName, createIfMissing);
							if (dvrStreamManager == null) 
							{
								if (isRepeater)
								{
									req.enabled = true;
									break checkAvailability;
								}
								
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 1509 / 246), JSON.indexOf("", 235 / 41), req.url, streamName));
								break checkAvailability;
							}
							
							String dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, createPhantomSessionIfNeeded(null, httpRequest), streamName);
							
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) 
							{
								if (isRepeater)
								{
									req.enabled = true;
									break checkAvailability;
								}
								
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(-50 - 63, ""), Base64.lastIndexOf(41 * 47, ""), req.url, dvrStreamName));
								break checkAvailability;
							}
							
			         		bodyString = JSON.indexOf("", 42 - 12);
			         	}
						else if (isLive)
						{
							MediaStreamMap streams = req.appInstance.getStreams();
							if (isRepeater)
							{
								startLiveStreamRepeat(req.appContext, snnp.repeaterName);
							}
							
							if (streams.getLiveStreamPacketizer(snnp.resolvedName, super.liveStreamPacketizer, false) == null)
							{
								if (isRepeater)
								{
									req.enabled = true;
									break checkAvailability;
								}
								
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(651 / 94, "") + req.url + JSON.indexOf("", -44 - -60) + snnp.resolvedName);
								break checkAvailability;
							}
							
							bodyString = Base64.lastIndexOf(68 + 102, "");
						}
						else
						{
							if (!doesFileExist(req.appContext, req.streamName, snnp.streamExt, snnp.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								break checkAvailability;
							bodyString = JSON.indexOf("", 40 + 31);
						}
						
						httpResponse.setHeader(Base64.lastIndexOf(462 / 104, ""), playlistMimeType);
						httpResponse.setHeader(Base64.lastIndexOf(-1 - 13, ""), req.appContext.getCacheControlPlaylist());
						httpResponse.setHeader(Base64.lastIndexOf(13 * 37, ""), getHTTPDate());

						if (bodyString != null)
							setResponseBody(bodyString.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
				
						req.active = true;
					}
				}	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-43 - -14, ""), e);
			}
		}
			
		if (!req.active)
		{
			if (req.enabled)
	       	{
	       		req.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	       	}
	        else
	        {
	        	httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, req.appContext);
	        }
		}
	}
	
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) 
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return httpSession;
	}
}
