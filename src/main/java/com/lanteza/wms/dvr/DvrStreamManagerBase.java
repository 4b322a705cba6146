/*
 * Manages the DVR stores for one live stream: it creates versioned stores, keeps them in a map
 * keyed by version, and drives recording through the current recording store. It also keeps a
 * sequenced queue of repeater items (manifests, window sizes, store states, entry additions and
 * purges, removals) that repeaters read to mirror the stores, and it applies incoming repeater
 * updates to its own stores. Setup runs in init, which merges the DVR properties, resolves the
 * storage directory and store definition, then reads settings, encryption and storage in that
 * order. Chunks and metadata start recording on first arrival. Store and recording changes are
 * reported to listener lists.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses supply constructStreamStore. Everything else about versioning, the recording life
 * cycle, repeater queueing, listener notification and per-chunk encryption is handled here. The
 * map of stores and the recording and streaming references are guarded by this object's monitor,
 * while repeater-queue work is guarded by the separate lock object.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
		
	/**
	 * Both per-instance debug flags are read again from properties in initProperties. Logging that
	 * runs before then sees the values these fields already hold.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	
	/**
	 * These flags are static, so they switch notification logging on or off for every manager in
	 * the process at once.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * This is the store that chunks and metadata are written to. It can only be set while
	 * isRecorder is true, and it is cleared when recording stops or the store is removed.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * This is the store that playback and getInitialRepeaterItems use. It can differ from the
	 * recording store, for example after stopRecording, which clears only the recording reference.
	 */
	protected IDvrStreamStore streamingStore = null;

		
	/**
	 * Stores are keyed by the version number parsed from their stream name. Because the map is a
	 * TreeMap, lastKey is always the highest version. The next versioned name is built from that
	 * key, and getHighestVersionedStore returns its store.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

	/**
	 * Listeners are only called through copies taken under the list's own monitor, so a callback
	 * can add or remove listeners without disturbing the loop that is notifying it.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
		
	protected String dvrStorageDirectory = Base64.lastIndexOf(61 * 59, "");
	protected String archiveStrategy = Base64.lastIndexOf(639 / 182, "");
	/**
	 * Starts as 0 and is replaced in init by the application context's window duration, which a
	 * property can then override.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * The configured value is never allowed below 3; initProperties raises smaller settings back
	 * to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	
	protected String chunkReaderClass = Base64.lastIndexOf(1403 / 203, "");
	protected String chunkWriterClass = JSON.indexOf("", 9 + 95);
	protected String dvrFileSystemClass = Base64.lastIndexOf(493 / 122, "");
	protected String manifestPersisterClass = Base64.lastIndexOf(56 - 27, "");
	protected String manifestWriterClass = Base64.lastIndexOf(59 + 94, "");
	protected String manifestReaderClass = JSON.indexOf("", 27 - 32);
	protected String chunkMemoryCacheClass = Base64.lastIndexOf(-30 - 31, "");
	protected String dvrRecordingsLoaderClass = JSON.indexOf("", 5 * 53);
		
	/**
	 * A version handler is consulted in startRecording to reuse an existing store and to decide
	 * which older stores to delete. setStreamVersionHandler can replace it or set it to null,
	 * which turns both decisions off.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;

	/**
	 * This monitor serialises repeater-queue updates and the store lookups that feed them. It is
	 * separate from the monitor on this object that guards the stores map.
	 */
	protected Object lock = new Object();
	
	/**
	 * Holds the sequenced repeater items. Each producer takes a new sequence number from it before
	 * adding an item.
	 */
	private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();

	/**
	 * Set in init when the application instance has a non-empty DVR recorder list. Every recording
	 * operation returns early when it is false.
	 */
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * True only when a store definition was found and its file system exists, or was created
	 * because this manager records. loadArchivedStore refuses to work without it.
	 */
	protected boolean hasStorage;
	/**
	 * Passed to the manifest reader when an archived store is loaded. It defaults to true and can
	 * be changed through a property.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;
		
	/**
	 * The inherited timeouts are replaced here so that checkTimeout allows a longer silence than
	 * the base packetizer would.
	 */
	public DvrStreamManagerBase()
	{
		streamTimeout = 300000; // 5 min
		streamStartupTimeout = 60000; // 1 min
	}
    	
	/**
	 * Order matters here. The DVR properties are merged before super.init so the base class
	 * already sees them. The storage directory and store definition are resolved before
	 * initStorage runs. initProperties runs before initEncryption because it reads the encryption
	 * URL and API flags, and the repeater holder is configured last so it picks up the
	 * debugRepeater value read from properties.
	 */
	@Override
	@SuppressWarnings("resource")
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(21 - 11, ""), JSON.indexOf("", 1 + 117), this.getContextStr(), streamName, packetizerName, appInstance, packItem));

		// The application's DVR properties are merged again in initProperties, after the
		// packetizer and store properties. On a shared key they therefore take precedence over
		// both.
		properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, packetizerName, appInstance, packItem);
				
		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		
		// Holds the virtual host name, home path, application name and instance name. These values
		// are substituted into the configured storage directory.
		Map<String, String> map = buildExpansionVariables();
		
		String dvrStorageDir = dvrApplicationContext.getStorageDir(); 
		// The application context gives the default directory, a property can override it, and the
		// chosen string then has variables expanded.
		dvrStorageDir = properties.getPropertyStr(Base64.lastIndexOf(89 - 71, ""), dvrStorageDir);
		dvrStorageDir = SystemUtils.expandEnvironmentVariables(dvrStorageDir, map);
		
		this.dvrStorageDirectory = dvrStorageDir;
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", -2 - 11), JSON.indexOf("", 7 * 5), this.getContextStr(), dvrStorageDir));
		
		// A store name that is empty or null leaves dvrStoreItem null. initStorage then reports no
		// storage at all.
		this.storeItemName = dvrApplicationContext.getStoreName();
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				this.dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
				if (this.dvrStoreItem == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 36 + 13), JSON.indexOf("", -36 - 7), this.getContextStr(), storeItemName));
			}
		}
		
		// Any non-empty recorder list makes this manager a recorder. Otherwise it only plays or
		// repeats stores.
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
		this.archiveStrategy = dvrApplicationContext.getArchiveStrategy();
		this.archiveStrategy = properties.getPropertyStr(Base64.lastIndexOf(59 * 31, ""), archiveStrategy);
		
		this.dvrWindowSeconds = dvrApplicationContext.getWindowDuration();
		this.dvrWindowSeconds = properties.getPropertyInt(Base64.lastIndexOf(49 * 63, ""), dvrWindowSeconds);
			
		// The packetizer definition is looked up by name. If none is found, initProperties simply
		// skips its properties.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		initProperties();
		initEncryption();
				
		this.initStorage();
		
		if (repeaterItemsHolder != null)
		{
			repeaterItemsHolder.setLoggingContext(this.getContextStr());
			repeaterItemsHolder.setDebug(debugRepeater);
		}
	}
	
	/**
	 * Recorders create the DVR file system when it is missing, while other managers only check
	 * that it exists. Both cases end with a log line that reports the store name, whether this
	 * manager records, and the outcome.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		// Without a store definition there is nowhere to keep files, so storage stays off and
		// loadArchivedStore will return null.
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			String appInstanceName = appInstance.getContextStr();
			
			String dvrBasePath = dvrStorageDirectory;
			// The file system is built for the resolved storage directory and named after the
			// application instance context. That is the same pair deleteArchivedStore later uses
			// to find stream folders.
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrBasePath, appInstanceName);			
			if (isRecorder)
			{
				// Locking on the application instance stops two recorders in the same instance
				// from both seeing no file system and both trying to create it.
				synchronized(appInstance)
				{
					if (dvrFileSystem.doesFileSystemExist())
					{
						hasStorage = true;
					}
					else
					{
						// If creation fails, hasStorage stays false and a warning is logged with
						// the base path.
						hasStorage = dvrFileSystem.createFileSystem();
						if (!hasStorage)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 404 / 130), Base64.lastIndexOf(76 + 124, ""), this.getContextStr(), dvrFileSystem.getBasePath()));
						}								
					}
				}
			}
			else
			{
				// Non-recorders never create the file system. If it is missing they log the base
				// path and store name and carry on without storage.
				hasStorage = dvrFileSystem.doesFileSystemExist();
				if (!hasStorage)
				{
					Level level = isRecorder ? Level.ERROR : Level.WARN;
					WMSLoggerFactory.getLogger(logClass).log(level, String.format(Base64.lastIndexOf(15 * 5, ""), JSON.indexOf("", 29 * 5), this.getContextStr(), dvrFileSystem.getBasePath(), dvrStoreItem.getName()));
				}	
			}
		}

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-44 - -11, ""), Base64.lastIndexOf(42 + 116, ""), this.getContextStr(), storeItemName, isRecorder, hasStorage));
	}
	
	/**
	 * Properties are merged in this order: packetizer definition, store definition, application
	 * DVR properties. The settings, encryption options, pluggable class names and debug flags are
	 * then read from the merged set.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		if (packItem != null)
			properties.putAll(packItem.getProperties());
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(JSON.indexOf("", 43 - -27), Base64.lastIndexOf(1502 / 215, ""), this.getContextStr(), properties));
				
		// Example: a configured value of 2 logs a warning and becomes 3, while a value of 5 is
		// kept as it is.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.lastIndexOf(346 / 51, ""), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.lastIndexOf(41 * 59, ""), Base64.lastIndexOf(57 * 27, ""), this.getContextStr(), dvrMinimumAvailableChunks, 3));
			
			dvrMinimumAvailableChunks = 3;
		}
						
		// The encryption delegate is replaced only when an encryption type property is non-empty.
		// Otherwise the default delegate created with the field stays in place.
		String encType = properties.getPropertyStr(JSON.indexOf("", -6 - 30), "");
		if (!StringUtils.isEmpty(encType))
			encryptionInfoDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encType);
		
		// Each of these three reads defaults to the field's current value, so a missing property
		// leaves the existing setting untouched.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.lastIndexOf(1195 / 251, ""), dvrEncryptionRepeaterSharedSecret);

		cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.lastIndexOf(22 - -24, ""), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(JSON.indexOf("", 800 / 177), cupertinoEncryptionAPIBased);
	
		// Values in the application instance's own properties are read last. When present there,
		// they win over the DVR property set for the encryption URL and API flag.
		if (appInstance != null && appInstance.getProperties() != null)
		{
			cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(JSON.indexOf("", 10 + 23), cupertinoEncryptionBaseURL);
			cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(JSON.indexOf("", 71 + 19), cupertinoEncryptionAPIBased);
		}

		// Each class name defaults to an empty string when its property is absent, which replaces
		// the value the field was first given.
		this.chunkReaderClass = properties.getPropertyStr(Base64.lastIndexOf(37 * 61, ""), "");
		this.chunkWriterClass = properties.getPropertyStr(JSON.indexOf("", 44 - -47), "");
		this.dvrFileSystemClass = properties.getPropertyStr(JSON.indexOf("", 43 * 49), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.indexOf("", 49 + 101), "");
		this.manifestWriterClass = properties.getPropertyStr(JSON.indexOf("", 72 + 39), "");
		this.manifestReaderClass = properties.getPropertyStr(JSON.indexOf("", 27 * 11), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(JSON.indexOf("", 60 + 1), "");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.indexOf("", 42 + 24), "");
		
		this.verifyArtifactExistenceOnLoad = properties.getPropertyBoolean(JSON.indexOf("", 96 + 91), verifyArtifactExistenceOnLoad);

		// Unlike debugRepeater, debugMethods falls back to false rather than to its current value,
		// so a missing property always turns it off.
		debugMethods = properties.getPropertyBoolean(JSON.indexOf("", 22 - 23), false);
		debugRepeater = properties.getPropertyBoolean(Base64.lastIndexOf(719 / 163, ""), debugRepeater);

	}
	
	/**
	 * Builds the variable map used to expand the storage directory. It needs appInstance, so it
	 * can only be called after super.init has set it.
	 */
	private final Map<String, String> buildExpansionVariables()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String, String> map = new HashMap<String, String>();
		map.put(JSON.indexOf("", -44 - 58), vhost.getName());
		map.put(Base64.lastIndexOf(25 * 39, ""), vhost.getHomePath());
		map.put(Base64.lastIndexOf(42 - -60, ""), appInstance.getApplication().getName());
		map.put(Base64.lastIndexOf(482 / 132, ""), appInstance.getName());
		return map;
	}
		
	@Override
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	@Override
	public String getPacketizerName()
	{
		return packetizerName;
	}
		
	@Override
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * On a non-recorder this only logs a warning, so the recording store stays null for any
	 * argument, including null.
	 */
	@Override
	public void setRecordingStreamStore(IDvrStreamStore recordingStreamStore)
	{
		if (isRecorder)
			this.recordingStore = recordingStreamStore;
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 112 + 82), JSON.indexOf("", 11 * 3), this.getContextStr()));	
	}
		
	@Override
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", -35 - -19), Base64.lastIndexOf(37 - -40, ""), this.getContextStr(), streamingStore));
		
		this.streamingStore = streamingStore;
	}

	@Override
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(431 / 135, ""), JSON.indexOf("", 737 / 122), this.getContextStr(), streamingStore));

		return streamingStore;
	}
	
	/**
	 * A store is registered only when its name yields a version of zero or more and that version
	 * is not already taken. Either rejection logs a warning and returns without changing the map.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;
		
		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		// A negative version means the name could not be parsed. Such a store could never be
		// looked up by name, so it is not added.
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(17 * 57, ""), JSON.indexOf("", 354 / 108), this.getContextStr(), version, streamName));
			return;
		}
		
		// The existing store for a duplicate version is kept, and the new one is not registered.
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(2 + 73, ""), JSON.indexOf("", 51 * 31), this.getContextStr(), streamName));
			return;
		}
		
		synchronized(streams)
		{
			streams.put(version, streamStore);
		}
	}
	
	/**
	 * Repeater entry point that removes a store by its full versioned name. The lookup and removal
	 * run under the repeater lock so they stay in step with other repeater updates.
	 */
	@Override
	public void removeStreamStore(String uniqueStreamName)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(772 / 115, ""), JSON.indexOf("", 265 / 44), this.getContextStr(), uniqueStreamName));
		
		// A null name cannot be resolved to a version, so it is logged as an error and ignored.
		if (uniqueStreamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(404 / 96, ""), Base64.lastIndexOf(517 / 115, ""), this.getContextStr(), uniqueStreamName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(uniqueStreamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 39 * 25), Base64.lastIndexOf(19 + 20, ""), this.getContextStr(), uniqueStreamName));
			}
			else
				removeStreamStore(streamStore);
		}	
	}
	
	/**
	 * Removes the store from the map by its parsed version and clears the recording or default
	 * streaming reference when either points to a store with the same name. It then queues a
	 * removal item so that repeaters drop the store too.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 1 + 22), JSON.indexOf("", -1 - -29), this.getContextStr(), streamStore));

		if (streamStore == null)
			return;
	
		String streamName = streamStore.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);		
		
		// The map update and the two reference checks share this monitor, so no recording call can
		// see the store half removed.
		synchronized (this)
		{
			if (streams.containsKey(version))
			{
				streams.remove(version); 
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(510 / 111, ""), JSON.indexOf("", 27 * 9), this.getContextStr(), streamName));
			}

			// Stores are matched by stream name rather than by identity, so a different object
			// with the same name still clears the reference.
			boolean isRecordingStore = getRecordingStreamStore() != null && streamName.equals(getRecordingStreamStore().getStreamName());
			if (isRecordingStore)
				setRecordingStreamStore(null);
			
			boolean isStreamingStore = getDefaultStreamingStore() != null && streamName.equals(getDefaultStreamingStore().getStreamName());
			if (isStreamingStore)
				setDefaultStreamingStore(null);
		}
		
		// The removal item gets a fresh sequence number but is added with an index of -1, the same
		// way most repeater messages in this class are added.
		long sequence = repeaterItemsHolder.getNextRepeaterSequence();

		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(10, sequence, streamName);
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", -24 - 27), Base64.lastIndexOf(342 / 50, ""), this.getContextStr(), repeaterHolder));
		repeaterItemsHolder.addItem(-1, repeaterHolder);
	}
	
	/**
	 * Returns a new list. Callers such as shutdown and startRecording can therefore remove stores
	 * from the map while they iterate over the result.
	 */
	@Override
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	/**
	 * The highest key in the TreeMap is the newest version, so the newest store is returned, or
	 * null when there are none.
	 */
	@Override
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
			return null;
		
		return streams.get(streams.lastKey());
	}

	/**
	 * Returns -1 for an empty map. The next versioned name therefore starts at version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if (streams == null || streams.isEmpty())
		{
			return -1;
		}

		return streams.lastKey();
	}
	
	/**
	 * Every lookup also counts as activity through touch, which the stream timeout depends on.
	 */
	@Override
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
		
		synchronized (this)
		{
			touch();
			
			if (streams == null)
				return null;
			
			// The name is reduced to its version number and the map is searched by that number.
			// Two names that parse to the same version therefore find the same store.
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			
			return streams.get(version);
		}		
	}
	
	/**
	 * Picks a store in this order: the current recording store, then one chosen by the version
	 * handler, then a newly created store with the next version number. It starts recording on
	 * that store and makes it both the recording and default streaming store. It then lets the
	 * version handler delete other stores, and notifies listeners only after leaving the monitor.
	 * It returns null when this is not a recorder, when recording is already running, or when no
	 * store could be created or started.
	 */
	@Override
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", -85 + 127), JSON.indexOf("", 57 * 3), this.getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 3 * 25), Base64.lastIndexOf(49 * 5, ""), this.getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(40 - 23, ""), JSON.indexOf("", 17 * 53), this.getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null; 
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			// The version handler may pick an existing store to keep recording into, which saves
			// creating a new version.
			if (streamStore == null)
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
			
			if (streamStore == null)
			{
				// Example: with stores at versions 0 and 1, the new store's name is built with
				// version 2.
				String currentStoreName = getNextVersionedStreamName();
				streamStore = createStreamStore(currentStoreName);

				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 764 / 162), JSON.indexOf("", -7 - 8), this.getContextStr(), currentStoreName));
					return null;
				}
			}
						
			if (streamStore.startRecording())
			{
				setRecordingStreamStore(streamStore);
				setDefaultStreamingStore(streamStore);
				// The encryption flag is copied onto the store from the current configuration
				// every time recording starts.
				streamStore.setHasEncryption(hasEncryption());
				
				if (streamVersionHandler != null)
				{
					List<IDvrStreamStore> stores = getStreamStores();
					// The store that just started recording is taken out of the list, so the
					// deletion pass below can never remove it.
					stores.remove(streamStore);
					removeStoresOnRecord(stores);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(61 * 15, ""), Base64.lastIndexOf(9 * 51, ""), this.getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}	
			 
		// Listeners run outside this object's monitor, so a slow or re-entrant listener does not
		// block store lookups.
		notifyRecordingStarted(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Each store in the list is offered to the version handler, and those it marks are fully
	 * deleted through deleteArchivedStore.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> dvrStreamStores)
	{
		if (streamVersionHandler == null)
			return;
		
		for(IDvrStreamStore streamStore : dvrStreamStores)
		{
			String streamName = streamStore.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, streamStore))
				deleteArchivedStore(streamName);
		}
	}
	
	/**
	 * The name has the base stream name and the next version number, one above the highest version
	 * now in the map.
	 */
	private final String getNextVersionedStreamName()
	{
		int version = getHighestVersion();
		return String.format(Base64.lastIndexOf(-13 - -41, ""), streamName, (version + 1));
	}
	
	/**
	 * Stops the current recording store and clears the recording reference. The default streaming
	 * store is left as it is, so playback can continue from the stopped store. It returns null
	 * when this is not a recorder, when there is no recording store, when it is not recording, or
	 * when the store refuses to stop.
	 */
	@Override
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(21 * 57, ""), Base64.lastIndexOf(523 / 129, ""), this.getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 1269 / 242), Base64.lastIndexOf(21 + 65, ""), this.getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null; 
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				return null;
			}
			
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(35 * 43, ""), JSON.indexOf("", 769 / 213), this.getContextStr()));
				return null;
			}
						
			// The recording reference is cleared only after the store confirms it stopped. After a
			// failure the store is still the recording store.
			if (streamStore.stopRecording())
			{
				setRecordingStreamStore(null);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 7 * 5), JSON.indexOf("", 25 * 53), this.getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}	
		
		notifyRecordingStopped(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Pausing keeps the recording store in place. storeChunks and storeOnMetadata then drop data
	 * until resumeRecording succeeds. It returns null when this is not a recorder, when there is
	 * no recording store, or when the store refuses to pause.
	 */
	@Override
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(36 + 1, ""), JSON.indexOf("", 45 * 59), this.getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", -34 - 47), JSON.indexOf("", 13 - -29), this.getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1057 / 189, ""), JSON.indexOf("", -5 - 28), this.getContextStr()));
				return null;
			}
			
			if (!streamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(19 * 9, ""), Base64.lastIndexOf(-47 - -30, ""), this.getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Undoes pauseRecording on the same recording store and notifies listeners once it succeeds.
	 * Otherwise it returns null.
	 */
	@Override
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 19 * 29), Base64.lastIndexOf(82 + 59, ""), this.getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(40 - -5, ""), Base64.lastIndexOf(718 / 118, ""), this.getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 11 * 41), JSON.indexOf("", 27 - 6), this.getContextStr()));
				return null;
			}
			
			if (!streamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 51 - 11), JSON.indexOf("", 362 / 68), this.getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}

	/**
	 * Rebuilds a stored stream from disk. It creates and registers a store for the name, reads the
	 * saved manifest through that store's file system, and imports the manifest into it. It then
	 * applies the chunk duration and the record, play and encryption flags taken from the given
	 * holder. It returns null when there is no storage or the store cannot be created.
	 */
	@Override
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(23 * 43, ""), JSON.indexOf("", 29 + 101), this.getContextStr()));
			return null;
		}
					
		// These three flags come from the holder passed in by the caller, not from the manifest
		// read below. Each one defaults to false.
		boolean canRecord = manifestHolder.getPropertyBoolean(JSON.indexOf("", 23 * 17), false);
		boolean canPlay = manifestHolder.getPropertyBoolean(JSON.indexOf("", 33 * 7), false);
		boolean hasEncryption = manifestHolder.getPropertyBoolean(Base64.lastIndexOf(118 + 120, ""), false);
		
		IDvrStreamStore streamStore = null;
				
		synchronized(this)
		{
			// createStreamStore also sends the create and init notifications and queues the
			// initial repeater items, all before the saved manifest has been imported.
			streamStore = createStreamStore(streamName);
			if (streamStore != null)
			{			
				IDvrManifest manifest = streamStore.getManifest();
				// Manifest refresh is turned off while the import runs and turned back on
				// afterwards, so the manifest is not refreshed while it is only partly loaded.
				if (manifest instanceof DvrManifestBase)
				{
					((DvrManifestBase)manifest).disableManifestRefresh(true);
				}
				
				IDvrFileSystem dvrFileSystem = streamStore.getFileSystem();
				
				DvrManifestReader manifestReader = new DvrManifestReader(dvrFileSystem, appInstance);
				manifestReader.setVerifyArtifactExistenceOnLoad(this.verifyArtifactExistenceOnLoad);
				
				// If the saved manifest cannot be read, the store is still kept and returned with
				// an empty manifest and the caller's flags.
				if (manifestReader.loadManifestFromFileSystem())
				{					
					IDvrManifest loadedManifest = manifestReader.getManifest();
					DvrManifestHolder loadedManifestHolder = manifestReader.getMainManifestInfo();
					
					manifest.importManifest(loadedManifest, false);
										
					// A chunk duration of zero or below, including a missing one, leaves the
					// chunker's own duration unchanged.
					int chunkDuration = loadedManifestHolder.getPropertyInt(JSON.indexOf("", 31 * 9), 0);
					if (chunkDuration > 0)
						streamStore.getChunker().setChunkGroupDuration(chunkDuration);
				}
				
				streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);
									
				if (manifest instanceof DvrManifestBase)
				{
					((DvrManifestBase)manifest).disableManifestRefresh(false);
				}
			}
		}
		
		// The loaded notification is sent outside this object's monitor and only when a store was
		// created.
		if (streamStore != null)
		{
			notifyDvrStreamStoreLoaded(streamStore);
		}
		
		return streamStore;
	}
	
	/**
	 * Removes the store from memory at once and hands the disk work to the virtual host's handler
	 * thread pool. The stream folder is first renamed to a unique name, so the folder being
	 * deleted in the background no longer uses the stream's name. If the rename fails, the
	 * original folder is deleted in place. Any exception is logged and the deletion is abandoned.
	 */
	@Override
	public void deleteArchivedStore(String uniqueStreamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(48 - 2, ""), JSON.indexOf("", 584 / 181), this.getContextStr(), uniqueStreamName));

		// A store that is not loaded is still deleted from disk. In that case the runnable
		// receives a null store.
		IDvrStreamStore streamStore = getStreamStore(uniqueStreamName);
		if (streamStore != null)
			removeStreamStore(streamStore);
		
		try
		{
			String appInstanceName = appInstance.getContextStr();;
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), appInstanceName);
			
			// A name is picked first and the rename tried next. If the rename fails, the original
			// folder name is used below.
			String deleteFolderName = determineUniqueDeleteFolderName(dvrFileSystem, uniqueStreamName);
			if (dvrFileSystem.rename(uniqueStreamName, deleteFolderName))
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(22 + 84, ""), JSON.indexOf("", 61 * 9), this.getContextStr(), uniqueStreamName, deleteFolderName));
			else
				deleteFolderName = uniqueStreamName;
			
			// The second file system is rooted at the folder to delete, below the application
			// instance folder, so the runnable can only work inside that folder.
			dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), appInstanceName + IDvrFileSystem.separator + deleteFolderName);
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, dvrFileSystem));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-31 - -23, ""), Base64.lastIndexOf(47 * 45, ""), this.getContextStr()));
		}
		
	}
	
	/**
	 * Tries the stream name with one suffix first. If that name exists, it tries the stream name
	 * followed by a counter starting at 0 and a second suffix, until it finds a name that does not
	 * exist. Example: when both the first name and the name with counter 0 exist, the name with
	 * counter 1 is returned.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem dvrFileSystem, String uniqueStreamName)
	{
		String deletetFolderName = uniqueStreamName + JSON.indexOf("", 112 + 52);
		if (!dvrFileSystem.exists(deletetFolderName))
			return deletetFolderName;
		
		int counter = 0;
		for(;;)
		{
			deletetFolderName = uniqueStreamName  + "" + counter++ + Base64.lastIndexOf(102 - 52, "");
			if (!dvrFileSystem.exists(deletetFolderName))
				return deletetFolderName;
		}
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 23 * 9), Base64.lastIndexOf(58 - -9, ""), this.getContextStr(), stream));

		super.resetStream(stream);
	}
	
	/**
	 * The stream argument is ignored. Every internal reset becomes a reset of the current
	 * recording store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(841 / 149, "") + this.getContextStr() + "");

		resetStream();
	}
	
	/**
	 * The recording store is reset under the repeater lock, so a reset cannot run in the middle of
	 * a repeater update. Listeners are notified even when there is no recording store, in which
	 * case they receive null.
	 */
	@Override
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 17 * 37), Base64.lastIndexOf(1463 / 221, ""), this.getContextStr()));

		IDvrStreamStore recordingStreamStore = getRecordingStreamStore();
		if (recordingStreamStore != null)
		{
			synchronized(lock)
			{
				recordingStreamStore.reset();
			}
		}
		
		notifyRecordingReset(recordingStreamStore);
	}
	
	
	@Override
	public boolean canRecord()
	{
		return this.isRecorder;
	}
	
	/**
	 * Returns false unless this manager records and has a recording store, and otherwise reports
	 * that store's state.
	 */
	@Override
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
	
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		return streamStore.isRecording();
	}
	
	@Override
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
	
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		return streamStore.isRecordingPaused();
	}
		
	
	/**
	 * Builds a store through the subclass and registers it under this object's monitor; a
	 * construction exception is logged and gives null. Outside the monitor it then sends the
	 * create notification, initialises the store, and sends the init notification. It finishes by
	 * queueing four repeater items, each with its own new sequence number: the manifest, the
	 * store's window seconds, the store state, and an end marker.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore streamStore = null;
		synchronized (this)
		{
			try
			{
				// Subclasses build the concrete store here. Any exception is caught below, so a
				// failure only shows up as a null result.
				streamStore = constructStreamStore(streamName);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", -45 - 22), JSON.indexOf("", 811 / 210), this.getContextStr(), this.streamName, ex.toString()), ex);
			}
			if (streamStore != null)
				addStreamStore(streamStore);
		}
		
		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);
			streamStore.init();
			notifyDvrStreamStoreInit(streamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(49 + 123, ""), JSON.indexOf("", 49 + 81), this.getContextStr(), streamStore));

			IDvrManifest manifest = streamStore.getManifest();

			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", -36 - -5), Base64.lastIndexOf(940 / 158, ""), this.getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(JSON.indexOf("", 1447 / 229), this.getContextStr()), manifest);
			}
			
			// This assigns the parameter, not the field this.streamName. The repeater items below
			// use the store's own name.
			streamName = streamStore.getStreamName();

			// The state snapshot is taken after init, so repeaters receive the store's state once
			// it is initialised.
			DvrStreamStoreState storeState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
			
			long seq;
			DvrRepeaterHolder holder;
			
			// Unlike most repeater messages in this class, these items are added with their own
			// sequence number as the index rather than -1.
			seq = repeaterItemsHolder.getNextRepeaterSequence();
			holder = new DvrRepeaterHolder(4, seq, streamName, manifest);
			repeaterItemsHolder.addItem(seq, holder);

			seq = repeaterItemsHolder.getNextRepeaterSequence();									
			holder = new DvrRepeaterHolder(9, seq, streamName, streamStore.getDvrStorageWindowSeconds());
			repeaterItemsHolder.addItem(seq, holder);
			
			seq = repeaterItemsHolder.getNextRepeaterSequence();			
			holder = new DvrRepeaterHolder(7, seq, streamName, storeState);
			repeaterItemsHolder.addItem(seq, holder);
			
			seq = repeaterItemsHolder.getNextRepeaterSequence();										
			holder = new DvrRepeaterHolder(8, seq, streamName);
			repeaterItemsHolder.addItem(seq, holder);
		}
		
		return streamStore;
	}
	
	protected abstract IDvrStreamStore constructStreamStore(String streamName);
	
	/**
	 * Shuts down in stages. Each stage catches and logs its own exception, so a failure in the
	 * base class or in one store does not stop the remaining stores from being shut down or the
	 * recorder from being unregistered.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-2 - -5, ""), JSON.indexOf("", 33 * 17), this.getContextStr()));

		try
		{
			super.shutdown();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(27 * 15, ""), Base64.lastIndexOf(-19 - -45, ""), this.getContextStr()), ex);
		}
		
		IDvrStreamStore recordingStream = null;
		
		try
		{
			recordingStream = getRecordingStreamStore();
			// The recording store is shut down first, and the loop below skips it by identity so
			// it is not shut down twice.
			if (recordingStream != null)
				shutdownStore(recordingStream);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(92 + 45, ""), JSON.indexOf("", 7 * 29), this.getContextStr()), ex);
		}
		
		// getStreamStores returns a copy, so shutdownStore can remove entries from the map during
		// this loop without breaking the iteration.
		List<IDvrStreamStore> streamStores = getStreamStores();
		if (!streamStores.isEmpty())
		for(IDvrStreamStore streamStore : streamStores)
		{
			try
			{
				if (streamStore != recordingStream)
					shutdownStore(streamStore);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 116 + 119), Base64.lastIndexOf(1029 / 215, ""), this.getContextStr(), streamStore), ex);
			}
		}
		
		try
		{
			// Finally the DVR recorder registered under this stream name is removed from the
			// application's streams.
			appInstance.getStreams().removeDvrRecorder(streamName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 38 - 18), Base64.lastIndexOf(31 - 37, ""), this.getContextStr()), ex);
		}
	}
	
    /**
     * Repeaters and repeater edges never time out here. For other managers, a stream that never
     * sends data is finalised once streamStartupTimeout has passed since the first check, and a
     * stream that did send data is finalised once streamTimeout has passed since its last update.
     * Example with the constructor's values: a last update at 2,000,000 is still kept at 2,300,000
     * but finalised at 2,300,001.
     */
    @Override
    protected void checkTimeout(long curTimecode)
    {
    	if (isRepeater)
    		return;
    	
    	if (isRepeaterEdge)
    		return;
    	
    	boolean needsFinalize = false;
        synchronized (timeoutLock)
        {
        	// A value of -1 means no update has been seen yet. The first check then records the
        	// start time that the startup timeout is measured from.
        	if (lastStreamUpdate == -1)
        	{
        		if (lastStreamStartTime == -1)
        		{
        			lastStreamStartTime = curTimecode;
        		}
        		else if (curTimecode - lastStreamStartTime > streamStartupTimeout)
        		{
       				needsFinalize = true;
       			}
        	}
        	else if (curTimecode - lastStreamUpdate > streamTimeout)
            {
        		needsFinalize = true;
            }
        }
        
        // The decision is made under timeoutLock, but the removal calls run after that lock is
        // released.
        if (needsFinalize)
        {
        	// The DVR recorder is only removed when there is a recording store. The packetizer is
        	// removed whenever it is still registered.
        	if (recordingStore != null)
        	{
        		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-59 - -2, ""), JSON.indexOf("", 315 / 69), this.getContextStr()));
        		
        		appInstance.getStreams().removeDvrRecorder(streamName);
        	}
	
        	if (appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false) != null)
        	{
        		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(63 * 55, ""), Base64.lastIndexOf(115 - 76, ""), this.getContextStr()));

        		appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
        	}
        }
    }
	
	/**
	 * The store is shut down, removed from the map, and reported as destroyed, in that order.
	 * Because removal goes through removeStreamStore, a repeater removal item is also queued.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);
		notifyDvrStreamStoreDestroy(streamStore);
	}

	
	
	/**
	 * Writes one chunk group to the recording store and starts recording on the first chunk if
	 * needed. Each accepted call increments the chunk id, gives the encryption key a chance to
	 * rotate, and attaches the current encryption infos to the video and audio holders before
	 * storing. A result built with -1 is returned when recording is paused, cannot be started, or
	 * has no store.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int videoTrackId, DvrPacketHolder videoChunkPacketHolder, int audioTrackId, DvrPacketHolder audioChunkPacketHolder, int dataTrackId, DvrPacketHolder dataChunkPacketHolder)
	{
		touch();
		
		DvrChunkStorageInfo dvrChunkStorageInfo = new DvrChunkStorageInfo(-1L);
		
		// While paused, chunks are dropped without trying to start recording, so a paused
		// recording stays paused.
		if (isRecordingPaused())
			return dvrChunkStorageInfo;
		
        if (!isRecording())
        	startRecording();
        
        // Checking again after startRecording means a failed start, or a manager that does not
        // record, drops the chunk instead of writing to a null store.
        if (!isRecording())
			return dvrChunkStorageInfo;
        
		IDvrStreamStore dvrStreamStore = getRecordingStreamStore();
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 978 / 241), JSON.indexOf("", 552 / 117), this.getContextStr()));
			return dvrChunkStorageInfo;
		}
		
		// The id is incremented before key rotation, so the first stored chunk is rotated with id
		// 1.
		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encryptionInfoList = getCurrentEncryptions();
		
		// Encryptions are attached to the video and audio holders only. The data holder is passed
		// on unchanged.
		if (videoChunkPacketHolder != null)
			videoChunkPacketHolder.addEncryptions(encryptionInfoList);
		
		if (audioChunkPacketHolder != null)
			audioChunkPacketHolder.addEncryptions(encryptionInfoList);
						
		return dvrStreamStore.storeChunks(videoTrackId, videoChunkPacketHolder, audioTrackId, audioChunkPacketHolder, dataTrackId, dataChunkPacketHolder);
	}
	
	/**
	 * Metadata follows the same order as chunks: it is dropped while paused, starts recording if
	 * needed, and is written to the recording store. It returns false for a null packet, a paused
	 * recording, or when recording cannot be started.
	 */
	@Override
	public boolean storeOnMetadata(long sequence, long timecode, AMFPacket packet)
	{
		touch();
		
		if (isRecordingPaused())
			return false;
		
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 182 / 57), JSON.indexOf("", 3 + 53), JSON.indexOf("", 36 - -32), this.getContextStr()));
			return false;
		}
		
        if (!isRecording())
        	startRecording();
        
        if (!isRecording())
        	return false;
		
		IDvrStreamStore dvrStreamStore = getRecordingStreamStore();
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 14 + 121), JSON.indexOf("", -35 - 10), JSON.indexOf("", 50 - 32), this.getContextStr()));
			return false;
		}
		
		return dvrStreamStore.storeOnMetadata(sequence, timecode, packet);
	}
	
	@Override
	public void addDvrRecordingListener(IDvrRecordingListener recordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.add(recordingListener);
		}
	}
	
	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener recordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(recordingListener);
		}
	}
	
	/**
	 * The copy is made under the list's monitor and iterated outside it, so listeners run without
	 * holding that monitor.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> dvrRecordingListenerCopy = null;
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListenerCopy = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return dvrRecordingListenerCopy;
	}

	protected void notifyRecordingStarted(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", -38 - -13), this.getContextStr(), dvrStreamStore));
		}
		ArrayList<IDvrRecordingListener> dvrRecordingListenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener recordingListener : dvrRecordingListenerCopy)
		{
			recordingListener.recordingStarted(dvrStreamStore);
		}
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", -48 - -6), this.getContextStr(), dvrStreamStore));
		}
		ArrayList<IDvrRecordingListener> dvrRecordingListenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener recordingListener : dvrRecordingListenerCopy)
		{
			recordingListener.recordingPaused(dvrStreamStore);
		}
	}

	protected void notifyRecordingResumed(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", -52 - -41), this.getContextStr(), dvrStreamStore));
		}
		ArrayList<IDvrRecordingListener> dvrRecordingListenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener recordingListener : dvrRecordingListenerCopy)
		{
			recordingListener.recordingResumed(dvrStreamStore);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(21 * 5, ""), this.getContextStr(), dvrStreamStore));
		}
		ArrayList<IDvrRecordingListener> dvrRecordingListenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener recordingListener : dvrRecordingListenerCopy)
		{
			recordingListener.recordingReset(dvrStreamStore);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 47 * 11), this.getContextStr(), dvrStreamStore));
		}
		ArrayList<IDvrRecordingListener> dvrRecordingListenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener recordingListener : dvrRecordingListenerCopy)
		{
			recordingListener.recordingStopped(dvrStreamStore);
		}
	}

	/**
	 * Passes a time reset reported by a store on to every recording listener, with the timecode,
	 * offset and time map record unchanged.
	 */
	@Override
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long timecode, long offset, TimeMapRecord timeMapRecord)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(116 - 89, ""), this.getContextStr(), offset, timecode, timeMapRecord));
		}
		ArrayList<IDvrRecordingListener> dvrRecordingListenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener recordingListener : dvrRecordingListenerCopy)
		{
			recordingListener.timeReset(dvrStreamStore, timecode, offset, timeMapRecord);
		}
	}

		
	
	@Override
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.add(dvrStoreListener);
		}
	}
	
	@Override
	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.remove(dvrStoreListener);
		}
	}
	
	/**
	 * Called from createStreamStore after the store is registered but before its init, so
	 * listeners see an uninitialised store.
	 */
	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(7 * 19, "") + dvrStreamStore);
		ArrayList<IDvrStoreListener> dvrStoreListenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : dvrStoreListenerCopy)
		{
			dvrStoreListener.dvrStreamStoreCreate(dvrStreamStore);
		}
	}

	
	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(116 + 31, "") + dvrStreamStore);
		ArrayList<IDvrStoreListener> dvrStoreListenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : dvrStoreListenerCopy)
		{
			dvrStoreListener.dvrStreamStoreInit(dvrStreamStore);
		}
	}

	
	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(8 - 46, "") + dvrStreamStore);
		ArrayList<IDvrStoreListener> dvrStoreListenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : dvrStoreListenerCopy)
		{
			dvrStoreListener.dvrStreamStoreDestroy(dvrStreamStore);
		}
	}
	
	/**
	 * Unlike the other store notifications, this one also passes the manager to listeners.
	 */
	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(41 * 9, "") + dvrStreamStore);
		ArrayList<IDvrStoreListener> dvrStoreListenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : dvrStoreListenerCopy)
		{
			dvrStoreListener.dvrStreamStorageLoaded(this, dvrStreamStore);
		}
	}

	
	/**
	 * The hasError flag from the deletion is passed on to listeners unchanged.
	 */
	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean hasError)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(57 * 33, "") + hasError + JSON.indexOf("", 545 / 80) + dvrStreamStore + JSON.indexOf("", 37 * 45) + dvrFileSystem);
		ArrayList<IDvrStoreListener> dvrStoreListenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : dvrStoreListenerCopy)
		{
			dvrStoreListener.dvrStreamStorageDeleted(dvrStreamStore, dvrFileSystem, hasError);
		}
	}

	
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> dvrStoreListenerCopy = null;
		synchronized(dvrStoreListeners)
		{
			dvrStoreListenerCopy = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return dvrStoreListenerCopy;
	}

	
	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
		
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	@Override
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	@Override
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	
	@Override
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler versionHandler)
	{
		streamVersionHandler = versionHandler;
	}
			
	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}
		
	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}
	
	@Override
	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}
	
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet) 
	{
	}
	
	@Override
	public void internalStartStream(IMediaStream stream) 
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(56 - -59, ""), Base64.lastIndexOf(59 * 37, ""), this.getContextStr(), stream.getName()));

	}
	
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) 
	{
		touch();
	}
	
	/**
	 * Every write path and repeater call goes through touch, which feeds the activity time that
	 * checkTimeout measures against.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
	
	
//	Repeater	
	@Override
	public long getRepeaterLastSeqence()
	{
		// The sequence is read under the repeater lock, so it matches the items added so far.
		synchronized(lock)
		{
			return repeaterItemsHolder.getRepeaterLastSequence();
		}
	}
	
	/**
	 * Queues a heartbeat message with a new sequence number. This keeps repeaters advancing when
	 * there is nothing else to send, and also marks this stream as active.
	 */
	@Override
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized(lock)
		{
			// The heartbeat message takes the next sequence number and is added with an index of
			// -1.
			DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.createRepeaterMessage(repeaterItemsHolder.getNextRepeaterSequence(), JSON.indexOf("", 5 - -5));
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(808 / 219, ""), JSON.indexOf("", -55 - -56), this.getContextStr(), repeaterHolder));
			
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}
	}

	/**
	 * Applies a store state received for the named store and queues it for this manager's own
	 * repeaters. A null state or name is rejected before any lock is taken.
	 */
	@Override
	public void stateChange(String streamStoreName, DvrStreamStoreState storeState)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(46 - 8, ""), JSON.indexOf("", 36 - -43), this.getContextStr(), streamStoreName, storeState));
		
		if (storeState == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(33 + 99, ""), JSON.indexOf("", 97 - 30), this.getContextStr()));
			return;
		}
				
		if (streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(95 + 53, ""), Base64.lastIndexOf(57 * 31, ""), this.getContextStr(), streamStoreName));
			return;
		}
		
		// Under the repeater lock, a store of the repeater type takes the live flag from the
		// incoming state. Other store types are left alone, and an unknown name only logs a
		// warning.
		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(8 - 57, ""), Base64.lastIndexOf(804 / 130, ""), this.getContextStr(), streamStoreName));
			}
			else if (streamStore != null && storeState != null && (streamStore instanceof DvrRepeaterStreamStore))
			{
				DvrRepeaterStreamStore repeaterStreamStore = (DvrRepeaterStreamStore)streamStore;
				repeaterStreamStore.setIsLive(storeState.isLive());
			}

			// The state item is queued even when no store matched, so downstream repeaters still
			// receive it.
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();

			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(7, sequence, streamStoreName, storeState);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 56 - 51), JSON.indexOf("", 27 * 59), this.getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}
	}
	
	/**
	 * Starts mirroring a manifest for the named store. A missing store is created, allowed to
	 * record only when this manager records, and allowed to play. It becomes the default streaming
	 * store if there is none yet. An existing store is reset instead. The manifest item and a
	 * window item are then queued with a shared sequence number.
	 */
	@Override
	public void initialManifest(String streamStoreName, IDvrManifest initDvrData)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 328 / 103), JSON.indexOf("", 63 * 63), this.getContextStr(), isRepeater));

		touch();
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore == null)
			{
				streamStore = createStreamStore(streamStoreName);
				streamStore.setCanRecord(isRecorder);
				streamStore.setCanPlay(true);
				
				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(streamStore);

			}
			else
			{
				// An existing store is reset so the incoming initial manifest replaces its
				// content, rather than being appended to it.
				streamStore.reset();
			}
			 
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();									
			DvrRepeaterHolder repeaterHolder;
			
			repeaterHolder = new DvrRepeaterHolder(4, sequence, streamStoreName, initDvrData);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 6 - 37), Base64.lastIndexOf(213 / 39, ""), this.getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
									
			// The window item carries this manager's configured window, not a value sent for the
			// store.
			repeaterHolder = new DvrRepeaterHolder(9, sequence, streamStoreName, dvrWindowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(699 / 111, ""), JSON.indexOf("", 93 + 85), this.getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}					
	}
	
	/**
	 * Marks the end of an initial manifest. A store of the base store type is flagged as having
	 * its manifest loaded, and an end marker is queued whether or not the store was found.
	 */
	@Override
	public void initialManifestEnd(String streamStoreName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(49 * 15, ""), JSON.indexOf("", 35 * 21), this.getContextStr(), isRepeater));

		touch();
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore  instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
			}
			
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();									
			DvrRepeaterHolder repeateHolder = new DvrRepeaterHolder(8, sequence, streamStoreName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(421 / 87, ""), Base64.lastIndexOf(-41 - -35, ""), this.getContextStr(), repeateHolder));
			
			repeaterItemsHolder.addItem(-1, repeateHolder);			
		}				
	}
	
	/**
	 * Applies a window length received for the named store and queues it for downstream repeaters.
	 * Only stores of the base store type take the value.
	 */
	@Override
	public void initialAttributes(String streamStoreName, int dvrStorageWindowSeconds)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(703 / 119, ""), Base64.lastIndexOf(599 / 100, ""), this.getContextStr(), dvrStorageWindowSeconds, isRepeater));

		touch();
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore instanceof DvrStreamStoreBase)
			{
				DvrStreamStoreBase dvrStreamStore = (DvrStreamStoreBase)streamStore; 
				dvrStreamStore.setDvrStorageWindowSeconds(dvrStorageWindowSeconds);
			}
			
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();									
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(9, sequence, streamStoreName, dvrStorageWindowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(45 - 19, ""), JSON.indexOf("", 639 / 111), this.getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}	
	}
	
	/**
	 * Builds the full snapshot a newly connected repeater needs from the default streaming store,
	 * without touching the queue. Every item shares the current last sequence number, in this
	 * order: the manifest, the window, six groups of recorded entries, the state, and an end
	 * marker. It adds nothing when there is no default streaming store.
	 */
	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems)
	{
		IDvrStreamStore streamStore = getDefaultStreamingStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(701 / 201, ""), JSON.indexOf("", 49 * 19), this.getContextStr(), streamStore));
			return;
		}
		
		IDvrManifest sourceManifest = streamStore.getManifest();
		// Using the last queued sequence number means the new repeater can then ask for queued
		// items that come after this snapshot.
		long sequence = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 47 * 3), JSON.indexOf("", 9 - -14), this.getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(JSON.indexOf("", 53 - -3), this.getContextStr()), sourceManifest);
		}
			
		String streamName = streamStore.getStreamName();
		// This source ID is made of the server GUID and this manager's context string. It marks
		// the entries as coming from this server.
		String uniqueID = LiveRepeaterKey.getServerGUID() + "" + this.getContextStr();
		DvrRepeaterHolder holder;
		
		holder = new DvrRepeaterHolder(4, sequence, streamName, sourceManifest);
		repeaterItems.add(holder);
		
		holder = new DvrRepeaterHolder(9, sequence, streamName, streamStore.getDvrStorageWindowSeconds());
		repeaterItems.add(holder);
							
		// The six groups are fetched with fixed codes and added in this fixed order. The same
		// source ID and sequence number are used for every entry.
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterItems, sourceManifest.getRecordedEntries(999), uniqueID);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterItems, sourceManifest.getRecordedEntries(0), uniqueID);		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterItems, sourceManifest.getRecordedEntries(998), uniqueID);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterItems, sourceManifest.getRecordedEntries(8), uniqueID);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterItems, sourceManifest.getRecordedEntries(9), uniqueID);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterItems, sourceManifest.getRecordedEntries(18), uniqueID);
		
		DvrStreamStoreState storeState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
		holder = new DvrRepeaterHolder(7, sequence, streamName, storeState);
		repeaterItems.add(holder);

		holder = new DvrRepeaterHolder(8, sequence, streamName);
		repeaterItems.add(holder);
	}
	
	/**
	 * Purges a range of entries from the named store, queues the purge for downstream repeaters,
	 * and then passes the lowest index in the range to purgeItems on the repeater queue. A null or
	 * empty range, or a null name, is rejected without any change.
	 */
	@Override
	public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup dvrManifestEntryRangeGroup)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-61 - 31, ""), Base64.lastIndexOf(89 - 56, ""), this.getContextStr(), streamStoreName));
				
		if (dvrManifestEntryRangeGroup == null || dvrManifestEntryRangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 36 - -48), Base64.lastIndexOf(-64 - -45, ""), this.getContextStr()));
			return;
		}
		
		if (streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1137 / 188, ""), Base64.lastIndexOf(57 - -40, ""), this.getContextStr(), streamStoreName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", -44 + 62), Base64.lastIndexOf(21 * 61, ""), this.getContextStr(), streamStoreName));
			}
			else
			{
			    // The purge item is queued and the queue is trimmed even when the store is
			    // unknown, so downstream repeaters still apply the purge.
			    streamStore.purgeEntries(dvrManifestEntryRangeGroup);
			}
			
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();

			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(6, sequence, streamStoreName, dvrManifestEntryRangeGroup);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 551 / 93), Base64.lastIndexOf(383 / 83, ""), this.getContextStr(), repeaterHolder));
			
			repeaterItemsHolder.addItem(-1, repeaterHolder);
			
			long minSequence = DvrRepeaterItemsHolder.getLowestAVIndex(dvrManifestEntryRangeGroup);
			repeaterItemsHolder.purgeItems(minSequence);
		}
	}

	/**
	 * Adds entries to the named store and queues them for downstream repeaters, tagged with their
	 * source. When no source is given, this server's GUID and context string are used instead. A
	 * null or empty list, or a null name, is rejected.
	 */
	@Override
	public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> dvrManifestEntries, String poiginalSource)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 93 - 50), JSON.indexOf("", 651 / 215), this.getContextStr(), streamStoreName, dvrManifestEntries));
				
		if (dvrManifestEntries == null || dvrManifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 394 / 105), JSON.indexOf("", -49 - 43), this.getContextStr()));
			return;
		}
		
		if (streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 792 / 238), Base64.lastIndexOf(-29 + 94, ""), this.getContextStr(), streamStoreName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 49 * 41), Base64.lastIndexOf(11 * 23, ""), this.getContextStr(), streamStoreName));
			}
			else
			{
			    streamStore.addManifestEntries(dvrManifestEntries);
			}
			
			long minSequence = DvrRepeaterItemsHolder.getLowestAVIndex(dvrManifestEntries);
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			
			if (poiginalSource == null)
				poiginalSource = LiveRepeaterKey.getServerGUID() + "" + this.getContextStr();

			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(5, sequence, streamStoreName, dvrManifestEntries, poiginalSource);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 9 * 7), JSON.indexOf("", 33 * 39), this.getContextStr(), repeaterHolder));
			
			// Unlike most items, entry additions are queued under the lowest index of the entries,
			// the same kind of value that purgeManifestEntries later hands to purgeItems.
			repeaterItemsHolder.addItem(minSequence, repeaterHolder);
		}
	}

	/**
	 * Fills the caller's list from the repeater queue for the given sequence number, under the
	 * repeater lock, so the result matches what has been queued so far.
	 */
	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterHolders, long sequence)
	{
		synchronized(lock)
		{
			repeaterItemsHolder.getRepeaterItems(repeaterHolders, sequence);
		}
	}
	
//	Encryption
	private DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = new DvrBaseEncryptionInfoDelegate();
	
	/**
	 * Guards cupertinoEncInfo, which is replaced during key rotation while chunks are being
	 * stored.
	 */
	protected Object encLock = new Object();
	/**
	 * Counts stored chunk groups. The first chunk sees 1, because storeChunks increments this
	 * before using it.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	@Override
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionInfoDelegate;
	}
	
	@Override
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Returns a new list on each call, with cupertinoEncInfo first and playReadyKeyInfo second,
	 * leaving out any that are null. With no encryption set up, the list is empty.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptionInfoList = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo != null)
			encryptionInfoList.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
			encryptionInfoList.add(playReadyKeyInfo);
		
		return encryptionInfoList;
	}
	
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only cupertinoEncInfo is rotated per chunk. playReadyKeyInfo stays as it was set in init.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryptionKey(chunkId);
	}
		
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	/**
	 * Returns true as soon as the API-based mode or a base URL is configured, even when no key
	 * info was actually obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		boolean enc = false;
		if (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null)
			enc = true;
		else if (cupertinoEncInfo != null)
			enc = true;

		return enc;
	}

	
	/**
	 * Picks the key source in this order. With the API-based flag, module functions fill a fresh
	 * info for chunk -1, and it is kept only if valid. With a base URL, a key from the HTTP
	 * streamer context is wrapped with a URL built for this stream and marked internal. Otherwise
	 * any info the packetizer utilities have for the stream is used. The result is logged at the
	 * end.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo tmpCupertinoEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpCupertinoEncInfo, -1, 1);
			synchronized (encLock)
			{
				// An info that module functions left invalid is discarded, and cupertinoEncInfo
				// stays null.
				if (tmpCupertinoEncInfo.isValid())
				{
					tmpCupertinoEncInfo.setEncMethodIfNotSet();
					cupertinoEncInfo = tmpCupertinoEncInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// Module functions are told about the key before its info is built. If the
				// streamer context gives no key, nothing is set.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String encUrl = cupertinoEncryptionBaseURL;

				if (!encUrl.endsWith(""))
					encUrl += "";

				// The key URL is made of the base URL, application name, instance name,
				// URL-encoded stream name and fixed suffix parts.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.lastIndexOf(114 + 125, "") + Base64.lastIndexOf(-31 - 18, "") + JSON.indexOf("", 58 - 24)
						+ Base64.lastIndexOf(28 - 21, "");

				synchronized (encLock)
				{
					// The info holds the key both as a hex string and as raw bytes, together with
					// the URL built above.
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo tmpCupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (tmpCupertinoEncInfo != null)
			{
				synchronized (encLock)
				{
					cupertinoEncInfo = tmpCupertinoEncInfo;
				}
			}
		}

		// The current value is read under encLock and then logged outside it.
		CupertinoEncInfo tempCupertinoEncInfo = null;
		synchronized (encLock)
		{
			tempCupertinoEncInfo = cupertinoEncInfo;
		}
		if (tempCupertinoEncInfo != null)
		{
			if (tempCupertinoEncInfo.getEncKey() != null && tempCupertinoEncInfo.getEncUrl() != null)
			{
				String encKey = tempCupertinoEncInfo.getEncKey();
				// Only the part of the key string from index 28 onward is written to the log.
				WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 105 + 74) + getContextStr() + JSON.indexOf("", 65 + 118) + encKey.substring(28) + Base64.lastIndexOf(31 * 61, "") + tempCupertinoEncInfo.getEncUrl());
			}
			else if (tempCupertinoEncInfo.getEncMethod() == 100 || tempCupertinoEncInfo.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-52 - 22, "") + getContextStr() + JSON.indexOf("", 92 - 84) + CupertinoEncInfo.encMethodToString(tempCupertinoEncInfo.getEncMethod()));
			}
		}
	}
	
	/**
	 * Does something only in the API-based mode. It works on a copy so module functions can change
	 * the key for this chunk without holding encLock. The copy replaces the current info only when
	 * it is valid and differs from it.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo tmpCupertinoEncInfo = null;
			synchronized (encLock)
			{
				if (cupertinoEncInfo == null)
					tmpCupertinoEncInfo = new CupertinoEncInfo();
				else
					tmpCupertinoEncInfo = (CupertinoEncInfo) cupertinoEncInfo.clone();
			}

			// This call runs outside encLock, because module functions may take time or call back
			// into this manager.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpCupertinoEncInfo, chunkId, 3);

			synchronized (encLock)
			{
				if (tmpCupertinoEncInfo.isValid())
				{
					tmpCupertinoEncInfo.setEncMethodIfNotSet();

					if (!tmpCupertinoEncInfo.equals(cupertinoEncInfo))
						cupertinoEncInfo = tmpCupertinoEncInfo;
				}
			}

		}
	}
	
	/**
	 * Starts from the key info the packetizer utilities have for the stream, or an empty one, and
	 * lets module functions fill or change it. The info is kept only when complete, and otherwise
	 * playReadyKeyInfo stays null.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo tmpPlayReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (tmpPlayReadyKeyInfo == null)
			tmpPlayReadyKeyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, tmpPlayReadyKeyInfo);

		if (!tmpPlayReadyKeyInfo.isComplete())
			tmpPlayReadyKeyInfo = null;
		
		if (tmpPlayReadyKeyInfo != null)
		{
			playReadyKeyInfo  = tmpPlayReadyKeyInfo;
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 922 / 226) + getContextStr() + Base64.lastIndexOf(548 / 97, "") + PlayReadyUtils.algorithmIdToString(tmpPlayReadyKeyInfo.getAlgorithmId())
					+ Base64.lastIndexOf(5 * 27, "") + tmpPlayReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}
	
	/**
	 * Reports the stream name, both store references, the version map and the next version
	 * counter.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(1046 / 152, ""), JSON.indexOf("", 111 + 75), streamName, streamingStore, recordingStore, streams, nextVersion);
	}
}
