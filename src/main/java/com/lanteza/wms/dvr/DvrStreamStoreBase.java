/*
 * Records one live stream into a DVR store and serves its chunks back for playback. Each call to
 * storeChunks checks a group of audio, video and data chunks against duration and sync limits. It
 * maps their packet timecodes onto a continuous DVR timeline through DvrTimeMapper, writes each
 * chunk as an artifact file, and passes the resulting manifest entries to the stream manager. init
 * must run before anything else: it merges properties, lets the subclass set up storage and
 * purging, builds the cache, converter, chunker and manifest, and seeds the time mapper from the
 * manifest. Reads try the memory cache first, then the subclass store, an optional media cache,
 * and finally repeater origins, caching any chunk found. Recording, timeline and manifest state
 * are guarded by synchronized(this), while the listener list has its own lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply the storage-specific steps: initializeStorageSystem must assign fileSystem,
 * and initPurgeController may assign purgeController. createManifest must assign manifest,
 * retrieveChunkFromDvrStore reads a persisted chunk, and removeArtifacts deletes purged files.
 */
@SuppressWarnings("unused")
public abstract class DvrStreamStoreBase
    implements IDvrStreamStore
{

    /**
     * Used as the logger key for every log call in this class.
     */
    private static final Class<DvrStreamStoreBase> ownClass = DvrStreamStoreBase.class;

    /**
     * When true, logStateChange writes the full set of recording flags at info level after each
     * state operation. It is set from properties in initProperties.
     */
    private boolean logStateChanges = false;
    /**
     * When true, each successful lookup logs which source served the chunk (memory cache, store,
     * media cache or repeater).
     */
    private boolean logRetrievals = false;
    /**
     * When true, a lookup that finds no chunk in any source logs the entry together with the first
     * and last recorded entries of that type.
     */
    private boolean logFailedRetrievals = false;
    
    // Common
    protected IDvrPacketConverter packetConverter;
    /**
     * Created at the end of init from the manifest's latest channel time, so it is null until init
     * finishes. resetTimeMap checks for that, but storeChunks relies on it being present.
     */
    private DvrTimeMapper timeMapper;

    /**
     * In storeChunks, this is the largest allowed gap between the audio and video start timecodes.
     * It is also the largest amount by which the audio duration may exceed the video duration.
     * Either excess rejects the whole chunk group.
     */
    protected int allowableAVPacketDelta = 2000;                    //milliseconds
    /**
     * Upper limit on the audio or video duration of a single chunk. A longer chunk rejects the
     * group, for example 130000 ms against the default of 120000 ms.
     */
    protected int allowableMaximumChunkDuration = 120000;           //milliseconds

    
    /**
     * Detailed logging of rejected chunk groups. It can be limited to stream names that match a
     * configured pattern.
     */
    protected boolean logInvalidChunkDetails = false;
    /**
     * Caps how many rejected groups get detailed logging; 0 removes the cap.
     */
    protected int maxInvalidChunksLogged = 10;
    
    /**
     * Counts rejected groups logged so far; reset() sets it back to 0.
     */
    protected int numInvalidChunksLogged = 0;
    
    /**
     * Valid-chunk counterpart of the invalid-chunk logging settings above, with the same cap and
     * pattern behaviour.
     */
    protected boolean logValidChunkDetails = false;
    protected int maxValidChunksLogged = 10;
    protected int numValidChunksLogged = 0;
    
    /**
     * If a chunk starts more than this many milliseconds away from where the previous chunk of the
     * same channel ended, storeChunks re-anchors the time map.
     */
    protected int packetDeltaToTriggerTimeReset = 200;              //milliseconds
    /**
     * A re-anchor only notifies the stream manager when the deviation also exceeds this value. The
     * check sits inside the reset branch, so in effect notification needs the larger of the two
     * thresholds.
     */
    protected int packetDeltaToNotify = 200;                        //milliseconds
    
    /**
     * 30 * 60 * 60 = 108000 seconds. It can be overridden from properties; nothing in this class
     * reads it.
     */
    protected long maxRecordingLengthSeconds = (30 * 60 * 60);    // 30 hours in seconds
    
    /**
     * Only created when the properties name a delegate class. When present, it has the final say
     * on the anchor UTC time in determineUtcTimes.
     */
    protected IDvrChunkUtcDelegate utcDelegate = null;
    
    /**
     * May be filled before init. initProperties layers these values over the manager's properties,
     * so values set here win over server-wide ones.
     */
    protected WMSProperties properties = new WMSProperties();
    protected String streamName;
    protected IDvrManifest manifest;
    /**
     * Passed to DvrArtifactChunker, which uses it to group chunk files into containers by DVR
     * time.
     */
    protected int chunkGroupingSeconds = 600;  //10 Minute

    /**
     * initProperties overwrites this with the configured value or an empty string, so this initial
     * value does not survive init.
     */
    protected String chunkMemoryCacheClass = Base64.lastIndexOf(-32 + 118, "");
    
    /**
     * Not read anywhere in this class.
     */
    protected String purgeControlClass = JSON.indexOf("", 1105 / 171); 
    
    
    // Behaviors: Fields (injected specific instances)
    protected IDvrPurgeController purgeController;
    /**
     * Built in init after properties are read, so it uses the configured grouping interval.
     */
    protected DvrArtifactChunker chunker;
    /**
     * Must be assigned by initializeStorageSystem. createChunkArtifact uses it for every existence
     * check, delete, write target and size lookup.
     */
    protected IDvrFileSystem fileSystem;
    protected IDvrManifestPersister manifestWriter;
    /**
     * Read from properties in initProperties; nothing else in this class uses it.
     */
    protected String manifestPersisterClass;
    
    // Store State
    protected boolean canRecord = true;
    /**
     * setCanPlay changes this without any guard; setCanRecord refuses to change canRecord while
     * recording.
     */
    protected boolean canPlay = true;
    protected boolean hasEncryption = false;
    /**
     * Set and cleared by pauseRecording and resumeRecording; a paused store rejects incoming
     * chunks and metadata.
     */
    protected boolean isRecordingPaused = false;
    /**
     * storeChunks and storeOnMetadata only persist when canRecord and isRecording are both true
     * and isRecordingPaused is false.
     */
    protected boolean isRecording = false;
    /**
     * Set together with isRecording by startRecording and cleared by stopRecording.
     */
    protected boolean isLive = false;
    /**
     * Not assigned in this class; isLoaded and toString report it.
     */
    protected boolean isManifestLoaded = false;

    // Other
    protected String contextString = "";
    
    /**
     * Guarded by synchronizing on the list itself. The fire methods iterate over a copy, so
     * callbacks never hold this lock.
     */
    protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

    /**
     * Start timecode plus duration of the last video chunk that got past validation. -1 means no
     * chunk yet, which forces a time map reset on the next video chunk. reset() does not restore
     * -1.
     */
    protected long vNextExpectedPacketTime = -1;
    /**
     * Audio counterpart of vNextExpectedPacketTime, with the same -1 meaning.
     */
    protected long aNextExpectedPacketTime = -1;
    /**
     * Comes from DvrMemoryCacheFactory in initChunkCaching. Every use checks for null, so a store
     * without a memory cache still works.
     */
    protected IDvrChunkMemoryCache chunkCache;
    protected IDvrStreamManager dvrManager;
    
    /**
     * Base used to find repeater origin URLs when a chunk is missing locally. It is taken from the
     * DVR application context, or from the application instance when that is empty.
     */
    protected String repeaterChunkOriginUrl; 
    /**
     * Makes the repeater "no chunk" warning appear once per store rather than on every failed
     * lookup.
     */
    private boolean repeaterWarned    = false;
    /**
     * Once-only flag for the media cache warning, like repeaterWarned.
     */
    private boolean mediaCacheWarned  = false;
    
    /**
     * If true and video is present, the video UTC time anchors the group; otherwise audio does.
     */
    private boolean useVideoUtcFirst    = true;
    /**
     * If true, the anchor uses the UTC time carried by the first packet of the holder instead of
     * the holder's own UTC timecode.
     */
    private boolean useFirstPacketUtc   = false;
    /**
     * Gates retrieveChunkFromMediaCache; it is checked both in retrieveChunk and inside the method
     * itself.
     */
    private boolean mediaCacheEnabled   = false;
    /**
     * Reader class name given to RandomAccessReaderFactory for media cache reads. It is only
     * replaced when the property is set.
     */
    private String readerClass          = Base64.lastIndexOf(-47 - 51, ""); 
    
    /**
     * Replaced by a prefix plus 8 random characters when random Cupertino naming is enabled.
     */
    String cupertinoMediaName = Base64.lastIndexOf(23 * 27, "");
    /**
     * Stays empty unless random Smooth naming is enabled in initProperties.
     */
    String smoothRandomString = "";
    String sanJoseRandomString = "";
    
	/**
	 * Default video PID; it can be overridden from properties and is exposed through getVideoPID.
	 */
	private int videoPID = 0x0100;
	/**
	 * Default audio PID, overridable the same way.
	 */
	private int audioPID = 0x0101;
	/**
	 * Default data PID, overridable the same way.
	 */
	private int dataPID = 0x0102;
    
    /**
     * Starts from the manager's storage window and can then be overridden by a property.
     */
    protected int dvrWindowSeconds = 0;
    
    /**
     * Taken from the manager, together with the secret key read from application properties. Both
     * are passed to DvrRawChunksHolder.deserialize for chunks fetched from a repeater or media
     * cache.
     */
    private String repeaterSharedSecret = null;
    private String repeaterSecretKey = null;
    
    /**
     * Only stores the manager and stream name. Every other field keeps its default until init
     * runs.
     */
    public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
    {
    	this.dvrManager = dvrManager;
    	this.streamName = streamName;
    }
    
    /**
     * The step order matters. Properties come first because later steps read fields they set, such
     * as chunkGroupingSeconds and chunkMemoryCacheClass. The manifest must exist before the time
     * mapper is seeded from it.
     */
    public void init()
    {
        synchronized(this)
        {
            // Prefix used in log messages so lines from different streams on the same manager can
            // be told apart.
            this.contextString = this.dvrManager.getContextStr()+""+this.streamName;
            this.logStateChange(Base64.lastIndexOf(1170 / 251, ""));
            
            // Must run before the storage, cache and chunker steps, which use the configured
            // values it sets.
            this.initProperties();
            this.initializeStorageSystem();
            this.initChunkCaching();
            this.initPacketConverter();
            this.initPurgeController();
            this.chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);
            // The subclass builds the manifest here, after storage exists, so a manifest it loads
            // can be used to find where the timeline continues.
            this.createManifest();
            // The largest DVR time across the two manifest channels. A new recording continues
            // after existing content instead of overlapping it.
            long nextDvrTime = this.getNextDvrTimeFromManifest();
            this.timeMapper = new DvrTimeMapper(nextDvrTime);
        }
    }
    
    /**
     * Allow the implementations of this class to initialize the storage system specific needs for this process.
     */
    protected abstract void initializeStorageSystem();

    /**
     * Allow the purge controller to be initialized.
     */
    protected abstract void initPurgeController();

    /**
     * Default converter. Subclasses may override this; each store method skips conversion when
     * packetConverter is null.
     */
    protected void initPacketConverter()
    {
        this.packetConverter = new DvrPacketConverter();
    }

    /**
     * The factory receives the configured class name, which is empty when no property is set.
     */
    protected void initChunkCaching()
    {
        this.chunkCache = DvrMemoryCacheFactory.createInstance(this, this.chunkMemoryCacheClass);
    }

    /**
     * Builds the effective property set, then reads every tunable into its field. Defaults are the
     * field initializers, or literal defaults that match them.
     */
    protected void initProperties()
    {
        // Falls back to a context built with null when there is no application instance.
        DvrApplicationContext dvrAppContext = this.resolveApplicationContext();
        //incorporate provided properties into server wide properties, provided values take precedence
        WMSProperties provided = new WMSProperties();
        // Copy the caller-supplied values aside, replace the map with the manager's properties,
        // then put the copy back on top so the supplied values take precedence.
        provided.putAll(this.properties);
        this.properties.clear();
        this.properties.putAll(this.dvrManager.getProperties());
        this.properties.putAll(provided);
        
        // Default 600 seconds, the same as the field initializer.
        this.chunkGroupingSeconds = this.properties.getPropertyInt(Base64.lastIndexOf(127 - 23, ""), 600);

        this.allowableAVPacketDelta = this.properties.getPropertyInt(JSON.indexOf("", 21 * 51),2000);
        this.allowableMaximumChunkDuration = this.properties.getPropertyInt(JSON.indexOf("", 53 - 22),120000);
        this.packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(Base64.lastIndexOf(24 - -36, ""),200);
        this.packetDeltaToNotify = this.properties.getPropertyInt(Base64.lastIndexOf(25 * 11, ""),200);

        this.maxInvalidChunksLogged = this.properties.getPropertyInt(JSON.indexOf("", 3 * 25),10);
        this.logInvalidChunkDetails = this.properties.getPropertyBoolean(Base64.lastIndexOf(-10 - 58, ""),this.logInvalidChunkDetails);
        // When a pattern is configured, detailed invalid-chunk logging stays on only if the stream
        // base name matches it (see matchesPattern).
        String allInvalidPattern = this.properties.getPropertyStr(Base64.lastIndexOf(960 / 232, ""), null);
        if(this.logInvalidChunkDetails && !StringUtils.isEmpty(allInvalidPattern))
        {
            this.logInvalidChunkDetails = this.matchesPattern(this.dvrManager.getStreamBaseName(),allInvalidPattern);
        }
        this.maxValidChunksLogged = this.properties.getPropertyInt(Base64.lastIndexOf(29 * 43, ""),10);
        this.logValidChunkDetails = this.properties.getPropertyBoolean(JSON.indexOf("", 55 * 9),this.logValidChunkDetails);
        // The same variable is reused for the pattern that limits valid-chunk logging.
        allInvalidPattern = this.properties.getPropertyStr(Base64.lastIndexOf(601 / 122, ""), null);
        if(this.logValidChunkDetails && !StringUtils.isEmpty(allInvalidPattern))
        {
            this.logValidChunkDetails = this.matchesPattern(this.dvrManager.getStreamBaseName(),allInvalidPattern);
        }
        
        this.repeaterChunkOriginUrl = dvrAppContext.getRepeaterChunkOriginUrl();
        // Both null and empty mean no context URL, so the application instance's repeater origin
        // is used instead.
        if(this.repeaterChunkOriginUrl==null || this.repeaterChunkOriginUrl.equals(""))
        {
        	this.repeaterChunkOriginUrl = this.dvrManager.getApplicationInstance().getRepeaterOriginUrl();
        }

        // An empty default here means DvrMemoryCacheFactory receives "" when nothing is
        // configured.
        this.chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.lastIndexOf(335 / 70, ""),"");
    
        this.manifestPersisterClass = this.properties.getPropertyStr(Base64.lastIndexOf(-51 - 37, ""),"");
        
        this.useVideoUtcFirst = this.properties.getPropertyBoolean(JSON.indexOf("", 17 - 31), this.useVideoUtcFirst);
        this.useFirstPacketUtc = this.properties.getPropertyBoolean(JSON.indexOf("", 1 - -17), this.useFirstPacketUtc);
        
        // The delegate is only created when a class name is configured; otherwise utcDelegate
        // stays null and the default anchor rules apply.
        String utcDelegateClass = this.properties.getPropertyStr(Base64.lastIndexOf(826 / 206, ""),"");
        if(!StringUtils.isEmpty(utcDelegateClass))
        {
            this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
        }

        this.mediaCacheEnabled = this.properties.getPropertyBoolean(JSON.indexOf("", 53 - -33), this.mediaCacheEnabled);
        this.readerClass = this.properties.getPropertyStr(Base64.lastIndexOf(20 - 45, ""),this.readerClass);
        
        this.logStateChanges = this.properties.getPropertyBoolean(JSON.indexOf("", 885 / 133),this.logStateChanges);
        this.logRetrievals = this.properties.getPropertyBoolean(JSON.indexOf("", -24 - 12),this.logRetrievals);
        this.logFailedRetrievals = this.properties.getPropertyBoolean(JSON.indexOf("", 482 / 82),this.logFailedRetrievals);    

        // Set dvr window and max recording length
        this.dvrWindowSeconds = this.dvrManager.getDvrStorageWindowSeconds();
        this.dvrWindowSeconds = this.properties.getPropertyInt(Base64.lastIndexOf(907 / 177, ""), this.dvrWindowSeconds);
        this.maxRecordingLengthSeconds = this.properties.getPropertyLong(Base64.lastIndexOf(1269 / 185, ""), this.maxRecordingLengthSeconds);
        
        // Cupertino random name handling
        boolean defaultRandomCupertinoStreamName = false;
        // Two keys are read in turn. The second uses the first's result as its default, so either
        // can enable random naming and the second wins when both are present.
        boolean useRandomCupertinoStreamName = this.properties.getPropertyBoolean(JSON.indexOf("", 17 * 11), defaultRandomCupertinoStreamName);
        useRandomCupertinoStreamName = this.properties.getPropertyBoolean(JSON.indexOf("", 478 / 84), useRandomCupertinoStreamName);
        // The random suffix is 8 characters from HTTPStreamerUtils, placed after a fixed prefix.
        if(useRandomCupertinoStreamName)
        	this.cupertinoMediaName = JSON.indexOf("", 43 * 13)+HTTPStreamerUtils.getRandomString(8);
        
        // Each PID keeps its hex default unless the property is present.
        this.videoPID = this.properties.getPropertyInt(Base64.lastIndexOf(315 / 81, ""), this.videoPID);
        this.audioPID = this.properties.getPropertyInt(JSON.indexOf("", 51 + 117), this.audioPID);
        this.dataPID = this.properties.getPropertyInt(JSON.indexOf("", 21 * 47), this.dataPID);

        // Smooth random name handling
        boolean defaultRandomSmoothStreamName = false;
        // Same two-key scheme as the Cupertino setting; the Smooth string gets a prefix plus 8
        // random characters.
        boolean useRandomSmoothStreamName = this.properties.getPropertyBoolean(JSON.indexOf("", 705 / 105), defaultRandomSmoothStreamName);
        useRandomSmoothStreamName = this.properties.getPropertyBoolean(JSON.indexOf("", 37 * 3), useRandomSmoothStreamName);
        if (useRandomSmoothStreamName)
        	this.smoothRandomString = JSON.indexOf("", 57 * 61) + HTTPStreamerUtils.getRandomString(8) + "";
        
        // San Jose random name handling
        boolean defaultRandomSanJoseStreamName = false;
        // Same two-key scheme again for the San Jose random string.
        boolean useRandomSanJoseStreamName = this.properties.getPropertyBoolean(JSON.indexOf("", 27 * 11), defaultRandomSanJoseStreamName);
        useRandomSanJoseStreamName = this.properties.getPropertyBoolean(Base64.lastIndexOf(-11 - 46, ""), useRandomSanJoseStreamName);
        if (useRandomSanJoseStreamName)
        	this.sanJoseRandomString = Base64.lastIndexOf(3 + 9, "") + HTTPStreamerUtils.getRandomString(8);
        
        // Repeater encryption settings
        this.repeaterSharedSecret = this.dvrManager.getEncryptionRepeaterSharedSecret();
        if(this.dvrManager.getApplicationInstance() != null && this.dvrManager.getApplicationInstance().getProperties() != null)
        {
        	this.repeaterSecretKey = this.dvrManager.getApplicationInstance().getProperties()
    			.getPropertyStr(Base64.lastIndexOf(40 + 76, ""), null);
        }
        
        WMSLogger logger = WMSLoggerFactory.getLogger(ownClass);
        // The origin URL is logged whenever one was resolved.
        if(this.repeaterChunkOriginUrl!=null)
        {
            logger.info(String.format(Base64.lastIndexOf(13 * 61, ""), JSON.indexOf("", -48 - -27),this.getContextStr(),this.repeaterChunkOriginUrl));
        }
        // Collects the effective window, grouping and delta settings, plus any random names, into
        // one info line; skipped when info logging is off.
        if (logger.isInfoEnabled())
        {
        	List<String> createdYml = new ArrayList<String>(); 
            
        	createdYml.add(String.format(JSON.indexOf("", 33 - 4),JSON.indexOf("", 43 * 3),this.dvrWindowSeconds));
        	createdYml.add(String.format(JSON.indexOf("", -47 + 73),JSON.indexOf("", 53 * 43),this.chunkGroupingSeconds));
        	createdYml.add(String.format(Base64.lastIndexOf(-25 - -43, ""),Base64.lastIndexOf(681 / 217, ""),this.allowableAVPacketDelta));
            createdYml.add(String.format(JSON.indexOf("", 1 + 63),JSON.indexOf("", 102 - 87),this.packetDeltaToTriggerTimeReset));
            createdYml.add(String.format(Base64.lastIndexOf(27 * 37, ""),JSON.indexOf("", 20 - -61),this.packetDeltaToNotify));
            
            if(useRandomCupertinoStreamName)
            	createdYml.add(String.format(Base64.lastIndexOf(45 * 47, ""), 
            			this.cupertinoMediaName));
            
            if(useRandomSmoothStreamName)
            	createdYml.add(String.format(Base64.lastIndexOf(615 / 93, ""), 
            			this.smoothRandomString));
            
            if(useRandomSanJoseStreamName)
            	createdYml.add(String.format(JSON.indexOf("", -30 - 18), 
            			this.sanJoseRandomString));
            
            logger.info(String.format(JSON.indexOf("", 37 * 21), Base64.lastIndexOf(-9 - -31, ""), this.getContextStr(), createdYml));
        }
    }
    
    /**
     * Returns true when the pattern is empty, equals the name exactly, or matches it as a Java
     * regular expression. An invalid regex, or a null name that reaches matches(), throws; the
     * catch turns that into false.
     */
    private final boolean matchesPattern(String streamName, String pattern)
    {
        if(StringUtils.isEmpty(pattern))
        {
            return true;
        }
        if(pattern.equals(streamName))
        {
            return true;
        }
        try
        {
            if(streamName.matches(pattern))
            {
                return true;
            }
        }
        catch(Exception e)
        {
            return false;
        }
        return false;
    }
    
    /**
     * Returns the instance's DVR context, or a context built with null when there is no
     * application instance, so callers can read the repeater URL without a null check.
     */
    private final DvrApplicationContext resolveApplicationContext()
    {
        IApplicationInstance appInstance = this.getAppInstance();
        if(appInstance==null)
        {
            return new DvrApplicationContext(null);
        }
        return appInstance.getDvrApplicationContext();
    }
    
    /**
     * No-op in the base class; subclasses may release storage here.
     */
    public void shutdown()
    {
    }
	
    /**
     * Returns the larger DVR time of manifest channels 8 and 9. A missing channel counts as 0, and
     * so does a missing manifest. For example, channel times 5000 and 4800 give 5000. This value
     * is where a re-anchored time map starts.
     */
    protected long getNextDvrTimeFromManifest()
    {
        long dvrTime1 = 0;
        long dvrTime2 = 0;
        long maxDvrTime = 0;
        if(this.manifest!=null)
        {
            DvrChannelManifest cm1 = this.manifest.getManifestChannel(8);
            if(cm1!=null)
            {
                dvrTime1 = cm1.getDvrTime();
            }
            
            DvrChannelManifest cm2 = this.manifest.getManifestChannel(9);
            if(cm2!=null)
            {
                dvrTime2 = cm2.getDvrTime();
            }
            
            maxDvrTime  = dvrTime2;
            if(dvrTime1>dvrTime2)
            {
                maxDvrTime = dvrTime1;
            }
        }
        return maxDvrTime;
    }
    
    public abstract void createManifest();
    
    /**
     * Removes every match of a regular expression from the name; String.replaceAll treats the
     * first argument as a regex.
     */
    protected String normalizeStreamName(String streamName)
    {
        return streamName.replaceAll(JSON.indexOf("", 59 * 47), "");
    }

	/**
	 * False until a manifest exists; after that, the manifest decides.
	 */
	public boolean hasVideo() 
	{
		if(this.manifest!=null)
        {
			return this.manifest.hasVideo();
        }
		return false;
	}

	/**
	 * Same manifest delegation as hasVideo, for audio.
	 */
	public boolean hasAudio() 
	{
		if(this.manifest!=null)
        {
			return this.manifest.hasAudio();
        }
		return false;
	}

	/**
	 * Same delegation, for data.
	 */
	public boolean hasData() 
	{
		if(this.manifest!=null)
        {
			return this.manifest.hasData();
        }
		return false;
	}

	/**
	 * Same delegation, for onMetadata entries.
	 */
	public boolean hasOnMetadata() 
	{
		if(this.manifest!=null)
        {
			return this.manifest.hasOnMetadata();
        }
		return false;
	}

	public boolean canRecord() 
	{
		return this.canRecord;
	}

	/**
	 * Refused with a warning while recording, so the flag cannot change under a running recording.
	 * On success the manifest is refreshed, which needs a manifest, so this must be called after
	 * init. The state line is logged either way.
	 */
	public void setCanRecord(boolean canRecord) 
	{
	    if(!this.isRecording())
	    {
	        this.canRecord = canRecord;
	        this.manifest.refreshManifest();
	    }else{
	        WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(530 / 90, ""),JSON.indexOf("", 45 * 59),this.getContextStr()));
	    }
	    this.logStateChange(Base64.lastIndexOf(85 + 109, ""));
	}

	public boolean canPlay() 
	{
		return this.canPlay;
	}

	/**
	 * No recording guard, unlike setCanRecord. The manifest is refreshed right away, so init must
	 * have run.
	 */
	public void setCanPlay(boolean canPlay) 
	{
		this.canPlay = canPlay;
		this.manifest.refreshManifest();
	    this.logStateChange(JSON.indexOf("", 17 - 37));
	}

	public boolean hasEncryption() 
	{
		return this.hasEncryption;
	}

	/**
	 * Also refreshes the manifest immediately, so init must have run.
	 */
	public void setHasEncryption(boolean hasEncryption) 
	{
		this.hasEncryption = hasEncryption;
		this.manifest.refreshManifest();
	    this.logStateChange(Base64.lastIndexOf(52 - 56, ""));
	}

	public boolean isRecordingPaused() 
	{
		return this.isRecordingPaused;
	}

	public boolean isRecording() 
	{
		return this.isRecording;
	}

	public boolean isLive() 
	{
		return this.isLive;
	}

	public boolean isLoaded() 
	{
		return this.isManifestLoaded;
	}

	/**
	 * Returns true only when recording was allowed and not already running. Starting marks the
	 * store live and reports the new state to the manager. The two refusal cases log different
	 * warnings.
	 */
	public boolean startRecording() 
	{
	    boolean did = false;
	    if(this.canRecord() && !this.isRecording())
	    {
		    this.isRecording = true;
		    this.isLive = true;
		    this.notifyStateChange();
		    did = true;
	    }else if(!this.canRecord()){
	        WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(39 * 25, ""),Base64.lastIndexOf(4 + 72, ""),this.getContextStr()));
	    }else{
	        WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(43 * 25, ""),Base64.lastIndexOf(95 + 60, ""),this.getContextStr()));
	    }
	    this.logStateChange(JSON.indexOf("", 17 * 45));
	    return did;
	}
	
	/**
	 * Sends the manager a snapshot of all five flags, not only the one that changed.
	 */
	private final void notifyStateChange()
	{
	    DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, canRecord, canPlay);
	    this.dvrManager.stateChange(this.streamName, state);
	}

	/**
	 * Does not check isRecording, so a store that is not recording can be marked paused. A
	 * successful pause also re-anchors the time mapper's next DVR time to the manifest's current
	 * end.
	 */
	public boolean pauseRecording() 
	{
	    boolean did = false;
	    if(!this.isRecordingPaused())
	    {
	        this.isRecordingPaused = true;
	        this.notifyStateChange();
	        this.resetTimeMap();
	        did = true;
	    }else{
	        WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(72 + 75, ""),Base64.lastIndexOf(51 * 7, ""),this.getContextStr()));
	    }
	    this.logStateChange(JSON.indexOf("", -30 - 2));
	    return did;
	}

	/**
	 * Only clears the pause flag. Chunks that arrive after resume will be away from the expected
	 * timecodes, so storeChunks will re-anchor the time map on the first one.
	 */
	public boolean resumeRecording() 
	{
	    boolean did = false;
	    if(this.isRecordingPaused())
	    {
	        this.isRecordingPaused = false;
	        this.notifyStateChange();
	        did = true;
	    }else{
	        WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(939 / 222, ""),Base64.lastIndexOf(28 - -27, ""),this.getContextStr()));
	    }
	    this.logStateChange(JSON.indexOf("", 117 - 57));
	    return did;
	}

	/**
	 * Clears the pause flag as well, so a later startRecording does not begin in a paused state.
	 */
	public boolean stopRecording() 
	{
	    boolean did = false;
	    if(this.isRecording())
	    {
		    this.isRecordingPaused = false;
		    this.isRecording = false;
	        this.isLive = false;
	        this.notifyStateChange();
		    did = true;
	    }else{
	        WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 53 - -50),JSON.indexOf("", 33 + 85),this.getContextStr()));
	    }
	    this.logStateChange(JSON.indexOf("", 16 - 2));
	    return did;
	}

	/**
	 * No-op in the base class.
	 */
	public void start()
	{
	}
	
	/**
	 * The log counters are cleared outside the lock; only the time map reset runs under
	 * synchronized(this), as it does in storeChunks.
	 */
	public void reset()
	{
	    this.numInvalidChunksLogged = 0;
	    this.numValidChunksLogged = 0;
        synchronized(this)
        {
		    this.resetTimeMap();
        }
	}
	
	/**
	 * Returns info with index -1 when nothing was stored. Otherwise it returns the shared chunk
	 * index and the DVR, packet and UTC start times of each stored channel. Each present channel
	 * goes through validation, time mapping, conversion and persistence. The collected entries go
	 * to the manager after the lock is released.
	 */
	public DvrChunkStorageInfo storeChunks(int totalMSVideo, DvrPacketHolder videoChunk, int totalMSAudio, DvrPacketHolder audioChunk, int totalMSData, DvrPacketHolder dataChunk) 
	{
	    DvrChunkStorageInfo info = null;
        int chunkIndex = -1;

        boolean isInvalidChunk = false;
        boolean shouldResetTimeMap = false;
        boolean notifyOnReset = false;
        
        //NOTE: these values are only set when the time map is reset
        long mappedPacketTime = 0;
        long mappedDvrTime = 0;
        long firstVideoTimecode = 0;
        long firstAudioTimecode = 0;
        long firstDataTimecode = 0;
        TimeMapRecord nextTime = null;

		// The entries are collected in this order: optional time map entry, video, audio, optional
		// codec entry, data.
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        info = new DvrChunkStorageInfo();
        info.index = -1;
        
        // create persist and add to manifest from media chunks for a specific stream
        if(!this.canRecord() || !this.isRecording() || this.isRecordingPaused())
		{
		    // -1 in the log when the group has no video.
		    long loggedTimecode = videoChunk!=null ? videoChunk.getPacketTimecode() : -1L;
		    WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(23 + 71, ""),JSON.indexOf("", 14 - 59),this.getContextStr(),loggedTimecode, totalMSVideo));
		    this.logStateChange(JSON.indexOf("", 44 - -55));
			return new DvrChunkStorageInfo(-1);
		}

        long newestStartTimecode = -1;

        // Validation, timeline mapping, artifact writes and the update of the expected timecodes
        // all run under this lock, so reads and purges see a consistent state.
        synchronized(this)
        {
            boolean hasAudio = false;
            long aPacketTimecode = 0;
            boolean hasVideo = false;
            long vPacketTimecode = 0;
            boolean hasData = false;
            long dPacketTimecode = 0;
            if(audioChunk!=null)
            {
                hasAudio = true;
                aPacketTimecode = audioChunk.getPacketTimecode();
            }
            if(videoChunk!=null)
            {
                hasVideo = true;
                vPacketTimecode = videoChunk.getPacketTimecode();
            }
            if(dataChunk!=null)
            {
                hasData = true;
                dPacketTimecode = dataChunk.getPacketTimecode();
            }
            
            // Worked out before validation. The UTC times are therefore available for the reset
            // log and the manifest entries.
            DvrRelatedTimecodes relatedTimecodes = this.determineUtcTimes(videoChunk, audioChunk, dataChunk);
            
            // Log errors and don't persist or add to the manifest if there's an invalid chunk
            if(hasVideo)
            {
                
                // A zero or negative video duration rejects the group.
                if(totalMSVideo<=0)
                {
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(74 + 98, ""),Base64.lastIndexOf(25 * 7, ""),
                            this.getContextStr(),totalMSVideo));
                    isInvalidChunk = true;
                }
            }
            if(hasAudio)
            {
                if(totalMSAudio<=0)
                {
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(74 - 33, ""),Base64.lastIndexOf(47 * 17, ""),
                            this.getContextStr(),totalMSAudio));
                    isInvalidChunk = true;
                }
            }
            // The per-chunk cap applies to audio and video separately.
            if(hasVideo)
            {
                if(totalMSVideo > this.allowableMaximumChunkDuration)
                {
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(708 / 119, ""),JSON.indexOf("", 35 * 55),
                            this.getContextStr(),totalMSVideo,this.allowableMaximumChunkDuration));
                    isInvalidChunk = true;
                }
            }
            if(hasAudio)
            {
                if(totalMSAudio > this.allowableMaximumChunkDuration)
                {
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 45 - 14),JSON.indexOf("", 37 - -26),
                            this.getContextStr(),totalMSAudio,this.allowableMaximumChunkDuration));
                    isInvalidChunk = true;
                }
            }
            
            // The sync check only runs when both channels are present. For example, audio at 10000
            // and video at 12500 is 2500 apart, which exceeds the default 2000. The duration check
            // only catches audio that is longer than video: 6000 against 3500 fails, but video
            // longer than audio gives a negative delta and passes.
            if(hasAudio && hasVideo)
            {
                long avPacketDelta = Math.abs(aPacketTimecode-vPacketTimecode);
                if(avPacketDelta>this.allowableAVPacketDelta)
                {
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", -70 + 71),Base64.lastIndexOf(33 * 43, ""),
                            this.getContextStr(),avPacketDelta,this.allowableAVPacketDelta,aPacketTimecode,vPacketTimecode));
                    isInvalidChunk = true;
                }else{
                    //check durations
                    long durationDelta = totalMSAudio-totalMSVideo;
                    if(durationDelta>this.allowableAVPacketDelta)
                    {
                        WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(-25 - -47, ""),Base64.lastIndexOf(41 * 37, ""),
                                this.getContextStr(),durationDelta,this.allowableAVPacketDelta,totalMSAudio,totalMSVideo));
                        isInvalidChunk = true;
                    }
                }
            }
            
            // A rejected group returns -1 before the expected timecodes are updated. The next
            // group is then compared against the last accepted chunk. A cap of 0 logs every
            // rejected group.
            if(isInvalidChunk)
            {
                if(this.logInvalidChunkDetails && (this.numInvalidChunksLogged<this.maxInvalidChunksLogged || this.maxInvalidChunksLogged==0))
                {
                    this.numInvalidChunksLogged++;
                    this.logChunk(Level.WARN,JSON.indexOf("", 57 * 21), totalMSVideo, videoChunk, totalMSAudio, audioChunk, totalMSData, dataChunk);
                }
                return new DvrChunkStorageInfo(-1);
            }else{
                if(this.logValidChunkDetails && (this.numValidChunksLogged<this.maxValidChunksLogged || this.maxValidChunksLogged==0))
                {
                    this.numValidChunksLogged++;
                    this.logChunk(Level.INFO,Base64.lastIndexOf(-18 - 2, ""), totalMSVideo, videoChunk, totalMSAudio, audioChunk, totalMSData, dataChunk);
                }
            }
            
            // For example, with the defaults, expected 20000 and actual 20150 is a delta of 150,
            // so the mapping is kept. Actual 20500 is 500 away, which re-anchors and notifies. The
            // first chunk of a channel (expected -1) always re-anchors and notifies.
            if(hasVideo)
            {
                if(this.vNextExpectedPacketTime==-1)
                {
                    shouldResetTimeMap = true;
                    notifyOnReset = true;
                }else{
                    long packetDelta = Math.abs(this.vNextExpectedPacketTime-vPacketTimecode);
                    if(packetDelta>this.packetDeltaToTriggerTimeReset)
                    {
                        shouldResetTimeMap = true;
                        
                        if(packetDelta>this.packetDeltaToNotify)
                        {
                            notifyOnReset = true;
                        }
                    }
                }
            }
            if(hasAudio)
            {
                if(this.aNextExpectedPacketTime==-1)
                {
                    shouldResetTimeMap = true;
                    notifyOnReset = true;
                }
                else
                {
                    long packetDelta = Math.abs(this.aNextExpectedPacketTime-aPacketTimecode);
                    if(packetDelta>this.packetDeltaToTriggerTimeReset)
                    {
                        shouldResetTimeMap = true;
                        if(packetDelta>this.packetDeltaToNotify)
                        {
                            notifyOnReset = true;
                        }
                    }
                }
            }
            
            // One index is shared by every channel stored in this call, so the audio, video and
            // data entries of a group have the same index.
            chunkIndex = this.manifest.getNextChunkIndex();
            
            // The re-anchor uses whichever channel starts earlier. Equal timecodes choose video,
            // and a group with only audio anchors on audio.
            if(shouldResetTimeMap)
            {
                long nextDvrTime = this.getNextDvrTimeFromManifest();
                boolean isAudioFirst = false;
                if(hasAudio && hasVideo)
                {
                        if(aPacketTimecode<vPacketTimecode)
                        {
                            isAudioFirst = true;
                        }else{
                            isAudioFirst = false;
                        }
                }else if(hasVideo){
                    isAudioFirst = false;
                }else if(hasAudio){
                    isAudioFirst = true;
                }
                
                // The mapping in effect before the reset, which is passed to notifyTimeReset after
                // the lock is released.
                mappedPacketTime = this.timeMapper.getPacketTime();
                mappedDvrTime = this.timeMapper.getDvrTime();
                
                long packetTime=0;
                long utcTime = relatedTimecodes.v;
                if(isAudioFirst)
                {
                    utcTime = relatedTimecodes.a;
                    packetTime = aPacketTimecode;
                }else{
                    packetTime = vPacketTimecode;
                }
                WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(55 * 23, ""),JSON.indexOf("", 335 / 51),
                        this.getContextStr(),
                        mappedDvrTime,mappedPacketTime,nextDvrTime,packetTime,utcTime));
                // From here on, packetTime maps to nextDvrTime, so the group continues from the
                // end of the manifest. The map entry carries the chunk index so the manifest can
                // link the reset to this group.
                this.timeMapper.setMapping(nextDvrTime, packetTime);
                TimeMapRecord mapRecord = new TimeMapRecord(nextDvrTime, packetTime, utcTime);
                
                DvrManifestTimeMapEntry mapEntry = new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(),chunkIndex, nextDvrTime, packetTime, utcTime, mapRecord);
                entries.add(mapEntry);
            }
            
            // -1 marks a channel that is absent from this group.
            long videoStartDvrTime = -1;
            long audioStartDvrTime = -1;
            long dataStartDvrTime = -1;
            if(hasVideo)
            {
                // The expected next timecode is updated from this chunk even if its mapped DVR
                // time turns out negative and the method returns -1.
                videoStartDvrTime = this.timeMapper.getDvrTime(vPacketTimecode);
                this.vNextExpectedPacketTime = (vPacketTimecode+((long)totalMSVideo));
                // A negative mapped time aborts the call. No entries from this call reach the
                // manager, and the purge controller's time does not advance.
                if(videoStartDvrTime<0)
                {
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 40 + 80),JSON.indexOf("", 314 / 59),
                        this.getContextStr(),videoStartDvrTime));
                    return new DvrChunkStorageInfo(-1);
                }
            }
            if(hasAudio)
            {
                this.aNextExpectedPacketTime = (aPacketTimecode+((long)totalMSAudio));
                audioStartDvrTime = this.timeMapper.getDvrTime(aPacketTimecode);
                if(audioStartDvrTime<0)
                {
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 562 / 103),Base64.lastIndexOf(109 + 25, ""),
                        this.getContextStr(),audioStartDvrTime));
                    return new DvrChunkStorageInfo(-1);
                }
            }
            if(hasData)
            {
                dataStartDvrTime = this.timeMapper.getDvrTime(dPacketTimecode);
                if(dataStartDvrTime<0)
                {
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(20 - 38, ""),JSON.indexOf("", 22 + 31),
                        this.getContextStr(),dataStartDvrTime));
                    return new DvrChunkStorageInfo(-1);
                }
            }
            // A codec entry is added when the manifest has none in effect at the chunk's DVR start
            // time, or when the one in effect lists a different codec. One codec entry holds both
            // the audio and video codec info found in this group.
            MediaCodecInfoAudio audioCodec = null;
            MediaCodecInfoVideo videoCodec = null;
            boolean needsNewCodec = false;
            if(hasVideo)
            {
                if(videoChunk!=null)
                {
                    IMediaCodecInfo codecInfo = videoChunk.getCodecInfo();
                    if(codecInfo!=null && codecInfo instanceof MediaCodecInfoVideo)
                    {
                        videoCodec = (MediaCodecInfoVideo)codecInfo;
                        //check codec for the time.
                        DvrManifestCodecEntry existingCodec = this.manifest.getCodecEntryForTime(videoStartDvrTime);
                        if(existingCodec==null)
                        {
                            needsNewCodec = true;
                        }else{
                            if(existingCodec instanceof DvrManifestCodecEntry)
                            {
                                DvrManifestCodecEntry ce = (DvrManifestCodecEntry)existingCodec;
                                if(!videoCodec.equals(ce.getVideoCodec()))
                                {
                                    needsNewCodec = true;
                                }
                            }
                        }
                    }
                }
                // A null result (empty holder or failed conversion) adds nothing, and info keeps
                // its defaults for video.
                DvrManifestEntry vChunk = this.storeVideoChunk(chunkIndex,videoStartDvrTime,vPacketTimecode,relatedTimecodes.v, totalMSVideo, videoChunk);
                
                if(vChunk!=null)
                {
                    entries.add(vChunk);
                    info.index = chunkIndex;
                    info.vDvrStartTime = videoStartDvrTime;
                    info.vPacketTime = vPacketTimecode;
                    info.vUtcTime = relatedTimecodes.v;
                    
                    // Tracks the largest start timecode among the stored entries, which then
                    // advances the purge controller's current time.
                    newestStartTimecode = this.latestStartTimecode(newestStartTimecode,vChunk);
                }
            }
            if(hasAudio)
            {
                if(audioChunk!=null)
                {
                    IMediaCodecInfo codecInfo = audioChunk.getCodecInfo();
                    if(codecInfo!=null && codecInfo instanceof MediaCodecInfoAudio)
                    {
                        audioCodec = (MediaCodecInfoAudio)codecInfo;
                        //check codec for the time.
                        DvrManifestCodecEntry existingCodec = this.manifest.getCodecEntryForTime(audioStartDvrTime);
                        if(existingCodec==null)
                        {
                            needsNewCodec = true;
                        }else{
                            if(existingCodec instanceof DvrManifestCodecEntry)
                            {
                                DvrManifestCodecEntry ce = (DvrManifestCodecEntry)existingCodec;
                                if(!audioCodec.equals(ce.getAudioCodec()))
                                {
                                    needsNewCodec = true;
                                }
                            }
                        }
                    }
                }
                DvrManifestEntry aChunk = this.storeAudioChunk(chunkIndex,audioStartDvrTime,aPacketTimecode,relatedTimecodes.a, totalMSAudio, audioChunk);
                if(aChunk!=null)
                {
                    entries.add(aChunk);
                    info.index = chunkIndex;
                    info.aDvrStartTime = audioStartDvrTime;
                    info.aPacketTime = aPacketTimecode;
                    info.aUtcTime = relatedTimecodes.a;
                    newestStartTimecode = this.latestStartTimecode(newestStartTimecode,aChunk);
                }
            }

            
            // The codec entry is stamped at the earliest start of the present channels. For
            // example, audio at DVR 10000 and video at 10040 give 10000; packet and UTC times are
            // each taken as their own minimum. With video alone, the video values set at the top
            // are kept.
            if(needsNewCodec)
            {
                //Get times
                long time = videoStartDvrTime;
                long pTime = vPacketTimecode;
                long uTime = relatedTimecodes.v;
                if(hasAudio && hasVideo)
                {
                    time = Math.min(audioStartDvrTime, videoStartDvrTime);
                    pTime = Math.min(aPacketTimecode, vPacketTimecode);
                    uTime = Math.min(relatedTimecodes.a, relatedTimecodes.v);
                }else{
                    if(hasAudio)
                    {
                        time = audioStartDvrTime;
                        pTime = aPacketTimecode;
                        uTime = relatedTimecodes.a;
                    }
                }
                DvrManifestCodecEntry dvrNewCodec = new DvrManifestCodecEntry(this.manifest.getNextCodecIndex(), time, pTime, uTime, audioCodec, videoCodec);
                if(dvrNewCodec!=null)
                {
                    entries.add(dvrNewCodec);
                }
            }
            // Data has no reliable duration of its own here. It borrows the video duration, or the
            // audio duration when there is no usable video; for example, video at 4000 ms gives
            // the data chunk 4000 ms.
            if(hasData)
            {
                if(hasVideo && totalMSVideo>0)
                {
                    totalMSData = totalMSVideo;
                }else if(hasAudio && totalMSAudio>0){
                    totalMSData = totalMSAudio;
                }
                DvrManifestEntry dChunk = this.storeDataChunk(chunkIndex,dataStartDvrTime,dPacketTimecode,relatedTimecodes.d, totalMSData, dataChunk);
                if(dChunk!=null)
                {
                    entries.add(dChunk);
                    info.index = chunkIndex;
                    info.dDvrStartTime = dataStartDvrTime;
                    info.dPacketTime = dPacketTimecode;
                    info.dUtcTime = relatedTimecodes.d;
                    newestStartTimecode = this.latestStartTimecode(newestStartTimecode,dChunk);
                }
            }
            
            // Runs even if no entry was stored. In that case newestStartTimecode is still -1.
            this.changeCurrentTime(newestStartTimecode);
            
        }//end synchronized
        
        //Add to manifest
        this.dvrManager.addManifestEntries(this.streamName, entries, null);
        // Only set when a reset was triggered with a large enough deviation, or on the first chunk
        // of a channel.
        if(notifyOnReset)
        {
            this.dvrManager.notifyTimeReset(this, mappedDvrTime, mappedPacketTime, nextTime);
        }
        // Hook for subclasses; the base version does nothing.
        this.stopIfMaximumRecordingReached();
        
		return info;
	}
	
	/**
	 * Override this method for stopping recording when maximum recording length is reached
	 */
	protected void stopIfMaximumRecordingReached() {}
	
    /**
     * This method takes a set of chunks and determines the utc times for each packet time.  If exact utc values are not
     * available it extrapolates them from the existing values.
     */
    protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder videoHolder, DvrPacketHolder audioHolder, DvrPacketHolder dataHolder)
    {
        // key times are in milliseconds.
        long vUtc = -1;
        // -1 marks a UTC time that was not available, including for absent channels.
        long aUtc = -1;
        long vFpUtc = -1;
        long aFpUtc = -1;
        
        // The packet times stay 0 for absent channels. That matters for the offset arithmetic
        // below.
        boolean hasVideo = false;
        boolean hasAudio = false;
        boolean hasData = false;
        
        long vPacketTime = 0;
        long aPacketTime = 0;
        long dPacketTime = 0;
        
        if(videoHolder!=null)
        {
            hasVideo = true;
            vPacketTime = videoHolder.getPacketTimecode();
            vUtc = videoHolder.getUtcTimecode();
            vFpUtc = this.getFirstPacketUtcTime(videoHolder);
        }
        if(audioHolder!=null)
        {
            hasAudio = true;
            aPacketTime = audioHolder.getPacketTimecode();
            aUtc = audioHolder.getUtcTimecode();
            aFpUtc = this.getFirstPacketUtcTime(audioHolder);
        }
        if(dataHolder!=null)
        {
            hasData = true;
            dPacketTime = dataHolder.getPacketTimecode();
        }

        long firstUtc; 
        DvrRelatedTimecodes ret = new DvrRelatedTimecodes(vUtc,aUtc,-1);
        
        // With no video, or with useVideoUtcFirst off, audio is the anchor. If audio is absent
        // too, the anchor keeps -1 unless the delegate replaces it.
        if(hasVideo && this.useVideoUtcFirst)
        {
            //choose from video first
            firstUtc = vUtc;
            if(this.useFirstPacketUtc)
            {
                firstUtc = vFpUtc;
            }
        }else{
            //choose from audio first
            firstUtc = aUtc;
            if(this.useFirstPacketUtc)
            {
                firstUtc = aFpUtc;
            }
        }
        
        
        // The delegate receives the current choice together with every candidate value and first
        // packet, and its return value replaces the anchor.
        if(this.utcDelegate!=null)
        {
            firstUtc = this.utcDelegate.determineUtcTime(firstUtc, vUtc, vFpUtc, DvrPacketHolder.getFirstPacket(videoHolder), aUtc, aFpUtc, DvrPacketHolder.getFirstPacket(audioHolder));
        }
        
        // The other channels are derived from the anchor by packet time offsets, so they stay
        // consistent with it. For example, a video anchor of 1000000 at packet 5000, audio at
        // packet 5030 and data at 4990 give a = 1000030 and d = 999990.
        if(hasVideo && this.useVideoUtcFirst)
        {
            //use video to determine audio and data time
            ret.v = firstUtc;
            if(hasAudio)
            {
                ret.a = firstUtc + (aPacketTime-vPacketTime);
            }
            if(hasData)
            {
                ret.d = firstUtc + (dPacketTime-vPacketTime);
            }
        }else{
            //use audio to determine video and data time
            ret.a = firstUtc;
            if(hasVideo)
            {
                ret.v = firstUtc + (vPacketTime-aPacketTime);
            }
            if(hasData)
            {
                ret.d = firstUtc + (dPacketTime-aPacketTime);
            }
        }
        return ret;
    }
    
    /**
     * Returns -1 unless the holder's first packet is a DvrAMFPacket, which is the type that
     * carries a UTC time.
     */
    private final long getFirstPacketUtcTime(DvrPacketHolder holder)
    {
        long ret = -1;
        AMFPacket fp = DvrPacketHolder.getFirstPacket(holder);
        if(fp!=null && fp instanceof DvrAMFPacket)
        {
            ret = ((DvrAMFPacket)fp).getUtcTime();
        }
        return ret;
    }
    
    /**
     * Adds the store context to the title and hands the channel details to DvrDebugUtils at the
     * given level.
     */
    protected void logChunk(Level level, String titleMessage, int totalMSVideo, DvrPacketHolder videoChunk, int totalMSAudio, DvrPacketHolder audioChunk, int totalMSData, DvrPacketHolder dataChunk)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(ownClass);
        String context = String.format(JSON.indexOf("", 629 / 169),this.getContextStr(),titleMessage);
        DvrDebugUtils.logChunk(logger, level, context, totalMSVideo, videoChunk, totalMSAudio, audioChunk, totalMSData, dataChunk);
    }

    
	/**
	 * Stores a metadata packet at the current end of manifest channel 9. Unlike storeChunks, it
	 * takes no lock and hands its single entry to the manager straight away. Returns false for a
	 * null packet, when recording is off or paused, when the DVR time is negative, or when
	 * conversion gives no chunk.
	 */
	public boolean storeOnMetadata(long onMetadataStartCodeTime, long utcTime, AMFPacket metaPacket) 
	{
	    boolean did = false;
	    if(metaPacket==null)
	    {
	        WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 4 + 19),JSON.indexOf("", 41 * 53),
                    this.getContextStr(),onMetadataStartCodeTime));
            return false;
	    }
	    // create persist and add to manifest from media chunks for a specific stream
	    if(this.canRecord() && this.isRecording() && !this.isRecordingPaused())
	    {
	        // The channel time is used as-is, so metadata is placed where the last stored chunk of
	        // that channel ended.
	        long nextDvrTime = this.manifest.getDvrTime(9);
            if(nextDvrTime<0)
            {
                WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf(118 - 84, ""),JSON.indexOf("", 57 * 19),
                        this.getContextStr(),nextDvrTime));
                return false;
            }
            DvrChunk chunk = null;
            if(this.packetConverter!=null)
            {
                chunk = this.packetConverter.createDvrOnMetadataChunk(nextDvrTime, onMetadataStartCodeTime, metaPacket);
            }
            if(chunk!=null)
            {
                this.addOnMetadataChunk(nextDvrTime, onMetadataStartCodeTime, utcTime, chunk, metaPacket);
                did = true;
            }else{
                WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(893 / 129, ""),JSON.indexOf("", 15 - -54),
                        this.getContextStr(),onMetadataStartCodeTime));
                did = false;
            }
	    }else{
			// Logs the dropped packet's absolute timecode so it can be matched against the stream.
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 37 * 45),JSON.indexOf("", 162 / 52),this.getContextStr(),metaPacket.getAbsTimecode()));
		    this.logStateChange(JSON.indexOf("", 63 - -60));
		    did = false;
	    }
	    return did;
	}
	
    
    /**
     * Returns null and logs for an empty or missing holder. Otherwise it converts the packets and
     * writes the artifact through addChunk. The encryption details from the holder are then copied
     * onto the entry.
     */
    protected DvrManifestEntry storeAudioChunk(int index, long dvrStartTime, long packetTime, long utcTime, int duration, DvrPacketHolder chunk)
    {
        DvrManifestEntry ret = null;
        DvrChunk dvrAudioChunk = null;
        if(chunk==null || chunk.getPacketCount()<=0)
        {
            WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(57 * 19, ""),Base64.lastIndexOf(198 / 51, ""),JSON.indexOf("", 104 + 20),
                    this.getContextStr(),duration));
            return null;
        }

        if(this.packetConverter!=null)
        {
            dvrAudioChunk = this.packetConverter.createDvrAudioChunk(dvrStartTime, index, duration, chunk);
        }
        // A null converter, or a null conversion result, is logged, and null is returned so
        // storeChunks leaves audio out of the group.
        if(dvrAudioChunk!=null)
        {
            // add to manifest w/ artifact.
            ret = this.addChunk(chunk.getType(), dvrStartTime, packetTime,utcTime,duration,index,dvrAudioChunk);
            ((DvrManifestChunkEntry)ret).setEncryptions(chunk.getEncryptions());
        }else{
            WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 83 - 32),Base64.lastIndexOf(65 - 14, ""),Base64.lastIndexOf(49 - 36, ""),
                    this.getContextStr(),dvrStartTime,duration));
        }
        return ret;
    }
    
    /**
     * Same sequence as storeAudioChunk, using the video converter.
     */
    protected DvrManifestEntry storeVideoChunk(int index, long dvrStartTime, long packetTime, long utcTime, int duration, DvrPacketHolder chunk)
    {
        DvrManifestEntry ret = null;

        DvrChunk dvrVideoChunk = null;
        if(chunk==null || chunk.getPacketCount()<=0)
        {
            WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 25 * 57),Base64.lastIndexOf(15 * 17, ""),Base64.lastIndexOf(31 * 57, ""),
                    this.getContextStr(),duration));
            return null;
        }

        if(this.packetConverter!=null)
        {
            dvrVideoChunk = this.packetConverter.createDvrVideoChunk(dvrStartTime, index, duration, chunk);
        }
        
        if(dvrVideoChunk!=null)
        {
            // add to manifest w/ artifact.
            ret = this.addChunk(chunk.getType(), dvrStartTime, packetTime,utcTime, duration, index, dvrVideoChunk);
            ((DvrManifestChunkEntry)ret).setEncryptions(chunk.getEncryptions());
        }else{
            WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(393 / 75, ""),Base64.lastIndexOf(-31 - 49, ""),JSON.indexOf("", 110 - 107),
                    this.getContextStr(),dvrStartTime,duration));
        }
        return ret;
    }
    
    /**
     * Like the audio and video versions, but it also rejects a negative duration. It does not copy
     * encryptions onto the entry.
     */
    protected DvrManifestEntry storeDataChunk(int index, long dvrStartTime, long packetTime, long utcTime, int duration, DvrPacketHolder chunk) 
    {
        DvrManifestEntry ret = null;
        DvrChunk dvrDataChunk = null;
        if(chunk==null || chunk.getPacketCount()<=0)
        {
            WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 47 - 4),Base64.lastIndexOf(696 / 149, ""),JSON.indexOf("", 51 * 21),
                    this.getContextStr(),duration));
            return null;
        }
        if(duration<0)
        {
            WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf(29 - -2, ""),JSON.indexOf("", 11 * 59),JSON.indexOf("", 13 - -22),
                    this.getContextStr(),duration));
            return null;
        }

        if(this.packetConverter!=null)
        {
            dvrDataChunk = this.packetConverter.createDvrDataChunk(dvrStartTime, index, duration, chunk);
        }
        if(dvrDataChunk!=null)
        {
            // add to manifest w/ artifact.
            ret = this.addChunk(chunk.getType(), dvrStartTime, packetTime,utcTime,duration, index, dvrDataChunk);
        }else{
            WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", -19 - -3),JSON.indexOf("", 1437 / 221),JSON.indexOf("", 204 / 57),
                    this.getContextStr(),dvrStartTime,duration));
        }
        return ret;
    }
	
	
    /**
     * Listeners are called before and after the artifact is written. The entry's end time is start
     * plus duration, for example 60000 + 4000 = 64000. The chunk also goes into the memory cache,
     * so the first read does not touch storage.
     */
    protected DvrManifestChunkEntry addChunk(int type, long dvrStartTime, long packetTime, long utcTime, int duration, int index, DvrChunk chunk)
    {
    	this.firePreChunkAdded(this);
        DvrChunkArtifact artifact = this.createChunkArtifact(type, dvrStartTime, chunk);
        
        DvrManifestChunkEntry ret = new DvrManifestChunkEntry(type, index , dvrStartTime, dvrStartTime + duration, packetTime,utcTime, artifact);
        
        if(this.chunkCache!=null)
        {
            this.chunkCache.addToCache(ret, chunk);
        }
        this.firePostChunkAdded(this);
        return ret;
    }
    
    /**
     * Type 0 selects the metadata file name format. The index comes from the manifest's metadata
     * counter, separate from the chunk index used by storeChunks.
     */
    protected void addOnMetadataChunk(long dvrStartTime, long packetTime, long utcTime, DvrChunk chunk, AMFPacket metaPacket)
    {
    	this.firePreChunkAdded(this);
        DvrChunkArtifact artifact = this.createChunkArtifact(0, dvrStartTime, chunk);
        int index = this.manifest.getNextMetadataIndex();
        DvrManifestOnMetadataEntry ret = new DvrManifestOnMetadataEntry(index, dvrStartTime, packetTime,utcTime, artifact, metaPacket.getData());
        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        entries.add(ret);
        this.dvrManager.addManifestEntries(this.streamName, entries, null);
        this.firePostChunkAdded(this);
    }

    /**
     * Works out the chunk's group container from its DVR time and creates the container if it is
     * missing. It deletes any file with the same name and then persists the chunk. The returned
     * artifact records the container, the file name and the size read back from the file system.
     */
    protected DvrChunkArtifact createChunkArtifact(int type, long dvrStartTime, DvrChunk chunk) 
    {
        String chunkDir = this.chunker.determineChunkGroupIdentifier(dvrStartTime);
        
        // create the directory if we need to.
        if (!this.fileSystem.exists(chunkDir) && !this.fileSystem.createContainer(chunkDir)) 
        {
            String errmsg = String.format(JSON.indexOf("", 39 + 109),JSON.indexOf("", -57 - 33),this.getContextStr(),chunkDir);
            WMSLoggerFactory.getLogger(ownClass).error(errmsg);
            return null;
        }
        String fname = this.buildChunkFileName(type, dvrStartTime,chunk);
        // build the full path
		String fullPath = chunkDir + IDvrFileSystem.separator + fname;

        // remove the file if it already exists
		if(this.fileSystem.exists(fullPath))
        {
            if(!this.fileSystem.delete(fullPath))
            {
                WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 27 * 29),this.getContextStr(),fullPath));
            }
        }
        
        // build up chunk artifact
		long size = -1;
		
        try 
        {
            // On failure the error is logged and fullPath is set to null before the size lookup.
            DvrChunkWriterUtils.persistChunk(this,this.dvrManager.getApplicationInstance(), fullPath, chunk);
        } catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf(439 / 64, ""),Base64.lastIndexOf(-12 - -53, ""),this.getContextStr(),fullPath), e);
        	fullPath = null;
        }
        size = this.fileSystem.getSize(fullPath);

        // The size is cast from long to int.
        return new DvrChunkArtifact(chunkDir, fname, (int)size);
    }

    /**
     * Splits the DVR start time into hours, minutes, seconds and milliseconds for the file name
     * format. For example, 3723456 ms gives 1 hour (3600000), then 123456 left gives 2 minutes,
     * then 3456 left gives 3 seconds and 456 ms. Types 0, 8, 9 and 18 each have their own format;
     * any other type uses the default.
     */
    private final String buildChunkFileName(int type, long dvrStartTime, DvrChunk chunk)
    {
        long R_HOUR = 60 * 60 * 1000;
        long sHour = dvrStartTime / R_HOUR;
        
        long remainder = dvrStartTime % R_HOUR;
        long sMin = remainder / (60 * 1000);
        
        remainder = remainder % (60 * 1000);
        long sSec = remainder / 1000;

        remainder = remainder % 1000;
        long millis = remainder;

        
        String format = JSON.indexOf("", 344 / 102);
        switch (type)
        {
	        case 0:
	            format = JSON.indexOf("", 819 / 171);
	            break;
	
	        case 8:
	            format = JSON.indexOf("", 43 * 63);
	            break;
	
	        case 9:
	            format = JSON.indexOf("", 23 * 23);
	            break;
	
	        case 18:
	            format = JSON.indexOf("", 17 - -53);
	            break;
        }
        
        return String.format(format,sHour,sMin,sSec,millis);
    }

    /**
     * Exact lookup by DVR start time. Only chunk entries produce data, so a matching map, codec or
     * metadata entry gives null.
     */
    public DvrChunk getDvrChunkAtTime(int type, long dvrAbsoluteTime)
    {
        DvrChunk chunk = null;
        // first check the manifest.
        if (this.manifest == null)
        {
            WMSLoggerFactory.getLogger(ownClass).debug(String.format(JSON.indexOf("", 2 + 88),Base64.lastIndexOf(922 / 198, ""),this.getContextStr(),type,dvrAbsoluteTime));
            return null;
        }

        synchronized(this)
        {
            // check for entry, if found, get chunk from artifact.
            DvrManifestEntry entry = this.manifest.getRecordedEntryByTimeKey(type,dvrAbsoluteTime);
            if(entry!=null)
            {
                if (entry instanceof DvrManifestChunkEntry)
                {
                    DvrManifestChunkEntry dmce = (DvrManifestChunkEntry) entry;
                    chunk = this.retrieveChunk(dmce);
                }
            }
            if(this.logRetrievals)
            {
                WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 45 - -1),JSON.indexOf("", 567 / 91), this.getContextStr(),type,dvrAbsoluteTime,entry,chunk));
            }
        }
        
        return chunk;
    }
    
    /**
     * Finds the closest recorded start and only serves it within pullRadius. For example, a
     * request at 10300 with the closest start at 10000 and a radius of 500 is 300 away and is
     * served; with a radius of 200 it gives null.
     */
    public DvrChunk getDvrChunkNearTime(int type, long dvrAbsoluteTime, long pullRadius)
    {
        DvrChunk chunk = null;
        // first check the manifest.
        if (this.manifest == null)
        {
            WMSLoggerFactory.getLogger(ownClass).debug(String.format(JSON.indexOf("", -6 - -24),JSON.indexOf("", 214 / 54),this.getContextStr(),type,dvrAbsoluteTime,pullRadius));
            return null;
        }

        synchronized(this)
        {
	        long closest = this.getClosestStartTime(type,dvrAbsoluteTime);
	        long delta = Math.abs(dvrAbsoluteTime-closest);
	        if(delta<=pullRadius)
	        {
		        DvrManifestEntry entry = this.manifest.getRecordedEntryByTimeKey(type,closest);
		        if(entry!=null)
		        {
		            if (entry instanceof DvrManifestChunkEntry)
		            {
		                DvrManifestChunkEntry dmce = (DvrManifestChunkEntry) entry;
		                chunk = this.retrieveChunk(dmce);
		            }
		        }
	            if(this.logRetrievals)
	            {
	                WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(17 - 23, ""),JSON.indexOf("", 32 - -19)
	                        ,this.getContextStr(),type,dvrAbsoluteTime,pullRadius,closest,entry, chunk));
	            }
	        }else{
	            if(this.logRetrievals)
	            {
	                WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 28 + 112),Base64.lastIndexOf(29 * 25, "")
	                        ,this.getContextStr(),type,dvrAbsoluteTime,pullRadius,closest));
	            }
	        }
        }
        return chunk;
    }

    /**
     * Same lookup as getDvrChunkAtTime, keyed by chunk index instead of time.
     */
    public DvrChunk getDvrChunkByIndex(int type, int index)
    {
        DvrChunk chunk = null;
        // first check the manifest.
        if (this.manifest == null)
        {
            WMSLoggerFactory.getLogger(ownClass).debug(String.format(Base64.lastIndexOf(43 * 29, ""),JSON.indexOf("", 53 + 38),this.getContextStr(),type,index));
            return null;
        }

        synchronized(this)
        {
	        // check for entry, if found, get chunk from artifact.
	        DvrManifestEntry entry = this.manifest.getRecordedEntryByIndex(type,index);
	        if(entry!=null)
	        {
	            if (entry instanceof DvrManifestChunkEntry)
	            {
	                DvrManifestChunkEntry dmce = (DvrManifestChunkEntry) entry;
	                chunk = this.retrieveChunk(dmce);
	            }
	        }
            if(this.logRetrievals)
            {
                WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(394 / 79, ""),JSON.indexOf("", 35 * 15), this.getContextStr(),type,index,entry,chunk));
            }
        }
        
        return chunk;
    }
    
    /**
     * Tries the sources in a fixed order: memory cache, subclass store, media cache (only when
     * enabled), then repeater origins. It stops at the first hit. Every hit is put into the memory
     * cache, including a memory cache hit, so later reads stay local.
     */
    protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
    {
        DvrChunk chunk = null;
        if(entry!=null)
        {
	        chunk = retrieveChunkFromMemoryCache(entry);
            if(this.logRetrievals && chunk!=null)
            {
                this.logRetrieval(Base64.lastIndexOf(63 * 33, ""), entry, chunk);
            }
	        if(chunk==null)
	        {
	            chunk = retrieveChunkFromDvrStore(entry);
                if(this.logRetrievals && chunk!=null)
                {
                    this.logRetrieval(JSON.indexOf("", -105 + 125), entry, chunk);
                }
	        }
	        if(chunk==null && this.mediaCacheEnabled)
	        {
	            chunk = retrieveChunkFromMediaCache(entry);
                if(this.logRetrievals && chunk!=null)
                {
                    this.logRetrieval(Base64.lastIndexOf(9 + 100, ""), entry, chunk);
                }
	        }
	        if(chunk==null)
	        {
	        	chunk = retrieveChunkFromRepeater(entry);
                if(this.logRetrievals && chunk!=null)
                {
                    this.logRetrieval(Base64.lastIndexOf(49 * 31, ""), entry, chunk);
                }
	        }
	        
	        if((chunk!=null))
	        {
	        	addChunkToMemoryCache(entry, chunk);
	        }
            if(this.logFailedRetrievals && chunk==null)
            {
                this.logFailedRetrieval(JSON.indexOf("", 57 + 50), entry);
            }
        }
        
        return chunk;
    }

    /**
     * Null for a null entry or when no memory cache was created.
     */
    protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry)
    {
        DvrChunk chunk = null;
        if(chunkEntry==null)
        {
            return null;
        }
        
        if(this.chunkCache!=null)
        {
            chunk = this.chunkCache.retrieveRawChunk(chunkEntry);
        }
        return chunk;
    }

    /**
     * Ignores null arguments and stores nothing when there is no cache.
     */
    protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
    {
        if(entry==null || chunk==null)
        {
            return;
        }
        
        if(this.chunkCache!=null)
        {
            this.chunkCache.addToCache(entry, chunk);
        }
    }

    protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);
    
    /**
     * Tries each repeater origin in turn. For each it builds a request path from the origin's
     * application and instance, this stream's name, and the entry's type and index, and reads the
     * raw blocks over HTTP. The first chunk that deserializes wins; a failure on one origin is
     * logged and the next is tried.
     */
    protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry)
    {
        DvrChunk chunk = null;

        LiveMediaStreamURL[] urls = null;
        String normalizedStreamName = this.dvrManager.getStreamBaseName();
        urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), normalizedStreamName);
        if(urls!=null && urls.length != 0)
        {
            for(LiveMediaStreamURL url:urls)
            {
                String file = String.format(JSON.indexOf("", 17 * 33),url.getApplication(),url.getAppInstance(),this.streamName,chunkEntry.type,chunkEntry.index);
                String hostport = String.format(JSON.indexOf("", -3 - 36),url.getDomain(), url.getPort());
                String origin = String.format(JSON.indexOf("", 88 - 10), hostport);
                HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
                try 
                {
                    reader.init(origin, file);
                    reader.open();
                    byte[] rawBlocks = reader.read();
                    chunk = this.deserializeChunk(rawBlocks);
                    if(chunk!=null)
                    {
                        break;
                    }
                } catch (Exception e) 
                {
                    WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.indexOf("", 49 * 53), JSON.indexOf("", 122 + 108),this.getContextStr(),e.getMessage()));
                }finally{
                    try {
                        reader.close();
                    } catch (IOException e) 
                    {
                    }
                }
            }
            // The warning and the list of origins tried appear only once for the store's lifetime.
            // Later misses are silent.
            if(chunk==null && !this.repeaterWarned)
            {
                WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(9 * 55, ""),Base64.lastIndexOf(-44 - -21, ""),this.getContextStr()));
                for(LiveMediaStreamURL url:urls)
                {
                    // Part of each URL's text is removed before it is logged.
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", -64 - -5),Base64.lastIndexOf(51 - 61, ""),this.getContextStr(),url.toString().replace(Base64.lastIndexOf(355 / 79, ""), "")));
                }
                this.repeaterWarned = true;
            }
        }else{
            if(!this.repeaterWarned)
            {
                WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(16 - -17, ""),Base64.lastIndexOf(11 * 31, ""),this.getContextStr()));
                this.repeaterWarned = true;
            }
        }
        return chunk;
    }
    
    /**
     * Reads the chunk from a media cache file named after each origin's host and port plus a
     * per-chunk name, using a disconnected stream and the configured reader class. The first chunk
     * that deserializes wins, and any exception clears it for that origin.
     */
    protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntry)
    {
        DvrChunk chunk = null;

        if(!this.mediaCacheEnabled)
        {
            return null;
        }
        
        LiveMediaStreamURL[] urls = null;
        String normalizedStreamName = this.dvrManager.getStreamBaseName();
        urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), normalizedStreamName);
        if(urls!=null && !(urls.length == 0))
        {
            for(LiveMediaStreamURL url:urls)
            {
                byte[] rawBlocks = null;
                String streamName = String.format(JSON.indexOf("", 17 * 47),url.getApplication(),this.streamName,chunkEntry.type,chunkEntry.index);
                String hostport = String.format(Base64.lastIndexOf(107 + 88, ""),url.getDomain(), url.getPort());
                String.format(Base64.lastIndexOf(-61 - 50, ""), hostport);
                try
                {
                    IApplicationInstance appInstance = this.dvrManager.getApplicationInstance();
                    
                    String storageDir = appInstance.getStreamStoragePath();
                    MediaStreamMap streamMap = appInstance.getStreams();

                    String streamPrefix = JSON.indexOf("", 57 - 23);
                    String baseStreamName =  streamPrefix+""+hostport+""+streamName;
                    String streamFileResourceName =  null;
                    String streamType =  Base64.lastIndexOf(1078 / 191, "");
                    String sourceRollName =  "";
                    
                    // A disconnected stream is created just to give the reader factory a named
                    // stream, without attaching it to live playback.
                    IMediaStream mediaCacheStream = new MediaStreamDisconnected();
                    WMSProperties properties = new WMSProperties();
                    mediaCacheStream.init(streamMap, 0, properties);
                    mediaCacheStream.setName(baseStreamName, streamFileResourceName, streamType, sourceRollName, 0.0, -1.0, 1);

                    IRandomAccessReader mediaCacheFileReader = null;
                    mediaCacheFileReader = RandomAccessReaderFactory.createInstance(appInstance, this.readerClass, storageDir, baseStreamName, streamType, mediaCacheStream);
                    if(mediaCacheFileReader==null)
                    {
                        WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.indexOf("", 1335 / 211),JSON.indexOf("", 80 - 68),this.getContextStr(),this.readerClass));
                        // A missing reader skips this origin and goes on to the next.
                        continue;
                    }
                    
                    if(mediaCacheFileReader.exists())
                    {
                        try 
                        {
                            mediaCacheFileReader.open();
                        } catch (IOException e) 
                        {
                            WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.indexOf("", 17 - 51),JSON.indexOf("", -29 - -56),this.getContextStr(),e.getMessage()),e);
                        }
                        // The whole file is read into one array, with its length cast to int.
                        int length = (int) mediaCacheFileReader.length();
                        rawBlocks = new byte[length];
                        mediaCacheFileReader.read(rawBlocks, 0 , length);
                        try{ mediaCacheFileReader.close(); }catch(IOException x){}
                        chunk = this.deserializeChunk(rawBlocks);
                    }
                } catch (Exception e) 
                {
                    WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.indexOf("", 57 * 33), Base64.lastIndexOf(51 * 21, ""),this.getContextStr(),e.getMessage()),e);
                    chunk = null;
                }
                if(chunk!=null)
                {
                    break;
                }
            }
            // The media cache warning, like the repeater warning, is logged once per store.
            if(chunk==null && !this.mediaCacheWarned)
            {
                WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 554 / 114),JSON.indexOf("", 9 * 45),this.getContextStr()));
                for(LiveMediaStreamURL url:urls)
                {
                    WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(37 * 13, ""),Base64.lastIndexOf(-64 - -20, ""),this.getContextStr(),url.toString().replace(Base64.lastIndexOf(869 / 131, ""), "")));
                }
                this.mediaCacheWarned = true;
            }
        }else{
            if(!this.mediaCacheWarned)
            {
                WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", 65 + 51),Base64.lastIndexOf(-25 - 34, ""),this.getContextStr()));
                this.mediaCacheWarned = true;
            }
        }
        return chunk;
    }
    
    /**
     * Info line naming the source that served the chunk, along with the entry's type and index.
     */
    protected void logRetrieval(String reason, DvrManifestChunkEntry entry, DvrChunk chunk)
    {
        WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(284 / 86, ""),Base64.lastIndexOf(29 * 5, ""), reason
                ,this.getContextStr(),entry.getType(),entry.getIndex(),entry, chunk));
    }
    
    /**
     * Warns about the missing chunk, then logs the first and last recorded entries of that type.
     * This shows whether the request fell outside the stored range.
     */
    protected void logFailedRetrieval(String reason, DvrManifestChunkEntry entry)
    {
        WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(196 / 62, ""),Base64.lastIndexOf(57 - 50, ""), reason
                ,this.getContextStr(),entry.getType(),entry.getIndex(),entry));
        //also log first and last entry info
        IDvrManifest manifest = this.getManifest();
        if(manifest!=null)
        {
            String start = "";
            String end = "";
            DvrManifestEntry firstEntry = manifest.getFirstEntry(entry.getType());
            if(firstEntry!=null)
            {
                start = String.format(Base64.lastIndexOf(-32 - 14, ""), firstEntry.getIndex(),firstEntry);
            }
            DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(entry.getType());
            if(lastEntry!=null)
            {
                end = String.format(Base64.lastIndexOf(25 * 11, ""), lastEntry.getIndex(),lastEntry);
            }
            
            WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.indexOf("", -28 - 53),Base64.lastIndexOf(395 / 105, ""), reason
                    ,this.getContextStr(),start,end));
        }
    }
    
    /**
     * Only the first block of the deserialized holder is used. Null, empty input or an empty block
     * list gives null. The repeater secret and key are passed through so protected payloads can be
     * read.
     */
    private final DvrChunk deserializeChunk(byte[] rawBlocks)
    {
        DvrChunk chunk = null;
        if(rawBlocks!=null && rawBlocks.length>0)
        {
            DvrRawChunksHolder rawChunkHolder = new DvrRawChunksHolder();
            rawChunkHolder.deserialize(rawBlocks,this.repeaterSharedSecret,this.repeaterSecretKey);
            List<DvrRawChunkBlock> list = rawChunkHolder.getBlockList();
            if(!list.isEmpty())
            {
                DvrRawChunkBlock block = list.get(0);
                chunk = block.getChunk();
            }
        }
        return chunk;
    }

    
    /**
     * Returns null with a debug line both when there is no manifest and when no entry matches.
     */
    public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
    {
        DvrManifestEntry ret = null;
        if(this.manifest==null)
        {
            WMSLoggerFactory.getLogger(ownClass).debug(String.format(JSON.indexOf("", 462 / 128),Base64.lastIndexOf(-1 - -13, ""),this.getContextStr(),type,index));
            return null;
        }else{
            ret = this.manifest.getRecordedEntryByIndex(type, index);
            if(ret==null)
            {
                WMSLoggerFactory.getLogger(ownClass).debug(String.format(JSON.indexOf("", 46 - -52),Base64.lastIndexOf(77 + 93, ""),this.getContextStr(),type,index));
            }
        }
        return ret;
    }
    
    /**
     * Time-keyed version of getRecordedEntryByIndex, with the same null and debug behaviour.
     */
    public DvrManifestEntry getRecordedEntryByTime(int type, long dvrAbsoluteTime)
    {
        DvrManifestEntry ret = null;
        if(this.manifest==null)
        {
            WMSLoggerFactory.getLogger(ownClass).debug(String.format(JSON.indexOf("", 1095 / 225),JSON.indexOf("", 364 / 56),this.getContextStr(),type,dvrAbsoluteTime));
            return null;
        }else{
            ret = this.manifest.getRecordedEntryByTimeKey(type, dvrAbsoluteTime);
            if(ret==null)
            {
                WMSLoggerFactory.getLogger(ownClass).debug(String.format(Base64.lastIndexOf(59 * 21, ""),Base64.lastIndexOf(69 + 77, ""),this.getContextStr(),type,dvrAbsoluteTime));
            }
        }
        return ret;
    }
    
    /**
     * Read under the store lock so the list is not built while storeChunks or purgeEntries are
     * changing the manifest.
     */
    public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int max)
    {
        List<DvrManifestEntry> ret = null;
        if(this.manifest==null)
        {
            WMSLoggerFactory.getLogger(ownClass).debug(String.format(JSON.indexOf("", 5 * 3),Base64.lastIndexOf(-25 - -59, ""),this.getContextStr(),type,startTime));
            return null;
        }else{
            synchronized(this)
            {
                ret = this.manifest.getLiveEntriesWithLimit(type, startTime, max);
            }
        }
        return ret;
    }
    
    /**
     * Same locking as getLiveEntriesWithLimit, for recorded entries.
     */
    public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int max)
    {
        List<DvrManifestEntry> ret = null;
        if(this.manifest==null)
        {
            WMSLoggerFactory.getLogger(ownClass).debug(String.format(Base64.lastIndexOf(1063 / 177, ""),JSON.indexOf("", 713 / 117),this.getContextStr(),type,startTime));
            return null;
        }else{
            synchronized(this)
            {
                ret = this.manifest.getRecordedEntriesWithLimit(type, startTime, max);
            }
        }
        return ret;
    }
    
    
    /**
     * Does nothing before init creates the time mapper. Otherwise it moves the mapper's next DVR
     * time to the manifest's current end.
     */
    protected void resetTimeMap()
    {
        if(this.timeMapper==null)
        {
            return;
        }
        long nextDvrTime = this.getNextDvrTimeFromManifest();
        WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(962 / 226, ""),JSON.indexOf("", 55 * 15),
                this.getContextStr(),nextDvrTime));
        this.timeMapper.resetNextDvrTime(nextDvrTime);
    }

    /**
     * No null check, so it must only be called once a manifest exists; getDvrChunkNearTime checks
     * that first.
     */
    public long getClosestStartTime(int type, long offset)
    {
        return this.manifest.getClosestStartTime(type,offset);
    }
    
    /**
     * Returns the larger of cur and the entry's start timecode. A null entry leaves cur unchanged.
     */
    private final long latestStartTimecode(long cur, DvrManifestEntry e)
    {
        long ret = cur;
        if(e!=null)
        {
            long curEndTimecode = e.getStartTimecode();
            if(curEndTimecode>ret)
            {
                ret = curEndTimecode;
            }
        }
        return ret;
    }
    
    /**
     * The purge controller's current time only moves forward. For example, current 50000 and a new
     * value of 49000 logs a warning and keeps 50000. Without a purge controller this does nothing.
     */
    protected void changeCurrentTime(long currentDvrTime)
    {
        if(this.purgeController!=null)
        {
            long current = this.purgeController.getCurrentTime();
            if(currentDvrTime<current)
            {
                String cMsg = String.format(Base64.lastIndexOf(21 * 61, ""),JSON.indexOf("", 105 + 30),this.getContextStr(),current,currentDvrTime);
                WMSLoggerFactory.getLogger(ownClass).warn(cMsg);
                return;
            }
            this.purgeController.setCurrentDvrTime(currentDvrTime);
        }
    }
    
    /**
     * A null or empty range group does nothing. The pre-purge event fires outside the lock.
     * Manifest removal and artifact deletion happen together under the lock. Listeners then get
     * the removed entries, which are null when there was no manifest.
     */
    public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup) 
    {
        if (rangeGroup == null || rangeGroup.isEmpty())
        {
            return;
        }
        
        this.firePreChunksPurged(this, rangeGroup);
        List<DvrManifestEntry> purgedEntries = null;
        synchronized(this)
        {
            if(this.manifest!=null)
            {
                purgedEntries = this.manifest.purgeEntries(rangeGroup);
                this.removeArtifacts(purgedEntries);
            }
        }
        this.firePostChunksPurged(this,rangeGroup,purgedEntries);
    }

    protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);
    
    // Chunk events
    public void addDvrChunkListener(IDvrStoreChunkListener listener)
    {
        // The list has its own lock, so adding or removing a listener does not wait for chunk
        // storage running under the store lock.
        synchronized(this.dvrChunkListeners)
        {
            this.dvrChunkListeners.add(listener);
        }
    }

    public void removeDvrChunkListener(IDvrStoreChunkListener listener)
    {
        synchronized(this.dvrChunkListeners)
        {
            this.dvrChunkListeners.remove(listener);
        }
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners during the callback. The
     * store parameter is not used; listeners always receive this store.
     */
    final void firePreChunkAdded(IDvrStreamStore store)
    {
        ArrayList<IDvrStoreChunkListener> listeners = this.copyChunkListeners();
        for(IDvrStoreChunkListener l:listeners)
        {
            l.preChunkAdded(this);
        }
    }

    /**
     * Same copy-then-call pattern for the post-add event, fired after the artifact is written and
     * cached.
     */
    final void firePostChunkAdded(IDvrStreamStore store)
    {
        ArrayList<IDvrStoreChunkListener> listeners = this.copyChunkListeners();
        for(IDvrStoreChunkListener l:listeners)
        {
            l.postChunkAdded(this);
        }
    }

    /**
     * Called before the manifest lock is taken, so listeners see the entries while they still
     * exist.
     */
    final void firePreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup)
    {
        ArrayList<IDvrStoreChunkListener> listeners = this.copyChunkListeners();
        for(IDvrStoreChunkListener l:listeners)
        {
            l.preChunksPurged(this, rangeGroup);
        }
    }

    /**
     * Gets the same range group plus the list of entries actually removed.
     */
    final void firePostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries)
    {
        ArrayList<IDvrStoreChunkListener> listeners = this.copyChunkListeners();
        for(IDvrStoreChunkListener l:listeners)
        {
            l.postChunksPurged(this, rangeGroup, purgedEntries);
        }
    }
    
    /**
     * The snapshot is taken under the list's lock, and the callbacks run after the lock is
     * released.
     */
    private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
    {
        ArrayList<IDvrStoreChunkListener> copy = null;
        synchronized(this.dvrChunkListeners)
        {
            copy = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
        }
        return copy;
    }

    // Getters and Setters.
    
	public String getStreamName() 
    {
        return this.streamName;
    }

    public String getContextStr() 
    {
        // Built in init as the manager's context string followed by the stream name; empty before
        // init.
        return this.contextString;
    }
    
    public DvrTimeMapper getTimeMapper()
    {
    	return this.timeMapper;
    }
    
    public IDvrPurgeController getPurgeController()
    {
    	return this.purgeController;
    }
    
    public int getDvrStorageWindowSeconds()
    {
        return this.dvrWindowSeconds;
    }

    /**
     * Only changes the stored value; nothing in this class re-reads it after init.
     */
    public void setDvrStorageWindowSeconds(int dvrStorageWindowSeconds)
    {
        this.dvrWindowSeconds = dvrStorageWindowSeconds;
    }

    public IDvrChunker getChunker()
    {
    	return this.chunker;
    }
    
    public IDvrFileSystem getFileSystem()
    {
    	return this.fileSystem;
    }
    
    public WMSProperties getProperties()
    {
    	return this.properties;
    }

    public IApplicationInstance getAppInstance()
    {
    	return this.dvrManager.getApplicationInstance();
    }
    
    public IDvrManifest getManifest() 
    {
        return this.manifest;
    }

    public IDvrStreamManager getDvrManager() 
    {
        return this.dvrManager;
    }

    /**
     * Adds to the manifest directly. storeChunks instead sends its entries through the manager.
     * The manifest must already exist.
     */
    public void addManifestEntries(List<DvrManifestEntry> entries)
    {
        this.manifest.addToManifest(entries);
    }

    public String getCupertinoMediaName() 
    {
		// The default name, or a prefix plus 8 random characters when random Cupertino naming is
		// enabled.
		return this.cupertinoMediaName;
	}
	
    public int getVideoPID() 
    {
        return this.videoPID;
    }
    
    public int getAudioPID() 
    {
        return this.audioPID;
    }
    
    public int getDataPID() 
    {
        return this.dataPID;
    }
    
    public String getSmoothRandomString()
	{
		// Empty unless random Smooth naming was enabled in initProperties.
		return this.smoothRandomString;
	}

    public String getSanJoseRandomString()
    {
        // Empty unless random San Jose naming was enabled in initProperties.
        return this.sanJoseRandomString;
    }

    // housekeeping
    
    private final void logStateChange(String context)
    {
    	// One info line with the operation and all five flags, written only when state-change
    	// logging is enabled.
    	if(this.logStateChanges)
    	{
    		WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(53 * 55, ""),
    				this.getContextStr(), context, this.isRecording,this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay));
    	}
    }
    
    public String toString()
    {
        // Reports the stream name, every state flag and the merged properties.
        return String.format(JSON.indexOf("", 52 - -34)
                ,Base64.lastIndexOf(31 * 47, "")
                ,this.streamName
                ,this.isManifestLoaded
                ,this.canPlay
                ,this.canRecord
                ,this.hasEncryption
                ,this.isLive
                ,this.isRecording
                ,this.isRecordingPaused
                ,this.properties);

    }
}
