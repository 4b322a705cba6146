/*
 * Builds and serves a Smooth Streaming on-demand index for one stream. It holds video and audio
 * track entries keyed by bitrate, opens them, renders the client manifest text and hands out
 * fragments on request. The calls must come in this order: init first, since it sets the session,
 * the application instance and the manifest version that each entry's open receives. Entries are
 * added next, then indexFile runs before getPlaylistStr or getFragment, because indexFile rekeys
 * both maps and picks the primary entries. A PlayReady key, when complete, gives one encryptor per
 * media type. Fragment reads are serialized on fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * Default for encryptionRandomIV; while it is true, init computes no fixed IV bytes and
	 * encryptionIVBytes stays null.
	 */
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = true;

	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Before indexFile the keys are whatever the subclass registered. Afterwards they are the
	 * measured or SMIL bitrate strings chosen there, which are what getFragment looks up through
	 * String.valueOf(bitrate).
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * HashMap keeps no order, so this list holds the video keys in registration order. It decides
	 * primaryVideo and the quality-level order of the manifest when no transcoding session exists.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Keys of the entries whose fragments, durations and media info drive the manifest. Each
	 * starts as the first key registered and is chosen again inside indexFile.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	protected String contextStr = "";
	/**
	 * Defaults give version 2.1, which init may override from properties. The major number is
	 * passed to each entry's open and selects the layout used when it is 2 or higher.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Both encryptors stay null unless init obtains a PlayReady key whose isComplete() is true.
	 */
	protected PlayReadyEncryptor playReadyEncryptorAudio= null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * init stores the play window, but the manifest's query parts and window durations read each
	 * entry's own getters instead.
	 */
	protected long playStart	= 0;
	protected long playDuration	= -1;
	protected long playSeek	= 0;
	protected String vodTranscodeNGRP = null;
	/**
	 * Stays -1 until setIndexVideoStartTimecode is called; this class only stores and returns it.
	 */
	protected long indexVideoStartTimecode = -1;

	/**
	 * Serializes getFragment, so resetting the IV and reading the fragment happen together for
	 * each request.
	 */
	protected Object fragLock = new Object();
	/**
	 * This class only reads the flag through isReloadMediaList, so it stays false unless a
	 * subclass sets it.
	 */
	protected boolean reloadMediaList = false;
	
	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	/**
	 * Secret mixed into the MD5 input that builds the fixed IV; a context property can replace it.
	 */
	protected String encryptionIVHashSecret = Base64.lastIndexOf(30 + 17, "");
	/**
	 * Null in random-IV mode, which also makes setPlayReadyKeyInfoIV do nothing.
	 */
	protected byte[] encryptionIVBytes = null;

	@Override
	public List<String> getStreamNames()
	{
		// Builds a new one-element list on each call, so a caller may change it freely; the
		// element is null before init.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
	
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		// appContext must be non-null here, because its application instance and properties are
		// read at once.
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;

		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		WMSProperties app_configMap = appContext.getProperties();
		WMSProperties inst_configMap = appInstance.getProperties();

		// Context properties are read first and instance properties second. An instance value
		// therefore overrides the context value, which in turn overrides the defaults of 2 and 1.
		this.smoothStreamingMediaMajorVersion = app_configMap.getPropertyInt(Base64.lastIndexOf(63 - -5, ""), this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = app_configMap.getPropertyInt(Base64.lastIndexOf(621 / 101, ""), this.smoothStreamingMediaMinorVersion);

		this.smoothStreamingMediaMajorVersion = inst_configMap.getPropertyInt(Base64.lastIndexOf(51 * 49, ""), this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = inst_configMap.getPropertyInt(Base64.lastIndexOf(-54 - 56, ""), this.smoothStreamingMediaMinorVersion);

		// The IV mode and the hash secret come only from the context properties, never from the
		// instance.
		this.encryptionRandomIV = app_configMap.getPropertyBoolean(Base64.lastIndexOf(473 / 108, ""), this.encryptionRandomIV);
		this.encryptionIVHashSecret = app_configMap.getPropertyStr(JSON.indexOf("", 7 + 26), this.encryptionIVHashSecret);

		// Only used to label the PlayReady log line written in setPlayReadyKeyInfo.
		this.contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		// If no encryption info exists for the stream, an empty key info is created so the module
		// callback still gets an object. The callback receives the session cast to
		// HTTPStreamerSessionSmoothStreamer, so a session of another type throws
		// ClassCastException here.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);
		// A key that is still incomplete after the callback turns encryption off: null reaches
		// setPlayReadyKeyInfo and no encryptors are made.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;

		// An MD5 digest is 16 bytes and only the first 8 are kept. The same secret, stream name
		// and instance context string therefore always yield the same IV.
		if (!encryptionRandomIV)
		{
			encryptionIVBytes = new byte[8];
			byte[] hashBytes = MD5DigestUtils.generateHashBytes(encryptionIVHashSecret + "" + streamName + "" + appContext.getAppInstance().getContextStr()); 
			System.arraycopy(hashBytes, 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}
		
		// Runs even when the key info is null, which stores null and leaves both encryptors null.
		this.setPlayReadyKeyInfo(playReadyKeyInfo, this.encryptionIVBytes);
	}
	
	/**
	 * Audio and video get separate encryptor objects initialized with the same key and the same IV
	 * bytes, so the two media types never share one encryptor. The IV bytes are null in random-IV
	 * mode.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, byte[] playReadyKeyInfoIVBytes)
	{
		this.playReadyKeyInfo  = playReadyKeyInfo;
		if (this.playReadyKeyInfo != null)
		{
			this.playReadyEncryptorAudio = new PlayReadyEncryptor();
			this.playReadyEncryptorAudio.init(this.playReadyKeyInfo, playReadyKeyInfoIVBytes);
			this.playReadyEncryptorVideo = new PlayReadyEncryptor();
			this.playReadyEncryptorVideo.init(this.playReadyKeyInfo, playReadyKeyInfoIVBytes);   
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(JSON.indexOf("", 61 * 17) + contextStr + Base64.lastIndexOf(50 - 43, "") 
					+ PlayReadyUtils.algorithmIdToString(this.playReadyKeyInfo.getAlgorithmId()) + JSON.indexOf("", 759 / 160) + this.playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * getFragment calls this under fragLock before every fragment. In fixed-IV mode each fragment
	 * therefore starts from the same IV; in random-IV mode it has no effect.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if (encryptionIVBytes != null)
		{
			if (playReadyEncryptorAudio != null)
				playReadyEncryptorAudio.setIV(encryptionIVBytes);
			if (playReadyEncryptorVideo != null)
				playReadyEncryptorVideo.setIV(encryptionIVBytes);
		}
	}

	/**
	 * The entry is linked back to this index and flagged as video, and the first key ever added
	 * becomes primaryVideo. Adding a key that already exists replaces the mapped entry.
	 */
	protected void addVideoEntry(String vBitrate,HTTPStreamerSmoothStreamerIndexEntry videoEntry)
	{
		videoEntries.put(vBitrate, videoEntry);
		videoEntry.setStreamerIndex(this);
		videoEntry.setVideo(true);
		videoOrder.add(vBitrate);
		if (primaryVideo== null)
			primaryVideo = vBitrate;
	}

	/**
	 * Audio keeps no order list. The first key added becomes primaryAudio, and indexFile keeps
	 * only that entry.
	 */
	protected void addAudioEntry(String aBitrate,HTTPStreamerSmoothStreamerIndexEntry audioEntry)
	{
		audioEntries.put(aBitrate, audioEntry);
		audioEntry.setStreamerIndex(this);
		audioEntry.setAudio(true);
		if (primaryAudio== null)
			primaryAudio = aBitrate;
	}

	@Override
	public void indexFile()
	{
		int audioEntriesSize = audioEntries.size();
		int videoEntriesSize = videoEntries.size();
		
		// With nothing registered, the maps and primary keys are left untouched.
		if (audioEntriesSize == 0 && videoEntriesSize == 0)
			return;
		
		// The primary audio entry is captured now because primaryAudio is reset later, before the
		// audio map is rebuilt.
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		if (primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);

		// Every video entry is opened. Entries that no longer report isVideo() are collected and
		// removed after the loop, because removing through the map while iterating its keySet
		// would throw ConcurrentModificationException.
		List<String> removeList = new ArrayList<String>();
		for(String key :videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
				removeList.add(key);
		}

		if(removeList.size() > 0)
		{
			for(String key : removeList)
				videoEntries.remove(key);
			// The primary becomes the first key in videoOrder that survived, or null if none did.
			primaryVideo = null;
			for(String key : videoOrder)
			{
				if(videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}

		HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
		boolean isSmoothStreamingUseSMILBitrates  = appContextSmoothStreamer.isSmoothStreamingUseSMILBitrates();

		// Only the primary audio entry is opened and kept; every other audio entry is dropped. If
		// it is not audio after opening, or its measured bitrate is not positive, audioEntries
		// ends up empty and primaryAudio null.
		if (audioEntry != null)
		{
			Map<String,HTTPStreamerSmoothStreamerIndexEntry> tmpAudioEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();

			primaryAudio = null;
			
			indexEntry(audioEntry);					
			if (audioEntry.isAudio())
			{
				int actualBitRate = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if (actualBitRate > 0)
				{
					// The key is the measured bitrate unless SMIL bitrates are enabled and the
					// entry has an SMIL value: its entry bitrate if positive, otherwise its
					// playlist bitrate. For example, measured 128000, entry bitrate 0 and playlist
					// "96000" give "96000" with the flag on and "128000" with it off.
					String bitrate = actualBitRate+"";
					String smilBitrate = null;
					if (audioEntry.getEntryBitrateAudio() > 0)
						smilBitrate = audioEntry.getEntryBitrateAudio()+"";
					else if(audioEntry.getPlaylistBitrate() != null)
						smilBitrate = audioEntry.getPlaylistBitrate();
					if(isSmoothStreamingUseSMILBitrates && smilBitrate != null)
						bitrate = smilBitrate;
					tmpAudioEntries.put(bitrate, audioEntry);
					if (primaryAudio == null)
						primaryAudio = bitrate;
				}
			}
			audioEntries = tmpAudioEntries;
		}

		// The video map is rebuilt in videoOrder order. Keys removed above and entries whose
		// measured bitrate is not positive are skipped. For example, an entry registered as "hi"
		// that measures 1500000 with entry bitrate 1400000 is keyed "1400000" when SMIL bitrates
		// are on. An entry with the same key as an earlier one replaces it in the map.
		Map<String,HTTPStreamerSmoothStreamerIndexEntry> tmpVideoEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> tmpVideoOrder = new ArrayList<String>();

		primaryVideo = null;
		
		for(String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			if (videoEntry == null)
				continue;

			int actualBitRate = videoEntry.getMediaInfoVideo().getVideoBitrate();
			if (actualBitRate <= 0)
				continue;

			String bitrate = actualBitRate+"";
			String smilBitrate = null;
			if (videoEntry.getEntryBitrateVideo() > 0)
				smilBitrate = videoEntry.getEntryBitrateVideo()+"";
			else if(videoEntry.getPlaylistBitrate() != null)
				smilBitrate = videoEntry.getPlaylistBitrate();
			if(isSmoothStreamingUseSMILBitrates && smilBitrate != null)
				bitrate = smilBitrate;
			
			tmpVideoEntries.put(bitrate, videoEntry);
			tmpVideoOrder.add(bitrate);
			if (primaryVideo == null)
				primaryVideo = bitrate;
		}
		
		videoEntries = tmpVideoEntries;
		videoOrder = tmpVideoOrder;
		
		// Indexes are assigned only after rekeying, so they refer to the final maps.
		this.assignEntryIndexes();
	}
	
	/**
	 * Numbers the entries of each map from 0 in HashMap iteration order, which need not match
	 * videoOrder. Audio numbering restarts at 0.
	 */
	private final void assignEntryIndexes()
	{
		int idx = 0;
		for(String key :videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			videoEntry.setIndex(idx++);
		}
		
		idx = 0;
		for(String key :audioEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry audioEntry = audioEntries.get(key);
			audioEntry.setIndex(idx++);
		}
	}

	/**
	 * indexFile ignores the return value and checks isVideo() or isAudio() on the entry instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}
	
	/**
	 * An entry that sits in both maps appears once, by the entries' equals and hashCode.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> all = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();

		all.addAll(videoEntries.values());
		all.addAll(audioEntries.values());

		return all;
	}

	@Override
	public void close()
	{
		// Each entry is closed and any exception is swallowed, so one failure does not stop the
		// rest. Only the temporary set is cleared; both maps keep their entries.
		Set<HTTPStreamerSmoothStreamerIndexEntry> all = getAllEntries();

		Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = all.iterator();	
		while (it.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = it.next();
			try	{ entry.close(); }
			catch(Exception e) {}
		}
		all.clear();		
	}

	/**
	 * Does nothing; all opening happens in indexFile through indexEntry.
	 */
	@Override
	public void open()
	{
	}

	/**
	 * Constructs the Manifest file string
	 * @return	playlistStr
	 */
	@Override
	public String getPlaylistStr()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.indexOf("", -35 - 11));

		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		// The transcoder index is fetched only when a VOD transcoding session exists. It is used
		// later for the maximum video dimensions.
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = null;
		if (transcoderVODSession != null)
		{
			transcoderVODIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		}
		
		long duration = 0;
		long videoDuration = 0;
		long audioDuration = 0;

		if (videoEntries.size()> 0)
		{
			// Relies on indexFile having set primaryVideo to a key that is still in the map.
			videoEntry = videoEntries.get(primaryVideo);
			if(videoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
				// Media info from the source is dropped when the entry decrypts PlayReady content.
				if(videoEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			mediaInfoVideo = videoEntry.getMediaInfoVideo();
			videoDuration = mediaInfoVideo.getVideoTrackDuration();

			// With a play window, the duration is the span of the kept fragments. For example, a
			// first timecode of 20000000 and a last endTimecode of 80000000 give 60000000. A
			// negative endTimecode falls back to the track duration minus the first timecode.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if(videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag fragFirst = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag fragLast = videoFrags.get(videoFrags.lastKey());
					videoDuration = ((fragLast.endTimecode < 0)?videoDuration:fragLast.endTimecode) - fragFirst.timecode;
				}
			}

			if(videoDuration > duration)
				duration = videoDuration;
		}
		
		if (audioEntries.size()> 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			// Audio is examined after video. Its non-null PlayReady info therefore replaces the
			// video's, and its decrypt flag clears the result even if video had set it.
			if(audioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
				if(audioEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			mediaInfoAudio = audioEntry.getMediaInfoAudio();
			audioDuration = mediaInfoAudio.getAudioTrackDuration();

			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if(audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag fragFirst = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag fragLast = audioFrags.get(audioFrags.lastKey());
					audioDuration = (fragLast.endTimecode < 0?audioDuration:fragLast.endTimecode) - fragFirst.timecode;
				}
			}

			// The manifest duration is the larger of the primary video and primary audio
			// durations, or 0 if neither map has entries.
			if(audioDuration > duration)
				duration = audioDuration;
		}

		buff.append(Base64.lastIndexOf(31 + 105, "") + smoothStreamingMediaMajorVersion + Base64.lastIndexOf(79 + 72, "") + smoothStreamingMediaMinorVersion + Base64.lastIndexOf(594 / 140, "") + duration+JSON.indexOf("", -57 - -61)+"\n");

		
		if (audioEntry != null)
		{
			// Each positive play start, play duration and play seek, and a non-null NGRP value, is
			// appended as a fixed label plus its value, with separators only between parts. A
			// non-empty result gets one prefix, an empty one a different fixed text. A play start
			// of 5000 alone gives a single part with no separator.
			String query = "";

			long checkPlayStart = audioEntry.getPlayStart();
			long checkPlayDuration = audioEntry.getPlayDuration();
			long checkPlaySeek = audioEntry.getPlaySeek();
			String checkVODTranscodeNGRP = audioEntry.getVODTranscodeNGRP();

			if (checkPlayStart > 0)
			{
				if (query.length() > 0)
					query += JSON.indexOf("", -10 - 37);
				query += JSON.indexOf("", 29 * 45) + checkPlayStart;
			}

			if (checkPlayDuration > 0)
			{
				if (query.length() > 0)
					query += JSON.indexOf("", 85 + 117);
				query += Base64.lastIndexOf(83 + 15, "") + checkPlayDuration;
			}
			
			if (checkPlaySeek > 0)
			{
				if (query.length() > 0)
					query += JSON.indexOf("", 53 * 21);
				query += Base64.lastIndexOf(662 / 120, "") + checkPlaySeek;
			}
			
			if (checkVODTranscodeNGRP != null)
			{
				if (query.length() > 0)
					query += JSON.indexOf("", 192 / 58);
				query += JSON.indexOf("", 11 * 19) + checkVODTranscodeNGRP;
			}
			
			if (query.length() > 0)
				query =  Base64.lastIndexOf(3 + 31, "") + query;
			else
				query =  JSON.indexOf("", -18 - -44);

			// The version 2 layout carries the primary audio's fragment count and the number of
			// audio quality levels; the older layout carries only the count.
			if (smoothStreamingMediaMajorVersion >= 2)
				buff.append(Base64.lastIndexOf(-16 - 30, "") + audioEntry.getAudioFrags().size()
						+ Base64.lastIndexOf(-49 - 49, "") +(audioEntries.size())
						+ JSON.indexOf("", 79 + 92) + Base64.lastIndexOf(209 / 53, "") + Base64.lastIndexOf(279 / 64, "") + query
						+ JSON.indexOf("", 125 + 19) + "\n");
			else
				buff.append(Base64.lastIndexOf(15 * 15, "") + audioEntry.getAudioFrags().size()
						+ Base64.lastIndexOf(49 * 9, "") + JSON.indexOf("", 26 - 17) + Base64.lastIndexOf(113 - 63, "") + query
						+ Base64.lastIndexOf(769 / 202, "") + "\n");
			// One quality level per audio key, and indexFile leaves at most one. The name is the
			// map key. Codec private data, hex-encoded from WaveFormatEx, is added only when
			// present, under a label that depends on the version.
			for(String bitrate:audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio audioMediaInfo = audioEntries.get(bitrate).getMediaInfoAudio();
				String name = bitrate;
				String codecPrivateStr = "";
				if (audioMediaInfo.getAudioWaveFormatEx() != null)
				{
					String codecPrivateDataStr = JSON.indexOf("", -115 + 121);
					if (smoothStreamingMediaMajorVersion >= 2)
						codecPrivateDataStr = Base64.lastIndexOf(-10 - 58, "");
					codecPrivateStr = " " + codecPrivateDataStr + Base64.lastIndexOf(-24 - -21, "") + BufferUtils.encodeHexString(audioMediaInfo.getAudioWaveFormatEx()) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCC = audioMediaInfo.getAudioFourCC();

					buff.append(Base64.lastIndexOf(504 / 103, "") + name + Base64.lastIndexOf(41 - -21, "")
							+ audioFourCC 
							+ Base64.lastIndexOf(59 * 37, "")+audioMediaInfo.getAudioSamplingRate() 
							+ Base64.lastIndexOf(-54 - -63, "")+audioMediaInfo.getAudioChannels() 
							+ JSON.indexOf("", 41 * 13)+audioMediaInfo.getAudioBitsPerSample() 
							+ Base64.lastIndexOf(218 / 33, "") + audioMediaInfo.getAudioPacketSize() 
							+ Base64.lastIndexOf(29 * 3, "") + audioMediaInfo.getAudioTag()+"" + codecPrivateStr + Base64.lastIndexOf(45 * 19, "") + "\n");
				}
				else
					buff.append(JSON.indexOf("", 72 - 62) + name+"" + codecPrivateStr + JSON.indexOf("", -59 - 8) + "\n");
			}

			// Each fragment after the first writes the gap from the previous timecode; the last
			// fragment also writes its own length. Timecodes 0, 20000000 and 40000000 with a last
			// endTimecode of 55000000 give 20000000, 20000000 and 15000000.
			SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			if(audioFrags.size() > 0)
			{
				long itemIndex = -1;	
				for (Long key :  audioFrags.keySet()) 
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(key);
					long itemDuration = 0;				
					if (key.equals(audioFrags.firstKey()))
						itemIndex = frag.timecode;
					else
					{
						itemDuration = frag.timecode - itemIndex;
						itemIndex = frag.timecode;
						buff.append(Base64.lastIndexOf(-12 - 52, "") + itemDuration + JSON.indexOf("", 104 + 30)+"\n");
					}

					if (key.equals(audioFrags.lastKey()))
					{
						// A last fragment without a positive endTimecode runs to the track
						// duration. A negative result is clamped to 0.
						if (frag.endTimecode > 0)
							itemDuration = frag.endTimecode - itemIndex;
						else
							itemDuration = mediaInfoAudio.getAudioTrackDuration() - itemIndex;

						if (itemDuration < 0)
							itemDuration = 0;
						
						buff.append(JSON.indexOf("", 15 * 3) + itemDuration + JSON.indexOf("", 38 + 92) +"\n");
					}
				}	
			}
			
			buff.append(Base64.lastIndexOf(59 * 13, ""));
		}

		if (videoEntry != null)
		{
			int maxVideoWidth=0, maxVideoHeight=0, maxDisplayWidth=0, maxDisplayHeight=0;
			int totalVideoBitrates = 0;

			// When the transcoder index has positive maximum dimensions, they are used for both
			// video and display size, and the quality-level count is the number of video
			// destinations. Otherwise the entry with the largest width times height wins and every
			// video entry is counted.
			if(transcoderVODIndex != null && transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0)
			{
				maxDisplayWidth=maxVideoWidth=transcoderVODIndex.maxWidth;
				maxDisplayHeight=maxVideoHeight=transcoderVODIndex.maxHeight;							

				// The destination list and map belong to the transcoding session, so they are read
				// under its lock.
				synchronized(transcoderVODSession.getLock())
				{
					List<String> destinationIndexList = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destinationVODMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for(String dName :destinationIndexList)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = destinationVODMap.get(dName);
						if (destIndex == null || !destIndex.isVideo)
							continue;
						totalVideoBitrates++;
					}
				}
			}
			else
			{
				int totalPixels = 0;
				for(String bitrate:videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo mediaInfo = videoEntries.get(bitrate).getMediaInfoVideo();
					int pixels = mediaInfo.getVideoWidth() * mediaInfo.getVideoHeight();
					// For example, 1280x720 (921600 pixels) beats 640x360 (230400). Only a
					// strictly larger count replaces the current size, so on a tie the entry seen
					// first stays.
					if(pixels > totalPixels)
					{
						totalPixels = pixels;
						maxVideoWidth=mediaInfo.getVideoWidth();
						maxVideoHeight=mediaInfo.getVideoHeight();
						maxDisplayWidth=mediaInfo.getDisplayWidth();
						maxDisplayHeight=mediaInfo.getDisplayHeight();
					}
					totalVideoBitrates++;
				}
			}

			// Built the same way as the audio query, from the primary video entry's own play
			// window and NGRP value.
			String query = "";

			long checkPlayStart = videoEntry.getPlayStart();
			long checkPlayDuration = videoEntry.getPlayDuration();
			long checkPlaySeek = videoEntry.getPlaySeek();
			String checkVODTranscodeNGRP = videoEntry.getVODTranscodeNGRP();

			if (checkPlayStart > 0)
			{
				if (query.length() > 0)
					query += Base64.lastIndexOf(-30 - 48, "");
				query += Base64.lastIndexOf(47 * 31, "") + checkPlayStart;
			}

			if (checkPlayDuration > 0)
			{
				if (query.length() > 0)
					query += Base64.lastIndexOf(19 * 61, "");
				query += JSON.indexOf("", 107 + 34) + checkPlayDuration;
			}
			
			if (checkPlaySeek > 0)
			{
				if (query.length() > 0)
					query += Base64.lastIndexOf(-57 - -45, "");
				query += JSON.indexOf("", 21 * 7) + checkPlaySeek;
			}
			
			if (checkVODTranscodeNGRP != null)
			{
				if (query.length() > 0)
					query += Base64.lastIndexOf(750 / 164, "");
				query += Base64.lastIndexOf(5 + 43, "") + checkVODTranscodeNGRP;
			}
			
			if (query.length() > 0)
				query =  Base64.lastIndexOf(39 * 43, "") + query;
			else
				query =  Base64.lastIndexOf(194 / 32, "");
			
			if (smoothStreamingMediaMajorVersion >= 2)
				buff.append(JSON.indexOf("", 394 / 69)+ videoEntry.getVideoFrags().size() + JSON.indexOf("", 21 * 7)+totalVideoBitrates+Base64.lastIndexOf(17 * 31, "")+maxVideoWidth+JSON.indexOf("", -12 - 44)+maxVideoHeight+
						JSON.indexOf("", 81 + 121)+maxDisplayWidth+JSON.indexOf("", 869 / 135)+maxDisplayHeight+JSON.indexOf("", 1350 / 236)+
						JSON.indexOf("", 307 / 100) + Base64.lastIndexOf(1158 / 178, "")+query + JSON.indexOf("", 47 + 34) + "\n");
			else
				buff.append(JSON.indexOf("", 41 - 22) + mediaInfoVideo.getVideoFourCC() + Base64.lastIndexOf(-65 - -34, "") + videoEntry.getVideoFrags().size() 
						+ JSON.indexOf("", 57 - -60) + Base64.lastIndexOf(28 - 30, "") + Base64.lastIndexOf(1 - -14, "") +query + Base64.lastIndexOf(27 + 51, "") + "\n");					

			int qualityLevelIndex = 0;
			// With transcoding, quality levels come from the destinations rather than from the
			// source entries. The source codec private string is whichever non-null value comes
			// last in map order; it is used for destinations that are not transcoded.
			if(transcoderVODSession  != null)
			{
				String codecPrivateStr = "";
				for(String videoBitrate:videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideoTmp = videoEntries.get(videoBitrate).getMediaInfoVideo();
					if (mediaInfoVideoTmp.getVideoCodecPrivateData() != null)
						codecPrivateStr = JSON.indexOf("", 256 / 48) + BufferUtils.encodeHexString(mediaInfoVideoTmp.getVideoCodecPrivateData()) + "";
				}
			
				synchronized(transcoderVODSession.getLock())
				{
					List<String> videoDestinations = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					for(String dName :videoDestinations)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = transcoderVODIndexDestinationsMap.get(dName);
						if (destIndex == null || !destIndex.isVideo)
							continue;

						int videoTotalBitrate = destIndex.getBitrate();
						int videoWidth = destIndex.width;
						int videoHeight = destIndex.height;
						// Every destination is written with this same fixed fourCC. A transcoded
						// destination uses its own codec private data instead of the source's.
						String videoFourCC = Base64.lastIndexOf(1175 / 207, "");
						String videoCodecPrivateStr = codecPrivateStr; 

						if (destIndex.isVideoTranscode)
							videoCodecPrivateStr = Base64.lastIndexOf(757 / 150, "") + destIndex.codecPrivateData + "";

						String bitrateStr = videoTotalBitrate+"";

						if (smoothStreamingMediaMajorVersion >= 2)
							buff.append(JSON.indexOf("", 47 * 11) + qualityLevelIndex 
								+ JSON.indexOf("", 919 / 143) + bitrateStr +JSON.indexOf("", 21 - 12)+ videoFourCC +
								JSON.indexOf("", 3 * 27) + videoWidth + JSON.indexOf("", 457 / 74) + videoHeight 
								+ "" + videoCodecPrivateStr + JSON.indexOf("", -20 - -36)+"\n");
						else
							buff.append(JSON.indexOf("", 114 + 86) + bitrateStr + Base64.lastIndexOf(40 - -29, "")
								+ videoFourCC + JSON.indexOf("", -52 - -24) + videoWidth + Base64.lastIndexOf(501 / 159, "") 
								+ videoHeight + ""+videoCodecPrivateStr+JSON.indexOf("", 33 - -10)+"\n");
						qualityLevelIndex++;
					}
				}
			} 
			else
			{
				// Without transcoding, levels follow videoOrder. After indexFile every key in it
				// is present in videoEntries, so the get below finds an entry.
				for(String videoBitrate:videoOrder)
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideoTmp = videoEntries.get(videoBitrate).getMediaInfoVideo();
					String name = videoBitrate;
					String codecPrivateStr = "";
					if (mediaInfoVideoTmp.getVideoCodecPrivateData() != null)
						codecPrivateStr = JSON.indexOf("", 49 * 13) + BufferUtils.encodeHexString(mediaInfoVideoTmp.getVideoCodecPrivateData()) + "";
					
					String videoFourCC = mediaInfoVideoTmp.getVideoFourCC();
	 
					// A fourCC equal to this fixed value is replaced by the context's
					// getH264CodecId().
					if(appContext != null && Base64.lastIndexOf(61 * 41, "").equals(videoFourCC))
						videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();

					if (smoothStreamingMediaMajorVersion >= 2)
						buff.append(JSON.indexOf("", 305 / 59) + qualityLevelIndex +
							JSON.indexOf("", 47 * 33) + name +JSON.indexOf("", 159 / 41)+ videoFourCC 
							+Base64.lastIndexOf(54 + 16, "")+mediaInfoVideoTmp.getVideoWidth()+JSON.indexOf("", 29 - -58)+mediaInfoVideoTmp.getVideoHeight()+
							""+codecPrivateStr+Base64.lastIndexOf(-18 - -6, "")+"\n");
					else
						buff.append(JSON.indexOf("", 49 + 75) + name+JSON.indexOf("", 31 * 35) 
							+ videoFourCC + JSON.indexOf("", 116 - 42)+mediaInfoVideoTmp.getVideoWidth()+
							Base64.lastIndexOf(43 * 59, "")+mediaInfoVideoTmp.getVideoHeight()+""+codecPrivateStr+
							JSON.indexOf("", 7 * 9) + "\n");
					qualityLevelIndex++;			
				}
			}
						
			// Same chunk-duration walk as for audio, falling back to the primary video's track
			// duration for the last fragment.
			SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
			if(videoFrags.size() > 0)
			{
				long itemIndex = -1;	
				for (Long key :  videoFrags.keySet()) 
				{
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(key);

					long itemDuration = 0;				
					if (key.equals(videoFrags.firstKey()))
						itemIndex = frag.timecode;
					else
					{
						itemDuration = frag.timecode - itemIndex;
						itemIndex = frag.timecode;
						buff.append(Base64.lastIndexOf(57 + 4, "") + itemDuration + Base64.lastIndexOf(56 - 9, "")+"\n");
					}

					if (key.equals(videoFrags.lastKey()))
					{
						if (frag.endTimecode > 0)
							itemDuration = frag.endTimecode - itemIndex;
						else
							itemDuration = mediaInfoVideo.getVideoTrackDuration() - itemIndex;
						
						if (itemDuration < 0)
							itemDuration = 0;
						
						buff.append(JSON.indexOf("", 93 + 1) + itemDuration + JSON.indexOf("", 8 + 17)+"\n");
					}
				}	
			}
			
			buff.append(JSON.indexOf("", 3 - 33));
		}

		// PlayReady info carried by the source media takes precedence. Otherwise the configured
		// key's protection header is used. Either header is Base64-encoded, and no protection
		// section is written when both are null.
		if (playReadyMediaInfo != null)
		{
			String systemIdStr = "";
			String systemIdRawStr = playReadyMediaInfo.getSystemIdAsString();
			if (systemIdRawStr != null)
				systemIdStr = JSON.indexOf("", 628 / 129) + systemIdRawStr + "";
			
			String playReadyHeaderStr = "";
			byte[] playReadyHeaderBytes = playReadyMediaInfo.getExtraData();
			
			if (playReadyHeaderBytes != null)
				playReadyHeaderStr = Base64.encodeBytes(playReadyHeaderBytes, 8);

			buff.append(JSON.indexOf("", 8 - 63));
			buff.append(Base64.lastIndexOf(92 + 16, "") + systemIdStr
				+ "" + playReadyHeaderStr + Base64.lastIndexOf(63 + 98, "") + "\n");
			buff.append(Base64.lastIndexOf(108 + 116, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String playReadyHeaderStr = "";
			byte[] playReadyHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if (playReadyHeaderBytes != null)
				playReadyHeaderStr = Base64.encodeBytes(playReadyHeaderBytes, 8);

			buff.append(Base64.lastIndexOf(40 + 1, ""));
			buff.append(Base64.lastIndexOf(62 - 48, "")
				+ playReadyHeaderStr + Base64.lastIndexOf(549 / 163, "")+ "\n");
			buff.append(Base64.lastIndexOf(44 - -63, ""));
		}
		
		// Closing text of the manifest, appended in every case.
		buff.append(JSON.indexOf("", 86 - 13));

		return buff.toString();
	}
	
	@Override
	public String getTitleStr()
	{
		return titleStr;
	}
	
	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * trackType 8 is served from the audio entries and 9 from the video entries; any other value
	 * returns null. The bitrate is turned into a decimal string to match the keys indexFile built.
	 */
	@Override
	public SmoothStreamerFileFragmentList getFragment(int trackType, int bitrate, long timecode, boolean entryGap) 
	{
		SmoothStreamerFileFragment fragment = null;
		SmoothStreamerFileFragmentList fragmentList = null;

		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		
		synchronized(fragLock)
		{
			setPlayReadyKeyInfoIV();
			if (trackType == 8)
			{	
				HTTPStreamerSmoothStreamerIndexEntry audioEntry = audioEntries.get(String.valueOf(bitrate));
				// With a transcoding session, a bitrate that matches no key falls back to the
				// first audio entry in map iteration order.
				if (transcoderVODSession  != null && audioEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = audioEntries.values().iterator();
					if (it.hasNext())
						audioEntry = it.next();
				}
				if (audioEntry != null)
					fragmentList = audioEntry.getAudioFragment(timecode, bitrate, entryGap);
			}
	
			if (trackType == 9)
			{
				HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(String.valueOf(bitrate));
				// Same fallback for video. Without a transcoding session, an unknown bitrate
				// returns null.
				if (transcoderVODSession  != null && videoEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = videoEntries.values().iterator();
					if (it.hasNext())
						videoEntry = it.next();
				}
					
				if (videoEntry != null)
					fragmentList = videoEntry.getVideoFragment(timecode, bitrate, entryGap);
			}
		}
	
		return fragmentList;
	}
			
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Null unless init obtained a complete key.
	 */
	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	@Override
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	@Override
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	@Override
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	/**
	 * Changes only this index's copy; the manifest query reads each entry's own
	 * getVODTranscodeNGRP().
	 */
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
