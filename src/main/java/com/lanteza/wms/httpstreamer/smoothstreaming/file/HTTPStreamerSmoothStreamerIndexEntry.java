/*
 * Models one stream file of a Smooth Streaming index: its audio/video flags, bitrates, media and
 * codec info, fragment maps, play window and transcode setting. open() builds a per-entry stream
 * bound to the session, looks up a media reader by the file extension and keeps it only if it
 * implements IMediaReaderSmoothStreamer. That reader is configured, opened and handed this entry
 * before it is published. The fragment getters read through the published reader and return null
 * once close() has cleared it. Both reader references are only swapped under mediaReaderLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	/**
	 * Both fragment maps are null until a setter assigns them; nothing here builds them.
	 */
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader so that open, close, isOpen and the fragment getters see
	 * both references change together.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Returns false whenever this entry's name or extension is null; otherwise both must match.
	 * The argument is dereferenced, so it must not be null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;

		if (streamExt == null)
			return false;
		
		return streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * @return True if this is a video track
	 */
	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	/**
	 * @return True if this is an audio track
	 */
	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	/**
	 * @return Sorted map of video frag entries
	 */
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	/**
	 * @return Sorted map of audio frag entries
	 */
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * The base reader's own close errors are swallowed, and both references are still cleared.
	 * After this, isOpen is false and the fragment getters return null.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{
					}
				}

				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.indexOf("", -35 - -51), e);
		}
	}

	/**
	 * Tests only mediaReader. open sets it just when the looked-up reader is a smooth reader, so a
	 * reader of another type never counts as open.
	 */
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			return mediaReader != null;
		}
	}
	
	/**
	 * Any exception is logged and not rethrown. If it is thrown before the closed check at the
	 * end, the video and audio flags keep their values.
	 */
	public void open(IHTTPStreamerSession session, IApplicationInstance appInstance, int smoothMajor, int smoothMinor)
	{
		try
		{
			String entrySrcName = getStreamName();
			String entrySrcExt = getStreamExt();
			MediaStreamMap streamMap = appInstance.getStreams();

			// A fresh stream object is made on every open and tied to the application's stream
			// map, this entry's name and extension, and the session, so the reader is initialized
			// against it.
			stream = new MediaStreamDisconnected();
			stream.init(streamMap, 0, new WMSProperties());
			stream.setName(entrySrcName, null, entrySrcExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(session);

			// The reader lookup key is the extension plus a fixed suffix. The factory searches the
			// virtual host's reader list with it.
			String mediaReaderName = streamExt + JSON.indexOf("", 25 + 93);
			IMediaReader baseMediaReader = null;
			IMediaReaderSmoothStreamer smoothMediaReader = null;

			baseMediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);
			// The instanceof test already fails for null. Any other reader type is neither
			// configured nor stored, so the entry ends up closed.
			if (baseMediaReader != null && baseMediaReader instanceof IMediaReaderSmoothStreamer)
			{
				String storageDir = appInstance.getStreamStoragePath();
				smoothMediaReader = (IMediaReaderSmoothStreamer) baseMediaReader;
				smoothMediaReader.setSmoothVideo(isVideo);
				smoothMediaReader.setSmoothAudio(isAudio);
				smoothMediaReader.setSmoothStreamingMediaMajorVersion(smoothMajor);
				smoothMediaReader.setSmoothStreamingMediaMinorVersion(smoothMinor);
				smoothMediaReader.setHttpStreamerSession(session);
				smoothMediaReader.init(appInstance, stream, mediaReaderName, storageDir, entrySrcName);
				smoothMediaReader.open(storageDir, entrySrcName);
				
				// The transcoder block reads the bitrate and codec fields after the reader has
				// received this entry. A bitrate of 0 leaves that track's source info unset on the
				// transcoder session.
				smoothMediaReader.indexEntry(this);				
				
				TranscoderVODSession transSession = session.getTranscoderVODSession();
				if(transSession != null)
				{
					if(entryBitrateAudio>0)
						transSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
					
					if(entryBitrateVideo>0)
						transSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
				}
				
				// The references are published only after the reader has been opened and has
				// indexed the entry. Concurrent fragment calls therefore either see no reader or a
				// ready one.
				synchronized (mediaReaderLock)
				{
					this.baseReader = baseMediaReader;
					this.mediaReader = smoothMediaReader;
				}
			}
	
			// This is read under the lock because close may run at the same time. With no reader
			// held, both track flags are cleared, so the entry claims neither audio nor video.
			boolean entryIsClosed = false;
			synchronized(mediaReaderLock)
			{
				entryIsClosed = mediaReader == null;
			}
			
			if(entryIsClosed)
			{
				setVideo(false);
				setAudio(false);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.indexOf("", -11 + 118), e);
		}
	}
	
	/**
	 * Keeps only the first fragment, and only if it is longer than 8 bytes. The kept fragment uses
	 * the same buffer and offset, with its length set to the int BufferUtils reads at that offset.
	 * Example: a 1000-byte first fragment whose leading int is 24 gives a list holding one 24-byte
	 * fragment. An empty input, or a first fragment of 8 bytes or less, gives an empty list.
	 */
	private final PacketFragmentList stripFragmentHeader(PacketFragmentList fragmentList)
	{
		PacketFragmentList stripFragmentList = new PacketFragmentList();
		List<IPacketFragment> fragments = fragmentList.getFragments();
		if (fragments.size() > 0)
		{
			IPacketFragment frag = fragments.get(0);
			if (frag.getLen() > 8)
				stripFragmentList.addPacketFragment(new PacketFragment(frag.getBuffer(), frag.getOffset(), BufferUtils.byteArrayToInt(frag.getBuffer(), frag.getOffset())));
		}

		return stripFragmentList;
	}

	/**
	 * The reader is called under the lock and returns null when the entry is closed. Stripping
	 * happens after the lock is released and replaces the returned object's fragmentList in place.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long index, int track, boolean doStripFragmentHeader)
	{
		SmoothStreamerFileFragmentList fragmentList = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getAudioFragment(this, index, track);
		}

		if (fragmentList != null && doStripFragmentHeader)
			fragmentList.fragmentList = stripFragmentHeader(fragmentList.fragmentList);

		return fragmentList;
	}

	/**
	 * Same flow as getAudioFragment, but asks the reader for a video fragment.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long index, int track, boolean doStripFragmentHeader)
	{
		SmoothStreamerFileFragmentList fragmentList = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getVideoFragment(this, index, track);
		}

		if (fragmentList != null && doStripFragmentHeader)
			fragmentList.fragmentList = stripFragmentHeader(fragmentList.fragmentList);

		return fragmentList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only need to test for null.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;

		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}
	
	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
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
}
