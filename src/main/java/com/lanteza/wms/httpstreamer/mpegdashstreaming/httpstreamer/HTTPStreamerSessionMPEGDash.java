/*
 * Provides one MPEG-DASH HTTP session. It keeps a per-player cache of manifest indexes and tracks
 * playback position from the chunks it serves. It also forwards create and destroy events to the
 * application's module functions. VOD indexes are built once per player id and then reused, while
 * live indexes are rebuilt on every request. All access to the index map is serialized on the map
 * itself. Shutdown empties the map and closes every index that was in it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify {

	/**
	 * Maps player id to its open index. Guarded by synchronizing on the map itself.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexMap = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk can never count as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionMPEGDash() {
		super();
		super.connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}
		
	/**
	 * The map is copied and cleared under the lock, but the indexes are closed outside it. A slow
	 * close therefore never blocks other threads waiting on the map, and no later lookup can find
	 * an index that is being closed.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerMPEGDashIndex> indexes = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		
		synchronized(indexMap)
		{
			indexes.addAll(indexMap.values());
			indexMap.clear();
		}
		
		for (IHTTPStreamerMPEGDashIndex index : indexes)
			index.close();
	}
	
	@Override
	public void shutdown() {
		// The indexes are released before the base shutdown runs.
		closeIndexes();
		super.shutdown();
		// Only validated sessions log a disconnect. The global log values are set just for this
		// entry and cleared right after it.
		if (isValidated()) {
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.lastIndexOf(98 + 47, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexId)
	{
		synchronized(indexMap)
		{
			return indexMap.containsKey(indexId);
		}
	} 
	
	/**
	 * Builds a live index with a start of 0, a duration of -1, a seek of 0 and no timed text. If
	 * indexing reports failure, the index is still kept when the stream's media reader content
	 * type is 2 and it has at least one stream. Otherwise it is closed and null is returned.
	 */
	static public IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpStreamerSession, String appName, String streamName, String playerId)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean indexFile = true;
		try {
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(httpStreamerContext, httpStreamerSession, appName, streamName, playerId, 0, -1, 0, null, null);
			index.open();
			indexFile = index.indexFile(httpStreamerSession, playerId);
			index.getNumStreams();
			
			if (!indexFile && httpStreamerSession.getAppInstance().getMediaReaderContentType(streamName) == 2) {
				if (index.getNumStreams()>0)
					indexFile = true;	
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.lastIndexOf(113 + 14, ""), e);
		}
		if (!indexFile) {
			try {
				// Errors raised while closing a rejected index are ignored, because the caller
				// only sees null.
				if (index != null)
					index.close();
			} catch (Exception e) {
			}
			index = null;
		}

		return index;
	}
	
	/**
	 * Unlike getIndex, this never reuses a cached entry. It drops the player's previous entry and
	 * builds a fresh live index each call. Creation happens while the map lock is held, so
	 * concurrent calls on this session run one at a time.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpStreamerSession, String appName, String streamName, String playerId)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		
		synchronized(indexMap)
		{
			indexMap.remove(playerId);
			
			index = createIndexLive(httpStreamerContext, httpStreamerSession, appName, streamName, playerId);
			
			if (index != null)
				indexMap.put(playerId, index);
		}
		
		return index;
	}
	
	/**
	 * Indexes are cached by player id. The play start, duration, seek, timed text and ngrp
	 * arguments take effect only on the first call for a given player id, and later calls return
	 * the cached index whatever they pass.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpStreamerSession, String appName, String streamName, String playerId,
												long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String ngrp)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		
		synchronized(indexMap)
		{
			index = indexMap.get(playerId);
			
			if (index == null)
			{
				// This starts false, so a thrown exception leads to the close-and-null path below.
				boolean indexFile = false;
				try {
					index = new HTTPStreamerMPEGDashIndex();
					index.init(httpStreamerContext, httpStreamerSession, appName, streamName, playerId, playStart, playDuration, playSeek, timedTextRequest, ngrp);
					index.open();
					indexFile = index.indexFile(httpStreamerSession, playerId);
					
					if (indexFile)
					{
						TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
						
						// A transcoder VOD session, if present, is indexed before the index is
						// cached, so later lookups return an index whose transcoder side is
						// already prepared.
						if (transcoderVODSession != null)
							transcoderVODSession.index(httpStreamerContext, ngrp);
				
						indexMap.put(playerId, index);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.lastIndexOf(-29 - -58, ""), e);
				}
				if (!indexFile) {
					try {
						if (index != null)
							index.close();
					} catch (Exception e) {
					}
					index = null;
				}
			}
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues() {
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(63 * 35, ""), "http (mpegdash)");
	}

	@Override
	public void clearLoggingValues() {
		super.clearLoggingValues();
	}
	
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerContext, String ngrp) {
		
	}

	/**
	 * Sets the position to the end of the chunk. For example, a timecode of 10000 and a duration
	 * of 2000 give 12000.
	 */
	public void logLiveChunk(MPEGDashDashChunk chunk) {
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunk.getTimecode()+chunk.getDuration());
			}
		}
	}
	
	/**
	 * A chunk index that does not directly follow the last one is logged as a seek. For example,
	 * after chunk 4, chunk 9 (or chunk 4 again) sets the position to the new chunk's start and
	 * logs a seek. The position then always ends at the chunk's timecode plus its duration.
	 */
	public void logVODChunk(MPEGDashDashChunk chunk) {
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long chunkTimecode = chunk.getTimecode();
				long chunkDuration = chunk.getDuration();
				
				if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
				{
					setStreamPosition(chunkTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 161 / 52), "seek", 200, stream.getName());
				}
				
				lastChunkIndex = chunkIndex;
				
				setStreamPosition(chunkTimecode+chunkDuration);
			}
		}
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance applicationInstance, IHTTPStreamerSession httpSession) {
		// The cast throws ClassCastException if the session passed in is not an MPEG-DASH session.
		// Both notify methods depend on this.
		applicationInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance applicationInstance, IHTTPStreamerSession httpSession) {
		applicationInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpSession);
		
	}

	
}
