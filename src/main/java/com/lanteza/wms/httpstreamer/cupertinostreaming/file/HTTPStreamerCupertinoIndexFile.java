/*
 * Builds and serves the HLS segments of one stored media file. init gives the file a disconnected
 * stream, and open finds, opens and keeps the media reader. indexFile has that reader index the
 * file into this object, then attaches key info to each index item. fillChunk writes one segment
 * through the reader, encrypting it when its item has key info, and close releases the reader.
 * mediaReaderLock guards the reader across these calls, so a close waits for a running index or
 * fill to finish.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * The HLS index of one media file: a media reader of the vhost's list under the file's extension plus
 * "cupertino" (an IMediaReaderCupertino) cuts it into segments, each with the key of the stream's key file.
 */
public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	public static final String READER_SUFFIX = "cupertino";

	private IMediaReaderCupertino mediaReader = null;
	private Object mediaReaderLock = new Object();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String mediaPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		super.init(appContext, httpStreamerSession, mediaPath, streamExt, streamName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
		// The reader is given a disconnected stream named after the file and linked to this
		// session.
		stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
	}

	@Override
	public void open()
	{
		// Any reader left from an earlier open is closed first, so repeating open does not leave
		// one open.
		close();
		String readerName = streamExt + READER_SUFFIX;
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), readerName);
		// With no reader registered under the extension plus "cupertino" (e.g. "mp4cupertino"),
		// mediaReader stays null and indexFile later throws.
		if (reader == null)
			return;
		String basePath = appInstance.getStreamStoragePath();
		reader.init(appInstance, stream, readerName, basePath, streamName);
		reader.open(basePath, streamName);
		// A reader of any other kind is closed at once and not kept.
		if (reader instanceof IMediaReaderCupertino)
		{
			synchronized(mediaReaderLock)
			{
				mediaReader = (IMediaReaderCupertino)reader;
			}
		}
		else
		{
			reader.close();
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error("HTTPStreamerCupertinoIndexFile.open: not an HLS media reader: " + readerName);
		}
	}

	@Override
	public void close()
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				((IMediaReader)mediaReader).close();
			mediaReader = null;
		}
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		init();
		synchronized(mediaReaderLock)
		{
			// Indexing needs a successful open; without one this throws IllegalStateException.
			if (mediaReader == null || !((IMediaReader)mediaReader).isOpen())
				throw new IllegalStateException("no HLS media reader open for " + streamName);
			mediaReader.indexFile(this);
		}
		// The stream's key info is looked up once per file, after indexing; each item then gets
		// its own.
		encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		if (encInfo != null)
			encInfo.setEncMethodIfNotSet();
		if (httpSession instanceof HTTPStreamerSessionCupertino)
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo == null ? new CupertinoEncInfo() : encInfo.clone(), -1, 1);
		encryptItems(items, httpSession);
		encryptItems(itemKeyFrames, httpSession);
		// encKeyFrameInfo is set to the file-level key info only after both item lists are done.
		encKeyFrameInfo = encInfo;
	}

	/** Each item takes the key of the one before it (the first the stream's); a module may change it chunk by chunk (chunks counted from 1). */
	private void encryptItems(java.util.List<IHTTPStreamerCupertinoIndexItem> list, IHTTPStreamerSession httpSession)
	{
		CupertinoEncInfo lastEncInfo = encInfo;
		for (IHTTPStreamerCupertinoIndexItem item : list)
		{
			// Each item starts from a clone of the key handed on from the previous item. A module
			// change made for one chunk therefore carries on to later chunks until it is changed
			// again.
			CupertinoEncInfo itemEncInfo = lastEncInfo == null ? new CupertinoEncInfo() : lastEncInfo.clone();
			if (httpSession instanceof HTTPStreamerSessionCupertino)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, itemEncInfo, item.getIndex() + 1, 2);
			// An item whose key info is not valid gets none set and does not change the key handed
			// on.
			if (itemEncInfo.isValid())
			{
				itemEncInfo.setEncMethodIfNotSet();
				// Only a differing key replaces the last one, so a run of equal keys shares one
				// object. Example: with stream key K and a module that changes chunk 3 to K2,
				// chunks 1 and 2 get K, and chunks 3 and 4 get the same K2 object.
				if (!itemEncInfo.equals(lastEncInfo))
					lastEncInfo = itemEncInfo;
				item.setEncInfo(lastEncInfo);
			}
		}
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, boolean audioOnly)
	{
		// appContext must be an HTTPStreamerApplicationContextCupertinoStreamer, or this cast
		// throws ClassCastException.
		HTTPStreamerApplicationContextCupertinoStreamer context = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		ICupertinoEncryptor encryptor = null;
		CupertinoEncInfo itemEncInfo = item.getEncInfo();
		// Items without key info are filled with no encryptor.
		if (itemEncInfo != null)
		{
			// a module fetches the chunk's key before it is used
			if (httpStreamerSession instanceof HTTPStreamerSessionCupertino)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, itemEncInfo, item.getIndex() + 1, 3);
			try
			{
				encryptor = CupertinoEncryptorFactory.createEncryptor(itemEncInfo);
				// The encryptor is set up with the chunk's playlist index.
				encryptor.init(itemEncInfo, chunk.getChunkIndexForPlaylist());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error("HTTPStreamerCupertinoIndexFile.fillChunk: " + streamName, e);
				// A key or encryptor failure marks the chunk as not filled and returns before the
				// VOD listeners hear of any fill.
				chunk.setFillSuccessful(false);
				return;
			}
		}
		context.notifyVODListenerOnFillChunkStart(this, item, chunk, rendition);
		synchronized(mediaReaderLock)
		{
			// If close ran after indexing, the chunk is marked as not filled; the listeners still
			// get both the start and the end call.
			if (mediaReader == null)
				chunk.setFillSuccessful(false);
			else
				mediaReader.fillChunk(context, this, item, chunk, rendition, bitrate, getID3FramesHeader(), null, encryptor, false);
		}
		context.notifyVODListenerOnFillChunkEnd(this, item, chunk, rendition);
	}
}
