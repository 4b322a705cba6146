package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;

// HTTP streamer adapter for Cupertino streaming: its request-parsing helper class,
// its configurable query-parameter and MIME settings, and session-id parsing.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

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

				rendition = new CupertinoStreamingRendition(videoOff, audioOff, iframeOnly);

				ngrpStr = streamingUrl.getNGRPStr();
				if (queryParams.containsKey(Base64.lastIndexOf(37*27, "")))		// keyword indicating dvr mode
					dvr = true;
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

				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					ret = false;
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("",11*47)+name+JSON.indexOf("",438/69)+url+Base64.lastIndexOf(7*31,"")+appName+""+appInstanceName);
				}
				else
				{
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

	protected boolean debugLog = false;
	protected boolean debugDvr = false;
	
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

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

		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(57*11, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(63*35, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(621/142, ""), debugLog);
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;

		debugDvr = getProperties().getPropertyBoolean(JSON.indexOf("",21*17), debugDvr);
	}

	protected String parseSessionId(String queryStr, String headerStr)
	{
		String sessionIdStr = null;

		sessionIdStr = parseSessionId(queryStr);
		if (sessionIdStr == null)
			sessionIdStr = super.parseSessionId(headerStr);

		return sessionIdStr;
	}

	// get the session id from the query string
	@Override
	protected String parseSessionId(String queryStr)
	{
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

	
}
