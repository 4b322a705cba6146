/*
 * Runs one media server process. start() loads the server config, resizes the handler and
 * transport pools, and starts the JMX agent and the command interface socket. It then reads the
 * vhost list and starts each vhost with its bound host ports, launches a watchdog, and starts
 * optional REST and stats services by reflection before telling listeners. stop() undoes these
 * steps with the vhosts first and clears the singleton, so getInstance() builds a fresh server.
 * The watchdog calls doWatchdog, which sums per-vhost IO figures and samples the licence and
 * protocol trackers; these report and reset through getAndClear, while the inner validators gate
 * counters on the licensed flag and connectionsMaximum.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.util.VHostListUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: reads conf/Server.xml and conf/VHosts.xml, runs the thread pools, the vhosts and their host ports,
 * the command interface and the JMX agent where the config asks for them, tells the server listeners, and stops it all.
 * Licence terms (connection and publisher maximums, features) come from a licence key; none is decoded here, so they stay unlicensed.
 */
public class Server implements IServer
{
	/**
	 * Appended to the conf path by reloadVHostConfig, and named in the warning start logs when no
	 * vhost was loaded.
	 */
	public static final String VHOSTS_XML = "VHosts.xml";
	/**
	 * Loaded by name through reflection, so the REST module can be absent at runtime: a missing
	 * class is caught in startRESTServer and only logged.
	 */
	public static final String RESTSERVER_CLASS = "com.lanteza.wms.rest.restserver.RESTServer";
	/**
	 * Also loaded reflectively; startStatsManager calls its static getInstance and then its
	 * manager methods by name.
	 */
	public static final String STATSMANAGER_CLASS = "com.lanteza.wms.stats.StatsManager";
	/**
	 * Sizes licenseCounters and licenseTrackers; getLicenseCounter returns null for a type at or
	 * above this value.
	 */
	public static final int LICENSE_TYPES = 20;
	/**
	 * Length of every protocol usage array; each vhost's getProtocolUsage sets flags in an array
	 * of this length.
	 */
	public static final int PROTOCOL_TYPES = 46;

	public static ILogNotify logNotifier = null;
	public boolean debugWOWZProtocol = false;

	/**
	 * Created lazily by getInstance and set back to null by stop, both under the Server.class
	 * lock.
	 */
	private static Server instance = null;

	/** The sessions a licence type counted since the last report: current, peak and accepted. */
	public class LicenseSessionTracker
	{
		private int licenseType = 0;
		private long peak = 0;
		/**
		 * Total accepted at the previous report, so getAndClear can return only the sessions
		 * accepted since then.
		 */
		private long lastAccepted = 0;

		LicenseSessionTracker(int licenseType)
		{
			this.licenseType = licenseType;
		}

		/**
		 * Called on every watchdog tick so that a peak reached between two reports is not lost.
		 */
		synchronized void sample()
		{
			peak = Math.max(peak, getLicenseCounter(licenseType).getCurrent());
		}

		/**
		 * Returns {current, peak since last call but never below current, accepted since last
		 * call}, then restarts the peak at current. Example: peak 7, current 3, total accepted
		 * 120, lastAccepted 100 gives {3, 7, 20}, and the next period's peak starts at 3.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			LicenseCounter counter = getLicenseCounter(licenseType);
			long current = counter.getCurrent();
			long accepted = counter.getTotalAccepted();
			long[] result = new long[] {current, Math.max(peak, current), accepted - lastAccepted};
			peak = current;
			lastAccepted = accepted;
			return result;
		}
	}

	/** The protocols the vhosts use now ([0]) and used since the last report ([1]). */
	public class ProtocolUsageSessionTracker
	{
		/**
		 * OR of every sample taken since the last getAndClear.
		 */
		private boolean[] used = new boolean[PROTOCOL_TYPES];

		/**
		 * Builds a fresh array each call in which every running vhost sets the protocols it uses;
		 * a vhost gone between listing and lookup yields null and is skipped.
		 */
		private boolean[] getCurrent()
		{
			boolean[] current = new boolean[PROTOCOL_TYPES];
			for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost != null)
					vhost.getProtocolUsage(current);
			}
			return current;
		}

		synchronized void sample()
		{
			boolean[] current = getCurrent();
			for (int i = 0; i < PROTOCOL_TYPES; i++)
				used[i] |= current[i];
		}

		/**
		 * Folds the current flags in so the returned "used" also covers now, then restarts "used"
		 * from a copy of current. A protocol still in use therefore counts in the next period too,
		 * and the clone keeps later samples from changing the returned current array.
		 */
		public synchronized boolean[][] getAndClear(byte[] key)
		{
			boolean[] current = getCurrent();
			for (int i = 0; i < PROTOCOL_TYPES; i++)
				used[i] |= current[i];
			boolean[][] result = new boolean[][] {current, used};
			used = current.clone();
			return result;
		}
	}

	/**
	 * Installed on every licence counter by the constructor; its answer depends only on the
	 * licensed flag, which nothing in this class sets to true.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			return licensed;
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			// Allows a connection only when licensed and either no cap is set (0 or less) or the
			// count is below the cap. With a maximum of 10, a current count of 9 passes and 10
			// fails.
			return licensed && (connectionsMaximum <= 0 || counter.getCurrent() < connectionsMaximum);
		}
	}

	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	/**
	 * Filled by startHostPort and emptied by stopVHost; each access locks the map itself.
	 */
	private Map<HostPort, SocketAcceptor> hostPortAcceptors = new HashMap<HostPort, SocketAcceptor>();
	private ServerTuningHandler tuningHandler = new ServerTuningHandler();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private VHostList vhostList = new VHostList();
	private ServerWatchdog watchdog = null;

	/**
	 * Zero keeps the tuning handler's suggested size; start applies a positive value given by the
	 * config.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight per-type counters, all created in the constructor; getIoPerformanceCounter(int)
	 * indexes them directly.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Eight per-type connection counters, parallel to ioPerformanceCounters and created in the
	 * same loop.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSE_TYPES];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSE_TYPES];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	/**
	 * A set, so registering the same transcoder twice counts once in getTranscoderLicenseInUse.
	 */
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();

	private boolean licensed = false;
	/**
	 * Zero or less means ConnectionValidator applies no cap.
	 */
	private long connectionsMaximum = 0;
	private long publishersMaximum = 0;
	private long transcoderLicenseTotal = 0;
	private boolean transcoderWatermark = true;
	private boolean dvrAvailable = false;
	private boolean drmAvailable = false;
	private boolean httpOriginAvailable = false;
	private boolean restAPIAvailable = false;

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private String defaultStreamPrefix = MediaStream.BASE_STREAM_EXT;
	private String[] userAgents = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private String rtmptHeaderServer = null;
	private String httpHeaderServer = null;
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = true;
	private boolean restServerEnabled = false;
	private Object restServer = null;
	private Object statsManager = null;
	/**
	 * Random per instance, so a server built after stop reports new IDs.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = null; // comes with a licence: none here, so the command interface authorizes no request
	/**
	 * Reset when start runs; getTimeRunningSeconds and updateLoggingDuration read it.
	 */
	private ElapsedTimer startTimer = new ElapsedTimer();
	private boolean running = false;

	/**
	 * Shares the Server.class lock with the block in stop that clears the instance, so a caller
	 * never gets a server that is being discarded.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Fills every counter and tracker slot so that the indexed getters return objects for valid
	 * types, and wires both validators into the counters.
	 */
	private Server()
	{
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < LICENSE_TYPES; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker(i);
		}
		connectionCounter.setConnectionValidator(connectionValidator);
		// Runs with the still-empty properties; start runs it again once Server.xml has filled
		// them.
		clientIdGenerator.init(properties);
		// the pools take the sizes of the config when the server starts; their threads come as tasks do
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(tuningHandler.getSuggestedServerHandlerThreadCount());
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(tuningHandler.getSuggestedServerTransportThreadCount());
		// Commands are keyed by their COMMAND names for the command interface.
		commandInterfaceCommandHandler.addCommand(CommandInterfaceCommandVHostStatus.COMMAND, new CommandInterfaceCommandVHostStatus());
		commandInterfaceCommandHandler.addCommand(CommandInterfaceCommandVHostStop.COMMAND, new CommandInterfaceCommandVHostStop());
	}

	/** Starts the server: config, thread pools, JMX agent, command interface, the vhosts of the vhost list; then tells the listeners. */
	public synchronized void start()
	{
		// A second call while running does nothing.
		if (running)
			return;
		WMSLoggerFactory.getLogger(Server.class).info("Server: starting " + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion());
		startTimer.reset();
		// Must precede any vhost creation, since VHostSingleton calls back onNewVHost on this
		// server.
		VHostSingleton.setServer(this);

		tuningHandler.init(this);
		String serverXML = Bootstrap.getConfPath() + Bootstrap.SERVER_XML;
		// A missing Server.xml only logs a warning, and the defaults of the fields stay in force.
		if (new File(serverXML).exists())
			ServerUtils.loadConfigFile(this, new File(serverXML).toURI().toString());
		else
			WMSLoggerFactory.getLogger(Server.class).warn("Server: no config file " + serverXML);
		// Runs again so the ID generator sees the properties loaded from the config.
		clientIdGenerator.init(properties);

		// All listeners get onServerCreate before IServerNotify2 listeners get
		// onServerConfigLoaded; each pass iterates a snapshot of the list.
		for (IServerNotify listener : copyServerListeners())
			listener.onServerCreate(this);
		for (IServerNotify listener : copyServerListeners())
		{
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}

		// Only a positive size from the config replaces the suggested size set in the constructor.
		if (coreHandlerPoolSize > 0)
			handlerThreadPool.init(coreHandlerPoolSize);
		if (coreTransportPoolSize > 0)
			transportThreadPool.init(coreTransportPoolSize);

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Binds on the server transport pool before any vhost starts; a failure does not stop
		// start.
		startCommandInterface();

		reloadVHostConfig();
		// Iterates a copy of the names, so the loop is not affected if the map changes while
		// vhosts start.
		for (String vhostName : new ArrayList<String>(vhostList.getVHostMap().keySet()))
			startVHost(vhostName);
		if (vhostList.getVHostMap().isEmpty())
			WMSLoggerFactory.getLogger(Server.class).warn("Server: no vhost in " + Bootstrap.getConfPath() + VHOSTS_XML);

		watchdog = new ServerWatchdog(this, 1000);
		// Daemon, so the watchdog thread alone does not keep the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();

		startRESTServer();
		startStatsManager();
		// Set only after every step above returned, so an exception thrown earlier leaves the
		// server marked as not running.
		running = true;

		for (IServerNotify listener : copyServerListeners())
			listener.onServerInit(this);
		WMSLoggerFactory.getLogger(Server.class).info("Server: started, vhosts: " + VHostSingleton.getVHostNames());
	}

	/** Stops what start started, the vhosts first, and tells the listeners. Server.getInstance() then gives a new server. */
	public synchronized void stop()
	{
		// Does nothing unless start completed.
		if (!running)
			return;
		WMSLoggerFactory.getLogger(Server.class).info("Server: stopping");
		for (IServerNotify listener : copyServerListeners())
			listener.onServerShutdownStart(this);

		// Services started last go first; the watchdog halts before the vhosts stop, and the
		// command interface, JMX agent and shared pools go after them.
		stopStatsManager();
		stopRESTServer();
		if (watchdog != null)
			watchdog.halt();
		// Stops every vhost VHostSingleton holds, including any not in the vhost list.
		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
			stopVHost(vhostName);
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;
		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;
		handlerThreadPool.terminate();
		transportThreadPool.terminate();
		running = false;

		for (IServerNotify listener : copyServerListeners())
			listener.onServerShutdownComplete(this);
		// Detaches from VHostSingleton and clears the singleton only if it still points here,
		// under the same lock getInstance uses.
		VHostSingleton.setServer(null);
		synchronized (Server.class)
		{
			if (instance == this)
				instance = null;
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server: stopped");
	}

	public boolean isRunning()
	{
		return running;
	}

	private void startCommandInterface()
	{
		// A null host port or a port of 0 or less means no command interface is opened.
		if (commandInterfaceHostPort == null || commandInterfaceHostPort.getPort() <= 0)
			return;
		try
		{
			commandInterfaceAcceptor = bind(commandInterfaceHostPort, new CommandInterfaceCodecFactory(), new CommandInterface(this), transportThreadPool);
			WMSLoggerFactory.getLogger(Server.class).info("Server: command interface on " + commandInterfaceHostPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: cannot bind the command interface to " + commandInterfaceHostPort, e);
		}
	}

	private SocketAcceptor bind(HostPort hostPort, ProtocolCodecFactory codec, org.apache.mina.common.IoHandler handler, ThreadPool ioPool) throws Exception
	{
		// Uses at least one IO processor even when the host port asks for 0, with its executor
		// from the given pool.
		SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), ioPool.getExecutor());
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// MANUAL means MINA adds no executor of its own; threading comes from the given pool and,
		// for vhost ports, from ServerHandlerThreaded.
		config.setThreadModel(ThreadModel.MANUAL);
		hostPort.configureSocketAcceptor(config);
		HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
		// SSL is added before the protocol codec, so the codec sees decrypted bytes.
		if (sslConfig != null)
			config.getFilterChain().addLast("sslFilter", new SSLFilter(WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(),
				sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm())));
		config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codec));
		// A host port without an address listens on all interfaces.
		InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
		acceptor.bind(address, handler, config);
		return acceptor;
	}

	/** Binds a host port of a vhost: the streaming codec and a ServerHandler on the vhost's handler threads; its HTTP providers are told. */
	private void startHostPort(IVHost vhost, HostPort hostPort)
	{
		try
		{
			// The handler is told whether this port uses SSL.
			ServerHandler serverHandler = new ServerHandler(vhost.getName(), hostPort.getSSLConfig() != null, hostPort, this);
			// Protocol events run on the vhost's handler pool in per-session order, while socket
			// IO runs on the vhost's transport pool.
			ServerHandlerThreaded handler = new ServerHandlerThreaded(serverHandler, vhost.getHandlerThreadPool());
			SocketAcceptor acceptor = bind(hostPort, new RtmpServerProtocolCodecFactory(), handler, vhost.getTransportThreadPool());
			// The acceptor is recorded both here and in the vhost, so stopVHost can find and
			// unbind it.
			synchronized (hostPortAcceptors)
			{
				hostPortAcceptors.put(hostPort, acceptor);
			}
			((VHost)vhost).addAcceptor(hostPort, acceptor, handler);
			// The port is unsuspended and its HTTP providers get onBind only after the bind
			// succeeded.
			hostPort.setSuspended(false);
			for (IHTTPProvider provider : hostPort.getHttpProviders())
			{
				if (provider != null)
					provider.onBind(vhost, hostPort);
			}
			WMSLoggerFactory.getLogger(Server.class).info("Server: vhost " + vhost.getName() + " listens on " + hostPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: vhost " + vhost.getName() + " cannot bind " + hostPort, e);
		}
	}

	/** Starts a vhost of the vhost list: creates it, runs its init (config), binds its host ports and starts its startup streams. */
	public synchronized boolean startVHost(String vhostName)
	{
		// Returns false for a name not in the vhost list or for a vhost VHostSingleton already
		// holds.
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		if (item == null || isVHostRunning(vhostName))
			return false;
		// A null config dir means the server config home, and a relative one is resolved against
		// it; for example "vh1" becomes that home's vh1 folder. An absolute path is kept as given.
		String configDir = item.getConfigDir();
		if (configDir == null)
			configDir = Bootstrap.getServerHome(Bootstrap.SERVERHOME_CONFIG);
		else if (!new File(configDir).isAbsolute())
			configDir = new File(Bootstrap.getServerHome(Bootstrap.SERVERHOME_CONFIG), configDir).getAbsolutePath();

		// Creates the vhost, then initialises it from the config dir; its host ports are read only
		// after that init.
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, configDir);
		tuningHandler.tuneVHostStart(vhost);
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
			startHostPort(vhost, hostPort);
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
		WMSLoggerFactory.getLogger(Server.class).info("Server: vhost " + vhostName + " started, home " + configDir);
		return true;
	}

	public synchronized boolean stopVHost(String vhostName)
	{
		// Returns false when VHostSingleton holds no vhost under that name.
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return false;
		// Marked as shutting down, with startup streams stopped, before any port is unbound.
		vhost.setShuttingDown(true);
		vhost.stopStartupStreams();
		VHost vhostImpl = (VHost)vhost;
		// Iterates a copy of the acceptor keys, since each pass removes that host port from the
		// vhost.
		for (HostPort hostPort : new ArrayList<HostPort>((Set<HostPort>)vhostImpl.getAcceptors().keySet()))
		{
			SocketAcceptor acceptor = null;
			synchronized (hostPortAcceptors)
			{
				acceptor = hostPortAcceptors.remove(hostPort);
			}
			if (acceptor != null)
				acceptor.unbindAll();
			for (IHTTPProvider provider : hostPort.getHttpProviders())
			{
				if (provider != null)
					provider.onUnbind(vhost, hostPort);
			}
			// Each port is suspended after its providers get onUnbind, mirroring the order in
			// startHostPort.
			hostPort.setSuspended(true);
			vhostImpl.removeAcceptor(hostPort);
		}
		tuningHandler.tuneVHostStop(vhost);
		VHostSingleton.shutdown(vhostName);
		WMSLoggerFactory.getLogger(Server.class).info("Server: vhost " + vhostName + " stopped");
		return true;
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A vhost counts as running while VHostSingleton holds an instance under that name.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/** Reads conf/VHosts.xml into the vhost list. */
	public void reloadVHostConfig()
	{
		String vhostsXML = Bootstrap.getConfPath() + VHOSTS_XML;
		// A missing VHosts.xml leaves the list as it was; start then warns if it is empty.
		if (new File(vhostsXML).exists())
			VHostListUtils.loadConfigFile(vhostList, new File(vhostsXML).toURI().toString());
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	/** Called by VHostSingleton for each vhost it creates. */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		VHostItem item = vhostList.getVHostMap().get(vhost.getName());
		// Only a positive limit from the vhost list is applied to the new vhost.
		if (item != null && item.getConnectionLimit() > 0)
			vhost.setConnectionLimit(item.getConnectionLimit());
	}

	/** Run by the server watchdog: the server's IO figures are the sum of its vhosts', the licence and protocol trackers take a sample. */
	public void doWatchdog()
	{
		// Builds fresh totals on each tick and stores them into the long-lived counters with doSet
		// at the end. Each vhost's updateIOPerformance is called once for the overall figure and
		// once per type.
		IOPerformanceCounter total = new IOPerformanceCounter();
		IOPerformanceCounter[] totals = new IOPerformanceCounter[ioPerformanceCounters.length];
		for (int i = 0; i < totals.length; i++)
			totals[i] = new IOPerformanceCounter();
		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				continue;
			total.add(vhost.updateIOPerformance());
			for (int i = 0; i < totals.length; i++)
				totals[i].add(vhost.updateIOPerformance(i));
		}
		ioPerformanceCounter.doSet(total);
		for (int i = 0; i < totals.length; i++)
			ioPerformanceCounters[i].doSet(totals[i]);

		// Every licence tracker and the protocol tracker sample once per tick.
		for (LicenseSessionTracker tracker : licenseTrackers)
			tracker.sample();
		protocolUsageTracker.sample();
	}

	private void startRESTServer()
	{
		// Runs only when the config enabled the REST server through setRestServerEnabled.
		if (!restServerEnabled)
			return;
		try
		{
			// Builds the REST server with the config path and calls its start(); any failure,
			// including a missing class, leaves restServer null, so stopRESTServer then does
			// nothing.
			Class<?> c = Class.forName(RESTSERVER_CLASS);
			restServer = c.getConstructor(String.class).newInstance(Bootstrap.getConfPath());
			c.getMethod("start").invoke(restServer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server: cannot start the REST server: " + e);
			restServer = null;
		}
	}

	private void stopRESTServer()
	{
		if (restServer == null)
			return;
		try
		{
			restServer.getClass().getMethod("stop").invoke(restServer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server: cannot stop the REST server: " + e);
		}
		// Cleared even when stop() threw, so a later start builds a new one.
		restServer = null;
	}

	/** Starts the stats collection by class name, its file database under the server home's stats folder. */
	private void startStatsManager()
	{
		try
		{
			// Attempted on every start; it gets the shared instance, starts it with this server,
			// and points its database at the stats folder of the application home.
			statsManager = Class.forName(STATSMANAGER_CLASS).getMethod("getInstance").invoke(null);
			statsManager.getClass().getMethod("startManager", IServer.class).invoke(statsManager, this);
			Object databaseManager = statsManager.getClass().getMethod("getStatsDatabaseManager").invoke(statsManager);
			databaseManager.getClass().getMethod("setStorageRoot", String.class).invoke(databaseManager, Bootstrap.getServerHome(Bootstrap.SERVERHOME_APP) + File.separator + "stats");
		}
		catch (Exception e)
		{
			// Reflection wraps exceptions thrown inside the called method, so the cause is logged
			// when there is one.
			WMSLoggerFactory.getLogger(Server.class).warn("Server: cannot start the stats manager: " + (e.getCause() != null ? e.getCause() : e));
		}
	}

	private void stopStatsManager()
	{
		if (statsManager == null)
			return;
		try
		{
			statsManager.getClass().getMethod("stopManager").invoke(statsManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server: cannot stop the stats manager: " + e);
		}
		statsManager = null;
	}

	/**
	 * The snapshot is taken under the list's lock, so callbacks run without holding it, and
	 * listeners added during a callback don't disturb the loop.
	 */
	private List<IServerNotify> copyServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	/** The hidden-string helper form: hands back the string it is given, nothing is decoded. */
	public static String fS(byte[] key, String str)
	{
		return str;
	}

	/** Checks a licence key; the key format is not part of these sources, so no key is accepted. */
	public static boolean decodeSS(String licenseKey)
	{
		return false;
	}

	/** The text of an XML config file, or null if it cannot be read. */
	public static String readXMLConfig(String path)
	{
		try
		{
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + path, e);
		}
		return null;
	}

	/**
	 * Creates missing parent folders and writes the content as UTF-8, replacing any existing file;
	 * returns false on any error.
	 */
	public static boolean writeXMLConfig(String path, String content)
	{
		try
		{
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path, e);
		}
		return false;
	}

	public void updateLoggingDuration()
	{
		// Stores the seconds since start as a global log value.
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_duration, new Double(startTimer.getTime() / 1000.0));
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	public long getTranscoderLicenseInUse()
	{
		synchronized (liveStreamTranscoders)
		{
			return liveStreamTranscoders.size();
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		// Types outside 0 to 7 throw ArrayIndexOutOfBoundsException.
		return ioPerformanceCounters[type];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public LicenseCounter getLicenseCounter(int type)
	{
		// Returns null for a type of LICENSE_TYPES or more, while a negative type throws;
		// isDVRInUse relies on type 3 being in range.
		return type < licenseCounters.length ? licenseCounters[type] : null;
	}

	public LicenseSessionTracker getLicenseTracker(int type)
	{
		// Has no range check, unlike getLicenseCounter.
		return licenseTrackers[type];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/** True the second time a logging context asks: its dynamic loggers are set up once. */
	public boolean isDynamicLogContextLoaded(String context)
	{
		synchronized (dynamicLogContexts)
		{
			return !dynamicLogContexts.add(context);
		}
	}

	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public void setRestServerEnabled(boolean restServerEnabled)
	{
		this.restServerEnabled = restServerEnabled;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getVersion()
	{
		return ReleaseInfo.getVersion();
	}

	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}

	public long getConnectionsMaximum()
	{
		return connectionsMaximum;
	}

	public long getPublishersMaximum()
	{
		return publishersMaximum;
	}

	public long getTranscoderLicenseTotal()
	{
		return transcoderLicenseTotal;
	}

	public boolean isTranscoderWatermark()
	{
		return transcoderWatermark;
	}

	public boolean isDVRAvailable()
	{
		return dvrAvailable;
	}

	/** DVR recorders count against licence type 3. */
	public boolean isDVRInUse()
	{
		return getLicenseCounter(3).getCurrent() > 0;
	}

	public boolean isDRMAvailable()
	{
		return drmAvailable;
	}

	/** No licence type counts DRM use. */
	public boolean isDRMInUse()
	{
		return false;
	}

	public boolean isHTTPOriginAvailable()
	{
		return httpOriginAvailable;
	}

	public boolean isRESTAPIAvailable()
	{
		return restAPIAvailable;
	}
}
