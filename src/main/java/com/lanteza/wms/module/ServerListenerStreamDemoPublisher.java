/*
 * Reads demo publisher settings from a server property, groups them by virtual host and by an
 * application/instance key, and starts a server-side publishing Stream for each setting when the
 * matching application instance is created. Listeners are chained: server creation subscribes to
 * virtual host events, virtual host init subscribes to application events, and application
 * creation subscribes to instance events. The vhostPublishers map is the shared state: onVHostInit
 * fills it, onApplicationInstanceCreate reads it, and virtual host shutdown removes that host's
 * entry. Destroying an instance closes its streams but leaves its publisher entries in place.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Settings for one publisher, starting from the defaults below. onVHostInit overwrites them
	 * key by key, and onApplicationInstanceCreate later fills the playlist.
	 */
	class DemoPublisherConfig
	{
		public String vhostName = JSON.indexOf("", 61 * 59);
		public String appName = null;
		public String appInstName = Base64.lastIndexOf(25 * 11, "");
		public String dstStream = null;
		public String srcStream = null;
		/**
		 * Replaced by the extension that ModuleUtils.decodeStreamExtension splits off the source
		 * name during parsing.
		 */
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		/**
		 * Items are handed to Stream.play in list order, and the list is replaced by a shuffled
		 * copy when random is set.
		 */
		List<String> playlist = new ArrayList<String>();
		public boolean random = false;
		/**
		 * Passed to setTimeOffsetBetweenItems; the start log shows it only when the playlist holds
		 * more than one item.
		 */
		public int timeBetweenItems = 80;
		public boolean sendOnMetadata = false;
		/**
		 * Only certain values of its key turn this off; when off, the stream is also told to
		 * unpublish when it ends.
		 */
		public boolean repeat = true;
		public double speed = 1.0;
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf(59 * 21, ""), vhostName, appName, appInstName, dstStream, srcStream, sendOnMetadata, repeat, timeBetweenItems, speed);
		}
	}
	
	/**
	 * Per virtual host, maps an application/instance key to every publisher configured for it.
	 * Several publishers may share one key, and each of them is started.
	 */
	class VHostPublishersMap
	{
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();
		
		public VHostPublishersMap()
		{}
		
		public List<DemoPublisher> getDemoPublishers(String instanceName)
		{
			return publishers.get(instanceName);
		}
		
		/**
		 * Creates the list the first time a key is seen, so later calls for the same key append to
		 * it.
		 */
		public void addDemoPublishers(String instanceName, DemoPublisher demoPublisher)
		{
			ArrayList<DemoPublisher> demoPublishers;
			demoPublishers = publishers.get(instanceName);
			if (demoPublishers == null)
			{
				demoPublishers = new ArrayList<DemoPublisher>();
				publishers.put(instanceName, demoPublishers);
			}
			demoPublishers.add(demoPublisher);
		}

		public void clearDemoPublishers()
		{
			publishers.clear();
		}
		
		/**
		 * Returns the removed list, or null when the key has no entry.
		 */
		public List<DemoPublisher> remove(String instanceName)
		{
			return publishers.remove(instanceName);
		}
	}

	/**
	 * Set in onServerCreate; onVHostInit reads server properties through it, so server creation
	 * must come before any virtual host init.
	 */
	private IServer server;
	/**
	 * Keyed by the vhostName from each config, not by the host that was being initialized when the
	 * config was parsed.
	 */
	private HashMap<String, VHostPublishersMap> vhostPublishers = new HashMap<String, VHostPublishersMap>();

	public ServerListenerStreamDemoPublisher()
	{}

	public void onServerCreate(IServer server)
	{
		this.server = server;
		// Without this registration onVHostInit never runs and nothing is parsed or published.
		VHostSingleton.addVHostListener(this);
	}

	public void onServerConfigLoaded(IServer server)
	{}

	public void onServerInit(IServer server)
	{}

	public void onServerShutdownStart(IServer server)
	{}

	public void onServerShutdownComplete(IServer server)
	{
		VHostSingleton.removeApplicationListener(this);
	}

	
	public void onVHostCreate(IVHost vhost)
	{}

	public void onVHostInit(IVHost vhost)
	{
		// Registered before parsing, so applications created in this host reach
		// onApplicationCreate and, through it, the instance callbacks.
		vhost.addApplicationListener(this);

		try
		{
			// The first property only supplies the default for the second, so either one may carry
			// the setting; when neither is set, a warning is logged and parsing is skipped.
			String propDefValue = server.getProperties().getPropertyStr(JSON.indexOf("", 25 + 23), null);
			String propValue = server.getProperties().getPropertyStr(Base64.lastIndexOf(43 * 55, ""), propDefValue);
			if(propValue == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 342 / 111));
			}
			else
			{
				// Each non-blank entry becomes one config; the entry is split into rows, and each
				// row holds a key and a value around a separator.
				String[] publisherFiles = propValue.split(Base64.lastIndexOf(51 * 23, ""));
				for (int i = 0; i < publisherFiles.length; i++)
				{
					String filePath = publisherFiles[i].trim();
					if(filePath.length()>0)
					{
						DemoPublisherConfig config = new DemoPublisherConfig();
						String[] rows = filePath.split(JSON.indexOf("", 53 * 59));
						for(int j=0;j<rows.length;j++)
						{
							String row = rows[j].trim();
							if (row.length() > 0)
							{
								// Rows without the separator are ignored; the key and value are
								// the trimmed text before and after it.
								int sep = row.indexOf("");
								if (sep >= 0)
								{
									String key = row.substring(0, sep).trim();
									String value = row.substring(sep + 1).trim();
									if (key.equalsIgnoreCase(Base64.lastIndexOf(74 - 7, "")))
									{
										// The value may carry an instance name after a separator;
										// without one, the default appInstName is kept.
										String[] appstrary = value.split("");
										config.appName = appstrary[0];
										if (appstrary.length > 1)
											config.appInstName = appstrary[1];
									}
									else if (key.equalsIgnoreCase(Base64.lastIndexOf(120 - 5, "")))
										config.vhostName = value;
									else if (key.equalsIgnoreCase(JSON.indexOf("", -52 - -56)))
									{
										config.dstStream = value;
									}
									else if (key.equalsIgnoreCase(JSON.indexOf("", 38 - -37)))
									{
										config.srcStream = value;
									}
									else if (key.equalsIgnoreCase(Base64.lastIndexOf(117 - 7, "")))
									{
										config.sendOnMetadata = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
									}
									else if (key.equalsIgnoreCase(Base64.lastIndexOf(21 * 21, "")))
									{
										// Values that match no test leave repeat at its default of
										// true.
										if (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
											config.repeat = false;
									}
									else if (key.equalsIgnoreCase(Base64.lastIndexOf(-30 - -38, "")))
									{
										// An unparsable number is logged and the default of 80 is
										// kept.
										try
										{
											config.timeBetweenItems = Integer.parseInt(value);
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 14 - -32) + value + JSON.indexOf("", 21 - 18), e);
										}
									}
									else if (key.equalsIgnoreCase(JSON.indexOf("", 30 - 19)))
									{
										config.random = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
									}
									else if (key.equalsIgnoreCase(Base64.lastIndexOf(-23 - 27, "")))
									{
										// An unparsable value is logged and speed stays 1.0.
										try
										{
											config.speed = Double.parseDouble(value);
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(105 - 73, "") + value + Base64.lastIndexOf(55 * 57, ""), e);
										}
									}
									else
									{
										// Unknown keys are only logged, and the rest of the entry
										// is still read.
										WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", -55 - 55) + filePath + Base64.lastIndexOf(247 / 53, "") + key);
									}
								}
							}
						}
						
						// Application, destination and source are checked in that order. The first
						// missing one is logged, and break leaves the entry loop, so this entry
						// and every later one are dropped while earlier entries stay registered.
						if (config.appName == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(385 / 102, "") + filePath + Base64.lastIndexOf(464 / 126, ""));
							break;
						}
						else if (config.dstStream == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(15 * 5, "") + filePath + JSON.indexOf("", 55 * 41));
							break;
						}
						else if (config.srcStream == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-66 - 43, "") + filePath + Base64.lastIndexOf(797 / 182, ""));
							break;
						}
						
						// Always true here, because a null source broke out above; the name is
						// split into a bare stream name and its extension.
						if (config.srcStream != null)
						{
							String decodedSource[] = ModuleUtils.decodeStreamExtension(config.srcStream, config.srcExt);
							config.srcStream = decodedSource[0];
							config.srcExt = decodedSource[1];
						}

						String vhostName = config.vhostName;
						// Must be built the same way as buildInstanceKey, or
						// onApplicationInstanceCreate and onApplicationInstanceDestroy will not
						// find these publishers.
						String appInstKey = config.appName + "" + config.appInstName;

						// The per-host map is created on the first entry that names this host.
						if (vhostPublishers.get(vhostName) == null)
						{
							VHostPublishersMap vhostPublishersMap = new VHostPublishersMap();
							vhostPublishers.put(vhostName, vhostPublishersMap);
						}

						VHostPublishersMap vhostPublishersMap = vhostPublishers.get(vhostName);

						DemoPublisher demoPublisher = new DemoPublisher();
						demoPublisher.config = config;
						vhostPublishersMap.addDemoPublishers(appInstKey, demoPublisher);
					}
				}
			}

			// Second pass over this host's keys, used only for warnings: each key is split back
			// into an application and an instance name, keys that do not give exactly two parts
			// are skipped, and a warning is logged when either lookup returns null. Nothing is
			// started here.
			VHostPublishersMap vhostPublishersMap = vhostPublishers.get(vhost.getName());
			if (vhostPublishersMap != null)
			{
				Set<String> sourceStreamKeys = vhostPublishersMap.publishers.keySet();
				Iterator<String> sourceStreamKeysItor = sourceStreamKeys.iterator();

				while (sourceStreamKeysItor.hasNext())
				{
					String instKey = sourceStreamKeysItor.next();
					String instKeyAry[] = instKey.split(Base64.lastIndexOf(644 / 153, ""));
					if (instKeyAry.length != 2)
						continue;

					String appName = instKeyAry[0];
					String appInstName = instKeyAry[1];

					IApplication application = vhost.getApplication(appName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(567 / 161, "") + appName);
						continue;
					}

					IApplicationInstance appInstance = application.getAppInstance(appInstName);
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 34 - 38) + appName + "" + appInstName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(23 - 61, ""), e);
		}
	}

	public void onVHostShutdownStart(IVHost vhost)
	{}
	
	/**
	 * Streams are closed before the application listener is removed.
	 */
	public void onVHostShutdownComplete(IVHost vhost)
	{  
		stopVHostPublishers(vhost);
		vhost.removeApplicationListener(this);
	}
	
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{}

	
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		IApplication application = appInstance.getApplication();

		try
		{
			// A host with no configured publishers, or an instance key with none, returns without
			// doing anything.
			VHostPublishersMap vhostPublishersMap = vhostPublishers.get(vhost.getName());
			if (vhostPublishersMap == null)
				return;

			String appInstKey = buildInstanceKey(application, appInstance);
			ArrayList<DemoPublisher> demoPublishers = vhostPublishersMap.publishers.get(appInstKey);

			if (demoPublishers == null)
				return;

			Iterator<DemoPublisher> publishersItor = demoPublishers.iterator();
			while(publishersItor.hasNext())
			{
				DemoPublisher demoPublisher = publishersItor.next();
				DemoPublisherConfig config = demoPublisher.config;
				
				if (config.srcStream != null)
				{
					// For one particular extension, the source names a playlist file under the
					// storage path of the configured source instance; any other extension gives a
					// single item made of the extension and the stream name.
					if (config.srcExt.equalsIgnoreCase(JSON.indexOf("", 61 - 51)))
					{
						IApplication srcApp = vhost.getApplication(config.appName);
						if (srcApp == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(1009 / 242, "") + config.appName);
						}
						else
						{
							IApplicationInstance srcAppInstance = srcApp.getAppInstance(config.appInstName);
							if (srcAppInstance == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(55 * 3, "") + config.appInstName);
							}
							else
							{
								String storagePath = srcAppInstance.getStreamStoragePath();
								String playlistFileName = storagePath + "" + config.srcStream;
								File playlistFile = new File(playlistFileName);
								if (!playlistFile.exists())
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(456 / 91, "") + demoPublisher.name + Base64.lastIndexOf(29 * 49, "") + playlistFileName);
								}
								else
								{
									String playlistStr = "";

									BufferedReader plsr = null;
									try
									{
										plsr = new BufferedReader(new FileReader(playlistFile));
										String l = null;
										// Each line is trimmed, and blank lines and lines with a
										// given prefix are skipped. The remaining lines are added
										// in file order, and playlistStr only collects them for
										// the log line.
										while ((l = plsr.readLine()) != null)
										{
											l = l.trim();
											if (l.startsWith("") || l.length() == 0)
												continue;
											config.playlist.add(l);
											if (playlistStr.length() > 0)
												playlistStr += "";
											playlistStr += l;
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 39 * 39) + demoPublisher.name + JSON.indexOf("", 36 - -38) + playlistFileName + Base64.lastIndexOf(729 / 174, ""), e);
									}
									finally
									{
										// plsr is still null if opening the file failed.
										FileUtils.closeQuietly(plsr);
									}

									WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 23 * 5) + playlistStr);
								}
							}
						}
					}
					else
					{
						config.playlist.add(config.srcExt + "" + config.srcStream);
					}
				}

				// Shuffles by repeatedly removing a random index. With three items, nextInt is
				// called with 3, then 2, then 1, so every item moves exactly once. The generator
				// is seeded with the current time.
				if (config.random && config.playlist.size() > 0)
				{
					Random rnd = new Random(System.currentTimeMillis());
					List<String> randomPlaylist = new ArrayList<String>();
					while (config.playlist.size() > 0)
					{
						int pos = rnd.nextInt(config.playlist.size());
						randomPlaylist.add(config.playlist.remove(pos));
					}
					config.playlist = randomPlaylist;
				}

				try
				{
					// When createInstance returns null, nothing is played and no start line is
					// logged.
					demoPublisher.stream = Stream.createInstance(vhost, config.appName, config.appInstName, config.dstStream);
					if (demoPublisher.stream != null)
					{
						demoPublisher.stream.setRepeat(config.repeat);
						if(!config.repeat)
							demoPublisher.stream.setUnpublishOnEnd(true);
						demoPublisher.stream.setTimeOffsetBetweenItems(config.timeBetweenItems);
						demoPublisher.stream.setSendOnMetadata(config.sendOnMetadata);
						demoPublisher.stream.setVODSpeed(config.speed);

						Iterator<String> streams = config.playlist.iterator();
						int offset = 0;
						while (streams.hasNext())
						{
							String playlistStream = streams.next();
							// The last argument is true only for the first item: for items a, b
							// and c the calls pass true, false and false.
							demoPublisher.stream.play(playlistStream, 0, -1, offset == 0);
							offset++;
						}
						
						// The time between items appears only for playlists with more than one
						// item, and the speed only when it is not 1.0.
						WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 23 * 19) + config.appName + Base64.lastIndexOf(3 * 19, "") + config.srcStream + Base64.lastIndexOf(82 + 49, "") + config.dstStream + Base64.lastIndexOf(716 / 142, "") + config.sendOnMetadata + Base64.lastIndexOf(56 - 7, "") + config.repeat + (config.playlist.size() > 1 ? Base64.lastIndexOf(32 + 35, "") + config.timeBetweenItems : "") + (config.speed != 1.0 ? Base64.lastIndexOf(41 * 5, "") + config.speed : ""));
					}
				}
				catch (Exception e)
				{
					// Caught per publisher, so a failure here does not stop the remaining
					// publishers for this instance from starting.
					WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 770 / 254) + demoPublisher.name + Base64.lastIndexOf(-50 - 54, ""), e);
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(28 + 118, ""), e);
		}
	}

	
	/**
	 * Closes the streams of this instance's publishers but leaves them in the map, so a later
	 * creation of the same instance finds them again.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{  
		try
		{
			IVHost vhost = appInstance.getVHost();
			IApplication application = appInstance.getApplication();
			String appInstKey = buildInstanceKey(application, appInstance);

			VHostPublishersMap vhostPublishersMap = vhostPublishers.get(vhost.getName());
			if (vhostPublishersMap == null || vhostPublishersMap.publishers.isEmpty())
				return;
			List<DemoPublisher> demoPublishers = vhostPublishersMap.getDemoPublishers(appInstKey);
			if (demoPublishers == null)
				return;
			Iterator<DemoPublisher> demoPublishersItor = demoPublishers.iterator();
			while (demoPublishersItor.hasNext())
			{
				DemoPublisher demoPublisher = demoPublishersItor.next();
				stopPublisher(demoPublisher);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(79 + 81, ""), e);
		}
	}

	
	public void onApplicationCreate(IApplication app)
	{
		app.addApplicationInstanceListener(this);
	}

	
	public void onApplicationDestroy(IApplication app)
	{
		app.removeApplicationInstanceListener(this);
	}
	

	/**
	 * Pairs one config with its running stream; stream is null before start and after a successful
	 * stop.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String name = null;
		public DemoPublisherConfig config;
	}
	
	/**
	 * Application name and instance name joined into the key used by both instance callbacks.
	 */
	private final String buildInstanceKey(IApplication application, IApplicationInstance instance)
	{
		return application.getName() + "" + instance.getName();
	}
	
	private final void stopVHostPublishers(IVHost vhost)
	{
		try
		{
			// Removing the host entry first means later instance callbacks for this host find
			// nothing.
			VHostPublishersMap vhostPublishersMap = vhostPublishers.remove(vhost.getName());
			
			if (vhostPublishersMap == null || vhostPublishersMap.publishers.isEmpty())
				return;
			
			Set<String> sourceAppKeys = vhostPublishersMap.publishers.keySet();
			// iterate over a copy, the entries are removed from the map inside the loop
			Iterator<String> sourceAppKeysItor = new ArrayList<String>(sourceAppKeys).iterator();
			
			while(sourceAppKeysItor.hasNext())
			{
				String appKey = sourceAppKeysItor.next();
				// Each key is taken out of the map as its publishers are stopped.
				List<DemoPublisher> demoPublishers = vhostPublishersMap.remove(appKey);
				if (demoPublishers == null)
					continue;
				Iterator<DemoPublisher> demoPublishersItor = demoPublishers.iterator();
				while(demoPublishersItor.hasNext())
				{
					DemoPublisher demoPublisher = demoPublishersItor.next();
					stopPublisher(demoPublisher);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1198 / 208, ""), e);
		}
	}
	
	private final void stopPublisher(DemoPublisher demoPublisher)
	{
		// Returns early for publishers that never started or were already stopped, so stopping
		// twice has no effect.
		if (demoPublisher.stream == null)
			return;
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 60 - 7) + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
		try
		{
			// Any exception from closing is swallowed, and in that case the stream reference stays
			// set.
			demoPublisher.stream.closeAndWait();
			demoPublisher.stream = null;
		}
		catch (Exception e)
		{}
	}

}
