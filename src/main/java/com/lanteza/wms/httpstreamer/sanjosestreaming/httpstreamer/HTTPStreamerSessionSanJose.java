/*
 * Keeps the per-session state for HTTP streaming. It caches stream indexes by URL id and tracks
 * the playback position from the chunks served. It remembers which stream names have already had
 * their first ABST request, and it builds the bitrate-keyed destination table for transcoded VOD.
 * Index lookups build, open and index a new index on a cache miss while holding the map lock, and
 * they store it only when every step succeeds. Shutdown empties the cache and closes the indexes
 * before the base shutdown and the disconnect log entry.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of open indexes keyed by URL id; every access synchronizes on this map, and entries
	 * are closed only by closeIndexes.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Chunk index of the last VOD chunk logged; it stays -1 until the first chunk arrives, so the
	 * seek check in logVODChunk is skipped for that chunk.
	 */
	private long lastChunkIndex = -1;
	
	/**
	 * Stream names whose first ABST request has been seen; isFirstABSTRequest returns true only
	 * for names not added here yet.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	public  HTTPStreamerSessionSanJose()
	{
		super();
		super.connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	/**
	 * Copies and clears the cache while holding the lock, then closes each index after releasing
	 * it, so the close calls do not run under the map lock and a later lookup builds a fresh index
	 * instead of returning a closed one.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSanJoseIndex index : indexList)
			index.close();
		
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		
		super.shutdown();

		// Only validated sessions log a disconnect entry; the logging values are set just for this
		// entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.indexOf("", 2 + 13), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlId)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(urlId);
		}
	}
	
	/**
	 * Static factory that builds, opens and indexes a live index. On any exception it closes the
	 * partly built index, ignores errors from that close and returns null. It does not touch the
	 * cache, so storing the result is up to the caller.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpSession, String urlStr, String streamName, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean indexCreated = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			// Live indexes get a play start of 0, a duration of -1, a seek of 0, and no timed-text
			// request or transcode group.
			index.init(context, httpSession, urlStr, streamName, urlId, 0, -1, 0, null, null);
			index.open();
			index.indexFile(httpSession);
		
			indexCreated = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.indexOf("", -26 - 16), e);
		}
		
		if (!indexCreated)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}
		
		return index;
	}		
	
	/**
	 * Returns the cached live index for urlId and builds one on a miss. For an HTTP origin
	 * session, an index that reports its media list needs reloading is dropped and rebuilt.
	 * Building happens under the map lock, so concurrent requests for one urlId build it only
	 * once. A failed build returns null and caches nothing, so the next call tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpSession, String urlStr, String streamName, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			// Reload data from origin
			index = indexes.get(urlId);
			if (index != null && httpSession != null && httpSession.isHTTPOrigin())
			{
				if (index.isReloadMediaList())
				{
					index = null;
					indexes.remove(urlId);
				}
			}
			
			if (index == null)
			{
				index = createIndexLive(context, httpSession, urlStr, streamName, urlId);
				if (index != null)
					indexes.put(urlId, index);
			}
		}
		
		return index;
	}

	/**
	 * VOD counterpart of getIndexLive. On a miss it builds an index with the play window, seek,
	 * timed-text request and transcode group, then lets the session's transcoder VOD session, if
	 * present, index the same group. The index is cached only after all these steps succeed;
	 * otherwise it is closed and null is returned. A cached index is returned as is, even when the
	 * play arguments differ from the ones it was built with.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpSession, String urlStr, String streamName, String urlId, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNgrp)
	{
		IHTTPStreamerSanJoseIndex index = null;
	
		context.getAppInstance();
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index == null)
			{
				boolean indexCreated = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(context, httpSession, urlStr, streamName, urlId, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNgrp);
					index.open();
					index.indexFile(httpSession);
					
					TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
					if (vodSession != null)
						vodSession.index(context, vodTranscodeNgrp);
					
					// Caching comes after the VOD session indexing, so an exception there leaves
					// no half-built entry in the map.
					indexes.put(urlId, index);
					indexCreated = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.indexOf("", 593 / 147), e);
				}
				
				if (!indexCreated)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}		
		
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(106 + 69, ""), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * Moves the stream position to the chunk's end, its start timecode plus its duration, under
	 * the base lock; a null chunk is ignored. Example: start 10000 and duration 2000 give 12000.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (super.lock)
			{
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}
	
	/**
	 * Like logLiveChunk, but it also detects seeks. When a chunk's index is not the previous index
	 * plus one, the position is first set to the chunk's start and a seek event is logged. The
	 * position then moves to the chunk's end. Example: after chunk 5, chunk 9 logs a seek and
	 * chunk 6 does not.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (super.lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != (lastChunkIndex + 1))
					{
						setStreamPosition(startTimecode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, JSON.indexOf("", 23 - -34), "seek", 200, super.stream.getName());
					}
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode+chunkDuration);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called with this stream name.
	 */
	public boolean isFirstABSTRequest(String streamName)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(streamName);
		}
	}
	
	public void addFirstABSTRequest(String streamName)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(streamName);
		}
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) 
	{
		// The cast assumes the notified session is an instance of this class.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) 
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
	
	/**
	 * Builds the transcoder VOD index for this session. For each VOD destination it adds up the
	 * bitrates of the usable audio and video parts and records the stream flags, frame size,
	 * profile, frame rate and level. Each entry then goes into the base class's destination map
	 * and output order under a unique bitrate key. The method does nothing when the session has no
	 * transcoder VOD session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext context, String vodTranscodeNgrp)
	{
		TranscoderVODSession vodSession = super.getTranscoderVODSession();
		if (vodSession == null)
			return;
		
		List<TranscoderVODDestination> vodDestList = vodSession.getVODDestinations();
		List vodDestListOutputOrder = super.getTranscoderVODIndexDestinationsOrder();
		Map vodDestMap = super.getTranscoderVODIndexDestinationsMap();
		HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
        int sessionAudioBitrate = vodSession.getAudioBitrate();
		int sessionVideoBitrate = vodSession.getVideoBitrate();
		MediaCodecInfoAudio audioInfo = vodSession.getCodecInfoAudio();
		MediaCodecInfoVideo videoInfo = vodSession.getCodecInfoVideo();

		// The new index is set on the session and filled while holding the VOD session's lock.
		synchronized(vodSession.getLock())
		{
			super.setTranscoderVODIndex(transcoderVODIndex);
			for (TranscoderVODDestination vodDest : vodDestList)
			{
				TranscoderStreamDestination streamDest = vodDest.getStreamDestination();
				if (streamDest == null)
					continue;
				
				TranscoderStreamDestinationAudio audio = streamDest.getAudio();
				TranscoderStreamDestinationVideo video = streamDest.getVideo();
				
				HTTPStreamerSanJoseTranscoderVODDestinationIndex vodDestinationIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
				vodDestinationIndex.setTranscoderVODDestination(vodDest);
				
				int bitrate = 0;
				// Pass-through audio takes the session's audio bitrate and needs codec info;
				// transcoded audio needs a positive bitrate and codec id 10. If a check fails, the
				// whole destination is skipped, not only its audio.
				if (audio != null && !audio.isDisable())
				{
					if (audio.isPassThrough())
					{
						if (sessionAudioBitrate <= 0 || audioInfo == null)
							continue;
						bitrate += sessionAudioBitrate; 
						vodDestinationIndex.isAudio = true;
					}
					else
					{
						if (audio.getBitrate() <= 0 || audio.getCodec() != 10)
							continue;
						bitrate += audio.getBitrate(); 
						vodDestinationIndex.isAudio = true;
						vodDestinationIndex.isAudioTranscode = true;
					}
				}

				// Video is ignored for audio-only destinations; a failed video check skips the
				// destination even if its audio was accepted.
				if (video != null && !video.isDisable() && !vodDest.isAudioOnly())
				{
					if (video.isPassThrough())
					{
						if (sessionVideoBitrate <= 0 || videoInfo == null)
							continue;
						bitrate += sessionVideoBitrate;
						vodDestinationIndex.isVideo = true;
						
						// The pass-through frame size is copied only when both display dimensions
						// are positive.
						if (videoInfo.getDisplayWidth() > 0 && videoInfo.getDisplayHeight() > 0)
						{
							vodDestinationIndex.width = videoInfo.getDisplayWidth();
							vodDestinationIndex.height = videoInfo.getDisplayHeight();
						}
					}
					else
					{
						if (video.getBitrate() <= 0 || video.getCodec() != 7)
							continue;
						bitrate += video.getBitrate();
						vodDestinationIndex.isVideo = true;
						vodDestinationIndex.isVideoTranscode = true;
						vodDestinationIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(video.getProfile()));

						// The frame rate comes from the source codec info and falls back to the
						// live transcoder's source frame rate when it is missing or not positive.
						// It is then divided by the skip frame count, so 30 fps with a count of 2
						// gives 15.
						vodDestinationIndex.frameRate = videoInfo == null ? 0.0 : videoInfo.getFrameRate();
						if (vodDestinationIndex.frameRate <= 0.0)
							vodDestinationIndex.frameRate = ((LiveStreamTranscoder)vodSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();

						int skipRate = video.getSkipFrameCount();
						if (skipRate > 0)
							vodDestinationIndex.frameRate /= (double)skipRate;

						TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(video.getProfile()));
						// Transcoded frames default to 640x360 unless the frame-size holder
						// reports a positive actual width and height.
						vodDestinationIndex.width = 640;
						vodDestinationIndex.height = 360;

						TranscoderVideoFrameSizeHolder frameSizeHolder = vodDest.getVideoFrameSizeHolder();
						if (frameSizeHolder != null && frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
						{
							vodDestinationIndex.width = (int)frameSizeHolder.getActualWidth();
							vodDestinationIndex.height = (int)frameSizeHolder.getActualHeight();
						}

						// The level is estimated from the final size, the frame rate and the video
						// bitrate alone, without the audio share.
						vodDestinationIndex.level = H264Utils.estimateLevel(vodDestinationIndex.width, vodDestinationIndex.height, vodDestinationIndex.frameRate, video.getBitrate());
					}
				}
				
				// A destination that ends with neither usable audio nor video has a total of 0 and
				// is dropped.
				if (bitrate <= 0)
					continue;
			
				// Keeps the largest frame by pixel area, and on a tie the earlier one stays:
				// 1280x720 (921600) replaces 640x360 (230400).
				if (vodDestinationIndex.width * vodDestinationIndex.height > transcoderVODIndex.maxWidth * transcoderVODIndex.maxHeight)
				{
					transcoderVODIndex.maxWidth = vodDestinationIndex.width;
					transcoderVODIndex.maxHeight = vodDestinationIndex.height;
				}
				
				// Bitrate keys must be unique: if 800000 is already taken, 800001 is tried next,
				// and so on. The adjusted value is the one stored in the entry, the output order
				// and the map.
				while(vodDestMap.containsKey(bitrate+""))
					bitrate++;
				
				vodDestinationIndex.setBitrate(bitrate);
				
				vodDestListOutputOrder.add(bitrate+"");
				vodDestMap.put(bitrate+"", vodDestinationIndex);
			}
		}
	}	
}
