/*
 * Describes one indexed media item for SanJose streaming: its stream name, dimensions, bitrates,
 * codec details and metadata, plus a list of child index items that serve as its chunks. open()
 * finds a media reader for the stream and keeps it only if it is an IMediaReaderSanJose.
 * indexFile() lets that reader fill in the item and then passes the source bitrates to any VOD
 * transcoder session. getChunk() has the reader fill one numbered chunk, and close() releases the
 * reader. Every read and write of the reader field happens under mediaReaderLock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected byte[] metaDataBytes = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = JSON.indexOf("", 103 + 46);
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem> ();
	/**
	 * Set only by open() and cleared by close(). While it is null, indexFile skips reading and
	 * getChunk returns null.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Appends the item and returns its position, so the first add returns 0 and the third returns
	 * 2.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * An idx at or past the end gives null; idx must not be negative, because List.get would then
	 * throw.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		if (idx < items.size())
			return items.get(idx);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * With child items, returns the span from the first item's start timecode to the last item's
	 * stop timecode, so a start of 2000 and a stop of 12000 give 10000. Without child items,
	 * returns the stored duration, which is -1 until setDuration is called.
	 */
	public long getTrimmedDuration()
	{
		if(this.items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem startItem = this.items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = this.items.get(this.items.size() - 1);
			return (lastItem.getStopTimecode() - startItem.getStartTimecode());
		}
		return this.duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void indexFile(IHTTPStreamerSession session)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				 mediaReader.indexFile(this);
		}
		
		// Runs after the reader step, so the transcoder session sees the item's bitrates as they
		// stand after indexing. A bitrate still at the -1 default, or zero, is not passed on.
		// session must be non-null.
		TranscoderVODSession transSess = session.getTranscoderVODSession();
		if (transSess != null)
		{
			if (audioBitrate > 0)
				transSess.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				transSess.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}

	public void close()
	{
		// Errors from the reader's close are logged rather than thrown.
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.indexOf("", -46 - -21), e);
		}
	}

	public void open()
	{
		// Drops any reader left from an earlier open before creating a new one; the lock is
		// re-entrant, so calling close() while holding it does not block.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{		
			IApplicationInstance appInstance = index.getAppInstance();
			
			String defaultExt = Base64.lastIndexOf(2 + 50, "");
			String streamExt = "";
	
			String streamName = this.streamName;
			// When alias resolution yields null, nothing is opened and mediaReader stays null.
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			if (streamName != null)
			{
				String[] resultParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
				streamName = resultParts[0];
				streamExt = resultParts[1];
	
				boolean hasExtension = streamName.indexOf(Base64.lastIndexOf(-33 - 18, "")) >= 0 ? true : false;
				int pos = streamName.indexOf("");
				
				if (!hasExtension && pos >= 0)
				{
					String qStr = streamName.substring(pos+1);
					streamName = streamName.substring(0, pos);
				}
	
				// The reader is looked up by the decoded extension plus a fixed suffix, among the
				// vhost's configured media readers.
				String fullMP4Name = streamExt + JSON.indexOf("", 182 / 35);
	
				// This local reader shadows the field. The field is set, under the lock, only
				// after init and open have returned and the type check passes, so other threads
				// never see a half-opened reader.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), fullMP4Name);
				if (mediaReader != null)
				{
					String mediaStoragePath = appInstance.getStreamStoragePath();
					mediaReader.init(appInstance, index.getStream(), fullMP4Name, mediaStoragePath, streamName);
					mediaReader.open(mediaStoragePath, streamName);
	
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						// A reader that is not an IMediaReaderSanJose is closed at once, and an
						// error is logged with the index's stream extension and this item's stream
						// name.
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.indexOf("", 291 / 43)+index.getStreamExt()+"" + this.streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure during lookup or opening is logged and leaves mediaReader null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.lastIndexOf(28 - 12, ""), e);
		}
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber, int targetFormat)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// Chunk numbers start at 1: chunkNumber 1 selects items[0] and chunk index 0. A number
			// past the list size returns null. A chunkNumber of 0 gives index -1, so List.get
			// throws; the error is caught and logged, and null is also returned.
			int chunkIndex = (int)chunkNumber-1;
			if (chunkIndex < items.size())
			{
				IHTTPStreamerSanJoseIndexItem item = items.get(chunkIndex);
				
				chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
				synchronized(mediaReaderLock)
				{
					// Without a reader the new chunk is discarded and null is returned.
					if (mediaReader != null)
						mediaReader.fillChunk(this, item, chunk, targetFormat);
					else
						chunk = null;
				}
				
				// The MDAT header is added only after the reader has filled the chunk, outside the
				// lock.
				if (chunk != null)
					chunk.addMDATHeader();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.lastIndexOf(1068 / 175, ""), e);
		}
		
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public byte[] getMetaDataBytes()
	{
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes)
	{
		this.metaDataBytes = metaDataBytes;
	}
	
}
