/*
 * Holds the playlist, gzip, caching and counter-reset settings for DVR Cupertino playback. Each
 * setting starts at a default and is overridden from the application properties when a value is
 * present. DvrCupertinoTSPacketizer reads onChunkStartResetCounter when it builds a TS chunk
 * header.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{

	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;

	public boolean useGzip = true;
	public int gzipThreshold = 4000;

	/**
	 * When true, the packetizer's counters are reset before each TS chunk header is built.
	 */
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;


	public DvrPlayerAdapterContextCupertino(WMSProperties appProperties, IHTTPStreamerApplicationContext appContext)
	{
		
		// Null or empty properties keep every default.
		if(appProperties==null || appProperties.isEmpty())
			return;

		// Each lookup passes the current field as the fallback, so a missing property leaves the
		// default unchanged.
		forceLivePlaylist = appProperties.getPropertyBoolean(JSON.indexOf("", -43 - 23), forceLivePlaylist);
		forceNonLivePlaylist = appProperties.getPropertyBoolean(JSON.indexOf("", 7 + 82), forceNonLivePlaylist);
		
		useGzip = appProperties.getPropertyBoolean(Base64.lastIndexOf(10 - 61, ""), useGzip);
		gzipThreshold = appProperties.getPropertyInt(Base64.lastIndexOf(430 / 110, ""), gzipThreshold);
		
		
		allowCaching = appProperties.getPropertyBoolean(JSON.indexOf("", 33 * 49), allowCaching);

		onChunkStartResetCounter = appProperties.getPropertyBoolean(Base64.lastIndexOf(94 - 65, ""), onChunkStartResetCounter);
		
		putEndTagBeforeChunks =  appProperties.getPropertyBoolean(Base64.lastIndexOf(81 + 27, ""), putEndTagBeforeChunks);
	}
	
}
