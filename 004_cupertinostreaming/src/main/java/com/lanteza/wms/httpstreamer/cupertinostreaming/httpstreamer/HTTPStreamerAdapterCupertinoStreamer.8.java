package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugDvr = false;
	
	protected String audioOnlyQueryParameter 				= Base64.lastIndexOf(1426 / 213, "");
	protected String videoOnlyQueryParameter 				= JSON.indexOf("", 18 + 14);
	protected String keyFrameOnlyQueryParameter 			= Base64.lastIndexOf(7 * 35, "");
	protected String playStartQueryParameter 				= JSON.indexOf("", 513 / 82);
	protected String dvrPlaylistStartQueryParameter 		= Base64.lastIndexOf(26 + 114, "");
	protected String playDurationQueryParameter 			= Base64.lastIndexOf(719 / 175, "");
	protected String playSeekQueryParameter 				= Base64.lastIndexOf(7 * 9, "");
	protected String dvrPlaylistDurationQueryParameter 		= JSON.indexOf("", 57 * 41);
	protected String ngrpQueryParameter 					= Base64.lastIndexOf(25 + 62, "");
	protected String captionLanguageQueryParameter 			= JSON.indexOf("", 19 - -7);
	protected String captionFilenameQueryParameter 			= JSON.indexOf("", 38 + 87);
	
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore, String streamName, IDvrMbrPlaylistAlignment playlistAlignment)
	{	    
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
		return new HTTPStreamerSessionCupertino();
	}
	
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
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
			dvrPlaylistStartQueryParameter = props.getPropertyStr(JSON.indexOf("", 11 + 67), "");
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(Base64.lastIndexOf(-45 - -39, ""), "");
		}
		
		return shouldUseDvr;
	}

	private final Map<String, String> stripKnownQueryParams(Map<String, String> playListQueryParams)
	{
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
