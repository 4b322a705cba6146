/*
 * Keeps the per-session state of an HLS streaming session: a cache of VOD indexes keyed by request
 * parameters, and the play position taken from the chunks served. On a cache miss, getIndex builds
 * an index through create, init, open and index steps, sends a listener notification after each
 * step, and caches the index only if every step succeeds. Shutdown closes every cached index and
 * notifies its destroy listener. indexTranscoderVOD fills the base class's rendition order list
 * and map, keyed by bitrate. The chunk loggers move the stream position under the base class lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

/** An HLS player's session: the VOD indexes it has opened and the position it has played to. */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of built indexes under the key made in getIndex; every access synchronizes on this
	 * map.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk index of the last VOD chunk logged; -1 until the first one, so the first chunk never
	 * counts as a jump.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		super.connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		// Indexes are copied out and the map cleared under the lock, then closed outside it, so
		// close and listener callbacks run without holding the map lock.
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : indexList)
		{
			index.close();
			((HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext()).notifyVODListenerOnDestroy(index);
		}
		super.shutdown();
	}

	/** The index of a VOD source, made and indexed on first use: a playlist (SMIL) source or a media file. */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpSession, String mediaPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNgrp)
	{
		// Neither mediaPath nor timedTextRequest is in the key, so requests that differ only in
		// those share an index; e.g. "mp4", "a.mp4", 0, 5000, 0 and a null group give
		// "mp4:a.mp4:0:5000:0:null".
		String key = streamExt + ":" + streamName + ":" + playStart + ":" + playDuration + ":" + playSeek + ":" + vodTranscodeNgrp;
		synchronized(indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(key);
			// For an HTTP-origin session, a cached index that reports a media list reload is
			// closed, announced as destroyed and rebuilt below.
			if (index != null && httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				indexes.remove(key);
				index.close();
				((HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext()).notifyVODListenerOnDestroy(index);
				index = null;
			}
			if (index == null)
			{
				HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer)context;
				String ip = httpSession == null ? null : httpSession.getIpAddress();
				String query = httpSession == null ? null : httpSession.getQueryStr();
				try
				{
					// Content type 2 selects the playlist index; any other type selects the file
					// index.
					if (context.getAppInstance().getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					cupertinoContext.notifyVODListenerOnCreate(index, context, httpSession, streamName, ip, query);
					index.init(context, httpSession, mediaPath, streamExt, streamName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNgrp);
					cupertinoContext.notifyVODListenerOnInit(index, context, httpSession, streamName, ip, query);
					index.open();
					cupertinoContext.notifyVODListenerOnOpen(index, context, httpSession, streamName, ip, query);
					index.indexFile(httpSession);
					// Transcoder VOD indexing runs only when the session exists and has a
					// transcoder VOD session.
					TranscoderVODSession vodSession = httpSession == null ? null : httpSession.getTranscoderVODSession();
					if (vodSession != null)
						vodSession.index(context, vodTranscodeNgrp);
					cupertinoContext.notifyVODListenerOnIndex(index, context, httpSession, streamName, ip, query);
					// Reached only after every step above has succeeded, so a failed build is
					// never cached.
					indexes.put(key, index);
				}
				catch (Exception e)
				{
					// On any failure the partly built index is closed and null is returned;
					// because nothing was cached, the next call tries again.
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.getIndex: " + streamName, e);
					if (index != null)
						index.close();
					index = null;
				}
			}
			return index;
		}
	}

	/** The renditions of this session's VOD transcoding as the master playlist lists them, by bandwidth. */
	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext context, String vodTranscodeNgrp)
	{
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if (vodSession == null)
			return;
		// Both collections come from the base class; keys are the bitrate strings, and the list
		// keeps insertion order.
		List<String> order = getTranscoderVODIndexDestinationsOrder();
		Map map = getTranscoderVODIndexDestinationsMap();
		MediaCodecInfoVideo sourceVideo = vodSession.getCodecInfoVideo();
		synchronized(vodSession.getLock())
		{
			for (TranscoderVODDestination vodDest : vodSession.getVODDestinations())
			{
				TranscoderStreamDestination dest = vodDest.getStreamDestination();
				if (dest == null)
					continue;
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				TranscoderStreamDestinationVideo video = dest.getVideo();
				boolean hasAudio = audio != null && !audio.isDisable();
				boolean hasVideo = video != null && !video.isDisable() && !vodDest.isAudioOnly();
				// Total bandwidth of the rendition; a pass-through track counts the source
				// bitrate, e.g. pass-through audio at 128000 plus transcoded video at 800000 gives
				// 928000.
				int bitrate = 0;
				if (hasAudio)
					bitrate += audio.isPassThrough() ? vodSession.getAudioBitrate() : audio.getBitrate();
				if (hasVideo)
					bitrate += video.isPassThrough() ? vodSession.getVideoBitrate() : video.getBitrate();
				// Renditions with no enabled track or a zero total rate are left out of the list.
				if (bitrate <= 0)
					continue;

				HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
				destIndex.addAudioOnlyParam = hasAudio && !hasVideo;
				destIndex.addVideoOnlyParam = hasVideo && !hasAudio;
				TranscoderVideoFrameSizeHolder frameSize = vodDest.getVideoFrameSizeHolder();
				// A transcoded frame size is used when it is known; otherwise video falls back to
				// the source display size, and audio-only renditions get no resolution.
				if (hasVideo && !video.isPassThrough() && frameSize != null && frameSize.getActualWidth() > 0)
					destIndex.resolutionStr = (int)frameSize.getActualWidth() + "x" + (int)frameSize.getActualHeight();
				else if (hasVideo && sourceVideo != null && sourceVideo.getDisplayWidth() > 0)
					destIndex.resolutionStr = sourceVideo.getDisplayWidth() + "x" + sourceVideo.getDisplayHeight();

				// Equal bitrates are bumped by one until unique, so two renditions at 928000
				// become "928000" and "928001" and both stay listed.
				while (map.containsKey(bitrate + ""))
					bitrate++;
				order.add(bitrate + "");
				map.put(bitrate + "", destIndex);
			}
		}
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized(super.lock)
		{
			// A live chunk moves the position to the end of that chunk.
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized(super.lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			// A chunk that does not follow the last one (a seek) first resets the position to its
			// start; e.g. after chunk 4, chunk 9 sets its start and then its end, while chunk 5
			// sets only its end.
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				setStreamPosition(chunk.getStartTimecode());
			lastChunkIndex = chunkIndex;
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires the session passed in to be a Cupertino session.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
