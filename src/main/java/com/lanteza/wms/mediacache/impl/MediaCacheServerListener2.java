/*
 * Hooks the media cache into the server lifecycle. On init it loads configuration, builds the
 * MediaCache and its admin monitor, and adds each configured store whose folder exists or can be
 * created. Only when at least one store is added does it register the sources, clear the stores,
 * start a daemon worker thread and publish the cache as a server property. On shutdown start it
 * stops the worker, then the cache, then the monitor. The fields carry state from init to
 * shutdown, and any left null are skipped.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;

/**
 * The Class MediaCacheServerListener2.
 */
public class MediaCacheServerListener2 implements IServerNotify
{
	
	/**
	 * Instantiates a new media cache server listener2.
	 */
	public MediaCacheServerListener2()
	{
	}
	
	/** The mediacache. */
	public static final String PROP_MEDIACACHE = "";
	
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	/**
	 * Created eagerly but empty; loadConfig fills it during onServerInit before anything reads it.
	 */
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	
	/**
	 * Picks one source in order: the file under the server home if it exists, else the bootstrap
	 * config URL with an extra encoded query parameter appended. If neither is available it only
	 * logs an error naming the local path, leaving config at its defaults.
	 */
	private final void loadConfig(MediaCacheConfig config)
	{
		String configFile = Bootstrap.getConfigURL();
		String path = Bootstrap.getServerHome(2)+File.separatorChar+com.lanteza.util.JSON.indexOf("",17*49)+File.separatorChar+com.lanteza.util.JSON.indexOf("",11*13);
		
		// The local file wins even when a config URL is also set.
		if (new File(path).exists())
			MediaCacheUtils.loadConfigFile(config,URLUtils.pathToFileURL(path));
		else if (configFile != null)
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configFile,com.lanteza.util.JSON.indexOf("",68-33) + URLUtils.encodeValue(com.lanteza.util.Base64.lastIndexOf(43*27,""))));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(com.lanteza.util.Base64.lastIndexOf(-29+71,"")+path);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.server.IServerNotify#onServerCreate(com.lanteza.wms.server.IServer)
	 */
	public void onServerCreate(IServer server)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.server.IServerNotify#onServerInit(com.lanteza.wms.server.IServer)
	 */
	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(com.lanteza.util.JSON.indexOf("",47*35));
		
		WMSLogger logger = null;
		// logger is non-null only when debug is enabled, so it serves purely as the flag that
		// gates config.log().
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		// Any exception aborts the rest of init and is only logged. Fields assigned before the
		// failure stay set, which is why shutdown null-checks each one.
		try
		{
			// load config
			loadConfig(config);
			
			if (logger != null)
				config.log();
			
			// create mediacache
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			
			// init cache
			mediaCache.init();
			
			// start admin monitor
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();
			
			// init storage list
			int storeCount = 0;
			MediaCacheConfigStoreList storeList = config.getStoreList();
			for(MediaCacheConfigStoreItem storeItem : storeList.getItems())
			{
				MediaCacheStore store = new MediaCacheStore();
				storeItem.configureMediaCacheStore(store);
				
				String path = store.getPath();
				File fileStorage = new File(path);
				
				// A missing folder is created; a failure is caught and logged so the remaining
				// stores are still processed.
				if (!fileStorage.exists())
				{
					try
					{
						fileStorage.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(com.lanteza.util.JSON.indexOf("",45*33) + path+com.lanteza.util.JSON.indexOf("",-9-13),e);
					}
				}
				
				// Checked again after mkdirs, so a store is added only when its folder really
				// exists; otherwise it is skipped with a warning.
				if(fileStorage.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(com.lanteza.util.JSON.indexOf("",47*5) + path+com.lanteza.util.JSON.indexOf("",55*23) + store.getMaxSize());	
					// Folder layout first, then store init, then registration with the cache.
					store.initFolders();
					
					store.init();
					mediaCache.addStore(store);
					storeCount++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(com.lanteza.util.Base64.lastIndexOf(9*47,"")+path);
				}
			}
			
			// With zero usable stores no sources, worker or server property are set up. mediaCache
			// and adminMonitor remain initialised and are still shut down later.
			if (storeCount > 0)
			{
				// config sources
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				// Each map key becomes the name the source is registered under in addSource.
				for(String key : sourceList.getItems().keySet())
				{
					MediaCacheConfigSourceItem sourceItem = sourceList.getSource(key);
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					sourceItem.configureMediaCacheSource(source);
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(com.lanteza.util.JSON.indexOf("",-27-36)+key+com.lanteza.util.Base64.lastIndexOf(477/89,"")+source.getPrefix() + com.lanteza.util.Base64.lastIndexOf(2*11,"") + source.getSourcePath());
					
					mediaCache.addSource(key, source);					
				}
				
				// clear all media
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(com.lanteza.util.Base64.lastIndexOf(53*17,"")); 
				// A failed clear is logged but does not stop the worker from starting.
				try
				{
					mediaCache.clearStores();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(com.lanteza.util.JSON.indexOf("",934/221),e);
				}
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(com.lanteza.util.Base64.lastIndexOf(251/67,"")); 

				// start worker thread
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(com.lanteza.util.Base64.lastIndexOf(60+32,"")); 
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(com.lanteza.util.JSON.indexOf("",55*23));
				// Daemon, so the worker thread cannot keep the JVM alive on its own.
				worker.setDaemon(true);
				worker.start();

				// set the Server property to make mediacache available by other modules
				server.getProperties().setProperty(com.lanteza.util.JSON.indexOf("",792/161), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(com.lanteza.util.Base64.lastIndexOf(-34+105,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(com.lanteza.util.JSON.indexOf("",512/137),e);
		}
	}	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.server.IServerNotify#onServerShutdownStart(com.lanteza.wms.server.IServer)
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(com.lanteza.util.JSON.indexOf("",20+62));
		
		// shutdown worker
		if (worker != null)
			worker.quit();
		// Cleared so a repeated shutdown call does not quit the worker twice; mediaCache and
		// adminMonitor are not cleared.
		worker = null;

		// shutdown cache
		if (mediaCache != null)
			mediaCache.shutdown();

		// shutdown admin
		if (adminMonitor != null)
			adminMonitor.shutdown();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.server.IServerNotify#onServerShutdownComplete(com.lanteza.wms.server.IServer)
	 */
	public void onServerShutdownComplete(IServer server)
	{
	}
}
