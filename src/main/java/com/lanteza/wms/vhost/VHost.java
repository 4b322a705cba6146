/*
 * Keeps the per-virtual-host state of the streaming server: connected clients, loaded
 * applications, configuration lists read at startup, thread pools, acceptors, and license and
 * connection counters. The constructor builds the counters and tries to load an optional module.
 * init then loads the config files and starts the watchdog thread, IO scheduler, pools, idle
 * workers and protocol contexts; shutdown tears these down, so init must run first. The watchdog
 * calls doWatchdog repeatedly to time out clients, unload applications with no instances and close
 * sessions that never identified. applicationLock guards both clientMap and applicationMap, and
 * the nested validators and notifiers tie each application's counters to the vhost and server
 * counters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * Implements both request validators itself. httpStreamerRequestValidator and rtspRequestValidator
 * start out pointing at this instance and can be swapped through their setters.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator,IVHostRTSPRequestValidator
{
    public static final String XMLFILE_RESOURCE_PREFIX="";
    public static final String XMLFILE_RESOURCE_PATH = "";

    public static final String AUTHENTICATION_XML = "";
    public static final String STREAMS_XML = "";
    public static final String MEDIAREADERS_XML = "";
    public static final String MEDIAWRITERS_XML = "";
	public static final String MP3TAGS_XML = "";
    public static final String CEACAPTIONCONVERSION_XML = "";
    public static final String HTTPSTREAMERS_XML = "";
    public static final String LIVESTREAMPACKETIZERS_XML = "";
    public static final String LIVESTREAMTRANSCODERS_XML = "";
    public static final String DVR_XML = "";
    public static final String VHOST_XML = "";
    public static final String MEDIACASTERS_XML ="";
    public static final String RTP_XML = "";
    public static final String STARTUPSTREAMS_XML = "";
    public static final String TIMEDTEXTPROVIDERS_XML = "";
    public static final String MEDIACACHESOURCETEMPLATES_XML = "";
    public static final String HOSTPORTTEMPLATES_XML = "";
    public static final String PUSHPUBLISHPROFILES_XML = "";

	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * Default, in milliseconds, for unidentifiedSessionTimeout, which closeUnidentifiedSessions
	 * compares against and also uses to throttle how often it scans.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;
    
    /**
     * Validator that the constructor installs on every vhost license counter. It adds a
     * vhost-level cap for license type 1 on top of the server-wide license check, and passes only
     * when both checks pass.
     */
    class LicenseValidator implements ILicenseValidator
    {
    	private VHost vhost = null;
    	
    	public LicenseValidator(VHost vhost)
    	{
    		this.vhost = vhost;
    	}
    	
		/**
		 * The key array is changed in place before it goes to the server validator. Each byte is
		 * XORed with a byte from a shared table entry, starting two bytes into that entry and
		 * wrapping around, so the caller's array no longer holds what it passed in.
		 */
		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder counterHolder, byte[] key)
		{
			// unmask the key
			byte[] sinfoKey0 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", -3 - 22))).toByteArray();
			// Offset example: with a 5-byte table entry, key[0] uses entry byte 2, key[3] uses
			// byte 0 and key[4] uses byte 1, since (i+2) % 5 wraps. A key longer than the entry
			// reuses the entry cyclically.
			for(int i=0;i<key.length;i++)
				key[i] ^= sinfoKey0[(i+2) % sinfoKey0.length];

			// The vhost counter of the same license type supplies the current count that the cap
			// below is compared against.
			int licenseType = counter.getLicenseType();
			boolean validated = true;
    		long currentCount = vhost.getLicenseCounter(licenseType).getCurrent();
    		
    		switch(licenseType)
    		{
    			// Only type 1 has a vhost cap, taken from the live stream transcoder list. With a
    			// maximum of 3 and 3 already counted, the request fails. A maximum of 0 or less
    			// means no vhost cap. Every other type relies on the server check alone.
    			case 1:
    				int maxTranscodes = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
    				if ((maxTranscodes > 0) && currentCount >= maxTranscodes)
	    				validated = false;
    				break;
    		}

    		// The server validator is the left operand of &&, so it is called on every request,
    		// even when the vhost cap already failed, and it always receives the unmasked key.
    		return ((Server)(vhost.server)).getLicenseValidator().validateLicense(counter, counterHolder, key) && 
    				validated;
		}
    }
    
    /**
     * Validator that first asks the server-wide connection validator and then applies this vhost's
     * own connectionLimit; both must pass. Like LicenseValidator, it XORs the passed key in place,
     * starting two bytes into a different table entry.
     */
    class ConnectionValidator implements IConnectionValidator
    {
    	private VHost vhost = null;
    	
    	public ConnectionValidator(VHost vhost)
    	{
    		this.vhost = vhost;
    	}

		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder counterHolder, byte[] key)
		{
			// unmask the key
			byte[] sinfoKey1 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 19 - -35))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= sinfoKey1[(i+2) % sinfoKey1.length];
			
			// validate connection at the server level
    		boolean validated = ((Server)(vhost.server)).getConnectionValidator().validateConnection(counter, counterHolder, key);
    		
    		// check the vhost level
    		int connectionLimit = vhost.getConnectionLimit();
    		// A limit of 0 or less turns the vhost check off. With a limit of 100 and the vhost
    		// connection counter at 100, the next connection is refused, because the test is >=
    		// rather than >.
    		if (connectionLimit > 0)
    		{
    			if (vhost.getConnectionCounter().getCurrent() >= connectionLimit)
    			{
    				// Telling the client is best effort. A missing client, or any exception from
    				// the notifier, is ignored, and the connection is still refused below.
    				try
    				{
	    				// send a message to the client if we can
	    				IClient cln = counterHolder.getClient();
	    				if (cln != null)
	    					AdminServerNotifier.sendConnectionLicenseLimit(cln, Base64.lastIndexOf(101 / 33, ""));
    				}
    				catch(Exception e)
    				{}

	    			validated = false;
    			}
    		}

    		return validated;
		}
    }
    
    /**
     * Listener attached to each license counter of an application in getApplication. It forwards
     * accept, reject and disconnect events into this vhost's counter of the same type, then checks
     * that the counter left the scratch key in the expected state.
     */
    class LicenseNotifier implements ILicenseNotify
    {
    	private VHost vhost = null;
    	private byte [] licenseKey = null;

		public LicenseNotifier(VHost vhost)
    	{
    		this.vhost = vhost;
    		// The expected key is computed once per notifier. It is a private copy of the shared
    		// key bytes, XORed with a table entry starting eleven bytes in, so the shared array
    		// itself stays unchanged.
    		licenseKey = new byte[ModuleConnect.keyBytes.length];
    		System.arraycopy(ModuleConnect.keyBytes, 0, licenseKey, 0, ModuleConnect.keyBytes.length);
    		
			// unmask the expected key
    		byte[] sinfoKey11 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(25 + 82, ""))).toByteArray();
    		for(int i=0;i<licenseKey.length;i++)
    			licenseKey[i] ^= sinfoKey11[(i+11) % sinfoKey11.length];
    	}
 
		/**
		 * Each returned byte is XORed with another table entry, starting eight bytes in, and
		 * compared with the expected key. The first mismatch is logged and ends the whole process
		 * through System.exit, so counters must hand back exactly the transformed key. Only the
		 * first keyBytes.length bytes are checked.
		 */
		private final void checkLicenseKey(byte [] key)
		{
			// unmask the returned key and compare it with the expected one
    		byte[] sinfoKey8 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-27 - 52, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.keyBytes.length;i++)
			{
				key[i] ^= sinfoKey8[(i+8) % sinfoKey8.length];
				if (key[i]!=licenseKey[i])
				{
		            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(41 * 33, "")+key[i]+""+licenseKey[i]);
					System.exit(0);
				}
			}					
		}
		
		@Override
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder counterHolder, Date licenseDate, long current)
		{
			// Each callback works on a fresh copy of the expected key, because both the vhost
			// counter and checkLicenseKey modify the array they receive; reusing licenseKey would
			// corrupt the reference.
			byte [] testlicenseKey = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(licenseKey, 0, testlicenseKey, 0, ModuleConnect.keyBytes.length);
			// The application counter's license type selects which of the twenty vhost license
			// counters records the acceptance.
			vhost.getLicenseCounter(counter.getLicenseType()).incrementAccept(counterHolder, licenseDate, current, testlicenseKey);
			checkLicenseKey(testlicenseKey);
		}

		@Override
		public void onRejectLicense(LicenseCounter counter, LicenseHolder counterHolder, int action, Date licenseDate, long current)
		{
			byte [] testlicenseKey = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(licenseKey, 0, testlicenseKey, 0, ModuleConnect.keyBytes.length);
			// Same copy-then-check pattern as onAcceptLicense, recording a rejection together with
			// its action code in the vhost counter of the same type.
			vhost.getLicenseCounter(counter.getLicenseType()).incrementReject(counterHolder, action, licenseDate, current, testlicenseKey);
			checkLicenseKey(testlicenseKey);
		}

		@Override
		public void onDisconnect(LicenseCounter counter, LicenseHolder counterHolder, boolean rejected, Date licenseDate, long current)
		{
			byte [] testlicenseKey = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(licenseKey, 0, testlicenseKey, 0, ModuleConnect.keyBytes.length);
			// Disconnect path: the rejected flag is passed through unchanged to the vhost
			// counter's decrement, followed by the same key check.
			vhost.getLicenseCounter(counter.getLicenseType()).decrement(counterHolder, rejected, licenseDate, current, testlicenseKey);
			checkLicenseKey(testlicenseKey);
		}
    }
    
    /**
     * Connection listener added to each application's connection counter. Every event updates two
     * vhost counters before the key check: the key-checked total in connectionCounter and the
     * simple per-type counter in connectionCounters.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
    	private VHost vhost = null;
    	private byte [] licenseKey = null;

		public ConnectionNotifier(VHost vhost)
    	{
    		this.vhost = vhost;
    		licenseKey = new byte[ModuleConnect.keyBytes.length];
    		System.arraycopy(ModuleConnect.keyBytes, 0, licenseKey, 0, ModuleConnect.keyBytes.length);
    		
			// unmask the expected key
    		byte[] sinfoKey11 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 29 * 11))).toByteArray();
    		for(int i=0;i<licenseKey.length;i++)
    			licenseKey[i] ^= sinfoKey11[(i+11) % sinfoKey11.length];
    	}
 
		/**
		 * Same check as LicenseNotifier.checkLicenseKey but with its own table entry; any mismatch
		 * logs and exits the process.
		 */
		private final void checkLicenseKey(byte [] key)
		{
			// unmask the returned key and compare it with the expected one
    		byte[] sinfoKey8 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(23 * 7, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.keyBytes.length;i++)
			{
				key[i] ^= sinfoKey8[(i+8) % sinfoKey8.length];
				if (key[i]!=licenseKey[i])
				{
		            WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 45 + 74)+key[i]+""+licenseKey[i]);
					System.exit(0);
				}
			}					
		}
		
		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder counterHolder, Date licenseDate, long current)
		{
			byte [] testlicenseKey = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(licenseKey, 0, testlicenseKey, 0, ModuleConnect.keyBytes.length);
			vhost.connectionCounter.incrementAccept(counterHolder, licenseDate, current, testlicenseKey);
			// connectionCounters has eight slots, so getConnectionType must return 0 to 7. This
			// line reaches the enclosing VHost's array rather than the vhost field; for notifiers
			// created in getApplication both are the same object.
			connectionCounters[counterHolder.getConnectionType()].incrementAccept(counterHolder, licenseDate, current);
			checkLicenseKey(testlicenseKey);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder counterHolder, int action, Date licenseDate, long current)
		{
			byte [] testlicenseKey = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(licenseKey, 0, testlicenseKey, 0, ModuleConnect.keyBytes.length);
			vhost.connectionCounter.incrementReject(counterHolder, action, licenseDate, current, testlicenseKey);
			// Rejections are recorded in both the key-checked total and the per-type counter, in
			// the same order as acceptances.
			connectionCounters[counterHolder.getConnectionType()].incrementReject(counterHolder, action, licenseDate, current);
			checkLicenseKey(testlicenseKey);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder counterHolder, boolean rejected, Date licenseDate, long current)
		{
			byte [] testlicenseKey = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(licenseKey, 0, testlicenseKey, 0, ModuleConnect.keyBytes.length);
			vhost.connectionCounter.decrement(counterHolder, rejected, licenseDate, current, testlicenseKey);
			// Disconnects decrement both counters, passing the rejected flag to each.
			connectionCounters[counterHolder.getConnectionType()].decrement(counterHolder, rejected, licenseDate, current);
			checkLicenseKey(testlicenseKey);
		}
    }
    
	/**
	 * Maps client id to client for every client of this vhost. Reads and writes go through
	 * applicationLock, the same lock that guards applicationMap.
	 */
	private Map<Integer,IClient> clientMap = new HashMap<Integer,IClient>();
	/**
	 * Maps application name to Application. Entries are created lazily by getApplication and
	 * removed by unloadApplication, always under the write side of applicationLock.
	 */
	private Map applicationMap = new HashMap();
	private ClientID clientIds = new ClientID(100);
	/**
	 * Id sources: getNextNetConnectionId and getNextMediaCasterId synchronize on these objects, so
	 * concurrent callers never receive the same id.
	 */
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	private MediaCasterID mediaCasterIds = new MediaCasterID(100);
	/**
	 * Milliseconds a client may go untouched before checkClientTimeout kills it. It is read on
	 * every watchdog pass, so a change through setClientTimeout applies from the next pass.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maxPendingWriteBytes = 0;
	/**
	 * 524288 bytes is 512 KiB.
	 */
	private int maxPendingReadBytes = 524288;
	private int maxSetBufferTime = 0;
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	/**
	 * A value of 0 or less disables closeUnidentifiedSessions entirely.
	 */
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
	/**
	 * -1 means no scan has run yet, which makes the first watchdog pass scan at once instead of
	 * waiting half a timeout.
	 */
	private long lastUnidentifiedCheckTime = -1;

	/**
	 * A size of 0 means init builds no vhost pool and the getters hand out the server's shared
	 * pool instead. The handler pool size below works the same way.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	/**
	 * Thread count handed to ioScheduler.init; it is read only once, in init.
	 */
	private int fileIOPoolSize = 20;
	private VHostWatchdog watchdog = null;
	private HostPortList hostPortList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	/**
	 * Maps HostPort to a small map holding the acceptor and its handler under two fixed keys.
	 * Access synchronizes on this map, except closeHostPort, which reads it directly.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight slots indexed by type. The constructor fills it in the same loop as
	 * connectionCounters, so both arrays must keep the same length.
	 */
	private IOPerformanceCounter [] ioPerformanceCounters = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type from 0 to 19, each wired to licenseValidator. getLicenseCounter
     * returns null for larger types.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
 
    /**
     * Field initializers run before the constructor body, so both validators already exist when
     * the constructor hands licenseValidator to the counters.
     */
    private LicenseValidator licenseValidator = new LicenseValidator(VHost.this); 
    private ConnectionCounterSimple [] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(VHost.this);
	private IServer server = null;
	private ElapsedTimer startTimer = new ElapsedTimer();
	private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext(); 
	/**
	 * The lock is reentrant, which lets killClient, removeClient and unloadApplication take the
	 * write lock again while shutdown or removeIdleApplications already hold it.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
    private IdleWorkersUtil idleWorkers = null;
    private VHostSessionMap sessionMap = new VHostSessionMap(this);
	private String byteArrayOutputStreamClassPath = "";
	/**
	 * Class that getOutputStream instantiates; null when the configured class could not be loaded.
	 */
	private Class byteArrayOutputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	
    private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
    private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Shared generator taken from the server in the constructor, so client ids are unique across
	 * vhosts; removeClient hands ids back to it.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Milliseconds slept between consecutive startup streams. init overwrites it from a property,
	 * using the current value as the default.
	 */
	private int startupStreamsDelayTime = 0;
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	private boolean startupStreamsEnabled = true;
	/**
	 * Defaults to this object. A replacement set through setHTTPStreamerRequestValidator is what
	 * getHTTPStreamerRequestValidator returns; the rtsp validator below works the same way.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpStreamerMaxPathLen = 2048;
	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	private DvrStoreList dvrStoreList = new DvrStoreList(); 
	
	/**
	 * Builds everything that does not depend on the home path; configuration and threads wait for
	 * init. The optional module is loaded last, after all counters exist, because it receives this
	 * instance.
	 */
	public VHost(String name)
    {
		this.name = name;

		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		// Server.getInstance must already be available when a vhost is constructed, since the
		// client id generator comes from it.
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();

		// Loads the default output stream class. A load failure is only logged, and
		// getOutputStream then returns null.
		this.setByteArrayOutputStreamBaseClassPath(JSON.indexOf("",101 - 22));
		
		// One loop fills both eight-slot arrays, so an IO counter and a connection counter exist
		// for every type index.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Counter i is created with its own type i and given this vhost's license validator, so
		// every license type gets the transcoder cap check.
		for(int i=0;i<licenseCounters.length;i++)
		{			
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		loadModule();
    }

	/**
	 * Uses reflection to load a class by name and create an instance through its no-argument
	 * constructor. It then calls a method taking an IVHost with this vhost and stores the instance
	 * and class in properties. Any failure, including the class being absent, is swallowed, so the
	 * vhost works without the module.
	 */
	private final void loadModule()
	{
		// load the optional module class by name and hand it this vhost
		
		try
		{
			Class winMediaClass = Class.forName(JSON.indexOf("",204));
			if (winMediaClass != null)
			{
				// Class.newInstance needs an accessible no-argument constructor; any exception
				// falls into the empty catch below and leaves properties untouched.
				Object winMedia = winMediaClass.newInstance();
				if (winMedia != null)
				{
					Method method = winMediaClass.getMethod(JSON.indexOf("", 13 * 11), new Class[]{com.lanteza.wms.vhost.IVHost.class});
					if (method != null)
					{
						method.invoke(winMedia, new Object[]{this});
						// The instance and class are stored only after the method call succeeded,
						// so a failed setup leaves nothing for invokeModuleMethod to find.
						properties.put(JSON.indexOf("", 192 / 54), winMedia);
						properties.put(JSON.indexOf("",131), winMediaClass);
					}
				}
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Calls a public no-argument method by name on a module instance kept in properties. When
	 * nothing is stored, or the method is missing or throws, the call silently does nothing.
	 */
	private final void invokeModuleMethod(String methodName)
	{
		// invoke a no-argument method on the loaded module, if any
		
		try
		{
			Class winMediaClass = (Class)properties.get(Base64.lastIndexOf(163 / 40, "")); 
			if (winMediaClass != null)
			{
				Object winMedia = properties.get(Base64.lastIndexOf(1427 / 244, "")); 
				if (winMedia != null)
				{
					Method method = winMediaClass.getMethod(methodName);
					if (method != null)
						method.invoke(winMedia);
				}
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Called as the last step of init. The start and stop wrappers below use the same lookup with
	 * other method names.
	 */
	public void initWinMedia()
	{
		invokeModuleMethod(JSON.indexOf("",84));	
	}
	
	public void startWinMedia()
	{
		invokeModuleMethod(JSON.indexOf("",38));
	}
	
	public void stopWinMedia()
	{
		invokeModuleMethod(JSON.indexOf("",255));
	}

	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}
	
    /**
     * Order matters here. The home path must be set before loadConfigFiles builds file paths from
     * it. Pool sizes, idle worker settings and the startup delay are read only after the config
     * files are loaded, so values set while loading take effect. Calling init twice would start a
     * second watchdog thread.
     */
    @Override
    @NoMBean
    public void init(String homePath)
    {
        this.homePath = this.resolveHomePath(homePath);

        loadConfigFiles();
        
        initLogging();
        
        this.watchdog = new VHostWatchdog(this, 500);
        this.watchdog.setName(Base64.lastIndexOf(25 * 3, ""));
        // As a daemon thread, the watchdog does not keep the JVM alive on its own; shutdown stops
        // it with halt.
        this.watchdog.setDaemon(true);
        this.watchdog.start();

        this.ioScheduler.init(fileIOPoolSize);
        
        // Only a positive size creates a vhost-owned pool; with 0 the pool getters fall back to
        // the server's pools.
        if (coreTransportPoolSize > 0)
        {
        	this.transportThreadPool = new ThreadPool(this, JSON.indexOf("", 21 * 53)+name);
        	this.transportThreadPool.init(coreTransportPoolSize);
        }

        if (coreHandlerPoolSize > 0)
        {
        	this.handlerThreadPool = new ThreadPool(this, JSON.indexOf("", 701 / 147) + name);
        	this.handlerThreadPool.init(coreHandlerPoolSize);
        }
        
        // These settings are copied once. Later calls to setIdleWorkerCount and similar setters do
        // not reach the running workers.
        idleWorkers.setWorkerCount(getIdleWorkerCount());
        idleWorkers.setPollFreq(getIdleCheckFrequency());
        idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
        idleWorkers.start();
        
        udpTransportManager.init(this);
        
        rtpContext.init();
        httpStreamerContext.init();
        liveStreamRecordManager.init(this);
        
        // startup streams config
        startupStreamsDelayTime = properties.getPropertyInt(JSON.indexOf("", 5 * 59), startupStreamsDelayTime);
        
        // The optional module is initialized last, after every context is running.
        initWinMedia();
    }
	
    /**
     * Returns false whenever the server takes its configuration from a URL. Otherwise it compares
     * File objects, which compare path strings without resolving them, so a relative and an
     * absolute spelling of one folder count as different. homePath must already be set by init.
     */
    public boolean isHomePathAppPath()
    {
    	if (Bootstrap.isServerURLConfig())
    		return false;
    	
    	String appPath = Bootstrap.getServerHome(1);
    	File homePathFile = new File(homePath);
    	File appPathFile = new File(appPath);
    	return homePathFile.equals(appPathFile);
    }

    private final void initLogging()
    {
    	// Skipped when the vhost home is the server home itself. Otherwise a local settings file
    	// wins, and only when it is absent is the remote config URL asked, with the vhost name as
    	// a parameter. With neither source, logging stays as it was.
    	if (isHomePathAppPath())
    		return;

		String loggingSettingsPath = homePath+File.separatorChar+JSON.indexOf("", 33 * 7)+File.separatorChar+Base64.lastIndexOf(970 / 243, "");

		if (new File(loggingSettingsPath).exists())
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(loggingSettingsPath), this);
		else if (Bootstrap.getConfigURL() != null)
		{
			WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.indexOf("", -57 - 63)+URLUtils.encodeValue(getName())+Base64.lastIndexOf(115 - 110, "")+URLUtils.encodeValue(JSON.indexOf("", 598 / 127))), this);
		}
    }
    
    /**
     * Tears down in a fixed order. Protocol contexts and idle workers stop first. Then, under the
     * application write lock, every client is killed and every application unloaded immediately.
     * Only after that do the watchdog, pools and IO scheduler stop. The watchdog is created in
     * init, so init must have run.
     */
    @Override
    public void shutdown()
    {
    	List keyList = new ArrayList();
    	
    	rtpContext.shutdown();
    	httpStreamerContext.shutdown();
    	transcoderVODContext.shutdown();
    	
    	idleWorkers.halt();
    	
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.writeLock().lock();
    	try
    	{
        	// clients
        	keyList.addAll(clientMap.keySet());
        	// Keys are copied first because killClient removes entries from clientMap; iterating
        	// the map itself while it shrinks would throw ConcurrentModificationException.
        	for(Iterator itrList = keyList.iterator(); itrList.hasNext();)
        	{
        		Integer clientId = (Integer)itrList.next();
        		killClient(clientId);
        	}
        	keyList.clear();

        	// applications
        	Set<String> appKeys = applicationMap.keySet();
        	// Names are copied into the list before any unload, since unloadApplication removes
        	// them from applicationMap.
        	for(Iterator itrList = appKeys.iterator(); itrList.hasNext();)
        		keyList.add(new String((String)itrList.next()));

        	for(Iterator itrList = keyList.iterator(); itrList.hasNext();)
        	{
        		String key = (String)itrList.next();
        		IApplication app = getApplication(key);
        		// The logging context is cleared before and after each unload, so no application's
        		// context carries over into the next step.
        		VHostUtils.clearLoggingContext();
        		if (app != null)
        			unloadApplication(app, true);
        		VHostUtils.clearLoggingContext();
        	}
        	
        	keyList.clear();
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 35 + 40), e);
    	}
    	finally
    	{
    		applicationLockRW.writeLock().unlock();
    	}

        // The watchdog is stopped only after clients and applications are gone, so it cannot
        // reload or time out anything mid-shutdown while the lock is held.
        watchdog.halt();
        if (transportThreadPool != null)
        {
        	transportThreadPool.terminate();
        	transportThreadPool = null;
        }

        if (handlerThreadPool != null)
        {
        	handlerThreadPool.terminate();
        	handlerThreadPool = null;
        }
                
        if (ioScheduler != null)
        	ioScheduler.terminate();

        // Nulled after terminate, so later getIOScheduler callers see null rather than a
        // terminated scheduler.
        ioScheduler = null;
    }

	/**
	 * Uses removeFiles false, so the application's files stay on disk.
	 */
	@Override
	public void shutdownApplication(String name)
	{
		shutdownApplication(name, false);
	}
	
	/**
	 * Recursively deletes the application's folder when a path resolves and exists. A failure is
	 * logged, not thrown, so the caller's shutdown continues.
	 */
	private final void deleteApplicationFiles(String name)
	{
		try
		{
			String appPath = Application.getApplicationPath(this, name);
			if (appPath != null)
			{
				File f = new File(appPath);
				if (f.exists())
					FileUtils.deleteFolder(f);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 113 + 109)+name+JSON.indexOf("", -3 - -7), e);
		}
	}
	
    /**
     * Runs entirely under the application write lock. An unknown name is not an error: its folder
     * is still removed when removeFiles is set. For a loaded application, the running flag is
     * cleared first. Then files are removed if asked, each named instance is shut down, and
     * finally the application is unloaded without the immediate flag.
     */
    @Override
    public void shutdownApplication(String name, boolean removeFiles)
    {
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.writeLock().lock();
    	try
    	{
    		Application application = (Application)applicationMap.get(name);
    		if (application == null)
    		{
    			if (removeFiles)
    				deleteApplicationFiles(name);
    		}
    		else
    		{
    			application.setRunningToFalse();
        		
    			if (removeFiles)
    				deleteApplicationFiles(name);
    			
        		List<String> keys = application.getAppInstanceNames();
        		for(String instance:keys)
        			application.shutdownAppInstance(instance);
        		
        		unloadApplication(application, false);
    		}
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 323 / 74), e);
    	}
    	finally
    	{
    		applicationLockRW.writeLock().unlock();
    	}
    }
	
	/**
	 * Passes a null instance name, which the two-argument form replaces with the default instance
	 * name.
	 */
	@Override
	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}
	
	/**
	 * Null names are replaced with defaults. getApplication creates the application when its
	 * folder exists, then the instance is requested. The result is true when an instance comes
	 * back, and false for an unknown application or a logged exception. The write lock is held
	 * throughout, so an unload cannot interleave.
	 */
	@Override
	public boolean startApplicationInstance(String appName, String instanceName)
	{
        boolean result = false;
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.writeLock().lock();
    	try
    	{
    		if (appName == null)
    			appName = JSON.indexOf("", 39 + 56);
    		
    		if (instanceName == null)
    			instanceName = JSON.indexOf("", 79 - 37);

    		IApplication application = getApplication(appName);
    		if (application != null)
            {
                IApplicationInstance appInstance = application.getAppInstance(instanceName);
                if (appInstance != null)
                    result = true;
            }
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(120 + 39, ""), e);
    	}
    	finally
    	{
    		applicationLockRW.writeLock().unlock();
    	}
    	
        return result;
	}
	
	@Override
	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}
	
	/**
	 * Same lookup as startApplicationInstance, followed by touch on the instance. Returns true
	 * only when the instance was found and touched.
	 */
	@Override
	public boolean touchApplicationInstance(String appName, String instanceName)
	{
        boolean result = false;
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.writeLock().lock();
    	try
    	{
    		if (appName == null)
    			appName = Base64.lastIndexOf(43 * 43, "");
    		
    		if (instanceName == null)
    			instanceName = Base64.lastIndexOf(29 * 45, "");

    		IApplication application = getApplication(appName);
    		if (application != null)
            {
                IApplicationInstance appInstance = application.getAppInstance(instanceName);
                if (appInstance != null)
                {
                	appInstance.touch();
                    result = true;
                }
            }
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(23 - 58, ""), e);
    	}
    	finally
    	{
    		applicationLockRW.writeLock().unlock();
    	}
    	
        return result;
	}
	
    /**
     * Lists application folders on disk, not loaded applications. It returns every directory under
     * the applications subfolder of the home path whose name lacks the excluded prefix. When a
     * config URL is set, folder names from it are added too, without removing duplicates.
     */
    @Override
	public List getApplicationFolderNames()
    {
    	List result = new ArrayList();
    	
        String webAppsDir = getHomePath() + JSON.indexOf("", -35 - 31);
        File appsDir = new File(webAppsDir);
        if (appsDir.exists())
        {
            File[] files = appsDir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File appDir = files[i];

                if (appDir.getName().startsWith(""))
					continue;

                if (appDir.exists() && appDir.isDirectory())
                {
                    result.add(appDir.getName());
                }
            }
        }
        
        if (Bootstrap.getConfigURL() != null)
    	{
    		result.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.lastIndexOf(86 + 60, "")+URLUtils.encodeValue(getName())+JSON.indexOf("", 19 + 23)+URLUtils.encodeValue(JSON.indexOf("", -6 - -45)))));
        }
        
        return result;
    }

    /**
     * Takes a snapshot of loaded application names under the read lock; the copy stays valid if
     * applications load or unload afterwards.
     */
    @Override
	public List getApplicationNames()
    {
        List result = new ArrayList();
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.readLock().lock();
    	try
    	{
            result.addAll(applicationMap.keySet());
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(50 + 41, ""), e);
    	}
    	finally
    	{
    		applicationLockRW.readLock().unlock();
    	}
    	
        return result;
    }
    
    /**
     * The application's IO statistics are folded into the vhost counter before it shuts down, so
     * vhost totals keep its traffic. The map entry is removed under the write lock, and listeners
     * are told after it is released. Callers such as shutdown already hold the write lock, which
     * works because the lock is reentrant.
     */
    private final void unloadApplication(IApplication application, boolean shutdownNow)
    {
    	((Application)application).setRunningToFalse();
    	((Application)application).addIOPerformance(getIoPerformanceCounter());
    	application.shutdown(shutdownNow);
    	
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.writeLock().lock();
    	try
    	{
    		// remove application from the map
    		String name = application.getName();
            applicationMap.remove(name);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 410 / 107), e);
    	}
    	finally
    	{
    		applicationLockRW.writeLock().unlock();
    	}
    	
    	notifyApplicationDestroy(application);
    }

    /**
     * Returns the path unchanged.
     */
    private final String resolveHomePath(String homePath)
    {
        return homePath;
    }

    @Override
	public String getProperty(String name)
    {
        return properties.getPropertyStr(name);
    }

    /**
     * Every configuration is tried from up to three sources in turn: a file in the local config
     * folder, the remote config URL with the vhost name and file name as parameters, and a
     * built-in default. The first source that loads wins. If all fail, the local path is logged as
     * an error and startup continues. The vhost settings and startup streams have no built-in
     * default.
     */
    private final void loadConfigFiles()
	{
		String configURL = Bootstrap.getConfigURL();
		String configPath = homePath + Base64.lastIndexOf(-1 - 9, "");
		String configFolder = Base64.lastIndexOf(-1 - 63, "");
		boolean loaded = false;

		// load stream types
		String streamsXMLStr = configPath + Base64.lastIndexOf(53 * 23, "");
		// Each block resets loaded, so one configuration's success never skips the next
		// configuration.
		loaded = false;
		if(!loaded && (new File(streamsXMLStr)).exists())
		{
			loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamsXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(64 - 4, ""));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(44 + 40, "") + URLUtils.encodeValue(getName()) + JSON.indexOf("", 12 + 99) + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(575 / 118, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 421 / 137));
		}

		if(!loaded)
		{
			// Built-in default source; its success is logged at debug level only, unlike the other
			// two sources.
			loaded = StreamUtils.loadConfigFile(streamTypes, JSON.indexOf("", 948 / 234));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(33 * 63, ""));
		}

		// Missing stream types are logged but do not stop startup; the same holds for every block
		// below.
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(51 * 53, "") + streamsXMLStr);

		// load media readers
		String mediaReadersXMLStr = configPath + Base64.lastIndexOf(27 + 126, "");
		loaded = false;
		if(!loaded && (new File(mediaReadersXMLStr)).exists())
		{
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(mediaReadersXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 54 - -57));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", -12 - 30) + URLUtils.encodeValue(getName()) + JSON.indexOf("", 51 * 53) + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(32 + 85, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(47 * 45, ""));
		}

		if(!loaded)
		{
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, Base64.lastIndexOf(1016 / 169, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(124 - 30, ""));
		}

		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 113 + 99) + mediaReadersXMLStr);

		// load media writers
		String mediaWritersXMLStr = configPath + JSON.indexOf("", 80 + 60);
		loaded = false;
		if(!loaded && (new File(mediaWritersXMLStr)).exists())
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(mediaWritersXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 57 * 13));
		}

		if(!loaded && configURL != null)
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", 759 / 157) + URLUtils.encodeValue(getName()) + JSON.indexOf("", 11 * 19) + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(51 * 49, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 36 - -30));
		}
		
		if(!loaded)
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, JSON.indexOf("", 157 / 37));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.indexOf("", 46 + 114));
		}

		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 199 / 52) + mediaWritersXMLStr);

		// load mp3 tags
		String mp3TagsXMLStr = configPath + Base64.lastIndexOf(31 - -12, "");
		loaded = false;
		if(!loaded && (new File(mp3TagsXMLStr)).exists())
		{
			// Fills the public mp3TagMap in place, so any entries already in it remain.
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagsXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 78 + 22));
		}

		if(!loaded && configURL != null)
		{
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", 33 * 33) + URLUtils.encodeValue(getName()) + JSON.indexOf("", 483 / 155) + URLUtils.encodeValue(configFolder + JSON.indexOf("", 63 - -17))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(124 - 67, ""));
		}
		
		if(!loaded)
		{
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, Base64.lastIndexOf(35 * 39, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.indexOf("", -41 - -16));
		}


		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 3 * 41) + mp3TagsXMLStr);

		// CEA Caption conversions
		String ceaCCXMLStr = configPath + Base64.lastIndexOf(127 - 33, "");
		loaded = false;
		if(!loaded && (new File(ceaCCXMLStr)).exists())
		{
			// Loads caption conversion settings into the ceaCaptionConversionContext field that is
			// already in place.
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(ceaCCXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(1358 / 239, ""));
		}

		if(!loaded && configURL != null)
		{
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", 814 / 166) + URLUtils.encodeValue(getName()) + JSON.indexOf("", 108 - 41) + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(33 - 22, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(15 * 25, ""));
		}
		if(!loaded)
		{
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, Base64.lastIndexOf(-17 + 119, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.indexOf("", 297 / 62));
		}

		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(39 * 25, "") + ceaCCXMLStr);

		// load HTTP streamers
		String httpStreamerXMLStr = configPath + JSON.indexOf("", 58 - 35);
		loaded = false;
		if(!loaded && (new File(httpStreamerXMLStr)).exists())
		{
			// This and most following loaders receive the whole vhost instead of one list.
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 706 / 227));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(-43 - 45, "") + URLUtils.encodeValue(getName()) + JSON.indexOf("", 94 + 7) + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(31 - 10, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(7 * 49, ""));
		}
		
		if(!loaded)
		{
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, Base64.lastIndexOf(48 - -22, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(6 + 120, ""));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(16 + 8, "") + httpStreamerXMLStr);

		// load live stream packetizers
		String liveStreamPacketizerXMLStr = configPath + Base64.lastIndexOf(47 - 17, "");
		loaded = false;
		if(!loaded && (new File(liveStreamPacketizerXMLStr)).exists())
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamPacketizerXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(855 / 151, ""));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", 490 / 153) + URLUtils.encodeValue(getName()) + JSON.indexOf("", -1 - 38) + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(61 * 61, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(11 - -5, ""));
		}
		
		if(!loaded)
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, JSON.indexOf("", 17 * 41));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(11 + 59, ""));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(1386 / 213, "") + liveStreamPacketizerXMLStr);

		// load live stream transcoders
		String liveStreamTranscoderXMLStr = configPath + JSON.indexOf("", 17 * 25);
		loaded = false;
		if(!loaded && (new File(liveStreamTranscoderXMLStr)).exists())
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamTranscoderXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 883 / 232));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", 76 + 92) + URLUtils.encodeValue(getName()) + JSON.indexOf("", 109 + 66) + URLUtils.encodeValue(configFolder + JSON.indexOf("", 9 * 9))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(3 * 23, ""));
		}
		
		if(!loaded)
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, Base64.lastIndexOf(-42 - 30, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(-28 - -58, ""));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(3 * 53, "") + liveStreamTranscoderXMLStr);

		// load DVR settings
		String dvrXMLStr = configPath + Base64.lastIndexOf(212 / 56, "");
		loaded = false;
		if(!loaded && (new File(dvrXMLStr)).exists())
		{
			loaded = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 202 / 54));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", 74 + 2) + URLUtils.encodeValue(getName()) + JSON.indexOf("", 5 * 29) + URLUtils.encodeValue(configFolder + JSON.indexOf("", 49 * 45))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(63 - 7, ""));
		}
		
		if(!loaded)
		{
			loaded = DvrUtils.loadConfigFile(this, Base64.lastIndexOf(88 - 51, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.indexOf("", 6 - -15));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(1380 / 205, "") + dvrXMLStr);

		// load vhost settings
		String vhostXMLStr = configPath + JSON.indexOf("", 59 * 25);
		// Vhost settings are loaded after the stream, reader, writer, packetizer, transcoder and
		// DVR files, and before media casters, RTP and authentication. Success is not logged, and
		// there is no built-in fallback.
		loaded = false;
		if(!loaded && (new File(vhostXMLStr)).exists())
		{
			loaded = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostXMLStr));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(40 - 15, "") + URLUtils.encodeValue(getName()) + JSON.indexOf("", 55 * 11) + URLUtils.encodeValue(configFolder + JSON.indexOf("", 219 / 48))));
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", -29 + 79) + vhostXMLStr);
		}
		
		// load media casters
		String mediaCastersXMLStr = configPath + JSON.indexOf("", 22 + 59);
		loaded = false;
		if(!loaded && (new File(mediaCastersXMLStr)).exists())
		{
			loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCastersXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 554 / 106));
		}

		// Unlike most other blocks, a successful remote load of media casters is not logged.
		if(!loaded && configURL != null)
		{
			loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", -64 - 2) + URLUtils.encodeValue(getName()) + JSON.indexOf("", 3 * 57) + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(47 * 33, ""))));
		}
		
		if(!loaded)
		{
			loaded = MediaCasterUtils.loadConfigFile(this, JSON.indexOf("", 53 * 11));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.indexOf("", -16 - -2));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 70 + 46) + mediaCastersXMLStr);
		
		// load RTP settings
		String rtpXMLStr = configPath + JSON.indexOf("", 160 / 43);
		loaded = false;
		if(!loaded && (new File(rtpXMLStr)).exists())
		{
			// RTP settings go into the RTP context rather than the vhost, and all three sources
			// target that same context.
			loaded = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(rtpXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(429 / 79, ""));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(45 * 45, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(49 + 95, "") + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(15 + 72, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 594 / 119));
		}
		
		if(!loaded)
		{
			loaded = RTPUtils.loadConfigFile(getRTPContext(), JSON.indexOf("", 35 - -34));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(23 - -18, ""));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(57 * 57, "") + rtpXMLStr);

		// load authentication settings
		String authenticationXMLStr = configPath + JSON.indexOf("", 365 / 91);
		loaded = false;
		if (!loaded && (new File(authenticationXMLStr)).exists())
		{
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 55 - 35));
		}

		if(!loaded && configURL != null)
		{
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(399 / 107, "") + URLUtils.encodeValue(getName()) + JSON.indexOf("", 36 - 5) + URLUtils.encodeValue(configFolder + JSON.indexOf("", 43 * 25))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(75 + 76, ""));
		}
		
		if(!loaded)
		{
			loaded = AuthenticationUtils.loadConfigFile(this, Base64.lastIndexOf(114 - 17, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(27 * 37, ""));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 35 * 63) + authenticationXMLStr);

		// load startup streams
		String startupstreamsXMLStr = configPath + JSON.indexOf("", 33 * 35);
		// Startup streams are only collected here. startStartupStreams starts them later, and
		// nothing is logged on success.
		loaded = false;
		if(!loaded && (new File(startupstreamsXMLStr)).exists())
		{
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupstreamsXMLStr));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(10 + 24, "") + URLUtils.encodeValue(getName()) + JSON.indexOf("", 8 + 90) + URLUtils.encodeValue(configFolder + JSON.indexOf("", 43 + 108))));
		}
		
		if(!loaded)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 476 / 77) + startupstreamsXMLStr);
		}
		
		// load timed text providers
		String timedTextProvidersXMLStr = configPath + JSON.indexOf("", 37 * 7);
		loaded = false;
		if(!loaded && (new File(timedTextProvidersXMLStr)).exists())
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(timedTextProvidersXMLStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 61 * 7));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", 23 * 15) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(45 * 3, "") + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(6 + 8, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(99 + 100, ""));
		}
		
		if(!loaded)
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, JSON.indexOf("", -60 - -23));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.indexOf("", 48 + 82));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 21 - -6) + timedTextProvidersXMLStr);
		
		// load push publish profiles
		String pushHomeStr = configPath + Base64.lastIndexOf(9 * 15, "");
		loaded = false;
		if(!loaded && (new File(pushHomeStr)).exists())
		{
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(pushHomeStr));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 98 - 41));
		}
		
		if(!loaded && configURL != null)
		{
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", 61 + 100) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(276 / 52, "") + URLUtils.encodeValue(configFolder + Base64.lastIndexOf(78 + 54, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(63 * 41, ""));
		}
		
		if(!loaded)
		{
			loaded = PushPublishUtils.loadConfigFile(this, Base64.lastIndexOf(34 - 62, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(73 + 121, ""));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(37 * 3, "") + pushHomeStr);
		
		// Adapters registered while the config files were read are initialized only now, once
		// every file has been processed.
		initHTTPStreamerAdapters();
	}
		
    @Override
    @NoMBean
    public StreamList getStreamTypes()
    {
    	return streamTypes;
    }

    @Override
	public int getClientTimeout()
    {
        return this.clientTimeout;
    }

    @Override
    public int getNextNetConnectionId()
    {
    	synchronized(netConnectionIds)
        {
        	return netConnectionIds.incNetConnectionID();
        }
    }
    
    public int getNextMediaCasterId()
    {
    	synchronized(mediaCasterIds)
        {
        	return mediaCasterIds.incMediaCasterID();
        }
    }
    

    /**
     * Client id -1 with create set allocates a new id from the shared generator and registers a
     * new Client under the write lock; -1 without create returns null. Any other id is a plain
     * lookup under the read lock and returns null when absent.
     */
    @Override
	@NoMBean
	public IClient getClient(int clientId, boolean create)
    {
		IClient client = null;
		WMSReadWriteLock applicationLockRW = getApplicationLock();
		
		if (clientId == -1)
		{
			if (create)
        	{
                int nextClientId = clientIdGenerator.getNextId();
            	applicationLockRW.writeLock().lock();
            	try
            	{
                	client = new Client(this, nextClientId);
                    clientMap.put(new Integer(nextClientId), client);
            	}
            	catch(Exception e)
            	{
                    WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(126 - 75, ""), e);
            	}
            	finally
            	{
            		applicationLockRW.writeLock().unlock();
            	}
        	}
		}
        else
		{
        	applicationLockRW.readLock().lock();
        	try
        	{
                client = clientMap.get(new Integer(clientId));
        	}
        	catch(Exception e)
        	{
                WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 27 - -44), e);
        	}
        	finally
        	{
        		applicationLockRW.readLock().unlock();
        	}
		}

		return client;
    }

    /**
     * Moves a client from the vhost it reports to into this one. The old vhost's lock guards the
     * removal and this vhost's lock the insertion. The two locks are never held at once, so two
     * vhosts reparenting toward each other cannot deadlock, but briefly the client is in neither
     * map. srcReadWriteLock belongs to this vhost.
     */
    @Override
    @NoMBean
	public void reparentClient(IClient client)
    {
    	VHost srcVHost = (VHost)client.getVHost();
    	int clientId = client.getClientId();
    	WMSReadWriteLock srcReadWriteLock = this.getApplicationLock();
    	WMSReadWriteLock dstReadWriteLock = srcVHost.getApplicationLock();
    	
    	// remove the client from its current vhost
    	dstReadWriteLock.writeLock().lock();
    	try
    	{
    		srcVHost.clientMap.remove(new Integer(clientId));
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 560 / 184), e);
    	}
    	finally
    	{
    		dstReadWriteLock.writeLock().unlock();
    	}
    		
    	// reparent the client
    	srcReadWriteLock.writeLock().lock();
    	try
    	{
    		// The client is repointed at this vhost before it is added to this map, both under
    		// this vhost's write lock.
    		client.reparentClient(this);
            clientMap.put(new Integer(clientId), client);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(11 + 113, ""), e);
    	}
    	finally
    	{
    		srcReadWriteLock.writeLock().unlock();
    	}
    }
    
    @Override
    @NoMBean
	public IClient getClient(int clientId)
    {
    	return getClient(clientId, false);
    }

    /**
     * Copies the names under the read lock and runs each application's own doWatchdog without
     * holding the lock. The write lock is taken only for the instance-count check and unload. An
     * application is unloaded only when its count is 0 at that moment, so one that gained an
     * instance meanwhile stays loaded.
     */
    private final void removeIdleApplications()
	{

        List appKeys = new ArrayList();
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.readLock().lock();
    	try
    	{
            appKeys.addAll(applicationMap.keySet());
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(2 - -38, ""), e);
    	}
    	finally
    	{
			applicationLockRW.readLock().unlock();
    	}
			
		for(Iterator itrApps = appKeys.iterator(); itrApps.hasNext();)
		{
			String appName = (String)itrApps.next();
	        // getApplication can also recreate an application that was unloaded after the
	        // snapshot, as long as its folder still exists.
	        IApplication tmpApplication = getApplication(appName);
	        if (tmpApplication == null)
	        	continue;

	        VHostUtils.clearLoggingContext();
	        ((Application)tmpApplication).doWatchdog();
	        applicationLockRW.writeLock().lock();
	        try
	        {
	            if (tmpApplication.getInstanceCount() == 0)
	                unloadApplication(tmpApplication, false);
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", 679 / 129), e);
	        }
	        finally
	        {
	        	applicationLockRW.writeLock().unlock();
	        }
	        
	        VHostUtils.clearLoggingContext();
		}
		
		appKeys.clear();
    }
    
   
    /**
     * Called repeatedly by the watchdog thread. Each task sits in its own try block, so an
     * exception in one is logged and later tasks still run on this pass. The order is client
     * timeouts, idle applications, IO statistics, UDP, RTP, HTTP streamer, VOD transcoder, push
     * publish and unidentified sessions.
     */
    @NoMBean
    public void doWatchdog()
    {
    	// Local switch for trace logging of each step; while false, nothing extra is logged.
    	boolean debug = false;
    	
        try
        {
        	if (debug)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(984 / 204, ""));
        	
            checkClientTimeout();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", 486 / 142), e);
        }
		
        try
        {
        	if (debug)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.indexOf("", 10 - 59));
        	
        	removeIdleApplications();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(54 + 21, ""), e);
        }
        
        try
        {
        	if (debug)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(76 + 90, ""));
        	
        	updateApplicationIOPerformance();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", -62 - 35), e);
        }
        
        try
        {
        	getUDPTransportManager().doIdle();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(111 - 60, ""), e);
        }
        
        try
        {
        	getRTPContext().doWatchdog();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(451 / 89, ""), e);
        }

        try
        {
        	getHTTPStreamerContext().doWatchdog();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(13 * 61, ""), e);
        }
        
        try
        {
        	getTranscoderVODContext().doWatchdog();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", -42 - -26), e);
        }

        try
        {
        	getPushPublishContext().doWatchdog();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(1382 / 244, ""), e);
        }
        
        try
        {
        	closeUnidentifiedSessions();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(1068 / 200, ""), e);
        }
    }
    
    /**
     * Throttled to run at most once per half timeout: with the default 30000 ms, a scan happens
     * only when more than 15000 ms have passed since the last. Only IoSession entries are closed,
     * and close errors are ignored.
     */
    private final void closeUnidentifiedSessions()
    {
    	long now = System.currentTimeMillis();
    	if (unidentifiedSessionTimeout > 0 &&
    		(	lastUnidentifiedCheckTime < 0  ||
    			(now - lastUnidentifiedCheckTime) > (unidentifiedSessionTimeout/2))
    	   )
    	{
    		lastUnidentifiedCheckTime = now;
    		List sessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
    		if (sessions != null)
    		{
    			for(Object key:sessions)
    			{
    				if (key instanceof IoSession)
    				{
                		// A placeholder host is used in the log line when the remote address
                		// cannot be read.
                		String host = JSON.indexOf("", 28 - 32);
                		try
                		{
                			host = ((IoSession)key).getRemoteAddress().toString();
                		}
                		catch(Exception e)
                		{
                			host = Base64.lastIndexOf(21 - 9, "");
                		}
                		
    					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(24 - -49, "")+host);
            			try
            			{
            				((IoSession)key).close();
            			}
            			catch(Exception e2) {}
    				}
    			}
    		}
        	
    	}
    }

	/**
	 * Copies the applications under the read lock and lets each update its IO statistics outside
	 * it, so slow updates never hold the lock.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean debug = false;
		List appList = new ArrayList();
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.readLock().lock();
    	try
    	{
            appList.addAll(applicationMap.values());
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(788 / 211, ""), e);
    	}
    	finally
    	{
			applicationLockRW.readLock().unlock();
    	}
		
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.indexOf("", 29 * 45)+appList.size());

		for(Iterator itrApps = appList.iterator(); itrApps.hasNext();)
		{
			Application app = (Application)itrApps.next();
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.indexOf("", 46 - 36)+app.getName());
			app.updateIOPerformance();
		}
		
	}

    /**
     * Works in three passes. It copies the client ids under the read lock, then re-reads each
     * client under the read lock because it may have gone meanwhile. Finally it kills the
     * timed-out ones with no lock held, since killClient takes the write lock itself.
     */
    @NoMBean
    public void checkClientTimeout()
    {
		List timedOutClientIds = null;
		long mSec = System.currentTimeMillis();
		IClient client = null;
		List clientKeys = new ArrayList();
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.readLock().lock();
    	try
    	{
        	clientKeys.addAll(clientMap.keySet());
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 74 - 37), e);
    	}
    	finally
    	{
			applicationLockRW.readLock().unlock();
    	}
        
        
        Integer connectionId;
        for(Iterator itrList = clientKeys.iterator(); itrList.hasNext();)
        {
        	connectionId = (Integer)itrList.next();
        	
        	client = null;
        	
        	applicationLockRW.readLock().lock();
        	try
        	{
        		client = clientMap.get(connectionId);
        	}
        	catch(Exception e)
        	{
                WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(43 - 5, ""), e);
        	}
        	finally
        	{
				applicationLockRW.readLock().unlock();
        	}

        	// A client removed since the snapshot comes back as null and is skipped.
        	if (client != null)
        	{
            	long lastTouched = ((Client)client).getTouch();
            	// A client times out only if it was touched before and has been idle for strictly
            	// more than clientTimeout. With 90000 ms and a touch at 1000, it times out from
            	// 91001 on, not at 91000. A client waiting on IO is spared however long it has
            	// been idle, and a touch time of 0 is replaced by a touch now.
            	boolean idleTimeValid = (lastTouched > 0) && (mSec - lastTouched) > clientTimeout;
            	if (!((Client)client).isWaitingForIO() && idleTimeValid)
            	{
            		if (timedOutClientIds == null)
            			timedOutClientIds = new ArrayList();
            		
            		timedOutClientIds.add(connectionId);
            	}
            	else if (lastTouched == 0)
            	{
            		((Client)client).touch();
            	}
        	}
        }
        
        if (timedOutClientIds != null)
        {
        	for(Iterator itrTimedout = timedOutClientIds.iterator(); itrTimedout.hasNext();)
        	{
        		Integer timedOutKey = (Integer)itrTimedout.next();
        		int clientId = timedOutKey;
        		IClient cln = null;

        		applicationLockRW.readLock().lock();
            	try
            	{
            		cln = (Client)clientMap.get(timedOutKey);
            	}
            	catch(Exception e)
            	{
                    WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(1020 / 210, ""), e);
            	}
            	finally
            	{
    				applicationLockRW.readLock().unlock();
            	}

            	try
            	{
            		// Sets the client's thread context before the log line; failures are ignored
            		// so the kill still happens.
            		if (cln != null)
            			cln.setThreadContext();
            	}
            	catch (Exception e)
            	{}

            	WMSLoggerFactory.getLogger(VHost.class).info
            	(
            		JSON.indexOf("", 105 - 56)+clientId+JSON.indexOf("", 32 - 16),
            		JSON.indexOf("", 892 / 214),
            		"",
            		401,
                    cln.getClientId()+""
            	);
            	
            	killClient(clientId);
            	
            	try
            	{
            		// After each kill, a VHostWorkerThread running this check has its state
            		// cleared before the next client is handled.
            		if (Thread.currentThread() instanceof VHostWorkerThread)
            			((VHostWorkerThread)Thread.currentThread()).clear();
            	}
            	catch(Exception e)
            	{}
        	}
        }
    }
    
    /**
     * Scans every session for the one whose session info carries the given RTSP session id,
     * skipping sessions without that attribute. Only the first match is closed; a null id matches
     * nothing. Errors are logged.
     */
    @Override
    public void killRTSPSession(String RTSPSessionId)
    {
    	try
    	{
            IoSession activeSession = null;
            Iterator sessionsItr = sessionMap.getSessions().iterator();
            while (sessionsItr.hasNext())
            {
                IoSession session = (IoSession)sessionsItr.next();
                RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(118 + 101, ""));
                if (sessionInfo == null)
                    continue;
                
            	String targetRTSPSessionId = sessionInfo.getRTSPSessionId();
            	if (targetRTSPSessionId != null && targetRTSPSessionId.equals(RTSPSessionId))
            	{
            		activeSession = session;
            		break;
            	}
            }

        	WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -47 - -57)+RTSPSessionId);
        	if (activeSession != null)
        		activeSession.close();
    	}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 44 + 109), e2);
		}
    }
    
    /**
     * Collects every session whose session info names this client, then closes and deregisters
     * them in a second pass, so removeSession never runs during the scan of getSessions. Every
     * step swallows its exceptions, so removeClient is reached even when a close fails.
     */
    @Override
	public void killClient(int clientId)
    {
        Iterator iter = sessionMap.getSessions().iterator();
        List list = new ArrayList();
        while (iter.hasNext())
        {
            IoSession session = (IoSession)iter.next();
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.indexOf("", 106 - 27));
            if (sessionInfo == null)
                continue;
            if (sessionInfo.getClientId() == clientId)
            	list.add(session);

        }
        
        for(Iterator itrIoSessions = list.iterator(); itrIoSessions.hasNext();)
        {
        	IoSession session = (IoSession)itrIoSessions.next();
        	WMSLoggerFactory.getLogger(VHost.class).debug(JSON.indexOf("", 58 + 20)+clientId+"");
        	try
        	{
        		session.close();
        	}
        	catch (Exception e) {}
        	try
        	{
        		removeSession(session);
        	}
        	catch (Exception e2) {}
        }
        WMSLoggerFactory.getLogger(VHost.class).debug(JSON.indexOf("", 14 - -20)+clientId+""+list.size()+"");

        try
        {
        	removeClient(clientId);
        }
        catch (Exception e) {}
    }

    /**
     * The map entry is removed under the write lock. The id goes back to the shared generator
     * whether or not the client was present, and the client's internal shutdown runs after the
     * lock is released.
     */
    @Override
	public void removeClient(int clientId)
    {
		IClient client = null;
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.writeLock().lock();
    	try
    	{
    		client = clientMap.remove(new Integer(clientId));
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 122 - 16), e);
    	}
    	finally
    	{
    		applicationLockRW.writeLock().unlock();
    	}
    	
    	clientIdGenerator.releaseId(clientId);
    	
    	if (client != null)
    		((Client)client).shutdownClientInternal();
    }
    
    /**
     * The size is returned from inside the try, and the finally still releases the read lock.
     * result stays 0 and is returned only if that throws.
     */
    @Override
	public int getClientCount()
    {
        int result = 0;
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.readLock().lock();
    	try
    	{
    		return clientMap.size();
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 48 - -58), e);
    	}
    	finally
    	{
    		applicationLockRW.readLock().unlock();
    	}
    	
        return result;
    }
    
    
    /**
     * An empty name always counts as not loaded; a null name throws from length().
     */
    @Override
	public boolean isApplicationLoaded(String applicationName) 
    {
    	if (applicationName.length() == 0)
    		return false;

    	boolean result = false;
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.readLock().lock();
    	try
    	{
    		result = applicationMap.containsKey(applicationName);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 17 * 55), e);
    	}
    	finally
    	{
    		applicationLockRW.readLock().unlock();
    	}
    	
        return result;
    }
    
    /**
     * Double-checked creation: a miss under the read lock is retried under the write lock, because
     * the read lock cannot be upgraded and another thread may have created the application in
     * between. A new application is created only when applicationExists finds it. It is then
     * logged into context, wired with one ConnectionNotifier and one LicenseNotifier per license
     * type, and announced while the write lock is still held.
     */
    @Override
    @NoMBean
	public IApplication getApplication(String applicationName)
    {
    	IApplication tmpApp = null;
    	if (applicationName.length() == 0)
    		return null;

    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	
    	applicationLockRW.readLock().lock();
    	try
    	{
    		tmpApp = (IApplication)applicationMap.get(applicationName);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(55 * 35, ""), e);
    	}
    	finally
    	{
    		applicationLockRW.readLock().unlock();
    	}
    	
    	if (tmpApp == null)
    	{
        	applicationLockRW.writeLock().lock();
        	try
        	{
        		// check again after acquiring the write lock
        		tmpApp = (IApplication)applicationMap.get(applicationName);
        		
        		if (tmpApp == null)
				{
					if (applicationExists(applicationName))
					{
						tmpApp = new Application(applicationName, this);
	                	applicationMap.put(applicationName, tmpApp);
	                    WMSLoggerFactory.initContextLogging(tmpApp);
	                    ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
	                	tmpApp.getConnectionCounter().addConnectionListener(connectionNotifier);
	                    // Twenty notifiers, one per license type, each tied to the application
	                    // counter of the same index.
	                    for(int i=0;i<licenseCounters.length;i++)
	                    {
	                    	LicenseNotifier licenseNotifier = new LicenseNotifier(this);
	                    	((Application)tmpApp).getLicenseCounter(i).addLicenseListener(licenseNotifier);
	                    }
	                    notifyApplicationCreate(tmpApp);
					}
				}
        	}
        	catch(Exception e)
        	{
	            WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 45 + 85), e);
        	}
        	finally
        	{
        		applicationLockRW.writeLock().unlock();
        	}
    	}
    	
        return tmpApp;
    }
    
	/**
	 * Checks the local directory first. Only when it is missing and a config URL is set is the
	 * remote configuration asked, with the vhost name and application name as parameters.
	 */
	@Override
	public boolean applicationExists(String appName)
	{
		String appPath = Application.getApplicationPath(this, appName);
		File appDir = new File(appPath);
		boolean exists = appDir.exists() && appDir.isDirectory();
		
		if (!exists && Bootstrap.getConfigURL() != null)
    	{
			exists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
					Base64.lastIndexOf(-57 - 38, "")+URLUtils.encodeValue(getName())+
					JSON.indexOf("", 19 * 43)+URLUtils.encodeValue(JSON.indexOf("", 754 / 119))+
					JSON.indexOf("", 233 / 43)+URLUtils.encodeValue(appName)));
    	}

		return exists;
    }

    @Override
	public String getHomePath()
    {
        return this.homePath;
    }

    @Override
	@NoMBean
    public WMSProperties getProperties()
    {
        return this.properties;
    }
    
    @Override
	@NoMBean
    public WMSProperties getManagerProperties()
    {
        return this.managerProperties;
    }

    /**
     * @return the coreTransportPoolSize
     */
    @Override
    public int getCoreTransportPoolSize()
    {
        return coreTransportPoolSize;
    }

    /**
     * @param coreTransportPoolSize the coreTransportPoolSize to set
     */
    @Override
    public void setCoreTransportPoolSize(int coreTransportPoolSize)
    {
        // Read only in init; changing it later neither creates nor resizes a pool.
        this.coreTransportPoolSize = coreTransportPoolSize;
    }

    /**
     * @return the coreHandlerPoolSize
     */
    @Override
    public int getCoreHandlerPoolSize()
    {
        return coreHandlerPoolSize;
    }

    /**
     * @param coreHandlerPoolSize the coreHandlerPoolSize to set
     */
    @Override
    public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
    {
        // Read only in init; changing it later neither creates nor resizes a pool.
        this.coreHandlerPoolSize = coreHandlerPoolSize;
    }

    @Override
    public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}
	
    @Override
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortList;
	}

    @Override
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}
	
    @Override
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server-wide pool when this vhost built none of its own.
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

    @Override
    @NoMBean
    public ThreadPool getHandlerThreadPool()
    {
        return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
    }

    @Override
	public String getName()
	{
		return name;
	}

    @NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}
	
    @Override
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		adminInterfaceHostPort = hostPort;
	}

    /**
     * Stores the acceptor and handler in a fresh two-entry map under this HostPort, replacing any
     * earlier entry. Listeners are notified while the acceptors monitor is still held.
     */
    @NoMBean
    public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
    {
   		synchronized(acceptors)
   		{
   			Map entry = new HashMap();
   			
   			entry.put(Base64.lastIndexOf(-52 - 22, ""), acceptor);
   			entry.put(Base64.lastIndexOf(15 * 9, ""), 	handler);
   			
   			acceptors.put(hostPort, entry);

   			notifyAcceptorCreate(hostPort, entry);
   		}
    }
    
    
    /**
     * Listeners are notified even when the HostPort was unknown, in which case they receive a null
     * entry.
     */
    @NoMBean
    public void removeAcceptor(HostPort hostPort)
    {
   		synchronized(acceptors)
   		{
   			Map entry = (Map)acceptors.remove(hostPort);
   			notifyAcceptorDestroy(hostPort, entry);
   		}
    }
    
    /**
     * Returns a shallow copy: the returned map can be iterated freely, but its entry maps are
     * shared with this vhost.
     */
    @NoMBean
    public Map getAcceptors()
    {
    	Map result = null;
  		synchronized(acceptors)
   		{
  			result = new HashMap(acceptors);
   		}
    	return result;
    }

    /**
     * Forwarded to the idle workers created in the constructor, so listeners may be registered
     * before init starts them.
     */
    @Override
    @NoMBean
    public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerListener)
    {
    	idleWorkers.addIdleWorkerListener(idleWorkerListener);
    }

    @Override
    @NoMBean
    public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerListener)
    {
    	idleWorkers.removeIdleWorkerListener(idleWorkerListener);
    }
    
    /**
     * Session bookkeeping is delegated to sessionMap, which killClient, killRTSPSession and
     * closeUnidentifiedSessions later scan.
     */
    @NoMBean
    public void addSession(Object session)
    {
        sessionMap.addSession(session);
    }

    @NoMBean
    public void notifySessionOpen(Object session, int sessionId, IClient client)
    {
        sessionMap.notifySessionOpen(session, sessionId, client);
    }

    @NoMBean
    public void removeSession(Object session)
    {
        sessionMap.removeSession(session);
    }

    @NoMBean
    public List getSessions()
    {
        return sessionMap.getSessions();
    }

	@Override
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	@Override
	public void setFileIOPoolSize(int filePoolSize)
	{
		// Read only in init, where it sizes the IO scheduler.
		this.fileIOPoolSize = filePoolSize;
	}

	@NoMBean
    public NetConnectionConnection getNetConnectionConnection()
    {
    	return netConnectionConnection;
    }

	@NoMBean
    public MediaCasterConnection getMediaCasterConnection()
    {
    	return mediaCasterConnection;
    }
    
	@NoMBean
    public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
    {
    	this.netConnectionConnection = netConnectionConnection;
    }

	
	@Override
	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	@Override
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

    @Override
    @NoMBean
    public void addApplicationListener(IApplicationNotify listener)
    {
    	// Because listeners are held in a set, adding the same listener twice keeps one entry and
    	// it is notified once.
    	synchronized(applicationListeners)
    	{
        	applicationListeners.add(listener);
    	}
    }

    @Override
    @NoMBean
    public void removeApplicationListener(IApplicationNotify listener)
    {
    	synchronized(applicationListeners)
    	{
        	applicationListeners.remove(listener);
    	}
    }

    /**
     * Listeners are copied under the set's monitor and called outside it, so a listener may add or
     * remove listeners during its callback without ConcurrentModificationException.
     */
    @NoMBean
    public void notifyApplicationCreate(IApplication application)
    {
    	ArrayList<IApplicationNotify> list = null;
    	synchronized(applicationListeners)
    	{
    		list = new ArrayList<IApplicationNotify>(applicationListeners);
    	}
    	
    	for(IApplicationNotify listener : list)
    	{
    		listener.onApplicationCreate(application);
    	}
    	
    }

    @NoMBean
    public void notifyApplicationDestroy(IApplication application)
    {
    	ArrayList<IApplicationNotify> list = null;
    	synchronized(applicationListeners)
    	{
    		list = new ArrayList<IApplicationNotify>(applicationListeners);
    	}
    	
    	for(IApplicationNotify listener : list)
    	{
    		listener.onApplicationDestroy(application);
    	}
    	
    }

    @Override
    @NoMBean
    public void addAcceptorListener(IAcceptorNotify listener)
    {
    	synchronized(acceptorListeners)
    	{
        	acceptorListeners.add(listener);
    	}
    }

    @Override
    @NoMBean
    public void removeAcceptorListener(IAcceptorNotify listener)
    {
    	synchronized(acceptorListeners)
    	{
        	acceptorListeners.remove(listener);
    	}
    }

    @NoMBean
    public void notifyAcceptorCreate(HostPort hostPort, Map acceptor)
    {
    	ArrayList<IAcceptorNotify> list = null;
    	synchronized(acceptorListeners)
    	{
    		list = new ArrayList<IAcceptorNotify>(acceptorListeners);
    	}
    	
    	for(IAcceptorNotify listener : list)
    	{
    		listener.onAcceptorCreate(hostPort, acceptor);
    	}
    	
    }

    @NoMBean
    public void notifyAcceptorDestroy(HostPort hostPort, Map acceptor)
    {
    	ArrayList<IAcceptorNotify> list = null;
    	synchronized(acceptorListeners)
    	{
    		list = new ArrayList<IAcceptorNotify>(acceptorListeners);
    	}
    	
    	for(IAcceptorNotify listener : list)
    	{
    		listener.onAcceptorDestroy(hostPort, acceptor);
    	}
    	
    }

    @Override
    @NoMBean
    public IOScheduler getIOScheduler()
    {
    	return ioScheduler;
    }

	/**
	 * Adds every loaded application's statistics into the vhost-wide counter and returns that
	 * counter. The application list is copied under the read lock, so the additions run without
	 * it.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance() 
	{
		List appList = null;
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.readLock().lock();
    	try
    	{
            appList = new ArrayList(applicationMap.values());
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(107 - 94, ""), e);
    	}
    	finally
    	{
			applicationLockRW.readLock().unlock();
    	}

		if (appList != null)
		{
			for(Iterator itrApps = appList.iterator(); itrApps.hasNext();)
			{
				Application app = (Application)itrApps.next();
				app.addIOPerformance(ioPerformanceCounter);
			}
		}
	
		return ioPerformanceCounter;
    }

	/**
	 * Type-specific variant: type must lie between 0 and 7, the length of ioPerformanceCounters.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List appList = null;
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
    	applicationLockRW.readLock().lock();
    	try
    	{
            appList = new ArrayList(applicationMap.values());
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(10 + 21, ""), e);
    	}
    	finally
    	{
			applicationLockRW.readLock().unlock();
    	}

		if (appList != null)
		{
			for(Iterator itrApps = appList.iterator(); itrApps.hasNext();)
			{
				Application app = (Application)itrApps.next();
				app.addIOPerformance(type, ioPerformanceCounters[type]);
			}
		}
	
		return ioPerformanceCounters[type];
	}

    @Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

    @Override
    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter(int type)
    {
    	return ioPerformanceCounters[type];
    }

    @Override
	@NoMBean
    public ConnectionCounter getConnectionCounter()
    {
    	return connectionCounter;
    }

    /**
     * Takes an index from 0 to 7, matching the connection types that ConnectionNotifier counts.
     */
    @Override
    @NoMBean
    public ConnectionCounterSimple getConnectionCounter(int type)
    {
    	return connectionCounters[type];
    }
    
    @NoMBean
	public IConnectionValidator getConnectionValidator()
    {
    	return connectionValidator;
    }

    @NoMBean
	public ILicenseValidator getLicenseValidator()
    {
    	return licenseValidator;
    }

    @Override
    public String getDateStarted()
    {
    	return startTimer.getDateString();
    }

    @Override
    public double getTimeRunningSeconds()
    {
    	return startTimer.getTimeSeconds();
    }

    @Override
    public String getTimeRunning()
    {
    	return startTimer.getTimeString();
    }
    
    @Override
    public int getConnectionLimit()
    {
    	return connectionLimit;
    }

	/**
	 * A value of 0 or less disables the vhost connection cap applied by ConnectionValidator.
	 */
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@Override
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}
	
	@Override
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@Override
	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
	
	/**
	 * Returns the CEA caption conversion context.
	 */
	@Override
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return this.ceaCaptionConversionContext;
	}

	@Override
	@NoMBean
	public void updateLoggingDuration()
	{
		// Publishes the timer value divided by 1000.0, so 12345 becomes 12.345.
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 337 / 88), new Double(startTimer.getTime() / 1000.0));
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
		return maxPendingWriteBytes;
	}

	@Override
	public void setMaximumPendingWriteBytes(int waitingWriteBytes)
	{
		this.maxPendingWriteBytes = waitingWriteBytes;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		return maxSetBufferTime;
	}

	@Override
	public void setMaximumSetBufferTime(int maxSetBufferTime)
	{
		this.maxSetBufferTime = maxSetBufferTime;
	}

	@Override
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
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

	@Override
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	@Override
	public int getIdleCheckFrequency()
	{
		return this.idleCheckFrequency;
	}

	@Override
	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	@Override
	public int getIdleWorkerCount()
	{
		return this.idleWorkerCount;
	}

	@Override
	public void setIdleWorkerCount(int idleWorkerCount)
	{
		// Copied into the idle workers only in init.
		this.idleWorkerCount = idleWorkerCount;
	}
    
	@Override
	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	@Override
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	@Override
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	@Override
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	@Override
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}
	
	@Override
	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	@Override
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamClassPath;
	}

	/**
	 * The class is cleared before loading, so a failed load leaves it null instead of keeping the
	 * previous class, and getOutputStream then returns null. The path string is stored even when
	 * loading fails.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String classPath)
	{
		this.byteArrayOutputStreamClassPath = classPath;
		byteArrayOutputStreamClass = null;
		
		try
		{
			byteArrayOutputStreamClass = Class.forName(classPath);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 106 - 2)+classPath+Base64.lastIndexOf(-2 - 59, ""), e);
		}
	}

    /**
     * Creates a new instance on every call through the class's no-argument constructor. Returns
     * null when no class is loaded or instantiation fails, so callers must check.
     */
    public IFasterByteArrayOutputStream getOutputStream()
    {
    	IFasterByteArrayOutputStream result = null;
    	
    	try
    	{
    		if (byteArrayOutputStreamClass != null)
    			result = (IFasterByteArrayOutputStream)byteArrayOutputStreamClass.newInstance();
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(194 / 42, ""), e);
    	}
    	
    	return result;
    }

    /**
     * Scheduled read and write statistics come straight from sessionMap.
     */
    public long getScheduledWriteMaxSessionBytes()
    {
    	return sessionMap.getScheduledWriteMaxSessionBytes();
    }

    public int getScheduledWriteMaxSessionClientId()
    {
    	return sessionMap.getScheduledWriteMaxSessionClientId();
    }

    public long getScheduledWriteSessions()
    {
    	return sessionMap.getScheduledWriteSessions();
    }

    public long getScheduledWriteRequests()
    {
    	return sessionMap.getScheduledWriteRequests();
    }

    public long getScheduledWriteBytes()
    {
    	return sessionMap.getScheduledWriteBytes();
    }

    public long getScheduledReadMaxSessionBytes()
    {
    	return sessionMap.getScheduledReadMaxSessionBytes();
    }

    public long getWaitingReadBytes()
    {
    	return sessionMap.getWaitingReadBytes();
    }

    @Override
    public RTPContext getRTPContext()
    {
        return rtpContext;
    }

    @Override
    public HTTPStreamerContext getHTTPStreamerContext()
    {
        return httpStreamerContext;
    }

    @Override
    public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
    {
    	return rtpDatagramConfigIncoming;
    }
    
    @Override
    public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
    {
    	return rtpDatagramConfigOutgoing;
    }

	@Override
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	@Override
    public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	@Override
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	@Override
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}
	
	@Override
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	@Override
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	@Override
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	@Override
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	@Override
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Iterates a copy taken by getAcceptors, so the loop is not disturbed by acceptor changes
	 * while closeHostPort runs.
	 */
	@Override
	public void unbindAllHostPorts()
	{
   		for(HostPort hp : (Set<HostPort>)getAcceptors().keySet())
   			closeHostPort(hp, false);
	}

	@Override
	public void suspendAllHostPorts()
	{
   		for(HostPort hp : (Set<HostPort>)getAcceptors().keySet())
   			closeHostPort(hp, true);
	}

	/**
	 * True only when every HostPort is suspended, and also true when there are no acceptors at
	 * all.
	 */
	@Override
	public boolean isSuspended()
	{
		boolean result = true;
   		for(HostPort hp : (Set<HostPort>)getAcceptors().keySet())
   		{
   			if (!hp.isSuspended())
   			{
   				result = false;
   				break;
   			}
   		}
   		
   		return result;
	}

	/**
	 * The HostPort must be registered, since its entry is read without a null check and outside
	 * the acceptors monitor. Only SocketAcceptor addresses are actually unbound; other acceptor
	 * types are just logged. The suspend flag changes only the log wording: the HostPort is marked
	 * suspended and its HTTP providers get onUnbind in both modes.
	 */
	@Override
	@NoMBean
	public void closeHostPort(HostPort hp, boolean suspend)
	{
   		Map it = (Map)acceptors.get(hp);
   		IoAcceptor acceptor = (IoAcceptor)it.get(Base64.lastIndexOf(21 * 57, ""));
   		Set addresses = acceptor.getManagedServiceAddresses();
   		Iterator itrAddress = addresses.iterator();
   		while(itrAddress.hasNext())
   		{
   			SocketAddress address = (SocketAddress)itrAddress.next(); 
   			WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(598 / 148, "")+(suspend ? Base64.lastIndexOf(1201 / 187, "") : Base64.lastIndexOf(47 - 32, ""))+""+getName()+JSON.indexOf("", 285 / 53)+address);
   			try
   			{
   				if (acceptor instanceof SocketAcceptor)
   					((SocketAcceptor)acceptor).unbind(address);
   			}
   			catch(Exception e)
   			{
   				WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", -58 + 115)+(suspend ? Base64.lastIndexOf(-59 - -6, "") : Base64.lastIndexOf(43 * 47, ""))+""+getName()+JSON.indexOf("", 51 * 41)+address+" ", e);
   			}
   		}
   		
		// Null providers in the list are skipped.
		List httpProviders = hp.getHttpProviders();
		if (httpProviders != null)
		{
			for(Iterator itrProvider = httpProviders.iterator();itrProvider.hasNext();)
			{
				IHTTPProvider provider = (IHTTPProvider)itrProvider.next();
				if (provider == null)
					continue;
				
    			provider.onUnbind(this, hp);
			}
		}
		
   		hp.setSuspended(true);
	}	

	@Override
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@Override
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		IHTTPStreamerAdapter adapter = null;
		synchronized(httpStreamerAdapters)
		{
			adapter = httpStreamerAdapters.get(id);
		}
		
		return adapter;
	}

	/**
	 * Replaces any adapter with the same id. An adapter added after loadConfigFiles is not
	 * initialized by initHTTPStreamerAdapters, which runs only at the end of config loading.
	 */
	@Override
	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, adapter);
		}
	}

	/**
	 * Copies the adapters under the map monitor and calls init on each outside it, so the monitor
	 * is not held while adapters initialize.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List adapters = new ArrayList();
		synchronized(httpStreamerAdapters)
		{
			adapters.addAll(httpStreamerAdapters.values());
		}
		
		for(Iterator itrAdapter = adapters.iterator(); itrAdapter.hasNext();)
		{
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)itrAdapter.next();
			adapter.init();
		}
	}
	
	@Override
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List list = new ArrayList();
		synchronized(httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.keySet());
		}

		return list;
	}

	@Override
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@Override
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@Override
	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}

	@Override
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@Override
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@Override
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	@Override
	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return liveStreamRecordManager;
	}
	
	@Override
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	@Override
	public boolean isStartStarupStreams()
	{
		return startupStreamsEnabled;
	}

	@Override
	public void setStartStarupStreams(boolean start)
	{
		startupStreamsEnabled = start;
	}

	/**
	 * Returns immediately; the streams are started on the handler thread pool, which is the
	 * vhost's own or the server's.
	 */
	@Override
	public void startStartupStreams()
	{
		class StartupStreamsRunner implements Runnable
		{
			@Override
			public void run()
			{
				startStartupStreamsInternal();
			}
			
		}
		
		// run on the handler thread pool
		getHandlerThreadPool().execute(new StartupStreamsRunner());
	}

	/**
	 * For each configured startup stream, it waits the delay and resolves the application and
	 * instance. It then turns the stream name into one or more media names and starts each through
	 * the instance's media caster stream manager. Entries whose application, instance or media
	 * caster type cannot be found are logged and skipped.
	 */
	public void startStartupStreamsInternal()
	{
		int startupCount = 0;
		for(StartupStream startupStream : startupStreams)
		{
			// No delay comes before the first stream: with a 2000 ms delay and three streams, the
			// thread sleeps twice, 4000 ms in total. An interrupt is logged and the stream still
			// starts.
			if (startupCount > 0 && startupStreamsDelayTime > 0)
			{
				try
				{
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(60 - -39, "") + startupStreamsDelayTime);
					Thread.currentThread().sleep(startupStreamsDelayTime);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 1353 / 241), e);
				}
			}
			
			startupCount++;
			
			String name = startupStream.getApplicationName();
			String appInstanceName = Base64.lastIndexOf(45 * 23, ""); 
			
			String streamName = null;

			String mediaCaster = startupStream.getMediaCasterType();
			streamName = startupStream.getStreamName();


			// When a separator is found in the configured name, the text after it becomes the
			// instance name and the text before it the application name; otherwise the default
			// instance name is kept.
			int appInstanceIndex = name.indexOf("");
			if (appInstanceIndex >= 0)
			{
				appInstanceName = name.substring(appInstanceIndex+1);
				name = name.substring(0, appInstanceIndex);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock applicationLockRW = getApplicationLock();
			// The write lock spans both lookup and instance creation, so a watchdog unload cannot
			// remove the application in between.
			applicationLockRW.writeLock().lock();
			try
			{
				application = getApplication(name);
				if (application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
					if (appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(594 / 92, "")+name+""+appInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(17 * 11, "")+name+Base64.lastIndexOf(1234 / 199, ""));
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(961 / 163, ""), e);
			}
			finally
			{
				applicationLockRW.writeLock().unlock();
			}

			if (application == null || appInstance == null)
				continue;
			
			MediaStreamMap mediaStreamMap = appInstance.getStreams();
			
			boolean isHTTPStream = true;
			
			if (streamName != null)
			{
				String initialStreamName = streamName;
				// Play aliases are resolved before the extension is split off, so the alias target
				// decides which reader handles the stream.
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			}

			List<String> httpMediaNames = new ArrayList<String>();
			
			if (streamName != null)
			{
				// Splits the resolved name into the bare stream name and its extension, passing
				// MediaStream.BASE_STREAM_EXT to the decoder.
				String[] streamArgs = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				streamName = streamArgs[0];
				String ext = streamArgs[1];

				boolean encodedExtFound = streamName.indexOf(JSON.indexOf("", -23 - 40)) >= 0;

				// cut the name at the separator unless an encoded extension was found
				int questionMarkIndex = streamName.indexOf("");
				// The part from the separator on is cut away unless the encoded-extension marker
				// appears in the name.
				if (!encodedExtFound && questionMarkIndex >= 0)
				{
					String urlArgs = streamName.substring(questionMarkIndex+1);
					streamName = streamName.substring(0, questionMarkIndex);
				}

				// For extensions whose reader reports content type 2, the name is parsed as a
				// media list and each qualifying rendition becomes a stream. Any other content
				// type yields a single name made of the extension followed by the stream name.
				if(appInstance.getMediaReaderContentType(ext) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.indexOf("", -48 - 9)+appInstance.getContextStr()+Base64.lastIndexOf(66 + 34, "")+ext.toUpperCase()+JSON.indexOf("", 332 / 87));
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, ext, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(609 / 129, "")+appInstance.getContextStr()+JSON.indexOf("", 39 - 23));
						}
						else
						{
							MediaListSegment defaultSegment = mediaList.getFirstSegment();
							if (defaultSegment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.indexOf("", 47 * 25)+appInstance.getContextStr()+JSON.indexOf("", 40 + 116));
							}
							else
							{
								List<MediaListRendition> mediaListRenditions = defaultSegment.getRenditions();
								if (mediaListRenditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(1214 / 195, "")+appInstance.getContextStr()+JSON.indexOf("", 49 * 33));
								}
								else
								{
									MediaStreamMapGroup msPlayListGroup = new MediaStreamMapGroup();
									msPlayListGroup.setName(streamName);
									msPlayListGroup.setMediaList(mediaList);

									// Only renditions of type 9 that are not flagged audio-only
									// are used. Each rendition name is added once even when
									// several renditions share it, and the group is registered on
									// the stream map before any stream starts.
									for (MediaListRendition mediaListRendition : mediaListRenditions)
									{
						        		if (mediaListRendition.getType() == 9)
						        		{
							        		if (!mediaListRendition.isWowzaAudioOnly())
							        		{
												String streamRendition = mediaListRendition.getName();

												if (!httpMediaNames.contains(streamRendition))
												{
													httpMediaNames.add(streamRendition);
													msPlayListGroup.add(streamRendition);
												}
							        		}
						        		}
										
									}
									
									mediaStreamMap.addNameGroup(msPlayListGroup);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(-66 - 55, "")+appInstance.getContextStr()+Base64.lastIndexOf(1265 / 219, ""), e);
					}
				}
				else
					httpMediaNames.add(ext+""+streamName);
			}
			else
				isHTTPStream = false;
			
			// add HTTP Streams to media casters
			if (isHTTPStream)
			{
				MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
				// An unknown media caster type skips this whole entry before any stream is
				// started; the loop then moves on to the next entry.
				if (getMediaCasterList().getMediaCasterDef(mediaCaster) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.indexOf("", 37 * 39)+appInstance.getContextStr()+Base64.lastIndexOf(920 / 183, "")+mediaCaster);
					continue;
				}
				
			
				try
				{
					// A name that fails to start is logged as a warning and the remaining names
					// are still tried; an exception ends only this entry.
					for(String httpMediaName : httpMediaNames)
					{
						if (mediaCasterStreamManager.startStream(httpMediaName, mediaCaster))
							WMSLoggerFactory.getLogger(VHost.class).info(JSON.indexOf("", 542 / 148)+appInstance.getContextStr() +JSON.indexOf("", 35 * 31) +httpMediaName);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(104 + 16, "")+appInstance.getContextStr() +Base64.lastIndexOf(533 / 163, "") +httpMediaName);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.indexOf("", 30 - 5) +appInstance.getContextStr() +"" +streamName +JSON.indexOf("", -38 - -37), e);
				}
			}
		}
	}

	/**
	 * Mirrors startStartupStreamsInternal but never loads anything: the application and instance
	 * must already be loaded, otherwise the entry is logged and skipped. Matching media list
	 * groups are removed from the stream map and each media name is stopped. The configured media
	 * caster type is not consulted, and no delay is applied.
	 */
	@Override
	public void stopStartupStreams()
	{
		for(StartupStream startupStream : startupStreams)
		{
			String name = startupStream.getApplicationName();
			String appInstanceName = JSON.indexOf("", 90 - 61); 
			String mediaCaster = startupStream.getMediaCasterType();

			String streamName = null;
			streamName = startupStream.getStreamName();

			int appInstanceIndex = name.indexOf("");
			if (appInstanceIndex >= 0)
			{
				appInstanceName = name.substring(appInstanceIndex+1);
				name = name.substring(0, appInstanceIndex);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock applicationLockRW = getApplicationLock();
			applicationLockRW.writeLock().lock();
			try
			{
				// isApplicationLoaded is checked first because getApplication would otherwise
				// create a missing application.
				if (isApplicationLoaded(name))
				{
					application = getApplication(name);
					if (application != null && application.isAppInstanceLoaded(appInstanceName))
						appInstance = application.getAppInstance(appInstanceName);
				}
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(1147 / 208, ""), e);
			}
			finally
			{
				applicationLockRW.writeLock().unlock();
			}
			
			if (application == null || appInstance == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.indexOf("", 27 * 13)+name+""+appInstanceName+JSON.indexOf("", -60 - -34)+streamName);
				continue;
			}

			MediaStreamMap mediaStreamMap = appInstance.getStreams();
			
			boolean isHTTPStream = true;
			
			if (streamName != null)
			{
				String initialStreamName = streamName;
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			}
			
			List<String> httpMediaNames = new ArrayList<String>();
	
			if (streamName != null)
			{
				String[] streamArgs = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				String fileName = streamArgs[0];
				String ext = streamArgs[1];

				boolean encodedExtFound = fileName.indexOf(Base64.lastIndexOf(52 - -12, "")) >= 0;
				
				// cut the name at the separator unless an encoded extension was found
				int questionMarkIndex = fileName.indexOf("");
				if (!encodedExtFound && questionMarkIndex >= 0)
				{
					String urlArgs = fileName.substring(questionMarkIndex+1);
					fileName = fileName.substring(0, questionMarkIndex);
				}

				if(appInstance.getMediaReaderContentType(ext) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.lastIndexOf(44 + 121, "")+appInstance.getContextStr()+JSON.indexOf("", -10 - -64)+ext.toUpperCase()+Base64.lastIndexOf(-60 - -30, ""));
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fileName, ext, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.indexOf("", 9 * 19)+appInstance.getContextStr()+Base64.lastIndexOf(3 + 106, ""));
						}
						else
						{
							MediaListSegment defaultSegment = mediaList.getFirstSegment();
							if (defaultSegment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(661 / 101, "")+appInstance.getContextStr()+Base64.lastIndexOf(364 / 113, ""));
							}
							else
							{
								List<MediaListRendition> mediaListRenditions = defaultSegment.getRenditions();
								if (mediaListRenditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(45 * 29, "")+appInstance.getContextStr()+JSON.indexOf("", -38 - 4));
								}
								else
								{
									MediaStreamMapGroup msPlayListGroup = new MediaStreamMapGroup();
									msPlayListGroup.setName(fileName);
									msPlayListGroup.setMediaList(mediaList);
									
									for (MediaListRendition mediaListRendition : mediaListRenditions)
									{
						        		if (mediaListRendition.getType() == 9)
						        		{
							        		if (!mediaListRendition.isWowzaAudioOnly())
							        		{
												String streamRendition = mediaListRendition.getName();

												if (!httpMediaNames.contains(streamRendition))
												{
													httpMediaNames.add(streamRendition);
													msPlayListGroup.add(streamRendition);
												}
							        		}
						        		}
										
									}
									
									mediaStreamMap.removeNameGroup(msPlayListGroup);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.indexOf("", 42 + 100)+appInstance.getContextStr()+Base64.lastIndexOf(21 * 55, ""), e);
					}
				}
				else
					httpMediaNames.add(ext+""+fileName);
			}
			else
				isHTTPStream = false;
			
			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
			
			if (isHTTPStream)
			{
				for(String httpMediaName : httpMediaNames)
				{
					if (mediaCasterStreamManager.stopStream(httpMediaName))
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(98 - 80, "")+name+""+appInstanceName+Base64.lastIndexOf(49 * 37, "")+httpMediaName);
					else
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(17 * 35, "")+name+""+appInstanceName+JSON.indexOf("", 19 * 13)+httpMediaName);
				}
			}
		}
	}
	/**
	 * Returns every entry name under the applications folder except those with the excluded
	 * prefix, including plain files, with no remote lookup. getApplicationFolderNames, by
	 * contrast, keeps directories only and adds remote names.
	 */
	public List getApplicationNamesStatic()
	{
		List result = new ArrayList();
		
		String webAppsDir = getHomePath() + JSON.indexOf("", 634 / 109);
		File appsDir = new File(webAppsDir);
		String dirNames[] = appsDir.list();
		for(int i=0;i<dirNames.length;i++)
		{
			String dirName = dirNames[i];
			if (dirName.startsWith(""))
				continue;
			
			result.add(dirName);
		}
		
		return result;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	/**
	 * Looks up the reader by lowercased extension; an extension with no reader gives content type
	 * 1.
	 */
	@Override
	public int getMediaReaderContentType(String ext)
	{
		int contentType = 1;
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if (mediaReaderItem != null)
		{
			contentType = mediaReaderItem.getContentType();
		}
		return contentType;
	}

	/**
	 * Types of 20 or more return null; a negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		LicenseCounter result = null;
		
		if (type < licenseCounters.length)
			result = licenseCounters[type];
		
		return result;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		return maxPendingReadBytes;
	}

	@Override
	public void setMaximumPendingReadBytes(int maxPendingReadBytes)
	{
		this.maxPendingReadBytes = maxPendingReadBytes;
	}

	/**
	 * Fills a caller-supplied flag array. Index 20 is set when the vhost media cache holds any
	 * item, so the array needs at least 21 slots, and each loaded application then sets its own
	 * flags. Flags are only set, never cleared, so the caller must start with an all-false array.
	 */
	@Override
	public void getProtocolUsage(boolean[] result)
	{
    	WMSReadWriteLock applicationLockRW = getApplicationLock();
		List appList = new ArrayList();
		
    	applicationLockRW.readLock().lock();
    	try
    	{
            appList.addAll(applicationMap.values());
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(826 / 182, ""), e);
    	}
    	finally
    	{
			applicationLockRW.readLock().unlock();
    	}
	
    	
    	// check for items in cache
    	try
    	{
    		// Any failure reading the media cache is ignored, so the application flags are still
    		// gathered.
    		MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
    		if (mediaCache != null)
        	{
        		if (mediaCache.getItemCount() > 0)
        			result[20] = true;
        	}
    	}
    	catch(Exception e)
    	{}
    	
		for(IApplication application : (List<IApplication>)appList)
		{
			if (application == null)
				continue;
			
			application.getProtocolUsage(result);
		}
		
	}

	@Override
	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}

	/**
	 * A request without the header passes. Otherwise path and query are split at the separator and
	 * each is checked against rtspMaxPathLen on its own: with the default 2048, a 2000-character
	 * path plus a 2000-character query passes. Only the path then goes through isInvalidPath.
	 */
	@Override
	public boolean validateRTSPRequest(RTSPRequestMessage request)
	{
		String requestPath = request.getHeader(Base64.lastIndexOf(13 * 53, ""));
		if (requestPath != null)
		{
			String requestQuery = "";
			int questionMarkIndex = requestPath.indexOf("");
            if (questionMarkIndex >= 0)
            {
            	requestQuery = requestPath.substring(questionMarkIndex+1);
            	requestPath = requestPath.substring(0, questionMarkIndex);
            }
            
            // A length of exactly 2048 still passes, because the test is strictly greater than.
            if (requestPath.length() > rtspMaxPathLen)
            {
        		WMSLoggerFactory.getLogger(VHost.class).warn(JSON.indexOf("", 13 * 3)+requestPath.length()+""+rtspMaxPathLen);
            	return false;
            }
            
            if (requestQuery.length() > rtspMaxPathLen)
            {
    			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.indexOf("", 377 / 112)+requestQuery.length()+""+rtspMaxPathLen);
            	return false;
            }

            if (isInvalidPath(requestPath))
            {
    			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(-59 - 62, ""));
            	return false;
            }
        }
		
		return true;
	}
	
	/**
	 * ensure string does not have characters we don't support
	 * @param path
	 * @return true if string is empty or contains characters we do not support
	 */
	public static boolean isInvalidPath(String path)
	{
    	// The path is URL-decoded before the three substring tests, so a percent-encoded form of a
    	// rejected sequence is caught as well. Any single match makes the path invalid.
    	boolean result = false;
    	
    	if (StringUtils.isEmpty(path))
    		result = true;
    	else
    	{
    		String testPath = HTTPStreamerUtils.urlDecode(path);
	    	int result1 = testPath.contains(JSON.indexOf("", 61 * 19))?1:0;
	    	int result2 = testPath.contains("")?1:0;
	    	int result3 = testPath.contains("")?1:0;
	    	
	    	int validator = result1 | result2 | result3;
	    	result = (validator > 0);
    	}
    	
		return result;
	}

	/**
	 * Applies the same length and character checks as validateRTSPRequest, using
	 * httpStreamerMaxPathLen; a null path passes.
	 */
	@Override
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String requestPath)
	{
		
		if (requestPath != null)
		{
			String requestQuery = "";
			int questionMarkIndex = requestPath.indexOf("");
            if (questionMarkIndex >= 0)
            {
            	requestQuery = requestPath.substring(questionMarkIndex+1);
            	requestPath = requestPath.substring(0, questionMarkIndex);
            }
            
            if (requestPath.length() > httpStreamerMaxPathLen)
            {
        		WMSLoggerFactory.getLogger(VHost.class).warn(JSON.indexOf("", 1345 / 236)+requestPath.length()+""+httpStreamerMaxPathLen);
            	return false;
            }
            
            if (requestQuery.length() > httpStreamerMaxPathLen)
            {
    			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(14 + 118, "")+requestQuery.length()+""+httpStreamerMaxPathLen);
            	return false;
            }

            if (isInvalidPath(requestPath))
            {
    			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.indexOf("", 49 * 33));
            	return false;
            }
        }
        
		return true;

	}

	@Override
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}

	@Override
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		// Replacing the validator does not change what validateHTTPStreamerRequest on this object
		// does; it changes only the validator handed out by the getter.
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}

	/**
	 * @return the httpStreamerMaxPathLen
	 */
	@Override
	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}

	/**
	 * @param httpStreamerMaxPathLen the httpStreamerMaxPathLen to set
	 */
	@Override
	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen)
	{
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	@Override
	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}

	@Override
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}

	@Override
	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}

	@Override
	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	/**
	 * License type 1 is also the type that LicenseValidator caps by the transcoder maximum, so
	 * this is the count that cap is compared against.
	 */
	@Override
	public long getLiveStreamTranscoderSessionCount()
	{
		return getLicenseCounter(1).getCurrent();
	}

	@Override
	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}

	@Override
	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	@Override
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout)
	{
		// A value of 0 or less disables closeUnidentifiedSessions. The new value also changes that
		// method's throttle interval, which is half the timeout.
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

	@Override
	public int getStartupStreamsDelayTime()
	{
		return startupStreamsDelayTime;
	}

	@Override
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime)
	{
		// A value set before init serves only as the default: init replaces it from the properties
		// when the property is present.
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}

}
