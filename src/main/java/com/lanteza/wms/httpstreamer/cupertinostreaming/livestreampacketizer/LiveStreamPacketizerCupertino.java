/*
 * Turns the packets of one live stream into numbered media chunks and the playlist text that lists
 * them. Packets enter through internalHandlePacket and go to a CupertinoPacketHandler, which picks
 * chunk boundaries and calls back startChunk, addToChunk and endChunk through the chunk writer.
 * Each enabled rendition (combined, audio-only, video-only) converts packets with its own TS
 * packetizer. Each then interleaves audio and video by timecode, optionally encrypts whole chunks
 * one holder behind, and stores finished chunks in a sorted map. Three locks split the shared
 * state: chunkLock for the chunk maps and repeater holder list, encLock for the key info and
 * encryptors, playlistLock for the published strings. init must run before any packet arrives.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as its own chunk writer by default, so the packet handler's chunk callbacks land on this
 * object unless setChunkWriter replaces it before configurePacketHandler runs.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	public static final boolean DEFAULT_ENABLEWEBVTTCAPTIONS = false;
	public static final boolean DEFAULT_CREATEAUDIOONLYRENDITION = false;
	public static final boolean DEFAULT_ALWAYSSENDZEROPACKETLEN = false;
	/**
	 * Stream mode ids stored on each chunk and used to pick the output container: TS, or one of
	 * the three raw audio formats that addToChunk handles with their own conversion calls.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";
	/**
	 * Default bound on how many finished chunks each map keeps; removeOldChunks and its audio and
	 * video forms drop the lowest keys until the size is back at this bound.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	/**
	 * Default chunk length target in the same units as the chunk timecodes; the playlist builders
	 * compare chunk durations with it and the bitrate getters divide by it.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int KEYFRAMEONLYDURATIONTARGET = 2000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	/**
	 * Default passed to the packet handler as its wait-for-codec time; this class only forwards
	 * it.
	 */
	public static final int WAITFORCODECTIME = 8000;

	/**
	 * Configured copies of the defaults above; init may override each, and configurePacketHandler
	 * hands several of them to the packet handler, so they must be final before that call.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * How many of the newest stored chunks each playlist lists; with 10 stored and 3 here, only
	 * the last 3 appear.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Values above 1 make the isEmpty*Playlist checks report empty until the main chunk map holds
	 * at least this many chunks.
	 */
	private int minChunkCount = 1;
	/**
	 * Repeater holders whose chunk id lies more than this many ids behind the newest stored chunk
	 * are dropped in removeOldChunks.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;

	/**
	 * Which renditions are built; each flag gates its own chunk, packetizer work, encryptor, sort
	 * path and playlist, and any mix of the three can be on.
	 */
	private boolean audioOnlyRendition = DEFAULT_CREATEAUDIOONLYRENDITION;
	private boolean videoOnlyRendition = false;
	private boolean audioVideoRendition = true;

	/**
	 * Negative means no forced profile; init logs the forced profile only when this is zero or
	 * more.
	 */
	private int forceAACProfile = -1;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * Passed to the packet handler as its chunkBreakOnPTS flag.
	 */
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encUrlPrefix = null;
	private boolean serverEncryption = false;

	private String repeaterKey = null;
	private String repeaterKeyEx = null;
	
	private boolean useRelativeUrls = true;
	private boolean logChunkStats = false;
	private String titleStr = "";
	private boolean allowCache = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean onChunkStartResetCounter = true;
	/**
	 * When set without a chunk id handler, chunk ids for playlists come from the start timecode
	 * divided by the target duration instead of the running counter.
	 */
	private boolean chunkIdByTime = false;
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;

	/**
	 * Guards the three chunk maps, the three by-time lookups while they are rebuilt, the bitrate
	 * calculators and the repeater holder list.
	 */
	private Object chunkLock = new Object();
	/**
	 * Finished chunks keyed by chunk index; the playlist builders look entries up as first key
	 * plus an offset, so they expect the stored indexes to be consecutive.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

	/**
	 * Maps a custom chunk id to the internal chunk index; rebuilt from the stored chunks whenever
	 * old chunks are trimmed, and consulted by the getChunk*ByFilename lookups.
	 */
	private Map<Long, Integer> chunkIndexByTime = new HashMap<Long, Integer>();
	private Map<Long, Integer> audioChunkIndexByTime = new HashMap<Long, Integer>();
	private Map<Long, Integer> videoChunkIndexByTime = new HashMap<Long, Integer>();
	
	/**
	 * Shared counter for all renditions: startChunk increments it before use, so the first chunk
	 * of a stream is 1 and the combined, audio and video chunks of one period share an index.
	 */
	private int currentChunkIndex = 0;

	/**
	 * Per-rendition counts of chunks already logged, compared with maxChunkLogCount and cleared by
	 * resetStream.
	 */
	private int mainLoggedChunkCount = 0;
	private int audioLoggedChunkCount = 0;
	private int videoLoggedChunkCount = 0;
	private int endedChunkCount = 0;
	
	/**
	 * Published playlist texts: the build methods replace each one whole under playlistLock, and
	 * the getters copy the reference under the same lock so readers never see a half-built text.
	 */
	String playlistStr = Base64.lastIndexOf(58 - 37, "");
	String playlistAudioStr = JSON.indexOf("", 47 * 23);
	String playlistVideoStr = Base64.lastIndexOf(262 / 43, "");
	/**
	 * Codec and resolution strings taken from the first listed chunk in the last playlist build;
	 * null until a chunk carrying codec info has been listed.
	 */
	String codecsStr = null;
	String resolutionStr = null;
	String codecsAudioStr = null;
	String codecsVideoStr = null;
	private Object playlistLock = new Object();
	private boolean unusedFlag = false;

	/**
	 * One packetizer per rendition so each keeps its own continuity counters, codec config and
	 * encryptor setting.
	 */
	private CupertinoTSPacketizer mainTSPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioTSPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer videoTSPacketizer = new CupertinoTSPacketizer();

	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * Packet ids written into the TS output; init may override them and copies the same three
	 * values to all three packetizers.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;

	/**
	 * Next sequence number for a repeater holder. Each holder that is created takes the next value
	 * and is appended, and holders are only removed from the front, so a holder's list position
	 * equals its sequence minus the first holder's sequence; getRepeaterItems depends on this.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Minus one until the first startChunk; afterwards they hold the container chosen for the
	 * current chunk of each rendition.
	 */
	private int mainStreamMode = -1;
	private int audioStreamMode = -1;
	private int videoStreamMode = -1;
	/**
	 * Codec ids of the current chunk; minus one in either makes sortTS pass holders straight
	 * through without interleaving.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	
	/**
	 * Chunks being filled; null before the first startChunk and after each endChunk*TS, and the
	 * addToChunk*TS methods drop data while they are null.
	 */
	private LiveStreamPacketizerCupertinoChunk mainChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;

	/**
	 * Codec info of the previous finished chunk per rendition, used to flag a chunk whose codec
	 * info differs from the one before it.
	 */
	private MediaCodecInfoVideo lastMainVideoCodecInfo = null;
	private MediaCodecInfoAudio lastMainAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	/**
	 * Guards encInfo and the three encryptors, which are touched both by chunk work and by the key
	 * refresh at each chunk start.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	
	private ICupertinoEncryptor mainEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	private ICupertinoEncryptor videoEncryptor = null;

	/**
	 * Each pending holder is written one call late, so the chunk encryptor can be told which block
	 * is the last of the chunk.
	 */
	private CupertinoTSHolder pendingTSHolder = null;
	private CupertinoTSHolder pendingAudioTSHolder = null;
	private CupertinoTSHolder pendingVideoTSHolder = null;
	/**
	 * Audio and video holders of the combined rendition waiting to be merged in timecode order by
	 * sortTS.
	 */
	private List<CupertinoTSHolder> audioSortList = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoSortList = new ArrayList<CupertinoTSHolder>();
	
	private BitrateCalculator mainBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	private BitrateCalculator videoBitrate = new BitrateCalculator();

	/**
	 * ID3 frame sets written at the start (header) and end (footer) of each chunk of the matching
	 * rendition when data events are on and the set is not empty; the bitrate getters also add
	 * their size.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();

	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();

	private ID3Frames id3HeaderVideo = new ID3Frames();
	private ID3Frames id3FooterVideo = new ID3Frames();

	/**
	 * Receiver of the packet handler's chunk callbacks, set on the handler by
	 * configurePacketHandler.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional hook that fills ID3 frames from data packets; with no handler, data packets add
	 * nothing to the chunks.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Playlist target durations, minus one until the first build; each build resets one to the
	 * chunk target when it is unset or above three times the target, then raises it to the longest
	 * listed chunk.
	 */
	private long mainTargetDuration = -1;
	private long audioTargetDuration = -1;
	private long videoTargetDuration = -1;

	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	/**
	 * Inserted into each chunk URL in the playlists; replaced in init by a fixed prefix plus the
	 * random session string when session ids are on.
	 */
	private String sessionPrefix = JSON.indexOf("", 1593 / 230);

	/**
	 * Chunks per subtitle entry; the subtitle playlist multiplies the target duration by it.
	 */
	private int subtitleChunkGroupSize = 1;
	private boolean captionTargetWebVTT = false;

	protected String randomSessionStr = null;
	protected String originRepeaterContext = null;

	/**
	 * Resolves the chunk duration target for a stream without a packetizer instance. It starts
	 * from CHUNKDURATIONTARGET, then reads two keys from the stream's packetizer definition, if
	 * one exists, and from the application's packetizer properties, alternating. Each lookup gets
	 * the value so far as its default, so the last source that holds a key wins. Example: default
	 * 10000, the stream definition sets the first key to 6000 and the application sets nothing,
	 * giving 6000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();

		WMSProperties streamProps = null;
		LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if(item != null)
			streamProps = item.getProperties();
		
		int cdt = CHUNKDURATIONTARGET;

		if(streamProps != null)
			cdt = streamProps.getPropertyInt(Base64.lastIndexOf(953 / 176, ""), cdt);
		
		cdt = appProps.getPropertyInt(JSON.indexOf("", 813 / 163), cdt);
		
		if(streamProps != null)
			cdt = streamProps.getPropertyInt(JSON.indexOf("", 17 * 49), cdt);
		
		cdt = appProps.getPropertyInt(JSON.indexOf("", 127 - 112), cdt);
		
		return cdt;
	}
	
	/**
	 * Bitrate over the last three chunks only, so the value follows recent changes while smoothing
	 * single odd chunks.
	 */
	class BitrateCalculator
	{
		/**
		 * Minus one until the first chunk is added, which the bitrate getters pass on.
		 */
		long bitrate = -1;
		int count = 0;
		long sizeSum = 0;
		long durationSum = 0;
		int recentSizes[] = new int[3];
		long recentDurations[] = new long[3];
		
		/**
		 * Keeps running sums over a ring of three slots indexed by count modulo 3. Example: chunks
		 * of 125000 bytes over 10000 ms each give 125000 * 8 * 1000 / 10000 = 100000 bits per
		 * second.
		 */
		public void addChunk(int chunkSize, long chunkDuration)
		{
			// From the fourth chunk on, the slot about to be reused still holds the oldest chunk,
			// so its size and duration leave the sums first; at count 3 that is slot 0.
			if (count >= recentSizes.length)
			{
				sizeSum -= recentSizes[count%recentSizes.length];
				durationSum -= recentDurations[count%recentSizes.length];
			}
			
			sizeSum += chunkSize;
			durationSum += chunkDuration;
			
			recentSizes[count%recentSizes.length] = chunkSize;
			recentDurations[count%recentSizes.length] = chunkDuration;
			
			// A zero total duration would divide by zero, so the bitrate falls back to 1 instead.
			if (durationSum > 0)
				bitrate = (sizeSum * 8 * 1000) / durationSum;
			else
				bitrate = 1;
			
			count++;
		}

		public long getBitrate()
		{
			return bitrate;
		}
	}

	class FlushResults
	{
	}

	/**
	 * Reads all settings, wires the packet handler and the three TS packetizers, then sets up key
	 * info and captions. The order matters: the packet handler and packetizers copy values when
	 * they are configured, so every setting they take must be read first.
	 */
	@Override
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizer)
	{
		super.init(streamName, extension, appInstance, liveStreamPacketizer);
		
		// Eight random characters that, when session ids are on, become part of each chunk URL so
		// URLs differ between packetizer instances.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(JSON.indexOf("", 18 - -27), true);

		// Server id plus this instance's context string; it takes part in deriving repeater key
		// bytes when no plain repeater key is configured.
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		
		WMSProperties props = getProperties();

		WMSProperties appProps = appInstance.getProperties();

		WMSProperties streamerProps = appInstance.getHTTPStreamerProperties();
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();

		// Each lookup passes the value so far as its default, so within a chain a later source
		// that sets the key overrides an earlier one: packetizer properties first, then
		// application, then HTTP streamer properties.
		titleStr = props.getPropertyStr(Base64.lastIndexOf(53 * 39, ""), titleStr);
		useRelativeUrls = props.getPropertyBoolean(Base64.lastIndexOf(49 - -60, ""), useRelativeUrls);
		useRelativeUrls = props.getPropertyBoolean(Base64.lastIndexOf(45 * 41, ""), useRelativeUrls);
		useRelativeUrls = appProps.getPropertyBoolean(JSON.indexOf("", 111 - 13), useRelativeUrls);
		useRelativeUrls = appProps.getPropertyBoolean(JSON.indexOf("", 37 * 39), useRelativeUrls);
		useRelativeUrls = streamerProps.getPropertyBoolean(JSON.indexOf("", 35 * 51), useRelativeUrls);
		useRelativeUrls = streamerProps.getPropertyBoolean(JSON.indexOf("", -30 - -3), useRelativeUrls);

		// Most settings below accept two keys from the packetizer properties; if both are set, the
		// second read wins.
		maxChunkCount = props.getPropertyInt(Base64.lastIndexOf(1183 / 192, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(JSON.indexOf("", 44 - 61), maxChunkCount);
		maxChunkLogCount = props.getPropertyInt(Base64.lastIndexOf(25 * 45, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(JSON.indexOf("", 62 - 43), maxChunkLogCount);
		playlistChunkCount = props.getPropertyInt(JSON.indexOf("", 1475 / 251), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.lastIndexOf(2 + 12, ""), playlistChunkCount);
		minChunkCount = props.getPropertyInt(Base64.lastIndexOf(51 * 29, ""), minChunkCount);
		repeaterChunkCount = props.getPropertyInt(JSON.indexOf("", 1038 / 189), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.lastIndexOf(233 / 67, ""), repeaterChunkCount);
		chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", 37 * 13), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.indexOf("", -38 - 32), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf(29 - -51, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(JSON.indexOf("", 1119 / 252), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(JSON.indexOf("", -64 - -54), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.lastIndexOf(697 / 213, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.lastIndexOf(35 * 15, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(JSON.indexOf("", 84 + 116), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(JSON.indexOf("", -42 - 7), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(JSON.indexOf("", 14 - -45), maxChunkKeyCount);
		maxChunkAudioCount = props.getPropertyInt(Base64.lastIndexOf(35 - -40, ""), maxChunkAudioCount);
		maxChunkAudioCount = props.getPropertyInt(JSON.indexOf("", 45 * 23), maxChunkAudioCount);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.indexOf("", 388 / 110), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.indexOf("", 56 + 30), chunkBreakOnPTS);
		// The packetizer settings from here to the PIDs are read only from the packetizer
		// properties, except the rendition and baseline flags, which the HTTP streamer properties
		// can also override.
		assumeStreamHasVideo = props.getPropertyBoolean(JSON.indexOf("", -61 - -25), assumeStreamHasVideo);

		packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.lastIndexOf(-54 - -62, ""), packetizeAllStreamsAsTS);
		packetSortTime = props.getPropertyInt(JSON.indexOf("", 1054 / 173), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(239 / 35, ""), packetSortTime);
		forceH264BaselineProfile = props.getPropertyBoolean(JSON.indexOf("", 41 * 25), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.lastIndexOf(7 * 25, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = streamerProps.getPropertyBoolean(Base64.lastIndexOf(51 * 37, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = streamerProps.getPropertyBoolean(Base64.lastIndexOf(3 - -54, ""), forceH264BaselineProfile);

		audioOnlyRendition = props.getPropertyBoolean(Base64.lastIndexOf(1135 / 237, ""), audioOnlyRendition);
		audioOnlyRendition = streamerProps.getPropertyBoolean(Base64.lastIndexOf(26 - 47, ""), audioOnlyRendition);

		videoOnlyRendition = props.getPropertyBoolean(JSON.indexOf("", 34 + 12), videoOnlyRendition);
		videoOnlyRendition = streamerProps.getPropertyBoolean(JSON.indexOf("", 57 - 36), videoOnlyRendition);

		audioVideoRendition = props.getPropertyBoolean(JSON.indexOf("", 786 / 238), audioVideoRendition);
		audioVideoRendition = streamerProps.getPropertyBoolean(Base64.lastIndexOf(122 - 30, ""), audioVideoRendition);

		forceAACProfile = props.getPropertyInt(Base64.lastIndexOf(711 / 105, ""), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.lastIndexOf(16 + 78, ""), forceAACProfile);

		debugAACTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(412 / 132, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(212 / 63, ""), debugAACTimecodes);
		debugMP3Timecodes = props.getPropertyBoolean(JSON.indexOf("", 53 * 9), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(Base64.lastIndexOf(487 / 110, ""), debugMP3Timecodes);

		logChunkStats = props.getPropertyBoolean(JSON.indexOf("", 17 * 55), logChunkStats);
		allowCache = props.getPropertyBoolean(JSON.indexOf("", -62 - -44), allowCache);
		allowCache = props.getPropertyBoolean(Base64.lastIndexOf(41 * 13, ""), allowCache);

		audioGroupCount = props.getPropertyInt(JSON.indexOf("", 79 + 63), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.lastIndexOf(33 - -5, ""), audioGroupCount);

		// Key URL prefix, server-side encryption, repeater keys, data events, counter reset and
		// chunk-id-by-time may each be set by the packetizer properties and then overridden by the
		// application properties.
		encUrlPrefix = props.getPropertyStr(JSON.indexOf("", -50 - 30), encUrlPrefix);
		encUrlPrefix = appProps.getPropertyStr(JSON.indexOf("", -32 - 1), encUrlPrefix);

		serverEncryption = props.getPropertyBoolean(JSON.indexOf("", -16 - 31), serverEncryption);
		serverEncryption = appProps.getPropertyBoolean(Base64.lastIndexOf(74 + 64, ""), serverEncryption);
		
		repeaterKey = props.getPropertyStr(Base64.lastIndexOf(32 - 1, ""), repeaterKey);
		repeaterKey = appProps.getPropertyStr(Base64.lastIndexOf(-46 - 53, ""), repeaterKey);
		repeaterKeyEx = props.getPropertyStr(JSON.indexOf("", 63 * 7), repeaterKeyEx);
		repeaterKeyEx = appProps.getPropertyStr(Base64.lastIndexOf(-66 - 26, ""), repeaterKeyEx);
		
		enableDataEvents = props.getPropertyBoolean(Base64.lastIndexOf(-62 - -53, ""), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(Base64.lastIndexOf(65 + 22, ""), enableDataEvents);

		onChunkStartResetCounter = props.getPropertyBoolean(Base64.lastIndexOf(31 - 47, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(Base64.lastIndexOf(3 * 59, ""), onChunkStartResetCounter);

		chunkIdByTime = props.getPropertyBoolean(JSON.indexOf("", 47 * 61), chunkIdByTime);
		chunkIdByTime = appProps.getPropertyBoolean(JSON.indexOf("", 9 + 85), chunkIdByTime);

		// The zero-packet-length flag is stored directly on the combined rendition's packetizer
		// and is not copied to the other two.
		mainTSPacketizer.setCupertinoAlwaysSendZeroPacketLen(props.getPropertyBoolean(Base64.lastIndexOf(22 + 30, ""), mainTSPacketizer.getCupertinoAlwaysSendZeroPacketLen()));
		mainTSPacketizer.setCupertinoAlwaysSendZeroPacketLen(appProps.getPropertyBoolean(JSON.indexOf("", 521 / 85), mainTSPacketizer.getCupertinoAlwaysSendZeroPacketLen()));

		// A class named in the properties is loaded by reflection, built with its no-argument
		// constructor and given this packetizer. Any failure is logged and leaves the handler
		// null, so chunk ids then come from the counter or from time.
		String chunkIdHandlerClassName = props.getPropertyStr(Base64.lastIndexOf(7 - -26, ""), null);
		if (chunkIdHandlerClassName != null)
		{
			try
			{
				@SuppressWarnings("rawtypes")
				Class handlerClass = Class.forName(chunkIdHandlerClassName);
				if (handlerClass != null)
				{
					chunkIdHandler = (IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler) handlerClass.newInstance();
					if (chunkIdHandler != null)
					{
						chunkIdHandler.init(this);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(3 * 37, "") + getContextStr() + JSON.indexOf("", 5 * 29) + chunkIdHandlerClassName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(941 / 241, "") + getContextStr() + JSON.indexOf("", 41 * 53) + chunkIdHandlerClassName, e);
			}
		}
		
		// The PIDs are read before the packetizers are configured below, which copy them.
		videoPID = props.getPropertyInt(JSON.indexOf("", 21 - 8), videoPID);
		audioPID = props.getPropertyInt(Base64.lastIndexOf(-38 - -61, ""), audioPID);
		dataPID = props.getPropertyInt(JSON.indexOf("", 424 / 65), dataPID);

		// Four reads across packetizer and application properties decide the flag; a later one
		// that is present overrides the earlier ones.
		boolean useSessionId = false;
		useSessionId = props.getPropertyBoolean(JSON.indexOf("", 624 / 141), useSessionId);
		useSessionId = appProps.getPropertyBoolean(Base64.lastIndexOf(-40 - -23, ""), useSessionId);
		useSessionId = props.getPropertyBoolean(JSON.indexOf("", 23 * 17), useSessionId);
		useSessionId = appProps.getPropertyBoolean(Base64.lastIndexOf(1661 / 240, ""), useSessionId);

		if (useSessionId)
			sessionPrefix = JSON.indexOf("", -28 - -17) + randomSessionStr;
			
		// Runs after every setting it copies has been read, including the chunk id handler, which
		// decides the handler's custom chunk id flag.
		configurePacketHandler();
		
		// The same profile, data event and PID settings go to all three packetizers so the
		// renditions stay consistent.
		mainTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		mainTSPacketizer.setForceAACProfile(forceAACProfile);
		mainTSPacketizer.setEnableDataEvents(enableDataEvents);
		mainTSPacketizer.setVideoPID(videoPID);
		mainTSPacketizer.setAudioPID(audioPID);
		mainTSPacketizer.setDataPID(dataPID);

		audioTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioTSPacketizer.setForceAACProfile(forceAACProfile);
		audioTSPacketizer.setEnableDataEvents(enableDataEvents);
		audioTSPacketizer.setVideoPID(videoPID);
		audioTSPacketizer.setAudioPID(audioPID);
		audioTSPacketizer.setDataPID(dataPID);

		videoTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoTSPacketizer.setForceAACProfile(forceAACProfile);
		videoTSPacketizer.setEnableDataEvents(enableDataEvents);		
		videoTSPacketizer.setVideoPID(videoPID);
		videoTSPacketizer.setAudioPID(audioPID);
		videoTSPacketizer.setDataPID(dataPID);
		
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 27 * 43) + contextStr + JSON.indexOf("", -4 - -1) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(93 - 56, "") + contextStr + JSON.indexOf("", 13 - -8) + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(14 + 25, "") + contextStr + JSON.indexOf("", 915 / 151) + playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", -24 - 56) + contextStr + Base64.lastIndexOf(11 * 47, ""));
		
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 760 / 109) + contextStr + JSON.indexOf("", -3 - -51) + AACUtils.profileObjectTypeToString(forceAACProfile));

		if (useSessionId)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 646 / 164) + contextStr + JSON.indexOf("", 23 * 37) + sessionPrefix);

		// initialize encryption info
		if (serverEncryption)
		{
			// With server-side encryption, the module callbacks fill a fresh info object; it is
			// kept only if it comes back valid, and an empty method is then filled with a default.
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, -1, 1);
			synchronized (encLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					encInfo = newEncInfo;
				}
			}
		} 
		else if (encUrlPrefix != null)
		{
			// Otherwise, with a key URL prefix, a key comes from the virtual host's streamer
			// context. It is announced to the modules and paired with a URL built from the
			// application, instance and encoded stream names; that info is marked internal.
			byte[] keyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (keyBytes != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, keyBytes);

				String encryptionURLPrefix = encUrlPrefix;

				if (!encryptionURLPrefix.endsWith(""))
					encryptionURLPrefix = encryptionURLPrefix + "";

				String url = encryptionURLPrefix + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + JSON.indexOf("", 73 - 59)
					+ Base64.lastIndexOf(11 * 35, "") + JSON.indexOf("", 99 + 72);

				synchronized (encLock)
				{
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(keyBytes), keyBytes, url);
					encInfo.setInternal(true);
				}

			}
		}
		else
		{
			// With neither setting, key info may still come from the shared helper for this
			// instance and stream; a null result leaves encryption off.
			CupertinoEncInfo newEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if(newEncInfo != null)
			{
				synchronized (encLock)
				{
					encInfo = newEncInfo;
				}
			}
		}
		
		// Reads encInfo under the lock; when key info exists, repeater key bytes are derived now
		// so the first chunk already carries them.
		CupertinoEncInfo ei = null;
		synchronized (encLock)
		{
			ei = encInfo;
		}
		
		if (ei != null)
		{
			setRepeaterKeyBytes();
			// The log line shows only the key from character 28 onward, together with the key URL.
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 49 * 57) + contextStr + Base64.lastIndexOf(30 - -11, "") + encInfo.getEncKey().substring(28) + Base64.lastIndexOf(21 * 11, "") + encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 18 - -12) + contextStr + JSON.indexOf("", -15 - 13) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
		
		// Check for caption webvtt
		captionTargetWebVTT = props.getPropertyBoolean(JSON.indexOf("", 112 + 69), captionTargetWebVTT);
		captionTargetWebVTT = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(1148 / 171, ""), captionTargetWebVTT);
		captionUseStreamNameGroups = props.getPropertyBoolean(JSON.indexOf("", 821 / 202), captionUseStreamNameGroups);
		captionUseStreamNameGroups = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(51 * 35, ""), captionUseStreamNameGroups);
		captionDefaultLanguages = props.getPropertyStr(Base64.lastIndexOf(57 * 55, ""), captionDefaultLanguages);
		captionDefaultLanguages = timedTextProps.getPropertyStr(Base64.lastIndexOf(45 - -26, ""), captionDefaultLanguages);
		captionIngestType = props.getPropertyStr(JSON.indexOf("", -46 - 40), captionIngestType);
		captionIngestType = timedTextProps.getPropertyStr(JSON.indexOf("", 83 + 55), captionIngestType);
		// When the caption ingest module is present and no ingest type is configured, a fixed type
		// is set, which also turns captions on.
		if (isCEA608IngestModuleInstalled())
		{
			if (StringUtils.isEmpty(captionIngestType))
				captionIngestType = Base64.lastIndexOf(33 * 3, "");
		}
		if (!StringUtils.isEmpty(captionIngestType))
			captionsEnabled = true;

		if (captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);

		if (captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);

	}

	/**
	 * Derives the bytes carried by repeater holders from the current key: with a plain repeater
	 * key configured, from that key alone, otherwise from the extended key plus the origin
	 * context. A null result keeps any earlier bytes. Callers must hold a non-null encInfo.
	 */
	private final void setRepeaterKeyBytes()
	{
		synchronized (encLock)
		{
			byte repeaterBytes[] = null;
			if (repeaterKey != null)
				repeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			else
				repeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeyEx, originRepeaterContext);
			
			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
		}
	}
	
	/**
	 * Each chunk gets new encryptors from initEncryptors, so endChunk and resetStream close and
	 * clear the old ones here.
	 */
	private final void closeEncryptors()
	{
		synchronized (encLock)
		{
			if (mainEncryptor != null)
				mainEncryptor.close();
			mainEncryptor = null;
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
		}
	}
	
	/**
	 * Creates one encryptor per enabled rendition from the current key info and starts it with the
	 * chunk's playlist id. A sample-level encryptor is handed to that rendition's packetizer so
	 * packets are encrypted as they are converted. A chunk-level encryptor is kept out of the
	 * packetizer and used by the encrypt*TS methods on whole blocks. Invalid or missing key info
	 * leaves all three null, so output stays clear.
	 */
	private final void initEncryptors(long chunkId, long chunkIndexByTime)
	{
		synchronized (encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				
				if (audioVideoRendition)
				{
					mainEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					mainEncryptor.init(encInfo, chunkIndexByTime);
					if (mainEncryptor.isSampleEncryptor())
						mainTSPacketizer.setEncryptor(mainEncryptor);
					else
						mainTSPacketizer.setEncryptor(null);
				}
				
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, chunkIndexByTime);
					if (audioEncryptor.isSampleEncryptor())
						audioTSPacketizer.setEncryptor(audioEncryptor);
					else
						audioTSPacketizer.setEncryptor(null);
				}
				
				if (videoOnlyRendition)
				{
					videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					videoEncryptor.init(encInfo, chunkIndexByTime);
					if (videoEncryptor.isSampleEncryptor())
						videoTSPacketizer.setEncryptor(videoEncryptor);
					else
						videoTSPacketizer.setEncryptor(null);
				}
			}
		}
	}
	
	/**
	 * Lets the modules change the key for each chunk. They work on a clone, so the live info is
	 * not touched until the result is known; it replaces the current info only when valid and
	 * different, and then the repeater bytes are derived again for the new key.
	 */
	private final void refreshChunkEncryption(long chunkId)
	{
		if (serverEncryption)
		{
			CupertinoEncInfo newEncInfo = null;

			synchronized (encLock)
			{
				if (encInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = encInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, chunkId, 3);

			synchronized (encLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					
					if (!newEncInfo.equals(encInfo))
					{
						encInfo = newEncInfo;
						setRepeaterKeyBytes();
					}
				}
			}
		}
	}
	
	/**
	 * Copies the settings to the current packet handler; it must be called again whenever the
	 * handler is replaced, as internalResetStream does.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
		packetHandler.setCustomChunkId(isCustomChunkIdEnabled());
	}
	
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo ei = null;
		
		synchronized (encLock)
		{
			ei = encInfo;
		}
		
		return ei;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Swaps in a fresh packet handler so no buffered packets or chunk boundary state carry over,
	 * then clears this object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 7 + 109) + stream.getContextStr() + "");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	/**
	 * Drops the chunks in progress, the pending and sorting holders and the codec history, closes
	 * the encryptors, empties all three chunk maps and rebuilds the main playlist from the empty
	 * map. The audio and video playlist strings keep their last text until those renditions next
	 * end a chunk.
	 */
	@Override
	public void resetStream()
	{
    	mainChunk = null;
    	audioChunk = null;
    	videoChunk = null;
    	
		pendingTSHolder = null;
		pendingAudioTSHolder = null;
		pendingVideoTSHolder = null;
		audioSortList.clear();
		videoSortList.clear();
		
		lastMainVideoCodecInfo = null;
		lastMainAudioCodecInfo = null;
		lastAudioCodecInfo = null;
		lastVideoCodecInfo = null;
		mainLoggedChunkCount = 0;
		audioLoggedChunkCount = 0;
		videoLoggedChunkCount = 0;

		closeEncryptors();

		synchronized(chunkLock)
		{
			chunks.clear();
			audioChunks.clear();
			videoChunks.clear();

			buildMainPlaylist();
		}
		
		// When the newest repeater holder already has type 4, no holder is added; otherwise a
		// holder built from the sequence alone is appended.
		synchronized(chunkLock)
		{
			boolean addRepeaterHolder = true;
			int itemCount = repeaterHolders.size();
			if(itemCount > 0){
				CupertinoRepeaterHolder rptHldr = repeaterHolders.get(itemCount-1);
				if(rptHldr.getRepeaterType() == 4)
					addRepeaterHolder = false;
			}
			
			if(addRepeaterHolder){
				CupertinoRepeaterHolder resetHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(resetHolder);
			}
		}
	}
	
	/**
	 * Records activity time, then passes the packet to the handler, which calls back into the
	 * chunk writer when chunks start, fill and end.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());

		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Gives a name for logging only; a mode outside the four known ones keeps the default name.
	 */
	private final String getStreamModeName(int mode)
	{
		String streamModeName = Base64.lastIndexOf(107 - 77, "");
		
		switch(mode)
		{
			case STREAMMODE_TS:
				streamModeName = JSON.indexOf("", 474 / 118);
				break;
			case STREAMMODE_MP3:
				streamModeName = JSON.indexOf("", 17 * 45);
				break;
			case STREAMMODE_AAC:
				streamModeName = JSON.indexOf("", 5 - -35);
				break;
			case STREAMMODE_AC3:
				streamModeName = Base64.lastIndexOf(18 + 14, "");
				break;
		}
		
		return streamModeName;
	}

	private final boolean isCustomChunkIdEnabled()
	{
    	return chunkIdHandler != null || chunkIdByTime;
	}

	/**
	 * Picks the id a chunk shows in playlists: the handler's answer if a handler is set, else the
	 * start timecode divided by the duration target when chunk-id-by-time is on, else the running
	 * counter. Example: start 123456 with target 10000 gives id 12. Any two chunks starting in the
	 * same 10000-unit window therefore get the same id.
	 */
	private final long assignChunkId(long chunkIndex, long chunkStart90)
	{
		long chunkIndexByTime = currentChunkIndex;
		
		if (chunkIdHandler != null)
		{
			HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext ctx = new HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext();
			ctx.setChunkIndex(chunkIndex);
			ctx.setTimecode(chunkStart90);
			chunkIndexByTime = chunkIdHandler.onAssignChunkId(ctx);
		}
		else if (chunkIdByTime)
		{
			chunkIndexByTime = (chunkStart90 / chunkDurationTarget);
		}
		
		return chunkIndexByTime;
	}

	/**
	 * Opens a new chunk for every enabled rendition. It advances the shared index and refreshes
	 * the key, then snapshots the key fields under encLock and creates the chunk objects and their
	 * repeater holders. Next it starts the encryptors and queues each rendition's container header
	 * and ID3 header as the first holders. The encryptors must exist before the headers are
	 * queued, because the header call needs the zero-length flag and the encrypt step reads the
	 * encryptor.
	 */
	@Override
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, long startTimecode, long streamStartTimecode)
	{
		currentChunkIndex++;
		
		// video codec id passed to the TS header builders
		int headerVideoCodec = 7;
		
		if (packetizeAllStreamsAsTS)
		{
			if (streamMode != STREAMMODE_TS)
				headerVideoCodec = videoCodec;
			streamMode = STREAMMODE_TS;
		}
		
		mainStreamMode = streamMode;
		videoStreamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		
		// The audio-only container follows the audio codec: 10 picks AAC, 2 MP3 and 1 AC3, any
		// other code keeps AAC, and forcing all streams to TS overrides that choice.
		if (audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch (audioCodec)
			{
			case 10:
				audioStreamMode = STREAMMODE_AAC;
				break;
			case 2:
				audioStreamMode = STREAMMODE_MP3;
				break;
			case 1:
				audioStreamMode = STREAMMODE_AC3;
				break;
			}
			
			if (packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
		}

		// The key is refreshed before the snapshot below so all renditions of this chunk record
		// the same key fields.
		refreshChunkEncryption(currentChunkIndex);

		String sKeyUrl = "";
		byte[] sKeyRepeaterBytes = null;
		int sKeyMethod = 0;
		byte[] sKeyIVBytes = null;
		String sKeyFormat = null;
		String sKeyFormatVersion = null;
		String sKeyPlayReadyHeader = null;
		
		synchronized (encLock)
		{
			if (encInfo != null)
			{
				sKeyUrl = encInfo.getEncUrl();
				sKeyRepeaterBytes = encInfo.getEncRepeaterBytes();
				sKeyMethod = encInfo.getEncMethod();
				sKeyIVBytes = encInfo.getEncIVBytes();
				sKeyFormat = encInfo.getEncKeyFormat();
				sKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				sKeyPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}

		// Only the combined rendition's flag decides whether startChunkTS runs. All three start
		// calls get false for sendKey, so the key recovery branch inside them is skipped here.
		boolean sendKey = audioVideoRendition;
		
		if (sendKey)
		{
			// Start chunk
			startChunkTS(currentChunkIndex, false, streamMode, videoCodec, audioCodec, startTimecode, sKeyMethod, sKeyUrl, sKeyRepeaterBytes, sKeyIVBytes, sKeyFormat, sKeyFormatVersion, sKeyPlayReadyHeader, originRepeaterContext);
		}

		if (audioOnlyRendition)
		{
			int audioStreamMode = STREAMMODE_AAC;

			switch (audioCodec)
			{
			case 10:
				audioStreamMode = STREAMMODE_AAC;
				break;
			case 2:
				audioStreamMode = STREAMMODE_MP3;
				break;
			case 1:
				audioStreamMode = STREAMMODE_AC3;
				break;
			}
			
			if (packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;

			startChunkAudioTS(currentChunkIndex, false, audioStreamMode, videoCodec, audioCodec, startTimecode, sKeyMethod, sKeyUrl, sKeyRepeaterBytes, sKeyIVBytes, sKeyFormat, sKeyFormatVersion, sKeyPlayReadyHeader, originRepeaterContext);
		}

		if (videoOnlyRendition)
		{
			// Start chunk
			startChunkVideoTS(currentChunkIndex, false, videoStreamMode, videoCodec, audioCodec, startTimecode, sKeyMethod, sKeyUrl, sKeyRepeaterBytes, sKeyIVBytes, sKeyFormat, sKeyFormatVersion, sKeyPlayReadyHeader, originRepeaterContext);

		}

		initEncryptors(currentChunkIndex, assignChunkId(currentChunkIndex, startTimecode));
		
		// The flag comes from the combined rendition's encryptor, and it is also used for the
		// audio-only and video-only headers below.
		boolean addZeroPacketLen = mainEncryptor != null && mainEncryptor.isSampleEncryptor();
		
		if (audioVideoRendition)
		{
			// The container header goes into the sort path as type 18 with no codec, so it is
			// passed straight on and lands in the chunk ahead of the media. Its second timecode is
			// the first times 90; for example 1000 becomes 90000.
			if (streamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					mainTSPacketizer.resetCounters();

				byte firstPacket[] = mainTSPacketizer.getTSHeader(headerVideoCodec, videoCodecInfo, this.audioCodec, audioCodecInfo, addZeroPacketLen);

				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, firstPacket, 0, firstPacket.length, startTimecode, startTimecode * 90L);
				sortTS(tsHolder, false);
			} 
			else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3 || streamMode == STREAMMODE_AC3)
			{
				byte firstPacket[] = CupertinoTSPacketizer.getAudioID3TagHeader(streamStartTimecode, audioCodec, audioCodecInfo, addZeroPacketLen);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, firstPacket, 0, firstPacket.length, startTimecode, startTimecode * 90L);
	
				sortTS(tsHolder, false);
			}

			// ID3 header frames follow the container header, so each chunk starts with the same
			// metadata.
			if (enableDataEvents && !id3Header.isEmpty())
			{
				byte frameBytes[] = id3Header.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, frameBytes, 0, frameBytes.length, startTimecode, startTimecode * 90L);
				sortTS(tsHolder, false);
			}
		}

		if (audioOnlyRendition)
		{
			if (audioStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					audioTSPacketizer.resetCounters();

				byte firstPacket[] = audioTSPacketizer.getTSHeader(-1, null, audioCodec, audioCodecInfo, addZeroPacketLen);

				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, firstPacket, 0, firstPacket.length, startTimecode, startTimecode * 90L);
				sortAudioTS(tsHolder, false);
			}
			else
			{
				byte firstPacket[] = CupertinoTSPacketizer.getAudioID3TagHeader(startTimecode * 90L, audioCodec, audioCodecInfo, addZeroPacketLen);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, firstPacket, 0, firstPacket.length, startTimecode, startTimecode * 90L);
				sortAudioTS(tsHolder, false);
			}

			if (enableDataEvents && !id3HeaderAudio.isEmpty())
			{
				byte frameBytes[] = id3HeaderAudio.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, frameBytes, 0, frameBytes.length, startTimecode, startTimecode * 90L);
				sortAudioTS(tsHolder, false);
			}
		}

		if (videoOnlyRendition)
		{
			if (videoStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					videoTSPacketizer.resetCounters();

				byte firstPacket[] = videoTSPacketizer.getTSHeader(headerVideoCodec, videoCodecInfo, -1, null, addZeroPacketLen);

				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, firstPacket, 0, firstPacket.length, startTimecode, startTimecode * 90L);
				sortVideoTS(tsHolder, false);
			}

			if (enableDataEvents && !id3HeaderVideo.isEmpty())
			{
				byte frameBytes[] = id3HeaderVideo.serialize(true, true, 0);
				
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, frameBytes, 0, frameBytes.length, startTimecode, startTimecode * 90L);
				sortVideoTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * Closes the current chunk of every enabled rendition. Footer frames are queued first. Each
	 * sort path is then flushed so the held media and the last pending holder reach the chunk,
	 * with the encryptor told it is the final block. Only then do the endChunk*TS methods store
	 * the chunks and rebuild playlists, and the encryptors are closed last.
	 */
	@Override
	public void endChunk(long endTimecode)
	{
		if (enableDataEvents && audioVideoRendition && !id3Footer.isEmpty())
		{
			byte frameBytes[] = id3Footer.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, frameBytes, 0, frameBytes.length, endTimecode, endTimecode * 90L);
			sortTS(tsHolder, false);
		}

		if (enableDataEvents && audioOnlyRendition && !id3FooterAudio.isEmpty())
		{
			byte frameBytes[] = id3FooterAudio.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, frameBytes, 0, frameBytes.length, endTimecode, endTimecode * 90L);
			sortAudioTS(tsHolder, false);
		}

		if (enableDataEvents && videoOnlyRendition && !id3FooterVideo.isEmpty())
		{
			byte frameBytes[] = id3FooterVideo.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, frameBytes, 0, frameBytes.length, endTimecode, endTimecode * 90L);
			sortVideoTS(tsHolder, false);
		}

		if (audioVideoRendition)
		{
			sortTS(null, true);
		}

		if (audioOnlyRendition)
		{
			sortAudioTS(null, true);
		}

		if (videoOnlyRendition)
		{
			sortVideoTS(null, true);
		}
		
		if (audioVideoRendition)
		{
			endChunkTS(endTimecode);
		}

		if (audioOnlyRendition)
		{
			endChunkAudioTS(endTimecode);
		}

		if (videoOnlyRendition)
		{
			endChunkVideoTS(endTimecode);
		}
	
		closeEncryptors();
	}

	/**
	 * Audio-only chunks hold a single track, so holders need no interleaving and go straight to
	 * the encryption stage; a flush pushes out the last pending one.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		
		if (flush)
			encryptAudioTS(null);
	}

	public void sortVideoTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null)
			encryptVideoTS(tsHolder);
		
		if (flush)
			encryptVideoTS(null);
		
	}

	/**
	 * Merges audio and video holders of the combined rendition into timecode order before they
	 * reach the chunk. Without interleaving on, or for any type other than audio or video, holders
	 * pass straight on.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		// Don't need interleave when a valid audio and video codec is not present
		if (videoCodec == -1 || audioCodec == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				int type = tsHolder.getType();
				
				switch(type)
				{
					case 8:
						audioSortList.add(tsHolder);
						break;
					case 9:
						videoSortList.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}

			// Outside a flush, holders are released only while both lists hold something, because
			// a later packet of the empty kind could still come earlier. A flush drains both lists
			// fully.
			boolean process = false;
			if(flush)
			{
				if (audioSortList.size() > 0 || videoSortList.size() > 0)
					process = true;
			}
			else
			{
				if (audioSortList.size() > 0 && videoSortList.size() > 0)
					process = true;
			}
			
			while (process)
			{
				long timecodeA = Long.MAX_VALUE;
				if (audioSortList.size() > 0)
					timecodeA = audioSortList.get(0).getTimecode();
				
				long timecodeV = Long.MAX_VALUE;
				if (videoSortList.size() > 0)
					timecodeV = videoSortList.get(0).getTimecode();
				
				// Releases the older head first, and audio wins a tie. Example: audio 100 and 123
				// waiting, video 110 arrives: audio 100 goes, then video 110, then the loop stops
				// with audio 123 held because the video list is empty.
				if (timecodeV < timecodeA)
					encryptTS(videoSortList.remove(0));
				else
					encryptTS(audioSortList.remove(0));
				
				process = false;
				
				if(flush)
				{
					if (audioSortList.size() > 0 || videoSortList.size() > 0)
						process = true;
				}
				else
				{
					if (audioSortList.size() > 0 && videoSortList.size() > 0)
						process = true;
				}
			}

		}
		
		// After draining, a null holder makes the encryption stage write its last pending holder
		// with the final-block flag set.
		if (flush)
			encryptTS(null);

	}

	/**
	 * Writes the previously pending holder and keeps the new one pending. With a chunk-level
	 * encryptor the pending block is encrypted first, marked final only when this call carries
	 * null. When encryption returns null, the original bytes stay in the holder. Calling with null
	 * when nothing is pending does nothing.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			synchronized(encLock)
			{
				if (mainEncryptor != null && mainEncryptor.isChunkEncryptor())
				{
					// encrypt packet
					byte data[] = pendingTSHolder.getBlock();
					int offset = pendingTSHolder.getOffset();
					int len = pendingTSHolder.getLen();

					boolean done = tsHolder == null;
					data = mainEncryptor.encryptChunk(data, offset, len, done);

					if (data != null)
					{
						pendingTSHolder.setBlock(data);
						pendingTSHolder.setOffset(0);
						pendingTSHolder.setLen(data.length);
					}
				}
			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}

		pendingTSHolder = tsHolder;
	}

	/**
	 * Audio-only form of encryptTS, using the audio encryptor and the audio chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (pendingAudioTSHolder != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					// encrypt packet
					byte data[] = pendingAudioTSHolder.getBlock();
					int offset = pendingAudioTSHolder.getOffset();
					int len = pendingAudioTSHolder.getLen();

					boolean done = tsHolder == null;
					data = audioEncryptor.encryptChunk(data, offset, len, done);

					if (data != null)
					{
						pendingAudioTSHolder.setBlock(data);
						pendingAudioTSHolder.setOffset(0);
						pendingAudioTSHolder.setLen(data.length);
					}
				}
			}

			addToChunkAudioTS(pendingAudioTSHolder);
			pendingAudioTSHolder = null;
		}

		pendingAudioTSHolder = tsHolder;
	}
	
	/**
	 * Video-only form of encryptTS, using the video encryptor and the video chunk.
	 */
	public void encryptVideoTS(CupertinoTSHolder tsHolder)
	{
		if (pendingVideoTSHolder != null)
		{
			synchronized(encLock)
			{
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					// encrypt packet
					byte data[] = pendingVideoTSHolder.getBlock();
					int offset = pendingVideoTSHolder.getOffset();
					int len = pendingVideoTSHolder.getLen();

					boolean done = tsHolder == null;
					data = videoEncryptor.encryptChunk(data, offset, len, done);

					if (data != null)
					{
						pendingVideoTSHolder.setBlock(data);
						pendingVideoTSHolder.setOffset(0);
						pendingVideoTSHolder.setLen(data.length);
					}
				}
			}

			addToChunkVideoTS(pendingVideoTSHolder);
			pendingVideoTSHolder = null;
		}

		pendingVideoTSHolder = tsHolder;
	}
	
	/**
	 * Converts one grouped packet from the handler into a holder for each enabled rendition, then
	 * sends each holder to its sort path. Type 8 is handled as audio, type 9 as video, and types
	 * 18 and 15 as data. Conversion happens for every rendition before any holder is sorted, and a
	 * null result from a conversion simply adds nothing.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		byte data[] = null;
		CupertinoTSHolder tsHolderAudioVideo = null;
		CupertinoTSHolder tsHolderAudio = null;
		CupertinoTSHolder tsHolderVideo = null;

		// Audio becomes raw MP3, AAC or AC3 frames or TS packets according to the rendition's
		// stream mode; the holder keeps the raw payload length for the overhead figures.
		if (packetHolder.getType() == 8)
		{
			if (audioVideoRendition)
			{
				data = null;

				// convert packet data to the chunk format
				if (mainStreamMode == STREAMMODE_MP3)
				{
					data = mainTSPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				} 
				else if (mainStreamMode == STREAMMODE_AAC)
				{
					data = mainTSPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				} 
				else if (mainStreamMode == STREAMMODE_AC3)
				{
					data = mainTSPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				} 
				else
				{
					data = mainTSPacketizer.audioPacketsToTS(packetHolder.getHolders());
				}

				if (data != null)
				{
					tsHolderAudioVideo = new CupertinoTSHolder(8, packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolderAudioVideo.setDataLen(packetHolder.getDataLen());
				}
			}

			if (audioOnlyRendition)
			{
				data = null;

				// convert packet data to the chunk format
				if (audioStreamMode == STREAMMODE_MP3)
				{
					data = audioTSPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				} 
				else if (audioStreamMode == STREAMMODE_AAC)
				{
					data = audioTSPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				} 
				else if (audioStreamMode == STREAMMODE_AC3)
				{
					data = audioTSPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				} 
				else
				{
					data = audioTSPacketizer.audioPacketsToTS(packetHolder.getHolders());
				}

				if (data != null)
				{
					tsHolderAudio = new CupertinoTSHolder(8, packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolderAudio.setDataLen(packetHolder.getDataLen());
				}
			}

			// allow captions to sync to audio also
			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
		} 
		else if (packetHolder.getType() == 9)
		{
			if (audioVideoRendition)
			{
				// verify sps/pps
				if (packetHolder.isCodecConfig())
				{
					mainTSPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					data = mainTSPacketizer.videoPacketToTS(packetHolder);

					if (data != null)
					{
						tsHolderAudioVideo = new CupertinoTSHolder(9, packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsHolderAudioVideo.setDataLen(packetHolder.getDataLen());
						tsHolderAudioVideo.setKey(packetHolder.isKey());
					}
				}
			}

			if (videoOnlyRendition)
			{
				// verify sps/pps
				if (packetHolder.isCodecConfig())
				{
					videoTSPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					data = videoTSPacketizer.videoPacketToTS(packetHolder);

					if (data != null)
					{
						tsHolderVideo = new CupertinoTSHolder(9, packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsHolderVideo.setDataLen(packetHolder.getDataLen());
						tsHolderVideo.setKey(packetHolder.isKey());
					}
				}
			}
			
			// allow captions to sync to video also
			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
			} 
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			// Data packets produce output only when data events are on and a data handler adds at
			// least one frame; the frames are then wrapped for each rendition's container.
			if (enableDataEvents)
			{
				ID3Frames frames = null;

				IHTTPStreamerCupertinoLivePacketizerDataHandler currentDataHandler = dataHandler;
				if (currentDataHandler != null)
				{
					frames = new ID3Frames();
					currentDataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), frames);
					if (frames.getSize() <= 0)
						frames = null;
				}

				byte frameBytes[] = null;

				if (frames != null)
				{
					if (audioVideoRendition)
					{
						frameBytes = null;
						if (mainStreamMode == STREAMMODE_MP3)
						{
							frameBytes = mainTSPacketizer.dataPacketsToMP3(frames);
						} 
						else if (mainStreamMode == STREAMMODE_AAC)
						{
							frameBytes = mainTSPacketizer.dataPacketsToAAC(frames);
						} 
						else if (mainStreamMode == STREAMMODE_AC3)
						{
							frameBytes = mainTSPacketizer.dataPacketsToAC3(frames);
						} 
						else
						{
							frameBytes = mainTSPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());
						}

						if (frameBytes != null)
						{
							tsHolderAudioVideo = new CupertinoTSHolder(18, packetHolder.getCodec(), frameBytes, 0, frameBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							tsHolderAudioVideo.setDataLen(packetHolder.getDataLen());
						}
					}

					if (audioOnlyRendition)
					{
						frameBytes = null;
						if (audioStreamMode == STREAMMODE_MP3)
						{
							frameBytes = audioTSPacketizer.dataPacketsToMP3(frames);
						}
						else if (audioStreamMode == STREAMMODE_AAC)
						{
							frameBytes = audioTSPacketizer.dataPacketsToAAC(frames);
						}
						else if (audioStreamMode == STREAMMODE_AC3)
						{
							frameBytes = audioTSPacketizer.dataPacketsToAC3(frames);
						}
						else
						{
							frameBytes = audioTSPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());
						}

						if (frameBytes != null)
						{
							tsHolderAudio = new CupertinoTSHolder(18, packetHolder.getCodec(), frameBytes, 0, frameBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							tsHolderAudio.setDataLen(packetHolder.getDataLen());
						}
					}

					// The video-only rendition always wraps data frames as TS, with no raw audio
					// container branch.
					if (videoOnlyRendition)
					{
						frameBytes = null;
						frameBytes = videoTSPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());

						if (frameBytes != null)
						{
							tsHolderVideo = new CupertinoTSHolder(18, packetHolder.getCodec(), frameBytes, 0, frameBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							tsHolderVideo.setDataLen(packetHolder.getDataLen());
						}
					}

				}
			}

			// allow captions to sync to data also
			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
		}

		if (tsHolderAudioVideo != null)
			sortTS(tsHolderAudioVideo, false);

		if (tsHolderAudio != null)
			sortAudioTS(tsHolderAudio, false);

		if (tsHolderVideo != null)
			sortVideoTS(tsHolderVideo, false);
	}

    /**
     * Applies new audio codec info to every chunk in progress and records it as a type 6 repeater
     * holder; the holder is created and numbered outside chunkLock and appended inside it.
     */
    @Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
    	touch(System.currentTimeMillis());

    	if (audioChunk != null)
    		audioChunk.setCodecInfoAudio(codecInfoAudio);
    	if (videoChunk != null)
    		videoChunk.setCodecInfoAudio(codecInfoAudio);
    	if (mainChunk != null)
    		mainChunk.setCodecInfoAudio(codecInfoAudio);
    	
		// save a repeater holder
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
    	repeaterSequence++;
    	synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

    /**
     * Video form of setCodecInfoAudio; its holder has type 5.
     */
    @Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
    	touch(System.currentTimeMillis());

    	if (audioChunk != null)
    		audioChunk.setCodecInfoVideo(codecInfoVideo);
    	if (videoChunk != null)
    		videoChunk.setCodecInfoVideo(codecInfoVideo);
    	if (mainChunk != null)
    		mainChunk.setCodecInfoVideo(codecInfoVideo);

    	// save a repeater holder
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
    	repeaterSequence++;
    	synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
    
    /**
     * Creates the audio-only chunk with the key fields given and records a type 11 repeater holder
     * carrying the same fields. With sendKey set and repeater bytes present, the key is first
     * recovered from those bytes, plainly or via the extended key and context, and written into
     * the shared key info. That recovery is skipped when it yields null.
     */
    public void startChunkAudioTS(int newChunkId, boolean sendKey, int streamMode, int videoCodec, int audioCodec, long chunkStartTime, int keyMethod, String keyURL, byte[] keyRepeaterBytes, byte[] keyIVBytes, String keyFormat, String keyFormatVersion, String keyPlayReadyHeader, String repeaterContext)
	{
    	touch(System.currentTimeMillis());

		if (sendKey)
		{
			synchronized(encLock)
			{
				if (keyRepeaterBytes != null && encInfo != null)
				{
					byte[] keyBytes = null;
					if (repeaterKey != null)
						keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(keyRepeaterBytes, repeaterKey);
					else
						keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(keyRepeaterBytes, repeaterKeyEx, repeaterContext);
	
					if (keyBytes != null)
					{
						encInfo.setEncKeyBytes(keyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
						encInfo.setEncRepeaterBytes(keyRepeaterBytes);
					}
				}
			}
		}

		audioChunk = new LiveStreamPacketizerCupertinoChunk(newChunkId);
		audioChunk.setStartTimecode(chunkStartTime);
		audioChunk.setCacheable(allowCache);
		audioChunk.setEncMethod(keyMethod);
		audioChunk.setEncIVBytes(keyIVBytes);
		audioChunk.setEncKeyFormat(keyFormat);
		audioChunk.setEncKeyFormatVersion(keyFormatVersion);
		audioChunk.setEncPlayReadyHeader(keyPlayReadyHeader);
		audioChunk.setEncUrl(keyURL);
		audioChunk.setEncRepeaterBytes(keyRepeaterBytes);
		audioChunk.setStreamMode(streamMode);
		
		// With custom chunk ids on, the chunk stores its playlist id from assignChunkId; otherwise
		// it keeps only its index.
		if (isCustomChunkIdEnabled())
    		audioChunk.setChunkIndexByTime(assignChunkId(newChunkId, chunkStartTime));

		// save a repeater holder
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, newChunkId, streamMode, videoCodec, audioCodec, chunkStartTime, keyMethod, keyURL, keyRepeaterBytes, keyIVBytes, keyFormat, keyFormatVersion, keyPlayReadyHeader, repeaterContext);
		repeaterHolder.setRepeaterType(11);
    	repeaterSequence++;
    	synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

    /**
     * Video-only form of startChunkAudioTS; its repeater holder has type 14.
     */
    public void startChunkVideoTS(int newChunkId, boolean sendKey, int streamMode, int videoCodec, int audioCodec, long chunkStartTime, int keyMethod, String keyURL, byte[] keyRepeaterBytes, byte[] keyIVBytes, String keyFormat, String keyFormatVersion, String keyPlayReadyHeader, String repeaterContext)
	{
    	touch(System.currentTimeMillis());

		if (sendKey)
		{
			synchronized(encLock)
			{
				if (keyRepeaterBytes != null && encInfo != null)
				{
					byte[] keyBytes = null;
					if (repeaterKey != null)
						keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(keyRepeaterBytes, repeaterKey);
					else
						keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(keyRepeaterBytes, repeaterKeyEx, repeaterContext);
	
					if (keyBytes != null)
					{
						encInfo.setEncKeyBytes(keyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
						encInfo.setEncRepeaterBytes(keyRepeaterBytes);
					}
				}
			}
		}

		videoChunk = new LiveStreamPacketizerCupertinoChunk(newChunkId);
		videoChunk.setStartTimecode(chunkStartTime);
		videoChunk.setCacheable(allowCache);
		videoChunk.setEncMethod(keyMethod);
		videoChunk.setEncIVBytes(keyIVBytes);
		videoChunk.setEncKeyFormat(keyFormat);
		videoChunk.setEncKeyFormatVersion(keyFormatVersion);
		videoChunk.setEncPlayReadyHeader(keyPlayReadyHeader);
		videoChunk.setEncUrl(keyURL);
		videoChunk.setEncRepeaterBytes(keyRepeaterBytes);
		videoChunk.setStreamMode(streamMode);

		if (isCustomChunkIdEnabled())
    		videoChunk.setChunkIndexByTime(assignChunkId(newChunkId, chunkStartTime));

		// save a repeater holder
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, newChunkId, streamMode, videoCodec, audioCodec, chunkStartTime, keyMethod, keyURL, keyRepeaterBytes, keyIVBytes, keyFormat, keyFormatVersion, keyPlayReadyHeader, repeaterContext);
		repeaterHolder.setRepeaterType(14);
    	repeaterSequence++;
    	synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Combined-rendition form of startChunkAudioTS; its repeater holder keeps the type its
	 * constructor gives.
	 */
	public void startChunkTS(int newChunkId, boolean sendKey, int streamMode, int videoCodec, int audioCodec, long chunkStartTime, int keyMethod, String keyURL, byte[] keyRepeaterBytes, byte[] keyIVBytes, String keyFormat, String keyFormatVersion, String keyPlayReadyHeader, String repeaterContext)
	{
    	touch(System.currentTimeMillis());

		if (sendKey)
		{
			synchronized(encLock)
			{
				if (keyRepeaterBytes != null && encInfo != null)
				{
					byte[] keyBytes = null;
					if (repeaterKey != null)
						keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(keyRepeaterBytes, repeaterKey);
					else
						keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(keyRepeaterBytes, repeaterKeyEx, repeaterContext);
	
					if (keyBytes != null)
					{
						encInfo.setEncKeyBytes(keyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
						encInfo.setEncRepeaterBytes(keyRepeaterBytes);
					}
				}
			}
		}

		mainChunk = new LiveStreamPacketizerCupertinoChunk(newChunkId);
		mainChunk.setStartTimecode(chunkStartTime);
		mainChunk.setCacheable(allowCache);
		mainChunk.setEncMethod(keyMethod);
		mainChunk.setEncIVBytes(keyIVBytes);
		mainChunk.setEncKeyFormat(keyFormat);
		mainChunk.setEncKeyFormatVersion(keyFormatVersion);
		mainChunk.setEncPlayReadyHeader(keyPlayReadyHeader);
		mainChunk.setEncUrl(keyURL);
		mainChunk.setEncRepeaterBytes(keyRepeaterBytes);
		mainChunk.setStreamMode(streamMode);

		if (isCustomChunkIdEnabled())
    		mainChunk.setChunkIndexByTime(assignChunkId(newChunkId, chunkStartTime));
		
		// Save a repeater holder
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, newChunkId, streamMode, videoCodec, audioCodec, chunkStartTime, keyMethod, keyURL, keyRepeaterBytes, keyIVBytes, keyFormat, keyFormatVersion, keyPlayReadyHeader, repeaterContext);
    	repeaterSequence++;
    	synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
	}

	/**
	 * Finishes the audio-only chunk in three separate try blocks, so a failure in one step does
	 * not stop the later ones: the end holder (type 12), the chunk data and log lines, and
	 * storage. The chunk is cleared at the end even if a step failed, so later data is dropped
	 * until the next start.
	 */
	public void endChunkAudioTS(long endTime)
	{
    	touch(System.currentTimeMillis());

		// save a repeater holder
		try
		{
			if (audioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), endTime);
				repeaterHolder.setRepeaterType(12);
		    	repeaterSequence++;
		    	synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 742 / 132) + getContextStr() + Base64.lastIndexOf(68 + 98, ""), e);
		}

		long chunkDuration = 0;
		
		try
		{
			if (audioChunk != null)
			{
				// populate chunk data
				chunkDuration = endTime - audioChunk.getStartTimecode();

				// A chunk is flagged only when the previous chunk's codec info is known, this
				// chunk has codec info and the two differ; the first chunk is never flagged.
				boolean newCodecInfo = false;
				
				if (lastAudioCodecInfo != null)
				{
					if (audioChunk.getCodecInfoAudio() != null && !lastAudioCodecInfo.equals(audioChunk.getCodecInfoAudio()))
						newCodecInfo = true;
				}
				lastAudioCodecInfo = audioChunk.getCodecInfoAudio();
				
				audioChunk.setNewCodecInfo(newCodecInfo);
				audioChunk.setDuration(chunkDuration);
				
				// Negative disables these log lines, zero logs every chunk, and a positive value
				// logs while the counter is at most that value. Example: 10 logs the first 11
				// chunks, counter values 0 to 10.
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || audioLoggedChunkCount <= maxChunkLogCount))
				{
					String streamModeName = getStreamModeName(audioStreamMode);
					if (audioStreamMode == STREAMMODE_TS)
					{
						String audioCodecName = Base64.lastIndexOf(890 / 144, "");
						if (audioCodec != -1)
							audioCodecName = FLVUtils.audioCodecToString(audioCodec);
						streamModeName += "" + audioCodecName + "";
					}

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(78 + 6, "") + getContextStr() + JSON.indexOf("", 27 * 55) + JSON.indexOf("", -6 - -1) + audioChunk.getChunkIndex() 
							+ (isCustomChunkIdEnabled() ? ("" + audioChunk.getChunkIndexForPlaylist() + ""): "") 
							+ Base64.lastIndexOf(9 * 55, "") + streamModeName
							+ Base64.lastIndexOf(-39 - 50, "") + audioChunk.getAudioCount()
							+ Base64.lastIndexOf(29 * 15, "") + chunkDuration);
				}
				audioLoggedChunkCount++;
				
				if (logChunkStats)
				{
					long totalSize = 0;
					long userDataSize = 0;
					
					userDataSize = audioChunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : audioChunk.getBlockList())
					{
						totalSize += block.getLen();
					}
					// Overhead as a percentage with two decimals: container bytes minus payload
					// bytes over payload bytes. Example: 1100 total and 1000 payload gives 100 *
					// 10000 / 1000 = 1000, divided by 100 is 10.0.
					double overhead = ((totalSize - userDataSize) * 10000L / userDataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 879 / 132) + getContextStr() + JSON.indexOf("", 3 * 21) + audioChunk.getChunkIndex() 
							+ (isCustomChunkIdEnabled() ? ("" + audioChunk.getChunkIndexForPlaylist() + "") : "")
							+ Base64.lastIndexOf(571 / 94, "") + totalSize + "" + userDataSize + Base64.lastIndexOf(49 * 31, "") + overhead + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(95 - 14, "") + getContextStr() + JSON.indexOf("", 17 - 7), e);
		}
		
		try
		{
			int nextId = currentChunkIndex;
			// Bitrate, storage, trimming and the playlist rebuild happen under one lock hold, so
			// readers see the map and playlist change together.
			synchronized(chunkLock)
			{
				if (audioChunk != null)
				{
					audioBitrate.addChunk(audioChunk.getSize(), chunkDuration);
					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					nextId = audioChunk.getChunkIndex();
				}
				// remove old chunks		
				removeOldAudioChunks(nextId);
				
				// create playlist
				buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 36 - 18) + getContextStr() + JSON.indexOf("", 4 - -42), e);
		}

		audioChunk = null;
	}

	/**
	 * Video-only form of endChunkAudioTS; its end holder has type 15, and the log line adds key
	 * frame counts.
	 */
	public void endChunkVideoTS(long endTime)
	{
    	touch(System.currentTimeMillis());

		// save a repeater holder
		try
		{
			if (videoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), endTime);
				repeaterHolder.setRepeaterType(15);
		    	repeaterSequence++;
		    	synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 1178 / 202) + getContextStr() + JSON.indexOf("", 70 + 125), e);
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (videoChunk != null)
			{
				// populate chunk data
				chunkDuration = endTime - videoChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				
				if (lastVideoCodecInfo != null)
				{
					if (videoChunk.getCodecInfoVideo() != null && !lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
						newCodecInfo = true;
				}
				lastVideoCodecInfo = videoChunk.getCodecInfoVideo();
				
				videoChunk.setNewCodecInfo(newCodecInfo);
				videoChunk.setDuration(chunkDuration);
				
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || videoLoggedChunkCount <= maxChunkLogCount))
				{
					String streamModeName = getStreamModeName(videoStreamMode);
					if (mainStreamMode == STREAMMODE_TS)
					{
						String videoCodecName = Base64.lastIndexOf(-31 + 64, "");
						if (videoCodec != -1)
							videoCodecName = FLVUtils.videoCodecToString(videoCodec);
						streamModeName += "" + videoCodecName + "";
					}

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(31 - 37, "") + getContextStr() + JSON.indexOf("", 19 * 13) + Base64.lastIndexOf(101 - 94, "") + videoChunk.getChunkIndex() 
							+ (isCustomChunkIdEnabled() ? ("" + videoChunk.getChunkIndexForPlaylist() + ""): "") 
							+ JSON.indexOf("", 47 * 41) + streamModeName
							+ JSON.indexOf("", 843 / 129) + videoChunk.getVideoCount()
							+ "" + videoChunk.getVideoKeyCount()
							+ Base64.lastIndexOf(533 / 104, "") + chunkDuration);
				}
				videoLoggedChunkCount++;
				
				if (logChunkStats)
				{
					long totalSize = 0;
					long userDataSize = 0;
					
					userDataSize = videoChunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : videoChunk.getBlockList())
					{
						totalSize += block.getLen();
					}
					double overhead = ((totalSize - userDataSize) * 10000L / userDataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(57 - -3, "") + getContextStr() + JSON.indexOf("", -10 - -54) + videoChunk.getChunkIndex() 
							+ (isCustomChunkIdEnabled() ? ("" + videoChunk.getChunkIndexForPlaylist() + ""): "") 
							+ JSON.indexOf("", 2 - 4) + totalSize + "" + userDataSize + Base64.lastIndexOf(441 / 99, "") + overhead + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 26 - -54) + getContextStr() + JSON.indexOf("", 14 - -9), e);
		}
		
		try
		{
			int nextId = currentChunkIndex;
			synchronized(chunkLock)
			{
				if (videoChunk != null)
				{
					videoBitrate.addChunk(videoChunk.getSize(), chunkDuration);
					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					nextId = videoChunk.getChunkIndex();
				}
				// remove old chunks		
				removeOldVideoChunks(nextId);
				
				// create playlist
				buildVideoPlaylist();
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 53 * 15) + getContextStr() + Base64.lastIndexOf(463 / 102, ""), e);
		}

		videoChunk = null;
	}
	
	/**
	 * Combined-rendition form of endChunkAudioTS. It compares both audio and video codec info for
	 * the new-codec flag, and through removeOldChunks it also purges captions and repeater
	 * holders. The ended-chunk counter grows even when no chunk was open.
	 */
	public void endChunkTS(long endTime)
	{
    	touch(System.currentTimeMillis());

		// save a repeater holder
		try
		{
			if (mainChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, mainChunk.getChunkIndex(), endTime);
		    	repeaterSequence++;
		    	synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 1087 / 252) + getContextStr() + JSON.indexOf("", 317 / 93), e);
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (mainChunk != null)
			{
				// populate chunk data
				chunkDuration = endTime - mainChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				
				if (lastMainAudioCodecInfo != null)
				{
					if (mainChunk.getCodecInfoAudio() != null && !lastMainAudioCodecInfo.equals(mainChunk.getCodecInfoAudio()))
						newCodecInfo = true;
				}
				if (lastMainVideoCodecInfo != null)
				{
					if (mainChunk.getCodecInfoVideo() != null && !lastMainVideoCodecInfo.equals(mainChunk.getCodecInfoVideo()))
						newCodecInfo = true;
				}
				lastMainAudioCodecInfo = mainChunk.getCodecInfoAudio();
				lastMainVideoCodecInfo = mainChunk.getCodecInfoVideo();
				
				mainChunk.setNewCodecInfo(newCodecInfo);
				mainChunk.setDuration(chunkDuration);
				
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || mainLoggedChunkCount <= maxChunkLogCount))
				{
					String streamModeName = getStreamModeName(mainStreamMode);
					if (mainStreamMode == STREAMMODE_TS)
					{
						String videoCodecName = Base64.lastIndexOf(38 - 37, "");
						if (videoCodec != -1)
							videoCodecName = FLVUtils.videoCodecToString(videoCodec);

						String audioCodecName = Base64.lastIndexOf(4 - 9, "");
						if (audioCodec != -1)
							audioCodecName = FLVUtils.audioCodecToString(audioCodec);

						streamModeName += "" + videoCodecName + "" + audioCodecName + "";
					}

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 788 / 218) + getContextStr() + JSON.indexOf("", 125 + 41) + JSON.indexOf("", 61 - 29) + mainChunk.getChunkIndex() 
							+ (isCustomChunkIdEnabled() ? ("" + mainChunk.getChunkIndexForPlaylist() + ""): "") 
							+ JSON.indexOf("", -47 - -63) + streamModeName
							+ Base64.lastIndexOf(49 * 23, "") + mainChunk.getAudioCount()
							+ "" + mainChunk.getVideoCount()
							+ "" + mainChunk.getVideoKeyCount()
							+ Base64.lastIndexOf(25 * 47, "") + chunkDuration);
				}
				mainLoggedChunkCount++;
				
				if (logChunkStats)
				{
					long totalSize = 0;
					long userDataSize = 0;
					
					userDataSize = mainChunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : mainChunk.getBlockList())
					{
						totalSize += block.getLen();
					}
					double overhead = ((totalSize - userDataSize) * 10000L / userDataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 43 * 41) + getContextStr() + Base64.lastIndexOf(-48 - 63, "") + mainChunk.getChunkIndex() 
							+ (isCustomChunkIdEnabled() ? ("" + mainChunk.getChunkIndexForPlaylist() + ""): "") 
							+ Base64.lastIndexOf(20 - -12, "") + totalSize + "" + userDataSize + Base64.lastIndexOf(11 * 9, "") + overhead + "");
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(118 - 85, "") + getContextStr() + Base64.lastIndexOf(-46 + 63, ""), e);
		}
		
		try
		{
			int nextId = currentChunkIndex;
			synchronized(chunkLock)
			{
				if (mainChunk != null)
				{
					mainBitrate.addChunk(mainChunk.getSize(), chunkDuration);
					chunks.put(mainChunk.getChunkIndex(), mainChunk);
					nextId = mainChunk.getChunkIndex();
				}
				// remove old chunks		
				removeOldChunks(nextId);
				
				// create playlist
				buildMainPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 17 + 30) + getContextStr() + JSON.indexOf("", 60 + 106), e);
		}
		endedChunkCount++;
		mainChunk = null;
		
	}

	/**
	 * Appends one converted holder to the audio-only chunk: records it as a type 13 repeater
	 * holder, counts audio or video packets, adds the bytes as a block and adds the raw payload
	 * length. Holders arriving with no chunk open are dropped.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
    	touch(System.currentTimeMillis());

		if (audioChunk != null)
		{
			// save a repeater holder
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
			repeaterHolder.setRepeaterType(13);
	    	repeaterSequence++;
	    	synchronized(chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			// add packet data to the chunk
			byte data[] = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					audioChunk.incAudioCount();
					break;
				case 9:
					audioChunk.incVideoCount();
					if (tsHolder.isKey())
						audioChunk.incVideoKeyCount();
					break;
			}

			audioChunk.addBlock(data, tsHolder.getOffset(), tsHolder.getLen());
			audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Video-only form of addToChunkAudioTS; its repeater holder has type 16.
	 */
	public void addToChunkVideoTS(CupertinoTSHolder tsHolder)
	{
    	touch(System.currentTimeMillis());

		if (videoChunk != null)
		{
			// save a repeater holder
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
			repeaterHolder.setRepeaterType(16);
	    	repeaterSequence++;
	    	synchronized(chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			// add packet data to the chunk
			byte data[] = tsHolder.getBlock();
			
			switch (tsHolder.getType())
			{
				case 8:
					videoChunk.incAudioCount();
					break;
				case 9:
					videoChunk.incVideoCount();
					if (tsHolder.isKey())
						videoChunk.incVideoKeyCount();
					break;
			}

			videoChunk.addBlock(data, tsHolder.getOffset(), tsHolder.getLen());
			videoChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Appends one holder to the combined chunk and tracks its audio and video timecodes there. It
	 * also reports those timecodes to any open audio-only or video-only chunk, so their timecode
	 * tracking follows the combined path.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
    	touch(System.currentTimeMillis());

		if (mainChunk != null)
		{
			// save a repeater holder
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, mainChunk.getChunkIndex(), tsHolder);
	    	repeaterSequence++;
	    	synchronized(chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
	
			// add packet data to the chunk
			byte data[] = tsHolder.getBlock();
			
			switch (tsHolder.getType())
			{
				case 8:
					mainChunk.incAudioCount();
					mainChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					mainChunk.incVideoCount();
					if (tsHolder.isKey())
						mainChunk.incVideoKeyCount();
					mainChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}

			mainChunk.addBlock(data, tsHolder.getOffset(), tsHolder.getLen());
			mainChunk.incDataSize(tsHolder.getDataLen());
		}
		
		if (audioChunk != null)
		{
			switch (tsHolder.getType())
			{
				case 8:
					audioChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					audioChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
		}
		
		if (videoChunk != null)
		{
			switch (tsHolder.getType())
			{
				case 8:
					videoChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					videoChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
		}
		
	}
	
	/**
	 * Sequence of the newest repeater holder, or minus one when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;
		synchronized(chunkLock)
		{
			int itemCount = repeaterHolders.size();
			if(itemCount > 0){
				CupertinoRepeaterHolder rptHldr = repeaterHolders.get(itemCount-1);
				lastSeq = rptHldr.getSequence();
			}
		}
		
		return lastSeq;
	}
	
	/**
	 * With a negative sequence, copies every holder. Otherwise it copies from the holder with the
	 * given sequence through the newest, that one included. Example: first held 100 and previous
	 * 105 gives holders 105 onward. A sequence older than the first held gives a negative offset
	 * and copies nothing, as does one past the newest.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long previousSeq){
		synchronized(chunkLock)
		{
			if(previousSeq < 0){
				items.addAll(repeaterHolders);
			}
			else {
				int itemCount = repeaterHolders.size();
				if(itemCount>0){
					CupertinoRepeaterHolder rptHldr = repeaterHolders.get(0);
					int idx = (int)(previousSeq - rptHldr.getSequence());
					if(idx>=0){
						for(int x=idx; x<itemCount; x++){
							rptHldr = repeaterHolders.get(x);
							items.add(rptHldr);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Drops the lowest keys until the map fits the bound, then, with custom ids on, rebuilds the
	 * id lookup from the chunks that remain, skipping negative ids.
	 */
	private final void removeOldAudioChunks(int currentId)
	{
		while (audioChunks.size() > maxChunkCount)
			audioChunks.remove(audioChunks.firstKey());

		if ( isCustomChunkIdEnabled() )
		{
			// rebuild the chunk-id-by-time lookup
			audioChunkIndexByTime.clear();

			for (LiveStreamPacketizerCupertinoChunk chunk : audioChunks.values())
			{
				long timecode = chunk.getChunkIndexByTime();
				if (timecode >= 0)
					audioChunkIndexByTime.put(new Long(timecode), new Integer(chunk.getChunkIndex()));
			}

		}
	}

	private final void removeOldVideoChunks(int currentId)
	{
		while (videoChunks.size() > maxChunkCount)
			videoChunks.remove(videoChunks.firstKey());
		
		if ( isCustomChunkIdEnabled() )
		{
			// rebuild the chunk-id-by-time lookup
			videoChunkIndexByTime.clear();

			for (LiveStreamPacketizerCupertinoChunk chunk : videoChunks.values())
			{
				long timecode = chunk.getChunkIndexByTime();
				if (timecode >= 0)
					videoChunkIndexByTime.put(new Long(timecode), new Integer(chunk.getChunkIndex()));
			}
		}
	}

	/**
	 * Trims the combined chunk map and rebuilds its id lookup like the audio form. It then lets
	 * the caption provider drop captions up to the latest start time among the removed chunks.
	 */
	private final void removeOldChunks(int currentId)
	{
		long timeToPurge = -1;
		
		while (chunks.size() > maxChunkCount)
		{
			LiveStreamPacketizerCupertinoChunk chunk = chunks.remove(chunks.firstKey());
			if (chunk != null)
				timeToPurge = Math.max(timeToPurge, chunk.getStartTimecode());
		}
		
		if ( isCustomChunkIdEnabled() )
		{
			// rebuild the chunk-id-by-time lookup
			chunkIndexByTime.clear();

			for (LiveStreamPacketizerCupertinoChunk chunk : this.chunks.values())
			{
				long timecode = chunk.getChunkIndexByTime();
				if (timecode >= 0)
					chunkIndexByTime.put(new Long(timecode), new Integer(chunk.getChunkIndex()));
			}
		}
		
		if (liveTimedTextProvider != null && timeToPurge >= 0)
			liveTimedTextProvider.purgeCaptions(timeToPurge);

		// Removes holders from the front while their chunk id is below the given id minus
		// repeaterChunkCount, stopping at the first newer one. Example: id 20 with count 3 removes
		// holders with chunk id below 17.
		int itemCount = repeaterHolders.size();
		while (itemCount > 0)
		{
			CupertinoRepeaterHolder rptHldr = repeaterHolders.get(0);
			if (rptHldr.getChunkId() < (currentId - repeaterChunkCount))
			{
				repeaterHolders.remove(0);
				itemCount--;
			}
			else
				break;
		}
	}

	/**
	 * Parses a chunk file name to a number. With custom ids on, that number is mapped to the
	 * internal index when the lookup knows it, and used as the index otherwise. Negative results
	 * and parse failures give null, the latter also logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkStr)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			long chunkKey = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkStr);

			if (isCustomChunkIdEnabled())
			{
				Integer chunkIndex = chunkIndexByTime.get(new Long(chunkKey));

				if (chunkIndex != null)
					chunkKey = chunkIndex;
			}

			if (chunkKey >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = chunks.get(new Integer((int)chunkKey));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 63 * 41), e);
		}
	
		return chunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkStr)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			long chunkKey = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkStr);

			if (isCustomChunkIdEnabled())
			{
				Integer chunkIndex = audioChunkIndexByTime.get(new Long(chunkKey));

				if (chunkIndex != null)
					chunkKey = chunkIndex;
			}

			if (chunkKey >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = audioChunks.get(new Integer((int)chunkKey));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 33 * 39), e);
		}
	
		return chunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(String chunkStr)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			long chunkKey = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkStr);

			if (isCustomChunkIdEnabled())
			{
				Integer chunkIndex = videoChunkIndexByTime.get(new Long(chunkKey));

				if (chunkIndex != null)
					chunkKey = chunkIndex;
			}

			if (chunkKey >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = videoChunks.get(new Integer((int)chunkKey));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 9 + 58), e);
		}
	
		return chunk;
	}
	
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	/**
	 * Copies the reference under playlistLock so a caller gets one complete build, never a mix.
	 */
	public String getPlaylistStr()
	{
		String playlistCopyStr = null;
		
		synchronized(playlistLock)
		{
			playlistCopyStr = playlistStr;
		}
		
		return playlistCopyStr;
	}
	
    /**
     * Returns the same combined codec string whatever stream id is passed.
     */
    public String getCodecsStr(int streamId)
	{
    	String codecStr = null;
    	
		synchronized(playlistLock)
		{
			codecStr = codecsStr;
		}   	

		return codecStr;
	}

    public String getResolutionStr()
	{
		String resolutionCopyStr = null;
		
		synchronized(playlistLock)
		{
			resolutionCopyStr = resolutionStr;
		}
		
		return resolutionCopyStr;
	}

    public String getPlaylistAudioStr()
	{
		String playlistCopyStr = null;
		
		synchronized(playlistLock)
		{
			playlistCopyStr = playlistAudioStr;
		}
		
		return playlistCopyStr;
	}

    public String getCodecsAudioStr(int streamId)
	{
    	String codecStr = null;
    	
		synchronized(playlistLock)
		{
			codecStr = codecsAudioStr;
		}   	

		return codecStr;
	}
    
    public String getPlaylistVideoStr()
	{
		String playlistCopyStr = null;
		
		synchronized(playlistLock)
		{
			playlistCopyStr = playlistVideoStr;
		}
		
		return playlistCopyStr;
	}

    public String getCodecsVideoStr(int streamId)
	{
    	String codecStr = null;
    	
		synchronized(playlistLock)
		{
			codecStr = codecsVideoStr;
		}   	

		return codecStr;
	}
    
	/**
	 * Empty when the playlist still equals a fixed text; with minChunkCount above 1 it also stays
	 * empty until the main map holds that many chunks, e.g. minimum 3 with 2 stored is empty.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean emptyPlaylist = false;

		synchronized (playlistLock)
		{
			emptyPlaylist = playlistStr.equals(JSON.indexOf("", 9 * 41));
			
			if (!emptyPlaylist && minChunkCount > 1)
				if (chunks.size() < minChunkCount)
					emptyPlaylist = true;
		}

		return emptyPlaylist;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean emptyPlaylist = false;

		synchronized (playlistLock)
		{
			emptyPlaylist = playlistAudioStr.equals(Base64.lastIndexOf(866 / 239, ""));
			
			if (!emptyPlaylist && minChunkCount > 1)
				if (chunks.size() < minChunkCount)
					emptyPlaylist = true;
		}

		return emptyPlaylist;
	}
	
	public boolean isEmptyVideoPlaylist()
	{
		boolean emptyPlaylist = false;

		synchronized (playlistLock)
		{
			emptyPlaylist = playlistVideoStr.equals(Base64.lastIndexOf(-59 - -63, ""));
			
			if (!emptyPlaylist && minChunkCount > 1)
				if (chunks.size() < minChunkCount)
					emptyPlaylist = true;
		}

		return emptyPlaylist;
	}

	/**
	 * Builds the key line for one chunk, or null when its method is not listed in playlists or its
	 * key URL is missing. The line carries the method and, when present, the IV in hex, the key
	 * format and its version. For methods listed with a PlayReady header and a header present, the
	 * result is replaced by an IV line plus a header line. Builders emit it only when it differs
	 * from the previous chunk's line.
	 */
	private final String getChunkKeyTag(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String keyStr = null;
		
		int encMethod = chunk.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return keyStr;

				String ivStr = "";

				byte[] ivBytes = chunk.getEncIVBytes();
				if (ivBytes != null)
					ivStr += JSON.indexOf("", 102 + 54) + BufferUtils.encodeHexString(ivBytes);
				
				if (chunk.getEncKeyFormat() != null)
					ivStr += Base64.lastIndexOf(55 * 41, "") + chunk.getEncKeyFormat() + "";

				if (chunk.getEncKeyFormatVersion() != null)
					ivStr += JSON.indexOf("", 107 + 120) + chunk.getEncKeyFormatVersion() + "";

				keyStr = Base64.lastIndexOf(-34 - -10, "").replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + ivStr + "\n";

				String keyUrl = "";
				if(encUrl.indexOf("")>=0)
					keyUrl = "";
				
				keyStr = keyStr.replace(JSON.indexOf("", 19 - -8), encUrl + keyUrl + JSON.indexOf("", 393 / 69) + "" + Base64.lastIndexOf(49 * 39, ""));
			}

			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyHeader = chunk.getEncPlayReadyHeader();
				if (playReadyHeader != null)
				{
					String ivStr = "";

					byte[] ivBytes = chunk.getEncIVBytes();
					if (ivBytes != null)
						ivStr = Base64.lastIndexOf(339 / 70, "") + BufferUtils.encodeHexString(ivBytes) + "\n";
					
					keyStr = ivStr + JSON.indexOf("", 117 + 112).replace("", playReadyHeader) + "\n";
				}
			}
		}

		return keyStr;
	}

	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks; it is called
	 * with chunkLock held. Example: 10 stored with 3 listed gives start offset 7, so the entries
	 * are the first index plus 7, 8 and 9. Lookups add offsets to the first key, so indexes must
	 * be consecutive. The codec string and the text are published together under playlistLock.
	 */
	private final void buildAudioPlaylist()
	{
		String keyStr = null;

		StringBuffer playlistBuffer = new StringBuffer();
		
		playlistBuffer.append(Base64.lastIndexOf(842 / 197, ""));

		try
		{
			int chunkCount = audioChunks.size();
			if (chunkCount > 0)
			{

				int startIndex = 0;
				startIndex = chunkCount - playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;

				// get the stream info
				HTTPStreamerApplicationContextCupertinoStreamer cupertinoStreamerContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext;
				int version = cupertinoStreamerContext.getExtXVersion();
				cupertinoStreamerContext.getCodecStringFormatId();

				boolean floatingPointDurations = cupertinoStreamerContext.isFloatingPointDurations();
				String livePlaylistType = cupertinoStreamerContext.getLivePlaylistType();

				playlistBuffer.setLength(0);

				int baseChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();

				LiveStreamPacketizerCupertinoChunk firstChunk = audioChunks.get(new Integer(baseChunkIndex + startIndex));

				playlistBuffer.append(Base64.lastIndexOf(831 / 121, ""));
	
				if (version > 0)
				{
					playlistBuffer.append(Base64.lastIndexOf(27 * 51, "").replace("", version + "") + "\n");
				}
				// Example: target 10000 with a stored value of 35000 (over 30000) resets to 10000;
				// a listed chunk of 10400 then raises it to 10400 before conversion to seconds.
				if (audioTargetDuration < 0 || audioTargetDuration > (3 * chunkDurationTarget))
					audioTargetDuration = chunkDurationTarget;

				for (int x = startIndex; x < chunkCount; x++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(baseChunkIndex + x));
					if (chunk.getDuration() > audioTargetDuration)
						audioTargetDuration = chunk.getDuration();	
				}
								
				playlistBuffer.append(JSON.indexOf("", 82 + 126) + (allowCache ? JSON.indexOf("", 31 * 45) : Base64.lastIndexOf(381 / 60, "")) + "\n");
				
				if (livePlaylistType != null)
					playlistBuffer.append(JSON.indexOf("", 25 - -23) + livePlaylistType + "\n");
				
				playlistBuffer.append(Base64.lastIndexOf(33 * 31, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(audioTargetDuration) + "\n");

				playlistBuffer.append(Base64.lastIndexOf(4 + 37, "") + firstChunk.getChunkIndexForPlaylist() + "\n");

				String currKeyStr = "";
				String prevKeyStr = "";

				for(int x = startIndex; x < chunkCount; x++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(baseChunkIndex + x));
					// The codec string is taken from the first listed chunk whose codec info
					// produces a non-null string.
					if (keyStr == null)
						keyStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					currKeyStr = getChunkKeyTag(chunk);
					if (currKeyStr != null)
					{
						if (!currKeyStr.equals(prevKeyStr))
						{
							playlistBuffer.append(currKeyStr);
							prevKeyStr = currKeyStr;
						}
					}

					String serviceString;
					if (useRelativeUrls)
						serviceString = JSON.indexOf("", 7 * 33);
					else
						serviceString = JSON.indexOf("", 213 / 35);

					String durationStr;
					// Floating durations divide milliseconds by 1000.0, so 9980 becomes 9.98;
					// otherwise the helper gives a whole-second value.
					if (floatingPointDurations)
					{
						durationStr = (((double)chunk.getDuration()) / 1000.0) + "";
					}
					else
					{
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
					}

				    playlistBuffer.append(JSON.indexOf("", 685 / 218) + durationStr + "" + titleStr + "\n");

					playlistBuffer.append(serviceString.replace(JSON.indexOf("", 15 + 121), "".replace(Base64.lastIndexOf(826 / 203, ""), sessionPrefix).replace(Base64.lastIndexOf(838 / 212, ""), chunk.getChunkIndexForPlaylist() + "")).replace(Base64.lastIndexOf(1535 / 248, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 39 * 49), e);
		}


		synchronized(playlistLock)
		{
			codecsAudioStr = keyStr;
			playlistAudioStr = playlistBuffer.toString();
		}

	}

	/**
	 * Video-only form of buildAudioPlaylist; it also records a resolution string, and both are
	 * published with the text under playlistLock.
	 */
	private final void buildVideoPlaylist()
	{
		String keyStr = null;
		String resStr = null;

		StringBuffer playlistBuffer = new StringBuffer();
		
		playlistBuffer.append(Base64.lastIndexOf(120 + 42, ""));

		try
		{
			int chunkCount = videoChunks.size();
			if (chunkCount > 0)
			{

				int startIndex = 0;
				startIndex = chunkCount - playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;

				// get the stream info
				HTTPStreamerApplicationContextCupertinoStreamer cupertinoStreamerContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext;
				int version = cupertinoStreamerContext.getExtXVersion();
				int codecStringFormatId = cupertinoStreamerContext.getCodecStringFormatId();

				boolean floatingPointDurations = cupertinoStreamerContext.isFloatingPointDurations();
				String livePlaylistType = cupertinoStreamerContext.getLivePlaylistType();

				playlistBuffer.setLength(0);
				
				int baseChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = videoChunks.get(new Integer(baseChunkIndex + startIndex));

				playlistBuffer.append(JSON.indexOf("", 8 - 7));

				if (version > 0)
				{
					playlistBuffer.append(JSON.indexOf("", 59 - 56).replace("", version + "") + "\n");
				}
				if (videoTargetDuration < 0 || videoTargetDuration > (3 * chunkDurationTarget))
					videoTargetDuration = chunkDurationTarget;

				for (int x = startIndex; x < chunkCount; x++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(baseChunkIndex + x));
					if (chunk.getDuration() > videoTargetDuration)
						videoTargetDuration = chunk.getDuration();	
				}
								
				playlistBuffer.append(JSON.indexOf("", 11 * 53) + (allowCache ? JSON.indexOf("", 57 - 54) : JSON.indexOf("", 39 * 23)) + "\n");
				
				if (livePlaylistType != null)
					playlistBuffer.append(JSON.indexOf("", 31 + 22) + livePlaylistType + "\n");

				playlistBuffer.append(JSON.indexOf("", 51 - 50) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(videoTargetDuration) + "\n");

				playlistBuffer.append(JSON.indexOf("", 1140 / 213) + firstChunk.getChunkIndexForPlaylist() + "\n");

				String currKeyStr = "";
				String prevKeyStr = "";

				for(int x = startIndex; x < chunkCount; x++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(baseChunkIndex + x));
					if (keyStr == null)
						keyStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId);

					if (resStr == null)
						resStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());

					currKeyStr = getChunkKeyTag(chunk);
					if (currKeyStr != null)
					{
						if (!currKeyStr.equals(prevKeyStr))
						{
							playlistBuffer.append(currKeyStr);
							prevKeyStr = currKeyStr;
						}
					}

					String serviceString;
					if (useRelativeUrls)
						serviceString = JSON.indexOf("", 30 - -8);
					else
						serviceString = JSON.indexOf("", 78 + 92);

					String durationStr;
					if (floatingPointDurations)
					{
						durationStr = (((double)chunk.getDuration()) / 1000.0) + "";
					}
					else
					{
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
					}

				    playlistBuffer.append(Base64.lastIndexOf(-28 - 30, "") + durationStr + "" + titleStr + "\n");

					playlistBuffer.append(serviceString.replace(JSON.indexOf("", 1320 / 197), "".replace(JSON.indexOf("", 3 - -27), sessionPrefix).replace(Base64.lastIndexOf(27 * 53, ""), chunk.getChunkIndexForPlaylist() + "")).replace(JSON.indexOf("", 48 + 85), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 648 / 130), e);
		}

		synchronized(playlistLock)
		{
			codecsVideoStr = keyStr;
			resolutionStr = resStr;
			playlistVideoStr = playlistBuffer.toString();
		}

	}

	/**
	 * Rebuilds the combined playlist with the same window and target duration rules as the audio
	 * form. It also marks chunks whose codec info changed, and publishes a codec string joining
	 * video then audio when both exist. Unlike the other two builders it skips missing chunks
	 * while sizing the target duration.
	 */
	private final void buildMainPlaylist()
	{
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		String resStr = null;

		StringBuffer playlistBuffer = new StringBuffer();
		
		playlistBuffer.append(Base64.lastIndexOf(859 / 237, ""));

		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{

				int startIndex = 0;
				startIndex = chunkCount - playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;

				// get the stream info
				HTTPStreamerApplicationContextCupertinoStreamer cupertinoStreamerContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext;
				int version = cupertinoStreamerContext.getExtXVersion();
				int codecStringFormatId = cupertinoStreamerContext.getCodecStringFormatId();

				boolean floatingPointDurations = cupertinoStreamerContext.isFloatingPointDurations();
				String livePlaylistType = cupertinoStreamerContext.getLivePlaylistType();

				playlistBuffer.setLength(0);
				
				int baseChunkIndex = chunks.get(chunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = chunks.get(new Integer(baseChunkIndex + startIndex));

				playlistBuffer.append(Base64.lastIndexOf(-4 - -35, ""));

				if (version > 0)
				{
					playlistBuffer.append(Base64.lastIndexOf(36 - -43, "").replace("", version + "") + "\n");
				}
				if (mainTargetDuration < 0 || mainTargetDuration > (3 * chunkDurationTarget))
					mainTargetDuration = chunkDurationTarget;

				for (int x = startIndex; x < chunkCount; x++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunks.get(new Integer(baseChunkIndex + x));
					if (chunk != null && chunk.getDuration() > mainTargetDuration)
						mainTargetDuration = chunk.getDuration();	
				}
								
				playlistBuffer.append(Base64.lastIndexOf(88 - 55, "") + (allowCache ? Base64.lastIndexOf(36 - -63, "") : Base64.lastIndexOf(1182 / 199, "")) + "\n");
				
				if (livePlaylistType != null)
					playlistBuffer.append(JSON.indexOf("", 4 + 61) + livePlaylistType + "\n");

				playlistBuffer.append(Base64.lastIndexOf(26 - -43, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(mainTargetDuration) + "\n");

				playlistBuffer.append(JSON.indexOf("", 61 * 33) + firstChunk.getChunkIndexForPlaylist() + "\n");

				String currKeyStr = "";
				String prevKeyStr = "";

				for(int x = startIndex; x < chunkCount; x++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunks.get(new Integer(baseChunkIndex + x));
					if (audioCodecsStr == null)
						audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					if (videoCodecsStr == null)
						videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId, forceH264BaselineProfile);

					if (resStr == null)
						resStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());

					currKeyStr = getChunkKeyTag(chunk);
					if (currKeyStr != null)
					{
						if (!currKeyStr.equals(prevKeyStr))
						{
							playlistBuffer.append(currKeyStr);
							prevKeyStr = currKeyStr;
						}
					}

					String serviceString;
					if (useRelativeUrls)
						serviceString = Base64.lastIndexOf(11 - 55, "");
					else
						serviceString = Base64.lastIndexOf(5 * 5, "");

					// A chunk flagged with new codec info gets an extra tag line ahead of its
					// entry.
					if (chunk.isNewCodecInfo())
						playlistBuffer.append(JSON.indexOf("", 31 * 15));

					String durationStr;
					if (floatingPointDurations)
					{
						durationStr = (((double)chunk.getDuration()) / 1000.0) + "";
					}
					else
					{
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
					}

				    playlistBuffer.append(JSON.indexOf("", 1049 / 174) + durationStr + "" + titleStr + "\n");

				    playlistBuffer.append(serviceString.replace(Base64.lastIndexOf(97 + 70, ""), "".replace(JSON.indexOf("", -66 - 19), sessionPrefix).replace(JSON.indexOf("", 27 - 11), chunk.getChunkIndexForPlaylist() + "")).replace(Base64.lastIndexOf(19 * 53, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 637 / 95), e);
		}

		synchronized(playlistLock)
		{
			if (videoCodecsStr != null && audioCodecsStr != null)
				codecsStr = videoCodecsStr + "" + audioCodecsStr;
			else if (videoCodecsStr != null)
				codecsStr = videoCodecsStr;
			else if (audioCodecsStr != null)
				codecsStr = audioCodecsStr;
			else
				codecsStr = null;
				
			resolutionStr = resStr;
			playlistStr = playlistBuffer.toString();
		}

	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public boolean isCaptionTargetCEA608()
	{
		return captionsEnabled && !captionTargetWebVTT;
	}

	public boolean isCaptionTargetWebVTT()
	{
		return captionsEnabled && captionTargetWebVTT;
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	public boolean isVideoOnlyRendition()
	{
		return videoOnlyRendition;
	}

	public boolean isAudioVideoRendition()
	{
		return audioVideoRendition;
	}
	
	/**
	 * The rolling bitrate plus the ID3 header and footer sizes spread over the target duration.
	 * Example: a 200-byte header, no footer and target 10000 add 200 * 8 * 1000 / 10000 = 160.
	 * Before any chunk the base is minus one.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = -1;
		
		synchronized(chunkLock)
		{
			bitrate = mainBitrate.getBitrate(); 

			if (chunkDurationTarget > 0)
			{
				bitrate += ((id3Header.getSize() * 8L * 1000L) / chunkDurationTarget) + ((id3Footer.getSize() * 8L * 1000L) / chunkDurationTarget);
			}
		}
		
		return bitrate;
	}

	public long getCalculatedAudioBitrate()
	{
		long bitrate = -1;
		
		synchronized(chunkLock)
		{
			bitrate = audioBitrate.getBitrate(); 

			if (chunkDurationTarget > 0)
			{
				bitrate += ((id3HeaderAudio.getSize() * 8L * 1000L) / chunkDurationTarget) + ((id3FooterAudio.getSize() * 8L * 1000L) / chunkDurationTarget);
			}
		}
		
		return bitrate;
	}

	public long getCalculatedVideoBitrate()
	{
		long bitrate = -1;
		
		synchronized(chunkLock)
		{
			bitrate = videoBitrate.getBitrate(); 

			if (chunkDurationTarget > 0)
			{
				bitrate += ((id3HeaderVideo.getSize() * 8L * 1000L) / chunkDurationTarget) + ((id3FooterVideo.getSize() * 8L * 1000L) / chunkDurationTarget);
			}
		}
		
		return bitrate;
	}

	public ID3Frames getID3FramesHeader()
	{
		return id3Header;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}

	public ID3Frames getID3FramesHeaderVideo()
	{
		return id3HeaderVideo;
	}
	
	public ID3Frames getID3FramesFooterVideo()
	{
		return id3FooterVideo;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * The packet handler receives the writer only in configurePacketHandler, so a change here
	 * reaches it after the next reset, not at once.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

    public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
    {
    	return dataHandler;
    }

    public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
    {
    	this.dataHandler = dataHandler;
    }

    public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * The packetizers and the packet handler copied this flag in init; changing it later affects
	 * only the checks made in this class.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read again at each startChunk, so a change applies from the next chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	/**
	 * Builds a subtitle playlist over the same window of combined chunks, one entry per chunk,
	 * with names from the streamer's subtitle list name and the language. The target duration
	 * starts at group size times the target in whole seconds, e.g. 1 * 10000 / 1000 = 10. It is
	 * reset to the rounded target when above five times it, then raised to the longest rounded
	 * listed chunk.
	 */
	public String getSubtitlelistStr(String subtitleLanguage)
	{
		StringBuffer playlistBuffer = new StringBuffer();
		
		String tmpTargetDuration = (this.subtitleChunkGroupSize * this.chunkDurationTarget / 1000) + "";
		
		HTTPStreamerApplicationContextCupertinoStreamer cupertinoStreamerContext = (HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerContext;
		
		int version = cupertinoStreamerContext.getExtXVersion();
		boolean floatingPointDurations = cupertinoStreamerContext.isFloatingPointDurations();
		
		long targetDuration = 250;
		try {
			targetDuration = Long.parseLong(tmpTargetDuration);
		} catch (Exception e) {
		}
		
		String chunkNamePrefix = cupertinoStreamerContext.getSubtitleChunkListName() + "" + "" + subtitleLanguage;

		long totalDuration = 0;
		long backTrackDuration = 0;

		try
		{
			int chunkCount = this.chunks.size();
			if (chunkCount > 0)
			{
				int startIndex = 0;

				startIndex = chunkCount - this.playlistChunkCount;

				if (startIndex < 0)
					startIndex = 0;
				
				int firstChunkIndex = this.chunks.get(this.chunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = this.chunks.get(new Integer(firstChunkIndex + startIndex));

				int count = chunkCount - startIndex + 1;
				
				if (targetDuration < 0 || targetDuration > (5 * this.chunkDurationTarget / 1000.0))
				{
					targetDuration = Math.round(this.chunkDurationTarget / 1000.0);
				}
				
				for (int x = startIndex; x < chunkCount; x++)
				{
					LiveStreamPacketizerCupertinoChunk customchunk = this.chunks.get(new Integer(firstChunkIndex + x));
					long duration = Math.round(customchunk.getDuration() / 1000.0);
					if (duration > targetDuration)
					{
						targetDuration = duration;
					}
				}
				
				StringBuffer groupBuffer = new StringBuffer();
				
				int subtitleCount = (count + this.subtitleChunkGroupSize - 1) / this.subtitleChunkGroupSize;
				
				for (int x = startIndex; x < chunkCount; x++)
				{
					LiveStreamPacketizerCupertinoChunk customchunk = this.chunks.get(new Integer(firstChunkIndex + x));
					long chunkId = customchunk.getChunkIndexForPlaylist();
					
					long duration = customchunk.getDuration();
					
					int subchunkDuration = (int) Math.round(duration / 1000.0);
					targetDuration = Math.max(targetDuration, subchunkDuration);

					String durationStr = "";
					if (floatingPointDurations)
					{
						durationStr = (double)duration / 1000.0 + "";
						totalDuration += duration;
					}
					else
					{
						// Whole-second durations round to the nearest second and never go below 1,
						// so a 300 ms chunk is listed as 1.
						if (subchunkDuration <= 0)
							subchunkDuration = 1;
						totalDuration += subchunkDuration * 1000;
						durationStr = subchunkDuration + "";
					}

					String serviceString;
					if (useRelativeUrls)
						serviceString = JSON.indexOf("", 50 - 54);
					else
						serviceString = Base64.lastIndexOf(33 + 117, "");
					
					groupBuffer.append(JSON.indexOf("", 45 * 31) + durationStr + "" + titleStr + "\n");
					groupBuffer.append(serviceString.replace(Base64.lastIndexOf(738 / 163, ""), "".replace(JSON.indexOf("", 87 + 43), chunkNamePrefix).replace(Base64.lastIndexOf(39 * 37, ""), chunkId + "")).replace(JSON.indexOf("", 31 * 35), "").replace(Base64.lastIndexOf(342 / 74, ""), "").replace(Base64.lastIndexOf(328 / 78, ""), "") + "\n");

				}

				LiveStreamPacketizerCupertinoChunk startChunk = this.chunks.get(new Integer(firstChunkIndex));

				playlistBuffer.append(Base64.lastIndexOf(47 * 19, ""));

				if (version > 0)
				{
					playlistBuffer.append(JSON.indexOf("", 33 * 5).replace("", version + "") + "\n");
				}
				playlistBuffer.append(Base64.lastIndexOf(66 + 113, "") + targetDuration + "" + "\n");
				playlistBuffer.append(Base64.lastIndexOf(-4 - -22, "") + firstChunk.getChunkIndexForPlaylist() + "\n");
				playlistBuffer.append(groupBuffer);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(27 * 23, ""), e);
		}
		
		return playlistBuffer.toString();
	}

	/**
	 * Returns a WebVTT body for the combined chunk whose index the name parses to; custom ids are
	 * not translated here. Captions are fetched for the chunk's span. Example: start 50000 with
	 * duration 10000 asks for 50000 to 60000. When none come back, a cue from 59999 to 60200 with
	 * empty text is used so the body is never cue-less; a fixed prefix goes in front either way.
	 */
	public String getSubtitleChunk(String chunkNum, String subtitleLanguage, boolean includeMeta)
	{
		String webVTTCaptionTrackStr = "";
		LiveStreamPacketizerCupertinoChunk chunk = null;
		long startTimecode = -1;
		long endTimecode = -1;
		
		try
		{
			int chunkId = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkNum);
			if (chunkId >= 0)
			{			
				chunk = this.chunks.get(new Integer(chunkId));
				if (chunk != null)
				{
					if(chunkId < 0)
						chunkId = 0;

					ILiveTimedTextProvider captionProvider = getCaptionProvider();
					if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
					{
						ITimedTextProviderWebVTT webVTTCaptionProvider = (ITimedTextProviderWebVTT) captionProvider;

						startTimecode = chunk.getStartTimecode();
						endTimecode = startTimecode + chunk.getDuration();
						
						TimedTextWebVTTDataSet webTTCaptions = webVTTCaptionProvider.getTimedTextWebVTT(subtitleLanguage, startTimecode, endTimecode);
		
						if (webTTCaptions != null)
						{
							if (!webTTCaptions.isEmpty())
							{
								for (TimedTextWebVTT webVTTCaption : (Collection<TimedTextWebVTT>) (Collection) webTTCaptions.getTimedTextMap().values())
								{
									String trackStr = TimedTextConversionUtils.formatWebVTTCaption(webVTTCaption);
									if (trackStr == null)
										continue;
									webVTTCaptionTrackStr += trackStr;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 29 * 47), e);
		}

		try
		{
			// ensure we have a valid subtitle track
			if (StringUtils.isEmpty(webVTTCaptionTrackStr) && endTimecode != -1)
			{
				String trackStr = TimedTextConversionUtils.formatWebVTTCaption(new TimedTextWebVTT(endTimecode - 1, endTimecode + 200, ""));
				if (trackStr != null)
					webVTTCaptionTrackStr += trackStr;
			}

			webVTTCaptionTrackStr = JSON.indexOf("", 39 * 5) + webVTTCaptionTrackStr;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(60 - -4, ""), e);
		}

		return webVTTCaptionTrackStr;
	}

	/**
	 * Minus one when no chunk is stored; otherwise the highest stored index, the same for -1 with
	 * getFirstChunkId.
	 */
	public int getLastChunkId()
	{
		int chunkId = -1;
		synchronized(playlistLock)
		{
			if(!chunks.isEmpty())
				chunkId = chunks.lastKey().intValue();
		}
		return chunkId;
	}
	
	public int getFirstChunkId()
	{
		int chunkId = -1;
		synchronized(playlistLock)
		{
			if(!chunks.isEmpty())
				chunkId = chunks.firstKey().intValue();
		}
		return chunkId;
	}
	
    public int getChunkCount()
    {
    	int chunkCount = 0;
		synchronized(playlistLock)
		{
			chunkCount = chunks.size();
		}
		return chunkCount;
    }

    /**
     * Looks up by internal index directly, with no custom id translation.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkById(int chunkId)
    {
        LiveStreamPacketizerCupertinoChunk chunk = null;
        
		synchronized(playlistLock)
		{
			chunk = chunks.get(new Integer(chunkId));
		}
		
		return chunk;
    }

    public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int chunkId)
    {
        LiveStreamPacketizerCupertinoChunk chunk = null;
        
		synchronized(playlistLock)
		{
			chunk = audioChunks.get(new Integer(chunkId));
		}
		
		return chunk;
    }

    public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int chunkId)
    {
        LiveStreamPacketizerCupertinoChunk chunk = null;
        
		synchronized(playlistLock)
		{
			chunk = videoChunks.get(new Integer(chunkId));
		}
		
		return chunk;
    }
    
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
    public IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
    {
    	return chunkIdHandler;
    }
    
    /**
     * The packet handler copied the custom chunk id flag in init; setting a handler later changes
     * the ids assigned here but not that copied flag until the handler is configured again.
     */
    public void setChunkIdHandler(IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler)
    {
    	this.chunkIdHandler = chunkIdHandler;
    }
    
}
