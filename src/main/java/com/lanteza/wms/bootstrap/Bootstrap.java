package com.lanteza.wms.bootstrap;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.PropertyConfigurator;

/**
 * The start of the server: "start" (the default) starts it and runs until the process is told to end,
 * "stop" ends the server the pid file in the server home names.
 * The server home is the system property lanteza.home, else the working folder; its conf/ holds the config.
 */
public class Bootstrap
{
	public static final int SERVERHOME_APP = 1;
	public static final int SERVERHOME_CONFIG = 2;

	public static final String PROPERTY_HOME = "lanteza.home";
	public static final String PROPERTY_CONFIGHOME = "lanteza.confighome";
	public static final String PROPERTY_CONFIGURL = "lanteza.configurl";
	public static final String PROPERTY_NATIVELIBPATH = "lanteza.nativelibpath";
	public static final String PROPERTY_RUNMODE = "lanteza.runmode";
	public static final String PROPERTY_TUNE_HEAPSIZE = "lanteza.tune.heapsize";
	public static final String PROPERTY_TUNE_GC = "lanteza.tune.gc";

	public static final String CONF_FOLDER = "conf";
	public static final String SERVER_XML = "Server.xml";
	public static final String LOG4J_PROPERTIES = "log4j.properties";
	public static final String PID_FILE = "lanteza.pid";

	/** The install folder (SERVERHOME_APP) or the folder holding conf/ (SERVERHOME_CONFIG, the install folder unless lanteza.confighome says otherwise). */
	public static String getServerHome(int type)
	{
		String home = System.getProperty(PROPERTY_HOME);
		if (home == null || home.length() == 0)
			home = System.getProperty("user.dir");
		if (type == SERVERHOME_CONFIG)
		{
			String configHome = System.getProperty(PROPERTY_CONFIGHOME);
			if (configHome != null && configHome.length() > 0)
				home = configHome;
		}
		return new File(home).getAbsolutePath();
	}

	public static String getConfPath()
	{
		return getServerHome(SERVERHOME_CONFIG) + File.separatorChar + CONF_FOLDER + File.separatorChar;
	}

	/** The URL the config is fetched from instead of conf/, or null. */
	public static String getConfigURL()
	{
		String configURL = System.getProperty(PROPERTY_CONFIGURL);
		return configURL == null || configURL.length() == 0 ? null : configURL;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getServerXMLURL()
	{
		return new File(getConfPath() + SERVER_XML).toURI().toString();
	}

	public static String getServerLog4jPropertiesURL()
	{
		File file = new File(getConfPath() + LOG4J_PROPERTIES);
		return file.exists() ? file.toURI().toString() : null;
	}

	public static String getNativeOS()
	{
		String osName = System.getProperty("os.name", "").toLowerCase();
		if (osName.startsWith("windows"))
			return "win";
		if (osName.startsWith("mac"))
			return "macosx";
		return "linux";
	}

	public static String getNativeArchitecture()
	{
		return System.getProperty("os.arch", "").endsWith("64") ? "64" : "32";
	}

	public static boolean isNativeWindows()
	{
		return getNativeOS().equals("win");
	}

	/** The folder of the native libraries: lanteza.nativelibpath, else lib-native/&lt;os&gt;&lt;arch&gt; in the install folder. */
	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROPERTY_NATIVELIBPATH);
		if (path != null && path.length() > 0)
			return path;
		return getServerHome(SERVERHOME_APP) + File.separatorChar + "lib-native" + File.separatorChar + getNativeOS() + getNativeArchitecture();
	}

	/** True when the server runs as a system service (lanteza.runmode=service) rather than from a console. */
	public static boolean isRunModeService()
	{
		return "service".equalsIgnoreCase(System.getProperty(PROPERTY_RUNMODE));
	}

	public static BootstrapTuningConfig getTuningConfig()
	{
		BootstrapTuningConfig config = new BootstrapTuningConfig();
		config.setHeapSize(System.getProperty(PROPERTY_TUNE_HEAPSIZE, config.getHeapSize()));
		config.setGCStr(System.getProperty(PROPERTY_TUNE_GC, config.getGCStr()));
		return config;
	}

	/** Configures log4j from conf/log4j.properties (log4j's own defaults when there is none). */
	public static void initLogging()
	{
		File file = new File(getConfPath() + LOG4J_PROPERTIES);
		if (file.exists())
			PropertyConfigurator.configure(file.getAbsolutePath());
		else
			System.out.println("Bootstrap: no " + file.getAbsolutePath() + ", logging is not configured");
	}

	public static Server startServer()
	{
		initLogging();
		WMSLoggerFactory.getLogger(Bootstrap.class).info("Bootstrap: server home " + getServerHome(SERVERHOME_APP));
		Server server = Server.getInstance();
		server.start();
		return server;
	}

	public static void stopServer()
	{
		Server.getInstance().stop();
	}

	private static File getPidFile()
	{
		return new File(getServerHome(SERVERHOME_APP), PID_FILE);
	}

	public static void main(String[] args) throws Exception
	{
		String command = args.length > 0 ? args[0] : "start";
		if (command.equals("stop"))
		{
			File pidFile = getPidFile();
			if (!pidFile.exists())
			{
				System.out.println("Bootstrap: no server runs from " + getServerHome(SERVERHOME_APP));
				return;
			}
			long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.US_ASCII).trim());
			ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
			return;
		}
		if (!command.equals("start"))
		{
			System.out.println("usage: Bootstrap [start|stop]");
			return;
		}

		CountDownLatch stopped = new CountDownLatch(1);
		File pidFile = getPidFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			stopServer();
			pidFile.delete();
			stopped.countDown();
		}));
		startServer();
		Files.write(pidFile.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII));
		stopped.await();
	}
}
