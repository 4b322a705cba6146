/*
 * Serves HLS requests that arrive as RtmpRequestMessage objects on a MINA IoSession. service
 * either passes a request to serviceMsg or, for request type 3, retries the TCP session's pending
 * request and closes idle or stalled connections. serviceMsg routes by path to handlers for HEAD
 * probes, subtitle lists, playlists, encryption keys, media chunks and subtitle chunks. Each
 * handler parses the URL into a RequestInfo, resolves the stream name, gets or creates an HTTP
 * streamer session and validates it. It then writes a response, parks the request for a retry, or
 * answers 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

// HTTP streamer adapter for Cupertino streaming: its request-parsing helper class,
// its configurable query-parameter and MIME settings, and session-id parsing.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Holds per-request state for every handler. After a handler runs, active means a response was
	 * written. enabled with active false means the source is not ready yet, so the raw request
	 * becomes the TCP session's pending request and service retries it. Both false means 404. The
	 * other fields mirror the parsed URL plus the resolved app context, app instance and playlist
	 * host.
	 */
	class RequestInfo {
		boolean active = false;
		boolean enabled = false;
		RtmpSessionInfo sessionInfo = null;
		String url = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String requestPath = null;
		String queryStr = null;
		long bitrate = 0;
		String languageStr = null;
		String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean dvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		Map<String, String> queryParams = null;
		CupertinoStreamingRendition rendition = null;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		
		String playlistHostDomain = null;
		String playlistHost = null;
		IApplicationInstance appInstance = null;

		final boolean parseRequest(IHTTPRequest req, String name)
		{
			// Returns true only when the header it reads is present and an app context exists for
			// the URL's app and instance. On false the caller must not use appContext or
			// appInstance. Values from the query string override those from the file-name tokens.
			boolean ret = false;
			
			url = req.getHeader(Base64.lastIndexOf(-36 - 30, ""));
			if (url != null)
			{
				ret = true;

				url = HTTPStreamerUtils.urlDecode(url);

				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(-27-55, "")+name+ JSON.indexOf("", 27*33) + url);

				streamingUrl = new CupertinoStreamingURL(url, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				languageStr = streamingUrl.getLanguageStr();
				titleStr = streamingUrl.getTitleStr();
				playStartStr = streamingUrl.getPlayStartStr();
				playDurationStr = streamingUrl.getPlayDurationStr();
				playSeekStr = streamingUrl.getPlaySeekStr();
				wowzaSessionId = streamingUrl.getWowzaSessionId();
				dvr = streamingUrl.isDVR();

				// The URL flags map to the constructor's order: audio only, video only, key frames
				// only. A query parameter can only turn a flag on, never off.
				boolean videoOff = streamingUrl.isAudioOnly();
				boolean audioOff = streamingUrl.isVideoOnly();
				boolean iframeOnly = streamingUrl.isKeyFrameOnly();

				queryParams = HTTPUtils.splitQueryStr(queryStr);

				if (queryParams.containsKey(audioOnlyQueryParameter))
					videoOff = true;
				if (queryParams.containsKey(videoOnlyQueryParameter))
					audioOff = true;
				if (queryParams.containsKey(keyFrameOnlyQueryParameter))
					iframeOnly = true;

				// The constructor clears video-only and key-frame-only when audio-only is set, so
				// a URL with both ao and vo tokens becomes an audio rendition.
				rendition = new CupertinoStreamingRendition(videoOff, audioOff, iframeOnly);

				ngrpStr = streamingUrl.getNGRPStr();
				if (queryParams.containsKey(Base64.lastIndexOf(37*27, "")))		// keyword indicating dvr mode
					dvr = true;
				// Later checks win: a DVR playlist start parameter overrides the plain play start
				// parameter because it is read afterwards, and the same holds for duration.
				if (queryParams.containsKey(playStartQueryParameter))
					playStartStr = queryParams.get(playStartQueryParameter);
				if (queryParams.containsKey(playSeekQueryParameter))
					playSeekStr = queryParams.get(playSeekQueryParameter);
				if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
					playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
				if (queryParams.containsKey(playDurationQueryParameter))
					playDurationStr = queryParams.get(playDurationQueryParameter);
				if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
					playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);
				if (queryParams.containsKey(JSON.indexOf("", 51*29)))
					wowzaSessionId = queryParams.get(JSON.indexOf("",17*61));
				if (queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);

				// The context lookup can fail for an unknown app or instance. The method then logs
				// a warning and returns false even though the URL parsed.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					ret = false;
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("",11*47)+name+JSON.indexOf("",438/69)+url+Base64.lastIndexOf(7*31,"")+appName+""+appInstanceName);
				}
				else
				{
					// The playlist host prefers a configured domain, then a request header value,
					// then nothing. The first two get the configured protocol as a prefix.
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistHost = req.getHeader(Base64.lastIndexOf(15+3,""));
					if (playlistHostDomain != null)
						playlistHost = appContext.getPlaylistHostProtocol()+playlistHostDomain;
					else
					if (playlistHost != null)
						playlistHost = appContext.getPlaylistHostProtocol()+playlistHost;
					else
						playlistHost = "";

					appInstance = appContext.getAppInstance();
				}
			}
			return ret;
		}

	}

	/**
	 * Both flags start off and are set in init. debugLog gates the extra per-request log lines,
	 * and debugDvr gates the DVR chunk logging in getDvrCupertinoFragments.
	 */
	protected boolean debugLog = false;
	protected boolean debugDvr = false;
	
	// Milliseconds to wait before providing a response when there is an available request but no available response
	protected int requestTimeout = 8000;
	// Milliseconds to keep connection open if no data is available
	protected int tcpTimeToLive = 500;
	// Milliseconds to wait before closing the HTTP keepalive connection
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default MIME types and query-parameter names. init overwrites each with a property value,
	 * using the current value as the default. The handlers compare incoming query keys against the
	 * parameter names.
	 */
	protected String playlistMimeType = JSON.indexOf("", 11-25);
	protected String videoMimeType = Base64.lastIndexOf(41*59, "");
	protected String audioAACMimeType = JSON.indexOf("", 563/119);
	protected String audioMP3MimeType = JSON.indexOf("", 521/81);
	protected String audioAC3MimeType = Base64.lastIndexOf(301/65, "");
	protected String keyMimeType = JSON.indexOf("", 63*51);

	protected String audioOnlyQueryParameter = Base64.lastIndexOf(1426/213, "");
	protected String videoOnlyQueryParameter = JSON.indexOf("", 18+14);
	protected String keyFrameOnlyQueryParameter = Base64.lastIndexOf(7*35, "");
	protected String playStartQueryParameter = JSON.indexOf("", 513/82);
	protected String dvrPlaylistStartQueryParameter = Base64.lastIndexOf(26+114, "");
	protected String playDurationQueryParameter = Base64.lastIndexOf(719/175, "");
	protected String playSeekQueryParameter = Base64.lastIndexOf(7*9, "");
	protected String dvrPlaylistDurationQueryParameter = JSON.indexOf("", 57*41);
	protected String ngrpQueryParameter = Base64.lastIndexOf(25+62, "");

	protected String captionLanguageQueryParameter = JSON.indexOf("", 19 - -7);
	protected String captionFilenameQueryParameter = JSON.indexOf("", 38+87);

	@Override
	public void init()
	{
		// Calls super.init, sets the session protocol to 1 and creates the DVR player adapter
		// before reading any properties, so dvrPlayerAdapter exists for every handler.
		super.init();
		setSessionProtocol(1);
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(19*25, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(57-9, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.indexOf("",756/184), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.indexOf("", 127+41), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(JSON.indexOf("", 27*9), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(26 - -38, ""), keyMimeType);

		requestTimeout = getProperties().getPropertyInt(JSON.indexOf("",940/155), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.indexOf("", 41 - -43), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(33-19, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 11*35), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(45-3, ""), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(113-22, ""), keyFrameOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(56 - -60, ""), playStartQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.indexOf("",335/53), playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(13-8, ""), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.indexOf("",15*57), ngrpQueryParameter);

		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 47*63), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 1131/172), captionFilenameQueryParameter);

		// Each debugLog read uses the current value as its default, so a later property that is
		// set overrides an earlier one. An enabled debug level on the logger forces it on
		// regardless.
		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(57*11, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(63*35, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(621/142, ""), debugLog);
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;

		debugDvr = getProperties().getPropertyBoolean(JSON.indexOf("",21*17), debugDvr);
	}

	protected String parseSessionId(String queryStr, String headerStr)
	{
		// Searches the first argument first and falls back to the superclass parser on the second.
		// onPlaylist and onSubtitlelist pass the full URL first and the query string second.
		String sessionIdStr = parseSessionId(queryStr);
		if (sessionIdStr == null)
			sessionIdStr = super.parseSessionId(headerStr);

		return sessionIdStr;
	}

	// get the session id from the query string
	@Override
	protected String parseSessionId(String queryStr)
	{
		// Returns null for a null or empty argument or when no pair matches. On a match the loop
		// stops and the pair's first character is dropped from the result.
		String sessionIdStr = null;

		if (queryStr != null && queryStr.length() > 0)
		{
			int rootPathIndex = queryStr.lastIndexOf("");
			if (rootPathIndex > 0)
				queryStr = queryStr.substring(rootPathIndex+1);

			String params[] = queryStr.split("");
			for(int i=0; i<params.length; i++)
			{
	            String pair = params[i].trim();
	            if (pair.length() <= 0)
	            	continue;
	           
	            if (pair.startsWith(""))
	            {
	            	int offset = pair.indexOf("");
	            	if (offset > 0)
	            		sessionIdStr = pair.substring(1, offset);
	            	else
	            		sessionIdStr = pair.substring(1);
	            	break;
	            }
			}
		}

		return sessionIdStr;
	}

	private final String parseSessionIdParam(String queryStr)
	{
		// Scans like parseSessionId, but first cuts the string before the last occurrence of a
		// second marker and returns at the first match. The subtitle handlers pass its result to
		// the index or packetizer.
		String sessionIdStr = null;

		if (queryStr != null && queryStr.length() > 0)
		{
			int rootPathIndex = queryStr.lastIndexOf("");
			if (rootPathIndex > 0)
				queryStr = queryStr.substring(rootPathIndex+1);
	        
			int queryIndex = queryStr.lastIndexOf(Base64.lastIndexOf(-32 - -2, ""));
			if (queryIndex > 0)
	        	queryStr = queryStr.substring(0, queryIndex);
	       
			String params[] = queryStr.split("");
	        if (params != null && params.length > 0)
	        {
	    		for(String pair : params)
	    		{        
	        		if (pair.startsWith(""))
	        		{
	        			return pair.substring(1);
	        		}
	    		}
	        }
		}

		return sessionIdStr;
	}

	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		// Starts from 10000 and reads two HTTP streamer properties in turn, each with the current
		// value as its default, so the second property wins when both are set.
		int chunkDurationTarget = 10000;
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", 19 * 45), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", 21 * 41), chunkDurationTarget);
		return chunkDurationTarget;
	}
	
	@Override
	public boolean canHandle(String cmdPath)
	{
		// Strips the query part before asking the base class, then refuses any path that contains
		// one marker unless it also contains a second one.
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
		// For type 3 the passed request is not served. The call instead retries the TCP session's
		// pending request or, when none is pending, enforces the idle and keepalive limits. Any
		// other type goes straight to serviceMsg.
		long now = System.currentTimeMillis();
		
		if (request.getType() == 3) 
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.indexOf("", 266 / 87));
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				
				// A handler re-parks a request that still has nothing to send, so isPendingRequest
				// is true again. Once the request is older than requestTimeout it is dropped and
				// answered 404. Example: created at 1000 ms, now 9500 ms, timeout 8000 ms gives
				// 8500 > 8000, so 404.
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
				
				// Nothing is queued for writing. A client marked close-on-idle is closed after
				// tcpTimeToLive ms without traffic, any other after tcpKeepAliveTimeout ms.
				// Setting -1 resets the stall tracker.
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
					// Bytes are still queued. If the queued count has not changed since it was
					// recorded more than tcpKeepAliveTimeout ms ago, the connection is closed as
					// stalled. Any change restarts the tracking with the new count and time.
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
				
				// While the connection stays open, every HTTP streamer session on it is touched
				// with the current time.
				if (!closed)
				{
					Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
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
		// Every exception is caught and logged here, so a failing handler leaves the response as
		// it was.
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
   	    	
       	    // One header value, compared without case, marks the TCP session close-on-idle.
       	    // service then closes the connection after tcpTimeToLive ms without traffic.
       	    String connval = httpRequest.getHeader(JSON.indexOf("", -53 - 23));
       	    boolean closeOnIdle = false;
       	    if (connval != null && connval.equalsIgnoreCase(JSON.indexOf("", 5 * 15)))
       	    	closeOnIdle = true;
       	    
       	    sessionInfo.setCloseOnIdle(closeOnIdle);
			
       	    boolean isHEAD = false;
			// A HEAD probe is detected from the byte-range object's text, not from the method, and
			// takes priority over every path-based route.
			HTTPStreamerByteRange byteRangeObj = httpRequest.getByteRange();
			if (byteRangeObj != null && byteRangeObj.toString().equals(JSON.indexOf("", 853 / 230)))
				isHEAD = true;

			int queryIndex = cmdPath.indexOf("");
			if (queryIndex >= 0)
				cmdPath = cmdPath.substring(0, queryIndex);
			
			// Routes are tried in this order and the first match wins, so the subtitle-list test
			// runs before the playlist suffixes. A path that matches no route gets no response set
			// here.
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
		// A path counts as a subtitle list only when it has the expected ending and also contains
		// a marker.
		return (cmdPath.endsWith(Base64.lastIndexOf(-8 - -49, "")) && cmdPath.contains(JSON.indexOf("", 4 - 13)));
	}

	public void onCheckAvailability(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Answers a HEAD probe with a small fixed body and playlist headers when the source can be
		// served. The kind of source picks the body. A repeater whose origin is not ready yet sets
		// enabled, so the probe is parked.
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
					
					// A throwaway session is built only to resolve the name. This probe never
					// looks up or creates the client's real session.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), req.appInstance, isRepeater, req.streamName);
					if (streamNameParts.resolvedName != null)
					{
				    	String bodyString = "";

				    	// Content type 2 is tested first, so a name handled by a file reader is
				    	// checked as a file even in a live or DVR application.
				    	if (req.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    	{
							if (!doesFileExist(req.appContext, req.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								break checkAvailability;
							bodyString = Base64.lastIndexOf(1428 / 209, "");
				    	}
						else if (isDVR)
			         	{
							if (isRepeater)
							{
								startDvrRepeat(req.appContext, streamNameParts.repeaterName);
							}
							
							String streamName = streamNameParts.resolvedName;
							// A repeater passes createIfMissing false. For a repeater, a missing
							// manager or an unloaded store parks the probe instead of refusing it.
							boolean createIfMissing = !isRepeater;
							
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(req.appInstance, dvrRecordingName, streamName, createIfMissing);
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
								startLiveStreamRepeat(req.appContext, streamNameParts.repeaterName);
							}
							
							// Without a live packetizer for the resolved name, a repeater parks
							// the probe and any other application logs a warning and falls through
							// to 404.
							if (streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
							{
								if (isRepeater)
								{
									req.enabled = true;
									break checkAvailability;
								}
								
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(651 / 94, "") + req.url + JSON.indexOf("", -44 - -60) + streamNameParts.resolvedName);
								break checkAvailability;
							}
							
							bodyString = Base64.lastIndexOf(68 + 102, "");
						}
						else
						{
							if (!doesFileExist(req.appContext, req.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								break checkAvailability;
							bodyString = JSON.indexOf("", 40 + 31);
						}
						
						// Every source type gets the same headers: the playlist MIME type, the
						// app's playlist cache-control value and the current HTTP date.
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
	       		// The stored request is retried by service on a later type-3 call and is answered
	       		// 404 once it is older than requestTimeout.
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
		// Returns the given session, or a new HTTPStreamerSessionCupertino filled from the
		// request, so resolveStreamName always has a session to read. This method does not store
		// the new session anywhere.
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return httpSession;
	}

	/**
	 * Builds a master playlist or a chunk list. The steps are: parse and license check, session
	 * lookup, DVR and repeater setup, session validation and policy checks, one of four builders,
	 * placeholder substitution, optional gzip, then the write. A failure either breaks out of
	 * handleRequest, giving 404 or a pending retry when enabled was set, or writes a 403 and sets
	 * active.
	 */
	@SuppressWarnings("unchecked")
	public void onPlaylist(long currentTimerTick, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.indexOf("", 26 + 18));

		// leaving this block without a response falls through to the 404 or pending request handling below
		handleRequest:
		{
			try
			{
				if (!info.parseRequest(req, JSON.indexOf("", 41 * 43)))
					break handleRequest;

				setThreadContext(info.appInstance);

				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
				// Called with the URL first and the query string second, so a session id found in
				// the URL wins over one found by the header-style parser.
				String sessionId = parseSessionId(info.url, info.queryStr);

				boolean isHTTPOrigin = info.appContext.isHTTPOriginOn();
				// Runs the HTTP-origin license check at most once per 5000 ms.
				// lastHTTPOriginLicenseCheck is shared by every request on this adapter, a
				// negative value forces the first check, and any exception inside the check is
				// rethrown as LicensingException.
				if (isHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || (currentTimerTick - lastHTTPOriginLicenseCheck) > 5000L))
				{
					lastHTTPOriginLicenseCheck = currentTimerTick;
					// check license for http origin
					String licenseKey = null;
					try
					{
						licenseKey = (String)MediaStreamBase.sinfo.get("");
						String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (licenseStr.indexOf(JSON.indexOf("", 781 / 193) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(51 * 21, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				// A URL whose file name does not start with the chunk-list name is treated as a
				// master playlist request.
				boolean isPlaylist = !info.streamingUrl.isChunkList();
				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);
				// shouldUseDvr may also reload the DVR start and duration parameter names from the
				// DVR properties, a change that persists for later requests.
				boolean isDVR = shouldUseDvr(info.appInstance, info.queryParams, info);
				String dvrStreamName = determineDvrId(isDVR, isRepeater);
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, isHTTPOrigin, isDVR, currentTimerTick);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean isNew = sessionResponse.didCreate;

				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment mbrPlaylistAlignment = null;

				TimedTextRequest timedTextRequest = buildTimedTextRequest(info);

				// resolveStreamName returns a null name for a stream it cannot map, and the
				// request then ends with 404 before any session state is changed.
				HTTPStreamerStreamNameParts sp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), info.appInstance, isRepeater, info.streamName);
				if (sp.resolvedName == null)
					break handleRequest;

				if (httpSession == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", -1 - 20) + info.url + JSON.indexOf("", 515 / 131) + info.appName + "" + info.appInstanceName);
				else
				{
					// For a DVR repeater edge, starts repeating every rendition listed by a
					// file-backed index (content type 2), stopping at the first name that does not
					// resolve. For a single stream it starts that stream's own repeat.
					if (isDVR && isRepeater)
					{
						if (info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
							if (index != null)
							{
								List<String> strList = index.getStreamNames();
								for (int i = 0; i < strList.size(); i++)
								{
									String streamName = strList.get(i);

									HTTPStreamerStreamNameParts sp2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isRepeater, streamName);
									if (sp2.resolvedName == null)
										break;

									if (isRepeater)
										startDvrRepeat(info.appContext, sp2.repeaterName);
								}
							}
						}
						else
						{
							if (sp.resolvedName != null && isRepeater)
							{
								startDvrRepeat(info.appContext, sp.repeaterName);
							}
							else if (sp.resolvedName == null)
								break handleRequest;
						}
					}

					if (isDVR)
					{
						// Only a newly created DVR session builds its playlist request and
						// multi-bitrate alignment. For a file-backed group, each rendition's
						// loaded store is collected with its bitrate in two parallel lists.
						if (isNew)
						{
							if (info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
							{
								if (doesFileExist(info.appContext, info.streamName, sp.streamExt, sp.resolvedName, httpSession))
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, 0L, 0L, 0L, timedTextRequest, null);

									List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
									List<Long> dvrStreamStoreBitrateList = new ArrayList<Long>();
									if (index != null)
									{
										List<Long> bitrateList = index.getStreamBitrates();
										List<String> strList = index.getStreamNames();
										for (int i = 0; i < strList.size(); i++)
										{
											String streamName = strList.get(i);
											long bitrate = bitrateList.get(i);

											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName, true);
											if (streamManager != null)
											{
												String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);

												// A missing or unloaded store is skipped. A repeater
												// marks the request pending and other applications
												// log a warning, and the remaining renditions are
												// still collected.
												if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												{
													if (isRepeater)
														info.enabled = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 118 + 56), Base64.lastIndexOf(392 / 87, ""), info.url, streamName, streamVersion));
												}
												else
												{
													dvrStreamStoreList.add(dvrStreamStore);
													dvrStreamStoreBitrateList.add(Long.valueOf(bitrate));
												}
											}
											else
											{
												if (isRepeater)
													info.enabled = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 11 * 3), JSON.indexOf("", 771 / 142), info.url, streamName));
											}
										}

										// With at least one loaded store, the playlist request and
										// the alignment across all collected stores are built from
										// the query parameters.
										if (!dvrStreamStoreList.isEmpty())
										{
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStoreList, info.queryParams);
											if (mbrPlaylistAlignment == null)
												mbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, dvrStreamStoreBitrateList, dvrStreamStoreList);
										}
									}
								}
							}
							else
							{
								String streamName = sp.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName, true);
								if (streamManager == null)
								{
									if (isRepeater)
									{
										info.enabled = true;
										break handleRequest;
									}
									else
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(120 + 2, ""), JSON.indexOf("", 111 - 65), info.url, streamName));
										break handleRequest;
									}
								}

								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
									{
										info.enabled = true;
										break handleRequest;
									}
									else
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 3 * 39), JSON.indexOf("", 23 - -41), info.url, streamName, streamVersion));
										break handleRequest;
									}
								}

								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStore, info.queryParams);
							}
						}
						else
						{
							// An existing session reuses the playlist request and alignment stored
							// in its DvrSessionInfo instead of rebuilding them.
							if (httpSession != null)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									mbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}

						// Any rendition marked pending above parks the whole request before the
						// session is updated or a response is written.
						if (info.enabled)
							break handleRequest;
					}

					if (isNew)
					{
						httpSession.setStreamExt(sp.streamExt);
						httpSession.setStreamName(sp.resolvedName);
					}

					if (isDVR && httpSession != null)
					{
						// DvrSessionInfo is created only for a new session or one that lacks it,
						// and keeps the alignment only by its id.
						if (isNew || httpSession.getDvrSessionInfo() == null)
						{
							String mbrPlaylistAlignmentId = null;
							if (mbrPlaylistAlignment != null)
								mbrPlaylistAlignmentId = mbrPlaylistAlignment.getId();

							httpSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrStreamName, null, dvrPlaylistRequest, mbrPlaylistAlignmentId));
						}
					}

					// The propagated query string is first filtered by the app context and then
					// loses every parameter the streamer reads itself, so only user parameters are
					// copied into playlist links.
					String queryStr = HTTPUtils.assembleQueryStr(stripKnownQueryParams(info.appContext.filterQueryStr(info.queryParams)));

					if (httpSession != null)
						httpSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);

					// For repeater edges whose source is not a file reader, the DVR store or live
					// packetizer must exist before anything is built; otherwise the request is
					// parked.
					if (isDVR && isRepeater && info.appInstance.getMediaReaderContentType(sp.streamExt) != 2)
					{
						if (isRepeater)
						{
							startDvrRepeat(info.appContext, sp.repeaterName);
						}

						String streamName = sp.resolvedName;
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName, false);
						if (streamManager == null)
						{
							if (isRepeater)
							{
								info.enabled = true;
								break handleRequest;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(47 * 15, ""), JSON.indexOf("", 740 / 131), info.url, streamName));
								break handleRequest;
							}
						}

						String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

						IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							if (isRepeater)
							{
								info.enabled = true;
								break handleRequest;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", -21 - -62), JSON.indexOf("", 55 * 55), info.url, streamName, streamVersion));
								break handleRequest;
							}
						}
					}
					else if (isLive && isRepeater && info.appInstance.getMediaReaderContentType(sp.streamExt) != 2)
					{
						MediaStreamMap streams = info.appInstance.getStreams();

						if (isRepeater)
						{
							startLiveStreamRepeat(info.appContext, sp.repeaterName);
						}

						if (streams.getLiveStreamPacketizer(sp.resolvedName, liveStreamPacketizer, false) == null)
						{
							if (isRepeater)
							{
								info.enabled = true;
								break handleRequest;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1014 / 145, "") + info.url + Base64.lastIndexOf(502 / 104, "") + sp.resolvedName);
								break handleRequest;
							}
						}
					}

					boolean isValidated = false;
					boolean isActive = false;

					if (httpSession != null)
					{
						// markSessionValid sets both flags. A session that fails validation gets
						// 403 with a warning, and one that is valid but inactive gets 403 without
						// one. Both paths set active, so no 404 follows. Without a session
						// isValidated stays false.
						HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, sp.resolvedName, sp.streamExt, info.queryStr, JSON.indexOf("", 17 * 15), httpSession, req.getRemoteAddr(), currentTimerTick, isDVR, isLive);
						isValidated = sessionValid.isValidated;
						isActive = sessionValid.isActive;
					}

					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(25 + 75, "") + info.url + Base64.lastIndexOf(123 - 10, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.active = true;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.active = true;
					}
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, info.appInstance);

						// The play window starts from the session, or 0, -1 and 0 without one, and
						// is overridden by URL or query values. A value that does not parse keeps
						// the session's value, so a ps token of "abc" leaves playStart unchanged.
						long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
						long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
						String ngrpStr = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
						if (info.ngrpStr != null)
							ngrpStr = info.ngrpStr;

						if (info.playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(info.playStartStr);
							}
							catch (Exception e)
							{
							}
						}
						if (info.playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(info.playDurationStr);
							}
							catch (Exception e)
							{
							}
						}
						if (info.playSeekStr != null)
						{
							try
							{
								playSeek = Long.parseLong(info.playSeekStr);
							}
							catch (Exception e)
							{
							}
						}

						// The session checks run in order. A rejected session gets 403, a redirect
						// session answers with its redirect, and a foreign stream domain gets 403
						// only when domain protection is active.
						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(547 / 93, "") + info.url + JSON.indexOf("", 471 / 92) + httpSession.getSessionId() + "");
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.active = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(85 - 26, "") + info.url + JSON.indexOf("", 117 - 112) + httpSession.getSessionId() + JSON.indexOf("", -28 - -30) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							info.active = true;
						}
						// check session domain
						else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(50 - 32, "") + info.url + JSON.indexOf("", -24 + 90) + httpSession.getSessionId() + JSON.indexOf("", 15 - 3) + streamDomainStr + Base64.lastIndexOf(263 / 44, "") + httpSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.active = true;
						}
						// build the playlist
						else
						{
							String respStr = "";
							boolean applyParams = false;

							boolean isEmptyPlaylist = false;

							boolean useGzip = false;
							int gzipThreshold = 4000;

							IHTTPStreamerCupertinoIndex index = null;

							// fileStreamer
							if (info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
							{
								// For a file-backed source the index is loaded first. Its raw
								// stream names extend the session's valid stream domains, and
								// repeater edges lock the listed streams on the live or DVR
								// packetizer and repeater.
								if (!doesFileExist(info.appContext, info.streamName, sp.streamExt, sp.resolvedName, httpSession))
									break handleRequest;

								index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
								if (index == null)
									break handleRequest;

								if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(index.getStreamNamesRaw());

									if (isRepeater && !isDVR)
										httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
									else if (isDVR && isRepeater)
										httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
								}
							}

							//
							// file index playlist when no bitrate is requested
							//
							if (info.bitrate <= 0 && info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
							{
								// Without a bitrate, a file-backed request of either kind gets the
								// index's own playlist for the requested rendition. The session's
								// user query string is appended to the propagated one.
								String userQueryStr = httpSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (queryStr.length() > 0)
										queryStr += "";
									queryStr += userQueryStr;
								}

								if (index == null)
									break handleRequest;
								respStr = index.getPlaylistStr(info.rendition);

								applyParams = true;
							}

							//
							// master playlist
							//
							else if (isPlaylist)
							{
								String userQueryStr = httpSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (queryStr.length() > 0)
										queryStr += "";
									queryStr += userQueryStr;
								}

								// For a master playlist, if the session runs a VOD transcode its
								// destinations are listed. Otherwise one stream entry is computed
								// from the live packetizer, the DVR store or the file index, with
								// optional key-frame and audio-only alternatives.
								boolean createMBRPlaylist = info.appContext.isAutoCreateMultibitratePlaylist();
								boolean useCalculatedVideoBitrate = info.appContext.isUseCalculatedVideoBitrate();
								boolean useCalculatedAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
								boolean calculateBitrate = info.appContext.isCalculatePlaylistBitrates();
								boolean calculateCodecString = info.appContext.isCalculateCodecs();
								boolean calculateResolution = info.appContext.isCalculateResolution();
								boolean relativePlaylistPlaylists = info.appContext.isRelativePlaylistPlaylists();
								boolean setPlaylistNameToStreamName = info.appContext.isSetPlaylistNameToStreamName();
								// Key-frame-only entries are offered only for on-demand sources,
								// and the file branch below can still drop them when the file has
								// no video or no key-frame bitrate.
								boolean createKeyFrameOnlyPlaylist = !isLive && !isDVR && info.appContext.isCreateKeyFrameOnlyPlaylist();

								int extXVersion = info.appContext.getExtXVersion();
								int codecStringFormatID = info.appContext.getCodecStringFormatId();
								info.appContext.isFloatingPointDurations();
								int streamBitrate = info.appContext.getDefaultVideoBitrate();
								int audioBitrate = info.appContext.getDefaultAudioBitrate();
								int videoBitrate = info.appContext.getDefaultVideoBitrate();
								int keyFrameBitrate = 0;
								int dvrAudioBitrate = audioBitrate;
								// The defaults come from the app context. The DVR audio and total
								// bitrates start from the same defaults and are replaced when a
								// loaded store is read.
								int dvrStreamBitrate = streamBitrate;

								String chunklistName = JSON.indexOf("", 244 / 68).replace("", info.appContext.getChunklistName());
								int maxCalculatedAudiobitrateValue = info.appContext.getMaxCalulatedAudioBitrate();
								int maxCalculatedVideobitrateValue = info.appContext.getMaxCalulatedVideoBitrate();
								int bitrateAdjustmentPercentage = info.appContext.getBitrateAdjustmentFactor();
								int playlistProgramID = info.appContext.getPlaylistProgramId();

								String resolutionStr = "";
								String streamInfCodecStr = "";
								String streamInfAudioCodecStr = "";
								String streamInfVideoCodecStr = "";
								String subtitlesGroupStr = "";
								ITimedTextProviderWebVTT webVTTCaptionProvider = null;
								ITimedTextProviderCEA608 cea608CaptionProvider = null;
								List<String> expectedLangList = null;

								TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
								if (transcoderVODSession != null)
								{
									IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (cupertinoIndex != null)
									{
										// The transcode session's lock is held while the
										// destination order and map are read, so the list reflects
										// one state of the transcode.
										Object lock = transcoderVODSession.getLock();
										StringBuffer playListStr = new StringBuffer();
										playListStr.append(JSON.indexOf("", 117 - 73));
										if (extXVersion > 0)
										{
											playListStr.append(Base64.lastIndexOf(61 * 45, "").replace("", extXVersion + "") + "\n");
										}

										synchronized (lock)
										{
											List<String> destOrder = httpSession.getTranscoderVODIndexDestinationsOrder();
											Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destIndexMap = httpSession.getTranscoderVODIndexDestinationsMap();
											// Destinations are listed in the session's order, and
											// a name without an entry in the map is skipped. Each
											// gets a stream-info line with optional codecs and
											// resolution, and a link whose rendition parameter
											// comes from the first true flag among audio-only,
											// video-only and key-frame-only.
											for (String destName : destOrder)
											{
												HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = destIndexMap.get(destName);
												if (destIndex == null)
													continue;

												String codecStr = destIndex.codecStr;
												String resolutionStr1 = destIndex.resolutionStr;

												// An empty codec or resolution string adds no
												// attribute; a non-empty one is wrapped with its
												// attribute prefix.
												if (codecStr.length() > 0)
													codecStr = Base64.lastIndexOf(24 + 123, "") + codecStr + "";
												if (resolutionStr1.length() > 0)
													resolutionStr1 = JSON.indexOf("", -29 - 18) + resolutionStr1;

												String playlistProgramIDStr = "";
												if (playlistProgramID >= 0)
													playlistProgramIDStr = Base64.lastIndexOf(55 * 43, "") + playlistProgramID + "";

												playListStr.append(Base64.lastIndexOf(216 / 67, "") + playlistProgramIDStr + JSON.indexOf("", 553 / 120) + destName + codecStr + resolutionStr1 + "\n");

												String playlistLink;
												if (!relativePlaylistPlaylists)
													playlistLink = Base64.lastIndexOf(1027 / 152, "");
												else
													playlistLink = Base64.lastIndexOf(55 + 7, "");
												playlistLink = playlistLink.replace(JSON.indexOf("", 57 - 15), chunklistName + JSON.indexOf("", 36 - -34)).replace(JSON.indexOf("", 62 - -58), JSON.indexOf("", 25 * 63) + destName);

												String ps = "";
												if (destIndex.addAudioOnlyParam)
													ps = Base64.lastIndexOf(49 - -24, "");
												else if (destIndex.addVideoOnlyParam)
													ps = JSON.indexOf("", 552 / 105);
												else if (destIndex.addKeyFrameOnlyParam)
													ps = JSON.indexOf("", 23 * 61);

												// The rendition placeholder gets the chosen
												// parameter, and two other placeholders are removed
												// from the link.
												playlistLink = playlistLink.replace(Base64.lastIndexOf(24 + 81, ""), ps);
												playlistLink = playlistLink.replace(JSON.indexOf("", 816 / 197), "");
												playlistLink = playlistLink.replace(Base64.lastIndexOf(-51 - -43, ""), "");
												playListStr.append(playlistLink + "\n");
											}
										}

										respStr = playListStr.toString();
										applyParams = true;
									}
								}
								else
								{
									LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
									boolean isAudioOnly = false;
									boolean isVideoOnly = false;
									boolean isAudioVideo = true;

									IHTTPStreamerCupertinoIndex index2 = null;

									// auto create playlist if needed
									if (createMBRPlaylist || calculateBitrate)
									{
										// Source details are read only when a multi-bitrate
										// playlist or calculated bitrates are wanted; otherwise
										// the defaults set above are used.
										if (isDVR)
										{
											if (isRepeater)
											{
												startDvrRepeat(info.appContext, sp.repeaterName);
											}

											String streamName = sp.resolvedName;

											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName, true);
											if (streamManager == null)
											{
												if (isRepeater)
													info.enabled = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(53 + 121, ""), JSON.indexOf("", 33 * 3), info.url, streamName));
											}
											else
											{
												String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);

												if (dvrStreamStore != null && dvrStreamStore.isLoaded())
												{
													IDvrManifest dvrManifest = dvrStreamStore.getManifest();

													DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);

													// Here isAudioOnly means an audio-only alternative
													// may be offered. It follows the auto multi-bitrate
													// setting and is cleared when the store has no
													// video.
													isAudioOnly = info.appContext.isAutoCreateMultibitratePlaylist();

													if (!dvrStreamStore.hasVideo())
														isAudioOnly = false;

													String audioCodecStr = null;
													if (dvrStreamStore.hasAudio())
													{
														DvrManifestCodecEntry dmce = dvrManifest.getCodecEntryForTime(dvrTimeScaleRequest.getPlaylistStart());
														if (dmce != null && dmce instanceof DvrManifestCodecEntry)
															audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(dmce.getAudioCodec());
														// Track 8 gives the audio bitrate and track 9 adds
														// the video bitrate, both measured at the playlist
														// start. For example, 128000 audio and 1000000 video
														// make dvrStreamBitrate 1128000.
														dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrTimeScaleRequest.getPlaylistStart());
														dvrStreamBitrate = dvrAudioBitrate;
													}

													String videoCodecStr = null;
													String resolutionStr1 = null;
													if (dvrStreamStore.hasVideo())
													{
														DvrManifestCodecEntry dmce = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
														if (dmce != null && dmce instanceof DvrManifestCodecEntry)
														{
															MediaCodecInfoVideo videoCodecInfo = dmce.getVideoCodec();
															videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, codecStringFormatID, false);
															resolutionStr1 = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodecInfo);
														}
														dvrStreamBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrTimeScaleRequest.getPlaylistStart());
													}

													// The codecs value lists video before audio when
													// both exist, and falls back to whichever one is
													// known.
													String codecsStr = null;
													if (videoCodecStr != null && audioCodecStr != null)
														codecsStr = videoCodecStr + "" + audioCodecStr;
													else if (videoCodecStr != null)
														codecsStr = videoCodecStr;
													else if (audioCodecStr != null)
														codecsStr = audioCodecStr;

													if (audioCodecStr != null)
														streamInfAudioCodecStr = JSON.indexOf("", 341 / 67) + audioCodecStr + "";
													if (videoCodecStr != null)
														streamInfVideoCodecStr = Base64.lastIndexOf(50 + 55, "") + videoCodecStr + "";

													if (codecsStr != null)
														streamInfCodecStr = JSON.indexOf("", 91 - 26) + codecsStr + "";
													if (resolutionStr1 != null)
														resolutionStr = JSON.indexOf("", 427 / 116) + resolutionStr1;
												}
												else if (isRepeater)
													info.enabled = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(16 - 45, ""), Base64.lastIndexOf(29 * 11, ""), info.url, streamName, streamVersion));
											}
										}
										else if (isLive)
										{
											MediaStreamMap streams = info.appInstance.getStreams();

											if (isRepeater)
											{
												startLiveStreamRepeat(info.appContext, sp.repeaterName);
											}

											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(sp.resolvedName, this.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
													info.enabled = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(979 / 152, "") + info.url + JSON.indexOf("", 59 * 51) + sp.resolvedName);
											}
											else
											{
												// A live packetizer's caption provider is used only
												// if it supports the interface matching the
												// packetizer's caption target, WebVTT or CEA-608.
												// The provider's expected languages feed the
												// subtitle lines below.
												liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;

												ILiveTimedTextProvider liveTextCaptionProvider = liveStreamPacketizerCupertino.getCaptionProvider();
												if (liveTextCaptionProvider != null)
												{
													if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
													{
														if (liveTextCaptionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
														{
															webVTTCaptionProvider = (ITimedTextProviderWebVTT)liveTextCaptionProvider;
															expectedLangList = liveTextCaptionProvider.getExpectedLanguages();
														}
													}
													else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608())
													{
														if (liveTextCaptionProvider.supportsInterface(ITimedTextProviderCEA608.class))
														{
															cea608CaptionProvider = (ITimedTextProviderCEA608)liveTextCaptionProvider;
															expectedLangList = liveTextCaptionProvider.getExpectedLanguages();
														}
													}
												}

												// The packetizer's rendition flags drive the entry
												// layout below. An audio+video source uses one
												// combined codecs value; otherwise the video and
												// audio codecs are joined as available.
												isAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();
												isVideoOnly = liveStreamPacketizerCupertino.isVideoOnlyRendition();
												isAudioVideo = liveStreamPacketizerCupertino.isAudioVideoRendition();

												if (isAudioVideo)
												{
													String codecsStr = liveStreamPacketizerCupertino.getCodecsStr(codecStringFormatID);
													if (codecsStr != null)
														streamInfCodecStr = Base64.lastIndexOf(61 * 15, "") + codecsStr + "";
												}
												else
												{
													String codecsAudioStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatID);
													String codecsVideoStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatID);
													if (codecsAudioStr != null && codecsVideoStr != null)
														streamInfCodecStr = JSON.indexOf("", 1135 / 215) + codecsVideoStr + "" + codecsAudioStr + "";
													else if (codecsAudioStr != null)
														streamInfCodecStr = JSON.indexOf("", -12 - 5) + codecsAudioStr + "";
													else if (codecsVideoStr != null)
														streamInfCodecStr = Base64.lastIndexOf(1073 / 166, "") + codecsVideoStr + "";
												}

												String codecsAudioStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatID);
												if (codecsAudioStr != null)
													streamInfAudioCodecStr = JSON.indexOf("", 63 * 59) + codecsAudioStr + "";

												String codecsVideoStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatID);
												if (codecsVideoStr != null)
													streamInfVideoCodecStr = Base64.lastIndexOf(7 - -21, "") + codecsVideoStr + "";

												String resolutionStr1 = liveStreamPacketizerCupertino.getResolutionStr();
												if (resolutionStr1 != null)
													resolutionStr = JSON.indexOf("", -56 - 59) + resolutionStr1;
											}
										}
										else
										{
											boolean fileExists = doesFileExist(info.appContext, info.streamName, sp.streamExt, sp.resolvedName, httpSession);
											if (fileExists)
											{
												index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
												if (index2 != null)
												{
													// WebVTT languages count only from ext-x-version 3
													// on. A CEA-608 provider is read afterwards and
													// replaces the language list when it has a
													// representation.
													webVTTCaptionProvider = index2.getWebVTTCaptionProvider();
													if (webVTTCaptionProvider != null && extXVersion >= 3)
													{
														TimedTextRepresentation timedTextRepresentation = webVTTCaptionProvider.getTimedTextRepresentation();
														if (timedTextRepresentation != null)
															expectedLangList = timedTextRepresentation.getLanguageKeys();
													}

													cea608CaptionProvider = index2.getCEA608CaptionProvider();
													if (cea608CaptionProvider != null)
													{
														TimedTextRepresentation timedTextRepresentation = cea608CaptionProvider.getTimedTextRepresentation();
														if (timedTextRepresentation != null)
															expectedLangList = timedTextRepresentation.getLanguageKeys();
													}

													// An audio-only alternative is offered only when the
													// file has both an audio and a video bitrate.
													isAudioOnly = index2.getAudioBitrate() > 0 && index2.getVideoBitrate() > 0;

													String codecsStr = index2.getCodecsStr(codecStringFormatID);
													if (codecsStr != null)
														streamInfCodecStr = Base64.lastIndexOf(93 + 80, "") + codecsStr + "";

													String codecsAudioStr = index2.getCodecsAudioStr(codecStringFormatID);
													if (codecsAudioStr != null)
														streamInfAudioCodecStr = JSON.indexOf("", 25 * 37) + codecsAudioStr + "";

													String codecsVideoStr = index2.getCodecsVideoStr(codecStringFormatID);
													if (codecsVideoStr != null)
														streamInfVideoCodecStr = JSON.indexOf("", -14 - 1) + codecsVideoStr + "";

													String resolutionStr1 = index2.getResolutionStr();
													if (resolutionStr1 != null)
														resolutionStr = Base64.lastIndexOf(310 / 47, "") + resolutionStr1;

													// The key-frame entry is dropped when the file has
													// no video bitrate or no key-frame bitrate.
													keyFrameBitrate = index2.getKeyFrameOnlyBitrate();
													if (index2.getVideoBitrate() <= 0 || keyFrameBitrate <= 0)
														createKeyFrameOnlyPlaylist = false;
												}
											}

											if (!fileExists)
												break handleRequest;
										}
									}

									// A source found missing on a repeater edge parks the request
									// here, before any playlist text is built.
									if (info.enabled)
										break handleRequest;

									//
									// override stream bitrate
									//
									if (useCalculatedVideoBitrate)
									{
										// Stream bitrate override: the candidate is scaled by the
										// adjustment percentage in long arithmetic and capped by
										// the configured maximum when one is set. Example: 1000000
										// at 110 percent gives 1100000, and a 1000000 cap brings
										// it back to 1000000. A zero candidate keeps the default.
										long candidateBitrate = 0;

										if (liveStreamPacketizerCupertino != null)
											candidateBitrate = liveStreamPacketizerCupertino.getCalculatedBitrate();
										else if (isDVR)
											candidateBitrate = dvrStreamBitrate;
										else if (index2 != null)
											candidateBitrate = index2.getAudioBitrate() + index2.getVideoBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());

										if (candidateBitrate > 0)
											candidateBitrate = (candidateBitrate * bitrateAdjustmentPercentage) / 100;

										if (candidateBitrate > 0)
										{
											streamBitrate = (int)candidateBitrate;
											if (maxCalculatedVideobitrateValue > 0 && streamBitrate > maxCalculatedVideobitrateValue) // check max settings
												streamBitrate = maxCalculatedVideobitrateValue;
										}
									}

									//
									// override audio bitrate
									//
									if (useCalculatedAudioBitrate)
									{
										// The audio bitrate override uses the same scaling and
										// cap; for files it adds the ID3 bitrate to the audio
										// bitrate.
										long candidateAudioBitrate = 0;

										if (liveStreamPacketizerCupertino != null)
											candidateAudioBitrate = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
										else if (isDVR)
											candidateAudioBitrate = dvrAudioBitrate;
										else if (index2 != null)
											candidateAudioBitrate = index2.getAudioBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());

										if (candidateAudioBitrate > 0)
											candidateAudioBitrate = (candidateAudioBitrate * bitrateAdjustmentPercentage) / 100;

										if (candidateAudioBitrate > 0)
										{
											audioBitrate = (int)candidateAudioBitrate;

											if (maxCalculatedAudiobitrateValue > 0 && audioBitrate > maxCalculatedAudiobitrateValue) // check max settings
												audioBitrate = maxCalculatedAudiobitrateValue;
										}

									}

									//
									// override video bitrate
									//
									if (useCalculatedVideoBitrate)
									{
										// The separate video bitrate is computed only for live
										// packetizers; DVR and file sources keep the default.
										long candidateVideoBitrate = 0;

										if (liveStreamPacketizerCupertino != null)
											candidateVideoBitrate = liveStreamPacketizerCupertino.getCalculatedVideoBitrate();

										if (candidateVideoBitrate > 0)
										{
											videoBitrate = (int)candidateVideoBitrate;
											if (maxCalculatedVideobitrateValue > 0 && videoBitrate > maxCalculatedVideobitrateValue) // check max settings
												videoBitrate = maxCalculatedVideobitrateValue;
										}
									}

									// Codec and resolution attributes are emptied when the app
									// disables them, after every source has filled them.
									if (!calculateCodecString)
									{
										streamInfCodecStr = "";
										streamInfAudioCodecStr = "";
										streamInfVideoCodecStr = "";
									}

									if (!calculateResolution)
										resolutionStr = "";

									StringBuffer playListStr = new StringBuffer();
									playListStr.append(Base64.lastIndexOf(55 * 13, ""));

									if (extXVersion > 0)
									{
										playListStr.append(JSON.indexOf("", 61 * 23).replace("", extXVersion + "") + "\n");
									}

									// An on-demand playlist with a seek gets a line carrying the
									// seek in seconds, e.g. playSeek 2500 becomes "2.5". The
									// precise-start setting picks the value that follows it.
									if (playSeek > 0 && !isDVR && !isLive)
									{
										String seekSeconds = (playSeek / 1000.0) + "";

										playListStr.append(Base64.lastIndexOf(121 + 68, "") + seekSeconds + Base64.lastIndexOf(49 + 11, "") + (info.appContext.isPreciseStartValue() ? JSON.indexOf("", 142 / 35) : JSON.indexOf("", 55 * 23)) + "\n");
									}

									// WebVTT subtitles need ext-x-version 3 or more and a language
									// list. One media line per language points to that language's
									// subtitle list, and subtitlesGroupStr then ties every stream
									// entry to the group.
									if (webVTTCaptionProvider != null && expectedLangList != null && extXVersion >= 3)
									{
										String captionGroupName = info.appContext.getSubtitleGroupName();

										if (!expectedLangList.isEmpty())
										{
											boolean isFirst = true;
											boolean isForced = false;
											for (String lang : expectedLangList)
											{
												String m3u8Name = JSON.indexOf("", 52 - -15).replace("", new StringBuilder().append(info.appContext.getSubtitleListName()).append("").append("").append(lang).toString()) + Base64.lastIndexOf(33 * 47, "");
												String countryName = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
												playListStr.append(String.format(JSON.indexOf("", 15 * 9), captionGroupName, countryName, isForced ? JSON.indexOf("", 11 * 55) : Base64.lastIndexOf(99 - 54, ""), isFirst ? Base64.lastIndexOf(1062 / 156, "") : JSON.indexOf("", 45 - 58), m3u8Name, lang) + "\n");
											}

											subtitlesGroupStr = JSON.indexOf("", 1627 / 254) + captionGroupName + "";
										}
									}
									else if (cea608CaptionProvider != null)
									{
										// For CEA-608 only the first expected language is listed,
										// using its two-letter code when a conversion exists.
										String captionGroupName = JSON.indexOf("", 803 / 192);
										boolean isFirst = true;
										if (expectedLangList != null && !expectedLangList.isEmpty())
										{
											String language = expectedLangList.get(0);
											String countryName = TimedTextLanguageUtils.determineCaptionLanguageName(language);
											String langCode2 = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(language);
											if (langCode2 != null)
												language = langCode2;
											playListStr.append(String.format(JSON.indexOf("", 124 + 50), captionGroupName, countryName, isFirst ? JSON.indexOf("", 14 + 87) : Base64.lastIndexOf(55 - -30, ""), language) + "\n");
										}
									}

									String m3u8Name = "";
									String url;
									// Link templates come in relative and absolute forms chosen by
									// the app setting. url2 is built only for an audio-only
									// alternative, keyFrameUrl only for a key-frame entry.
									if (!relativePlaylistPlaylists)
										url = JSON.indexOf("", 30 - 5);
									else
										url = JSON.indexOf("", 91 + 50);
									url = url.replace(JSON.indexOf("", 60 - 8), chunklistName + JSON.indexOf("", 47 * 19)).replace(Base64.lastIndexOf(100 + 19, ""), "").replace(JSON.indexOf("", 45 - -32), "");

									String url2 = "";
									if (isAudioOnly)
									{
										if (!relativePlaylistPlaylists)
											url2 = Base64.lastIndexOf(10 + 124, "");
										else
											url2 = Base64.lastIndexOf(1677 / 242, "");

										url2 = url2.replace(JSON.indexOf("", -41 - -49), chunklistName + JSON.indexOf("", 114 + 42)).replace(JSON.indexOf("", 15 - 7), "").replace(JSON.indexOf("", 7 * 9), "").replace(Base64.lastIndexOf(287 / 52, ""), "");
									}

									String keyFrameUrl = "";
									if (createKeyFrameOnlyPlaylist)
									{
										if (!relativePlaylistPlaylists)
											keyFrameUrl = Base64.lastIndexOf(15 * 9, "");
										else
											keyFrameUrl = Base64.lastIndexOf(58 + 40, "");

										keyFrameUrl = keyFrameUrl.replace(JSON.indexOf("", 57 * 21), chunklistName + JSON.indexOf("", 483 / 143)).replace(Base64.lastIndexOf(15 * 9, ""), "").replace(JSON.indexOf("", -49 - 48), "").replace(Base64.lastIndexOf(117 + 33, ""), "");
									}

									String streamInfExtraStr = "";
									String audioStreamInfExtraStr = "";
									String iFrameStreamInfCodecStr = "";
									if (setPlaylistNameToStreamName)
									{
										String playlistNameStr = JSON.indexOf("", 7 * 51) + info.streamName + "";
									}

									String bitrateStr = JSON.indexOf("", 411 / 81) + streamBitrate;

									// An audio-only alternative needs the multi-bitrate setting, a
									// source that qualifies, and a request that is not already
									// audio-only.
									boolean createAudioOnlyPlaylist = createMBRPlaylist && (isAudioOnly && !info.rendition.isAudioOnly());
									boolean createKeyFrameOnlyPlaylist2 = createKeyFrameOnlyPlaylist && keyFrameBitrate > 0;

									// Live sources split into separate renditions change the
									// entry. With both the audio and video flags, an extra audio
									// rendition line is added and the bandwidth is audio plus
									// video, e.g. 128000 + 2000000 = 2128000. An audio-only source
									// uses the audio bitrate and codec and drops both
									// alternatives. A video-only source uses the video bitrate and
									// codec.
									if (!isAudioVideo)
									{
										if (isAudioOnly && isVideoOnly)
										{
											playListStr.append(new StringBuilder().append(Base64.lastIndexOf(91 + 63, "")).append(info.streamName).append(JSON.indexOf("", 1482 / 217)).append(JSON.indexOf("", 63 * 51)).append("").append(Base64.lastIndexOf(20 + 91, "")).append(url2).append("").append("\n").toString());
											streamInfExtraStr = Base64.lastIndexOf(1533 / 250, "");
											audioStreamInfExtraStr = JSON.indexOf("", 35 * 27);
											bitrateStr = JSON.indexOf("", 63 * 13) + (audioBitrate + videoBitrate);
											url = url.replace(Base64.lastIndexOf(64 + 108, ""), "");
										}
										else if (isAudioOnly && !isVideoOnly)
										{
											// audio only stream
											bitrateStr = JSON.indexOf("", 23 * 23) + audioBitrate;
											url = url.replace(JSON.indexOf("", 279 / 50), "");
											streamInfCodecStr = streamInfAudioCodecStr;
											createAudioOnlyPlaylist = false;
											createKeyFrameOnlyPlaylist2 = false;
										}
										else if (!isAudioOnly && isVideoOnly)
										{
											// video only stream
											bitrateStr = JSON.indexOf("", 108 + 13) + videoBitrate;
											url = url.replace(JSON.indexOf("", 31 + 91), "");
											streamInfCodecStr = streamInfVideoCodecStr;
										}
									}

									String playlistProgramIDStr = "";
									// A program id attribute is added only when the configured id
									// is 0 or more.
									if (playlistProgramID >= 0)
										playlistProgramIDStr = Base64.lastIndexOf(446 / 102, "") + playlistProgramID + "";

									playListStr.append(JSON.indexOf("", -65 - -32) + playlistProgramIDStr + bitrateStr + streamInfCodecStr + resolutionStr + subtitlesGroupStr + streamInfExtraStr + "\n");

									playListStr.append(url + "\n");

									if (createKeyFrameOnlyPlaylist2)
									{
										// The key-frame entry carries only the video codecs, the
										// key-frame bitrate and the subtitle group.
										playListStr.append(new StringBuilder().append(Base64.lastIndexOf(1120 / 243, "")).append(playlistProgramIDStr).append(JSON.indexOf("", 225 / 43)).append(keyFrameBitrate).append(streamInfVideoCodecStr).append(subtitlesGroupStr).append(Base64.lastIndexOf(-37 - 47, "")).append(keyFrameUrl).append("").append("\n").toString());
									}

									if (createAudioOnlyPlaylist)
									{
										playListStr.append(JSON.indexOf("", 50 - 17) + playlistProgramIDStr + Base64.lastIndexOf(35 - 11, "") + audioBitrate + streamInfAudioCodecStr + subtitlesGroupStr + audioStreamInfExtraStr + "\n");
										playListStr.append(url2 + "\n");
									}

									respStr = playListStr.toString();

									applyParams = true;
								}
							}
							else
							{
								// For a chunk list, a file-backed request with a bitrate is
								// switched to the index's stream for that bitrate, language and
								// title. It is then served from the DVR store, the live packetizer
								// or the file index.
								HTTPStreamerStreamNameParts sp2 = sp;
								String streamName2 = info.streamName;

								//
								// get alternate stream for bitrate
								//
								if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (index2 != null)
									{
										String streamNameBR = index2.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
										if (streamNameBR != null)
										{
											streamName2 = streamNameBR;

											// The new name is resolved again with the real
											// session, so the DVR, live or file lookups below use
											// the bitrate-specific stream.
											sp2 = resolveStreamName(httpSession, info.appInstance, isRepeater, streamName2);
										}
									}
								}

								if (isDVR)
								{
									if (isRepeater)
										startDvrRepeat(info.appContext, sp2.repeaterName);

									String streamName3 = sp2.resolvedName;

									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName3, true);
									if (streamManager == null)
									{
										if (isRepeater)
										{
											info.enabled = true;
											break handleRequest;
										}
										else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(63 * 63, ""), JSON.indexOf("", 61 + 47), info.url, streamName3));
											break handleRequest;
										}
									}

									String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName3);

									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeater)
										{
											info.enabled = true;
											break handleRequest;
										}
										else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", -22 - 5), JSON.indexOf("", 254 / 37), info.url, streamName3, streamVersion));
											break handleRequest;
										}
									}

									// A DVR playlist that is not ready yet, or that comes back
									// empty, parks the request instead of answering 404.
									if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
									{
										info.enabled = true;
										break handleRequest;
									}

									boolean isMultiBitrate = false;
									// Multi-bitrate output is used when the alignment spans more
									// than one store; audio-only output when it was requested or
									// the store has no video.
									if (mbrPlaylistAlignment != null && mbrPlaylistAlignment.size() > 1)
										isMultiBitrate = true;

									boolean isAudioOnly = info.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();

									byte[] playlistData = null;

									if (isMultiBitrate)
										playlistData = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, mbrPlaylistAlignment);
									else
										playlistData = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, mbrPlaylistAlignment);

									if (ArrayUtils.isEmpty(playlistData))
									{
										info.enabled = true;
										break handleRequest;
									}

									String playlistBuffer = new String(playlistData);

									// With no propagated query, two placeholders are both cleared;
									// otherwise one of them is replaced with the query string.
									if (queryStr.length() == 0)
										respStr = playlistBuffer.replace(Base64.lastIndexOf(19 - -30, ""), queryStr).replace(Base64.lastIndexOf(11 * 33, ""), queryStr);
									else
										respStr = playlistBuffer.replace(Base64.lastIndexOf(-64 - -13, ""), queryStr);

									DvrPlayerAdapterContextCupertino dpAdapterContext = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
									// Only the DVR path turns gzip on, using the DVR adapter
									// context's flag and threshold.
									useGzip = dpAdapterContext.useGzip;
									gzipThreshold = dpAdapterContext.gzipThreshold;
								}
								else if (isLive)
								{
									MediaStreamMap streams = info.appInstance.getStreams();

									if (isRepeater)
									{
										startLiveStreamRepeat(info.appContext, sp2.repeaterName);
									}

									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(sp2.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											info.enabled = true;
											break handleRequest;
										}
										else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 8 - -60) + info.url + JSON.indexOf("", 89 - 68) + sp2.resolvedName);
											break handleRequest;
										}
									}

									// get the first available data
									switch (info.rendition.getRendition())
									{
										// Codes 1, 2 and 3 select the audio, video and combined
										// live playlists. A key-frame-only request (4) falls to
										// default, logs a warning and leaves the playlist empty.
										case 1:
										{
											respStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
											isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyAudioPlaylist();
											break;
										}
										case 2:
										{
											respStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistVideoStr();
											isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyVideoPlaylist();
											break;
										}
										case 3:
										{
											respStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
											isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist();
											break;
										}
										default:
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(57 * 55, "") + info.url + JSON.indexOf("", 29 * 15) + info.rendition.toString());
											break;
										}
									}

									// An empty live playlist parks the request for a retry instead
									// of sending it.
									if (isEmptyPlaylist)
									{
										info.enabled = true;
										break handleRequest;
									}
								}
								else
								{
									if (!doesFileExist(info.appContext, streamName2, sp2.streamExt, sp2.resolvedName, httpSession))
										break handleRequest;

									IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, streamName2, sp2.streamExt, sp2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (index2 != null)
										respStr = index2.getPlaylistStr(info.rendition);
									else
										break handleRequest;
								}

								applyParams = true;
							}

							//
							// return cupertino playlist
							//
							if (respStr != null && respStr.length() > 0)
							{
								// Unless HTTP origin is on, the session id from the request, or
								// else the session's own id, goes into the session placeholders;
								// in origin mode that placeholder is removed. Every builder that
								// produces text sets applyParams, so the host, app, instance,
								// stream, bitrate, play window, DVR, rendition, ngrp, title,
								// language and query placeholders are filled next.
								String cupertinoSessionStr = "";

								if (!isHTTPOrigin)
								{
									String sessionPrefix = Base64.lastIndexOf(11 * 45, "");
									if (sessionId == null)
										cupertinoSessionStr = sessionPrefix + httpSession.getSessionId();
									else
										cupertinoSessionStr = sessionPrefix + sessionId;
									respStr = respStr.replace(Base64.lastIndexOf(52 - 55, ""), JSON.indexOf("", 104 + 63) + httpSession.getSessionId());
								}
								else // HTTPOrigin Stream
								{
									respStr = respStr.replace(Base64.lastIndexOf(991 / 218, ""), "");
								}

								respStr = respStr.replace(Base64.lastIndexOf(399 / 81, ""), cupertinoSessionStr);

								if (applyParams)
								{
									respStr = respStr.replace(Base64.lastIndexOf(61 - 26, ""), HTTPStreamerUtils.urlEncode(info.playlistHost));
									respStr = respStr.replace(JSON.indexOf("", -22 - 57), HTTPStreamerUtils.urlEncode(info.appName));
									respStr = respStr.replace(Base64.lastIndexOf(-3 - -11, ""), HTTPStreamerUtils.urlEncode(info.appInstanceName));
									respStr = respStr.replace(Base64.lastIndexOf(-45 - 62, ""), HTTPStreamerUtils.urlEncode(info.streamName));
									// Optional parts are added only when the request had them;
									// e.g. a bitrate of 0 or below leaves its placeholder empty.
									respStr = respStr.replace(JSON.indexOf("", 1545 / 244), info.bitrate > 0 ? JSON.indexOf("", -54 + 93) + info.bitrate : "");
									respStr = respStr.replace(JSON.indexOf("", 29 * 27), info.playStartStr != null ? JSON.indexOf("", 46 - -29) + info.playStartStr : "");
									respStr = respStr.replace(Base64.lastIndexOf(1107 / 165, ""), info.playDurationStr != null ? Base64.lastIndexOf(56 - 3, "") + info.playDurationStr : "");
									respStr = respStr.replace(Base64.lastIndexOf(-11 - -7, ""), info.playSeekStr != null ? JSON.indexOf("", 56 - -18) + info.playSeekStr : "");
									respStr = respStr.replace(JSON.indexOf("", -52 - 31), isDVR ? Base64.lastIndexOf(-46 - 37, "") : "");

									String rendTxt = "";
									if (info.rendition.isAudioOnly())
										rendTxt = Base64.lastIndexOf(1232 / 179, "");
									else if (info.rendition.isVideoOnly())
										rendTxt = JSON.indexOf("", 371 / 56);
									else if (info.rendition.isKeyFrameOnly())
										rendTxt = Base64.lastIndexOf(27 * 11, "");

									respStr = respStr.replace(JSON.indexOf("", 587 / 184), rendTxt);
									respStr = respStr.replace(JSON.indexOf("", 2 - -46), info.ngrpStr != null ? JSON.indexOf("", -64 - 62) + info.ngrpStr : "");

									String titleStr = info.titleStr;
									if (titleStr != null)
									{
										try
										{
											// The title is Base64-encoded from its bytes with an
											// option flag and stripped of some characters. If
											// encoding throws, the placeholder is simply removed.
											String encodedTitle = Base64.encodeBytes(titleStr.getBytes(JSON.indexOf("", 31 - 51)), 8).replace("", "").replace("", "");
											respStr = respStr.replace(JSON.indexOf("", 1073 / 236), Base64.lastIndexOf(11 + 16, "") + encodedTitle);
										}
										catch (Exception e)
										{
											respStr = respStr.replace(Base64.lastIndexOf(1021 / 180, ""), "");
										}
									}
									else
									{
										respStr = respStr.replace(Base64.lastIndexOf(-36 + 62, ""), "");
									}

									String languageStr = info.languageStr;
									if (languageStr != null)
										respStr = respStr.replace(Base64.lastIndexOf(82 + 115, ""), JSON.indexOf("", 88 - 82) + languageStr);
									else
										respStr = respStr.replace(Base64.lastIndexOf(37 * 41, ""), "");

									if (queryStr.length() == 0)
										respStr = respStr.replace(JSON.indexOf("", 123 + 21), queryStr).replace(JSON.indexOf("", 23 * 53), queryStr);
									else
										respStr = respStr.replace(JSON.indexOf("", 49 - 6), queryStr);
								}

								if (httpSession != null) // add user headers
									httpSession.addUserHTTPHeaders(resp);

								// The body is compressed only when the client accepts gzip, gzip
								// is enabled and the text is longer than the threshold, 4000 by
								// default. For example, a 5000-character DVR playlist with gzip on
								// is compressed.
								boolean isGzipRequested = acceptsGzipEncoding(req);

								boolean isGzip = false;
								if (useGzip && respStr.length() > gzipThreshold)
									isGzip = true;

								if (isGzipRequested && isGzip)
									resp.setHeader(JSON.indexOf("", 119 - 20), "");
								resp.setHeader(Base64.lastIndexOf(107 - 36, ""), playlistMimeType);
								resp.setHeader(JSON.indexOf("", -35 - -60), info.appContext.getCacheControlPlaylist());

								resp.setHeader(Base64.lastIndexOf(23 + 17, ""), getHTTPDate());

								// The playlist text is encoded with the platform default charset.
								byte[] respBytes = respStr.getBytes();

								if (respBytes != null)
								{
									if (isGzipRequested && isGzip)
									{
										respBytes = ZipUtils.toGzip(respBytes);
										resp.setHeader(JSON.indexOf("", 957 / 231), "");
									}

									// add payload
									setResponseBody(respBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

									// add to perf counters
									if (!req.isHeadRequest() && respBytes != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(respBytes.length + resp.getHeaderSize(), 1L);
								}

								info.active = true;
							}
							else if (isRepeater)
								info.enabled = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", -19 - 4), e);
			}
		}

		// Shared ending: with no response written, the request becomes pending when enabled was
		// set, and gets 404 with the 4xx headers otherwise.
		if (!info.active)
		{
			if (info.enabled)
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}

	public void onEncKey(long t, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Serves an HLS encryption key. It repeats the playlist flow up to validation, then finds
		// the CupertinoEncInfo for the source: the DVR encryption table, the live packetizer or
		// the file index. It writes the raw key bytes only when that info is internal. enabled is
		// never set here, so a failure gives 404 and never a pending retry.
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(39 - 13, ""));

		handleRequest:
		{
		try
		{
			if (info.parseRequest(req, JSON.indexOf("", -57 - -24)))
			{
				setThreadContext(info.appInstance);
				
				// Key delivery can be switched off per app; every key request then gets 403.
				if(!info.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 400 / 106) + info.url + Base64.lastIndexOf(-57 - 16, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.active = true;
				}
				else
				{
					String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
					boolean isLive = isLive(info.appInstance);
					boolean isRepeater = isRepeater(info.appInstance);
					boolean isDvr = shouldUseDvr(info.appInstance, info.queryParams, info);
					String dvrId = determineDvrId(isDvr, isRepeater);
					TimedTextRequest ttreq = buildTimedTextRequest(info);
	        		
					// Only the URL is searched for the session id here, unlike onPlaylist.
					String sessionId = parseSessionId(info.url);
					boolean httpOriginOn = info.appContext.isHTTPOriginOn();
					if (httpOriginOn)
					{
						if (lastHTTPOriginLicenseCheck < 0 || t-lastHTTPOriginLicenseCheck > 5000)
						{
							lastHTTPOriginLicenseCheck = t;
							
				    		try
				    		{ 
				    			String tmp = (String)MediaStreamBase.sinfo.get("");
				    			tmp = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), tmp);		    			
				    		    if (!((tmp.indexOf(JSON.indexOf("", 116 + 20)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))>=0) || (tmp.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(1311 / 223, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))>=0)))
				    		    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				    		}
				    		catch (Exception e)
				    		{
				    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				    		}
			    			
						}
					}

					// get or create the session for this client
					HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, httpOriginOn, isDvr, t);
					IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
					boolean sessionCreateFlag = sessionResponse.didCreate;

					// the stream name may be an alias
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), info.appInstance, isRepeater, info.streamName);	        		
					if (streamNameParts.resolvedName != null)
	        		{
	        			if (sessionCreateFlag)
	        			{
	        				httpSession.setStreamExt(streamNameParts.streamExt);
	        				httpSession.setStreamName(streamNameParts.resolvedName);
	        			}
	        			
	        			boolean playbackAllowed = false;
	        			boolean checkPlayAllowed = false;
	        			if (httpSession != null)
	        			{
		        			HTTPStreamerSessionValid isSessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, JSON.indexOf("", 23 * 19), httpSession, req.getRemoteAddr(), t, isDvr, isLive);
	        				checkPlayAllowed = isSessionValid.isValidated; 
	        				playbackAllowed = isSessionValid.isActive; 
	        				// Here the session is attached to the TCP session before its validity
	        				// flags are checked.
	        				httpSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext); 
	        			}
	        			
	        			if (httpSession != null)
	        			{
		        			if (!checkPlayAllowed)
		        			{
		            			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 1738 / 252) + info.url + JSON.indexOf("", 19 * 31));
		        	            resp.setResponseCode(403);
		        	            setHTTPResponseHeader4xx(resp, info.appContext);
		        	            info.active = true;
		        			}	
		        			else if (!playbackAllowed)
		        			{
		        	            resp.setResponseCode(403);
		        	            setHTTPResponseHeader4xx(resp, info.appContext);
		        	            info.active = true;
		        			}
 	            			else
		        			{		            			
		        				// The play window and ngrp come from the session, then from query
		        				// parameters only, not from the file-name tokens. The DVR start
		        				// and duration names serve only as fallbacks in DVR mode.
		        				long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
		            			long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
		            			long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
		            			
		            			String ngrp = null;		            			
		            			if (httpSession != null)
		            				ngrp = httpSession.getVODTranscodeNGRP();
		            			
		            			String ngrpParam = info.queryParams.get(ngrpQueryParameter);
		            			if(ngrpParam != null)
		            				ngrp = ngrpParam;
		            			
		            			String playStartStr = info.queryParams.get(playStartQueryParameter);
		            			if (playStartStr == null && isDvr)
		            				playStartStr = info.queryParams.get(dvrPlaylistStartQueryParameter);
		            			
		            			if (playStartStr != null)
		            			{
		            				try
		            				{
		            					playStart = Long.parseLong(playStartStr);
		            				}
		            				catch (Exception e)
		            				{
		            				}
		            			}

		            			String playDurationstr = info.queryParams.get(playDurationQueryParameter);
		            			if(playDurationstr == null && isDvr)
		            				playDurationstr = info.queryParams.get(dvrPlaylistDurationQueryParameter);
		            			
		            			if (playDurationstr != null)
		            			{
		            				try
		            				{
		            					playDuration = Long.parseLong(playDurationstr);
		            				}
		            				catch (Exception e)
		            				{
		            				}
		            			}
		
		            			String playSeekStr = info.queryParams.get(playSeekQueryParameter);
		            			if (playSeekStr != null)
		            			{
		            				try
		            				{
		            					playSeek = Long.parseLong(playSeekStr);
		            				}
		            				catch (Exception e)
		            				{
		            				}
		            			}

		            			HTTPStreamerStreamNameParts encStreamNameParts = streamNameParts;
		            			String encStreamName = info.streamName;
		            			
		            			// As in the chunk-list path, a bitrate request on a file-backed
		            			// group is switched to the matching rendition, so the key of that
		            			// rendition's index is used.
		            			if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		            			{
		            				// look up new stream name via bitrate
		            				IHTTPStreamerCupertinoIndex idx = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);
		            				if (idx != null)
		            				{
		            					// record the index's stream names in the session and lock repeater streams
		            					if (httpSession != null)
		            					{
		            						httpSession.addStreamDomainStrs(idx.getStreamNamesRaw());

		            						if (isRepeater && !isDvr)
		            							httpSession.lockRepeaterStreams(idx.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
		            						else if (isDvr && isRepeater)
		            							httpSession.lockRepeaterStreams(idx.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
		            					}
		            					
		            					String bitrateStreamName = idx.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
		            					if (bitrateStreamName != null)
		            					{
		            						encStreamName = bitrateStreamName;
		            						encStreamNameParts = resolveStreamName(httpSession, info.appInstance, isRepeater, encStreamName);
		            					}
		            				}
		            			}
		            			
		            			CupertinoEncInfo cupEncInfo = null;
		            			
		            			if (isDvr)
		            			{
		            				// load encryption key
		            				String dvrStreamName = encStreamNameParts.resolvedName;
		            				// The DVR manager is requested with create on, and the stream
		            				// version is resolved for this session before the store
		            				// lookup; a missing manager or store ends with 404.
		            				IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, dvrStreamName, true);
		            				if (dvrManager == null)
	            					{
		            					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 1262 / 210) + info.url + Base64.lastIndexOf(69 + 62, "") + dvrStreamName);
		            					break handleRequest;
	            					}
		            				
		            				dvrStreamName = getOrDetermineDvrStreamVersion(dvrManager, httpSession, dvrStreamName);
		            				
		            				if (dvrManager.getStreamStore(dvrStreamName) == null)
		            				{
		            					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 25 * 23) + info.url + JSON.indexOf("", 1207 / 175) + encStreamNameParts.resolvedName + "" + dvrStreamName);
		            					break handleRequest;
		            				}
		            		        		
		            				// Only a DvrStreamManagerBase exposes its current encryptions.
		            				// The first CupertinoEncInfo among them is used, and an empty
		            				// list or no match ends with 404.
		            				if (dvrManager instanceof DvrStreamManagerBase)
		            				{
		            					List<IDvrEncryptionInfo> encTables = ((DvrStreamManagerBase)dvrManager).getCurrentEncryptions();
		            					if (encTables.isEmpty())
		            					{
		            						break handleRequest;
		            					}
		            					
		            					for (IDvrEncryptionInfo dvrEncInfo : encTables)
		            					{
		            						if (dvrEncInfo instanceof CupertinoEncInfo)
		            						{
		            							cupEncInfo = (CupertinoEncInfo)dvrEncInfo;
		            							break;
		            						}
		            					}
		            				}
		            				
		           					if (cupEncInfo == null)
		           					{
	           							break handleRequest;
		           					}
		            			}
		            			else
		            			{
			            			if (isLive)
			            			{
			            				// use the live packetizer's encryption key
		            					ILiveStreamPacketizer livePacketizer = info.appInstance.getStreams().getLiveStreamPacketizer(encStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
		            					if (livePacketizer == null)
		            					{
		            						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1 - -27, "") + info.url + Base64.lastIndexOf(17 * 23, "") + super.liveStreamPacketizer);
		            						break handleRequest;
		            					}
		            					        	
		            					cupEncInfo = ((LiveStreamPacketizerCupertino)livePacketizer).getEncryptionInfo();
			            			}
			            			else		            			
		
		            				{
		            					// find encryption key associated with this index
		            					IHTTPStreamerCupertinoIndex idx = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, encStreamName, encStreamNameParts.streamExt, encStreamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);
		            					if (idx == null)
		            					{
		            	        			break handleRequest;
		            					}
		            					
		            					cupEncInfo = idx.getEncInfo();
		            				}		            			
		            			}
		            			
		            			// The request hook runs before the accept and redirect checks, so
		            			// any change it makes to the session is seen by them. The data
		            			// hook runs before the headers are set, and the key bytes are then
		            			// written straight to the output stream.
		            			if (cupEncInfo != null && cupEncInfo.isInternal())
			            		{
			            			// do module code
			            			info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, req, resp);
			    					
									if (!httpSession.isAcceptSession())
									{
				            			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 1688 / 247) + info.url + JSON.indexOf("", 10 - 1));
				        	            resp.setResponseCode(403);
				        	            setHTTPResponseHeader4xx(resp, info.appContext);
				        	            info.active = true;
									}
									else if (httpSession.isRedirectSession())
									{
				            			WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 25 * 9) + info.url + JSON.indexOf("", -61 - -11) + httpSession.getSessionId() + JSON.indexOf("", 1098 / 191) + httpSession.getRedirectSessionURL());
				            			httpSession.doSessionRedirect(resp);
				            			info.active = true;
									}
			            			else
			            			{           			
				            			byte[] key = cupEncInfo.getEncKeyBytes();
				            			// A null key writes nothing and ends with 404.
				            			if (key != null)
				            			{
			            					info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, req, resp, key);
			            					
				            				if (httpSession != null)
				            					httpSession.addUserHTTPHeaders(resp);
			        						
						            		resp.setHeader(Base64.lastIndexOf(59 * 27, ""), keyMimeType);       			    
			        						
			        						resp.setHeader(Base64.lastIndexOf(-32 - -23, ""), info.appContext.getCacheControlEncKey());
				            		        					        
				            		        resp.setHeader(Base64.lastIndexOf(-31 - 16, ""), getHTTPDate());
			        	        
				            		        resp.getOutputStream().write(key);
			            					
			                    			if (key != null && httpSession != null)
			                    				httpSession.getIOPerformanceCounter().incrementMessagesOut(key.length + resp.getHeaderSize(), 1);
			            		            				            		        
			            		            info.active = true;				            							                    			
				            			}
				            		
			            			}		            			
			            		}
							}
						}
	        		}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 43 * 41), e);
		}
		}
		
		if (!info.active)
		{
			if (info.enabled)
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
	            resp.setResponseCode(404);
	            setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}

	public void onMediaFile(long generalKey, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Serves one media chunk. After the common parse, license, session and validation steps it
		// picks the chunk source by session type: 3 reads DVR chunks, 2 asks the file index, and
		// any other type asks the live packetizer for the requested rendition. enabled is never
		// set here, so failures give 404 and never a pending retry.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(326/104, ""));  

		// leaving this statement early falls through to the 404 / pending request handling below
		processRequest:
		try
		{
			if (requestInfo.parseRequest(req, Base64.lastIndexOf(21*59, "")))
			{
				setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean useDvr = shouldUseDvr(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				String dvrFileVersionDelegateName = determineDvrId(useDvr, isRepeater);

				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				String sessionId = parseSessionId(requestInfo.url);

				boolean existingSession = false;
				// Without a session isValidated stays false, so the request is refused with 403.
				boolean isValidated = false;
				boolean isActive = true;
				int sessionType = 0; 

				boolean sessionsOn = requestInfo.appContext.isHTTPOriginOn();
				
    			// license check
    			if (sessionsOn && (lastHTTPOriginLicenseCheck < 0 || generalKey - lastHTTPOriginLicenseCheck > 5000))
    			{

                    lastHTTPOriginLicenseCheck = generalKey;
                    try {
                    	String e = (String)MediaStreamBase.sinfo.get("");
                        String t = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), e);
                        if (t.indexOf(JSON.indexOf("", 41-20) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && t.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(92+122, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                    } catch (Exception e) {
                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                    }
					
    			}

				// check if session has already been created
				HTTPSessionGetResponse getSessionResponse = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, sessionsOn, useDvr, generalKey);
				IHTTPStreamerSession httpSession = getSessionResponse.httpStreamerSession;
				// existingSession holds didCreate, so it is true when the session was just
				// created, and that is when the stream name and extension are stored.
				existingSession = getSessionResponse.didCreate;
				HTTPStreamerStreamNameParts resolvedStreamName = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (resolvedStreamName.resolvedName == null)
					break processRequest;

				if(existingSession)
				{
					httpSession.setStreamExt(resolvedStreamName.streamExt);
					httpSession.setStreamName(resolvedStreamName.resolvedName);
				}

 				if (useDvr && httpSession != null) 
				{
					// A DVR session gets a DvrSessionInfo without a playlist request; the DVR
					// branch below fills one in on first use.
					if(existingSession || httpSession.getDvrSessionInfo() == null)
					{
						httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrFileVersionDelegateName));
					}
				}

				// check session validation
				if(httpSession != null)
				{
					HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, resolvedStreamName.resolvedName, resolvedStreamName.streamExt, requestInfo.queryStr, JSON.indexOf("", 56+11), httpSession, req.getRemoteAddr(),generalKey, useDvr, isLive);
					isValidated = httpSessionValid.isValidated;
					isActive = httpSessionValid.isActive;
					
					sessionType = httpSession.getSessionType();
					
					httpSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
				}
				
				if (!isValidated) 
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(2-27, "") + requestInfo.url + Base64.lastIndexOf(3*15, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp,requestInfo.appContext);
					requestInfo.active = true;
				}
				else if (!isActive)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp,requestInfo.appContext);
					requestInfo.active = true;
				}
				else 
				{
					if(httpSession.getAndClearNotifyCreate())
						notifySessionCreate(httpSession, requestInfo.appInstance);
					
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(134-128, "") + requestInfo.url + JSON.indexOf("", 7+15) + streamDomainStr + JSON.indexOf("", 165)+ httpSession.validStreamDomainToString());
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp,requestInfo.appContext);
						requestInfo.active = true;
					}
					else if (isActive) 
					{
						if (httpSession != null && !httpSession.isAcceptSession()) 
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 26+36) + requestInfo.url + (Base64.lastIndexOf(45*47, "")));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp,requestInfo.appContext);
							requestInfo.active = true;
						}
						else if (httpSession.isRedirectSession()) 
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(1-39, "") + requestInfo.url + JSON.indexOf("", 2013) + httpSession.getSessionId() + Base64.lastIndexOf(29+86, "")+ httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							requestInfo.active = true;
						}
						else 
						{
							int mediaFileIndex = requestInfo.url.lastIndexOf("");
							if (mediaFileIndex >= 0) 
							{
								String mediaFile = requestInfo.url.substring(mediaFileIndex + 1);

								int queryIndex = mediaFile.indexOf("");
								if (queryIndex >= 0)
									mediaFile = mediaFile.substring(0, queryIndex);

								// A session type of 0 is derived from the live and DVR flags.
								if (sessionType == 0)
									sessionType = determineSessionType(isLive, useDvr);

								String resourceVersion = null;

								long playStart = 0;
								long playDuration = -1;
								long playSeek = 0;
								String ngrpStr = null;
								if (httpSession != null)
								{
									playStart = httpSession.getPlayStart();
									playDuration = httpSession.getPlayDuration();
									playSeek = httpSession.getPlaySeek();
									ngrpStr = httpSession.getVODTranscodeNGRP();
								}

								// check if the transcode NGRP is in URL
								if (requestInfo.ngrpStr != null) 
								{
									ngrpStr = requestInfo.ngrpStr;
								}

								// check if start_time in URL
								if (requestInfo.playStartStr != null) 
								{
									try 
									{ 
										playStart = Long.parseLong(requestInfo.playStartStr); 
									} 
									catch (Exception e) { }
								} 

								// check if duration in URL
								if (requestInfo.playDurationStr != null) 
								{
									try 
									{ 
										playDuration = Long.parseLong(requestInfo.playDurationStr); 
									} 
									catch (Exception e) { }
								}

								// check if seek in URL
								if (requestInfo.playSeekStr != null) 
								{
									try 
									{ 
										playSeek = Long.parseLong(requestInfo.playSeekStr); 
									} 
									catch (Exception e) { }
								}

								LiveStreamPacketizerCupertinoChunk chunk = null;
								int res;
								String streamName = requestInfo.streamName;
								
								// A bitrate request on a file-backed group records the index's
								// stream names as valid domains, locks repeater streams, and
								// switches to the rendition for that bitrate, language and title.
								if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(resolvedStreamName.streamExt) == 2) 
								{
									IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, resolvedStreamName.streamExt, resolvedStreamName.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);        	 	
									if (cupertinoIndex != null) 
									{
										if (httpSession != null) 
										{
											httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());

											if (isRepeater) 
											{
												if (!useDvr) 
													httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());									
												else if (useDvr)
													httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
											}
										}
										
										String tmpName = cupertinoIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
										
										if (tmpName != null) 
										{
											streamName = tmpName;
											resolvedStreamName = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName);
										}
									}
								}

								if (sessionType == 3) 
								{
									if (isRepeater) 
									{
										startDvrRepeat(requestInfo.appContext, resolvedStreamName.repeaterName);
									}

									String streamVersionDelegateName = resolvedStreamName.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrFileVersionDelegateName, streamVersionDelegateName, true);
									if (dvrStreamManager == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", -62-59), JSON.indexOf("", 123+74), requestInfo.url, streamVersionDelegateName));	
										break processRequest;
									}

									resourceVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamVersionDelegateName);

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(resourceVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(26393/6082, ""), JSON.indexOf("", 76+72), requestInfo.url, streamVersionDelegateName, resourceVersion));	
										break processRequest;
									}

									IDvrMbrPlaylistAlignment playlistAlignment = null;
									if (httpSession != null)
									{
										playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);

										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
										// A session that has no DVR playlist request yet gets one
										// built from this request's query parameters.
										if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
										{
											dvrSessionInfo.setPlaylistRequest(dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams));
										}
									}

									chunk = getDvrCupertinoFragments(requestInfo.appContext, dvrStreamStore, mediaFile, playlistAlignment);
								}
								else if (sessionType == 2) 
								{
									IHTTPStreamerCupertinoIndex cupertinoIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, resolvedStreamName.streamExt, resolvedStreamName.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);

									if (cupertinoIndex == null)
										break processRequest;

									boolean isByteRangeRequest = ((HTTPStreamerRequest)req).isByteRangeRequest();

									// The byte-range flag is passed as the last argument. The
									// chunk is logged as VOD playback unless only key frames were
									// requested.
									chunk = cupertinoIndex.getChunk(mediaFile, requestInfo.rendition, requestInfo.bitrate, isByteRangeRequest);

									if(!requestInfo.rendition.isKeyFrameOnly())
										((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);

								}
								else 
								{

									MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

									if (isRepeater) 
									{
										startLiveStreamRepeat(requestInfo.appContext, resolvedStreamName.repeaterName);
									}

									ILiveStreamPacketizer cupertinoStream = streamMap.getLiveStreamPacketizer(resolvedStreamName.resolvedName, liveStreamPacketizer, false);

									if (cupertinoStream == null) 
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 632/152)+requestInfo.url+JSON.indexOf("", 585+208)+resolvedStreamName.resolvedName);
										break processRequest;
									}

									// Live chunks are looked up by file name in the combined,
									// video or audio list. A key-frame-only request logs a warning
									// and ends with 404.
									switch(requestInfo.rendition.getRendition())
									{
									case 3:
										chunk = ((LiveStreamPacketizerCupertino)cupertinoStream).getChunkByFilename(mediaFile);
										break;

									case 2:
										chunk = ((LiveStreamPacketizerCupertino)cupertinoStream).getChunkVideoByFilename(mediaFile);
										break;

									case 1:
										chunk = ((LiveStreamPacketizerCupertino)cupertinoStream).getChunkAudioByFilename(mediaFile);
										break;

									default:
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", -2+51)+requestInfo.url+JSON.indexOf("", 5+64)+requestInfo.rendition.toString());
										break;
									}

									if(chunk != null)
										((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
								}

								if (chunk != null) 
								{
									// A chunk that was not filled completely is answered with the
									// app's configured code when that code is above 0, and the
									// method returns at once. With 0 the partial chunk is still
									// sent.
									if (!chunk.isFillSuccessful()) 
									{
										int retryResponseCodeOnIncomplete = requestInfo.appContext.getResponseOnIncompleteChunk();
										if (retryResponseCodeOnIncomplete > 0) 
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(23+78, "") + requestInfo.url + Base64.lastIndexOf(1431, "")+ retryResponseCodeOnIncomplete);
											resp.setResponseCode(retryResponseCodeOnIncomplete);
											setHTTPResponseHeader4xx(resp,requestInfo.appContext);
											requestInfo.active = true;
											return;    
										}
									}

									if(!httpSession.checkAndSetPlayLogged()) 
									{
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), JSON.indexOf("", 63*25), "", 200, httpSession.getStreamName());  
									}

									String mimeType = videoMimeType;
									// The chunk's stream mode picks the MIME type: 2 MP3, 3 AAC, 4
									// AC3, and any other mode the video type.
									switch(chunk.getStreamMode()) 
									{
									case 2:
										mimeType = audioMP3MimeType;
										break;

									case 3:
										mimeType = audioAACMimeType;
										break;

									case 4:
										mimeType = audioAC3MimeType;
										break;

									}

									if (httpSession != null) 
										httpSession.addUserHTTPHeaders(resp);

									resp.setHeader(Base64.lastIndexOf(17+17, ""), mimeType);

									// Cacheable chunks get one fixed cache-control value instead
									// of the app's media-chunk setting.
									resp.setHeader(Base64.lastIndexOf(49*29, ""), (chunk.isCacheable() ? Base64.lastIndexOf(15-28, "") : requestInfo.appContext.getCacheControlMediaChunk()));
									resp.setHeader(Base64.lastIndexOf(489/148, ""), getHTTPDate());

									// setResponseBody returns the byte count, which feeds the
									// stream counter as is and the session counter with the header
									// size added.
									res = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

									if (debugLog)
										WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(55-9, "") + res);

									if (httpSession != null) 
									{
										IMediaStream stream = httpSession.getStream();
										if (stream != null) 
										{
											stream.getMediaIOPerformance().incrementMessagesOut(res, 1);
										}
										httpSession.getIOPerformanceCounter().incrementMessagesOut(res+resp.getHeaderSize(), 1);
									}

									requestInfo.active = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 51*43), e);
		}

		if (!requestInfo.active) 
		{
			if (requestInfo.enabled) 
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else 
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp,requestInfo.appContext);
			}
		}
	}

	public void onSubtitlelist (long curTimeMS, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Serves a subtitle list from a live packetizer or a file index. It follows the playlist
		// flow for the session checks but returns at once after writing a 403 or redirect. A DVR
		// request gets no list, which parks a repeater's request and answers 404 otherwise.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(42 - -17, ""));
		handleRequest:
		try
		{
			if (requestInfo.parseRequest(req, Base64.lastIndexOf(864 / 160, "")))
			{
				setThreadContext(requestInfo.appInstance);
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean useDvr = shouldUseDvr(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				determineDvrId(useDvr, isRepeater);
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				String sessionId = parseSessionId(requestInfo.url, requestInfo.queryStr);
				
				boolean usedByOriginEdge = requestInfo.appContext.isHTTPOriginOn();
				if (usedByOriginEdge && (super.lastHTTPOriginLicenseCheck < 0L || curTimeMS - super.lastHTTPOriginLicenseCheck > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = curTimeMS;
					try
					{
						String rkey = (String)MediaStreamBase.sinfo.get("");
						BigInteger ukey = (BigInteger)MediaStreamBase.sinfo.get("");
						String kchk = RTMPRequestAdapter.fS(ukey.toByteArray(), rkey);
						if ((kchk.indexOf(Base64.lastIndexOf(16 - 14, "") + 
								RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && 
							(kchk.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-44 - 19, "")) + 
								"" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch(Exception ei)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, usedByOriginEdge, useDvr, curTimeMS);
				
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession; 
				boolean isNewSession = sessionResponse.didCreate;

				TimedTextRequest timedTextRequest = null;
				long playStart = 0;
				long playDuration = -1;
				long playSeek = 0;
				String ngrp = null;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				String resolvedStreamName = streamNameParts.resolvedName;
				if (resolvedStreamName == null)
					break handleRequest;
					
				if (httpSession == null)
				{
				    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1256 / 239, "") + requestInfo.url + Base64.lastIndexOf(1281 / 229, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
				}
				else
				{
					if (isNewSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
					}
					String propagateQueryStr = HTTPUtils.assembleQueryStr(stripKnownQueryParams(requestInfo.queryParams));

					if (httpSession != null)
						httpSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
				
					boolean isValidated = false;
					boolean isActive = false;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.indexOf("", 60 - -16), httpSession, req.getRemoteAddr(), curTimeMS, useDvr, isLive);
						isValidated = sessionValid.isValidated;
						isActive = sessionValid.isActive;
					}
						
					if (!isValidated)
					{
			        	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 13 * 37) + requestInfo.url + Base64.lastIndexOf(9 * 21, ""));
						resp.setResponseCode(403);
	    				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			    		requestInfo.active = true;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
	    				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			    		requestInfo.active = true;
					}
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, requestInfo.appInstance);
						
						playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
						playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
						ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

						if (requestInfo.ngrpStr != null)
							ngrp = requestInfo.ngrpStr;
					
						if (requestInfo.playStartStr != null)
						{
							try{playStart = Long.parseLong(requestInfo.playStartStr);}catch (Exception e){}
						}
						if (requestInfo.playDurationStr != null)
						{
							try{playDuration = Long.parseLong(requestInfo.playDurationStr);}catch (Exception e){}
						}
						if (requestInfo.playSeekStr != null)
						{
							try{playSeek = Long.parseLong(requestInfo.playSeekStr);}catch (Exception e){}
						}

						if (!httpSession.isAcceptSession())
						{
				        	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 67 + 85) + requestInfo.url + JSON.indexOf("", 945 / 196) + httpSession.getSessionId() + "");
							resp.setResponseCode(403);
		    				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				    		requestInfo.active = true;
							return;
						}

						if (httpSession.isRedirectSession())
						{
				        	WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(74 + 89, "") + requestInfo.url + JSON.indexOf("", 18 + 85) + httpSession.getSessionId() + Base64.lastIndexOf(55 * 29, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
				    		requestInfo.active = true;
							return;							
						}
						
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						{
				        	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", -57 - -6) + requestInfo.url + JSON.indexOf("", 91 + 3) + httpSession.getSessionId() + Base64.lastIndexOf(1294 / 246, "") + streamDomainStr + JSON.indexOf("", -52 - -40) + httpSession.validStreamDomainToString());
							resp.setResponseCode(403);
		    				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				    		requestInfo.active = true;
							return;
						}

						String indexStr = "";
						int determineSegmentDuration = 0;
						int segmentDuration = 0;
						boolean gzip = false;
						int gzipMinSize = 4000;
						
						// The session value scanned from the URL is passed to the packetizer or
						// index that builds the list.
						String sessionParam = parseSessionIdParam(requestInfo.url);

						ILiveStreamPacketizer liveStreamPacketizer = null;
						
						String playbackUrl = null;
						String streamName = requestInfo.streamName;
						long bitrate = requestInfo.bitrate;
						
						timedTextRequest = buildTimedTextRequest(requestInfo);
						
						if (bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
							if (index != null)
							{
								if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
									if (!useDvr && isRepeater)
										httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
									else if (useDvr && isRepeater)
										httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
								}

								playbackUrl = index.getStreamNameByBitrate(bitrate, requestInfo.languageStr, requestInfo.titleStr);
								if (playbackUrl != null)
								{
									streamName = playbackUrl;
									streamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName);
								}
							}
						}
					
						// The list comes from the live packetizer when live, otherwise from the
						// file index when the file exists. A non-DVR request with no file breaks
						// out to 404, while a DVR request falls through with no list.
						if (!useDvr && isLive)
						{
							MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
							
							if (isRepeater)
								startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

							liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
									requestInfo.enabled = true;
								else
				    	        	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(84 + 18, "") + requestInfo.url + JSON.indexOf("", 296 / 50) + streamName);
							}
							else
							{
								indexStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitlelistStr(sessionParam);
							}
						}				
						else if (!useDvr && doesFileExist(requestInfo.appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
						{
							IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
							if (index == null)
								break handleRequest;
							indexStr = index.getSubtitlelistStr(sessionParam);
						}
						else if (!useDvr)
						{
						    break handleRequest;
						}
					
						boolean generateCupertinoIndex = true;
						if (indexStr != null && indexStr.length() > 0)
						{
							String propagateSessionIdStr = "";
							// The session placeholder gets the session id unless HTTP origin is
							// on; the other placeholders are then filled the same way as in
							// onPlaylist.
							if (!usedByOriginEdge)
							{
								propagateSessionIdStr = Base64.lastIndexOf(45 + 92, "");
								if (sessionId == null)
									propagateSessionIdStr += httpSession.getSessionId();
								else
									propagateSessionIdStr += sessionId;
							}
							
							indexStr = indexStr.replace(JSON.indexOf("", 58 - 34), propagateSessionIdStr);		
							if (generateCupertinoIndex)
							{
								indexStr = indexStr.replace(Base64.lastIndexOf(59 * 43, ""), requestInfo.playlistHost);
								indexStr = indexStr.replace(JSON.indexOf("", 73 + 121), HTTPStreamerUtils.urlEncode(requestInfo.appName));
								indexStr = indexStr.replace(Base64.lastIndexOf(1205 / 202, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
								indexStr = indexStr.replace(JSON.indexOf("", 21 * 21), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
								indexStr = indexStr.replace(Base64.lastIndexOf(80 + 99, ""), bitrate > 0 ? JSON.indexOf("", 1073 / 209) + bitrate : "");
								indexStr = indexStr.replace(Base64.lastIndexOf(-54 - 28, ""), requestInfo.playStartStr != null ? Base64.lastIndexOf(1 - -48, "") + requestInfo.playStartStr : "");
								indexStr = indexStr.replace(Base64.lastIndexOf(851 / 169, ""), requestInfo.playDurationStr != null ? JSON.indexOf("", 15 * 51) + requestInfo.playDurationStr : "");
								indexStr = indexStr.replace(Base64.lastIndexOf(10 - 40, ""), requestInfo.playSeekStr != null ? Base64.lastIndexOf(59 * 47, "") + requestInfo.playSeekStr : "");
								indexStr = indexStr.replace(Base64.lastIndexOf(116 - 73, ""), useDvr ? Base64.lastIndexOf(71 + 107, "") : "");
								
								String paramValue = "";
								if (requestInfo.rendition.isAudioOnly())
									paramValue = JSON.indexOf("", 95 + 58);
								else if (requestInfo.rendition.isVideoOnly())
									paramValue = JSON.indexOf("", 96 + 62);
								else if (requestInfo.rendition.isKeyFrameOnly())
									paramValue = Base64.lastIndexOf(4 + 125, "");
								indexStr = indexStr.replace(JSON.indexOf("", 33 * 15), paramValue);
								indexStr = indexStr.replace(Base64.lastIndexOf(50 - -46, ""), requestInfo.ngrpStr != null ? JSON.indexOf("", -12 - 15) + requestInfo.ngrpStr : "");

								if (propagateQueryStr.length() == 0)
								{
									indexStr = indexStr.replace(JSON.indexOf("", 642 / 209), "");
									indexStr = indexStr.replace(JSON.indexOf("", 411 / 115), "");
								}
								else
								{
									indexStr = indexStr.replace(Base64.lastIndexOf(996 / 166, ""), propagateQueryStr);
								}
							}

							if (httpSession != null)
							{
								httpSession.addUserHTTPHeaders(resp);
							}

							boolean acceptsGzip = acceptsGzipEncoding(req);
							boolean gzipBody = gzip && (indexStr.length() > gzipMinSize);
							if (acceptsGzip && gzipBody)
								resp.setHeader(JSON.indexOf("", 822 / 209), "");
										
							resp.setHeader(JSON.indexOf("", 96 + 20), this.playlistMimeType);
							resp.setHeader(JSON.indexOf("", 57 * 57), requestInfo.appContext.getCacheControlPlaylist());
							resp.setHeader(JSON.indexOf("", 59 * 33), this.getHTTPDate());
							
							byte resultBytes[] = indexStr.getBytes();
							if (resultBytes != null)
							{
								if (acceptsGzip && gzipBody)
								{
									resultBytes = ZipUtils.toGzip(resultBytes);
									resp.setHeader(Base64.lastIndexOf(1177 / 223, ""), "");
								}							
									
								setResponseBody(resultBytes, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
							
								if (!req.isHeadRequest())
								{
									if (resultBytes != null && httpSession != null)
									{
										httpSession.getIOPerformanceCounter().incrementMessagesOut(resultBytes.length+resp.getHeaderSize(), 1);
									}
								}
							}
							requestInfo.active = true;
						}
						else
						{
							// An empty list parks a repeater's request; otherwise 404 follows.
							if (isRepeater)
								requestInfo.enabled = true;
				    	}
					}
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-4 - 50, ""), e);
		}
		if (!requestInfo.active)
		{
			if (requestInfo.enabled)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}

	public void onSubtitleChunk(long httpStartTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{		
		// Serves one subtitle chunk as text. It follows the media-chunk flow for the session
		// checks. Session type 2 asks the file index, type 3 gets an empty body, and any other
		// type asks the live packetizer, passing the chunk name, the session value from the URL
		// and the byte-range flag.
		RequestInfo info = new RequestInfo();
		
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.indexOf("",21*19));
		
		requestBlock:
		{
		try
		{
			if(info.parseRequest(req,Base64.lastIndexOf(-26-26,"")))
			{
				setThreadContext(info.appInstance);
				
				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
				boolean live = isLive(info.appInstance);
				boolean repeater = isRepeater(info.appInstance);
				// DVR mode here comes from the base-class isDvr check, so the DVR parameter names
				// are not reloaded as shouldUseDvr would.
				boolean dvr = isDvr(info.appInstance, info.queryParams);				
				String dvrId = determineDvrId(dvr, repeater);
		        TimedTextRequest timedTextRequest = buildTimedTextRequest(info);
				String sessionIdParam = parseSessionId(info.url);
				boolean httpOriginOn = info.appContext.isHTTPOriginOn();
				
				// license check for HTTP origin mode, repeated at most every 5 seconds
				if(httpOriginOn && (lastHTTPOriginLicenseCheck < 0 || httpStartTime-lastHTTPOriginLicenseCheck > 5000))
				{
					lastHTTPOriginLicenseCheck = httpStartTime;
					try
					{
						String lkey = (String)MediaStreamBase.sinfo.get("");
						String sinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),lkey);
						
						if (sinfo.indexOf(Base64.lastIndexOf(1179/230,"") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
							&& sinfo.indexOf(""+ (String)MediaStreamBase.sinfo.get(JSON.indexOf("",907/220)) + ""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch(Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, info.appContext, sessionIdParam, streamDomainStr, httpOriginOn, dvr, httpStartTime);
				
				IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
				boolean didCreate = sessionResponse.didCreate;
				
		        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), info.appInstance, repeater, info.streamName);				
				if(streamNameParts.resolvedName != null)
				{
					if(didCreate)
					{
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);			
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}
						
					if (dvr && httpStreamerSession != null && (didCreate || httpStreamerSession.getDvrSessionInfo() == null))
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));
		
					boolean sessionActive = true;
					boolean sessionValidated = false;
					int streamType = 0;
						
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.lastIndexOf(512/158,""), httpStreamerSession, req.getRemoteAddr(), httpStartTime, dvr, live);
						sessionValidated = sessionValid.isValidated;
						sessionActive = sessionValid.isActive;
						
						streamType = httpStreamerSession.getSessionType();
						httpStreamerSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);
					}
		
					if (!sessionValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("",17-22) + info.url + JSON.indexOf("",68+80));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.active = true;
					}
					else if (!sessionActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.active = true;
					}
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, info.appInstance);
						
						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("",295/75) + info.url + JSON.indexOf("",14+67) + streamDomainStr + Base64.lastIndexOf(281/71,"") + httpStreamerSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.active = true;
						}
						else if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(5*43,"") + info.url + JSON.indexOf("",13*31));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.active = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(122-96,"") + info.url + JSON.indexOf("",379/91) + httpStreamerSession.getSessionId() + Base64.lastIndexOf(39-(-35),"") + httpStreamerSession.getRedirectSessionURL());
							
							httpStreamerSession.doSessionRedirect(resp);
							info.active = true;
						}
						else
						{
							int subtitleChunkNameIndex = info.url.lastIndexOf("");
							if(subtitleChunkNameIndex >= 0)
							{
								String subtitleChunkName = info.url.substring(subtitleChunkNameIndex+1); // this is the subtitle chunk name
								
								int queryIndex = subtitleChunkName.indexOf("");
								if(queryIndex >= 0)
									subtitleChunkName = subtitleChunkName.substring(0, queryIndex);
								
								if (streamType == 0)
									streamType = this.determineSessionType(live,dvr);
								
								long playStart =  httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
								long playDuration =  httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
								long playSeek =  httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
								String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
								
								String ngrpParam = info.queryParams.get(ngrpQueryParameter);
								if(ngrpParam != null)
									ngrp = ngrpParam;
								
								HTTPStreamerStreamNameParts streamNameBase = streamNameParts;
								String streamName = info.streamName;
								
								if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameBase.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex indexFile = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameBase.streamExt, streamNameBase.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									
									if (indexFile != null)
									{
										if (httpStreamerSession != null)
										{
											httpStreamerSession.addStreamDomainStrs(indexFile.getStreamNamesRaw());
											if (repeater && !dvr)
												httpStreamerSession.lockRepeaterStreams(indexFile.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
											else if (dvr && repeater)
												httpStreamerSession.lockRepeaterStreams(indexFile.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
										}
											
										String streamNameBitrate = indexFile.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
										
										if (streamNameBitrate != null)
										{
											streamName = streamNameBitrate;
											streamNameBase = resolveStreamName(httpStreamerSession, info.appInstance, repeater, streamName);
										}
									}
								}
								
								String sessionId = parseSessionIdParam(info.url);
								
								String httpOut = "";
								String subtitleChunk = "";
								if (streamType != 3)
								{
									if (streamType == 2)
									{
										IHTTPStreamerCupertinoIndex indexFile = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, streamName, streamNameBase.streamExt, streamNameBase.resolvedName,  playStart, playDuration, playSeek, timedTextRequest, ngrp);
										
										// no index: leave the request unanswered so the 404 handling below applies
										if (indexFile == null)
											break requestBlock;
										
										subtitleChunk = indexFile.getSubtitleChunk(subtitleChunkName, sessionId, ((HTTPStreamerRequest)req).isByteRangeRequest());
									}
									else
									{
										MediaStreamMap streams = info.appInstance.getStreams();
										if (repeater)
											startLiveStreamRepeat(info.appContext, streamNameBase.repeaterName);
										ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameBase.resolvedName, this.liveStreamPacketizer, false);
										
										if (liveStreamPacketizer == null)
										{
											if (repeater)
												info.enabled = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(80+17,"") + info.url + Base64.lastIndexOf(57*7,"") + streamNameParts.resolvedName);
										}
										else
										{
											subtitleChunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitleChunk(subtitleChunkName, sessionId, ((HTTPStreamerRequest)req).isByteRangeRequest());
										}
									}							
								}
								
								// A null or empty chunk leaves the body empty; the response is
								// still written and marked active.
								if (!StringUtils.isEmpty(subtitleChunk))
									httpOut = httpOut + subtitleChunk;
		
								if(httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(resp);
								
								resp.setHeader(JSON.indexOf("",872/144), "");
								resp.setHeader(JSON.indexOf("",96+33), info.appContext.getCacheControlPlaylist());
								resp.setHeader(JSON.indexOf("",53+121), getHTTPDate());
								// The body is encoded with the charset named in this call, not the
								// platform default.
								byte[] httpOutBytes = httpOut.getBytes(JSON.indexOf("",341/66));
								if (httpOutBytes != null)
								{
									setResponseBody(httpOutBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);	
									if (!req.isHeadRequest() && httpOutBytes != null && httpStreamerSession != null)
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(httpOutBytes.length+resp.getHeaderSize(), 1);
								}
								info.active = true;
							}
						}
					}
				}			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("",-11-59), e);
		}
		}
		
		if (!info.active)
		{
			if (info.enabled)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
		
	}

	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore, String streamName, IDvrMbrPlaylistAlignment playlistAlignment)
	{	    
	    // Turns a DVR chunk file name into a Cupertino chunk. The index and stream mode come from
	    // the name, a multi-bitrate alignment can redirect to another store, index and time
	    // offset, and the DVR player adapter converts the matching video and audio chunks. Returns
	    // null when the store is null or neither chunk exists.
	    int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(streamName);
		IDvrStreamStore actualDvrStore = dvrStore;
		int actualChunkIndex = chunkIndex;
		long startTimecode = 0;
		DvrMbrAlignedEntry alignedEntry = null;
		
		if(playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStore, chunkIndex);
		
		int streamedPlayMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(streamName);
		boolean isAudioOnly = false;
		// stream modes 2, 3 and 4 carry audio only
		if(streamedPlayMode == 3 || streamedPlayMode == 2 || streamedPlayMode == 4)
			isAudioOnly = true;

		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(isAudioOnly, false, false);

		if (debugDvr)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(42 - -57, ""), Base64.lastIndexOf(50 + 25, ""), streamName));
		
		// With an aligned entry, the chunk is read from the aligned store at its own index, and
		// the entry's delta becomes the start timecode.
		if (alignedEntry != null)
		{
			actualDvrStore = alignedEntry.actualStore;
			actualChunkIndex = (int)alignedEntry.actualStoreIndex;
			startTimecode = alignedEntry.delta;
		}
		
		DvrChunk videoChunk = null;
		DvrManifestEntry actualVideoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry actualAudioEntry = null;
		// No key chunk is looked up here, so keyChunk and its entry reach the converter as null.
		DvrChunk keyChunk = null;
		DvrManifestEntry actualKeyEntry = null;

		if (actualDvrStore != null)
		{
			// track type 9 is video, 8 is audio
			if (!rendition.isAudioOnly() && actualDvrStore.hasVideo())
			{
					actualVideoEntry = actualDvrStore.getRecordedEntryByIndex(9, actualChunkIndex);
					videoChunk = actualDvrStore.getDvrChunkByIndex(9, actualChunkIndex);
			}
	
			// Audio is read whenever the store has it; video above is skipped for audio-only
			// stream modes.
			if (actualDvrStore.hasAudio())
			{
				actualAudioEntry = actualDvrStore.getRecordedEntryByIndex(8, actualChunkIndex);
				audioChunk = actualDvrStore.getDvrChunkByIndex(8, actualChunkIndex);
			}

	     	if (debugDvr)
	    	{
	     		WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 59 + 63) + videoChunk);
	     		WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 3 + 79) + audioChunk);
		     	if (keyChunk != null)
		     		WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 308 / 45) + keyChunk);
	     	}
			
			if (videoChunk == null && audioChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 37 * 7), JSON.indexOf("", 54 + 38), actualDvrStore.getContextStr(), actualChunkIndex, actualAudioEntry, actualVideoEntry));
				return null;
			}
			
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(httpContext, actualDvrStore, streamedPlayMode, actualVideoEntry, videoChunk, actualAudioEntry, audioChunk, actualKeyEntry, keyChunk, startTimecode);
		}
		else
		{
			return null;
		}
	}

	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Factory hook for the session type this adapter works with; the handlers cast sessions to
		// HTTPStreamerSessionCupertino.
		return new HTTPStreamerSessionCupertino();
	}
	
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		// Builds the caption selection from the configured language and file-name query
		// parameters. The language value is lowercased and parsed into ids; if parsing throws, the
		// language part is left unset without an error. A null RequestInfo gives an empty request,
		// and queryParams must be set, which parseRequest does.
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (requestInfo == null)
			return timedTextRequest;
		
		Map<String, String> queryParams = requestInfo.queryParams;
		String languageValue = queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageValue))
		{
			languageValue = languageValue.toLowerCase();
			try
			{
				List languageIDList = TimedTextRequest.parseTimedTextLanguageIDs(languageValue);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageValue);
				timedTextRequest.setLanguageIDs(languageIDList);
			}
			catch(Exception e)
			{}
		}
		String filenameValue = queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameValue))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameValue);
		}
		return timedTextRequest;
	}

	private final boolean shouldUseDvr(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo requestInfo)
	{
		// DVR is used when a query key matches the DVR keyword regardless of case, or the URL
		// carried a dvr token, and the application has a DVR packetizer or repeater. On a yes it
		// overwrites the shared DVR start and duration parameter names from the DVR properties, so
		// later requests see the new names too.
		if (appInstance == null)
			return false;
		
		boolean containsPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean containsRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		boolean dvrRequested = false;
		for (String key : queryParams.keySet()) 
		{
			if (key.toUpperCase().equals(JSON.indexOf("", 1133 / 201)))
			{
				dvrRequested = true;
				break;
			}
		}
		
		if (requestInfo.dvr)
			dvrRequested = true;
		
		boolean shouldUseDvr = dvrRequested && (containsPacketizer || containsRepeater);
		
		if (shouldUseDvr)
		{
			WMSProperties props = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = props.getPropertyStr(JSON.indexOf("", 11 + 67), dvrPlaylistStartQueryParameter);
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(Base64.lastIndexOf(-45 - -39, ""), dvrPlaylistDurationQueryParameter);
		}
		
		return shouldUseDvr;
	}

	private final Map<String, String> stripKnownQueryParams(Map<String, String> playListQueryParams)
	{
		// Returns a copy in the original key order, without the parameters the streamer handles
		// itself. Keys are lowercased before they are compared with the configured names, so a key
		// "Start" matches a configured name "start".
		Map<String, String> strippedQueryParams = new LinkedHashMap<String, String>();
		for (String key : playListQueryParams.keySet())
		{			
			// skip parameters handled by the streamer itself
			if (key.toUpperCase().equals(JSON.indexOf("", 241/64)) || 
				key.toLowerCase().equals(playStartQueryParameter) || 
				key.toLowerCase().equals(playSeekQueryParameter) || 
				key.toLowerCase().equals(dvrPlaylistStartQueryParameter) || 
				key.toLowerCase().equals(playDurationQueryParameter) || 
				key.toLowerCase().equals(dvrPlaylistDurationQueryParameter) || 
				key.toLowerCase().equals(JSON.indexOf("", (-59 - 52))) || 
				key.toLowerCase().equals(audioOnlyQueryParameter) ||
				key.toLowerCase().equals(videoOnlyQueryParameter) ||
				key.toLowerCase().equals(keyFrameOnlyQueryParameter) ||
				key.toLowerCase().equals(ngrpQueryParameter))
				continue;

			strippedQueryParams.put(key, playListQueryParams.get(key));
		}
		return strippedQueryParams;
	}
}
