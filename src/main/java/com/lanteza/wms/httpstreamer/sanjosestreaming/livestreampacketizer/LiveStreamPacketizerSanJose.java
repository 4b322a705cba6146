/*
 * Packetizes one live stream into numbered chunks, builds manifest text and binary bootstrap data
 * that describe them, and records every step in a sequenced repeater list. Packets enter through
 * internalHandlePacket and go to a SanJosePacketHandler, which calls back into the chunk-writer
 * methods here: startChunk, addToChunk, the metadata and codec setters, and endChunk. Blocks pass
 * through sortTS, which interleaves audio and video by timecode, and then encryptTS, which holds
 * each block back by one so the last can be flagged, before addToChunkTS appends them. endChunkTS
 * stores the finished chunk, purges old chunks and repeater entries, and rebuilds the playlists
 * and bootstrap data, all under lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The in-progress chunk state (currentChunk, pendingTSHolder, the two sort queues, encryptor) is
 * used without locking. The values that getters hand out (chunks, repeaterHolders, the playlist
 * strings, the bootstrap data) are changed only while holding lock.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> loggerClass = LiveStreamPacketizerSanJose.class; 
	/**
	 * Seeds repeaterKeepChunks, and DEFAULT_MAXCHUNKCOUNT seeds maxChunkCount; init can override
	 * both from properties.
	 */
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
	public static final int DEFAULT_MAXCHUNKCOUNT = 10;

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	class FlushResults {
	}

	
	/**
	 * Upper bound on the size of chunks. purgeOldChunks removes the lowest-numbered chunks until
	 * the map holds no more than this.
	 */
	private int maxChunkCount = DEFAULT_MAXCHUNKCOUNT;
	/**
	 * isPlaylistReady reports true only once chunks holds at least this many entries.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * endChunkTS logs a chunk summary when this is 0 (every chunk) or when the chunk index is at
	 * most this value; a negative value turns the summary off. Example: with 10, chunks 1 to 10
	 * are logged and chunk 11 is not.
	 */
	private int chunkLogLimit = 10;
	/**
	 * Number of fragment entries in the start bootstrap data; the full bootstrap data carries one
	 * more (see buildABST).
	 */
	private int abstWindowChunks = 4;
	/**
	 * purgeOldChunks drops repeater entries whose chunk id is more than this many below the newest
	 * chunk index.
	 */
	private int repeaterKeepChunks = DEFAULT_REPEATERCHUNKCOUNT;
	/**
	 * Together with sparseChunkGap, picks the recent chunk that supplies the bootstrap current
	 * media time and the manifest metadata. The step test needs a value above 1, so with the
	 * default of 1 the newest chunk is used.
	 */
	private int sparseChunkStep = 1;
	private int sparseChunkGap = 2;
	/**
	 * Handed to the packet handler by applyPacketHandlerSettings, as are the codec wait time,
	 * save-holder and key-count limits, sort time and PTS flag below.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, init builds encInfo from the host's key for this stream and uses this value as the
	 * base of the key URL; when null, encInfo comes from LiveStreamPacketizerSanJoseUtils.
	 */
	private String encryptionKeyStr = null;
	/**
	 * If repeaterKeyStr is set, keys are wrapped and unwrapped with it; otherwise the Ex variants
	 * are used with repeaterKeyEx and a context string.
	 */
	private String repeaterKeyStr = null;
	private String repeaterKeyEx = null;
	private boolean enableRepeater = true;
	private boolean logChunkOverhead = false;
	/**
	 * Server GUID followed by this packetizer's context string; it is the context used when
	 * wrapping the encryption key for repeater entries.
	 */
	protected String originRepeaterContext = null; 
	private String titleStr = null;
	private String streamName = null;
	/**
	 * Copied onto every chunk created in startChunkTS.
	 */
	private boolean cacheable = false;
	/**
	 * Guards chunks, repeaterHolders, the playlist strings and the bootstrap data. getLock hands
	 * it out so getMultibitratePlaylistF4M can read another packetizer's chunks consistently.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index; being sorted, firstKey gives the oldest chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<>();
	/**
	 * Pre-incremented in startChunk, so the first chunk gets index 1 and indices rise by one per
	 * chunk.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * Serialized bootstrap bytes plus the first and last chunk index listed in its fragment table,
	 * -1 when none.
	 */
	class ABSTData {
		byte [] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	/**
	 * Rebuilt together on every playlist update; getABSTStartData returns abstFull instead of
	 * abstStart when useFullAbst is true.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean useFullAbst = true;
	/**
	 * Set to playlistVersion each time the bootstrap data is rebuilt, so readers can tell that new
	 * data exists.
	 */
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes the key unwrapping in startChunkTS happen only once; it is set even when unwrapping
	 * was skipped or failed.
	 */
	private boolean encKeyNegotiated = false;
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Next sequence number for a repeater entry. Each entry added takes the current value and
	 * increments it, so the list holds consecutive numbers, which getRepeaterItemsSanJose relies
	 * on for index arithmetic.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<>();
	/**
	 * Set by startChunk; sortTS interleaves audio and video only when both the video and data ids
	 * are not -1.
	 */
	private int audioTrackId = -1;
	private int videoTrackId = -1;
	private int dataTrackId = -1;
	/**
	 * Null between endChunkTS and the next startChunkTS; metadata and codec updates arriving then
	 * are ignored.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The block held back by encryptTS until the next block or a flush arrives.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Per-track queues that sortTS merges by timecode.
	 */
	private List<SanJoseTSHolder> audioHolders = new ArrayList<>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<>();
	private int playlistVersion = 0;
	/**
	 * Largest repeaterHolders size seen after a purge, reported by getDebugRepeaterItemsSize.
	 */
	private int peakRepeaterSize = 0;
	/**
	 * Measured once from the oldest chunk in updatePlaylists; 0 until then.
	 */
	private int bitrate = 0;
	/**
	 * Stays empty unless init enables pseudo playback; buildPlaylists inserts it into the manifest
	 * text.
	 */
	private String randomSuffix = "";

	public LiveStreamPacketizerSanJose()
	{
		super();
	}

	@Override
	public void init(String streamName, String outStreamSrcName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, outStreamSrcName, appInstance, packetizerItem);
		
		// Each setting below is looked up under one or more keys. Every lookup passes the current
		// field value as its default, so a later key that is present overrides an earlier one and
		// absent keys keep the field initializer.
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties appTimedTextProps = appInstance.getTimedTextProperties();
		
		this.streamName = streamName;
		// The title falls back to the stream name when no title property is set.
		this.titleStr = props.getPropertyStr(JSON.indexOf("", 37 * 3), this.titleStr);
		if (this.titleStr == null)
			this.titleStr = streamName;

		// Built after super.init because it uses getContextStr.
		this.originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		
		this.enableRepeater = props.getPropertyBoolean(Base64.lastIndexOf(37 * 63, ""), this.enableRepeater);
		this.enableRepeater = props.getPropertyBoolean(JSON.indexOf("", 7 * 5), this.enableRepeater);

		this.enableRepeater = appProps.getPropertyBoolean(Base64.lastIndexOf(119 - 15, ""), this.enableRepeater);
		this.enableRepeater = appProps.getPropertyBoolean(Base64.lastIndexOf(181 / 47, ""), this.enableRepeater);

		this.useFullAbst = appProps.getPropertyBoolean(Base64.lastIndexOf(56 - -24, ""), this.useFullAbst);
		
		this.maxChunkCount = props.getPropertyInt(Base64.lastIndexOf(63 * 15, ""), this.maxChunkCount);
		this.maxChunkCount = props.getPropertyInt(Base64.lastIndexOf(49 * 13, ""), this.maxChunkCount);

		this.minPlaylistChunks = props.getPropertyInt(JSON.indexOf("", -13 - -63), this.minPlaylistChunks);
		this.minPlaylistChunks = props.getPropertyInt(Base64.lastIndexOf(49 * 47, ""), this.minPlaylistChunks);

		this.chunkLogLimit = props.getPropertyInt(Base64.lastIndexOf(428 / 70, ""), this.chunkLogLimit);
		this.chunkLogLimit = props.getPropertyInt(Base64.lastIndexOf(1703 / 251, ""), this.chunkLogLimit);

		this.abstWindowChunks = props.getPropertyInt(Base64.lastIndexOf(1079 / 228, ""), this.abstWindowChunks);
		this.abstWindowChunks = props.getPropertyInt(Base64.lastIndexOf(15 * 35, ""), this.abstWindowChunks);

		this.repeaterKeepChunks = props.getPropertyInt(JSON.indexOf("", 88 - 68), this.repeaterKeepChunks);
		this.repeaterKeepChunks = props.getPropertyInt(Base64.lastIndexOf(700 / 218, ""), this.repeaterKeepChunks);
		
		this.sparseChunkStep = props.getPropertyInt(Base64.lastIndexOf(-5 + 99, ""), this.sparseChunkStep);
		this.sparseChunkGap = props.getPropertyInt(JSON.indexOf("", 69 + 106), this.sparseChunkGap);

		this.chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(51 * 55, ""), this.chunkDurationTarget);
		this.chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(-18 - -59, ""), this.chunkDurationTarget);

		this.chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf(46 - -45, ""), this.chunkDurationTolerance);
		this.chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf(117 + 25, ""), this.chunkDurationTolerance);

		this.waitForCodecTime = props.getPropertyInt(JSON.indexOf("", 11 * 47), this.waitForCodecTime);
		this.waitForCodecTime = props.getPropertyInt(Base64.lastIndexOf(31 * 7, ""), this.waitForCodecTime);

		this.maxSaveHolderSize = props.getPropertyInt(Base64.lastIndexOf(8 + 35, ""), this.maxSaveHolderSize);
		this.maxSaveHolderSize = props.getPropertyInt(JSON.indexOf("", 61 * 35), this.maxSaveHolderSize);
		
		this.maxChunkKeyCount = props.getPropertyInt(JSON.indexOf("", -50 - 39), this.maxChunkKeyCount);
		this.maxChunkKeyCount = props.getPropertyInt(JSON.indexOf("", 35 * 41), this.maxChunkKeyCount);

		this.chunkBreakOnPTS = props.getPropertyBoolean(JSON.indexOf("", 25 * 5), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = props.getPropertyBoolean(JSON.indexOf("", 61 * 61), this.chunkBreakOnPTS);
		
		this.packetSortTime = props.getPropertyInt(Base64.lastIndexOf(15 - -61, ""), this.packetSortTime);
		this.packetSortTime = props.getPropertyInt(Base64.lastIndexOf(720 / 150, ""), this.packetSortTime);
		
		this.debugLogging = props.getPropertyBoolean(JSON.indexOf("", 46 + 99), this.debugLogging);
		this.debugLogging = props.getPropertyBoolean(Base64.lastIndexOf(732 / 127, ""), this.debugLogging);

		this.debugAACTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(120 + 41, ""), this.debugAACTimecodes);
		this.debugAACTimecodes = props.getPropertyBoolean(JSON.indexOf("", 757 / 138), this.debugAACTimecodes);

		this.logChunkOverhead = props.getPropertyBoolean(JSON.indexOf("", 33 * 3), this.logChunkOverhead);
		
		this.cacheable = props.getPropertyBoolean(JSON.indexOf("", -17 - 37), this.cacheable);
		this.cacheable = props.getPropertyBoolean(Base64.lastIndexOf(46 + 58, ""), this.cacheable);
		
		this.encryptionKeyStr = props.getPropertyStr(Base64.lastIndexOf(-7 - 34, ""), this.encryptionKeyStr);
		this.encryptionKeyStr = appProps.getPropertyStr(JSON.indexOf("", 25 * 21), this.encryptionKeyStr);

		this.repeaterKeyStr = props.getPropertyStr(Base64.lastIndexOf(41 + 2, ""), this.repeaterKeyStr);
		this.repeaterKeyStr = appProps.getPropertyStr(Base64.lastIndexOf(25 + 76, ""), this.repeaterKeyStr);
		this.repeaterKeyEx = props.getPropertyStr(Base64.lastIndexOf(74 + 4, ""), this.repeaterKeyEx);
		this.repeaterKeyEx = appProps.getPropertyStr(JSON.indexOf("", 5 - -11), this.repeaterKeyEx);

		// The flag is threaded through three lookups and the fourth lookup's result alone decides.
		// When true, randomSuffix becomes a fixed prefix plus an 8-character random string.
		boolean usePseudoPlayback = false;
		usePseudoPlayback = props.getPropertyBoolean(Base64.lastIndexOf(703 / 190, ""), usePseudoPlayback);
		usePseudoPlayback = appProps.getPropertyBoolean(Base64.lastIndexOf(471 / 117, ""), usePseudoPlayback);
		usePseudoPlayback = props.getPropertyBoolean(Base64.lastIndexOf(58 + 111, ""), usePseudoPlayback);
		if(appProps.getPropertyBoolean(Base64.lastIndexOf(347 / 64, ""), usePseudoPlayback))
			this.randomSuffix = JSON.indexOf("", 24 - -28) + HTTPStreamerUtils.getRandomString(8);
		
		// Must follow the property reads so the packet handler receives the final values.
		applyPacketHandlerSettings();
		String contextStr = getContextStr();
		
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(27 - 23, "") + contextStr+Base64.lastIndexOf(6 + 65, "")+this.chunkDurationTarget);
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 28 - 19) + contextStr+Base64.lastIndexOf(68 + 100, "")+this.chunkDurationTolerance);
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(431 / 76, "") + contextStr + Base64.lastIndexOf(29 * 31, "")+this.abstWindowChunks);

		if (this.debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 35 * 9) + contextStr + Base64.lastIndexOf(25 - 14, ""));
		
		// With a configured base URL, the key bytes come from the virtual host's streamer context;
		// if none are returned, encInfo stays null and the stream is not encrypted.
		if(this.encryptionKeyStr != null){
			byte [] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBytes != null)
			{
				// Module functions are told about the new key before encInfo is built.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				
				String encUrl = this.encryptionKeyStr;
				if (!encUrl.endsWith(""))
					encUrl += "";
				// The key URL is the base followed by the application name, the instance name, the
				// stream name and a fixed ending.
				encUrl += appInstance.getApplication().getName() + ""
						+ appInstance.getName() + ""
						+ streamName + Base64.lastIndexOf(-42 - -47, "");   
				
				// The key is stored both as raw bytes and as its hex string.
				this.encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
			this.encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		
		// The encryption key is wrapped for repeater entries, with repeaterKeyStr when set or with
		// repeaterKeyEx and originRepeaterContext otherwise; a null result leaves encInfo without
		// repeater bytes.
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			if (this.repeaterKeyStr != null)
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), this.repeaterKeyStr);
			else
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeyEx, this.originRepeaterContext);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
		
		// Caption settings come from the stream properties first, then the application's
		// timed-text properties override them.
		this.captionUseStreamNameGroups = props.getPropertyBoolean(JSON.indexOf("", 1433 / 238), this.captionUseStreamNameGroups);
		this.captionUseStreamNameGroups = appTimedTextProps.getPropertyBoolean(JSON.indexOf("", 31 + 63), this.captionUseStreamNameGroups);
		
		this.captionDefaultLanguages = props.getPropertyStr(Base64.lastIndexOf(822 / 244, ""), this.captionDefaultLanguages);
		this.captionDefaultLanguages = appTimedTextProps.getPropertyStr(Base64.lastIndexOf(567 / 104, ""), this.captionDefaultLanguages);
		
		this.captionIngestType = props.getPropertyStr(JSON.indexOf("", 82 + 92), this.captionIngestType);
		this.captionIngestType = appTimedTextProps.getPropertyStr(JSON.indexOf("", 42 - -16), this.captionIngestType);

		// An installed CEA-608 ingest module supplies a default ingest type when none is
		// configured.
		if(isCEA608IngestModuleInstalled() && StringUtils.isEmpty(this.captionIngestType))
			this.captionIngestType = Base64.lastIndexOf(90 - 55, "");
		
		// Captions are on whenever an ingest type is set, and only then is the caption ingestor
		// created.
		if(!StringUtils.isEmpty(this.captionIngestType))
			this.captionsEnabled = true;

		if(this.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
	}
	
	/**
	 * Copies the timing and buffering settings into the current handler and registers this object
	 * as its chunk writer. It must run after every new handler is created (init and
	 * internalResetStream); otherwise the handler would run with its own defaults and no writer.
	 */
	private final void applyPacketHandlerSettings()
	{
		this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		this.packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		this.packetHandler.setChunkWriter(this);
		this.packetHandler.setDebugAACTimecodes(this.debugAACTimecodes);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setMaxChunkKeyCount(this.maxChunkKeyCount);
		this.packetHandler.setPacketSortTime(this.packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPTS);
	}
	
	
	/**
	 * This getter and the next two return null when init set up no encryption info.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return this.encInfo == null ? null : this.encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return this.encInfo == null ? null : this.encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return this.encInfo;
	}

	
	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}
	
	/**
	 * Throws away the packet handler along with any partly built chunk it held, configures a fresh
	 * one, and then clears this object's chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 393 / 106) + stream.getContextStr() + "");
		this.packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}
	
	/**
	 * Drops the in-progress chunk, the held block and both sort queues, and closes any encryptor.
	 */
	@Override
	public void resetStream()
	{
		this.currentChunk = null;
		this.pendingTSHolder = null;
		this.audioHolders.clear();
		this.videoHolders.clear();
		if (this.encryptor != null)
			this.encryptor.close();
		this.encryptor = null;
		
		// updatePlaylists rebuilds only when chunks is non-empty, so after this clear the previous
		// playlist strings and bootstrap data stay as they were.
		synchronized(this.lock)
		{
			this.chunks.clear();
			updatePlaylists();
		}
		
		// A reset marker is appended unless the last entry already has the same repeater type, so
		// back-to-back resets leave one marker. The sequence advances only when the marker is
		// added, keeping sequence numbers consecutive.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence);
		boolean updateRepeater = true;
		synchronized(this.lock)
		{
			int len = this.repeaterHolders.size();
			if (len > 0)
			{
				SanJoseRepeaterHolder lastRepeaterHolder = this.repeaterHolders.get(len-1);
				if (lastRepeaterHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
					updateRepeater = false;
			}

			if (updateRepeater)
			{
				this.repeaterSequence++;
				this.repeaterHolders.add(repeaterHolder);
			}
		}
		
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		this.packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Converts the packet to a block and forwards it; a null conversion result drops the metadata.
	 */
	@Override
	public void setMetaData(SanJosePacketHolder pkt)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(pkt);
		if (block != null)
			setMetaData(new SanJoseTSHolder(pkt.getType(), pkt.getCodec(), block, 0, block.length, pkt.getTimecode()));
	}
	
	/**
	 * Metadata is kept only while a chunk is open. It is stored on that chunk and added to the
	 * repeater list as an entry of type 7 with chunk id 0.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		
		if (this.currentChunk != null)
		{
			this.currentChunk.setMetaDataHolder(holder);
			
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence, 0, holder);
			repeaterHolder.setRepeaterType(7);
			this.repeaterSequence++;
			synchronized(this.lock)
			{
				this.repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Stored on the open chunk and added as a repeater entry of type 6; ignored when no chunk is
	 * open.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (this.currentChunk != null)
		{
			this.currentChunk.setCodecInfoAudio(codecInfoAudio);
			
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence);
			repeaterHolder.setRepeaterType(6);
			repeaterHolder.setCodecInfoAudio(codecInfoAudio);
			this.repeaterSequence++;
			synchronized(this.lock)
			{
				this.repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Stored on the open chunk and added as a repeater entry of type 5; ignored when no chunk is
	 * open.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (this.currentChunk != null)
		{
			this.currentChunk.setCodecInfoVideo(codecInfoVideo);
			
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence);
			repeaterHolder.setRepeaterType(5);
			repeaterHolder.setCodecInfoVideo(codecInfoVideo);
			this.repeaterSequence++;
			synchronized(this.lock)
			{
				this.repeaterHolders.add(repeaterHolder);
			}
		}
	}
	
	/**
	 * Prints a header, then one type name per run of equal repeater types. Example: types 5, 5, 6,
	 * 5 print three names.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.lastIndexOf(-3 - -17, ""));
		int lastType = -1;

		for(SanJoseRepeaterHolder holder : this.repeaterHolders)
		{
			if (holder.getRepeaterType() == lastType)
				continue;
			
			lastType = holder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
		}
		
		
	}
	
	/**
	 * Called by the packet handler at each chunk boundary. The track ids are saved for sortTS, and
	 * the key URL and wrapped key are copied onto the chunk, or "" and null without encryption.
	 */
	@Override
	public void startChunk(int audioTrackId, int videoTrackId, int dataTrackId, long timecode)
	{
		int chunkIndex = ++chunkCounter;
		
		this.audioTrackId = audioTrackId;
		this.videoTrackId = videoTrackId;
		this.dataTrackId = dataTrackId;
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		// setEncKeyOnce is false here, so no key unwrapping happens on this path.
		startChunkTS(chunkIndex, false, audioTrackId, videoTrackId, dataTrackId, timecode, encUrl, encRepeaterBytes, this.originRepeaterContext);

		// An 8-byte header block: the first 4 bytes stay zero until endChunk writes the chunk size
		// there, and the last 4 come from a fixed string's bytes. Sent as type 18, it bypasses the
		// audio/video queues and becomes the chunk's first block.
		byte[] block = new byte[8];
		byte[] lenBytes = Base64.lastIndexOf(63 * 23, "").getBytes();
		System.arraycopy(lenBytes, 0, block, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, block, 0, block.length, timecode), false);
	}
	
	/**
	 * The flush must come first so every queued and held block is in the chunk before its size is
	 * taken and written into the first block.
	 */
	@Override
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		
		// The size is written into the header block's first 4 bytes; a chunk with no blocks is
		// left as is.
		if (this.currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock firstBlock = this.currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(this.currentChunk.getSize(), firstBlock.getBuffer(), firstBlock.getOffset(), 4);
		}
			
		endChunkTS(timecode);

		// Any encryptor is closed after the chunk is stored, so the next chunk starts without one.
		if (this.encryptor != null)
			this.encryptor.close();
		this.encryptor = null;
	}

	/**
	 * Merges audio (type 8) and video (type 9) blocks into timecode order; any other type goes
	 * straight to encryptTS. flushAll empties both queues and then releases the held block.
	 */
	public void sortTS(SanJoseTSHolder holder, boolean flushAll)
	{
		boolean startSorting = false;
		
		// Without a video or data track id there is nothing to interleave, so blocks go out in
		// arrival order.
		if (this.videoTrackId==-1 || this.dataTrackId==-1)
		{
			if (holder != null)
				this.encryptTS(holder);
			if (flushAll)
				this.encryptTS(null);
			return;
		}
		
		if (holder != null)
		{
			switch(holder.getType())
			{
				case 8:
					this.audioHolders.add(holder);
					break;
				case 9:
					this.videoHolders.add(holder);
					break;
				default:
					this.encryptTS(holder);
					break;
			}
		}
		
		// Outside a flush, a block is released only while both queues have one, so the other track
		// cannot still deliver an earlier block, given that each track's timecodes rise.
		if(flushAll)
			startSorting = (this.audioHolders.size() > 0 || this.videoHolders.size() > 0);		
		else
			startSorting = (this.audioHolders.size() > 0 && this.videoHolders.size() > 0);
			
		while(startSorting)
		{
			long audioTimecode = Long.MAX_VALUE;
			if (this.audioHolders.size() > 0)
				audioTimecode = this.audioHolders.get(0).getTimecode();
			long videoTimecode = Long.MAX_VALUE;
			if (this.videoHolders.size() > 0)
				videoTimecode = this.videoHolders.get(0).getTimecode();
			
			// Ties go to audio. Example: audio [100, 123] and video [110] release audio 100, then
			// video 110 (110 < 123); then the video queue is empty, so audio 123 waits.
			if (videoTimecode < audioTimecode)
				this.encryptTS(this.videoHolders.remove(0));
			else
				this.encryptTS(this.audioHolders.remove(0));
			
			if(flushAll)
				startSorting = (this.audioHolders.size() > 0 || this.videoHolders.size() > 0);
			else
				startSorting = (this.audioHolders.size() > 0 && this.videoHolders.size() > 0);			
		}
		
		// The null call marks the held block as the last one of the chunk.
		if (flushAll)
			this.encryptTS(null);
	}
	
	/**
	 * Keeps a one-block delay: the incoming holder is held and the previously held one is written.
	 * When the incoming holder is null, the previous one is known to be final.
	 */
	public void encryptTS(SanJoseTSHolder holder)
	{
		if (this.pendingTSHolder != null)
		{
			if (this.encryptor != null)
			{
				byte[] block = this.pendingTSHolder.getBlock();
				int offset = this.pendingTSHolder.getOffset();
				int len = this.pendingTSHolder.getLen();
				// The final flag passed to encryptChunk is true only on a flush.
				byte[] encryptedBlock = this.encryptor.encryptChunk(block, offset, len, (holder == null));
				// When encryptChunk returns null, the block is kept as it was; otherwise the
				// holder is repointed at the whole encrypted array.
				if (encryptedBlock != null)
				{
					this.pendingTSHolder.setBlock(encryptedBlock);
					this.pendingTSHolder.setOffset(0);
					this.pendingTSHolder.setLen(encryptedBlock.length);
				}
			}
			this.addToChunkTS(this.pendingTSHolder);
			this.pendingTSHolder = null;
		}
		this.pendingTSHolder = holder;
	}
	
	/**
	 * Converts handler packets into blocks for sortTS and feeds the raw packet to any caption
	 * provider.
	 */
	@Override
	public void addToChunk(SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;
		
		if (holder.getType() == 8)
		{
			// Audio and video codec config packets are not added to the chunk and do not reach the
			// caption provider.
			if (holder.isCodecConfig())
				return;
			
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				// The data length is the packet's own length. addToChunkTS adds it to the chunk's
				// data size, which the bitrate and overhead figures use.
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
			// The caption provider gets the packet even when conversion returned no block.
			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
		}
		else if (holder.getType() == 9)
		{
			if (holder.isCodecConfig())
				return;
			
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				if (holder.getType() == 9)
					tsHolder.setKey(holder.isKey());
				sortTS(tsHolder, false);
			}
			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
		}
		else
		{
			// Any type other than audio or video is converted the same way, and the caption
			// provider receives it as a data packet.
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestDataPacket(holder.getPacket());
		}
	}
	
	/**
	 * Opens a new chunk and appends a chunk-start repeater entry carrying the index, mode, codec
	 * ids, key URL, start timecode, wrapped key and context.
	 */
	public void startChunkTS(int chunkIndex, boolean setEncKeyOnce, int streamMode, int videoCodecId, int audioCodecId, long timecode, String encUrl, byte[] encRepeaterBytes, String encRepeaterContext)
	{
		touch(System.currentTimeMillis());
		
		// Only the first call with setEncKeyOnce unwraps the given repeater bytes into encInfo's
		// key. Unwrapping uses repeaterKeyStr when set, or repeaterKeyEx with the passed context
		// otherwise.
		if (setEncKeyOnce && !this.encKeyNegotiated)
		{
			if (encRepeaterBytes != null && this.encInfo != null)
			{
				byte[] encKey = null;
				if (this.repeaterKeyStr != null)
					encKey = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKeyStr);
				else
					encKey = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, this.repeaterKeyEx, encRepeaterContext);
					
				if (encKey != null)
				{
					this.encInfo.setEncKeyBytes(encKey);
					String encKeyStr = BufferUtils.encodeHexString(encKey);
					this.encInfo.setEncKey(encKeyStr);
					
					this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			// Set even when unwrapping was skipped or returned null, so it is never retried.
			this.encKeyNegotiated = true;
		}
		
		this.currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		this.currentChunk.setStartTimecode(timecode);
		this.currentChunk.setCacheable(this.cacheable);
		this.currentChunk.setEncUrl(encUrl);
		this.currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.currentChunk.setStreamMode(streamMode);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, encUrl, timecode, encRepeaterBytes, encRepeaterContext);
		this.repeaterSequence++;
		synchronized(this.lock)
		{
			this.repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Closes the open chunk in three steps, each with its own error handling: a chunk-end repeater
	 * entry, then duration and logging, then storing and purging under lock.
	 */
	public void endChunkTS(long chunkStopTime)
	{
		touch(System.currentTimeMillis());
		
		if (this.currentChunk != null)
		{
			try
			{
				// indicate chunk end
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence, this.currentChunk.getChunkIndex(), chunkStopTime);
				this.repeaterSequence++;
				synchronized(this.lock)
				{
					this.repeaterHolders.add(repeaterHolder);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-16 - 19, "") + getContextStr()+Base64.lastIndexOf(59 - 41, ""),e);
			}
		}
		
		long largestChunkRemoved = 0;
		
		if (this.currentChunk != null)
		{
			try
			{
				// Example: start 20000 and stop 30010 give a duration of 10010.
				long chunkDuration = chunkStopTime - this.currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);
				
				if (this.chunkLogLimit < 0 || (this.chunkLogLimit != 0 && this.currentChunk.getChunkIndex() > this.chunkLogLimit))
				{ 
				}
				else
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 557 / 88) + getContextStr()+Base64.lastIndexOf(516 / 146, "")+ this.currentChunk.getChunkIndex() + 
						JSON.indexOf("", 235 / 59) + this.currentChunk.getAudioCount()+""+this.currentChunk.getVideoCount()+""+this.currentChunk.getVideoKeyCount()
						+JSON.indexOf("", 384 / 97)+chunkDuration);

				if (this.logChunkOverhead)
				{
					long rtmpTotal = 0;
					long tsTotal = currentChunk.getDataSize();
					for(LiveStreamingSanJoseBlock block : this.currentChunk.getBlockList())
					{
						rtmpTotal += block.getLen();
					}
					// Overhead in percent with two decimals, from the block total against the data
					// size. Example: 1,050,000 block bytes and 1,000,000 data bytes give
					// 50000*10000/1000000 = 500, then /100 = 5.0. A data size of 0 throws
					// ArithmeticException, which the catch below logs.
					double overhead = (rtmpTotal - tsTotal) * 10000 / tsTotal / (double)100;
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(25 * 53, "") + getContextStr()+Base64.lastIndexOf(102 + 80, "")+currentChunk.getChunkIndex()+JSON.indexOf("", -55 - -42)+rtmpTotal+""+tsTotal+Base64.lastIndexOf(-45 - 43, "")+overhead+"");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 50 - 9) + getContextStr()+Base64.lastIndexOf(-36 - -11, ""), e);
			}
		}
			
		try
		{
			// With no open chunk, the latest counter value still drives the purge and the playlist
			// rebuild.
			int chunkIndex = this.chunkCounter;
			synchronized(this.lock)
			{
				
				if (this.currentChunk != null)
				{
					this.chunks.put(this.currentChunk.getChunkIndex(), this.currentChunk);
					chunkIndex = this.currentChunk.getChunkIndex();
				}
				
				// Purging before updatePlaylists means the manifest and bootstrap data never list
				// removed chunks.
				this.purgeOldChunks(chunkIndex);
				
				this.updatePlaylists();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 36 + 26) + getContextStr() + Base64.lastIndexOf(5 - -57, ""),e);
		}
		// Cleared even if storing failed, so later metadata and codec calls wait for the next
		// startChunkTS.
		this.currentChunk = null;
	}

	/**
	 * Appends one block to the open chunk and mirrors it as a repeater entry tagged with the chunk
	 * index.
	 */
	public void addToChunkTS(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		
		// Blocks arriving while no chunk is open are dropped, and so is the null that ends a
		// flush.
		if (this.currentChunk == null || holder == null)
			return;
		
		try
		{
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence, this.currentChunk.getChunkIndex(), holder);
			this.repeaterSequence++;
			synchronized(this.lock)
			{
				this.repeaterHolders.add(repeaterHolder);
			}
			
			byte[] block = holder.getBlock();
			
			switch(holder.getType())
			{
				case 8:
					// Audio, video and video key frame counts feed the chunk summary logged in
					// endChunkTS.
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					
					if (holder.isKey())
					{
						currentChunk.incVideoKeyCount();
					}
					break;
			}

			// The stored block may be the encrypted copy, while the data size grows by the
			// original length set in addToChunk.
			currentChunk.addBlock(block, holder.getOffset(), holder.getLen());
			currentChunk.incDataSize(holder.getDataLen());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 25 * 5) + this.getContextStr()+Base64.lastIndexOf(38 - -63, ""),e);
		}
	}

	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;
		synchronized(this.lock)
		{
			int len = this.repeaterHolders.size();
			if (len > 0)
				lastSeq = this.repeaterHolders.get(len-1).getSequence();
		}
		return lastSeq;
	}
	
	/**
	 * Appends, without clearing the caller's list, the entries from sequence startSeq onward, or
	 * every entry when startSeq is negative.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItemList, long startSeq)
	{
		
		synchronized(this.lock)
		{
			if (startSeq < 0)
			{
				repeaterItemList.addAll(this.repeaterHolders);
			}
			else
			{
				int len = this.repeaterHolders.size();
				if (len > 0)
				{
					// Sequence numbers are consecutive, so the list position is startSeq minus the
					// first sequence. Example: first sequence 40 and startSeq 45 start at position
					// 5. A startSeq already purged gives a negative index and adds nothing; one
					// past the end also adds nothing.
					int startIndex = (int)(startSeq - this.repeaterHolders.get(0).getSequence());
					if (startIndex >= 0) 
					{
						for(int i = startIndex; i < len; i++)
						{
							repeaterItemList.add(this.repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs under lock from endChunkTS with the newest chunk index.
	 */
	private final void purgeOldChunks(int startChunk)
	{
		long largestChunkRemoved = -1;
		// Removes from the oldest end and remembers the latest start timecode among removed chunks
		// for caption purging.
		while (this.chunks.size() > this.maxChunkCount)
		{
			LiveStreamPacketizerSanJoseChunk chunk = this.chunks.remove(this.chunks.firstKey());
			if (chunk != null)
				largestChunkRemoved = Math.max(largestChunkRemoved, chunk.getStartTimecode());
		}
		
		int len = this.repeaterHolders.size();
		// Drops from the front only, stopping at the first entry that is recent enough. Example:
		// startChunk 20 and keep 4 remove leading entries with chunk id below 16. Entries made
		// with chunk id 0, such as metadata entries, fall below the threshold once startChunk
		// exceeds repeaterKeepChunks.
		while (len > 0 && this.repeaterHolders.get(0).getChunkId() < startChunk - this.repeaterKeepChunks)
		{
			this.repeaterHolders.remove(0);
			len--;
		}
		
		if (this.liveTimedTextProvider != null)
		{
			// Captions are purged only if a chunk was actually removed, since the marker starts at
			// -1.
			if (largestChunkRemoved >= 0)
				this.liveTimedTextProvider.purgeCaptions(largestChunkRemoved);
		}
		
		if (this.repeaterHolders.size() > this.peakRepeaterSize)
			this.peakRepeaterSize = this.repeaterHolders.size(); 
	}
	

	/**
	 * Maps a chunk file name to its index; a negative index, a missing chunk or a parse error
	 * gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkFileName)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkId = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkFileName);
			if (chunkId >= 0)
			{
				synchronized(this.lock)
				{
					chunk = this.chunks.get(new Integer(chunkId));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(1058 / 230, ""), e);
		}
		return chunk;
	}

	/**
	 * Returns the oldest and newest chunk index. On an empty map firstKey throws
	 * NoSuchElementException, which is logged, and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long chunkRange[] = new long[2];
		try
		{
			synchronized(this.lock)
			{
				chunkRange[0] = this.chunks.firstKey();
				chunkRange[1] = this.chunks.lastKey();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 37 * 53),e);
		}
		return chunkRange;
	}
	
	/**
	 * The index is cast to int for the lookup; negative indices give null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkId)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkId >= 0)
			{
				synchronized(this.lock)
				{
					chunk = this.chunks.get(new Integer((int)chunkId));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-41 - 33, ""),e);
		}
		return chunk;
	}
	
	
	public boolean isPlaylistReady()
	{
		boolean ready = false;
		synchronized(this.lock)
		{
			ready = (this.chunks.size() >= this.minPlaylistChunks);
		}
		return ready;
	}
	
	public String getPlaylistStr()
	{
		String s = "";
		synchronized(this.lock)
		{	
			s = this.playlistStr;
		}
		return s;
	}
	
	public String getPlaylistFragmentStr()
	{
		String s = "";
		synchronized(this.lock)
		{	
			s = this.playlistFragmentStr;
		}
		return s;
	}
	
	public byte[] getABSTFullData()
	{
		byte[] abstData = null;
		synchronized(this.lock)
		{	
			abstData = this.abstFull.bytes;
		}
		return abstData;
	}

	/**
	 * Returns the full bootstrap bytes when useFullAbst is set, otherwise the one-entry-shorter
	 * start version; either can be null before the first chunk.
	 */
	public byte[] getABSTStartData()
	{
		byte[] abstData = null;
		synchronized(this.lock)
		{
			
			abstData = (this.useFullAbst ? this.abstFull.bytes : this.abstStart.bytes);
		}
		return abstData;
	}

	public int getABSTBoostrapVersion()
	{
		int bootstrapVersion = -1;
		synchronized(this.lock)
		{
			bootstrapVersion = this.abstBootstrapVersion;
		}
		return bootstrapVersion;
	}
	
	/**
	 * Callers that read chunks or several values together must hold this lock.
	 */
	public Object getLock()
	{
		return this.lock;
	}

	public String getTitleStr()
	{
		return this.titleStr;
	}
	
	public void setTitleStr(String s)
	{
		this.titleStr = s;
	}
	
	/**
	 * Called with lock held by resetStream and endChunkTS. Does nothing while chunks is empty.
	 */
	private final void updatePlaylists()
	{
		try
		{
			if (this.chunks.size() > 0)
			{
				// The bitrate is measured once from the oldest chunk, in bits per second. Example:
				// 1,250,000 bytes over 10000 ms give 1,250,000*8*1000/10000 = 1,000,000.
				if (this.bitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(this.chunks.firstKey());
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();
					if (dataSize > 0 && duration > 0)
						this.bitrate = (int)(dataSize * 8 * 1000 / duration);
				}
				
				// manifest
				buildPlaylists();

				// abst data
				playlistVersion++;
				// Both bootstrap variants share the new version number, which
				// getABSTBoostrapVersion then reports.
				this.abstBootstrapVersion = playlistVersion;
				this.abstFull = buildABST(true, playlistVersion);
				this.abstStart = buildABST(false, playlistVersion);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(95 - 52, ""), e); 
		}
	}
	
	
	public static String xmlCleanStr(String s)
	{
		return s;
	}

	
	/**
	 * Builds one manifest over several packetizers: the first pass finds the largest video size,
	 * and the second appends each stream's fragment with its bitrate filled in. Any exception is
	 * logged and the text built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex httpIndex, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> liveStreamPackMap)
	{
		StringBuffer manifestBuf = new StringBuffer();
		try
		{
			int streamWidth = 0;
			int streamHeight = 0;
			
			List<Long> streamBitrateList = httpIndex.getBitrates();

			// Keeps the width and height of the stream whose newest chunk has the widest display.
			// A packetizer with an empty chunk map makes lastKey throw, which ends the build with
			// an empty result, since nothing has been appended yet.
			Iterator<String> keys = liveStreamPackMap.keySet().iterator();
			while (keys.hasNext())
			{
				String streamName = keys.next();

				LiveStreamPacketizerSanJose liveStreamPacketizer = liveStreamPackMap.get(streamName);
				LiveStreamPacketizerSanJoseChunk lastChunk = null;
				MediaCodecInfoVideo codecInfoVideo = null;
				
				synchronized(liveStreamPacketizer.getLock())
				{
					// Read under that packetizer's lock; streams without video codec info in their
					// newest chunk are skipped.
					lastChunk = liveStreamPacketizer.chunks.get(liveStreamPacketizer.chunks.lastKey());
					if (lastChunk == null)
						continue;
					
					codecInfoVideo = lastChunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
				}
				
				int videoWidth = 0;
				int videoHeight = 0;
				videoWidth = codecInfoVideo.getDisplayWidth(); 
				videoHeight = codecInfoVideo.getDisplayHeight();
				if (videoWidth > streamWidth)
				{
					streamWidth = videoWidth;
					streamHeight = videoHeight;
				}
			}
			
			manifestBuf.append(JSON.indexOf("", 14 - -45));
			manifestBuf.append(JSON.indexOf("", 2 - -7));
			if (titleStr != null)
				manifestBuf.append(JSON.indexOf("", 341 / 81)+xmlCleanStr(titleStr)+JSON.indexOf("", -61 - -46)+"\n");
			if (streamWidth > 0 && streamHeight > 0)
			{
				manifestBuf.append(Base64.lastIndexOf(30 - -12, "")+streamWidth+Base64.lastIndexOf(836 / 150, "")+"\n");
				manifestBuf.append(Base64.lastIndexOf(1557 / 250, "")+streamHeight+JSON.indexOf("", 32 + 105)+"\n");
			}
			manifestBuf.append(Base64.lastIndexOf(-14 + 44, ""));
			manifestBuf.append(JSON.indexOf("", 20 + 106));

			manifestBuf.append(JSON.indexOf("", 1107 / 168));
			// Bitrates are taken by position, so streamNames must be in the same order as
			// httpIndex.getBitrates().
			int streamIndex = 0;
			keys = streamNames.iterator();
			while(keys.hasNext())
			{
				String streamName = keys.next();
				LiveStreamPacketizerSanJose liveStreamPacketizer = liveStreamPackMap.get(streamName);
				
				long bitrate = streamBitrateList.get(streamIndex);
				long bitrateKB = bitrate / 1024;
				// Kilobits are rounded down but never below 1. Example: 800000 gives 781 and 500
				// gives 1.
				if (bitrateKB <= 0)
					bitrateKB = 1;
				String bitrateStr = bitrate+"";
				String bitrateKBStr = bitrateKB+"";
				// Three placeholder tokens in the stream's fragment text are replaced by the
				// bitrate, the kilobit value and the bitrate again.
				manifestBuf.append(liveStreamPacketizer.getPlaylistFragmentStr().replace(Base64.lastIndexOf(1133 / 228, ""), bitrateStr).replace(Base64.lastIndexOf(41 * 15, ""), bitrateKBStr).replace(JSON.indexOf("", 59 * 13), bitrateStr));
				streamIndex++;
			}
			
			manifestBuf.append(Base64.lastIndexOf(46 - 45, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.indexOf("", 3 + 92), e); 
		}
		return manifestBuf.toString();
	}

	/**
	 * Produces the single-stream manifest and the fragment that getMultibitratePlaylistF4M merges;
	 * both are stored under lock at the end.
	 */
	private final void buildPlaylists()
	{
		StringBuffer manifestBuf = new StringBuffer();
		StringBuffer manifestFragmentBuf = new StringBuffer();

		try
		{
			int streamWidth = 0;
			int streamHeight = 0;
			
			int dsi = 0;
			byte[] dsiBlock = null;
			int dsiOffset = 0;
			int dsiLen = 0;
			
			// The metadata block comes from the same chunk that getMetaDataChunk's sparse rule
			// picks; its first 11 and last 4 bytes are left out of the embedded data.
			SanJoseTSHolder metaDataChunk = this.getMetaDataChunk();
			if (metaDataChunk != null)
			{
				dsiBlock = metaDataChunk.getBlock();
				dsiOffset = metaDataChunk.getOffset() + 11;
				dsiLen = metaDataChunk.getLen() - 15;
				
				dsi = 0;
				if (dsiBlock[dsiOffset + dsi] == 0)
				{
					dsi++;
				}
			}

			// This is the live map, not a copy; updatePlaylists runs with lock held and only when
			// the map is non-empty, so lastKey has a key.
			SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunksCopyMap = this.chunks;
			LiveStreamPacketizerSanJoseChunk lastChunk = chunksCopyMap.get(chunksCopyMap.lastKey());
			if (lastChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = lastChunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					streamWidth = codecInfoVideo.getDisplayWidth(); 
					streamHeight = codecInfoVideo.getDisplayHeight();
				}
			}
			
			// The metadata bytes are embedded Base64-encoded, and only when a metadata holder
			// exists.
			String dataStr = null;
			if (dsiBlock != null)
				dataStr = Base64.encodeBytes(dsiBlock, dsiOffset, dsiLen, 8);
			String bootstrapId = Base64.lastIndexOf(-52 - -21, "");
			
			manifestBuf.append(Base64.lastIndexOf(61 + 112, ""));
			manifestBuf.append(JSON.indexOf("", 9 * 7));
			if (this.streamName != null)
				manifestBuf.append(Base64.lastIndexOf(-29 - -35, "") + xmlCleanStr(this.streamName) + JSON.indexOf("", 768 / 201)+"\n");
			if (streamWidth > 0 && streamHeight > 0)
			{
				manifestBuf.append(Base64.lastIndexOf(-60 - 27, "")+ streamWidth + JSON.indexOf("", 591 / 133)+"\n");
				manifestBuf.append(JSON.indexOf("", 41 * 25)+ streamHeight + JSON.indexOf("", -52 - 61)+"\n");
			}
			manifestBuf.append(Base64.lastIndexOf(117 + 51, ""));
			manifestBuf.append(JSON.indexOf("", 983 / 219));
			manifestBuf.append(Base64.lastIndexOf(177 / 38, ""));
			// 125000 stands in for the bitrate until updatePlaylists has measured one.
			int bitrate = 125000;
			if (this.bitrate > 0)
				bitrate = this.bitrate;
			String bitrateKBStr = "";
			String dimensionStr = "";
			// Dimension and kilobit attributes are added only once their values are known.
			if (streamWidth > 0 && streamHeight > 0)
				dimensionStr += Base64.lastIndexOf(126 + 73, "")+ streamWidth +Base64.lastIndexOf(29 * 63, "")+streamHeight+Base64.lastIndexOf(158 / 36, "") ;
			if (this.bitrate > 0)
				bitrateKBStr += Base64.lastIndexOf(360 / 99, "")+(this.bitrate/1024)+JSON.indexOf("", 478 / 80);
			manifestBuf.append(JSON.indexOf("", 645 / 144)+dimensionStr+bitrateKBStr+JSON.indexOf("", 1391 / 206)+JSON.indexOf("", 52 - 30).replace("", this.randomSuffix).replace(JSON.indexOf("", 1182 / 238), bitrate+"") + Base64.lastIndexOf(36 - 55, "")+"\n");
			if (dataStr != null)
				manifestBuf.append(JSON.indexOf("", 782 / 146) + dataStr + Base64.lastIndexOf(-59 - -40, "")+"\n");
			manifestBuf.append(Base64.lastIndexOf(1724 / 250, ""));
			manifestBuf.append(JSON.indexOf("", 47 - 54) + bootstrapId + JSON.indexOf("", 18 - -6) +JSON.indexOf("", 59 + 18).replace("", bitrate+"") + JSON.indexOf("", 61 * 61)+"\n");
			manifestBuf.append(Base64.lastIndexOf(136 / 33, ""));
			
			manifestFragmentBuf.append(Base64.lastIndexOf(45 * 59, "")+bootstrapId+Base64.lastIndexOf(-35 - -58, "")+JSON.indexOf("", -60 - 14).replace("", "")+Base64.lastIndexOf(-51 - -19, "")+"\n");
			
			String fragmentPrefix = JSON.indexOf("", 15 * 43) + dimensionStr + Base64.lastIndexOf(111 + 27, "") + JSON.indexOf("", -2 - 32) + JSON.indexOf("", 1091 / 224);
			String fragmentBody = JSON.indexOf("", -15 - 62).replace("", this.randomSuffix);
			String bitrateToken = Base64.lastIndexOf(703 / 166, "");
			manifestFragmentBuf.append(fragmentPrefix + fragmentBody.replace(bitrateToken, bitrateToken) + Base64.lastIndexOf(26 + 126, "")+"\n");
			if (dataStr != null)
				manifestFragmentBuf.append(Base64.lastIndexOf(-44 - -45, "") + dataStr + JSON.indexOf("", 95 - 73)+"\n");
			manifestFragmentBuf.append(JSON.indexOf("", 184 / 58));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(-30 + 50, ""), e);
		}

		// Stored even after an exception, so a failed build leaves whatever text was appended
		// before the failure.
		synchronized(this.lock)
		{
			this.playlistStr = manifestBuf.toString();
			this.playlistFragmentStr = manifestFragmentBuf.toString();
		}
	}
	
	/**
	 * Serializes the bootstrap box with a segment table of one entry and a fragment table listing
	 * the newest chunks. addSingleFrag adds one more fragment entry. Returns null when there are
	 * no chunks.
	 */
	private final ABSTData buildABST(boolean addSingleFrag, int abstVersion)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer dataBuf = null;
		int boxLen = 0;
		long firstChunk = -1;
		long lastChunk = -1;
		
		try
		{
			int chunkCount = this.chunks.size();
			if (chunkCount > 0)
			{
				// abst box
				int f4vVersion = 1;
				String bootstrapId = this.titleStr;
				String movieId = Base64.lastIndexOf(53 * 55, "");
				String movieQuery = "";
				String movieUrl = "";
				String segmentQualityStr = "";
				String fragmentQualityStr = "";

				// asrt box
				int chunkFragCount = 1;
				
				// afrt box
				int timescale = 1000;

				// Start position of the window within the chunk map. Example: 10 chunks and a
				// window of 4 start at 5 (5 entries) with addSingleFrag, or at 6 (4 entries)
				// without it; 3 chunks start at 0.
				int chunkIndex = chunkCount - (addSingleFrag ? this.abstWindowChunks+1 : this.abstWindowChunks);
				if (chunkIndex < 0)
					chunkIndex = 0;
				
				// Fragment numbers are the oldest chunk's index plus the position, which assumes
				// chunk indices in the map are contiguous. Example: oldest 21 and positions 5 to 9
				// list chunks 26 to 30.
				LiveStreamPacketizerSanJoseChunk currentAbstChunk = this.chunks.get(this.chunks.firstKey());
						
				int abstChunkCount = chunkCount - chunkIndex;
				int abstChunkId = currentAbstChunk.getChunkIndex();
				
				
				// boxLen only sizes the buffer. Each box starts with a 4-byte placeholder whose
				// position is passed to writeAtomSize once the box is complete.
				boxLen = 8;
				boxLen += 4; // version + flags
				
				boxLen += 4; // bootstrap info version
				boxLen += 1; // profile, live and update flags
				boxLen += 4; // time scale
				boxLen += 8; // current media time
				boxLen += 8; // smpte time code offset
				
				boxLen += SanJoseUtilities.getABSTStringLength(bootstrapId);
				
				boxLen += 1; // number of server entries
				boxLen += 1; // empty server entry
				boxLen += 1; // number of quality entries
				
				boxLen += SanJoseUtilities.getABSTStringLength(movieId) + SanJoseUtilities.getABSTStringLength(movieQuery)
						+ SanJoseUtilities.getABSTStringLength(movieUrl);
				
				boxLen += 1; // segment run table count
				
				// asrt box
				boxLen += 8; // box header
				boxLen += 4; // version + flags
				boxLen += 1; // number of quality entries
				boxLen += SanJoseUtilities.getABSTStringLength(segmentQualityStr);
				boxLen += 4; // entry count
				// 8 bytes per segment entry (two 4-byte fields), and 16 bytes per fragment entry
				// (4-byte number, 8-byte timestamp, 4-byte duration).
				boxLen += (chunkFragCount << 3); // entry data
				
				boxLen += 1; // fragment run table count
				
				// afrt box
				boxLen += 8;
				boxLen += 4; // version + flags
				
				boxLen += 4; // timescale
				
				boxLen += 1; // number of quality entries
				boxLen += SanJoseUtilities.getABSTStringLength(fragmentQualityStr);
				
				boxLen += 4; // chunk count
				boxLen += (abstChunkCount << 4); // entry data
				
				// Because the buffer exists before any write, an exception partway through still
				// returns ABSTData built from the bytes written so far.
				dataBuf = new SanJoseRandomAccessBuffer(boxLen);
				
				byte[] dataLen4 = new byte[4];
				byte[] dataLen8 = new byte[8];

				long abstBoxPos = dataBuf.getFilePointer(); 
				dataBuf.write(dataLen4);
				dataBuf.write(Base64.lastIndexOf(51 + 25, "").getBytes());

				BufferUtils.longToByteArray(f4vVersion, dataLen4, 0, 1);
				dataBuf.write(dataLen4, 0, 1);
				
				BufferUtils.longToByteArray(0, dataLen4, 0, 3);
				dataBuf.write(dataLen4, 0, 3);
				
				BufferUtils.intToByteArray(abstVersion, dataLen4, 0, 4);
				dataBuf.write(dataLen4);
				
				int profile = 0;
				boolean isLive = true;
				boolean isUpdate = true;
				// Profile 0 with the live flag (32) and update flag (16) gives a flags byte of 48.
				BufferUtils.intToByteArray((profile << 6) + (isLive ? 32 : 0) + (isUpdate ? 16 : 0), dataLen4, 0, 1);
				dataBuf.write(dataLen4, 0, 1);
				
				BufferUtils.longToByteArray(timescale, dataLen8, 0, 4);
				dataBuf.write(dataLen8, 0, 4);
				
				// Defaults to 5000 and is replaced by the start timecode of the newest chunk, or
				// of the chunk chosen by the sparse step. Example: step 3, gap 2, oldest 5, newest
				// 12: 12-5 = 7 > 3, step min(7-2, 3) = 3, chunk 12-2 = 10.
				long currentMediaTime = 5000;
				
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(this.chunks.lastKey());
				if (this.sparseChunkStep > 1 && this.sparseChunkGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk oldestChunk = this.chunks.get(this.chunks.firstKey());
					int firstChunkIndex = oldestChunk.getChunkIndex();
					int chunkIndex1 = chunk.getChunkIndex();
					if (chunkIndex1 - firstChunkIndex > this.sparseChunkGap + 1)
					{
						int sparseStep = chunkIndex1 - firstChunkIndex - this.sparseChunkGap;
						if (sparseStep > this.sparseChunkStep)
							sparseStep = this.sparseChunkStep;
						
						chunk = this.chunks.get(new Integer(chunkIndex1 - (sparseStep - 1)));
					}
				}
				if (chunk != null)
					currentMediaTime = chunk.getStartTimecode();
				
				BufferUtils.longToByteArray(currentMediaTime, dataLen8, 0, 8);
				dataBuf.write(dataLen8);
				
				long smpteTimeCode = 0;
				BufferUtils.longToByteArray(smpteTimeCode, dataLen8, 0, 8);
				dataBuf.write(dataLen8);
				
				// Strings are written as bytes followed by a zero terminator.
				dataBuf.write(bootstrapId.getBytes());
				dataBuf.write(0);
				
				// server entry table - one empty entry
				dataBuf.write(1);
				dataBuf.write(0);
				
				// quality entry table - one entry
				dataBuf.write(1);
				dataBuf.write(movieId.getBytes());
				dataBuf.write(0);
				dataBuf.write(movieQuery.getBytes());
				dataBuf.write(0);
				dataBuf.write(movieUrl.getBytes());
				dataBuf.write(0);
				
				dataBuf.write(1);

				long asrtPos = dataBuf.getFilePointer();
				dataBuf.write(dataLen4);
				dataBuf.write(Base64.lastIndexOf(-22 - -44, "").getBytes());

				BufferUtils.longToByteArray(1, dataLen4, 0, 1);
				dataBuf.write(dataLen4, 0, 1);

				BufferUtils.longToByteArray((isUpdate ? 1 : 0), dataLen4, 0, 3);
				dataBuf.write(dataLen4, 0, 3);
				
				dataBuf.write(1);
				dataBuf.write(segmentQualityStr.getBytes());
				dataBuf.write(0);
				
				BufferUtils.longToByteArray(chunkFragCount, dataLen4, 0, 4);
				dataBuf.write(dataLen4);
				
				// The single segment entry starts at segment 1 with -1 written in its 4-byte
				// fragments-per-segment field.
				int pos = 1;
				for (int i = 0; i < chunkFragCount; i++)
				{
					BufferUtils.longToByteArray(pos, dataLen4, 0, 4);
					dataBuf.write(dataLen4);
																		
					BufferUtils.longToByteArray(-1L, dataLen4, 0, 4);
					dataBuf.write(dataLen4);

					pos++;
				}
				
				// The inner tables' sizes are written before the outer box's size, which covers
				// them.
				dataBuf.writeAtomSize(asrtPos);
				
				// afrt box
				dataBuf.write(1);
				
				long afrtBoxPos = dataBuf.getFilePointer(); 
				dataBuf.write(dataLen4);
				dataBuf.write(Base64.lastIndexOf(431 / 101, "").getBytes());

				BufferUtils.longToByteArray(1, dataLen4, 0, 1);
				dataBuf.write(dataLen4, 0, 1);
				
				
				BufferUtils.longToByteArray((isUpdate ? 1:0), dataLen4, 0, 3);
				dataBuf.write(dataLen4, 0, 3);
				
				BufferUtils.longToByteArray(timescale, dataLen4, 0, 4);
				dataBuf.write(dataLen4);

				dataBuf.write(1);
				
				dataBuf.write(fragmentQualityStr.getBytes());
				dataBuf.write(0);
				
				BufferUtils.longToByteArray(abstChunkCount, dataLen4, 0, 4);
				dataBuf.write(dataLen4);
				
				for (int i = chunkIndex; i < chunkCount; i++)
				{
					// A missing chunk for a computed index throws here, and the catch logs it.
					int abstChunkIndex = abstChunkId + i;
					if (firstChunk < 0)
						firstChunk = abstChunkIndex;
					lastChunk = abstChunkIndex;
					
					chunk = this.chunks.get(new Integer(abstChunkId + i));
					long chunkDuration = chunk.getDuration();
					long chunkStartTimecode = chunk.getStartTimecode();
					
					
					// first fragment
					BufferUtils.longToByteArray(abstChunkIndex, dataLen4, 0, 4);
					dataBuf.write(dataLen4);
					
					
					// fragment timestamp
					BufferUtils.longToByteArray(chunkStartTimecode, dataLen8, 0, 8);
					dataBuf.write(dataLen8);

					// duration
					BufferUtils.longToByteArray(chunkDuration, dataLen4, 0, 4);
					dataBuf.write(dataLen4);

					long chunkEndTimecode = chunkStartTimecode + chunkDuration; 
				}
				
				dataBuf.writeAtomSize(afrtBoxPos);
				dataBuf.writeAtomSize(abstBoxPos);
				
				dataBuf.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(1509 / 251, ""), e);
		}
		
		if (dataBuf != null)
		{
			abstData = new ABSTData();
			abstData.bytes = dataBuf.toArray();
			abstData.firstChunkIndex = firstChunk;
			abstData.lastChunkIndex = lastChunk;
		}
		
		return abstData;
	}

	/**
	 * Returns the metadata holder of the newest chunk, or of the chunk the sparse step points to;
	 * null when there are no chunks, the chosen index is missing or it has no metadata.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;
		
		synchronized (this.lock)
		{
			if (this.chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(this.chunks.lastKey());
				// Same selection rule as in buildABST, so the manifest metadata and the bootstrap
				// media time come from the same chunk.
				if (this.sparseChunkStep > 1 && this.sparseChunkGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = this.chunks.get(this.chunks.firstKey());
					int firstChunkIndex = firstChunk.getChunkIndex();
					int chunkIndex = chunk.getChunkIndex();
					if (chunkIndex - firstChunkIndex > this.sparseChunkGap + 1)
					{
						int sparseStep = chunkIndex - firstChunkIndex - this.sparseChunkGap;
						if (sparseStep > this.sparseChunkStep)
							sparseStep = this.sparseChunkStep;
						chunk = this.chunks.get(new Integer(chunkIndex - (sparseStep - 1)));
					}
				}
				if (chunk != null)
				{
					SanJoseTSHolder dsiHolder = chunk.getMetaDataHolder();
					if (dsiHolder != null)
						metaDataHolder = dsiHolder;
				}
			}
		}
		
		return metaDataHolder;
	}
	
	/**
	 * Reads the video profile from the oldest stored chunk; 0 when there is no chunk or no video
	 * codec info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		
		synchronized (this.lock)
		{
			if (this.chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(this.chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						profileIDC = codecInfoVideo.getVideoProfile();
				}
			}
		}
		
		return profileIDC;
	}

	/**
	 * Returns the peak size recorded by purgeOldChunks, not the current list size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return this.peakRepeaterSize;
	}

}
