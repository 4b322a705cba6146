/*
 * Sets up log4j for the server and hands out WMSLogger objects cached by a context name.
 * initializeLogging reads a properties file from a URL and moves keys carrying dynamic markers
 * onto the vhost or server. The three initContextLogging overloads later read those stored
 * properties back, expand their variables for one vhost, application or instance, and apply them.
 * The static getLoggerObj overloads and getLogger build a context name and look it up in the
 * shared singleton cache. The global log value helpers act on log4j's MDC, whose values belong to
 * the current thread.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {
	public static final String LOGGERNAME_SERVER = "";

	private static WMSLoggerFactory instance = null;
	/**
	 * Maps a context name to its WMSLogger; it is only touched inside the synchronized instance
	 * methods, which keep concurrent lookups from creating two loggers for one name.
	 */
	private Map loggers = new HashMap();

	/**
	 * The first request for a name creates the logger through WMSLogger.getLogger and caches it;
	 * every later request with that name returns the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name) {
		WMSLogger logger = (WMSLogger) loggers.get(name);
		if (logger == null) {
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}
		return logger;
	}

	/**
	 * Only creates a logger when none is cached under the name; if one exists, the passed log4j
	 * logger is ignored and the cached object is returned.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger log4jLogger) {
		WMSLogger logger = (WMSLogger) loggers.get(name);
		if (logger == null) {
			logger = new WMSLogger(name, log4jLogger);
			loggers.put(name, logger);
		}
		return logger;
	}

	public static synchronized WMSLoggerFactory getInstance() {
		if (instance == null)
			instance = new WMSLoggerFactory();
		return instance;
	}

	/**
	 * Fills the variables used for expansion: the two server home values are always added, while
	 * vhost, application and instance entries are added only for non-null arguments.
	 */
	private static void populateContextMap(Map<String, String> contextMap, IVHost vhost, IApplication app, IApplicationInstance appInstance) {
		contextMap.put(com.lanteza.util.Base64.lastIndexOf(30-(6+21), ""), Bootstrap.getServerHome(1));
		contextMap.put(com.lanteza.util.JSON.indexOf("", 336/81), Bootstrap.getServerHome(2));

		if (vhost != null) {
			contextMap.put(com.lanteza.util.Base64.lastIndexOf(35*23, ""), vhost.getName());
			contextMap.put(com.lanteza.util.Base64.lastIndexOf(-19 - -59, ""),vhost.getHomePath());
		}

		if (app != null) 
			contextMap.put(com.lanteza.util.Base64.lastIndexOf(724/183, ""), app.getName());

		if (appInstance != null) 
			contextMap.put(com.lanteza.util.JSON.indexOf("", 24+63), appInstance.getName());
	}
		
	/**
	 * Seeds one default entry; a copied dynamic property with the same key overwrites it.
	 */
	private static void setDefaultProperties(Properties configProps) {
		configProps.setProperty(com.lanteza.util.Base64.lastIndexOf(13*35, ""), com.lanteza.util.JSON.indexOf("", 76-6));
	}
	
	/**
	 * Skips a key that contains any exclusion string or lacks the prefix; for each remaining key,
	 * both key and value have their variables expanded against contextMap before being stored.
	 */
	private static void copyExpandedProperties(Properties configProps, Properties dynamicLogProps, Map<String,String> contextMap, String dynamicClassPrefixStrPre, String[] useClassStrMap) {
		for(Iterator<Object> it = dynamicLogProps.keySet().iterator(); it.hasNext();) {
			String key = (String)it.next();
			String value = dynamicLogProps.getProperty(key);

			if (useClassStrMap.length > 0) {
				int i = 0;
				// The loop ends with i below the array length only through break, so the check
				// after it means some exclusion string matched.
				for(i = 0; i < useClassStrMap.length; i++) {
					if (key.indexOf(useClassStrMap[i]) >= 0)
						break;
				}
				if (i < useClassStrMap.length)
					continue;
			}
			
			if (key.indexOf(dynamicClassPrefixStrPre) < 0)
				continue;
			
			configProps.put(SystemUtils.expandEnvironmentVariables(key, contextMap), SystemUtils.expandEnvironmentVariables(value, contextMap));
		}
	}
	
	/**
	 * Uses the vhost's own dynamic properties, falling back to the server's, and does nothing when
	 * there are none, the set is empty, or the server reports this vhost name as already loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		
		if (server == null || vhost == null)
			return;
			
		Properties dynamicLogProps = vhost.getDynamicLogProperties();
		if (dynamicLogProps == null)
			dynamicLogProps = server.getDynamicLogProperties();
		if (dynamicLogProps == null || dynamicLogProps.size() == 0 || server.isDynamicLogContextLoaded(vhost.getName()))
			return;
		
		Properties configProps = new Properties();
		setDefaultProperties(configProps);
		
		Map<String,String> contextMap = new HashMap<String,String>();
		populateContextMap(contextMap, vhost, null, null);
		
		// The vhost level excludes keys matching two strings, the application level one and the
		// instance level none.
		String[] useClassStrMap = new String[] {com.lanteza.util.Base64.lastIndexOf(289/82, ""), com.lanteza.util.JSON.indexOf("", 122-58)};
		copyExpandedProperties(configProps, dynamicLogProps, contextMap, com.lanteza.util.JSON.indexOf("", 63*15), useClassStrMap);

		if (configProps.size() > 0)
			PropertyConfigurator.configure(configProps);
	}
	
	/**
	 * The loaded-check key is the vhost name joined directly to the application name, so vhost "v"
	 * with application "a" checks "va"; app must not be null, since it is dereferenced at once.
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		
		if (server == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
			
		Properties dynamicLogProps = vhost.getDynamicLogProperties();
		if (dynamicLogProps == null)
			dynamicLogProps = server.getDynamicLogProperties();
		if (dynamicLogProps == null || server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
			return;
		
		Properties configProps = new Properties();
		setDefaultProperties(configProps);
		
		Map<String,String> contextMap = new HashMap<String,String>();
		populateContextMap(contextMap, vhost, app, null);

		String[] useClassStrMap = new String[] {com.lanteza.util.Base64.lastIndexOf(769/113, "")};
		copyExpandedProperties(configProps, dynamicLogProps, contextMap, com.lanteza.util.JSON.indexOf("", 63*17), useClassStrMap);

		if (configProps.size() > 0)
			PropertyConfigurator.configure(configProps);
	}
	
	/**
	 * The loaded-check key joins the vhost, application and instance names, and no keys are
	 * excluded before copying.
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		
		if (server == null)
			return;
		
		IApplication app = appInstance.getApplication();
		if (app == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProps = vhost.getDynamicLogProperties();
		if (dynamicLogProps == null)
			dynamicLogProps = server.getDynamicLogProperties();
		if (dynamicLogProps == null || server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appInstance.getName()))
			return;
		
		Properties configProps = new Properties();
		setDefaultProperties(configProps);
		
		Map<String,String> contextMap = new HashMap<String,String>();
		populateContextMap(contextMap, vhost, app, appInstance);

		String[] useClassStrMap = new String[0];
		copyExpandedProperties(configProps, dynamicLogProps, contextMap, com.lanteza.util.JSON.indexOf("", 33*63), useClassStrMap);

		if (configProps.size() > 0)
			PropertyConfigurator.configure(configProps);
	}
	
	public static WMSLogger initializeLogging(String contextFilePath) {
		return initializeLogging(contextFilePath, null);
	}
	
	public static WMSLogger initializeLogging(String contextFilePath, IVHost vhost) {
		
		try
		{
			try
			{
				System.out.println(com.lanteza.util.JSON.indexOf("", 11*47)+contextFilePath);
					
				Properties configProps = new Properties();
				// Set before loading, so an entry for the same key in the file replaces it.
				configProps.setProperty(com.lanteza.util.JSON.indexOf("", 43*31), com.lanteza.util.Base64.lastIndexOf(776/146, ""));
				
				try {
					URL contextFileUrl = new URL(contextFilePath);
					URLConnection contextURLConn = contextFileUrl.openConnection();
					BufferedInputStream contextBuffIn = new BufferedInputStream(contextURLConn.getInputStream());
					configProps.load(contextBuffIn);
					contextBuffIn.close();
				} catch (Exception e) {
					// A failed read is only printed; configuration goes on with whatever
					// configProps already holds.
					System.out.println(com.lanteza.util.JSON.indexOf("", 17*23)+contextFilePath);
				}
				
				//Find properties used to create dynamic loggers
				Set<String> dynamicLogKeys = new HashSet<String>();
				// Iterates over a separate copy of the keys because matching keys are removed from
				// configProps inside the loop.
				dynamicLogKeys.addAll((Set) configProps.keySet());
				Properties dynamicLogProps = new Properties(); 
				for (String key : dynamicLogKeys)
				{
					boolean found = false;
					
					if (key.indexOf(com.lanteza.util.JSON.indexOf("", 37*57)) >= 0)
						found = true;
					else if (key.indexOf(com.lanteza.util.JSON.indexOf("", 1052/234)) >= 0)
						found = true;
					else if (key.indexOf(com.lanteza.util.JSON.indexOf("", -39-53)) >= 0)
						found = true;
					
					if (found == true)
					{
						dynamicLogProps.put(key,configProps.get(key));
					}
					
					// Removing the marked keys keeps them out of the configuration applied below;
					// they are applied later, per context, by initContextLogging.
					if (found)
						configProps.remove(key);
				}
				
				// Stored only when some marked key was found, so a file without them leaves
				// earlier stored dynamic properties in place.
				if (dynamicLogProps.size() > 0)
				{
					if (vhost != null)
					{
						vhost.setDynamicLogProperties(dynamicLogProps);
					}
					else
					{
						Server.getInstance().setDynamicLogProperties(dynamicLogProps);
					}
				}

				PropertyConfigurator.configure(configProps);
			}
			catch (Exception e)
			{
				// Errors while splitting or configuring are printed with the file path rather than
				// thrown.
				System.out.println(com.lanteza.util.Base64.lastIndexOf(25*17, "")+contextFilePath+com.lanteza.util.Base64.lastIndexOf(34-3, "")+e.toString());
			}
		}
		catch (Throwable t)
		{
			// the server logger is still resolved before an error is passed on
			WMSLoggerFactory.getLogger(Server.class);
			throw t;
		}
		
		// The returned logger comes from getLogger, so its context name depends on the calling
		// thread.
		return WMSLoggerFactory.getLogger(Server.class);
	}

	/**
	 * log4j calls this to build a logger through this factory; the result is a new WMSLogger and
	 * is not placed in the cache.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}

	public static void resetMDC() {
		// MDC.getContext can return null when the current thread has no values, so the check
		// avoids clearing a missing map.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}
	
	public static void removeGlobalLogValues() {
		//clear all
		resetMDC();
	}
	public static void removeGlobalLogValue(String key) {
		//turn this 'logging off'
		MDC.remove(key);
	}
	
	public static boolean isGlobalLogValueSet(String key) {
		// A key counts as set only when the current thread's MDC holds a non-null value for it.
		return (MDC.get(key) != null);
	}
	
	public static void putGlobalLogValue(String key, Object value) {
		// A null value removes the key, so callers can clear a value through the same call.
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}
	
	public static Object getGlobalLogValue(String key) {
		return MDC.get(key);
	}
	
	
	/**
	 * Reads the instance field directly, so getInstance must have created the singleton before
	 * this call; a null vhost falls back to a fixed default name.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost) {
		String vhostStr = com.lanteza.util.Base64.lastIndexOf(33*19, "");
		if (vhost != null) 
			vhostStr = vhost.getName();
		return instance.getLoggerObj(vhostStr);
	}

	public static WMSLogger getLoggerObj(IApplication app) {
		// The default name is kept unless both the application and its vhost are present, and the
		// joined name matches the key used by initContextLogging(IApplication).
		String appStr = com.lanteza.util.JSON.indexOf("", (1267/220));
		if (app != null) {
			IVHost vhost = app.getVHost();
			if (vhost != null) 
				appStr = vhost.getName() + "" + app.getName();
		}
		return instance.getLoggerObj(appStr);
	}
	
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance) {
		// Needs the instance, its application and that application's vhost all present to build
		// the joined name; otherwise the default is used.
		String appInstanceStr = com.lanteza.util.Base64.lastIndexOf(37-18, "");
		if (appInstance != null) {
			IApplication app = appInstance.getApplication();
			if (app != null) {
				IVHost vhost = app.getVHost();
				if (vhost != null) 
					appInstanceStr = vhost.getName() + "" + app.getName() + "" + appInstance.getName();
			}
		}
		return instance.getLoggerObj(appInstanceStr);
	}
	
	public static WMSLogger getLogger(Class clazz) {
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
		String logContext = com.lanteza.util.Base64.lastIndexOf(32+37, "");
		try 
		{
			// Only VHostWorkerThread supplies a log context; on any other thread, or if reading it
			// throws, the default context name is used.
			if (Thread.currentThread() instanceof VHostWorkerThread)
				logContext = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch (Exception e)
		{
			System.out.println(com.lanteza.util.Base64.lastIndexOf(31+26, "")+e.toString());
		}
		
		return factory.getLoggerObj(logContext);
	}
}
