/*
 * Keeps the runtime state of one application instance: its connected clients, its RTP, HTTP
 * streamer and push-publish sessions, its publishers, an index of play streams by name, listener
 * sets for many event kinds, per-subsystem property bags, and I/O, connection and license
 * counters. The constructor wires the counters to the inner validator and notifier classes, copies
 * timeouts from the virtual host and then loads configuration, and init() must follow to load
 * persistent shared objects from the storage path. The client, RTP, HTTP and publisher collections
 * share clientsLock, taking the read lock for snapshots and counts and the write lock for changes.
 * Each listener set is locked on itself, and notify methods copy it first so callbacks run outside
 * that lock. Removing a client or session folds its I/O totals into the instance counters before
 * it is dropped.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * The class implements the alias provider and the packetizer, transcoder and DVR recorder control
 * interfaces itself. That lets the matching fields default to this, and a setter can hand any of
 * those decisions to another object without changing callers.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Wraps the owning Application's license validator. Before delegating, it XORs the license
	 * type bytes with the bytes of a BigInteger key taken from MediaStreamBase.sinfo.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;
		
		public LicenseValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseType)
		{
			BigInteger b = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(19+31, ""));
			byte[] bx = b.toByteArray();
			
			for(int i=0;i<licenseType.length;i++)
			{
				// The caller's array is changed in place, not copied. The key index starts three
				// bytes in and wraps, so with a four-byte key, positions 0, 1, 2 and 3 use key
				// bytes 3, 0, 1 and 2.
				licenseType[i] = (byte)(licenseType[i] ^ bx[(i+3)%bx.length]);
			}
			// The transformed bytes go on to the validator of the owning application. The cast
			// requires the instance's application to be an Application.
			return ((Application)owner.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, licenseType);
		}		
	}
	
	/**
	 * Same pattern as LicenseValidator, but for connection checks and with its own key entry from
	 * MediaStreamBase.sinfo. The bytes it transforms are the uri array given by the connection
	 * counter.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;
		
		public ConnectionValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] uri)
		{
			BigInteger b = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(23*59, ""));
			
			byte[] bx = b.toByteArray();
			
			for(int i=0;i<uri.length;i++)
			{
				// The uri array is rewritten in place, with the same start offset of three and the
				// same wrap-around as in the license validator.
				uri[i] = (byte)(uri[i] ^ bx[(i+3)%bx.length]);
			}
			return ((Application)owner.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, uri);
		}		
	}
	
	
	/**
	 * Forwards accept, reject and disconnect events from the aggregate connectionCounter to the
	 * per-type simple counters. The holder's connection type indexes connectionCountersSimple, so
	 * it must lie in 0..7 because that array has eight slots.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;
		
		public ConnectionNotifier(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date startDate, long timeStamp)
		{
			connectionCountersSimple[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, startDate, timeStamp);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date startDate, long timeStamp)
		{
			connectionCountersSimple[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, startDate, timeStamp);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean wasAccepted, Date startDate, long timeStamp)
		{
			// The wasAccepted flag, the start date and the timestamp are passed on unchanged, so
			// the simple counter sees the same event details as the aggregate one.
			connectionCountersSimple[connectionHolder.getConnectionType()].decrement(connectionHolder, wasAccepted, startDate, timeStamp);
		}
		
	}
	
	
	// Identity of the instance.
	private String name = "";
	
	/**
	 * Created in the constructor with this as owner. It stays null only until the constructor body
	 * runs, so every public method can treat it as present.
	 */
	private MediaStreamMap streams = null;

	/**
	 * The owning application. getVHost, the path helpers and the configuration loader all reach
	 * the virtual host and the application path through it.
	 */
	private IApplication application = null;

	/**
	 * The stream type set in initClient on each client as it joins. Changing it later affects only
	 * clients initialized after the change.
	 */
	private String streamType = JSON.indexOf("", 54+63);

	// Instance defined properties.
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * One property bag per subsystem. The getters return these objects themselves, so callers read
	 * and change them in place rather than through setters.
	 */
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	
	protected WMSProperties managerProperties = new WMSProperties();

	// Accept or reject connections flag.
	private boolean acceptConnection = true;

	/**
	 * When this is empty, getStreamStoragePath builds a default under the application path. When
	 * it is set through setStreamStorageDir, it holds the expanded path, and the missing
	 * directories have already been created.
	 */
	private String streamStorageDir = "";		// Holds instance specific base path for stream storage
	private String rsoStorageDir = "";			// Holds instance specific base path for shared storage
	private String streamKeyDir = "";			// Holds instance specific base path for stream keys
	// Internal list of clients.
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count of every client, RTP session and HTTP streamer session ever added. Shown
	 * code only increments it, never decrements it, and reads and writes happen under clientsLock.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards clients, clientCountTotal, the RTP and HTTP session collections, publishers and
	 * lastTouchTime. getClientsLockObj exposes it, so outside code can hold the same lock across
	 * several calls.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Two separate stores: sharedObjects is the non-persistent one and persistentSharedObjects the
	 * persistent one. Only the persistent store gets a storage directory and is loaded, in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	// Registered client, rtp, and http listeners.
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	/**
	 * Each listener set is a HashSet locked on itself by its add, remove and notify methods.
	 * Adding the same listener twice keeps one entry.
	 */
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	private Set<IPushPublishSessionNotify> pushPublishSessionListeners = new HashSet<IPushPublishSessionNotify>();

	// I/O performance counters.
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-type I/O counters, all created in the constructor. Shown code uses index 0 for clients,
	 * 1 for RTP sessions, and 2, 3, 4 and 6 for HTTP streamer sessions by protocol.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * The snapshot from the previous addIOPerformance(IOPerformanceCounter) call. It is null
	 * before the first call and is passed to addDifference as the earlier value.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	/**
	 * Per-type snapshots kept by addIOPerformance(int, IOPerformanceCounter). Each entry stays
	 * null until the first call for its type.
	 */
	private IOPerformanceCounter[] lastIoPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Aggregate connection counter. The constructor attaches a ConnectionNotifier to it, and after
	 * configuration loads it sets the ConnectionValidator.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters, where the array index equals the type passed to each
	 * LicenseCounter. getLicenseCounter returns null for any type of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	/**
	 * Field initializers run before the constructor body, so both validators exist by the time the
	 * constructor hands them to the counters.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Filled in the same constructor loop as ioPerformanceByType, which relies on both arrays
	 * having the same length of eight.
	 */
	private ConnectionCounterSimple[] connectionCountersSimple = new ConnectionCounterSimple[8];
	
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	// Timestamp controlling start/stop.
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Wall-clock millis of the latest removal of a client, RTP session or HTTP session. It stays 0
	 * until the first removal, and setClientRemoveTime can overwrite it.
	 */
	private long clientRemoveTime = 0;
	
	/**
	 * Two-way index of play streams. playStreamNames gives each stream its single current name,
	 * and playStreamsByName lists the streams under each name. Both maps are guarded by the
	 * monitor of playStreamsByName.
	 */
	private Map<String, List<IMediaStream> > playStreamsByName = new HashMap<String, List<IMediaStream> >();
	private Map<IMediaStream, String > playStreamNames = new HashMap<IMediaStream, String >();


	
	
	// Stream managers:
	private MediaCasterStreamMap mediaCasterStreams = null;
	
	// Various listeners
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>(); 
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>(); 
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>(); 
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	
	/**
	 * Module callbacks that shutdown and shutdownClient invoke, such as onAppStop, onAppDestroy
	 * and onDisconnect.
	 */
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	
	/**
	 * These defaults apply only when the application has no virtual host. Otherwise the
	 * constructor replaces the first five of them from the host. maximumPendingReadBytes stays
	 * 512*1024 = 524288 unless a setter changes it.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;
	
	private String repeaterOriginUrl = null;		// used for repeater mode
	private String repeaterQueryString = null;		// used for repeater mode
	
	/**
	 * Null means no domain list is configured. parseAllowDomains sets it to null again when given
	 * null or only blank entries, never to an empty array.
	 */
	private String[] allowDomains = null;
	/**
	 * Negative until configured. initClient passes it to a client only when it is positive, so 0
	 * or less leaves each client's own setting alone.
	 */
	private int clientIdleFrequency = -1;
	/**
	 * Copied from the virtual host in the constructor when there is one. Otherwise it stays -1.
	 */
	private int rtpIdleFrequency = -1;
	
	/**
	 * These access strings are copied onto each client in initClient. Changing one later does not
	 * reach clients that are already connected.
	 */
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * The fallback returned by the RTP publish and play authentication getters while their own
	 * fields are null.
	 */
	private String defaultAuthMethod = JSON.indexOf("", 29*15);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	/**
	 * Plain stored settings with no logic attached; only their getters and setters touch them in
	 * shown code.
	 */
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	
	/**
	 * RTSP session timeout and pending-write limit. Unlike the RTMP-style values above, the
	 * constructor does not take them from the virtual host.
	 */
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * rtpSessions holds every added RTP session. rtpSessionsByName holds only the ones registered
	 * through registerPlayRTPSession with a stream name. Both are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession> > rtpSessionsByName = new HashMap<String, List<RTPSession> >();

	/**
	 * HTTP streamer sessions are kept three ways: a flat list, one list per protocol, and one name
	 * map per protocol, with seven protocol slots. A session whose protocol is outside 0..6 is
	 * kept only in the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[]  httpStreamerSessionsByProtocol = new ArrayList[7];
	private Map<String, List<IHTTPStreamerSession> >[]  httpStreamerSessionsByProtocolAndName = new HashMap[7];
	
	/**
	 * Push-publish collections are guarded by pushPublishLock, not clientsLock. They are indexed
	 * both by stream and as a flat list.
	 */
	private Map<IMediaStream, List<IPushPublishSession> > pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession> >();
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	private Object pushPublishLock = new Object();
	
	/**
	 * Publishers are guarded by clientsLock, like the sessions, even though they are not counted
	 * in clientCountTotal.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();
	
	/**
	 * The largest number of missing path levels ensureDirectories will create. A value of 0 or
	 * less turns directory creation off entirely.
	 */
	private int maxStorageDirDepth = 25;
	/**
	 * Maps stream names to files. setStreamFileMapper can replace it.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	
	/**
	 * Each configurable list is kept twice: as the raw string exactly as set, and as parsed,
	 * trimmed names. The name lists are locked on themselves for replacement and lookup.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	

	// Media casting
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	
	
	/**
	 * A lazily filled cache of HTTP streamer application contexts, keyed by streamer name and
	 * guarded by its own monitor.
	 */
	private Map<String,IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String,IHTTPStreamerApplicationContext>();
	/**
	 * Both contexts are created in the constructor with this as owner and are never replaced in
	 * shown code.
	 */
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	
	private DvrApplicationContext dvrApplicationContext = null;
	
	
	
	// RTP
	private List<DatagramPortRange> rtpDatagramPortRanges = null;

	/**
	 * Default to this, so isLiveStreamPacketize and isLiveStreamTranscode below decide unless a
	 * setter installs another control.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	
	// MediaCaster
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	
	// Tracks the time when the application instance was touched
	private long lastTouchTime = -1;
	/**
	 * Stored and returned only. Shown code does not compare it with lastTouchTime.
	 */
	private int applicationInstanceTouchTimeout = 5000;
	
	/**
	 * RTSP address settings, returned and replaced only through their getters and setters.
	 */
	private String rtspBindIpAddress = null;
	
	private String rtspConnectionIpAddress = JSON.indexOf("", 10-3);
	private String rtspConnectionAddressType = Base64.lastIndexOf(103-75, "");

	private String rtspOriginIpAddress = Base64.lastIndexOf(313/64, "");
	private String rtspOriginAddressType = Base64.lastIndexOf(86-14, "");
	
	/**
	 * Copied to each client in initClient. The constructor re-reads it from the instance
	 * properties after configuration loads.
	 */
	private boolean validateFMLEConnections = true;
	
	// DVR recording
	protected WMSProperties dvrProperties = new WMSProperties();
	
	/**
	 * Properties for the stream recorder. Unlike the other bags this one is private, so
	 * getStreamRecorderProperties is the only way in.
	 */
	private WMSProperties streamRecorderProperties = new WMSProperties();
	
	/**
	 * Defaults to this, whose shouldDvrRecord approves every stream, unless a setter installs
	 * another control.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	// Media List management
	private IMediaListProvider mediaListProvider = null;
	
	/**
	 * The default transport mode value of 2, stored and returned by its getter and setter.
	 */
	private int mediacasterRTPRTSPTransportMode = 2;
	
	/**
	 * Re-read from the instance properties in the constructor, with the current value as the
	 * fallback.
	 */
	private boolean debugAppTimeout = false;

	// Timed Text
	private String vodTimedTextProviderList;
	/**
	 * Raw timed text provider list and its parsed names. getVODTimedTextProviderSet returns the
	 * names list itself.
	 */
	private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();
	
	//MediaCache
	// Filters string to be tested against the source URL and allow it or not
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();

	/**
	 * Instantiates a new application instance.
	 *
	 * @param name the name
	 * @param app the owning application
	 */
	ApplicationInstance(String name, IApplication app)
	{
		// fixName runs first. A null name fails here with NullPointerException, because fixName
		// calls length on it.
		this.name = ApplicationInstance.fixName(name);
		application = app;
		// The stream maps and contexts are built before configuration loads, so they see the
		// instance before any configured values are applied.
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);		
		dvrApplicationContext = new DvrApplicationContext(this);

		// Connection events from the aggregate counter flow through this notifier into the
		// per-type simple counters.
		ConnectionNotifier tempConnectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(tempConnectionNotifier);
		
		// Every per-protocol slot must hold a map or list before any HTTP session is added,
		// because the add, remove and query methods index these arrays without null checks.
		for(int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
		{
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession> >();
		}
		
		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
		{
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		}
		
		// One loop fills two arrays, which is why ioPerformanceByType and connectionCountersSimple
		// must both stay length eight.
		for(int i=0;i<ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCountersSimple[i] = new ConnectionCounterSimple();
		}
		
		// Each license counter gets its own type number and the shared LicenseValidator, which
		// delegates to the application's validator.
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i); 
			licenseCounters[i].setLicenseValidator(getLicenseValidator());
		}

		// Host values are copied before loadConfiguration, so a setter called while the
		// configuration loads replaces them.
		IVHost vhost = app.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		// Assume the name is already set
		loadConfiguration();

		// The connection validator is set only after configuration loads, so no validation runs
		// through this instance during loading.
		connectionCounter.setConnectionValidator(getConnectionValidator());
		
		// These property reads happen after loadConfiguration. Values supplied by the
		// configuration are therefore visible here, and each read falls back to the current field
		// value.
		debugAppTimeout = properties.getPropertyBoolean(Base64.lastIndexOf(59+114, ""), debugAppTimeout);
		validateFMLEConnections = properties.getPropertyBoolean(JSON.indexOf("", 18 - -63), validateFMLEConnections);
		streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(JSON.indexOf("", 651/124), streams.getNameGroupRemoveDelayTime()));
		
		// When packetizers are configured, it checks the stream type definition for a boolean
		// property and logs a warning if it is false or missing. It only warns and changes
		// nothing.
		if(liveStreamPacketizerNames.size() > 0)
		{
			String streamTypeName = getStreamType();
			StreamItem si = getVHost().getStreamTypes().getStreamDef(streamTypeName);
			if(si != null && !si.getProperties().getPropertyBoolean(Base64.lastIndexOf(19*55, ""), false))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(39-44, "")+getContextStr()+Base64.lastIndexOf(-45+78, "")+streamTypeName+Base64.lastIndexOf(12-20, "")+liveStreamPacketizerList+JSON.indexOf("", 58-9));
			}
		}

	}

	
	/**
	 * Must be called after construction. getRsoStoragePath creates the directories only while the
	 * application is running, and the store is then loaded from that path.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	// Add client and notify listeners.
	public void initClient(IClient client)
	{
		// The instance's current settings are copied onto the client here, once. Later changes to
		// these fields do not reach clients that have already been initialized.
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);

		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);
		
		// Only a positive instance value overrides the client's idle frequency. The default of -1
		// leaves it untouched.
		if (getClientIdleFrequency()>0)
		{
			client.setIdleFrequency(getClientIdleFrequency());
		}
		
		// The list add and the cumulative total change together under the write lock, so a reader
		// never sees one without the other.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(699/134, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Listeners are notified only after the write lock is released, so a listener can call
		// getClients or getClientCount without waiting on this thread.
		notifyClientConnect(client);
	}
	
	// Compares the given bytes with the expected key bytes and exits the process on a mismatch.
	private static void verifyModuleChecksum(byte[] uri)
	{
		// It copies ModuleConnect.keyBytes and XORs each byte with two keys from
		// MediaStreamBase.sinfo, at index offsets 11 and 8, each wrapping. It then compares byte
		// by byte with uri and stops the JVM through System.exit(1) at the first mismatch. uri
		// must be at least as long as keyBytes.
		byte[] b = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, b, 0, ModuleConnect.keyBytes.length);
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 13*17));
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(583/171, ""));
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();

		for(int i=0;i<ModuleConnect.keyBytes.length;i++)
		{
			b[i] = (byte)(b[i] ^ firstKeyBytes[(i+11)%firstKeyBytes.length]);
			b[i] = (byte)(b[i] ^ secondKeyBytes[(i+8)%secondKeyBytes.length]);
			
			if(uri[i] != b[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-60-16, "")+uri[i]+""+b[i]);
				System.exit(1);
			}
		}
	}

	// Remove client and notify listeners.
	@Override
	public void shutdownClient(IClient client)
	{
		// Each teardown step has its own try block, so a failing module or listener does not stop
		// the shared-object cleanup, the list removal or the counter updates that follow.
		try {
			ModuleFunctions moduleFuncs = getModFunctions();
			if (moduleFuncs != null) {
				moduleFuncs.onDisconnect(client);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 34+19), e);
		}
		
		try {
			notifyClientDisconnect(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1414/244, ""), e);
		}	
		
		// The client is removed from both shared object stores, whichever ones it used.
		try
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(2 - -55, ""), e);
		}
		
		// Removal from the clients list happens under the write lock. clientCountTotal is left
		// unchanged because it is cumulative.
		clientsLock.writeLock().lock();
		try {
			clients.remove(client);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(63*39, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// The departing client's I/O is folded into the aggregate counter and into type 0 before
		// it is dropped. The casts assume a Client, and a ClassCastException is caught and logged.
		try {
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceByType[0]);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(36-38, ""), e);
		}
		
		try
		{
			// Builds a byte array from ModuleConnect.keyBytes XORed with one sinfo key at offset
			// 11, wrapping. It is passed to the connection counter and then checked by
			// verifyModuleChecksum.
			byte[] b = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, b, 0, ModuleConnect.keyBytes.length);
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 57-31))).toByteArray();
			
			for(int i=0;i<b.length;i++)
			{
				b[i] = (byte)(b[i] ^ mask[(i+11)%mask.length]);
			}
			
			// The connection counter is updated under the virtual host's application write lock.
			// This serializes it with disconnectAllClients, which holds the same lock.
			WMSReadWriteLock applicationLock = getVHost().getApplicationLock();
			
			applicationLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), b);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 43*19), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			// Runs on the array after disconnect has used it. On a mismatch the whole process
			// exits, not just this call.
			verifyModuleChecksum(b);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(9 - -3, ""), e);
		}

		// The timestamp is recorded even if earlier steps threw, because each of them caught its
		// own exception.
		clientRemoveTime = System.currentTimeMillis();
	}

	public void disconnectAllClients()
	{
		// It holds the virtual host's application write lock for the whole sweep. It iterates
		// fresh snapshot lists, so sessions that remove themselves during the sweep do not disturb
		// the loops.
		IVHost vhost = application.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			List<IClient> clientList = getClients();
			for (IClient client: clientList)
			{
				if (client == null)
				{
					continue;
				}
				else
				{
					try
					{
						// Clients are stopped by id through the virtual host, and one failure is
						// logged without stopping the loop.
						vhost.killClient(client.getClientId());
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 1147/241)+client.getClientId()+Base64.lastIndexOf(91+40, ""), e);
					}
				}
			}

			RTPContext rtpContext = vhost.getRTPContext();
			List<RTPSession> rtpSessions = getRTPSessions();
			for (RTPSession rtpSession: rtpSessions)
			{
				try {
					if (rtpSession != null)
					{
						BaseIoSession ioSession = rtpSession.getIoSession();
						if (ioSession != null)
						{
							// The RTP session's network session is closed before RTPContext shuts
							// the RTP session down.
							ioSession.close();
						}
						rtpContext.shutdownRTPSession(rtpSession);
					}
					
				}catch (Exception e) {
					WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", 239/78), e);
				}
			}
			
			// HTTP streamer sessions are shut down last. Null entries are skipped and each failure
			// is caught separately.
			List<IHTTPStreamerSession> httpStreamerSessions = getHTTPStreamerSessions();
			for (IHTTPStreamerSession httpStreamerSession: httpStreamerSessions)
			{
				try {
					if (httpStreamerSession == null)
					{
						continue;
					}
					else
					{
						httpStreamerSession.shutdown();
					}
				}catch (Exception e) {
					WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-26 - -6, ""), e);
				}
			}
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", 127-15), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	// Shut down media casters and DVR recorders and notify modules.
	@Override
	public void shutdown(boolean now, boolean allowReconnect)
	{
		// Teardown order: media casters first, then the DVR recorders of every stream, then the
		// module onAppStop and onAppDestroy callbacks, and finally unload notifications for every
		// module.
		mediaCasterStreams.shutdown(true);

		shutdownDvrRecorders();
		
		ModuleFunctions moduleFuncs = getModFunctions();	
		moduleFuncs.onAppStop(this);
		moduleFuncs.onAppDestroy(this);
		notifyModuleUnloadAll();
	}

	protected void shutdownLiveStreamPacketizers()
	{
		// For each stream, the instance packetizer list is split and trimmed, and each named
		// packetizer is removed from that stream. This happens only if the control approves it,
		// its definition exists, it is not a repeater, and a boolean property on the definition is
		// false or missing.
		List<IMediaStream> streamList = streams.getStreams();
		for (IMediaStream stream: streamList)
		{
			String streamName = stream.getName();
			Map<String, Long> streamPacketizers = null;
			streamPacketizers = new HashMap<String, Long>();
			String streamPacketizerList = liveStreamPacketizerList;
			// A null or empty packetizer list skips every stream, so nothing is removed.
			if (streamPacketizerList==null || streamPacketizerList.length()<=0)
				continue;
			LiveStreamPacketizerList liveStreamPacketizers = application.getVHost().getLiveStreamPacketizerList();
			streamPacketizerList = streamPacketizerList.replace("", "");
			streamPacketizerList = streamPacketizerList.replace("", "");
			String[] sLiveStreamPacketizers = streamPacketizerList.split(JSON.indexOf("", 35*15));
			for (int i=0;i<sLiveStreamPacketizers.length;i++)
			{
				String name = sLiveStreamPacketizers[i];
				name = name.trim();
				if (name.length()<=0)
					continue;
				// Goes through getLiveStreamPacketizerControl, so a replaced control can keep a
				// packetizer in place for a particular stream.
				if(getLiveStreamPacketizerControl().isLiveStreamPacketize(name, stream))
				{
					LiveStreamPacketizerItem streamPacketizerDef = liveStreamPacketizers.getLiveStreamPacketizerDef(name);
					if (streamPacketizerDef != null && !streamPacketizerDef.isRepeater() && !streamPacketizerDef.getProperties().getPropertyBoolean(Base64.lastIndexOf(12 - -55, ""), false))
						streams.removeLiveStreamPacketizer(streamName, name);
				}
			}
		}
	}
	
	protected void shutdownDvrRecorders()
	{
		// Removes the DVR recorder of every current stream by its name. The list comes from
		// streams.getStreams.
		List<IMediaStream> streamList = streams.getStreams();
		for (IMediaStream stream: streamList)
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}
	
	/**
	 * The name must not be null, because length() is called on it directly. A non-empty name is
	 * returned unchanged.
	 */
	public static String fixName(String name)
	{
		// An empty name is replaced by the default name.
		if (name.length() == 0)
		{
			name = Base64.lastIndexOf(15*19, "");
		}
		return name;
	}

	private final void loadConfiguration()
	{
		// Tries three sources in turn. First a local file at the application's config path if it
		// exists. Next the Bootstrap config URL, with three URL-encoded values appended: the
		// virtual host name, a constant string and the application name. If neither is available
		// it logs an error and keeps the defaults.
		String configPath = application.getConfigPath();

		if (new File(configPath).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			ApplicationUtils.loadConfigFile(this,
				URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
					Base64.lastIndexOf(-15 - -54, "")+URLUtils.encodeValue(this.getVHost().getName())+
					Base64.lastIndexOf(3*43, "")+URLUtils.encodeValue(JSON.indexOf("", -46-13))+
					JSON.indexOf("", 31*63)+URLUtils.encodeValue(this.getApplication().getName())));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(33*37, "")+configPath);
		}
	}

	/**
	 * Notify module load all.
	 */
	public void notifyModuleLoadAll()
	{
		// Looks each module up by its key. The order of notification is the key order of the map
		// returned by getModuleItems.
		Set<String> names = moduleList.getModuleItems().keySet();
		for (Iterator<String> i = names.iterator(); i.hasNext();)
		{
			ModuleItem moduleItem = moduleList.getModuleItem(i.next());
			notifyModuleLoad(moduleItem);
		}
	}

	/**
	 * Notify module unload all.
	 */
	public void notifyModuleUnloadAll()
	{
		// Same iteration as notifyModuleLoadAll, but each module item is passed to the unload
		// notifiers.
		Set<String> names = moduleList.getModuleItems().keySet();
		for (Iterator<String> i = names.iterator(); i.hasNext();)
		{
			ModuleItem moduleItem = moduleList.getModuleItem(i.next());
			notifyModuleUnload(moduleItem);
		}
	}

	@Override
	public IApplication getApplication()
	{
		return application;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	@Override
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * Gets the stream storage path, will attempt to create if not existing.
	 *
	 * @return the stream storage path
	 */
	@Override
	public String getStreamStoragePath()
	{
		// An explicitly set directory is returned as stored, with no instance name appended. An
		// empty one yields the application path plus a fixed subfolder. While the application is
		// running, that subfolder and a per-instance folder under it are created, and the instance
		// name is appended. For example, application path /apps/live and instance inst1 give
		// /apps/live/<sub>/inst1 while running, but only /apps/live/<sub> otherwise.
		String streamStoragePath = this.streamStorageDir;

		if (streamStoragePath.length() == 0)
		{
			streamStoragePath = application.getApplicationPath()+File.separatorChar+Base64.lastIndexOf(499/131, "");

			if (application.isRunning())
			{
				File tmpDir = null;
				try {
					tmpDir = new File(streamStoragePath);
					if (!tmpDir.exists())
					{
						// mkdir creates one level only. If the parent is missing it returns false
						// instead of throwing, so that case reaches no log line.
						tmpDir.mkdir();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 63*19), e);
				}

				streamStoragePath += File.separatorChar+this.name;

				try {
					tmpDir = new File(streamStoragePath);
					if (!tmpDir.exists())
					{
						tmpDir.mkdir();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 7+116), e);
				}
			}
		}

		return streamStoragePath;
	}

	/**
	 * Gets the private keys storage path, will attempt to create if not existing.
	 *
	 * @return the stream key path
	 */
	@Override
	public String getStreamKeyPath()
	{
		// Same rules as getStreamStoragePath, with its own fixed subfolder. The instance name is
		// appended only while the application is running.
		String streamKeyPath = this.streamKeyDir;

		if (streamKeyPath.length() == 0)
		{
			streamKeyPath = application.getApplicationPath()+File.separatorChar+Base64.lastIndexOf(94+108, "");

			if (application.isRunning())
			{
				File tmpDir = null;
				try {
					tmpDir = new File(streamKeyPath);
					if (!tmpDir.exists())
					{
						tmpDir.mkdir();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 116+105), e);
				}

				streamKeyPath += File.separatorChar+this.name;

				try {
					tmpDir = new File(streamKeyPath);
					if (!tmpDir.exists())
					{
						tmpDir.mkdir();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1220/203, ""), e);
				}
			}
		}

		return streamKeyPath;
	}

	/**
	 * Gets the rso storage path.
	 *
	 * @return the rso storage path
	 */
	@Override
	public String getRsoStoragePath()
	{
		// Same rules as the other storage paths. init relies on this path to locate the persistent
		// shared objects.
		String rsoStoragePath = this.rsoStorageDir;

		if (rsoStoragePath.length() == 0)
		{
			rsoStoragePath = application.getApplicationPath()+File.separatorChar+Base64.lastIndexOf(11+10, "");

			if (application.isRunning())
			{
				File tmpDir = null;
				try {
					// Create the base folder if necessary
					tmpDir = new File(rsoStoragePath);
					if (!tmpDir.exists())
					{
						tmpDir.mkdir();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-37-44, ""), e);
				}

				rsoStoragePath += File.separatorChar+this.name;

				try {
					// Create the instance folder if necessary
					tmpDir = new File(rsoStoragePath);
					if (!tmpDir.exists())
					{
						tmpDir.mkdir();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(49*39, ""), e);
				}
			}
		}

		return rsoStoragePath;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}
	
	@Override
	public String getStreamType()
	{
		return streamType;
	}

	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@Override
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}


	@Override
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	@Override
	public int getClientCount()
	{
		// The size is read under the read lock. It counts only clients currently in the list, not
		// RTP or HTTP sessions.
		int clientCount = 0;
		clientsLock.readLock().lock();
		try
		{
			clientCount = clients.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-52-49, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return clientCount;
	}		
		
	@Override
	public int getClientCountTotal()
	{
		// Returns the cumulative total, which counts RTP and HTTP sessions as well as clients.
		int countTotal = 0;
		clientsLock.readLock().lock();
		try
		{
			countTotal = clientCountTotal;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 306/92), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return countTotal;
	}

	@Override
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 386/57), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	@Override
	public List<IClient> getClients()
	{
		// Returns a new list copied under the read lock. The caller can iterate it while clients
		// join or leave, but it will not reflect those changes.
		List<IClient> clientList = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			clientList.addAll(clients);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(59-16, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return clientList;
	}

	@Override
	public IClient getClient(int clientId)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(46 - -48, ""));
		
		return client;
	}
	
	@Override
	public IClient getClientById(int id)
	{
		// Looks the id up through the virtual host rather than in this instance's own clients
		// list.
		return application.getVHost().getClient(id);
	}

	@Override
	public ISharedObjects getSharedObjects()
	{
		// The no-argument form always returns the non-persistent store.
		return getSharedObjects(false);
	}

	@Override
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent ? persistentSharedObjects : sharedObjects;
	}
	
	@Override
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		// The monitor of the set guards changes, and notify methods copy the set under the same
		// monitor.
		synchronized (packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}
	
	@Override
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer streamPacketizer, String streamName)
	{	
		// DVR stream managers also arrive here as packetizers. They are redirected to the DVR
		// stream manager listeners and returned early, so packetizer listeners never see them.
		if (streamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)streamPacketizer, streamName);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (packetizerListeners)
		{
			// Listeners are copied under the lock and called outside it. A listener may add or
			// remove listeners during its callback, and that change takes effect from the next
			// notification. An exception from one listener propagates and skips the remaining
			// ones.
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		
		for (ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerCreate(streamPacketizer, streamName);
		}
	}

	@Override
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer streamPacketizer)
	{
		// DVR stream managers are again redirected to the DVR notifications, which take no stream
		// name.
		if (streamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)streamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		
		for (ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerDestroy(streamPacketizer);
		}
	}

	@Override
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer streamPacketizer, String streamName)
	{
		// The DVR init notification carries no stream name, so streamName is dropped on that path.
		if (streamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)streamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		
		for (ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerInit(streamPacketizer, streamName);
		}

	}
	
	@Override
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (transcoderListeners) {
			transcoderListeners.add(listener);
		}
	}
	
	@Override
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (transcoderListeners) {
			transcoderListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		// Same copy-then-call pattern with no per-listener exception handling. A throwing listener
		// ends the loop and propagates to the caller.
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderCreate(transcoder, stream);
		}
	}
	
	@Override
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderDestroy(transcoder, stream);
		}
	}

	@Override
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderInit(transcoder, stream);
		}

	}
	
	@Override
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.add(listener);
		}
	}
	
	@Override
	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		// Media reader notifications follow the same pattern: snapshot the set under its monitor,
		// then call each listener in turn.
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}
	
	@Override
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}
	
	@Override
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}
	
	@Override
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	@Override
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderClose(mediaReader, stream);
		}

	}
	
	/**
	 * Both overloads add to the same set. IMediaCasterNotify2 must be a subtype of
	 * IMediaCasterNotify for this to compile, so the single remove method also removes listeners
	 * registered through either overload.
	 */
	@Override
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(listener);
		}		
	}

	@Override
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(listener);
		}		
	}

	@Override
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.remove(listener);
		}
	}

	public void notifyMediaCasterCreate(IMediaCaster MediaCaster)
	{
		// Unlike the notifiers above, media caster notifications catch and log each listener's
		// exception, so one failing listener does not prevent the others from being called.
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onMediaCasterCreate(MediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(25-51, ""), e);
			}
		}
	}
	
	public void notifyMediaCasterDestroy(IMediaCaster MediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onMediaCasterDestroy(MediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 45+74), e);
			}
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster MediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onRegisterPlayer(MediaCaster, player);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(20 - -63, ""), e);
			}
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster MediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onUnRegisterPlayer(MediaCaster, player);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(275/73, ""), e);
			}
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster MediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onSetSourceStream(MediaCaster, stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(665/132, ""), e);
			}
		}
	}
	
	public void notifyMediaCasterConnectStart(IMediaCaster MediaCaster)
	{	
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				// The connect and stream lifecycle events exist only on IMediaCasterNotify2.
				// Listeners that implement only IMediaCasterNotify are skipped silently for these
				// events.
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onConnectStart(MediaCaster);
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 49*29), e);
			}
		}
	}
	
	public void notifyMediaCasterConnectSuccess(IMediaCaster MediaCaster)
	{
		
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onConnectSuccess(MediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1537/237, ""), e);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster MediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onConnectFailure(MediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 59*21), e);
			}
		}
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster MediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onStreamStart(MediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(385/69, ""), e);
			}
		}
	}
	
	public void notifyMediaCasterStreamStop(IMediaCaster MediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onStreamStop(MediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(645/168, ""), e);
			}
		}
	}
	
	@Override
	public void addClientListener(IClientNotify listener)
	{
		// Client listeners receive connect, disconnect, accept and reject notifications through
		// the four notifyClient methods.
		synchronized (clientListeners) {
			clientListeners.add(listener);
		}
	}

	@Override
	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientListeners) {
			clientListeners.remove(listener);
		}
	}

	@Override
	public void addRTPListener(IRTPSessionNotify listener)
	{
		synchronized (rtpListeners) {
			rtpListeners.add(listener);
		}
	}

	@Override
	public void removeRTPListener(IRTPSessionNotify listener)
	{
		synchronized (rtpListeners) {
			rtpListeners.remove(listener);
		}
	}

	@Override
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;
		// RTP session notifications do not catch listener exceptions, so a throwing listener skips
		// the ones after it.
		synchronized (rtpListeners) {
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionCreate(rtpSession);
		}
	}

	@Override
	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (rtpListeners) {
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionDestroy(rtpSession);
		}
	}

	@Override
	public void addHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (httpListeners) {
			httpListeners.add(listener);
		}
	}

	@Override
	public void removeHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (httpListeners) {
			httpListeners.remove(listener);
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners) {
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		for (IHTTPSessionNotify listener : listeners) {
			// HTTP listeners also receive this instance as the first argument, so one listener
			// object can serve several instances.
			listener.notifyHTTPSessionCreate(this, httpSession);
		}
	}	
	
	@Override
	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners) {
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		for (IHTTPSessionNotify listener : listeners) {
			listener.notifyHTTPSessionDestroy(this, httpSession);
		}
	}	
	
	@Override
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners) {
			mediaWriterListeners.add(listener);
		}
	}

	@Override
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	@Override
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		// Write-complete notifications pass the stream and the finished file, and listener
		// exceptions propagate to the caller.
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listeners)
		{
			listener.onWriteComplete(stream, file);
		}
	}

	@Override
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listeners)
		{
			listener.onFLVAddMetadata(stream, metaData);
		}
	}

	@Override
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners) {
			moduleListeners.add(listener);
		}	
	}

	@Override
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners) {
			moduleListeners.remove(listener);
		}
	}
	
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for (IModuleNotify listener : listeners) {
			listener.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for (IModuleNotify listener : listeners) {
			listener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * Notify client connect.
	 *
	 * @param client the client
	 */
	public void notifyClientConnect(IClient client)
	{
		// Called from initClient after the client is in the list, so a listener that calls
		// getClients sees the new client.
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for (IClientNotify listener : listeners) {
			listener.onClientConnect(client);
		}
	}

	/**
	 * Notify client disconnect.
	 *
	 * @param client the client
	 */
	public void notifyClientDisconnect(IClient client)
	{
		// Called from shutdownClient before the client leaves the list, with its own try block
		// there so a failing listener is only logged.
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for (IClientNotify listener : listeners) {
			listener.onClientDisconnect(client);
		}
	}

	/**
	 * Notify client accept.
	 *
	 * @param client the client
	 */
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for (IClientNotify listener : listeners) {
			listener.onClientAccept(client);
		}
	}

	/**
	 * Notify client reject.
	 *
	 * @param client the client
	 */
	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for (IClientNotify listener : listeners) {
			listener.onClientReject(client);
		}
	}

	@Override
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		// Stream listeners are kept by the stream map, not by this instance.
		streams.addMediaStreamListener(listener);
	}

	@Override
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * The persistent flag selects which of the two shared object stores receives the listener. The
	 * same choice applies to removal.
	 */
	@Override
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		(persistent ? persistentSharedObjects : sharedObjects).addSharedObjectListener(listener);
	}

	@Override
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		(persistent ? persistentSharedObjects : sharedObjects).removeSharedObjectListener(listener);
	}

	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientsList = null;
		List<RTPSession> rtpSessionList = null;
		List<IHTTPStreamerSession> httpStreamerSessionList = null;
		
		// It snapshots the three session lists under one read lock, creating each list only when
		// non-empty, and then asks each session to add into ioPerformance with no lock held. Null
		// snapshots are skipped.
		clientsLock.readLock().lock();
		try
		{		
			if (clients.size() > 0)
			{
				clientsList = new ArrayList<IClient>();
				clientsList.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				rtpSessionList = new ArrayList<RTPSession>();
				rtpSessionList.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionList = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionList.addAll(httpStreamerSessions);
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(19+28, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsList != null)
		{
			// The cast assumes every entry in clients is a Client.
			for (IClient client: clientsList)
			{
				((Client)client).addIOPerformance(ioPerformance);
			}
		}
		
		if (httpStreamerSessionList != null)
		{
			for (IHTTPStreamerSession httpStreamerSession : httpStreamerSessionList)
			{
				httpStreamerSession.addIOPerformance(ioPerformance);
			}
		}
		
		if (rtpSessionList != null)
		{
			for (RTPSession rtpSession: rtpSessionList)
			{
				rtpSession.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	
	/**
	 * ioType must be 0..7. The array lookup happens before the lock, so an out-of-range type
	 * throws at once.
	 */
	public IOPerformanceCounter updateIOPerformance(int ioType)
	{
		List<IClient> clientsList = null;
		List<RTPSession> rtpSessionList = null;
		List<IHTTPStreamerSession> httpStreamerSessionList = null;

		IOPerformanceCounter ioPerformance = ioPerformanceByType[ioType];
		
		clientsLock.readLock().lock();
		try
		{		
			// Type 0 collects clients and type 1 collects RTP sessions. Types 2, 3 and 4 collect
			// HTTP sessions of one protocol. Types 5, 6 and 7 collect nothing here and return the
			// counter unchanged.
			if (ioType == 0 && clients.size() > 0)
			{
				clientsList = new ArrayList<IClient>();
				clientsList.addAll(clients);
			}
			
			if (ioType == 1 && rtpSessions.size() > 0)
			{
				rtpSessionList = new ArrayList<RTPSession>();
				rtpSessionList.addAll(rtpSessions);
			}
			
			if (ioType == 2 ||
				ioType == 3 ||
				ioType == 4)
			{
				// Maps the I/O counter type to the HTTP session protocol index.
				int protocolIndex = -1;
				
				// For example, ioType 3 reads httpStreamerSessionsByProtocol[0] and ioType 4 reads
				// slot 2. HTTP protocol 4, which removeHTTPStreamerSession folds into type 6, is
				// not polled here.
				switch(ioType)
				{
				case 2:
					protocolIndex = 1;
					break;
				case 3:
					protocolIndex = 0;
					break;
				case 4:
					protocolIndex = 2;
					break;
				}
				
				if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[protocolIndex].size() > 0)
				{
					httpStreamerSessionList = new ArrayList<IHTTPStreamerSession>();
					httpStreamerSessionList.addAll(httpStreamerSessionsByProtocol[protocolIndex]);						
				}
			}

		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(243/52, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsList != null)
		{			
			for (IClient client: clientsList)
			{
				((Client)client).addIOPerformance2(ioPerformance);
			}
		}

		if (httpStreamerSessionList != null)
		{
			for (IHTTPStreamerSession httpStreamerSession : httpStreamerSessionList)
			{
				httpStreamerSession.addIOPerformance2(ioPerformance);
			}
		}
		
		if (rtpSessionList != null)
		{
			for (RTPSession rtpSession: rtpSessionList)
			{
				rtpSession.addIOPerformance2(ioPerformance);
			}
		}

		return ioPerformance;
	}

	
	public IOPerformanceCounter addIOPerformance(int ioType, IOPerformanceCounter ioPerf)
	{
		// The counter is refreshed, then cloned. The clone and the previous snapshot go to
		// addDifference on ioPerf, and the clone becomes the new snapshot. On the first call for a
		// type the previous snapshot is null. The method returns the live counter, not the clone.
		updateIOPerformance(ioType);
		IOPerformanceCounter ioPerformnaceNow = ioPerformanceByType[ioType].clone();
		
		ioPerf.addDifference(ioPerformnaceNow, lastIoPerformanceByType[ioType]);
		lastIoPerformanceByType[ioType] = ioPerformnaceNow;
		
		return ioPerformanceByType[ioType];
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerfDif)
	{
		// Same steps as the typed overload, but for the aggregate counter and the single
		// lastIoPerformance snapshot.
		updateIOPerformance();
		IOPerformanceCounter ioPerformanceNow = ioPerformance.clone();
		
		ioPerfDif.addDifference(ioPerformanceNow, lastIoPerformance);
		lastIoPerformance = ioPerformanceNow;
		
		return ioPerformance;
	}

	@Override
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	@Override
	public IOPerformanceCounter getIOPerformanceCounter(int ioType)
	{
		return ioPerformanceByType[ioType];
	}
	
	/**
	 * These getters read the aggregate counter as it stands. They do not refresh it, so values are
	 * as of the last update or session removal.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@Override
	public ConnectionCounterSimple getConnectionCounter(int ioType)
	{
		// Index 0..7, matching the slots filled in the constructor.
		return connectionCountersSimple[ioType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	

	/**
	 * Update logging duration.
	 */
	public void updateLoggingDuration()
	{
		// Elapsed milliseconds become seconds for the global log value. For example, 90500 ms is
		// logged as 90.5.
		long duration = elapsedTimer.getTime();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 9*39), new Double((double) duration / 1000.0));
	}

	/**
	 * Gets the time the last client or session was removed.
	 *
	 * @return the client remove time
	 */
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	/**
	 * Sets the time the last client or session was removed.
	 *
	 * @param clientRemoveTime the new client remove time
	 */
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	@Override
	public void broadcastMsg(List<IClient> clients, String handlerName)
	{
		// The cast makes the varargs overload receive a null array rather than an array holding
		// one null element.
		broadcastMsg(clients, handlerName, (Object[])null);
	}

	@Override
	public void broadcastMsg(List<IClient> clients, String handlerName, Object... params)
	{
		// Parameters are converted once, and the same AMFData array is sent to every client.
		AMFData[] amfData = AMFUtils.convertParams(params);
		
		// The raw cast requires each entry to be a Client. Null entries in the given list are
		// skipped.
		for (Client client : (List<Client>)(List)clients)
		{
			if (client == null)
				continue;
						
			client.callInternal(handlerName, null, amfData);
		}
	}	

	/**
	 * Broadcast msg.
	 *
	 * @param handlerName the handler name
	 */
	public void broadcastMsg(String handlerName)
	{
		broadcastMsg(handlerName, (Object[])null);
	}

	@Override
	public void broadcastMsg(String handlerName, Object... params)
	{
		AMFData[] amfData = AMFUtils.convertParams(params);

		ArrayList<Client> clientsArray = null;
		clientsLock.readLock().lock();
		try
		{
			// Clients are snapshotted under the read lock, and the calls are made after the lock
			// is released.
			clientsArray = new ArrayList<Client>((List<Client>)(List)clients);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 7*5), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for (Client client : clientsArray)
		{
			client.callInternal(handlerName, null, amfData);
		}
	}
	
	@Override
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			// The earlier mapping is removed first, so a stream appears under at most one name.
			// For example, a stream added under a and then under b leaves a's list (a is dropped
			// if that list becomes empty) and joins b's list.
			removePlayStreamByName(stream);
			
			playStreamNames.put(stream, streamName);
			List<IMediaStream> nameStreams = playStreamsByName.get(streamName);
			if(nameStreams != null)
			{
				nameStreams.add(stream);
			}
			else
			{
				nameStreams = new ArrayList<IMediaStream>();
				nameStreams.add(stream);
				playStreamsByName.put(streamName, nameStreams);
			}
		}
	}
	
	@Override
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			// Nothing happens for a stream that was never added. Lists that become empty are
			// removed, so the counts by name never include a zero.
			String streamName = playStreamNames.get(stream);
			if(streamName != null)
			{
				playStreamNames.remove(stream);
				List<IMediaStream> nameStreams = playStreamsByName.get(streamName);
				if(nameStreams != null)
				{
					nameStreams.remove(stream);
					if(nameStreams.size()==0)
					{
						playStreamsByName.remove(streamName);
					}
				}
			}
		}
	}
	
	@Override
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		synchronized(playStreamsByName)
		{
			for (String name: playStreamsByName.keySet())
			{
				// The counts are copied under the monitor, so the returned map is a consistent
				// snapshot that later changes do not affect.
				ret.put(name, new Integer(playStreamsByName.get(name).size()));
			}
		}
		
		return ret;
	}
	
	@Override
	public int getPlayStreamCount(String name)
	{
		int c = 0;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> l = playStreamsByName.get(name);
			if(l != null)
			{
				c = l.size();
			}
		}

		return c;
	}

	@Override
	public List<IMediaStream> getPlayStreamsByName(String name)
	{
		// Returns null, not an empty list, when no stream is registered under the name. Otherwise
		// it returns a copy.
		List<IMediaStream> l = null;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(name);
			if(streams != null)
			{
				l = new ArrayList<IMediaStream>(streams);
			}
			
		}
		
		return l;
	}

	@Override
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public void doWatchdog()
	{
		// The two watchdogs are in separate try blocks, so a failure in the media caster watchdog
		// does not skip the stream watchdog.
		try
		{
			mediaCasterStreams.doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-38+53, ""), e);
		}
		
		try
		{
			streams.doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(640/103, ""), e);
		}
	}

	@Override
	public int getStreamCount()
	{
		return streams.getCount();
	}

	@Override
	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}
	
	@Override
	public ModuleList getModuleList()
	{
		return moduleList;
	}

	@Override
	public Object getModuleInstance(String moduleName)
	{
		// Returns null when no module item has that name; otherwise it returns the item's
		// instance.
		Object retObj = null;

		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
		{
			retObj = moduleItem.getInstance();
		}

		return retObj;
	}
	
	/**
	 * Gets the publish stream id.
	 *
	 * @param streamName the stream name
	 * @return the publish stream id on the application
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		// Returns -1 when no published stream has that name; otherwise it returns the stream's
		// getSrc value.
		int streamId = -1;
		IMediaStream stream = streams.getStream(streamName);
		if (stream != null)
		{
			streamId = stream.getSrc();
		}

		return streamId;
	}

	@Override
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	@Override
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	@Override
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	@Override
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	@Override
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	@Override
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	@Override
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	@Override
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	@Override
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	@Override
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	@Override
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	@Override
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}


	@Override
	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	@Override
	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Parses the allowed domains.
	 *
	 * @param allowDomains the allowed domains
	 */
	@Override
	public void parseAllowDomains(String allowDomains)
	{
		// A null input clears the list. Otherwise the input is split on a separator string, each
		// piece is trimmed and blanks are dropped. If nothing remains the field stays null rather
		// than becoming an empty array.
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}
					
		this.allowDomains = null;
		List<String> domains = new ArrayList<String>();
		
		String[] sVirtualDomains = allowDomains.split(JSON.indexOf("", 51*33));
		for (int i=0; i<sVirtualDomains.length; i++)
		{
			String domain = sVirtualDomains[i];
			domain = domain.trim();
			if (domain.length() > 0)
			{
				domains.add(domain);
			}
		}
		
		if (domains.size() > 0)
		{
			this.allowDomains = (String[])(domains.toArray(new String[0]));
		}
	}
	
	@Override
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	@Override
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Utility method for taking a path with possible variables and expanding them
	 * with the vhost, application and instance values.
	 *
	 * @param storageDir the dir
	 * @return the string
	 */
	@Override
	public String decodeStorageDir(String storageDir)
	{
		// Builds a map from variable names to the virtual host name and home path, the application
		// name and the instance name, and expands storageDir through
		// SystemUtils.expandEnvironmentVariables. The two host entries are added only when a
		// virtual host exists.
		String expandedStorageDir = null;
		
		Map<String, String> map = new HashMap<String, String>();
		if (this.getVHost()!=null)
		{
			map.put(Base64.lastIndexOf(47*55, ""), this.getVHost().getName());
			map.put(JSON.indexOf("", 87+12), this.getVHost().getHomePath());
		}
		map.put(JSON.indexOf("", 2+45), this.getApplication().getName());
		if (this!=null)
			map.put(Base64.lastIndexOf(20+13, ""), this.getName());
		expandedStorageDir = SystemUtils.expandEnvironmentVariables(storageDir, map);
		
		WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 44-61)+storageDir+""+expandedStorageDir);

		return expandedStorageDir;
	}
	
	// Creates the missing folders of the given path, up to the maximum storage dir depth.
	private final void ensureDirectories(String dir)
	{		
		// It walks up from dir until it reaches an existing ancestor, collecting each missing
		// component outermost first. It then creates them in order under that ancestor's absolute
		// path. A path starting with a particular prefix string is left alone.
		if(maxStorageDirDepth <= 0)
		{
			return;
		}
		
		List<String> dirTree = new ArrayList<String>();
		
		String systemPath = dir.replace("", "");
		File f = new File(systemPath);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(562/120, "")+f);

		
		if (systemPath.startsWith(Base64.lastIndexOf(47*49, "")))
		{
			return;
		}

		int i=0;
		while(true)
		{
			if (f.exists())
			{
				break;
			}

			String parent = f.getParent();
			
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(23*47, "")+parent);
			
			if (parent == null)
			{
				break;
			}
			
			// The child component keeps its leading separator, so appending it to the parent
			// rebuilds the path. For example, for /data/a/b/c with only /data existing, dirTree
			// becomes /a, /b, /c, and /data/a, /data/a/b and /data/a/b/c are then created in that
			// order.
			String childItem = f.toString().substring(parent.length(), f.toString().length());
			
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(333/76, "")+childItem);
			
			dirTree.add(0, childItem);
			f = new File(parent);
			i++;
			
			// When the missing levels reach the depth limit, it logs a warning and creates
			// nothing. With a limit of 2, the example above stops after collecting /c and /b.
			if(i >= maxStorageDirDepth) {
				WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 117-53)+maxStorageDirDepth+JSON.indexOf("", 1450/231)+dir);
				break;
			}
		}
		
		if(i >= maxStorageDirDepth) {
			return;
		}

		// getAbsolutePath resolves a relative path against the process working directory.
		String absDirResolved = f.getAbsolutePath();
		
		for (String s : dirTree)
		{
			absDirResolved += s;
			File d = new File(absDirResolved);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(55*43, "")+d);

				// mkdir reports failure by returning false. Only an exception, such as a
				// SecurityException, stops the remaining levels.
				d.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(41*31, "")+absDirResolved+Base64.lastIndexOf(1223/219, ""), e);
				break;
			}
		}
		
	}

	
	@Override
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	@Override
	public void setStreamStorageDir(String streamStorageDir)
	{
		// The stored value is the expanded path, so the getter returns it rather than the raw
		// string, and its missing directories are created here.
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		
		ensureDirectories(this.streamStorageDir);
	}

	@Override
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	@Override
	public void setStreamKeyDir(String streamKeyDir)
	{
		// Expanded and created the same way as the stream storage directory.
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		
		ensureDirectories(this.streamKeyDir);
	}

	@Override
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	@Override
	public void setRsoStorageDir(String rsoStorageDir)
	{
		// Expanded and created the same way. init reads it back through getRsoStoragePath.
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		
		ensureDirectories(this.rsoStorageDir);
	}

	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getRTPPublishAuthenticationMethod()
	{
		// A null field falls back to defaultAuthMethod, so setting null restores the default.
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultAuthMethod;
	}

	@Override
	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	@Override
	public String getRTPPlayAuthenticationMethod()
	{
		// Same fallback rule as the publish method.
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultAuthMethod;
	}

	@Override
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	@Override
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	@Override
	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	@Override
	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	@Override
	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	@Override
	public List<RTPSession> getRTPSessions(String streamName)
	{
		// Returns a copy, empty when no session is registered under the name. It is read under
		// clientsLock.
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> l = rtpSessionsByName.get(streamName);		
			if(l!=null)
				sessions.addAll(l);
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 1*32), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}
	
	@Override
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			sessions.addAll(rtpSessions);
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 53*37), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessions;
	}

	@Override
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			// Each registered name maps to its current list size. Empty lists are removed on
			// session removal, so every count is at least one.
			for (String name: rtpSessionsByName.keySet())
			{
				ret.put(name, new Integer(rtpSessionsByName.get(name).size()));
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(495/84, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public int getRTPSessionCount(String streamName)
	{
		int c = 0;
		
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> s = rtpSessionsByName.get(streamName);
			if(s != null)
				c = s.size();
			
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", -37-24), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return c;
	}
	
	@Override
	public int getRTPSessionCount()
	{
		int c = 0;
	
		clientsLock.readLock().lock();
		try
		{
			c = rtpSessions.size();
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(12 - -7, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return c;
	}

	@Override
	public void addRTPSession(RTPSession rtpSession)
	{
		// Appends and counts without a containment check, unlike registerPlayRTPSession. Adding
		// the same session twice puts it in the list twice.
		clientsLock.writeLock().lock();
		try
		{
			this.clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(23 - -9, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		// It indexes the session under its RTSP stream's name when both exist. It adds the session
		// to the flat list and counts it only if not already present, so repeated registration is
		// harmless.
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if(rtspStream!=null)
			{
				String streamName = rtspStream.getStreamName();
				if(streamName!=null)
				{
					List<RTPSession> l = rtpSessionsByName.get(streamName);
					if (l == null)
					{
						l = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, l);
					}
					if(!l.contains(rtpSession))
						l.add(rtpSession);
				}
			}
			
			if(!rtpSessions.contains(rtpSession))
			{
				this.clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(72+62, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
	}
	
	@Override
	public void removeRTPSession(RTPSession rtpSession)
	{
		// The session's I/O is folded into the aggregate counter and type 1 before the lock is
		// taken. It is then removed from its name list, which is dropped if empty, and from the
		// flat list.
		rtpSession.addIOPerformance(ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceByType[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if(rtspStream!=null)
			{
				String streamName = rtspStream.getStreamName();
				if(streamName!=null)
				{
					List<RTPSession> l = rtpSessionsByName.get(streamName);
					if(l!=null)
					{
						l.remove(rtpSession);
						if(l.size()<=0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			
			this.clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 9 - -50), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		// A protocol outside 0..6 yields an empty list. Otherwise the result is a copy of that
		// protocol's sessions.
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				sessions.addAll(httpStreamerSessionsByProtocol[protocol]);
			}
			
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(83+108, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessions;
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			sessions.addAll(httpStreamerSessions);
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1074/172, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessions;
	}
	
	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> l = this.httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if(l != null)
					ret.addAll(l);
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-2-54, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		
		return ret;
	}
	
	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			// Collects the sessions under the name from all seven protocol maps. A session appears
			// once per map it is in.
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> l = this.httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if(l != null)
					ret.addAll(l);
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(529/134, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return ret;
	}

	@Override
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				for (String name: httpStreamerSessionsByProtocolAndName[protocol].keySet())
				{
					ret.put(name, new Integer(httpStreamerSessionsByProtocolAndName[protocol].get(name).size()));
				}
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(36+120, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	@Override
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int c = 0;
		clientsLock.readLock().lock();
		try {
			// The counts for one stream name are summed across every protocol map.
			for (int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
			{
				List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if(l != null)
					c += l.size();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(886/133, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return c;
	}	

	@Override
	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int c = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (l != null)
				{
					c = l.size();
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 19*59), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}			
		return c;
	}
	
	@Override
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int c = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				c = httpStreamerSessionsByProtocol[protocol].size();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(73+108, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}	
		return c;
	}
	
	@Override
	public int getHTTPStreamerSessionCount()
	{
		int c = 0;
		clientsLock.readLock().lock();
		try
		{
			c = httpStreamerSessions.size();	
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(19*29, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}	
		return c;
	}
	
	@Override
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		// The cumulative total grows on every call, even for a session already present. The three
		// collections each check for duplicates.
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			
			List<IHTTPStreamerSession> l = null;
			if (!httpStreamerSessions.contains(httpStreamerSession))
			{
				httpStreamerSessions.add(httpStreamerSession);
			}
			int protocol = httpStreamerSession.getSessionProtocol(); 
			if (protocol >=0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[protocol].contains(httpStreamerSession))
				{
					httpStreamerSessionsByProtocol[protocol].add(httpStreamerSession);
				}					
				// The session's stream name is read when it is added. Removal looks it up under
				// the name the session reports at that moment, so the name must stay the same
				// while the session is registered.
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					l = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (l == null)
					{
						l = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocol].put(streamName, l);
					}
					if (!l.contains(httpStreamerSession))
					{
						l.add(httpStreamerSession);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-66 - -50, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}	
	}

	@Override
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			httpStreamerSession.addIOPerformance(ioPerformance);
			int protocol = httpStreamerSession.getSessionProtocol(); 
			// Protocol 0 folds into type 3, 1 into type 2, 2 into type 4 and 4 into type 6.
			// Protocol 3 and any others fold only into the aggregate counter.
			if (protocol == 0)
			{
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[3]);
			}
			else if (protocol == 1)
			{
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[2]);
			}
			else if (protocol == 2)
			{
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[4]);
			}
			else if (protocol == 4)
			{
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[6]);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(117+51, ""), e);
		}
		
		clientsLock.writeLock().lock();
		try
		{
			// The removal time is recorded under the write lock, alongside the list changes.
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpStreamerSession);
			int protocol = httpStreamerSession.getSessionProtocol(); 
			if (protocol >=0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(httpStreamerSession);
				
				List<IHTTPStreamerSession> l = null;
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					l = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (l != null)
					{
						l.remove(httpStreamerSession);
						if (l.size()<=0)
						{
							httpStreamerSessionsByProtocolAndName[protocol].remove(streamName);
						}
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 1162/213), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public List<Publisher> getPublishers()
	{
		// Returns a copy taken under clientsLock, so the caller can iterate it safely while
		// publishers are added or removed.
		List<Publisher> values = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			values.addAll(publishers);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 733/193), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return values;
	}

	@Override
	public int getPublisherCount()
	{
		int c = 0;
		
		clientsLock.readLock().lock();
		try
		{
			c = publishers.size();
	    }
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-20 - -6, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return c;

	}

	@Override
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		
		try
		{
			// No duplicate check, so the same publisher added twice appears twice in the list.
			publishers.add(publisher);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 1565/251), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 7*47), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	
	@Override
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	@Override
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	@Override
	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}
	
	@Override
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	@Override
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	@Override
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	@Override
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	@Override
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	@Override
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	@Override
	public WMSProperties getStreamRecorderProperties()
	{
		return streamRecorderProperties;
	}

	@Override
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	@Override
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	@Override
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	@Override
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		// The raw string is stored as given. The name list is rebuilt from its trimmed, non-blank
		// pieces, and a null input leaves the list empty.
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		
		String[] sLiveStreamPacketizers = null;
		if (liveStreamPacketizerList != null)
		{
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			sLiveStreamPacketizers = liveStreamPacketizerList.split(Base64.lastIndexOf(-19 - -6, ""));
		}	
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList liveStreamPacketizers = null;
		if (vhost != null)
		{
			liveStreamPacketizers = vhost.getLiveStreamPacketizerList();
		}
		
		// The names are rebuilt under their own monitor, so containsLiveStreamPacketizer sees
		// either the old list or the new one, never a partly built list.
		synchronized (liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
		
			if (sLiveStreamPacketizers != null)
			{
				for (int i=0;i<sLiveStreamPacketizers.length;i++)
				{
					String name = sLiveStreamPacketizers[i].trim();
					if (name.length() <= 0)
						continue;
					// A name that the virtual host does not define is only warned about. It is
					// still added to the list.
					if (liveStreamPacketizers != null && !liveStreamPacketizers.containsLiveStreamPacketizerDef(name))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(469/115, "")+getApplication().getName()+""+getName()+JSON.indexOf("", 19*23)+name);						
					
					liveStreamPacketizerNames.add(name);
				}
			}
		}
		
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		// Parsed the same way as the packetizer list: trimmed, blanks dropped, unknown names
		// warned about but kept.
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] sLiveStreamTranscoders = null;
		if (liveStreamTranscoderList != null)
		{
			liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");
			liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");
			sLiveStreamTranscoders = liveStreamTranscoderList.split(Base64.lastIndexOf(591/109, ""));
		}	
		
		IVHost vhost = getVHost();
		LiveStreamTranscoderList liveStreamTranscoders = null;
		if (vhost != null)
		{
			liveStreamTranscoders = vhost.getLiveStreamTranscoderList();
		}
		
		synchronized (liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
		
			if (sLiveStreamTranscoders != null)
			{
				for (int i=0;i<sLiveStreamTranscoders.length;i++)
				{
					String name = sLiveStreamTranscoders[i].trim();
					if (name.length() <= 0)
						continue;
					if (liveStreamTranscoders != null && !liveStreamTranscoders.containsLiveStreamTranscoderDef(name))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.indexOf("", 2-24)+getApplication().getName()+""+getName()+JSON.indexOf("", 87+33)+name);						
					
					liveStreamTranscoderNames.add(name);
				}
			}
		}		
	}
	
	@Override
	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@Override
	public void setHTTPStreamerList(String httpStreamerList)
	{
		// Parsed the same way. Names unknown to the host's HTTP streamer list are warned about but
		// kept.
		this.httpStreamerList = httpStreamerList;

		String[] sHttpStreamers = null;
		if (httpStreamerList != null)
		{
			httpStreamerList = httpStreamerList.replace("", "");
			httpStreamerList = httpStreamerList.replace("", "");
			sHttpStreamers = httpStreamerList.split(JSON.indexOf("", 821/173));
		}	
		
		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamers = null;
		if (vhost != null)
		{
			httpStreamers = vhost.getHTTPStreamerList();
		}
		
		synchronized (httpStreamerNames)
		{
			httpStreamerNames.clear();
		
			if (sHttpStreamers != null)
			{
				for (int i=0;i<sHttpStreamers.length;i++)
				{
					String name = sHttpStreamers[i].trim();
					if (name.length() <= 0)
						continue;
					if (httpStreamers != null && !httpStreamers.containsHTTPStreamerDef(name))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.indexOf("", 39*35)+getApplication().getName()+""+getName()+Base64.lastIndexOf(183/35, "")+name);						
					
					httpStreamerNames.add(name);
				}
			}
		}		
	}
	
	@Override
	public boolean containsHTTPStreamer(String name)
	{
		synchronized (httpStreamerNames)
		{
			// The lookup is an exact match on the trimmed names kept by the matching setter.
			if (httpStreamerNames.contains(name))
			{
				return true;
			}
		}
		
		return false;		
	}
	
	

	@Override
	public boolean containsLiveStreamPacketizer(String name)
	{
		synchronized (liveStreamPacketizerNames)
		{
			if (liveStreamPacketizerNames.contains(name))
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean containsDvrRecorder(String name)
	{
		synchronized (dvrRecorderNames)
		{
			if (dvrRecorderNames.contains(name))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean containsLiveStreamTranscoder(String name)
	{
		synchronized (liveStreamTranscoderNames)
		{
			if (liveStreamTranscoderNames.contains(name))
			{
				return true;
			}
		}
		
		return false;		
	}
	
	

	@Override
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	@Override
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	@Override
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		// The lookup and creation both run under the cache monitor, so concurrent callers create
		// at most one context per name. Each missing piece (virtual host, streamer list,
		// definition or class name) logs a warning and returns null without caching anything.
		synchronized (httpStreamerContexts)
		{
			IHTTPStreamerApplicationContext httpStreamerContext = httpStreamerContexts.get(name);
			if (httpStreamerContext == null && create)
			{
				IVHost vhost = this.getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(-38-18, ""));
					return null;
				}
				HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
				if (httpStreamerList == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(33*9, ""));
					return null;
				}
				HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(name);
				if (httpStreamerDef == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(49*49, "")+name);
					return null;
				}
				String contextClassStr = httpStreamerDef.getApplicationContextClass();
				if (contextClassStr == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(-37 - -50, "")+name);
					return null;				
				}
				
				try
				{
					Class contextClass = Class.forName(contextClassStr);
					if (contextClass != null)
					{
						// The context is built reflectively. The class needs a public no-argument
						// constructor, and init receives this instance and the definition.
						httpStreamerContext = (IHTTPStreamerApplicationContext)contextClass.newInstance();
						httpStreamerContext.init(this, httpStreamerDef);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(57+51, "")+name+Base64.lastIndexOf(61*55, ""));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(802/208, "")+name+" ", e);
				}
				
				// Only a non-null context is stored, so later calls with create set retry after a
				// failure.
				if (httpStreamerContext != null)
				{
					httpStreamerContexts.put(name, httpStreamerContext);
				}
			}
			return httpStreamerContext;		
		}
	}
	
	@Override
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		// The range list is created on first use. Until then isRTPIncomingDatagramPortValid
		// rejects every port.
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}
	
	@Override
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	@Override
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpDatagramPortRanges == null)
			return false;
		// With exactly one range its answer is returned directly. Otherwise the first range that
		// accepts the port decides.
		if (rtpDatagramPortRanges.size() == 1)
		{
			DatagramPortRange portRange = rtpDatagramPortRanges.get(0);
			return portRange.isValid(port);
		}
		boolean isValid = false;
		for (DatagramPortRange portRange: rtpDatagramPortRanges)
		{
			if (portRange.isValid(port))
			{
				isValid = true;
				break;
			}
		}
		return isValid;
	}
	
	@Override
	public String readAppInstConfig(String xmlContext)
	{
		// The path starts from getStreamStoragePath, so it includes the instance folder only while
		// the application is running.
		return Server.readXMLConfig(getStreamStoragePath()+""+xmlContext);
	}
	
	@Override
	public boolean writeAppInstConfig(String xmlContext, String content)
	{
		return Server.writeXMLConfig(getStreamStoragePath()+""+xmlContext, content);
	}

	@Override
	public boolean isLiveStreamPacketize(String streamPacketizerName, IMediaStream stream)
	{
		// The default control approves every packetizer for every stream.
		return true;
	}

	@Override
	public boolean isLiveStreamTranscode(String streamName, IMediaStream liveStream)
	{
		// Streams that are themselves transcoder output are refused, so an output is not fed back
		// into the transcoder.
		return !liveStream.isTranscodeResult();
	}
	
	@Override
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	@Override
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	@Override
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	@Override
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	@Override
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, MediaStream.BASE_STREAM_EXT);
	}

	@Override
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		boolean retVal = true;
		
		ApplicationInstance appInst = this;
		
		try
		{
			List<String> streamNames = new ArrayList<String>();
			
			// Content type 2 is expanded into renditions. Any other content type yields a single
			// name combining streamExt and streamName, which decodeStreamExtension later splits.
			int mediaReaderType = appInst.getMediaReaderContentType(streamExt);
			
			// Content type 2 is a media list.
			if(mediaReaderType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInst, streamName, streamExt, null);
					if (mediaList != null)
					{
						MediaListSegment firstMediaSegment = mediaList.getFirstSegment();
						if (firstMediaSegment != null)
						{
							List<MediaListRendition> renditions = firstMediaSegment.getRenditions();

							if (renditions.size() > 0)
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(streamName);
								group.setMediaList(mediaList);
								
								for (MediaListRendition rendition: renditions)
								{
									String renditionStreamName = rendition.getName();
									// Only renditions with getType() equal to 9 that are not
									// flagged audio-only are kept. Repeated names are dropped, and
									// the kept names also form a name group registered under
									// streamName.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly() && !streamNames.contains(renditionStreamName))
									{
										streamNames.add(renditionStreamName);
										group.add(renditionStreamName);
									}
								}
								
								streams.addNameGroup(group); 
								
							}
							else
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(219/62, "")+appInst.getContextStr()+JSON.indexOf("", 77+83));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(750/179, "")+appInst.getContextStr()+JSON.indexOf("", 9*29));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(492/73, "")+appInst.getContextStr()+Base64.lastIndexOf(13*17, ""));
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 25*63)+appInst.getContextStr()+JSON.indexOf("", 49*63), e);
				}
				
			}
			else
			{
				streamNames.add(streamExt + "" + streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInst.getMediaCasterStreams();
			
			retVal = true;
			for(String mediaCasterStreamName: streamNames)
			{
				String[] namePieces = ModuleUtils.decodeStreamExtension(mediaCasterStreamName, MediaStream.BASE_STREAM_EXT);
				String casterName = namePieces[0];
				String streamCasterExt = namePieces[1];
				
				// Each name is split into caster name and extension. An existing caster is
				// force-reset, and a missing one is only logged.
				MediaCasterStreamItem casterStream = mediaCasterStreams.getMediaCaster(casterName);
				if(casterStream != null)
				{
					casterStream.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.indexOf("", 298/90)+appInst.getContextStr()+Base64.lastIndexOf(79+14, "")+casterName);			
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.indexOf("", 76-4)+appInst.getContextStr()+Base64.lastIndexOf(650/124, "")+casterName);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 63*7)+appInst.getContextStr()+Base64.lastIndexOf(902/238, ""), e);
		}
		
		
		// retVal is set to true before the loop and never cleared, so the result does not reflect
		// how many casters were found.
		return retVal;
	}

	@Override
	public boolean startMediaCasterStream(String streamName, String streamExt)
	{
		String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
		String suffixSeparator = "";

		// The decoded extension is passed as the three-argument form's streamExt, and the caller's
		// streamExt becomes its streamCasterType.
		String[] namePieces = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		String casterName = namePieces[0];
		String streamCasterExt = namePieces[1];
		
		boolean hasSepInCasterName = casterName.indexOf(JSON.indexOf("", 41+74)) == -1 ? false : true;
		int sepSuffIndex = casterName.indexOf(suffixSeparator);
		if(!hasSepInCasterName && sepSuffIndex >= 0)
		{
			casterName.substring(sepSuffIndex+1);
			casterName = casterName.substring(0, sepSuffIndex);
		}
		
		return startMediaCasterStream(casterName, streamCasterExt, streamExt);
	}
	
	@Override
	public boolean startMediaCasterStream(String streamName, String streamExt, String streamCasterType)
	{
		boolean retVal = false;
		
		ApplicationInstance appInst = this;

		try
		{
			List<String> streamNames = new ArrayList<String>();
			
			// Same media list expansion as resetMediaCasterStream. A parsing failure is logged and
			// leaves the name list empty.
			int mediaReaderType = appInst.getMediaReaderContentType(streamExt);
			
			// Content type 2 is a media list.
			if(mediaReaderType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInst, streamName, streamExt, null);
					if (mediaList != null)
					{
						MediaListSegment firstMediaSegment = mediaList.getFirstSegment();
						if (firstMediaSegment != null)
						{
							List<MediaListRendition> renditions = firstMediaSegment.getRenditions();

							if (renditions.size() > 0)
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(streamName);
								group.setMediaList(mediaList);
								
								for (MediaListRendition rendition: renditions)
								{
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionStreamName = rendition.getName();
										if (!streamNames.contains(renditionStreamName))
										{
											streamNames.add(renditionStreamName);
											group.add(renditionStreamName);
										}
									}
								}
								
								streams.addNameGroup(group); 
								
							}
							else
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(30+3, "")+appInst.getContextStr()+Base64.lastIndexOf(21*19, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.indexOf("", 61*19)+appInst.getContextStr()+Base64.lastIndexOf(1084/223, ""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(-46+63, "")+appInst.getContextStr()+Base64.lastIndexOf(996/251, ""));
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(47 - -24, "")+appInst.getContextStr()+Base64.lastIndexOf(63*57, ""), e);
				}
				
			}
			else
			{
				streamNames.add(streamExt + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInst.getMediaCasterStreams();
			IVHost vhost = appInst.getVHost();
			
			MediaCasterStreamManager mediaCasterStreamsManager = mediaCasterStreams.getStreamManager();
			// An unknown caster type logs a warning and returns false without starting anything.
			if(vhost.getMediaCasterList().getMediaCasterDef(streamCasterType) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(3*31, "")+appInst.getContextStr()+JSON.indexOf("", 794/232)+streamCasterType);
			}
			else
			{
				retVal = true;
				try
				{
					for(String streamToCast: streamNames)
					{
						// Every name is attempted even after a failure. The result is true only if
						// all of them start. For example, with three renditions and the second
						// failing, all three are tried and false is returned.
						if(mediaCasterStreamsManager.startStream(streamToCast, streamCasterType))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf(43*43, "")+appInst.getContextStr()+JSON.indexOf("", 39*27)+streamToCast);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.indexOf("", 51*59)+appInst.getContextStr()+Base64.lastIndexOf(64+47, "")+streamToCast);
							retVal = false;
						}
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(299/73, "")+appInst.getContextStr()+Base64.lastIndexOf(-19 - -23, ""), e);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 50 - -63)+appInst.getContextStr()+JSON.indexOf("", 104-94), e);
		}
		
		return retVal;
	}
	
	@Override
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreams = this.getMediaCasterStreams();
			
			MediaCasterStreamManager mediaCasterStreamsManager = mediaCasterStreams.getStreamManager();
			// The result of stopStream is only logged. A failure does not propagate to the caller.
			if(mediaCasterStreamsManager.stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf(37 - -42, "")+streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(114+77, "")+streamName);
			}

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(45*49, ""), e);
		}
		
	}


	@Override
	public String getContextStr()
	{
		return application.getName()+""+this.getName();
	}

	@Override
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
		
	}

	/**
	 * Gets the RTP idle frequency.
	 *
	 * @return the RTP idle frequency
	 */
	@Override
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	/**
	 * Sets the RTP idle frequency.
	 *
	 * @param rtpIdleFrequency the new RTP idle frequency
	 */
	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	@Override
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	@Override
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	@Override
	public void touch()
	{
		// The touch time is written under clientsLock's write lock, and getLastTouchTime reads it
		// under the read lock. It starts at -1 until the first touch.
		clientsLock.writeLock().lock();
		try
		{
			this.lastTouchTime = System.currentTimeMillis();
	    }
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 632/124), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	@Override
	public long getLastTouchTime()
	{
		long lastTouchTime = 0;
		clientsLock.readLock().lock();
		try
		{
			lastTouchTime = this.lastTouchTime;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 349/90), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return lastTouchTime;	
	}
	
	@Override
	public int getApplicationInstanceTouchTimeout()
	{
		return this.applicationInstanceTouchTimeout;
	}

	@Override
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	@Override
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	@Override
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	@Override
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	@Override
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	@Override
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	@Override
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	@Override
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	@Override
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	
	@Override
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	@Override
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	@Override
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	@Override
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}
	
	@Override
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	@Override
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	@Override
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		// The default alias provider, which is this instance, resolves play aliases through the
		// MediaCasterUtils alias file handling.
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
		
	}
	
	@Override
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName)
	{
		// Callers go through the current provider rather than calling the resolve methods
		// directly, so a replaced provider takes effect everywhere.
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		// A provider implementing IMediaStreamNameAliasProvider2 also receives the client.
		// Otherwise the context-free form is used.
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		}
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		// The same choice is made for HTTP sessions: a provider implementing
		// IMediaStreamNameAliasProvider2 receives the session, and any other uses the plain form.
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		}
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		// The same choice is made for RTP sessions: the extended interface receives the session,
		// and a basic provider gets only the name.
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		}
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		// The same choice is made for packetizers: the packetizer is passed only when the provider
		// implements IMediaStreamNameAliasProvider2.
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		}
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		// Stream aliases follow the same rule. The media caster is passed only to providers
		// implementing IMediaStreamNameAliasProvider2.
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		}
		else
			return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}


	@Override
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}


	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}


	@Override
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}	
	

	@Override
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	@Override
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream)
	{
		// The default DVR control approves recording of every stream by every recorder.
		return true;
	}
	
	@Override
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	@Override
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}


	@Override
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}


	@Override
	public void setDvrRecorderList(String dvrRecorderList)
	{
		// Parsed the same way as the other lists. Names unknown to the host's DVR recorder list
		// are warned about but kept.
		this.dvrRecorderList = dvrRecorderList;
		
		String[] sDvrRecorders = null;
		if (dvrRecorderList != null)
		{
			dvrRecorderList = dvrRecorderList.replace("", "");
			dvrRecorderList = dvrRecorderList.replace("", "");
			sDvrRecorders = dvrRecorderList.split(Base64.lastIndexOf(550/102, ""));
		}	
		
		IVHost vhost = getVHost();
		DvrRecorderList dvrRecorders = null;
		if (vhost != null)
		{
			dvrRecorders = vhost.getDvrRecorderList();
		}
		
		synchronized (dvrRecorderNames)
		{
			dvrRecorderNames.clear();
		
			if (sDvrRecorders != null)
			{
				for (int i=0;i<sDvrRecorders.length;i++)
				{
					String name = sDvrRecorders[i].trim();
					if (name.length() <= 0)
						continue;
					if (dvrRecorders != null && !dvrRecorders.containsDvrRecorderDef(name))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.indexOf("", 223/44)+getApplication().getName()+""+getName()+JSON.indexOf("", 84+16)+name);						
					
					dvrRecorderNames.add(name);
				}
			}
		}
	}

	
	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.add(listener);
		}
	}

	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.remove(listener);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder streamRecorder, String streamName)
	{	
		// DVR recorder notifications copy the set and call listeners outside the lock. Listener
		// exceptions are not caught.
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderCreate(streamRecorder, streamName);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder streamRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderDestroy(streamRecorder);
		}

	}

	@Override
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder streamRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderInit(streamRecorder, streamName);
		}
	}
	
	@Override
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.add(listener);
		}
	}
	
	@Override
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for (IDvrStreamManagerActionNotify listener : listeners)
		{
			// Each listener gets onDvrStreamManagerCreate. Those implementing
			// IDvrStreamManagerActionNotify2 also get the stream name through a second callback.
			listener.onDvrStreamManagerCreate(dvrStreamManager);
			if (listener instanceof IDvrStreamManagerActionNotify2)
			{
				((IDvrStreamManagerActionNotify2)listener).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
			}
		}
	}

	@Override
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for (IDvrStreamManagerActionNotify listener : listeners)
		{
			// DVR stream manager init notifications reach every listener and carry no stream name.
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}	
	
	@Override
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for (IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}
	
	@Override
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}
	
	@Override
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
	
	
	@Override
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	@Override
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPTransportMode;
	}

	@Override
	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode)
	{
		this.mediacasterRTPRTSPTransportMode = mediacasterRTPRTSPRTPTransportMode;
	}
	
	@Override
	public boolean[] getProtocolUsage()
	{
		// The array has 46 flags, which covers every index set by the overload below.
		boolean [] usageArray = new boolean[46];
		
		getProtocolUsage(usageArray);
		
		return usageArray;
	}
	
	@Override
	public void getProtocolUsage(boolean[] usageArray)
	{
		// Flags are only ever set to true, never cleared, so one array can gather usage from
		// several instances. Each section catches its own exceptions, so one failing section still
		// lets the rest run.
		try
		{
			List<IClient>clientList = this.getClients();
			
			for (IClient client: clientList)
			{
				if(client == null)
					continue;
				
				int clientSessionType = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();
				
				int playCount = client.getPlayStreamCount();
				int publishCount = client.getPublishStreamCount();
				int appUsage = -1;
				int playUsage = -1;
				int publishUsage = -1;

				// For client protocols 4, 1 and 3, the choice of flag indices depends on SSL
				// first, then encryption, then plain. A client that is both SSL and encrypted
				// therefore counts as SSL. For example, protocol 1, encrypted, playing one stream
				// and publishing none sets flags 4 and 30.
				if (clientSessionType == 4)
				{
					if(isSSL)
					{
						appUsage = 14;
						playUsage = 42;
						publishUsage = 41;
					}
					else if(isEncrypted)
					{
						appUsage = 13;
						playUsage = 40;
						publishUsage = 39;
					}
					else
					{
						appUsage = 12;
						playUsage = 38;
						publishUsage = 37;
					}
				}
				else if (clientSessionType == 1)
				{
					if(isSSL)
					{
						appUsage = 2;
						playUsage = 26;
						publishUsage = 25;
					}
					else if(isEncrypted)
					{
						appUsage = 4;
						playUsage = 30;
						publishUsage = 29;
					}
					else
					{
						appUsage = 0;
						playUsage = 22;
						publishUsage = 21;
					}
				}
				else if (clientSessionType == 3)
				{
					if(isSSL)
					{
						appUsage = 3;
						playUsage = 28;
						publishUsage = 27;
					}
					else if(isEncrypted)
					{
						appUsage = 5;
						playUsage = 32;
						publishUsage = 31;
					}
					else
					{
						appUsage = 1;
						playUsage = 24;
						publishUsage = 23;
					}
				}
				
				if(appUsage >= 0)
				{
					usageArray[appUsage] = true;
				}
				
				// Play and publish flags are set only when the client actually has play or publish
				// streams.
				if(playCount > 0 && playUsage > 0)
				{
					usageArray[playUsage] = true;
				}
				if(publishCount > 0 && publishUsage > 0)
				{
					usageArray[publishUsage] = true;
				}
			}
		}
		catch (Exception e) {
		}
		
		try
		{
			List<MediaCasterStreamItem> mediaCasterStreamItems = this.getMediaCasterStreams().getMediaCasterStreamItems();
			if (mediaCasterStreamItems != null)	
			{
				for (MediaCasterStreamItem mediaCasterStreamItem: mediaCasterStreamItems)
				{
					if (mediaCasterStreamItem == null)
						continue;
					IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
					if (mediaCaster == null)
						continue;
					// Only running media casters count. Type 1 sets flag 44 and then marks the
					// application and publish flags of its connection, with encryption taken as
					// false. Types 2 and 3 set flags 43 and 45.
					if(mediaCaster.isStreamIsRunning())
					{
						int mediaCasterType = mediaCaster.getMediaCasterType();
						if (mediaCasterType == 1)
						{
							usageArray[44] = true;
							INetConnection netConnection = null;
							if (mediaCaster instanceof IMediaCasterNetConnection)
								netConnection = ((IMediaCasterNetConnection)mediaCaster).getNetConnection();
							
							if (netConnection != null)
							{
								int clientSessionType = netConnection.getProtocol();
								boolean isEncrypted = false;
								boolean isSSL = netConnection.isSSL();
								
								int appUsage = -1;
								int playUsage = -1;
								int publishUsage = -1;
								
								if (clientSessionType == 4)
								{
									if(isSSL)
									{
										appUsage = 14;
										playUsage = 42;
										publishUsage = 41;
									}
									else if(isEncrypted)
									{
										appUsage = 13;
										playUsage = 40;
										publishUsage = 39;
									}
									else
									{
										appUsage = 12;
										playUsage = 38;
										publishUsage = 37;
									}
								}
								else if (clientSessionType == 1)
								{
									if(isSSL)
									{
										appUsage = 2;
										playUsage = 26;
										publishUsage = 25;
									}
									else if(isEncrypted)
									{
										appUsage = 4;
										playUsage = 30;
										publishUsage = 29;
									}
									else
									{
										appUsage = 0;
										playUsage = 22;
										publishUsage = 21;
									}
								}
								else if (clientSessionType == 3)
								{
									if(isSSL)
									{
										appUsage = 3;
										playUsage = 28;
										publishUsage = 27;
									}
									else if(isEncrypted)
									{
										appUsage = 5;
										playUsage = 32;
										publishUsage = 31;
									}
									else
									{
										appUsage = 1;
										playUsage = 24;
										publishUsage = 23;
									}
								}
								
								if(appUsage >= 0)
								{
									usageArray[appUsage] = true;
								}
								
								if(publishUsage > 0)
								{
									usageArray[publishUsage] = true;
								}
							}
						}
						else if (mediaCasterType == 2)
						{
							usageArray[43] = true;
						}
						else if (mediaCasterType == 3)
						{
							usageArray[45] = true;
						}
					}
				}
			}
		}
		catch (Exception e) {
		}
		try
		{
			// Any push-publish session sets flag 19. For type 1 pushes the code then marks the
			// connection's application flag and its play flag, not the publish flag.
			int pushPublishCount = this.getPushPublishSessionCount();
			if (pushPublishCount > 0)
			{
				usageArray[19] = true;
			}
			List<IPushPublishSession> pushPublishSessions = this.getPushPublishSessions();
			if (pushPublishSessions != null)	
			{
				for (IPushPublishSession pushPublishSession: pushPublishSessions)
				{
					if (pushPublishSession == null)
						continue;
					IPushPublish pushPublishImpl = pushPublishSession.getPushPublishImpl();
					if (pushPublishImpl == null)
						continue;
					int pushPublishType = pushPublishImpl.getPushPublishType();
					if (pushPublishType == 1)
					{
						INetConnection netConnection = null;
						PushPublishRTMPNetConnectionSession netConnectionHolder = null;
						if (pushPublishImpl instanceof PushPublishRTMP)
						{
							netConnection = ((PushPublishRTMP)pushPublishImpl).getNetConnection();
							if(netConnection != null)
								netConnectionHolder = ((PushPublishRTMP)pushPublishImpl).getSessionHolderByNetConnection(netConnection);
						}
						if (netConnection != null && netConnectionHolder.getSession() != null)
						{
							int clientSessionType = netConnection.getProtocol();
							boolean isEncrypted = false;
							boolean isSSL = netConnection.isSSL();
							
							int appUsage = -1;
							int playUsage = -1;
							int publishUsage = -1;
							
							if (clientSessionType == 4)
							{
								if(isSSL)
								{
									appUsage = 14;
									playUsage = 42;
									publishUsage = 41;
								}
								else if(isEncrypted)
								{
									appUsage = 13;
									playUsage = 40;
									publishUsage = 39;
								}
								else
								{
									appUsage = 12;
									playUsage = 38;
									publishUsage = 37;
								}
							}
							else if (clientSessionType == 1)
							{
								if(isSSL)
								{
									appUsage = 2;
									playUsage = 26;
									publishUsage = 25;
								}
								else if(isEncrypted)
								{
									appUsage = 4;
									playUsage = 30;
									publishUsage = 29;
								}
								else
								{
									appUsage = 0;
									playUsage = 22;
									publishUsage = 21;
								}
							}
							else if (clientSessionType == 3)
							{
								if(isSSL)
								{
									appUsage = 3;
									playUsage = 28;
									publishUsage = 27;
								}
								else if(isEncrypted)
								{
									appUsage = 5;
									playUsage = 32;
									publishUsage = 31;
								}
								else
								{
									appUsage = 1;
									playUsage = 24;
									publishUsage = 23;
								}
							}
							
							if(appUsage >= 0)
							{
								usageArray[appUsage] = true;
							}
							
							if(playUsage > 0)
							{
								usageArray[playUsage] = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
		}
		
		try
		{
			MediaCache mc = MediaCacheImpl.getMediaCache(this, true);
			if(mc != null)
			{
				// Flag 20 is set when the media cache holds at least one item.
				if(mc.getItemCount() > 0)
				{
					usageArray[20] = true;
				}
			}
		}
		catch(Exception e) {}
		
		String cupertinoProviderCtxStr = Base64.lastIndexOf(148/36, "");
		String sanjoseProviderCtxStr = Base64.lastIndexOf(28-19, "");
		String smoothProviderCtxStr = JSON.indexOf("", 107+72);
		String mpegdashProviderCtxStr = Base64.lastIndexOf(5*13, "");

		String[] providerCtxTypes = {cupertinoProviderCtxStr, sanjoseProviderCtxStr, smoothProviderCtxStr, mpegdashProviderCtxStr};
		
		int[] protocolUsageIndexes = {};
		
		try
		{
			
			IVHost vhost = this.getVHost();

			for(int i=0;i<protocolUsageIndexes.length;i++)
			{
				try
				{
					if(vhost.getHTTPStreamerList().containsHTTPStreamerDef(providerCtxTypes[i]))
					{
						IHTTPStreamerApplicationContext httpCtx = this.getHTTPStreamerApplicationContext(providerCtxTypes[i], true);
						if(httpCtx != null && httpCtx.isHTTPOriginOn())
						{
							usageArray[protocolUsageIndexes[i]] = true;
						}
					}
				}
				catch(Exception e) {}
				

			}
		}
		catch(Exception e) {}


		
		try
		{
			clientsLock.readLock().lock();
			try							
			{
				// Any RTP session sets flag 6. Sessions whose stream mode is 0 add nothing more.
				// Otherwise the RTSP and non-RTSP cases each set one of two flags, depending on
				// whether the mode is 2.
				if(rtpSessions.size() > 0)
				{
					usageArray[6] = true;
					
					for (RTPSession session: rtpSessions)
					{
						try
						{
							RTPStream stream = session.getRTSPStream();
							if(stream==null)
								continue;
							
							int streamMode = stream.getMode();
							if(streamMode==0)
								continue;
							boolean isRTSP = stream.isRTSP();
							if(isRTSP)
							{
								if(streamMode == 2)
								{
									usageArray[35] = true;

								}
								else
								{
									usageArray[36] = true;
								}
							}
							else
							{
								if(streamMode == 2)
								{
									usageArray[33] = true;
								}
								else
								{
									usageArray[34] = true;
								}
							}
						}
						catch(Exception e) {}

					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(23*25, ""), e);
			}
			finally									
			{
				clientsLock.readLock().unlock();
			}

		}
		catch(Exception e) {}
		
		try
		{
			clientsLock.readLock().lock();
			try			
			{
				
				// HTTP protocol slots 0 to 4 with sessions set flags 8, 7, 9, 11 and 10
				// respectively. Slots 5 and 6 set nothing.
				for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if(httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
						case 0:
							usageArray[8] = true;
							break;
						case 1:
							usageArray[7] = true;
							break;
						case 2:
							usageArray[9] = true;
							break;
						case 3:
							usageArray[11] = true;
							break;
						case 4:
							usageArray[10] = true;
							break;
						}
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 57*43), e);
			}
			finally									
			{
				clientsLock.readLock().unlock();
			}

		}
		catch(Exception e) {}	
	}
	
	@Override
	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	@Override
	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}
	
	@Override
	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	@Override
	public void setVODTimedTextProviderList(String timedTextProviderList)
	{
		// Parsed the same way as the other lists. Names unknown to the host's timed text provider
		// configuration are warned about but kept.
		this.vodTimedTextProviderList = timedTextProviderList;
		
		String[] sTimedTextProviders = null;
		
		if (timedTextProviderList != null)
		{
			timedTextProviderList = timedTextProviderList.replace("", "");
			timedTextProviderList = timedTextProviderList.replace("", "");
			sTimedTextProviders = timedTextProviderList.split(JSON.indexOf("", 672/202));
		}	
		
		IVHost vhost = getVHost();
		TimedTextProviderConfiguration timedTextProviders = null;
		if (vhost != null)
		{
			timedTextProviders = vhost.getTimedTextProviderConfig();
		}
		
		synchronized (vodTimedTextProviderNames)
		{
			vodTimedTextProviderNames.clear();
		
			if (sTimedTextProviders != null)
			{
				for (int i=0;i<sTimedTextProviders.length;i++)
				{
					String name = sTimedTextProviders[i].trim();
					if (name.length() <= 0)
						continue;
					if (timedTextProviders != null && !timedTextProviders.containsVODTimedTextProviderDef(name))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(67-17, "")+getApplication().getName()+""+getName()+JSON.indexOf("", 108-95)+name);						
					
					vodTimedTextProviderNames.add(name);
				}
			}
		}
	}
	
	@Override
	public List<String> getVODTimedTextProviderSet()
	{
		// Returns the names list itself, not a copy. The setter clears and refills it under its
		// monitor.
		return vodTimedTextProviderNames;
	}
	
	@Override
	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}
	
	@Override
	public int getMediaReaderContentType(String streamExt)
	{
		return application.getVHost().getMediaReaderContentType(streamExt);
	}

	/**
	 * Gets the license counter by type.
	 *
	 * @param type the type
	 * @return the license counter, or null if the type is out of range
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		// Types from 0 to 19 return their counter. Types of 20 or more return null.
		if (type < licenseCounters.length)
		{
			return licenseCounters[type];
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return mediaCacheFilters;
	}
	
	@Override
	public boolean isMediaCacheSourceAllowed(String source)
	{
		// An empty filter list rejects every source. The first filter that matches allows it.
		boolean retVal = false;
		for(MediaCacheSourceFilter filter: mediaCacheFilters)
		{
			if(filter.isMatch(source))
			{
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}

	@Override
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream mediaStream)
	{
		// Returns null, not an empty list, when the stream has no sessions. Otherwise it returns a
		// copy.
		List<IPushPublishSession> sessions = null;
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> l = pushPublishSessionsByStream.get(mediaStream);
			if (l != null)
			{
				sessions = new ArrayList<IPushPublishSession>();
				sessions.addAll(l);
			}
		}
		return sessions;
	}

	@Override
	public int getPushPublishSessionCount()
	{
		int c = 0;
		synchronized (pushPublishLock)
		{
			c = pushPublishSessions.size();
		}
		return c;
	}

	@Override
	public List<IPushPublishSession> getPushPublishSessions()
	{
		List<IPushPublishSession> sessions = null;
		synchronized (pushPublishLock)
		{
			// Also returns null when there are no sessions at all, so callers must check for null,
			// as getProtocolUsage does.
			if (pushPublishSessions.size() > 0)
			{
				sessions = new ArrayList<IPushPublishSession>();
				sessions.addAll(pushPublishSessions);
			}
		}
		return sessions;
	}

	@Override
	public void addPushPublishSession(IMediaStream mediaStream, IPushPublishSession pushPublishSession)
	{
		synchronized (pushPublishLock)
		{
			// No duplicate check: adding the same session twice lists it twice, both for the
			// stream and in the flat list.
			List<IPushPublishSession> l = pushPublishSessionsByStream.get(mediaStream);
			if (l == null)
			{
				l = new ArrayList<IPushPublishSession>();
				pushPublishSessionsByStream.put(mediaStream, l);
			}
			l.add(pushPublishSession);
			pushPublishSessions.add(pushPublishSession);
		}
	}

	@Override
	public void removePushPublishSession(IMediaStream mediaStream, IPushPublishSession pushPublishSession)
	{
		synchronized (pushPublishLock)
		{
			// An empty per-stream list is dropped. The flat list removes only the first occurrence
			// of the session.
			List<IPushPublishSession> l = pushPublishSessionsByStream.get(mediaStream);
			if (l != null)
			{
				l.remove(pushPublishSession);
				if (l.size() <= 0)
				{
					pushPublishSessionsByStream.remove(mediaStream);
				}
			}
			pushPublishSessions.remove(pushPublishSession);
		}
	}

	@Override
	public void removePushPublishSessions(IMediaStream mediaStream)
	{
		synchronized (pushPublishLock)
		{
			// Every session in the stream's list is removed from the flat list, including repeated
			// entries, and then the stream's entry is dropped.
			List<IPushPublishSession> l = pushPublishSessionsByStream.get(mediaStream);
			if (l != null)
			{
				pushPublishSessions.removeAll(l);
			}
			pushPublishSessionsByStream.remove(mediaStream);
		}
	}
	
	
	/*
	 * Push Publish Session Notifications
	 */
	
	@Override
	public void addPushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		// Push-publish listeners are guarded by their set's own monitor, separate from
		// pushPublishLock.
		synchronized (pushPublishSessionListeners)
		{
			this.pushPublishSessionListeners.add(listener);
		}
	}
	
	@Override
	public void removePushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized (pushPublishSessionListeners)
		{
			this.pushPublishSessionListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyPushPublishSessionCreate(String name, IMediaStream stream, IPushPublishSession session)
	{
		List<IPushPublishSessionNotify> pushPublishSessionListenersArray = null;
		synchronized (pushPublishSessionListeners)
		{
			// A copy is made only when listeners exist. Each listener's exception is caught and
			// logged, so the remaining listeners are still called.
			if (this.pushPublishSessionListeners.size() > 0)
			{
				pushPublishSessionListenersArray = new ArrayList<IPushPublishSessionNotify>();
				pushPublishSessionListenersArray.addAll(this.pushPublishSessionListeners);
			}
		}
		
		if (pushPublishSessionListenersArray != null)
		{
			for (IPushPublishSessionNotify listener : pushPublishSessionListenersArray)
			{
				try
				{
					listener.onPushPublishSessionCreate(name, stream, session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 782/186), e);
				}
			}
		}		
	}
	
	@Override
	public void notifyPushPublishSessionDestroy(String name, IMediaStream stream, IPushPublishSession session)
	{
		List<IPushPublishSessionNotify> pushPublishSessionListenersArray = null;
		synchronized (pushPublishSessionListeners)
		{
			// Destroy notifications follow the same rule: copy only when listeners exist, and
			// catch and log each one's exception.
			if (this.pushPublishSessionListeners.size() > 0)
			{
				pushPublishSessionListenersArray = new ArrayList<IPushPublishSessionNotify>();
				pushPublishSessionListenersArray.addAll(this.pushPublishSessionListeners);
			}
		}
		
		if (pushPublishSessionListenersArray != null)
		{
			for (IPushPublishSessionNotify listener : pushPublishSessionListenersArray)
			{
				try
				{
					listener.onPushPublishSessionDestroy(name, stream, session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.indexOf("", 1158/216), e);
				}
			}
		}
		
	}
	
}
