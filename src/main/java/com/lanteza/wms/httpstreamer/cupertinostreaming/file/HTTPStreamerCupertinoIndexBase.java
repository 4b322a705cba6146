/*
 * Keeps two ordered lists of index items, one for regular segments and one for key-frame-only
 * segments, and turns them into segment playlist text, grouped subtitle playlists and WebVTT
 * subtitle chunks. Subclasses fill the lists through addIndexItem and addIndexKeyFrameItem and
 * implement fillChunk. getChunk maps a chunk key back to a list position and hands the item to
 * fillChunk. The argument-taking init must run first, because it stores the application context
 * and session that every later method reads. The no-argument init then loads duration and
 * caption-grouping settings once, and both playlist builders call it before they compute
 * durations. The position of an item in its list is the shared contract: the playlist writes it as
 * the media sequence number, and the chunk lookup reads it back from the key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base: a subclass supplies fillChunk and decides what goes into the two item lists.
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;

	/**
	 * Regular segment items in playback order. A chunk key's index and the playlist's media
	 * sequence number both refer to positions in this list.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Key-frame-only segment items. getChunk and getPlaylistStr use this list instead of items
	 * when the rendition reports isKeyFrameOnly.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();	
	/**
	 * Appended after the duration on every playlist entry line, so an empty string adds nothing.
	 */
	protected String titleStr = "";

	/**
	 * Stream-level encryption settings; isDoEncryption is true only when this is non-null.
	 * Playlist key tags are built from each item's own getEncInfo, not from this field.
	 */
	protected CupertinoEncInfo encInfo = null;
	protected CupertinoEncInfo encKeyFrameInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Replaced by property values in the no-argument init. getPlaylistStr divides it by 1000 in
	 * integer arithmetic, so the default 500 gives a starting target duration of 0.
	 */
	protected int chunkDurationTarget = 500;				//Chunk duration target in milliseconds
	/**
	 * The default 2000 becomes a starting target duration of 2 seconds (2000/1000) for
	 * key-frame-only playlists.
	 */
	protected int keyFrameOnlyDurationTarget = 2000;		//Chunk duration target in milliseconds

	/**
	 * Stays true until the no-argument init has read its properties. After that, repeated calls do
	 * nothing.
	 */
	protected boolean init = true;
	/**
	 * Chooses which of two entry-line templates getPlaylistStr and getSubtitlelistStr fill in for
	 * each item.
	 */
	protected boolean relativePlaylistItems=true;
	protected boolean relativePlaylistPlaylists=true;
	/**
	 * Stream mode used to pick each entry's file extension. Audio-only renditions override it per
	 * call without changing this field.
	 */
	protected int streamMode = 1;

	protected int audioBitrate = -1;
	/**
	 * Read by the audio-only switch in getPlaylistStr. Only the values 1, 2 and 10 change the
	 * stream mode there.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	
	protected int keyFrameOnlyBitrate = -1;

	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	protected ITimedTextProviderCEA608 captionProviderCEA608;
	/**
	 * Number of index items merged into one subtitle chunk. The default 25 can be overridden in
	 * the no-argument init.
	 */
	protected int numberGroupedCaptionChunks = 25;
	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;
	
	protected boolean createKeyFrameOnlyPlaylist = false;

	/**
	 * Stores the request context and reads playlist-path and caption settings. It must be called
	 * before any other method, since appContext and appInstance start as null.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String mediaPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		// Fixed codec ids are set here; getCodecsStr and its siblings later derive codec strings
		// from these two info objects.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();

		// Each lookup passes the current value as its default. A later source therefore wins only
		// where it defines the property, and otherwise the earlier result carries through.
		// Application-instance properties come last, so they have the final say.
		relativePlaylistItems = appContextProps.getPropertyBoolean(JSON.indexOf("", 25*43), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(JSON.indexOf("", 53*5), relativePlaylistItems);
		relativePlaylistItems = appContextProps.getPropertyBoolean(Base64.lastIndexOf(21*35, ""), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(JSON.indexOf("", 18+66), relativePlaylistItems);

		relativePlaylistPlaylists = appContextProps.getPropertyBoolean(Base64.lastIndexOf(97+84, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(19*23, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appContextProps.getPropertyBoolean(Base64.lastIndexOf(551/157, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(-11-(-24), ""), relativePlaylistPlaylists);
		
		// Same cascade, but the timed-text properties are read last and override the context value
		// when present.
		useWebVTTForVODCaptions = appContextProps.getPropertyBoolean(JSON.indexOf("", 109-21), useWebVTTForVODCaptions);
		useWebVTTForVODCaptions = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(57*53, ""), useWebVTTForVODCaptions);
		
		useWebVTTForLiveCaptions = appContextProps.getPropertyBoolean(Base64.lastIndexOf(104-27, ""), useWebVTTForLiveCaptions);
		useWebVTTForLiveCaptions = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(35*13, ""), useWebVTTForLiveCaptions);
		
		// The cast requires the context to be the Cupertino streamer context. Any other
		// implementation throws ClassCastException here.
		createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isCreateKeyFrameOnlyPlaylist();
	}

	public String getStreamNameByBitrate(long bitrate)
	{
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * Ignores the bitrate, user agent and connection URL, and returns the one stored stream name.
	 */
	public String getStreamNameByBitrate(long bitrate, String userAgent, String connURL)
	{
		return streamName;
	}

	/**
	 * Resolves play aliases through the application instance, then separates the name from any
	 * recognised extension with ModuleUtils.decodeStreamExtension. A null alias result is returned
	 * as null.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamNameQueryStr = "";
		String extensionList = Base64.lastIndexOf(49*7, "");
		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamName != null)
		{
			String parts[] = ModuleUtils.decodeStreamExtension(streamName, extensionList);
			streamName = parts[0];
			String extension = parts[1];
			int qpos = streamName.indexOf(JSON.indexOf("", 291/86));
			boolean foundurl = qpos >= 0;
			qpos = streamName.indexOf("");
			if (!foundurl && qpos >= 0)
			{
				streamNameQueryStr = streamName.substring(qpos+1);
				streamName = streamName.substring(0, qpos);
			}
		}

		return streamName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Returns the stored name as is, unlike getStreamNames, which resolves aliases and extensions
	 * first.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		list.add(streamName);
		return list;
	}

	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		// If alias resolution yields null, the list is returned empty instead of holding a null
		// entry.
		String streamName = adjustStreamName(this.streamName);
		if (streamName != null)
		{
			list.add(streamName);
		}
		return list;
	}

	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		// Returns one entry: the sum of the stored video and audio bitrates. Both start at -1
		// until a subclass or caller sets them.
		list.add(Long.valueOf(videoBitrate+audioBitrate));
		return list;
	}

	public void close()
	{

	}

	public void open()
	{

	}

	/**
	 * Returns null when the key does not parse to a non-negative index or the index is past the
	 * end of the chosen list. Otherwise it returns a chunk numbered with that index and filled by
	 * the subclass.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String key, CupertinoStreamingRendition rendition, long bitrate, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		int keyIdx = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(key);
		
		if (keyIdx >= 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;

			// Key-frame-only renditions index into itemKeyFrames. All others index into items, so
			// one key number can mean different segments depending on the rendition.
			if (rendition.isKeyFrameOnly())
				item = keyIdx < itemKeyFrames.size() ? itemKeyFrames.get(keyIdx) : null;
			else	
				item = keyIdx < items.size() ? items.get(keyIdx) : null;
			
			if (item != null)
			{
				// The chunk carries the list position as its number, which matches the media
				// sequence number written for that item in getPlaylistStr.
				chunk = new LiveStreamPacketizerCupertinoChunk(keyIdx);
				fillChunk(item, chunk, rendition, bitrate, audioOnly);
			}
		}

		return chunk;
	}
	
	/**
	 * Subclasses load the media for one index item into the chunk, honouring the rendition,
	 * bitrate and audio-only flag.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, boolean audioOnly);

	/**
	 * Loaded lazily, because getPlaylistStr and getSubtitlelistStr both call it first and need the
	 * duration targets in place.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appContextProps = appContext.getProperties();
			WMSProperties appCupertinoStreamerProps = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();
			
			// Context properties are read first, then HTTP streamer properties. Each call keeps
			// the previous value as its default, so the later source overrides only when it is
			// set.
			chunkDurationTarget = appContextProps.getPropertyInt(JSON.indexOf("", 436/96), chunkDurationTarget);
			chunkDurationTarget = appCupertinoStreamerProps.getPropertyInt(JSON.indexOf("", -43-13), chunkDurationTarget);
			chunkDurationTarget = appContextProps.getPropertyInt(JSON.indexOf("", 47*23), chunkDurationTarget);
			chunkDurationTarget = appCupertinoStreamerProps.getPropertyInt(Base64.lastIndexOf(-32-(-52), ""), chunkDurationTarget);

			keyFrameOnlyDurationTarget = appContextProps.getPropertyInt(Base64.lastIndexOf(63*33, ""), keyFrameOnlyDurationTarget);
			keyFrameOnlyDurationTarget = appCupertinoStreamerProps.getPropertyInt(Base64.lastIndexOf(415/110, ""), keyFrameOnlyDurationTarget);
			
			// Timed-text properties are read last, so they take precedence for caption grouping.
			numberGroupedCaptionChunks = appContextProps.getPropertyInt(Base64.lastIndexOf(97-24, ""), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = appCupertinoStreamerProps.getPropertyInt(JSON.indexOf("", 86+32), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = timedTextProps.getPropertyInt(JSON.indexOf("", 31*29), numberGroupedCaptionChunks);
			
			// Cleared only after all values are read. Settings changed after this point are not
			// picked up by this index.
			init = false;
		}

	}
	
	/**
	 * Builds the key tag text for one item, or returns null when the item has no encryption info
	 * or its method is not reported in playlists.
	 */
	final private String getPlaylistKeyTag(IHTTPStreamerCupertinoIndexItem item)
	{
		String playlistKeyTag = null;
		
		CupertinoEncInfo itemEncInfo = item.getEncInfo();
		if (itemEncInfo != null)
		{
			int encMethod = itemEncInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String curItemEncUrl = itemEncInfo.getEncUrl();
					// Returning here also skips the PlayReady branch below, so an item reported
					// with a key header but no URL gets no tag at all.
					if (curItemEncUrl == null)
						return playlistKeyTag;

					String curItemEncIVStr = "";
					byte[] curItemEncIVBytes = itemEncInfo.getEncIVBytes();
					if (curItemEncIVBytes != null)
					{
						// The IV is written as a hex string of the raw bytes. Key format and key
						// format version are appended only when set.
						curItemEncIVStr += JSON.indexOf("", 204/32) + BufferUtils.encodeHexString(curItemEncIVBytes);
					}
					
					if (itemEncInfo.getEncKeyFormat() != null)
						curItemEncIVStr += JSON.indexOf("", 52-3) + itemEncInfo.getEncKeyFormat() + "";
					
					if (itemEncInfo.getEncKeyFormatVersion() != null)
						curItemEncIVStr += JSON.indexOf("", 31*27) + itemEncInfo.getEncKeyFormatVersion() + "";

					// The tag template gets the method name and the IV, key-format and version
					// text. The URL is then substituted in a second replace.
					playlistKeyTag = JSON.indexOf("", 31*23).replace("", CupertinoEncInfo.encMethodToString(itemEncInfo.getEncMethod()))+curItemEncIVStr+"\n";
					String queryStr = "";
					if (curItemEncUrl.indexOf("") >= 0)
						queryStr = "";
					playlistKeyTag = playlistKeyTag.replace(Base64.lastIndexOf(218/35, ""), curItemEncUrl+queryStr+Base64.lastIndexOf(-33-(-58), "")+""+Base64.lastIndexOf(5*27, ""));
				}
				
				// When the method is also reported with a PlayReady header and that header is
				// present, the result below replaces any key-header tag built above.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String curItemEncPlayReadyHeader = itemEncInfo.getEncPlayReadyHeader();
					if  (curItemEncPlayReadyHeader != null)
					{
						String curItemEncIVStr = "";
						byte[] curItemEncIVBytes = itemEncInfo.getEncIVBytes();
						if (curItemEncIVBytes != null)
						{
							// In this branch the IV line ends with its own newline and is followed
							// by the header line.
							curItemEncIVStr += Base64.lastIndexOf(1018/162, "")+BufferUtils.encodeHexString(curItemEncIVBytes)+"\n";
						}
						curItemEncIVStr += JSON.indexOf("", 1432/212).replace("", curItemEncPlayReadyHeader)+"\n";
						playlistKeyTag = curItemEncIVStr;
					}
				}
			}
		}
		
		return playlistKeyTag;
	}

	/**
	 * Builds the whole segment playlist for one rendition in two passes over the chosen list. The
	 * first pass finds the target duration, and the second writes one entry per item.
	 */
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		boolean isKeyFrameOnly = rendition.isKeyFrameOnly();
		
		// Duration targets must be loaded before they are turned into the target duration.
		init();

		StringBuffer sb = new StringBuffer();

		// All playlist-format switches come from the Cupertino streamer context; the casts require
		// that context type.
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
		int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistAllowCaching();
		String vodPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistType();

		sb.append(JSON.indexOf("", 473/132));
		if(extXVersion > 0)
			sb.append(JSON.indexOf("", 11-(-48)).replace("", extXVersion+"")+"\n");

		long maxDuration = 10;
		String targetDurationStr = "";
		List<IHTTPStreamerCupertinoIndexItem> curitems = null;

		if (isKeyFrameOnly)
		{
			curitems = itemKeyFrames;
			// Integer division happens before rounding: 2000/1000 gives "2", while 500/1000 gives
			// "0".
			targetDurationStr = (int)Math.round(keyFrameOnlyDurationTarget/1000) + "";
		}
		else
		{
			curitems = items;
			targetDurationStr = (int)Math.round(chunkDurationTarget/1000) + "";
		}

		try
		{
			// If parsing failed, the starting maximum would stay at 10 seconds.
			maxDuration = Long.parseLong(targetDurationStr);
		}
		catch(Exception e)
		{}


		long startTC=0;
		long stopTC = 0;
		
		// The first pass only measures. maxDuration ends as the largest rounded item duration, or
		// the configured target if that is larger.
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = curitems.iterator();
		//calculate total time
		startTC=0;
		if (curitems.size()>0)
			startTC = curitems.get(0).getStartTimecode();
		while (iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iter.next();
			stopTC = item.getStopTimecode();
			// Each item runs from the running startTC to its own stop timecode. Rounding error is
			// carried into the next item rather than accumulated.
			int itemDuration = (int)(stopTC - startTC);
			// Ceiling is used in floating-point mode so the target is never below any written
			// duration. For example, 4400 ms counts as 5 s, while whole-second mode rounds it to
			// 4. Zero or negative results are raised to 1.
			int itemDurationRounded = (int)(floatingPointDurations?Math.ceil(itemDuration/1000.0):Math.round(itemDuration/1000.0));
			if (itemDurationRounded <= 0)
				itemDurationRounded = 1;
			if (itemDurationRounded > maxDuration)
				maxDuration = itemDurationRounded;

			// Example in whole-second mode: stops at 4400 and 8600 give 4 s (startTC becomes
			// 4000), then 4600 ms, which rounds to 5 s (startTC becomes 9000).
			if (floatingPointDurations)
				startTC+=itemDuration;
			else
				startTC+=itemDurationRounded * 1000;
			

		}

		// The list is always written from its first item, so sequence numbers start at 0 and equal
		// list positions.
		long firstMediaSequence = 0;

		if (vodPlaylistAllowCaching != 0)
		{
			// A positive setting writes one value and a negative one writes the other. Zero omits
			// the line entirely.
			sb.append(JSON.indexOf("", 53*31) + (vodPlaylistAllowCaching > 0?Base64.lastIndexOf(31+18, ""):JSON.indexOf("", 554/86))+"\n");
		}
		
		if (vodPlaylistType != null)
		{
			sb.append(Base64.lastIndexOf(310/61, "") + vodPlaylistType + "\n");
		}

		// The target duration is written only after the first pass, so it covers the longest
		// entry.
		sb.append(JSON.indexOf("", -51-(-31)) + maxDuration + "" + "\n");
		sb.append(JSON.indexOf("", 59*5) + firstMediaSequence + "\n");

		if (isKeyFrameOnly)
		{
			sb.append(JSON.indexOf("", 915/216));
		}		
		
		// Starts empty, so the first non-null key tag is always written. Later items repeat it
		// only when their tag text changes.
		String lastActiveItemPlaylistKey = "";
		String chunkNameStr = JSON.indexOf("", 68+18);
		long mediaSeq = firstMediaSequence;

		//time to output the items
		iter = curitems.iterator();
		// The second pass repeats the first pass's timecode arithmetic, so the written durations
		// match those used for the target.
		startTC=0;
		if (curitems.size()>0)
			startTC = curitems.get(0).getStartTimecode();
		while (iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iter.next();
			
			// only write a key tag when it differs from the previous one
			String playlistKeyTag = getPlaylistKeyTag(item);
			if (playlistKeyTag != null && !playlistKeyTag.equals(lastActiveItemPlaylistKey))
			{
				sb.append(playlistKeyTag);
				lastActiveItemPlaylistKey = playlistKeyTag;
			}

			String itemDurationStr = "";
			String streamNameQueryStr = "";
			if (floatingPointDurations)
			{
				// Floating-point mode writes exact seconds, for example 4400 ms as "4.4", and
				// advances by the exact span.
				stopTC = item.getStopTimecode();
				long itemDurationTC = stopTC-startTC;
				double itemDuration = itemDurationTC/1000.0;
				itemDurationStr = itemDuration+"";
				startTC+=itemDurationTC;
			}
			else
			{
				stopTC = item.getStopTimecode();
				// Whole-second mode rounds, raises zero to 1, and advances startTC by the rounded
				// value, as in the first pass.
				int itemDuration = (int) Math.round((stopTC-startTC)/1000.0);
				if (itemDuration <= 0)
				{
					itemDuration = 1;
				}
				startTC+=itemDuration * 1000;
				itemDurationStr = itemDuration+"";
			}
			
			String adjustedItemLine = relativePlaylistItems?Base64.lastIndexOf(45*17, ""):JSON.indexOf("", -54-(-19));

			// Local copy, so the audio-only mapping below affects only this entry's extension.
			int streamMode = this.streamMode;
			
			if (rendition.isAudioOnly())
			{
				// For audio-only renditions, audio codec 1 maps to mode 4, 2 to mode 2 and 10 to
				// mode 3. Other codec values keep the instance's stream mode.
				switch(audioCodec)
				{
				case 1:
					streamMode = 4;
					break;
				case 2:
					streamMode = 2;
					break;
				case 10:
					streamMode = 3;
					break;
				}
				
				// The packetize-all-as-TS setting overrides the codec mapping and forces mode 1.
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
			}

			sb.append(Base64.lastIndexOf(-14-(-24), "") + itemDurationStr + "" + titleStr + "\n");
			
			if (isKeyFrameOnly)
				sb.append(JSON.indexOf("", -5-(-12)) + titleStr + "\n");
			
			// The chosen template receives the chunk name, the media sequence number and the file
			// extension for the stream mode.
			sb.append(adjustedItemLine.replace(Base64.lastIndexOf(9*53, ""), ""
					.replace(JSON.indexOf("", 540/136), chunkNameStr)
					.replace(JSON.indexOf("", 277/51), mediaSeq+"")
			).replace(JSON.indexOf("", -93+123), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode))+"\n");
			
			// Advancing once per item keeps the sequence number equal to the item's list index,
			// which getChunk resolves from the key.
			mediaSeq++;
		}

		sb.append(JSON.indexOf("", 9*19));

		return sb.toString();
	}

	/**
	 * Returns the new item's position, which becomes its chunk index and media sequence number.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}

	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item)
	{
		itemKeyFrames.add(item);
		return itemKeyFrames.size()-1;
	}

	public int getIndexCount()
	{
		return items.size();
	}
	
	public int getIndexKeyFrameCount()
	{
		return itemKeyFrames.size();
	}
	
	/**
	 * Indexes at or past the end return null instead of throwing.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int idx)
	{
		if (idx < items.size())
			return items.get(idx);
		return null;
	}

	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int idx)
	{
		if (idx < itemKeyFrames.size())
			return itemKeyFrames.get(idx);
		return null;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Encryption is reported whenever stream-level info is set, independent of per-item info.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}
	
	public boolean isDoKeyFrameEncryption()
	{
		return encKeyFrameInfo != null;
	}
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public CupertinoEncInfo getEncKeyFrameInfo()
	{
		return encKeyFrameInfo;
	}
	
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public String getEncKeyFrameURL()
	{
		return encKeyFrameInfo == null ? null : encKeyFrameInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * Always 0 at this level.
	 */
	public int getID3Bitrate(CupertinoStreamingRendition rendition) 
	{
		return 0;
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

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	/**
	 * These four ID3 accessors return null here, so no ID3 frames are supplied unless a subclass
	 * overrides them.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Concatenates the video and audio codec strings when both exist, returns whichever one exists
	 * otherwise, and returns null when neither does.
	 */
	public String getCodecsStr(int codecStringFormatId)
	{
		String curBitrateType = null;

		String audioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		String videoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
		
		if (videoStr != null && audioStr != null)
		{
			curBitrateType = videoStr + "" + audioStr;
		}
		else if (videoStr != null)
		{
			curBitrateType = videoStr;
		}
		else if (audioStr != null)
		{
			curBitrateType = audioStr;
		}

		return curBitrateType;
	}
	
	public String getCodecsAudioStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}
	
	public String getCodecsVideoStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
	}
	
	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}
	
	/**
	 * Returns null unless both display width and height are positive.
	 */
	private final String formatResolution(MediaCodecInfoVideo codecInfoVideo)
	{
		String resStr = null;
		
		if (codecInfoVideo != null)
		{
			int w = codecInfoVideo.getDisplayWidth();
			int h = codecInfoVideo.getDisplayHeight();

			if (w > 0 && h > 0)
				resStr = w + "" + h;
		}
		return resStr;
	}


	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getPlayStart() 
	{
		return playStart;
	}

	public void setPlayStart(long playStart) 
	{
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) 
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest() 
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest) 
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT)
	{
		this.captionProviderWebVTT = captionProviderWebVTT;
	}
	
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return captionProviderWebVTT;
	}
	
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608)
	{
		this.captionProviderCEA608 = captionProviderCEA608;
	}
	
	public ITimedTextProviderCEA608 getCEA608CaptionProvider()
	{
		return captionProviderCEA608;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Builds a subtitle playlist in which each entry covers up to numberGroupedCaptionChunks
	 * consecutive items of the regular list.
	 */
	public String getSubtitlelistStr(String type) 
	{
		init();
		
		// With the defaults, 25 * 500 / 1000 = 12 in integer arithmetic, so the starting target
		// duration is 12 seconds.
		String targetDurationStr = (int)(Math.round(numberGroupedCaptionChunks * chunkDurationTarget/1000)) + "";
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

		long maxDuration = 250;
		try
		{
			maxDuration = Long.parseLong(targetDurationStr);
		}
		catch(Exception e)
		{}

		// The chunk-list name from the context is combined with the requested type to form the
		// entry file name.
		String fileName = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "" + type;
		
		long startTC = 0;
		int numItems = items.size();
		if (numItems > 0)
			startTC = items.get(0).getStartTimecode();
		
		// subtitles are grouped numberGroupedCaptionChunks items at a time

		StringBuffer sb = new StringBuffer();
		int grpIndex = 0;
		// Ceiling division: 60 items in groups of 25 gives (60 + 24) / 25 = 3 groups.
		int numGrps = (numItems + numberGroupedCaptionChunks - 1) / numberGroupedCaptionChunks;
		
		for(int i=0; i<numGrps; i++)
		{
			// Last item of the current group, clamped to the final item. For 60 items the groups
			// end at 24, 49 and 59.
			int ii = Math.min(numItems-1, grpIndex+numberGroupedCaptionChunks-1);
			IHTTPStreamerCupertinoIndexItem item = items.get(ii);
	
			// Each group spans from the running startTC to the stop timecode of its last item.
			long itemDurationTC = item.getStopTimecode() - startTC;
			int itemDuration = (int) Math.round(itemDurationTC/1000.0);
			
			// The maximum is taken before the zero-to-one adjustment below, so a group of 0
			// seconds does not raise it.
			maxDuration = Math.max(maxDuration, itemDuration );
			
			String itemDurationStr = "";
			if (floatingPointDurations)
			{
				itemDurationStr = (itemDurationTC/1000.0) + "";
				startTC += itemDurationTC;
			}
			else
			{
				if (itemDuration <= 0)
					itemDuration = 1;
				startTC += itemDuration * 1000;
				itemDurationStr = itemDuration + "";
			}
			
			String adjustedItemLine = relativePlaylistItems?JSON.indexOf("", 1380/209):JSON.indexOf("", 24+1);
			sb.append(JSON.indexOf("", 57-9) + itemDurationStr + "" + titleStr + "\n");
			
			
			sb.append(adjustedItemLine.replace(Base64.lastIndexOf(125+82, ""), ""
					.replace(Base64.lastIndexOf(1101/214, ""), fileName)
					.replace(Base64.lastIndexOf(450/73, ""), grpIndex+"")
			)
					.replace(Base64.lastIndexOf(8+123, ""), "")
					.replace(JSON.indexOf("", -42-10), "")
					.replace(Base64.lastIndexOf(-26-(-33), ""), "")
			+"\n");
			// The next group's first index, which is also written into the entry name.
			// getSubtitleChunk treats that number as the starting item of the group.
			grpIndex = Math.min(numItems-1, grpIndex+numberGroupedCaptionChunks);
		}

		// The header goes into a separate buffer, because the target duration is known only after
		// all groups are measured.
		StringBuffer newsb = new StringBuffer();
		newsb.append(JSON.indexOf("", 55-41));
		if(extXVersion > 0)
			newsb.append(JSON.indexOf("", 17-13).replace("", extXVersion+"")+"\n");
		newsb.append(JSON.indexOf("", 971/254) + maxDuration + "" + "\n");
		newsb.append(Base64.lastIndexOf(26-17, ""));
		newsb.append(sb);
		newsb.append(JSON.indexOf("", 1080/228));

		return newsb.toString();
	}

	/**
	 * Returns an empty string for an unparsable key or a start index past the end. Otherwise it
	 * returns a header followed by every WebVTT cue in the group's time range.
	 */
	public String getSubtitleChunk(String key, String type, boolean getByTime) 
	{
		String subtitleChunkData = "";

		int keyIdx = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(key);
		if (keyIdx >= 0)
		{
			IHTTPStreamerCupertinoIndexItem startItem = null;
			IHTTPStreamerCupertinoIndexItem endItem = null;

			// a subtitle chunk covers numberGroupedCaptionChunks index items
			int startKeyIdx = keyIdx;	
			// The group ends numberGroupedCaptionChunks - 1 items after the key's index, clamped
			// to the last item, which matches the grouping in getSubtitlelistStr.
			int endKeyIdx = Math.min(startKeyIdx+numberGroupedCaptionChunks-1, items.size()-1);
			
			startItem = startKeyIdx < items.size() ?items.get(startKeyIdx):null;
			
			if (startItem != null)
			{
				endItem = endKeyIdx < items.size() ? items.get(endKeyIdx) : null;
				if (endItem != null)
				{
					String WEBVTTHeader = String.format(Base64.lastIndexOf(2-(-45), ""));
				    subtitleChunkData = WEBVTTHeader + "\n";

					ITimedTextProviderWebVTT webVTTCaptionProvider = getWebVTTCaptionProvider();
					// Without a WebVTT provider or a caption request, the chunk contains only the
					// header.
					if (webVTTCaptionProvider != null && timedTextRequest != null)
					{
						long startTime = startItem.getStartTimecode();
						long stopTime = endItem.getStopTimecode();
						
						String trackName = type;
						
						// Cues are looked up by track name, taken directly from the type argument,
						// between the first item's start and the last item's stop timecode.
						TimedTextWebVTTDataSet dataSet = webVTTCaptionProvider.getTimedTextWebVTT(trackName, startTime, stopTime);
						if (dataSet != null && !dataSet.isEmpty())
						{
							Collection<TimedTextWebVTT> entries = dataSet.getTimedTextMap().values();
							Iterator<TimedTextWebVTT> iter = entries.iterator();
							while (iter.hasNext())
							{
								TimedTextWebVTT timedTextEntry = iter.next();

								String str = TimedTextConversionUtils.formatWebVTTCaption(timedTextEntry);
								// Cues that format to null are skipped; the others are appended in
								// the order the data set's map returns them.
								if(str != null)
									subtitleChunkData += str;
							}
						}
					}
				}
			}
		}

		return subtitleChunkData;
	}

	/**
	 * Delegates formatting of the millisecond value to TimeUtils.formatMilliseconds.
	 */
	public String formatCaptionTime(long hms)
	{
		return TimeUtils.formatMilliseconds(hms);
	}

	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

	public boolean isUseWebVTTForVODCaptions() 
	{
		return useWebVTTForVODCaptions;
	}

	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions) 
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}
	
	public boolean isUseWebVTTForLiveCaptions() 
	{
		return this.useWebVTTForLiveCaptions;
	}

	public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions)
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}
	
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}

	public int getKeyFrameOnlyBitrate()
	{
		return keyFrameOnlyBitrate;
	}

	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate)
	{
		this.keyFrameOnlyBitrate = keyFrameOnlyBitrate;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
