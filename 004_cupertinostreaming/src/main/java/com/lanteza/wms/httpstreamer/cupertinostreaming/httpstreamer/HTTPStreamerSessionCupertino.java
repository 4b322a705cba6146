package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/** An HLS player's session: the VOD indexes it has opened and the position it has played to. */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : indexList)
			index.close();
		super.shutdown();
	}

	/** The index of a VOD source, made and indexed on first use: a playlist (SMIL) source or a media file. */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpSession, String mediaPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNgrp)
	{
		String key = streamExt + ":" + streamName + ":" + playStart + ":" + playDuration + ":" + playSeek + ":" + vodTranscodeNgrp;
		synchronized(indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(key);
			if (index != null && httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				indexes.remove(key);
				index = null;
			}
			if (index == null)
			{
				try
				{
					if (context.getAppInstance().getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					index.init(context, httpSession, mediaPath, streamExt, streamName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNgrp);
					index.open();
					index.indexFile(httpSession);
					indexes.put(key, index);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.getIndex: " + streamName, e);
					if (index != null)
						index.close();
					index = null;
				}
			}
			return index;
		}
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized(super.lock)
		{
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
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				setStreamPosition(chunk.getStartTimecode());
			lastChunkIndex = chunkIndex;
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
