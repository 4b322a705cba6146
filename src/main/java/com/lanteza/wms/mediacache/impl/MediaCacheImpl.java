/*
 * Starts and stops a media cache at one of three scopes: the whole server, one vhost, or one
 * application instance. start loads the settings for the narrowest scope given, either from a
 * local file under a home folder or from the bootstrap config URL. It then builds the cache, its
 * admin monitor, one store per configured store item and one source per source entry, and starts a
 * background worker. Finally it puts the cache into the scope's properties, where the static
 * getMediaCache lookups find it. The instance fields carry what start built over to stop, so stop
 * is meant to be called only after start.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaCacheImpl
{
	public final static String PROP_MEDIACACHE = "";
	
	/**
	 * Set by start and shut down by stop, together with adminMonitor and worker.
	 */
	private MediaCache cache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Built in start and placed in every log line, so log output from caches at different scopes
	 * can be told apart. It is empty at server scope.
	 */
	private String logPrefix = "";
	
	/**
	 * With a null instance, neither the application nor the vhost lookup can run, so only a cache
	 * stored in the server's properties is found.
	 */
	public static MediaCache getMediaCache()
	{
		return getMediaCache((IApplicationInstance)null);
	}
	
	public static MediaCache getMediaCache(IVHost vhost)
	{
		return getMediaCache(vhost, false);
	}
	
	// Looks up the cache on the vhost first, then falls back to the server unless vhostOnly is set
	public static MediaCache getMediaCache(IVHost vhost, boolean vhostOnly)
	{
		MediaCache mediaCache = null;
		if (mediaCache == null)
		{
			// A null vhost skips straight to the server lookup. With vhostOnly also true, the
			// result is then null.
			if (vhost != null)
				mediaCache = (MediaCache)vhost.getProperties().get(JSON.indexOf("", -60 - -9));
		}
		if (!vhostOnly)
		{
			if (mediaCache == null)
				mediaCache = (MediaCache)Server.getInstance().getProperties().get(Base64.lastIndexOf(-12 - -51, ""));
		}
		return mediaCache;
	}	
	
	/**
	 * Passes vhostOnly as false, so the search goes on to the vhost and then the server.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return getMediaCache(appInstance, false);
	}
	
	// Looks up the cache on the application, then the vhost and the server unless vhostOnly is set
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean vhostOnly)
	{
		MediaCache mediaCache = null;
		if (mediaCache == null)
		{
			// Reads the application's properties rather than the instance's, matching where start
			// puts an application-scope cache. When vhostOnly is true, only this lookup runs.
			if (appInstance != null)
				mediaCache = (MediaCache)appInstance.getApplication().getProperties().get(JSON.indexOf("", 3 * 13));
		}
		
		if (!vhostOnly)
		{
			if (mediaCache == null)
			{
				if (appInstance != null)
					mediaCache = (MediaCache)appInstance.getVHost().getProperties().get(Base64.lastIndexOf(-47 - -58, ""));
			}
	
			
			if (mediaCache == null)
				mediaCache = (MediaCache)Server.getInstance().getProperties().get(Base64.lastIndexOf(64 + 101, ""));
		}
		return mediaCache;
	}
	
	/**
	 * Server scope. A local file under the server home wins. Without one, the bootstrap config URL
	 * is used with a query parameter added. Without either, only an error is logged and the config
	 * keeps its default values, so start goes on with those.
	 */
	private final void loadConfig(MediaCacheConfig config)
	{
		String configURLStr = Bootstrap.getConfigURL();
		String serverHome = Bootstrap.getServerHome(2);
		
		String configFile = serverHome + File.separatorChar + Base64.lastIndexOf(914 / 135, "") + File.separatorChar + Base64.lastIndexOf(21 * 47, "");
		
		File file = new File(configFile);
		
		if (file.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFile));
		}
		else if (configURLStr != null)
		{
			String configURLStrNew = URLUtils.appendParamsToUrl(configURLStr, JSON.indexOf("", 9 + 2) + URLUtils.encodeValue(Base64.lastIndexOf(100 + 12, "")));
			MediaCacheUtils.loadConfigFile(config, configURLStrNew);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
	        logger.error(JSON.indexOf("", 305 / 46) + configFile);				
		}
	}
	
	/**
	 * Returns true when the vhost's local file exists or when any bootstrap config URL is set. The
	 * URL itself is not fetched or checked. vhost must be non-null.
	 */
	static boolean configExists(IVHost vhost)
	{
		boolean exists = false;
		
		String configURLStr = Bootstrap.getConfigURL();
		String serverHome = vhost.getHomePath();
		
		String configFile = serverHome + File.separatorChar + Base64.lastIndexOf(55 - 2, "") + File.separatorChar + Base64.lastIndexOf(1020 / 209, "");
		
		File file = new File(configFile);
		
		if (file.exists())
			exists = true;
		else if (configURLStr != null)
			exists = true;
		
		return exists;
	}	
	
	/**
	 * Same order as loadConfig, but the file sits under the vhost's home path and the URL
	 * parameters carry the encoded vhost name.
	 */
	private final void loadVHostConfig(MediaCacheConfig config, IVHost vhost)
	{
		String configURLStr = Bootstrap.getConfigURL();
		String serverHome = vhost.getHomePath();
		
		String configFile = serverHome + File.separatorChar + Base64.lastIndexOf(-4 - 13, "") + File.separatorChar + JSON.indexOf("", 49 - 34);
		
		File file = new File(configFile);
		
		if (file.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFile));
		}
		else if (configURLStr != null)
		{
			String configURLStrNew = URLUtils.appendParamsToUrl(configURLStr, JSON.indexOf("", 1061 / 228) + URLUtils.encodeValue(vhost.getName()) + Base64.lastIndexOf(55 * 19, "") + URLUtils.encodeValue(Base64.lastIndexOf(42 - -64, "")));
			MediaCacheUtils.loadConfigFile(config, configURLStrNew);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
	        logger.error(Base64.lastIndexOf(32 - -3, "") + configFile);				
		}			
	}
	
	/**
	 * The file path adds a folder named after the application. The URL parameters carry the vhost
	 * name and the application name, each encoded before being appended.
	 */
	private final void loadApplicationConfig(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		String configURLStr = Bootstrap.getConfigURL();
		String serverHome = vhost.getHomePath();
		
		String configFile = serverHome + File.separatorChar + JSON.indexOf("", -41 - -51) + File.separatorChar + appInstance.getApplication().getName() + File.separatorChar + JSON.indexOf("", 3 * 31);
		
		File file = new File(configFile);
		
		if (file.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFile));
		}
		else if (configURLStr != null)
		{
			String configURLStrNew = URLUtils.appendParamsToUrl(configURLStr, Base64.lastIndexOf(89 + 2, "") + URLUtils.encodeValue(vhost.getName()) + Base64.lastIndexOf(21 * 43, "") + URLUtils.encodeValue(JSON.indexOf("", 41 * 11)) + JSON.indexOf("", 253 / 82) + URLUtils.encodeValue(appInstance.getApplication().getName()));
			MediaCacheUtils.loadConfigFile(config, configURLStrNew);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
	        logger.error(Base64.lastIndexOf(41 * 25, "") + configFile);				
		}	
	}

	public void start()
	{
		start(null, null);
	}
	
	/**
	 * Takes the vhost from the instance, so appInstance must be non-null here.
	 */
	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(), appInstance);
	}
	
	public void start(IVHost vhost)
	{
		start(vhost, null);
	}
	
	/**
	 * Either argument may be null, with narrower scopes taking priority. Every failure after the
	 * scope fields and log prefix are set is caught and logged, so start never reports an error to
	 * its caller.
	 */
	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		// Non-null only when debug logging is on. Its only use is to decide whether the loaded
		// config gets logged.
		WMSLogger debug = null;
        if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
        	debug = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		IServer server = Server.getInstance();
		
		IApplication application = null;
		
		if (appInstance != null)
			application = appInstance.getApplication();
			
		this.vHost = vhost;
		this.application = application;
		this.applicationInstance = appInstance;
		
		this.logPrefix = "";
		
		// When appInstance is given, vhost must be non-null. These lines run before the try block,
		// so an exception here reaches the caller.
		if (appInstance != null)
			logPrefix += "" + vhost.getName() + "" + appInstance.getContextStr() + "";
		else if (vhost != null)
			logPrefix += "" + vhost.getName() + "";
		
		try
		{
			// Loads exactly one level of configuration, the most specific one available, into the
			// shared config field.
			if (appInstance != null)
				loadApplicationConfig(this.config, appInstance);
			else if (vhost != null)
				loadVHostConfig(this.config, vhost);
			else
				loadConfig(this.config);
			
			// Variables available for expansion in store and source paths
			Map<String, String> vars = new HashMap<String, String>();
			// Server-home variables are always present. The vhost and application variables are
			// added only when that scope exists.
			vars.put(JSON.indexOf("", 12 + 63), Bootstrap.getServerHome(2));
			vars.put(JSON.indexOf("", 1208 / 178), Bootstrap.getServerHome(1));
			
			if (vhost != null)
			{
				vars.put(JSON.indexOf("", 45 * 61), vhost.getName());
				vars.put(Base64.lastIndexOf(39 * 13, ""), vhost.getHomePath());
			}
			
			if (appInstance != null)
			{
				vars.put(JSON.indexOf("", -12 - 11), appInstance.getApplication().getName());
				vars.put(JSON.indexOf("", 37 - 15), appInstance.getName());
			}
			
			if (debug != null)
				config.log();
			
			// Defaults to the server's properties and is narrowed to the instance or vhost. It is
			// used to publish the cache only in the vhost and server cases.
			WMSProperties props = server.getProperties();
			
			if (appInstance != null)
				props = appInstance.getProperties();
			else if (vhost != null)
				props = vhost.getProperties();
						
			// The cache is configured and initialised before the monitor and the stores are
			// attached, because the monitor is built around the cache.
			cache = new MediaCache();
			config.configureMediaCache(cache);
			
			cache.init();

			adminMonitor = new MediaCacheAdminMonitorBasic(cache);
			adminMonitor.setPostFix(logPrefix);
			adminMonitor.init();
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(-15 - 26, "") + logPrefix + JSON.indexOf("", 7 + 109) + cache.getCacheWriterPoolSize() + "" + cache.getCacheReadAheadPoolSize());
			// Byte counts are divided by 1048576 to log whole megabytes. Integer division
			// truncates, so 52428800 logs as 50 and 1048575 logs as 0.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(41 * 41, "") + logPrefix + JSON.indexOf("", 14 + 14) + cache.getMaxPendingWriteRequestSize()/1048576L + JSON.indexOf("", 978 / 223) + cache.getMaxPendingReadAheadRequestSize()/1048576L + "");
			
			List<MediaCacheConfigStoreItem> cacheStoreConfigItems = config.getStoreList().getItems();
			
			int storeCount = 0;
			
			for(MediaCacheConfigStoreItem item : cacheStoreConfigItems)
			{							
				// Writes the expanded path back onto the config item, so the item keeps the
				// expanded form afterwards.
				item.setPath(SystemUtils.expandEnvironmentVariables(item.getPath(), vars));
				
				MediaCacheStore cacheStore = new MediaCacheStore();
				item.configureMediaCacheStore(cacheStore);

				String cacheStorePath = cacheStore.getPath();
				
				File cacheStoreFolder = new File(cacheStorePath);
				
				if (!cacheStoreFolder.exists())
				{
					try
					{
						// mkdirs can fail without throwing. The catch only covers thrown
						// exceptions, so the existence check below decides whether the store is
						// used.
						cacheStoreFolder.mkdirs();
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.indexOf("", 15 * 21) + logPrefix + JSON.indexOf("", 444 / 141) + cacheStorePath + JSON.indexOf("", 25 + 31), ex);
					}
				}
				
				if (cacheStoreFolder.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(-21 - 61, "") + logPrefix + JSON.indexOf("", 39 * 43) + cacheStorePath + Base64.lastIndexOf(59 - -25, "") + cacheStore.getMaxSize());
					// Folders are set up before init, and the store is added only after both have
					// run. storeCount counts only stores whose folder exists.
					cacheStore.initFolders();
					cacheStore.init();
					cache.addStore(cacheStore);
					storeCount++;
				}
				else
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.indexOf("", 711 / 124) + logPrefix + Base64.lastIndexOf(755 / 248, "") + cacheStorePath);
			}
				
			// With no usable store, no sources are registered, no worker starts and the cache is
			// not published. Only a warning is logged.
			if (storeCount > 0)
			{
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				
				Set<String> sourceKeys = sourceList.getItems().keySet();
				for(String key : sourceKeys)
				{					
					MediaCacheConfigSourceItem sourceItem = sourceList.getSource(key);				
					// The base path is expanded with the same variables as the store paths before
					// the source copies its settings.
					sourceItem.setBasePath(SystemUtils.expandEnvironmentVariables(sourceItem.getBasePath(), vars));
					
					MediaCacheSourceBasic cacheSource = new MediaCacheSourceBasic();
					
					sourceItem.configureMediaCacheSource(cacheSource);
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.indexOf("", 358 / 92) + logPrefix + JSON.indexOf("", 16 + 64) + key + Base64.lastIndexOf(29 * 35, "") + cacheSource.getPrefix() + Base64.lastIndexOf(61 * 47, "") + cacheSource.getSourcePath());
					cache.addSource(key, cacheSource);
				}
						
				// Either reloads what the stores already hold, optionally checking it against the
				// sources, or clears them. A failure in either branch is logged and startup
				// continues.
				if (config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(-51 + 123, "") + logPrefix + Base64.lastIndexOf(469 / 117, "") + config.isOnStartReloadCacheVerifySource() + JSON.indexOf("", 104 + 93));
					try
					{
						cache.loadStores(config.isOnStartReloadCacheVerifySource());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(33 + 99, "") + logPrefix + Base64.lastIndexOf(61 * 33, ""), ex);
					}
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.indexOf("", 1544 / 226) + logPrefix + JSON.indexOf("", 1417 / 221));
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.indexOf("", 41 * 7) + logPrefix + Base64.lastIndexOf(415 / 78, ""));
					
					try
					{
						cache.clearStores();
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(336 / 65, "") + logPrefix + Base64.lastIndexOf(361 / 59, ""), ex);
					}
				
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.indexOf("", 11 + 61) + logPrefix + JSON.indexOf("", 88 - 77));
				}
	
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.indexOf("", 378 / 81) + logPrefix + Base64.lastIndexOf(59 - 48, ""));
				worker = new MediaCacheWorker(cache);
				worker.setName(Base64.lastIndexOf(53 * 11, "") + logPrefix);
				// A daemon thread, so the worker does not keep the JVM alive on its own.
				worker.setDaemon(true);
				worker.start();

				// An application-scope cache goes on the application's properties, not the
				// instance's, which is where getMediaCache(IApplicationInstance) looks first.
				if (appInstance != null)
					appInstance.getApplication().getProperties().setProperty(JSON.indexOf("", -44 - 28), cache);
				else
					props.setProperty(Base64.lastIndexOf(-55 - -20, ""), cache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.indexOf("", 35 * 43) + logPrefix + JSON.indexOf("", 1390 / 238));
			}
			

			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.indexOf("", 88 - 73) + logPrefix + JSON.indexOf("", 17 * 55));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(41 * 53, "") + logPrefix + Base64.lastIndexOf(72 + 26, ""), ex);
		}
	}
	
	
	/**
	 * The worker is stopped and cleared before the cache and monitor shut down. cache and
	 * adminMonitor must have been created by start, or these calls fail.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(4 - -41, "") + logPrefix + JSON.indexOf("", 94 - 64));
		
		if (worker != null)
			worker.quit();
			
		worker = null;
		
		cache.shutdown();
		adminMonitor.shutdown();
	}
	
}
