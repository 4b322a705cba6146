/*
 * Packages a live stream into Smooth Streaming fragments for audio, video and data, keeps a window
 * of finished fragments per track, and rebuilds the client manifest text each time a fragment is
 * stored or a track is cleared. Packets go to a SmoothStreamingPacketHandler that is initialised
 * with this object. Each audio or video fragment is built in four steps: start, media packets, end
 * and header. Each step also appends an item to that track's repeater list under one lock shared
 * by both lists, and bumps a global sequence number. Manifest pieces are composed in locals and
 * then published together under ismcXMLLock, which every manifest getter and getManifestLock
 * share. Complete PlayReady key info adds one encryptor per track and a protection section to the
 * manifest.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * init must run before packets arrive, since it pushes the window limits into the three fragment
 * stores and binds the packet handler to this instance.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * The repeater defaults feed smoothRepeaterTargetDuration and smoothRepeaterMinFragmentCount.
	 * These two values bound each repeater list whenever an end-of-fragment item is added.
	 */
	public final static int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;
	public final static int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public final static int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;
	public final static int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public final static int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;
	public final static int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;
	public final static boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public final static int DEFAULT_PACKETSORTTIME = 0;
	
	/**
	 * Multiplier from milliseconds to manifest timecode units: 1 ms is 10000 units, so the 24000
	 * ms manifest target becomes 240,000,000 units in updateISMCXML.
	 */
	public final static int MILLISTOSILVERLIGHT = 10000;
	/**
	 * Units per second at the same scale, 1000 times MILLISTOSILVERLIGHT.
	 */
	public final static long SECONDSTOSILVERLIGHT = 10000000L;
	public final static long MAXTIMECODE_BIGINTEGER = 922337203685L;
	/**
	 * Default cap on each read-ahead timecode list; copied into maxReadAheadTimecodes.
	 */
	public final static int MAX_READAHEAD_TIMECODES = 100;	

	/**
	 * Finished fragments per track. The constructor argument is the same type code the repeater
	 * items use: 9 for video and 8 for audio, and 18 for the data store declared further down.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	 
	/**
	 * Fragments under construction, keyed by start timecode. An entry lives from startFragment*
	 * until setFragment*Header removes it. A second start with the same timecode replaces the
	 * earlier entry, and a new id is still consumed.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Recently seen read-ahead timecodes, oldest first, capped at maxReadAheadTimecodes; each list
	 * is also its own lock.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();
	
	// stores final manifest xml data	
	protected String xmlISMC = JSON.indexOf("", 1126 / 175);
	/**
	 * The xml* fields that updateISMCXML writes are set inside ismcXMLLock, so a reader holding
	 * that lock sees pieces from a single build.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = ""; 
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * Guards every xml* field; it is also handed to the data tracks object and exposed through
	 * getManifestLock.
	 */
	protected Object ismcXMLLock = new Object();
	
	/**
	 * Receives every packet through internalHandlePacket; a stream reset replaces it with a fresh
	 * instance.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	/**
	 * Each getter locks only for its own field, so a caller combining several manifest pieces
	 * should hold this lock across all of its reads.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

	/**
	 * Written into the manifest header unchanged; init may override it from configuration.
	 */
	protected int readAheadSize = 2;							// buffer read-ahead
	/**
	 * Version numbers written into the manifest header; in init, application properties override
	 * packetizer properties.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	// define the maximum parameters of the client buffer
	protected int smoothBufferTargetDuration = 50000; 			// target duration of the client buffer
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT; 						// minimum fragments to keep in memory
	
	// define the maximum parameters of the client manifest
	protected int smoothManifestTargetDuration = 24000; 			// target duration of the manifest window
	protected int smoothManifestMinFragmentCount = 4; 						// minimum fragments listed in the manifest
	
	protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION;    // maximum duration of repeater data
	protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;	// minimum number of fragments to send to repeater
	
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;	// target duration of an audio fragment
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track id counters. Each startFragment call takes the current value, so ids run 0, 1, 2
	 * and so on. A stream reset does not rewind them.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * Controls fragment logging in setFragment*Header. A negative value disables it, 0 logs every
	 * fragment, and N logs fragment ids 0 to N, so the default 10 logs the first 11 fragments.
	 */
	protected int maxChunkLogCount = 10;

	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;
	
	/**
	 * Shared by both repeater lists and repeaterSeq, so sequence numbers are ordered across audio
	 * and video; it also guards the PlayReady fields.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Incremented once for every repeater item of either track, including clear items.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null; 
	protected PlayReadyEncryptor playReadyEncryptorVideo = null; 
	
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	
	/**
	 * Both lists receive the same lock, so a single synchronized block covers the list change and
	 * the sequence bump.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	/**
	 * Data-track fragments, filled only by addDataFragment. They carry no frames, only header
	 * data.
	 */
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;

	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	/**
	 * Stays empty unless init enables the shuffle option. When set, it is inserted into the video,
	 * audio and data stream index text.
	 */
	private String randomId = "";
	/**
	 * Read from configuration and written, converted to manifest units, into the manifest header;
	 * nothing here uses it to limit the fragment stores.
	 */
	private long dvrWindowDuration = 0;
	private int maxReadAheadTimecodes = MAX_READAHEAD_TIMECODES;	
	
	/**
	 * Reads configuration, pushes the buffer and manifest limits into all three fragment stores,
	 * resolves PlayReady key info and finally binds the packet handler. It must run before any
	 * packet is handled.
	 */
	@Override
	public void init(String streamName, String streamPath, IApplicationInstance appInstance, LiveStreamPacketizerItem configItem)
	{
		super.init(streamName, streamPath, appInstance, configItem);

		// The context is cast to the Smooth Streaming type only later, when a video FourCC has to
		// be mapped to the configured H.264 codec id.
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.lastIndexOf(40 - -16, ""), true);
		contextStr = appInstance.getContextStr() + "" + streamName;
		
		WMSProperties properties = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
	
		// Each read passes the current field value as the default, so an absent property keeps the
		// value set in the field declaration.
		readAheadSize = properties.getPropertyInt(JSON.indexOf("", 113 - 31), readAheadSize);
		smoothBufferTargetDuration = properties.getPropertyInt(JSON.indexOf("", 25 * 9), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = properties.getPropertyInt(JSON.indexOf("", 13 * 13), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = properties.getPropertyInt(JSON.indexOf("", 43 * 9), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = properties.getPropertyInt(Base64.lastIndexOf(1132 / 203, ""), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = properties.getPropertyInt(Base64.lastIndexOf(3 * 57, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = properties.getPropertyInt(JSON.indexOf("", 696 / 115), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = properties.getPropertyInt(Base64.lastIndexOf(347 / 61, ""), smoothRepeaterMinFragmentCount);
		dvrWindowDuration = properties.getPropertyLong(JSON.indexOf("", 473 / 135), dvrWindowDuration);
		smoothPlayReadyH264ClearSize = properties.getPropertyInt(JSON.indexOf("", 996 / 150), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = properties.getPropertyInt(JSON.indexOf("", 107 - 74), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = properties.getPropertyInt(Base64.lastIndexOf(43 * 27, ""), smoothFragmentMaximumAudioDuration);
		
		alignAudioWithVideo = properties.getPropertyBoolean(JSON.indexOf("", 242 / 52), alignAudioWithVideo);
		// Two keys are read in turn, the second using the first result as its default, so the
		// second key wins when both are set; packetSortTime works the same way.
		maxChunkLogCount = properties.getPropertyInt(JSON.indexOf("", 57 * 33), maxChunkLogCount);
		maxChunkLogCount = properties.getPropertyInt(Base64.lastIndexOf(-4 - 23, ""), maxChunkLogCount);
		packetSortTime = properties.getPropertyInt(Base64.lastIndexOf(772 / 137, ""), packetSortTime);
		packetSortTime = properties.getPropertyInt(Base64.lastIndexOf(5 * 7, ""), packetSortTime);
		
		// Application properties are read after the packetizer's own, so an application-level
		// setting wins.
		enableDataEvents = properties.getPropertyBoolean(JSON.indexOf("", -16 - -54), enableDataEvents);
		enableDataEvents = appProperties.getPropertyBoolean(JSON.indexOf("", 43 - -3), enableDataEvents);
		dataEventFrequency = properties.getPropertyInt(Base64.lastIndexOf(49 * 63, ""), dataEventFrequency);
		// allows application configuration to override live stream packetizer configuration
		dataEventFrequency = appProperties.getPropertyInt(JSON.indexOf("", 68 + 115), dataEventFrequency);
		
		// The stores receive copies of these limits here; changing the fields after init does not
		// reach the stores.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		// Version numbers follow the same chain: the packetizer value first, then the application
		// value overrides it.
		smoothStreamingMediaMajorVersion = properties.getPropertyInt(Base64.lastIndexOf(35 - -52, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = properties.getPropertyInt(JSON.indexOf("", -15 - -29), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appProperties.getPropertyInt(Base64.lastIndexOf(108 + 89, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProperties.getPropertyInt(JSON.indexOf("", 1 + 24), smoothStreamingMediaMinorVersion);
		
		// Four lookups are chained with each result as the next default, so the last one that is
		// set decides.
		boolean shuffleUniqueParts = properties.getPropertyBoolean(Base64.lastIndexOf(363 / 112, ""), false);
		shuffleUniqueParts = appProperties.getPropertyBoolean(JSON.indexOf("", -37 - 17), shuffleUniqueParts);
		shuffleUniqueParts = properties.getPropertyBoolean(JSON.indexOf("", 118 + 54), shuffleUniqueParts);
		shuffleUniqueParts = appProperties.getPropertyBoolean(Base64.lastIndexOf(55 * 63, ""), shuffleUniqueParts);
		if (shuffleUniqueParts)
		{
			// randomId combines fixed text with 8 random characters, so separate packetizers
			// produce different stream index text.
			randomId = Base64.lastIndexOf(-66 - 55, "") + HTTPStreamerUtils.getRandomString(8) + "";
		}
		
		// A missing key info is replaced by an empty one so the module hook can fill it in. Only a
		// result that reports itself complete is installed; otherwise no encryption state is set.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		if (!keyInfo.isComplete())
			keyInfo = null;
		if(keyInfo != null)
			setPlayReadKeyInfo(keyInfo);
			
		// Handler init comes last so it sees the final configuration and key info.
		packetHandler.init(this);
	}

	/**
	 * Replacing key info rebuilds both encryptors under the repeater lock, so repeater readers
	 * never see a half-updated pair. Null removes both encryptors. Each track gets its own
	 * encryptor instance initialised from the same key info.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized (reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;
			if (keyInfo != null)
			{
				// separate encryptors for audio and video
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}			
		}
		// Algorithm and key id are logged after the lock is released.
		if (keyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(57 * 53, "") + contextStr + Base64.lastIndexOf(21 * 11, "") + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + Base64.lastIndexOf(123 + 99, "") + keyInfo.getKeyIdAsString());
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the old handler's state by replacing the handler. Then it empties pending and
	 * stored audio and video fragments; each clear sends a clear item to its repeater list and
	 * rebuilds the manifest. Data fragments and the id counters are kept.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.indexOf("", 458 / 92) + stream.getContextStr() + "");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * Marks activity with the current wall-clock time and passes the same time to the handler, so
	 * both see one timestamp.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		packetHandler.handlePacket(ts, stream, packet);
	}

	/**
	 * Returns the last sequence recorded by the audio list itself; getRepeaterLastSeqence returns
	 * the shared counter instead.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Fills repeaterItems with audio items after lastSeq, as selected by the repeater list.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSeq)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, lastSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Global count of repeater items across both tracks, read under the shared lock so it matches
	 * the lists' state.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1L;
		synchronized (reapeaterItemsLock)
		{
			lastSeq = repeaterSeq;
		}
		return lastSeq;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSeq)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, lastSeq);
	}

	/**
	 * Adds the item and bumps repeaterSeq in one locked step. Trimming is requested only for
	 * end-of-fragment items; it uses the repeater minimum count, the repeater target duration and
	 * the reference timecode from getLatestFragmentStartTimecode.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestFragmentStartTimecode());
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestFragmentStartTimecode());
		}
	}
	
	/**
	 * Turns a pending fragment into a stored one with start, stop equal to start plus duration,
	 * and the media info. Its packet list holds the header bytes first, then each frame's packet
	 * fragments in arrival order.
	 */
	private final void addFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long latestTc)
	{
        SmoothStreamingFragment fragment = new SmoothStreamingFragment();
        fragment.setStartTimecode(pendingFragment.startTime);
        fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
        fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
        fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
        fragment.setDuration(pendingFragment.duration);
        
        PacketFragmentList fragmentList = fragment.getFragmentList();
        fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		// The frames list is reinterpreted as IMP4MediaPacket; an entry that does not implement it
		// makes the loop throw ClassCastException.
		List<IMP4MediaPacket> mediaFrames = (List<IMP4MediaPacket>)(List)pendingFragment.frames;
		for (IMP4MediaPacket mediaFrame : mediaFrames)
		{
	        fragmentList.addPacketFragments(mediaFrame.getFragmentList());
		}
        
        // The fragment is stored under its start timecode, the store is trimmed against latestTc,
        // and the manifest is rebuilt, so every stored fragment triggers a full manifest build.
        fragments.addFragment(fragment.getStartTimecode(), fragment);
		
		fragments.trim(latestTc);
		
		updateISMCXML();
	}
	
    /**
     * Empties pending and stored audio, rebuilds the manifest and sends a clear item without
     * trimming the repeater list.
     */
    public void clearFragmentAudio()
    {
    	pendingAudioFragments.clear();
    	audioFragments.clear();
    	updateISMCXML();
    	SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
    	rh.setType(8);
    	rh.setRepeaterType(5);  // clear
    	addAudioRepeaterItem(rh, false);
    }

    /**
     * Opens an audio fragment: assigns the next id and records a start item. Later items for this
     * start timecode carry the same id.
     */
    public void startFragmentAudio(long startTimecode)
    {
    	SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
    	pendingFragment.startTime = startTimecode;
    	pendingFragment.fragmentId = nextFragmentIdAudio++;
    	
    	pendingAudioFragments.put(new Long(startTimecode), pendingFragment);
				
		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
		rh.setFragmentId(pendingFragment.fragmentId);
		rh.setType(8);
		rh.setRepeaterType(1); // startfragment
		rh.setStartTime(startTimecode);
    	addAudioRepeaterItem(rh, false);
    }
    
    /**
     * Null packets are ignored. An unknown start timecode, such as one already closed by
     * setFragmentAudioHeader, only logs a warning, and the packet is dropped from both the
     * fragment and the repeater.
     */
    public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
    {
    	if (mediaPacket != null)
    	{
    		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
    		if (pendingFragment != null)
    		{
    			pendingFragment.frames.add(mediaPacket);
				SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
				rh.setFragmentId(pendingFragment.fragmentId);
				rh.setType(8);
				rh.setRepeaterType(2); // media packet
				rh.setStartTime(startTimecode);
				rh.setMediaPacket(mediaPacket);
		    	addAudioRepeaterItem(rh, false);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.indexOf("", 800 / 162) + getContextStr() + Base64.lastIndexOf(53 * 39, "") + startTimecode);
    		}
    	}
    }

    /**
     * Chooses the trim reference. When both are positive it is the smaller of the two tracks'
     * latest start timecodes, else whichever one is positive, else -1. With audio at 200000 and
     * video at 180000 it returns 180000, so trimming is measured against the track that is behind.
     */
    private final long getLatestFragmentStartTimecode()
    {
    	long audioVal = audioFragments.getLastStartTimecode();
    	long videoVal = videoFragments.getLastStartTimecode();
		if (audioVal > 0 && videoVal > 0)
			return Math.min(audioVal, videoVal);
		else if (audioVal > 0)
			return audioVal;
		else if (videoVal > 0)
			return videoVal;
		else
			return -1l;
    }
    
    /**
     * Completes an audio fragment: removes it from the pending map, stores it, then records a
     * header item. It must follow endFragmentAudio, which sets the duration. Once the fragment is
     * removed, later end or packet calls for this timecode only warn.
     */
    public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
    {
    	SmoothStreamingPendingFragment pendingFragment =  pendingAudioFragments.remove(new Long(startTimecode));
    	if (pendingFragment != null)
    	{
    		pendingFragment.mediaInfoAudio = mediaInfoAudio;
    		
    		addFragment(audioFragments, pendingFragment, fragmentHeader, getLatestFragmentStartTimecode());
    		
			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(pendingFragment.fragmentId);
			rh.setType(8);
			rh.setRepeaterType(3); // header
			rh.setStartTime(startTimecode);
			rh.setFragmentHeader(fragmentHeader);
			rh.setMediaInfoAudio(mediaInfoAudio);
	    	addAudioRepeaterItem(rh, false);    		
	    	
			// The logged duration is in milliseconds, which is the stored duration divided by
			// 10000.
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.indexOf("", 362 / 92) + getContextStr() + Base64.lastIndexOf(54 - 39, "") + pendingFragment.fragmentId + JSON.indexOf("", 51 * 57) + pendingFragment.frames.size() + JSON.indexOf("", 3 * 11) + (pendingFragment.duration/MILLISTOSILVERLIGHT));
			}

    	}
    }

    /**
     * Fallback used when the end timecode lies before the start. It sums the gaps between
     * consecutive frame timecodes, replacing a negative gap with the last non-negative one. It
     * then adds the gap from the last frame to lastVal under the same rule. Frames at 0, 400000,
     * 800000 and 300000 with lastVal 700000 give 400000 + 400000 + 400000 (for the -500000 step) +
     * 400000 = 1600000. With no frames it returns 0.
     */
    public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long lastVal)
    {
    	long duration = 0;
    	long expectedFrameDuration = 0;
    	long lastTime = -1;
    	List<IMP4MediaPacket> mediaFrames = (List<IMP4MediaPacket>)(List)pendingFragment.frames;
		for (IMP4MediaPacket mediaFrame : mediaFrames)
    	{
    		long curTime = mediaFrame.getTimecode();
    		if (lastTime >= 0)
    		{
        		long frameDuration = (curTime - lastTime);
        		if (frameDuration < 0)
        		{
        			// Until a non-negative gap has been seen, expectedFrameDuration is 0, so an
        			// early backward step adds nothing.
        			frameDuration = expectedFrameDuration;
        		}
        		else
        		{
        			expectedFrameDuration = frameDuration;        			
        		}
       			duration += frameDuration;
       		}
    		lastTime = curTime;
    	}
    	if (lastTime >= 0)
    	{
    		long frameDuration = lastVal - lastTime;
    		if (frameDuration < 0)
    			frameDuration = expectedFrameDuration;
   			duration += frameDuration;    		
    	}
    	return duration;
    }
    
    /**
     * Sets the duration to lastVal minus the start timecode, recomputing it from the frames when
     * that is negative, and sends an end item, the only kind that trims the repeater list. The
     * fragment stays pending until setFragmentAudioHeader stores it.
     */
    public void endFragmentAudio(long startTimecode, long lastVal)
    {
    	SmoothStreamingPendingFragment pendingFragment =  pendingAudioFragments.get(new Long(startTimecode));
    	if (pendingFragment != null)
    	{
    		pendingFragment.duration = (lastVal-startTimecode);
    		if (pendingFragment.duration < 0)
    		{
    			pendingFragment.duration = recalculateDuration(pendingFragment, lastVal);
    		}
    		
			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(pendingFragment.fragmentId);
			rh.setType(8);
			rh.setRepeaterType(4); // end fragment
			rh.setStartTime(startTimecode);
			rh.setEndTime(lastVal);
	    	addAudioRepeaterItem(rh, true);
    	}
    	else
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(7 * 7, "") + getContextStr() + Base64.lastIndexOf(36 - 20, "") + startTimecode);
    	}
    }
    
    /**
     * Video counterpart of clearFragmentAudio; type 9 marks its repeater items.
     */
    public void clearFragmentVideo()
    {
    	pendingVideoFragments.clear();
    	videoFragments.clear();
    	updateISMCXML();
    	SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
    	rh.setType(9);
    	rh.setRepeaterType(5);  // clear
    	addVideoRepeaterItem(rh, false);
    }
    
    /**
     * Opens a video fragment under its start timecode with the next video id, mirroring
     * startFragmentAudio.
     */
    public void startFragmentVideo(long startTimecode)
    {
    	SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
    	pendingFragment.startTime = startTimecode;
    	pendingFragment.fragmentId = nextFragmentIdVideo++;
    	
    	pendingVideoFragments.put(new Long(startTimecode), pendingFragment);
				
		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
		rh.setFragmentId(pendingFragment.fragmentId);
		rh.setType(9);
		rh.setRepeaterType(1); // startfragment
		rh.setStartTime(startTimecode);
    	addVideoRepeaterItem(rh, false);
    }
    
    /**
     * Null packets are ignored; a timecode with no pending video fragment is only logged and the
     * packet is dropped.
     */
    public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
    {
    	if (mediaPacket != null)
    	{
    		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
    		if (pendingFragment != null)
    		{
    			pendingFragment.frames.add(mediaPacket);
				SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
				rh.setFragmentId(pendingFragment.fragmentId);
				rh.setType(9);
				rh.setRepeaterType(2); // media packet
				rh.setStartTime(startTimecode);
				rh.setMediaPacket(mediaPacket);
		    	addVideoRepeaterItem(rh, false);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.indexOf("", 12 + 38) + getContextStr() + JSON.indexOf("", 19 * 45) + startTimecode);
    		}
    	}
    }
    
    /**
     * Stores the pending video fragment and records a header item. As with audio, endFragmentVideo
     * must come first, because its duration is used when the fragment is stored.
     */
    public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
    {
    	SmoothStreamingPendingFragment pendingFragment =  pendingVideoFragments.remove(new Long(startTimecode));
    	if (pendingFragment != null)
    	{
    		pendingFragment.mediaInfoVideo = mediaInfoVideo;
    		
    		addFragment(videoFragments, pendingFragment, fragmentHeader, getLatestFragmentStartTimecode());
    		
			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(pendingFragment.fragmentId);
			rh.setType(9);
			rh.setRepeaterType(3); // header
			rh.setStartTime(startTimecode);
			rh.setFragmentHeader(fragmentHeader);
			rh.setMediaInfoVideo(mediaInfoVideo);
	    	addVideoRepeaterItem(rh, false);
	    	
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(-33 - -45, "") + getContextStr() + Base64.lastIndexOf(23 * 29, "") + pendingFragment.fragmentId + Base64.lastIndexOf(92 + 114, "") + pendingFragment.frames.size() + Base64.lastIndexOf(3 - 28, "") + (pendingFragment.duration/MILLISTOSILVERLIGHT));
			}
    	}
    }
    
    /**
     * The duration is in timecode units, recomputed from the frames when lastVal precedes the
     * start; the end item trims the video repeater list.
     */
    public void endFragmentVideo(long startTimecode, long lastVal)
    {
    	SmoothStreamingPendingFragment pendingFragment =  pendingVideoFragments.get(new Long(startTimecode));
    	if (pendingFragment != null)
    	{
    		pendingFragment.duration = (lastVal-startTimecode);
    		if (pendingFragment.duration < 0)
    		{
    			pendingFragment.duration = recalculateDuration(pendingFragment, lastVal);
    		}
			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(pendingFragment.fragmentId);
			rh.setType(9);
			rh.setRepeaterType(4); // end fragment
			rh.setStartTime(startTimecode);
			rh.setEndTime(lastVal);
	    	addVideoRepeaterItem(rh, true);
    	}
    	else
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.indexOf("", 206 / 46) + getContextStr() + JSON.indexOf("", 91 - 43) + startTimecode);
    	}
    }
    
    /**
     * Rebuilds the client manifest. It computes one timecode window shared by the tracks, then
     * renders the stream index, quality level and sample list for each present track, plus data
     * tracks and protection, into locals. It then publishes everything under ismcXMLLock. When all
     * three stores are empty nothing is rebuilt and the previous text stays. Errors are logged,
     * and one thrown before publishing leaves the old manifest in place.
     */
    public void updateISMCXML()
    {
   		try
    	{
			String tmpXmlStreamIndexData = "";
			String tmpXmlStreamIndexVideo = "";
			String tmpXmlQualityLevelVideo = "";
			StringBuffer tmpXmlSamplesVideo = new StringBuffer();
			String tmpXmlStreamIndexAudio = "";
			String tmpXmlQualityLevelAudio = "";
			StringBuffer tmpXmlSamplesAudio = new StringBuffer();
			StringBuffer tmpXmlSamplesData = new StringBuffer();
			StringBuffer tmpXmlDataTracks = new StringBuffer();
			StringBuffer tmpXmlProtection = new StringBuffer();
			
    		int videoCnt = videoFragments.size();
    		int audioCnt = audioFragments.size();
    		int dataCnt = dataFragments.size();
    		if (videoCnt > 0 || audioCnt > 0 || dataCnt > 0)
    		{

    			// Each result is used as start, stop and a span at indices 0, 1 and 2; null means
    			// that track supplies no window.
    			long[] aDvrWindow = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
    			long[] vDvrWindow = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
    			
    			// Window length in manifest units: the manifest target in ms times 10000, so 24000
    			// ms gives 240,000,000. It is raised to either track's span when that is longer.
    			long dvrDuration10m = (smoothManifestTargetDuration * MILLISTOSILVERLIGHT);
    			if (aDvrWindow != null)
    				dvrDuration10m = Math.max(dvrDuration10m, aDvrWindow[2]);
    			if (vDvrWindow != null)
    				dvrDuration10m = Math.max(dvrDuration10m, vDvrWindow[2]);

    			long fvDvrWindow = -1;
    			long lvDvrWindow = -1;
    			// With both tracks present, the window starts from their overlap. For a length of
    			// 240M, audio at 100M to 500M and video at 120M to 480M, the overlap 120M to 480M
    			// is 360M long, so the window becomes 240M to 480M.
    			if (aDvrWindow != null && vDvrWindow != null)
    			{
    				fvDvrWindow = Math.max(aDvrWindow[0], vDvrWindow[0]);
    				lvDvrWindow = Math.min(aDvrWindow[1], vDvrWindow[1]);
    				long dvrWindow10m = lvDvrWindow - fvDvrWindow;
    				if (dvrWindow10m >= dvrDuration10m)	// common window is long enough: end it at the common stop time
    				{
    					fvDvrWindow = lvDvrWindow - dvrDuration10m;
    					// Clamping the start at 0 keeps the full length by moving the end forward
    					// instead.
    					if (fvDvrWindow < 0)
    					{
    						fvDvrWindow = 0;
    						lvDvrWindow = fvDvrWindow + dvrDuration10m;
    					}
    				}
    				else if (dvrWindow10m > 0)	// start at the common start time
    				{
    					// The overlap is shorter than the window, so extend forward from the
    					// overlap start. If that passes the later stop, cap it there and slide the
    					// start back, clamping at 0.
    					lvDvrWindow = fvDvrWindow + dvrDuration10m;
    					if (lvDvrWindow > Math.max(aDvrWindow[1], vDvrWindow[1]))
    					{
        					lvDvrWindow = Math.max(aDvrWindow[1], vDvrWindow[1]);
        					fvDvrWindow = lvDvrWindow - dvrDuration10m;
        					if (fvDvrWindow < 0)
        					{
        						fvDvrWindow = 0;
        						lvDvrWindow = fvDvrWindow + dvrDuration10m;
        					}
    					}
    				}
    				else
    				{
    					// No overlap: the window ends at the later stop of the two tracks and
    					// reaches one length back.
    					lvDvrWindow = Math.max(aDvrWindow[1], vDvrWindow[1]);
    					fvDvrWindow = lvDvrWindow - dvrDuration10m;
    					if (fvDvrWindow < 0)
    					{
    						fvDvrWindow = 0;
    						lvDvrWindow = fvDvrWindow + dvrDuration10m;
    					}
    						
    				}
    			}
    			else if (aDvrWindow != null)
    			{
    				// Only audio has a window: end at its stop and start one length earlier,
    				// clamped at 0; the video branch below works the same way.
    				lvDvrWindow = aDvrWindow[1];
    				fvDvrWindow = lvDvrWindow - dvrDuration10m;
    				if (fvDvrWindow < 0)
					{
    					fvDvrWindow = 0;
    					lvDvrWindow = fvDvrWindow + dvrDuration10m;
					}
    			}
    			else if (vDvrWindow != null)
    			{
    				lvDvrWindow = vDvrWindow[1];
    				fvDvrWindow = lvDvrWindow - dvrDuration10m;
    				if (fvDvrWindow < 0)
					{
    					fvDvrWindow = 0;
    					lvDvrWindow = fvDvrWindow + dvrDuration10m;
					}
    			}
    				
    			// The header carries the two version numbers, readAheadSize, and dvrWindowDuration
    			// converted to manifest units.
    			String tmpXMLHdr = Base64.lastIndexOf(-94 + 100, "") + smoothStreamingMediaMajorVersion + Base64.lastIndexOf(2 - -51, "") + smoothStreamingMediaMinorVersion
    					+ JSON.indexOf("", 1154 / 215) + readAheadSize + JSON.indexOf("", 111 + 30) + dvrWindowDuration * MILLISTOSILVERLIGHT
    					+ Base64.lastIndexOf(-35 - -12, "") + "\n";
    			if (audioCnt > 0)
    			{
					// Holding the store lock keeps the media info and the time list from a single
					// state of the store while they are rendered.
					synchronized (audioFragments.getLock())
					{
		    			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

		    			tmpXmlStreamIndexAudio = JSON.indexOf("", 100 - 91) + randomId + Base64.lastIndexOf(566 / 113, "")
		    					+ JSON.indexOf("", 15 * 21) + JSON.indexOf("", 29 * 23)
		    					+ JSON.indexOf("", 120 - 64) + Base64.lastIndexOf(52 - -15, "") + "\n";
	
						String xmlCodecPrivateDataAudio = "";
						// Codec private data is hex-encoded and included only when present.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							xmlCodecPrivateDataAudio = JSON.indexOf("", 23 * 43)+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";
						}
		    			String audioFourCC = mediaInfoAudio.getAudioFourCC();
		    			tmpXmlQualityLevelAudio = Base64.lastIndexOf(4 + 18, "")+audioFourCC+Base64.lastIndexOf(70 - 42, "")+
		    								mediaInfoAudio.getAudioSamplingRate()+Base64.lastIndexOf(879 / 165, "")+
		    								mediaInfoAudio.getAudioChannels()+Base64.lastIndexOf(61 * 43, "")+
		    								mediaInfoAudio.getAudioBitsPerSample()+JSON.indexOf("", 34 + 109)+
		    								mediaInfoAudio.getAudioPacketSize()+Base64.lastIndexOf(1150 / 201, "")+
		    								mediaInfoAudio.getAudioTag()+""+
		    								xmlCodecPrivateDataAudio+
		    								Base64.lastIndexOf(740 / 197, "")+"\n";
					
						// Only fragments inside the computed window are listed;
						// smoothManifestMinFragmentCount is passed to the store with the bounds.
						List<long[]> aTimeInfo = audioFragments.getTimeInfo(fvDvrWindow, lvDvrWindow, smoothManifestMinFragmentCount);
						int curIdx = 0;
						for (long[] timeInfo : aTimeInfo)
						{
							curIdx++;
							String durationStr = "";
							// Only the last entry carries its length (stop minus start); earlier
							// entries give only their start time.
							if (curIdx == aTimeInfo.size())
								durationStr = Base64.lastIndexOf(53 - -61, "")+(timeInfo[1]-timeInfo[0])+"";
							tmpXmlSamplesAudio.append(JSON.indexOf("", 355 / 101)+timeInfo[0]+""+durationStr+Base64.lastIndexOf(6 - 39, "")+"\n");
						}
					}
    			}
    			if (videoCnt > 0)
    			{
        			synchronized (videoFragments.getLock())
					{
        				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
		    			
		    			tmpXmlStreamIndexVideo = JSON.indexOf("", 1079 / 246)+mediaInfoVideo.getVideoWidth()
											 +JSON.indexOf("", 142 / 31)+mediaInfoVideo.getVideoHeight()
											 +Base64.lastIndexOf(57 * 15, "")+mediaInfoVideo.getDisplayWidth()
											 +JSON.indexOf("", -66 - 27)+mediaInfoVideo.getDisplayHeight()
											 +Base64.lastIndexOf(-61 - -32, "")+randomId
											 +Base64.lastIndexOf(697 / 147, "")
											 +Base64.lastIndexOf(63 * 45, "")+JSON.indexOf("", 26 - -4)
											 +JSON.indexOf("", 743 / 123)+JSON.indexOf("", 45 - -19)+"\n";
					
						String xmlCodecPrivateDataVideo = "";
	    				if (mediaInfoVideo.getVideoCodecPrivateData() != null)
						{
							xmlCodecPrivateDataVideo = JSON.indexOf("", 91 - 47)+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
						}
		    			String videoFourCC = mediaInfoVideo.getVideoFourCC();
		    			
	    				// When a context exists and the video FourCC equals a fixed value, the
	    				// codec id configured on the Smooth Streaming context is written instead.
	    				// The cast requires appContext to be that type.
	    				if (appContext != null && Base64.lastIndexOf(41 * 57, "").equals(videoFourCC))
	    				{
	    					videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
	    				}
		    			
		    			tmpXmlQualityLevelVideo = Base64.lastIndexOf(151 / 38, "")+videoFourCC+
		    								Base64.lastIndexOf(1510 / 225, "")+mediaInfoVideo.getVideoWidth()+
		    								Base64.lastIndexOf(31 * 59, "")+mediaInfoVideo.getVideoHeight()+""+
		    								xmlCodecPrivateDataVideo+
		    								JSON.indexOf("", 598 / 115)+"\n";
					
						List<long[]> vTimeInfo = videoFragments.getTimeInfo(fvDvrWindow, lvDvrWindow, smoothManifestMinFragmentCount);
						int curIdx = 0;
						for (long[] timeInfo : vTimeInfo)
						{
							curIdx++;
							String durationStr = "";
							if (curIdx == vTimeInfo.size())
								durationStr = Base64.lastIndexOf(126 + 85, "")+(timeInfo[1]-timeInfo[0])+"";
							tmpXmlSamplesVideo.append(Base64.lastIndexOf(351 / 86, "")+timeInfo[0]+""+durationStr+Base64.lastIndexOf(107 + 20, "")+"\n");
						}
					}
    			}
    			// Data track text is appended only when the data store has fragments and a track
    			// handler is set.
    			if (dataCnt > 0)
    			{
					appendDataTrackManifest(tmpXmlDataTracks, fvDvrWindow, lvDvrWindow, dataTrackHandler);
    			}
    			// Protection header bytes are Base64 encoded. A null result leaves the header
    			// value empty, but the protection section is still written.
    			if (playReadyKeyInfo != null)
    			{
    				String base64ProtectionHeader = "";
    				
    				byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
    				if (protectionHeaderBytes != null)
    				{
    					base64ProtectionHeader = Base64.encodeBytes(protectionHeaderBytes, 8);
    				}
        			tmpXmlProtection.append(JSON.indexOf("", 55 + 31));
        			tmpXmlProtection.append(JSON.indexOf("", 88 + 63) + base64ProtectionHeader + Base64.lastIndexOf(20 - -18, "") + "\n");
        			tmpXmlProtection.append(JSON.indexOf("", 1 + 73));
    			}
        		StringBuffer tmpXML = new StringBuffer();
        		// Publishing happens in one locked block, so getters and holders of
        		// getManifestLock never see pieces from two builds.
        		synchronized (ismcXMLLock)
        		{
        			tmpXML.append(Base64.lastIndexOf(-58 - -51, ""));
        			tmpXML.append(tmpXMLHdr);
        			xmlSmoothStreamingMedia = tmpXMLHdr.toString();
        			xmlIsAudio = audioCnt > 0;
        			if (xmlIsAudio)
        			{
        				tmpXML.append(tmpXmlStreamIndexAudio);
        				tmpXML.append(tmpXmlQualityLevelAudio);
        				tmpXML.append(tmpXmlSamplesAudio);
        				tmpXML.append(Base64.lastIndexOf(25 * 27, ""));
        			}
        			xmlIsVideo = videoCnt > 0;
        			if (xmlIsVideo)
        			{
            			// The full manifest drops a fixed substring from the video stream index,
            			// while xmlStreamIndexVideo keeps the unmodified text.
            			tmpXML.append(tmpXmlStreamIndexVideo.toString().replace(JSON.indexOf("", 5 * 13), ""));
        				tmpXML.append(tmpXmlQualityLevelVideo);
        				tmpXML.append(tmpXmlSamplesVideo);
        				tmpXML.append(Base64.lastIndexOf(-26 - 63, ""));
        			}
        			
        			xmlStreamIndexVideo = tmpXmlStreamIndexVideo.toString();
        			xmlQualityLevelVideo = tmpXmlQualityLevelVideo.toString();
        			xmlSamplesVideo = tmpXmlSamplesVideo.toString();
        			xmlStreamIndexAudio = tmpXmlStreamIndexAudio.toString();
        			xmlQualityLevelAudio = tmpXmlQualityLevelAudio.toString();
        			xmlSamplesAudio = tmpXmlSamplesAudio.toString();
        			// Set from the data store count, even if appendDataTrackManifest wrote
        			// nothing.
        			xmlIsLiveData = dataCnt > 0;
        			if (xmlIsLiveData)
        			{
        				tmpXML.append(tmpXmlDataTracks);
        			}
        			xmlIsProtection = tmpXmlProtection.length() > 0;
        			if (xmlIsProtection) 
        			{
        				tmpXML.append(tmpXmlProtection);
        			}
        			xmlProtection = tmpXmlProtection.toString();
        			tmpXML.append(Base64.lastIndexOf(134 / 31, ""));
        			xmlISMC = tmpXML.toString();
        		}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.indexOf("", 85 + 102),e);
    	}
    }
	
    /**
     * Returns 0 until video media info is available from the store.
     */
    public int getVideoBitrate()
    {
    	synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
			{
				return mediaInfoVideo.getVideoBitrate();
			}
		}
    	return 0;
    }
    
    public int getAudioBitrate()
    {
    	synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
			{
				return mediaInfoAudio.getAudioBitrate();
			}
		}
    	return 0;
    }
    
	/**
	 * Looks up stored audio bytes by timecode; firstFrame is passed to the store unchanged.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean firstFrame)
	{
	   	return audioFragments.getFragmentBytes(timecode, firstFrame);
	}
	
	public PacketFragmentList getVideoPacket(long timecode, boolean firstFrame)
	{
		return getVideoPacket(timecode, firstFrame, 0);
	}

	/**
	 * minFrameId is forwarded to the video store; the two-argument form passes 0.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean firstFrame, int minFrameId)
	{
		return videoFragments.getFragmentBytes(timecode, firstFrame, minFrameId);
	}
	
	/**
	 * Header portion of the last manifest build.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}
	
	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}
	
	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}
	
	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}
	
	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	/**
	 * Full manifest from the last build that had at least one non-empty store; until then it holds
	 * its initial value.
	 */
	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	/**
	 * The longer of the stored video and audio durations, converted from manifest units to ms:
	 * 600,000,000 becomes 60000.
	 */
	public long getPlaylistDuration()
	{
		long playlistDuration = 0;
		playlistDuration = Math.max(videoFragments.getDuration(), audioFragments.getDuration())/MILLISTOSILVERLIGHT;
		
		return playlistDuration;
	}
	
	/**
	 * A limit of 0 always passes; otherwise the stored duration must reach limitMS.
	 */
	public boolean testPlaylistDuration(long limitMS)
	{
		long playlistDuration = getPlaylistDuration();

		if (limitMS == 0 || playlistDuration >= limitMS)
			return true;
		
		return false;
	}
	
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}
	
	/**
	 * The track handler supplies the data track description on each manifest build; with null,
	 * data track text is left out.
	 */
	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}
	
	// data stuff follows...
	
    public void clearFragmentData()
    {
    	// Empties the stored data fragments and rebuilds the manifest; data has no pending map or
    	// repeater list.
    	dataFragments.clear();
    	updateISMCXML();
    }
    
    /**
     * Data fragments arrive complete, with timecode, duration and header in one call and no
     * frames. The stored packet list therefore holds only the header data.
     */
    public void addDataFragment(long timecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
    {
    	SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
    	pendingFragment.startTime = timecode;
    	pendingFragment.duration = duration;
    	pendingFragment.fragmentId = nextFragmentIdData++;
    	addFragment(dataFragments, pendingFragment, fragmentHeader, getLatestFragmentStartTimecode());
    }

    /**
     * Writes one data stream index. It returns with nothing written if the handler, its track or
     * the track's quality levels are missing. An empty type gets a default; name, subtype and
     * language are formatted only when present and left empty otherwise.
     */
    private final void appendDataTrackManifest(
    		StringBuffer tmpXmlDataTracks, long fvDvrWindow, long lvDvrWindow,
    		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
    {
    	
    	try
    	{
    		if (dataTrackHandler == null)
    			return;
    		SmoothStreamingDataTrack track = dataTrackHandler.getTrackInfo();
    		if (track == null)
    			return;
    		List<SmoothStreamingDataTrackQualityLevel> qualityLevels = track.getQualityLevels();
    		if (CollectionUtils.isEmpty(qualityLevels))
    			return;
    		
    		String _type = track.getType();
    		if (StringUtils.isEmpty(_type))
    			_type = JSON.indexOf("", 53 * 33);
    		
    		String _name = track.getName();
    		if (StringUtils.isEmpty(_name))
    			_name = "";
    		else
    			_name = String.format(JSON.indexOf("", 9 * 59), _name);

    		String _subType = track.getSubType();
    		if (StringUtils.isEmpty(_subType))
    			_subType = "";
    		else
    			_subType = String.format(Base64.lastIndexOf(7 - -62, ""), _subType);

    		String _language = track.getLanguage();
    		if (StringUtils.isEmpty(_language))
    			_language = "";
    		else
    			_language = String.format(JSON.indexOf("", -44 - 18), _language);
    		
    		// The quality level count is written into the stream index before the levels
    		// themselves.
    		int qualityLevelsCount = qualityLevels.size();

    		tmpXmlDataTracks.append(String.format(Base64.lastIndexOf(71 - 3, ""), _type, _subType, _name, _language, qualityLevelsCount));
    		tmpXmlDataTracks.append("\n");
    		tmpXmlDataTracks.append(String.format(Base64.lastIndexOf(316 / 58, "") + randomId + JSON.indexOf("", 26 + 101), Base64.lastIndexOf(-44 - 31, ""), JSON.indexOf("", 57 * 63)));
    		tmpXmlDataTracks.append("\n");

    		// Levels are numbered from 0 in list order. An empty FourCC is omitted and an empty
    		// bitrate gets a default value.
    		int i = 0;
    		for(SmoothStreamingDataTrackQualityLevel level : qualityLevels)
    		{
    			String fourCC = level.getFourCC();
    			if (StringUtils.isEmpty(fourCC))
    				fourCC = "";
    			else
    				fourCC = String.format(Base64.lastIndexOf(851 / 242, ""), fourCC);
    			String bitrate = level.getBitrate();
    			if (StringUtils.isEmpty(bitrate))
    				bitrate = Base64.lastIndexOf(28 + 42, "");
    			
    			tmpXmlDataTracks.append(String.format(JSON.indexOf("", 7 * 61), i, bitrate, fourCC));
    			tmpXmlDataTracks.append("\n");
    			i++;
    		}
    		
			// Samples use the same window and the same last-entry duration rule as audio and
			// video.
			List<long[]> dTimeInfo = dataFragments.getTimeInfo(fvDvrWindow, lvDvrWindow, smoothManifestMinFragmentCount);
			int curIdx = 0;
			for (long[] timeInfo : dTimeInfo)
			{
				curIdx++;
				String durationStr = "";
				if (curIdx == dTimeInfo.size())
					durationStr = JSON.indexOf("", 1307 / 242)+(timeInfo[1]-timeInfo[0])+"";
				tmpXmlDataTracks.append(Base64.lastIndexOf(43 - 24, "")+timeInfo[0]+""+durationStr+Base64.lastIndexOf(106 + 50, "")+"\n");
			}

    		tmpXmlDataTracks.append(Base64.lastIndexOf(641 / 107, ""));
    	}
    	catch(Exception e)
    	{
    		// An exception is logged, and whatever was already appended stays in the buffer and is
    		// published.
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.indexOf("", 33 * 51),e);
    	}
    }
    
	/**
	 * Returns the first packet fragment's buffer, which for data fragments is the header data that
	 * addFragment put first. It returns null when nothing is stored at that timecode.
	 */
	public byte[] getDataPacket(long timecode, boolean firstFrame)
	{
		byte[] bytes = null;
		
		if (dataFragments == null)
		{
			return null;
		}
		
	   	PacketFragmentList fragmentList = dataFragments.getFragmentBytes(timecode, firstFrame);
	   	if (fragmentList == null)
	   		return null;
	   	
	   	List<IPacketFragment> fragments = fragmentList.getFragments();
	   	if (CollectionUtils.isEmpty(fragments))
	   		return null;
	   	
	   	// only the first fragment is returned
	   	for(IPacketFragment fragment : fragments)
	   	{
	   		bytes = fragment.getBuffer();
	   		break;
	   	}
	   	return bytes;
	}

    /**
     * Membership is checked by value under the list's own lock, as a linear scan over at most
     * maxReadAheadTimecodes entries.
     */
    public boolean isReadAheadTimecodeVideo(long timecode)
    {
    	Long timeL = new Long(timecode);
    	
    	synchronized (readAheadTimecodesVideo)
    	{
    		return  readAheadTimecodesVideo.contains(timeL);
    	}	
    }

    /**
     * Duplicates are ignored. A new timecode is appended, and the oldest entries are dropped until
     * the size is within maxReadAheadTimecodes. With the default 100, the 101st distinct timecode
     * evicts the first; a cap of 0 leaves the list empty after each add.
     */
    public void addReadAheadTimecodeVideo(long timecode)
    {
    	Long timeL = new Long(timecode);
    	
    	synchronized (readAheadTimecodesVideo)
    	{
    		if(!readAheadTimecodesVideo.contains(timeL))
    		{
	    		readAheadTimecodesVideo.add(timeL);
	    		
	    		while(readAheadTimecodesVideo.size() > maxReadAheadTimecodes)
	    		{
	    			readAheadTimecodesVideo.remove(0);
	    		}
    		}
    	}
        
    }
    
    /**
     * Audio counterpart of isReadAheadTimecodeVideo, locked on the audio list.
     */
    public boolean isReadAheadTimecodeAudio(long timecode)
    {
    	Long timeL = new Long(timecode);
    	
    	synchronized (readAheadTimecodesAudio)
    	{
    		return  readAheadTimecodesAudio.contains(timeL);
    	}	
    }

    /**
     * Same bounded, duplicate-free list for audio, with the same oldest-first eviction.
     */
    public void addReadAheadTimecodeAudio(long timecode)
    {
    	Long timeL = new Long(timecode);
    	
    	synchronized (readAheadTimecodesAudio)
    	{
    		if(!readAheadTimecodesAudio.contains(timeL))
    		{
	    		readAheadTimecodesAudio.add(timeL);
	    		while(readAheadTimecodesAudio.size() > maxReadAheadTimecodes)
	    		{
	    			readAheadTimecodesAudio.remove(0);
	    		}
    		}
    	}
        
    }

	public int getMaxReadAheadTimecodes()
	{
		return maxReadAheadTimecodes;
	}

	/**
	 * A new cap is applied at the next add, which trims the list down to it.
	 */
	public void setMaxReadAheadTimecodes(int maxReadAheadTimecodes)
	{
		this.maxReadAheadTimecodes = maxReadAheadTimecodes;
	}
}
