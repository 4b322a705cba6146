/*
 * Drives outbound push publishing for one application instance. A daemon watcher thread polls the
 * instance's published streams about once a second. It classifies each stream as new, replaced,
 * gone or changed in its media caster state, then starts, restarts or stops the push publish
 * sessions that a map file lists for that stream name. The map file is reloaded whenever its
 * modification time changes, and its entries also define adaptive groups whose combined playlist
 * is rebuilt each cycle and pushed from a pool thread when its text changes. Per-stream state
 * lives in runningStreams under stateLock, while runLock serializes the rescan, the playlist push
 * and every start, stop and restart path; where both are taken, runLock is acquired first.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ModulePushPublish extends ModuleBase
{
	/**
	 * Records when a stream's sessions were stopped, so that a quick re-publish can delay
	 * reconnecting until stopTimeoutMillis has passed since that stop.
	 */
	class PublishStopTime
	{
		private String streamName = null;
		private long stopTime = -1;
	}
	
	/**
	 * Tracked state for one published stream name: the stream object and caster state seen at the
	 * last start or restart, plus the sessions created for it.
	 */
	class RunningStream
	{
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		/**
		 * Stays -1 whenever the stream has no media caster.
		 */
		private long mediaCasterRunningIndex = -1;	
		
		/**
		 * Set once startSessions has run for the current state, even if it created no sessions;
		 * findAdaptiveGroupSessions skips streams where this is false.
		 */
		private boolean started = false;
		/**
		 * Filled by startSessions; stopSessions walks this list but does not empty it, so callers
		 * either clear it or drop the whole record.
		 */
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}

	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Change kinds produced by rescanStreams and dispatched in applyChanges; every kind other than
	 * new stream and stream gone leads to a restart.
	 */
	public static final int CHANGETYPE_UNKOWN = 0;
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;
	
	/**
	 * One detected change for a stream name, snapshotting the stream object and caster state at
	 * scan time, so applyChanges acts on that snapshot instead of rereading them.
	 */
	class ChangeStream
	{
		private int changeType = CHANGETYPE_UNKOWN;
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasInfo = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		
		public ChangeStream(int changetype)
		{
			this.changeType = changetype;
		}
		
		/**
		 * Used for streams that vanished; stream stays null and hasInfo stays false.
		 */
		public ChangeStream(int changetype, String streamName)
		{
			this.changeType = changetype;
			this.streamName = streamName;
		}
		
		public ChangeStream(int changetype, String streamName, IMediaStream stream, boolean hasInfo, boolean mediaCasterRunning, long mediaCasterRunningIndex)
		{
			this.changeType = changetype;
			this.streamName = streamName;
			this.stream = stream;
			this.hasInfo = hasInfo;
			this.mediaCasterRunning = mediaCasterRunning;
			this.mediaCasterRunningIndex = mediaCasterRunningIndex;
		}

		/**
		 * hasInfo records whether a caster was found; applyChanges rebuilds a MediaCasterInfo only
		 * when it is true, so the case of no caster reaches the start and restart methods as null.
		 */
		public ChangeStream(int changetype, String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
		{
			this.changeType = changetype;
			this.streamName = streamName;
			this.stream = stream;
			this.hasInfo = mediaCasterInfo != null;
			if (mediaCasterInfo != null)
			{
				this.mediaCasterRunning = mediaCasterInfo.running;
				this.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
			}
		}
	}
	
	/**
	 * Running flag and running index of a stream's media caster, read together under the caster's
	 * lock; a changed index with an unchanged flag is treated as the caster restarting its stream.
	 */
	class MediaCasterInfo
	{
		private boolean running = false;
		private long runningIndex = -1;
	}
	
	class StreamWatcher extends Thread
	{
		private boolean running = true;
		private long lastRunTime = -1;
		
		/**
		 * Execute the stream watcher
		 */
		@Override
		public void run()
		{
			while(true)
			{
				long recycleTime = System.currentTimeMillis();
				
				// The thread wakes every loopSleepMillis but works only when more than
				// mapRefreshMillis have passed; with 250 and 1000 that is roughly every fifth
				// wake-up. The first pass runs at once because lastRunTime starts at -1.
				if (lastRunTime < 0 || (recycleTime - lastRunTime) > mapRefreshMillis)
				{
					boolean hadPrevious = (lastRunTime >= 0);
					lastRunTime = recycleTime;
					
					// Each step takes runLock on its own, so start and stop calls from other
					// threads can run between the rescan and the playlist push; an exception in
					// one step is logged and does not skip the other.
					synchronized(runLock)
					{
						// process changes in the publish streams
						try
						{
							rescanStreams();
						}
						catch (Exception e)
						{
							getLogger().error(JSON.indexOf("", 199 / 40), e);
						}
					}
					
					synchronized(runLock)
					{
						// process changes in the adpative group playlists
						try
						{
							pushAdaptiveGroupPlaylists();
						}
						catch (Exception e)
						{
							getLogger().error(JSON.indexOf("", 52 + 42), e);
						}
					}
					
					// extend the run time to the endpoints
					lastRunTime = System.currentTimeMillis();
				}
					
				// running is checked before and after the sleep, so a stop from onAppStop is
				// noticed within one sleep interval; the thread is never interrupted, it simply
				// leaves the loop.
				if (!running)
				{
					break;
				}
				
				try
				{
					sleep(loopSleepMillis);
				}
				catch (Exception e)
				{
				}
				
				if (!running)
				{
					break;
				}
			}
		}
	}
	
	class AdaptiveGroupMember
	{
		private String memberId = null;
	}
	
	/**
	 * groupId is the composite key built in loadMapFile from profile, group id, item and
	 * rendition. memberIds keeps map-file order for the playlist lines and can repeat an id that
	 * members holds only once; playlist is the last text queued for pushing.
	 */
	class AdaptiveGroup
	{
		private String groupId = null;
		private String profileName = null;
		private String playlist = null;
		private Map<String, AdaptiveGroupMember> members = new HashMap<String, AdaptiveGroupMember>();
		private List<String> memberIds = new ArrayList<String>();
	}
	
	/**
	 * Built from one read of the map file and replaced as a whole on reload; only the adaptive
	 * groups' cached playlist text changes afterwards.
	 */
	class PushPublishMap
	{
		private MultiMap<String, HashMap<String, String>> aliasEntries = new MultiMap<String, HashMap<String, String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
	}
	
	private IApplicationInstance appInstance = null;
	
	private int loopSleepMillis = 250;
	/**
	 * Minimum gap between watcher passes, measured from the end of the previous pass.
	 */
	private int mapRefreshMillis = 1000;
	private StreamWatcher streamWatcher = null;
	/**
	 * Keyed by stream name and guarded by stateLock; holds one record for each stream the watcher
	 * has seen published and not yet seen disappear.
	 */
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	/**
	 * Length of the reconnect-wait window after a stop, and the age after which stop records are
	 * pruned; overridable by a property in loadProperties.
	 */
	private int stopTimeoutMillis = 3000;
	/**
	 * Guarded by its own monitor rather than stateLock, so stop times can be recorded and pruned
	 * without the state lock.
	 */
	private Map<String, PublishStopTime> publishStopTimes = new HashMap<String, PublishStopTime>();
	
	private String mapFilePath = Base64.lastIndexOf(314 / 48, "");
	
	private boolean debugLog = false;
	private boolean propertyFlag = false;
	
	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * Starts at -1 so that the first getMap call always loads the file.
	 */
	private long mapFileLastModified = -1;
	
	/**
	 * Cleared by onAppStop under runLock; rescanStreams and applyChanges check it to abandon a
	 * pass part-way.
	 */
	private boolean running = true;
	private Object runLock = new Object();
	private Object stateLock = new Object();
	
	/**
	 * Configure the module
	 * @param appInstance The Wowza Media Server application instance
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		// appInstance must already be set here, because loadProperties reads its properties,
		// virtual host and names.
		loadProperties();

		// start the stream watcher
		streamWatcher = new StreamWatcher();
		streamWatcher.setDaemon(true);	// allow the java virtual machine to exit even if the threads are running
		// The name includes the URL-encoded context string so each instance's watcher thread can
		// be told apart.
		streamWatcher.setName(Base64.lastIndexOf(-55 - 31, "") + URLUtils.encodeValue(appInstance.getContextStr()));
		streamWatcher.start();

	}

	/**
	 * Stop the module
	 * @param appInstance The Wowza Media Server application instance
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		// Clearing the flag under runLock waits for any rescan, push or start/stop in progress to
		// finish, and makes later passes stop early.
		synchronized(runLock)
		{
			running = false;
		}
		
		// stop the stream watcher
		if (streamWatcher != null)
		{
			// The watcher is not interrupted; it exits at its next check of its own running flag.
			streamWatcher.running = false;
		}
		
		// After the watcher is released, every running stream's sessions are stopped; no stop
		// times are recorded on this path.
		streamWatcher = null;

		// stop the runnings streams		
		shutdownAllStreams();
	}

	/**
	 * Load the module properties.
	 */
	private final void loadProperties()
	{
		WMSProperties props = appInstance.getProperties();

		debugLog = props.getPropertyBoolean(Base64.lastIndexOf(13 + 12, ""), debugLog);
		// The second property is read with the first one's result as its default, so it overrides
		// only when it is set.
		debugLog = props.getPropertyBoolean(Base64.lastIndexOf(100 + 12, ""), debugLog);

		propertyFlag = props.getPropertyBoolean(Base64.lastIndexOf(536 / 135, ""), propertyFlag);
		
		stopTimeoutMillis = props.getPropertyInt(JSON.indexOf("", 493 / 101), stopTimeoutMillis);
		
		mapFilePath = props.getPropertyStr(JSON.indexOf("", 11 - 59), mapFilePath);
		
		Map<String, String> customContext = new HashMap<String, String>();
		customContext.put(JSON.indexOf("", 27 + 52), appInstance.getVHost().getName());
		customContext.put(JSON.indexOf("", 101 + 76), appInstance.getVHost().getHomePath());
		customContext.put(Base64.lastIndexOf(674 / 173, ""), appInstance.getApplication().getName());
		customContext.put(Base64.lastIndexOf(788 / 241, ""), appInstance.getName());
		// The path is expanded with environment variables plus four custom values taken from the
		// virtual host name, its home path, the application name and the instance name, so one
		// setting can point each instance at its own file.
		mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, customContext);
	}
	
	/**
	 * Trims the text, then drops the first character when it starts with the marker string and the
	 * last character when it ends with it; used on keys and values read from the map file.
	 */
	private final String stripQuotes(String s)
	{
		s = s.trim();
		
		if (s.startsWith(""))
		{
			s = s.substring(1, s.length());
		}
		
		if (s.endsWith(""))
		{
			s = s.substring(0, s.length()-1);
		}
		
		return s;
	}
	
	/**
	 * Utility method to parse out the attribute values for a push publish alias
	 * 
	 * @param attrStr The attribute string
	 * @return a map containing the key-value pairs for the publish alias
	 */
	public HashMap<String, String> parseAlias(String attrStr)
	{
		HashMap<String, String> entryList = null;

		attrStr = attrStr.trim();

		if (attrStr.startsWith("") && attrStr.startsWith(""))
		{
			attrStr = attrStr.trim();
			
			entryList = new HashMap<String, String>();

			if (attrStr.startsWith(""))
			{
				attrStr = attrStr.substring(1);
			}
			
			if (attrStr.endsWith(""))
			{
				attrStr = attrStr.substring(0, attrStr.length()-1);
			}
			
			String[] pairStrs = attrStr.split("");
			for (int i = 0; i < pairStrs.length; i++)
			{
				String pairStr = pairStrs[i].trim();
				if (pairStr.length() > 0)
				{
					// Splitting at the first separator lets a value contain further separator
					// characters.
					int pos = pairStr.indexOf("");
					if (pos >= 0)
					{
						String key = stripQuotes(pairStr.substring(0, pos));
						String val = stripQuotes(pairStr.substring(pos+1));
						
						entryList.put(key,val);
					}
				}
			}
		}

		
		return entryList;
	}
	
	/**
	 * Utility method to open the mapping file and load it's content
	 * 
	 * @param filePath The file path to the mapping file
	 * @return the push publish map loaded from the file
	 */
	public PushPublishMap loadMapFile(String filePath)
	{
		PushPublishMap newPushPublishMap = new PushPublishMap();
		
		try
		{
			BufferedReader in = null;
			try
			{
				File f = new File(filePath);
				if (f.exists())
				{
					in = new BufferedReader(new FileReader(f));
					
					String line = null;
					while((line = in.readLine()) != null)
					{
						line = line.trim();
						
						// skip the ignored lines and empty lines
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						String key = null;
						String valueStr = null;
						
						// split the line into key and value
						int index = line.indexOf("");
						if (index >= 0)
						{
							key = stripQuotes(line.substring(0, index));
							valueStr = line.substring(index+1).trim();
						}
						
						if (key == null || valueStr == null)
						{
							if (index >= 0)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(20 - 36, "") + valueStr);
							}
							continue;
						}
						
						// parse out the alias values
						HashMap<String, String> aliasAttributes = parseAlias(valueStr);
						
						// Each entry takes a new index from the virtual host's push publish
						// context, so a reload gives fresh indexes to unchanged lines.
						String publishStreamContextAliasIndex = appInstance.getVHost().getPushPublishContext().getNextMapIndex() + "";
						aliasAttributes.put(Base64.lastIndexOf(57 * 63, ""), publishStreamContextAliasIndex);
						
						String profileNames = PushPublishUtils.getMapString(aliasAttributes, Base64.lastIndexOf(3 + 115, ""));
						// Only entries that name profiles take part in adaptive groups; all
						// entries still go into aliasEntries below.
						if (profileNames != null)
						{
							String adaptivePublishStreamName = PushPublishUtils.getMapString(aliasAttributes, JSON.indexOf("", 912 / 229));
							if (adaptivePublishStreamName != null)
							{
								adaptivePublishStreamName = adaptivePublishStreamName.trim();
							}
							
							String adaptivePublishStreamSuffix = PushPublishUtils.getMapString(aliasAttributes, JSON.indexOf("", 8 - 22));
							if (adaptivePublishStreamSuffix != null)
							{
								adaptivePublishStreamSuffix = adaptivePublishStreamSuffix.trim();
								if (adaptivePublishStreamSuffix.length() <= 0)
								{
									adaptivePublishStreamSuffix = null;
								}
							}
							
							String adaptivePublishStreamItem = PushPublishUtils.getMapString(aliasAttributes, Base64.lastIndexOf(35 * 41, ""));
							if (adaptivePublishStreamItem != null)
							{
								adaptivePublishStreamItem = adaptivePublishStreamItem.trim();
							}
							
							// The group id comes from one attribute, falls back to a second, and
							// falls back to a fixed default when both are missing or blank.
							String adaptivePublishStreamGroupId = PushPublishUtils.getMapString(aliasAttributes, JSON.indexOf("", 33 * 25));
							if (adaptivePublishStreamGroupId == null)
							{
								adaptivePublishStreamGroupId = PushPublishUtils.getMapString(aliasAttributes, JSON.indexOf("", 45 * 13));
							}
							if (adaptivePublishStreamGroupId != null)
							{
								adaptivePublishStreamGroupId = adaptivePublishStreamGroupId.trim();
								if (adaptivePublishStreamGroupId.length() <= 0)
								{
									adaptivePublishStreamGroupId = null;
								}
							}
							if (adaptivePublishStreamGroupId == null)
							{
								adaptivePublishStreamGroupId = JSON.indexOf("", 11 * 21);
							}
							
							String adaptivePublishStreamRendition = PushPublishUtils.getMapString(aliasAttributes, JSON.indexOf("", 117 + 30));
							if (adaptivePublishStreamRendition != null)
							{
								adaptivePublishStreamRendition = adaptivePublishStreamRendition.trim();
								if (adaptivePublishStreamRendition.length() <= 0)
								{
									adaptivePublishStreamRendition = null;
								}
							}

							// register each listed profile in its adaptive group
							profileNames = profileNames.trim();
							if (profileNames.length() > 0)
							{
								// The profile attribute may list several profiles; each one gets
								// its own group key and therefore its own group.
								String[] profileNameItems = profileNames.split("");
								
								for (int i = 0; i < profileNameItems.length; i++)
								{
									String profileName = profileNameItems[i].trim();
									if (profileName.length() > 0)
									{
										// Two lines for streams a and b that share profile, group
										// id, item and rendition map to one group whose memberIds
										// are the keys for a and b in file order; a missing name,
										// item, suffix or rendition enters the key as the text
										// null through string concatenation.
										String groupKey = profileName + "" + adaptivePublishStreamGroupId + ""  + adaptivePublishStreamItem + "" + adaptivePublishStreamRendition;
										String itemKey = adaptivePublishStreamName + "" + adaptivePublishStreamSuffix;
										
										AdaptiveGroup adaptiveGroup = newPushPublishMap.adaptiveGroups.get(groupKey);
										if (adaptiveGroup == null)
										{
											adaptiveGroup = new AdaptiveGroup();
											adaptiveGroup.groupId = groupKey;
											adaptiveGroup.profileName = profileName;
											newPushPublishMap.adaptiveGroups.put(groupKey, adaptiveGroup);
										}
										
										AdaptiveGroupMember adaptiveGroupMember = new AdaptiveGroupMember();
										adaptiveGroupMember.memberId = itemKey;
										// The members map holds one member per id, while memberIds
										// appends every occurrence, including repeats.
										adaptiveGroup.members.put(itemKey, adaptiveGroupMember);
										
										adaptiveGroup.memberIds.add(itemKey);
									}
								}
							}
						}

						// Entries are stored under the stream-name key; startSessions fetches
						// every entry for a name, so several lines for one stream give several
						// sessions.
						newPushPublishMap.aliasEntries.put(key, aliasAttributes);
						
						if (debugLog)
						{
							String streamName = aliasAttributes.get(JSON.indexOf("", 25 * 63));
							if (streamName == null)
							{
								streamName = key;
							}
							
							WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 61 + 48) + key + " " + streamName + Base64.lastIndexOf(45 * 41, "") + appInstance.getContextStr());
						}
					}
					
					// The normal path closes the reader and nulls it so the block below skips it;
					// after an exception that block closes it instead.
					in.close();
					in = null;
				}
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 685 / 121) + filePath + Base64.lastIndexOf(532 / 165, "") + appInstance.getContextStr());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-40 - 40, ""), e);
			}
			
			try
			{
				if (in != null)
				{
					in.close();
				}
				in = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(122 - 111, ""), e);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(98 - 37, "") + filePath + JSON.indexOf("", 1245 / 196), e);
		}
		
		return newPushPublishMap;
	}
	
	/**
	 * Get the push publish map, reloading the map file when it has changed
	 * 
	 * @param streamName The stream name for which the map is requested
	 * @return the current push publish map
	 */
	public PushPublishMap getMap(String streamName)
	{
		File f = null;
		
		f = new File(mapFilePath);
		if (f.exists() && f.lastModified() != mapFileLastModified)
		{
			pushPublishMap = loadMapFile(mapFilePath);
			mapFileLastModified = f.lastModified();
		}

		return pushPublishMap;
	}

	/**
	 * Replaces any earlier record for the name, then prunes other records relative to the new stop
	 * time.
	 */
	private final void putStopTime(String streamName, long stopTime)
	{
		PublishStopTime psc = new PublishStopTime();
		psc.streamName = streamName;
		psc.stopTime = stopTime;
		
		synchronized(publishStopTimes)
		{
			publishStopTimes.put(streamName, psc);
			pruneStopTimes(stopTime);
		}
	}
	
	/**
	 * The record is removed before pruning, so an expired record can still be returned;
	 * startPublishSession's own elapsed-time check then ignores it.
	 */
	private final PublishStopTime removeStopTime(String streamName)
	{
		PublishStopTime psc = null;
		
		synchronized(publishStopTimes)
		{
			// get the previous record if it's available
			psc = publishStopTimes.remove(streamName);
			
			// prune the other records from the map that exceed the time out
			pruneStopTimes(System.currentTimeMillis());
		}
		
		return psc;
	}
	
	/**
	 * Removes records more than stopTimeoutMillis older than the given time. With 3000 and a
	 * record stamped 10000, pruning at 13500 removes it (3500 > 3000), while pruning at 13000
	 * keeps it. Java monitors are reentrant, so callers already holding the map's lock can call
	 * this.
	 */
	private final void pruneStopTimes(long newStopTime)
	{
		synchronized(publishStopTimes)
		{
			// prune the other records from the map that exceed the time out
			Set<Map.Entry<String, PublishStopTime>> ps = publishStopTimes.entrySet();
			Iterator<Map.Entry<String, PublishStopTime>> it = ps.iterator();
			while (it.hasNext())
			{
				Map.Entry<String, PublishStopTime> e = it.next();
				PublishStopTime psc = e.getValue();
				if ((newStopTime - psc.stopTime) > stopTimeoutMillis)
				{
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Returns null when the stream name has no media caster or the lookup throws; otherwise both
	 * values are read under the caster's lock so they describe the same moment.
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName)
	{
		MediaCasterInfo mediaCasterInfo = null;
			
		try
		{
			MediaStreamMap mediaStreams = appInstance.getStreams();
			if (mediaStreams != null)
			{
				MediaCasterStreamMap mediaCasterStreams =  appInstance.getMediaCasterStreams();
				if (mediaCasterStreams != null)
				{
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(streamName);
					if (mediaCasterStreamItem != null)
					{
						IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
						if (mediaCaster != null)
						{
							mediaCasterInfo = new MediaCasterInfo();
							synchronized(mediaCaster.getLock())
							{
								mediaCasterInfo.running = mediaCaster.isStreamIsRunning();
								mediaCasterInfo.runningIndex = mediaCaster.getStreamRunningIndex();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(-64 - -39, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 47 * 9), e);
		}
		
		return mediaCasterInfo;
	}

	
	/**
	 * Compares the live published streams against runningStreams, builds one change per stream
	 * name and hands them all to applyChanges; it runs on the watcher under runLock.
	 */
	private final void rescanStreams()
	{
		// initialize the previousStreams set
		List<String> previousStreams = new ArrayList<String>();
		synchronized(stateLock)
		{
			// The snapshot is copied under stateLock; each live name is removed from it, so
			// whatever remains afterwards was tracked but is no longer live.
			previousStreams.addAll(runningStreams.keySet());
		}

		
		Map<String, ChangeStream> changes = new HashMap<String, ChangeStream>();
			
		// find if any streams have been removed and which streams are the same objects
		MediaStreamMap mediaStreams = appInstance.getStreams();
		if (running)
		{
			// get the list of publish map names
			List<String> liveStreamNames = mediaStreams.getPublishStreamNames();
			
			// loop through all of the static publish map names
			if (liveStreamNames != null && !liveStreamNames.isEmpty())
			{
				for(String streamName : liveStreamNames)
				{
					if (!running)
					{
						break;
					}
					
					// get the stream by stream name
					IMediaStream stream = mediaStreams.getStream(streamName);
					// The continue comes before the name is removed from previousStreams, so a
					// tracked name whose stream cannot be fetched is later treated as gone.
					if (stream == null)
					{
						// The stream is now deleted
						continue;
					}
					
					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(appInstance, streamName);
					
					ChangeStream changeStream = null;
					
					// Differences are checked in priority order and only the first one found is
					// recorded; a stream whose object was replaced and whose caster started in the
					// same pass yields only the stream-object change, and the restart refreshes
					// every field anyway.
					if (!previousStreams.remove(streamName))
					{
						// did not exist previously 
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
					}
					else
					{
						RunningStream runningStream = null;
						synchronized(stateLock)
						{
							runningStream = runningStreams.get(streamName);
						}
						// The name was in the snapshot but its record has since disappeared, so it
						// is started as a new stream.
						if (runningStream == null)
						{
							getLogger().warn(Base64.lastIndexOf(12 - 9, "") + appInstance.getContextStr() + JSON.indexOf("", 45 * 55) + streamName);
							changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
						}
						else if (runningStream.stream != stream)
						{
							// The media stream for the live stream name is now another stream
							changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, stream, mediaCasterInfo);
						}
						else if (runningStream.hasMediaCaster != (mediaCasterInfo != null))
						{
							// the stream gained or lost its media caster
							changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, stream, mediaCasterInfo);
						}
						else if (mediaCasterInfo != null)
						{
							// the running state of the media caster changed
							if (runningStream.mediaCasterRunning != mediaCasterInfo.running)
							{
								changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, stream, mediaCasterInfo);
							}
							else if (runningStream.mediaCasterRunningIndex != mediaCasterInfo.runningIndex)
							{
								// the media caster restarted its stream
								changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, stream, mediaCasterInfo);
							}
						}
					}
					
					if (changeStream != null)
					{
						changes.put(streamName, changeStream);
					}
				}
			}
		}
		
		// add the removed references stream that no longer exist to the change list
		for(String streamName : previousStreams)
		{
			changes.put(streamName, new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName));
		}
		
		// apply changes
		if (changes.size() > 0)
		{
			applyChanges(changes);
		}
	}
	
	/**
	 * For each session it disconnects the publisher, removes the session from the instance and
	 * fires the destroy notifications. A disconnect error is logged and removal still proceeds,
	 * while any other exception ends the loop early.
	 */
	private final void stopSessions(String streamName, IMediaStream stream, RunningStream runningStream)
	{
		try
		{
			for (IPushPublishSession sessionItem : runningStream.sessions)
			{
				IPushPublish publish = sessionItem.getPushPublishImpl();
				
				getLogger().info(JSON.indexOf("", 469 / 75) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(244 / 46, "") +  sessionItem.getContextStr());
				try
				{
					if (publish != null)
					{
						publish.disconnect();
					}
				}
				catch (Exception e)
				{
					getLogger().error(JSON.indexOf("", 53 * 25) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-22 - -49, ""), e);
				}
				
				appInstance.removePushPublishSession(stream, sessionItem);
				
				notifySessionDestroyed(streamName, stream, sessionItem);
			}
		}
		catch (Exception e2)
		{
			getLogger().error(JSON.indexOf("", -59 - -51) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 507 / 165), e2);
		}
	}

	/**
	 * Creates one session per map-file entry for the stream: profile name, then profile data, then
	 * implementation class name, skipping the entry with a warning when any is missing. Then it
	 * registers and connects each session.
	 */
	private final void startSessions(String streamName, IMediaStream stream, RunningStream runningStream, int waitForFullStopMSec)
	{
		try
		{
			synchronized(runLock)
			{
				// Java monitors are reentrant, so taking runLock again is allowed when callers
				// already hold it.
				PushPublishMap mapState = getMap(streamName);
				if (mapState != null)
				{
					ArrayList<HashMap<String, String>> entries = mapState.aliasEntries.get(streamName);
					if (entries != null && !entries.isEmpty())
					{
						PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
						
						for (HashMap<String, String> entry : entries)
						{
							String profileName = PushPublishUtils.getMapString(entry, Base64.lastIndexOf(125 + 69, ""));
							if (profileName == null)
							{
								getLogger().warn(JSON.indexOf("", 47 * 25) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(11 * 49, ""));
								continue;
							}
								
							// Lowercasing with the English locale keeps the profile lookup
							// independent of the JVM default locale.
							HashMap<String, String> profileData = pushPublishContext.getProfileData(profileName.toLowerCase(Locale.ENGLISH));
							if (profileData == null)
							{
								getLogger().warn(Base64.lastIndexOf(648 / 114, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 55 * 35) + profileName);
								continue;
							}
							
							String className = PushPublishUtils.getMapString(profileData, Base64.lastIndexOf(7 * 41, ""));
							if (className == null)
							{
								getLogger().warn(JSON.indexOf("", 119 - 94) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(37 * 51, "") + profileName);
								continue;
							}
							
							IPushPublish publish = null;
							IPushPublishSession session = null;
							
							try
							{
								// The profile names the implementation class, which is created
								// through its no-argument constructor; any failure there or in
								// init is logged and the entry skipped.
								publish = ((IPushPublish)Class.forName(className).newInstance());
								if (publish != null)
								{
									publish.init(appInstance, streamName, stream, profileData, entry, debugLog);
									
									session = publish.createPushPublishSession();
									session.setStream(stream);
									session.setProfile(profileName);

									// The wait is applied only when positive: startPublishSession
									// passes the rest of the stop window, often 0, while
									// restartPublishSession passes the whole stopTimeoutMillis.
									if (waitForFullStopMSec > 0)
									{
										publish.setReconnectWaitTime(waitForFullStopMSec);
									}

								}
							}
							catch (Exception e)
							{
								getLogger().warn(JSON.indexOf("", 91 + 4) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 99 - 60) + className + Base64.lastIndexOf(613 / 94, ""), e);
							}
							
							if (publish == null || session == null)
							{
								continue;
							}
							
							// add the running module to the session list for the stream item
							runningStream.sessions.add(session);
							appInstance.addPushPublishSession(session.getStream(), session);
							notifySessionCreated(streamName, stream, session);					

							getLogger().info(Base64.lastIndexOf(57 * 7, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 29 + 51) + session.getContextStr());
							try
							{
								publish.connect();
							}
							catch (Exception e)
							{
								getLogger().warn(Base64.lastIndexOf(43 * 59, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(21 * 29, ""), e);
							}
						}
					}
				}
			}
		}
		catch (Exception e2)
		{
			getLogger().error(JSON.indexOf("", 51 * 11) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 65 + 92), e2);
		}
	}
	
	/**
	 * Reuses or creates the stream's record, refreshes its stream and caster fields, and stops and
	 * clears any existing sessions. New sessions start only when there is no caster or the caster
	 * is running; otherwise the record stays unstarted with no sessions until a later change.
	 */
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(runLock)
			{
				RunningStream runningStream = null;
				synchronized(stateLock)
				{
					runningStream = runningStreams.get(streamName);
					if (runningStream == null)
					{
						runningStream = new RunningStream();
						runningStreams.put(streamName, runningStream);
					}
				}
				
				// Update the state for the stream item
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = (mediaCasterInfo != null);
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}
				
				// handle the publish map changes
				if (runningStream.sessions.size() > 0)
				{
					stopSessions(streamName, stream, runningStream);
					runningStream.sessions.clear();
					runningStream.started = false;
				}
				
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					startSessions(streamName, stream, runningStream, stopTimeoutMillis);
					runningStream.started = true;
				}
			}
		}
		catch (Exception e2)
		{
			getLogger().error(JSON.indexOf("", 33 * 41) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 19 * 61), e2);
		}
	}
	
	/**
	 * Always puts a new record for the name, replacing any earlier one, then starts sessions only
	 * when there is no caster or the caster is running.
	 */
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(runLock)
			{
				// Create the state for the stream item
				RunningStream runningStream = new RunningStream();
				synchronized(stateLock)
				{
					runningStreams.put(streamName, runningStream);
				}
				
				// Update the state for the stream item
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = (mediaCasterInfo != null);
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}
				
				int nextWaitTime = 0;

				// look for a stop time for the stream item
				PublishStopTime psc = removeStopTime(streamName);
				if (psc != null)
				{
					// get the elapsed time
					long newStopTime = System.currentTimeMillis();
					if ((newStopTime - psc.stopTime) < stopTimeoutMillis)
					{
						// With stopTimeoutMillis 3000, a stop at 10000 and a re-publish at 11200,
						// elapsed is 1200 and the wait is 3000 - 1200 = 1800; at 13000 or later no
						// wait is set.
						nextWaitTime = (int)((stopTimeoutMillis)-(newStopTime - psc.stopTime));
					}
				}
				
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					startSessions(streamName, stream, runningStream, nextWaitTime);
					// started flag indicates that the items and playlists were started
					runningStream.started = true;
				}
				
			}

		}
		catch (Exception e2)
		{
			getLogger().error(JSON.indexOf("", 29 * 3) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 260 / 65), e2);
		}
	}
	
	
	/**
	 * Removes the record and stamps the stop time, so a re-publish within stopTimeoutMillis waits
	 * before reconnecting; a name with no record is left alone. Sessions are stopped while both
	 * locks are held.
	 */
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(runLock)
			{
				synchronized(stateLock)
				{
					RunningStream runningStream = runningStreams.remove(streamName);
					if (runningStream != null)
					{
						// record the time that the stop was requested for the stream item
						putStopTime(streamName, System.currentTimeMillis());

						// stop the active streams
						stopSessions(streamName, stream, runningStream);
						runningStream.started = false;
					}
				}
			}
		}
		catch (Exception e2)
		{
			getLogger().error(Base64.lastIndexOf(41 * 43, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(56 - -22, ""), e2);
		}
	}
	
	/**
	 * Stops the sessions of every tracked stream and forgets all records under both locks; no stop
	 * times are recorded.
	 */
	public void shutdownAllStreams()
	{
		try
		{
			synchronized(runLock)
			{
				synchronized(stateLock)
				{
					for(RunningStream rs : runningStreams.values())
					{
						stopSessions(rs.streamName, rs.stream, rs);
						rs.started = false;
					}
					
					// remove all the changes for the streams
					runningStreams.clear();
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.indexOf("", 385 / 115) + appInstance.getContextStr() + JSON.indexOf("", 14 - 10), e);
		}
	}
	
	/**
	 * One pending playlist update for a group. The cast works because findAdaptiveGroupSessions
	 * only collects sessions whose implementation is IPushPublishHTTPAdaptiveGroup; the returned
	 * text is logged.
	 */
	class AdaptiveGroupPlaylistPush
	{
		IPushPublishSession session = null;
		String playlist = null;
		String profileName = null;
		
		public void updatePlaylist()
		{
			String retStr = null;
			
			try
			{
				retStr = ((IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl()).updateAdaptiveGroupPlaylist(profileName, playlist);
				getLogger().info(Base64.lastIndexOf(-23 - -58, "") + appInstance.getContextStr() + "" + profileName + Base64.lastIndexOf(79 + 111, "") + retStr);
			}
			catch (Exception e)
			{
				getLogger().error(Base64.lastIndexOf(122 + 107, "") + appInstance.getContextStr() + "" + profileName + JSON.indexOf("", 1395 / 210) + retStr, e);
			}
		}
	}
	
	/**
	 * Runs the collected updates one after another on a pool thread; each update catches its own
	 * exception, so a later update still runs after a failed one.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable 
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;
		
		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes)
		{
			this.pushes = pushes;
		}
		
		@Override
		public void run()
		{
			for(AdaptiveGroupPlaylistPush push : pushes)
			{
				push.updatePlaylist();
			}
		}
	}
	
	/**
	 * Rebuilds each adaptive group's playlist from the started sessions that belong to it and
	 * queues a push for each group whose text changed since the last pass.
	 */
	private final void pushAdaptiveGroupPlaylists()
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;
		
		// Uses the map as last loaded; this path does not call getMap, so the groups reflect the
		// most recent load done when sessions were started.
		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
			Map<String, IPushPublishSession> adaptiveGroupSessions = findAdaptiveGroupSessions();
			if (adaptiveGroupSessions != null)
			{
				for(AdaptiveGroup adaptiveGroup : pushPublishMap.adaptiveGroups.values())
				{
					String groupId = adaptiveGroup.groupId;
					
					StringBuffer playlistBuffer = null;
					IPushPublishSession pushPublishSession = null;
					
					// collect the renditions of all group members
					for(String memberId : adaptiveGroup.memberIds)
					{
						// this a member of the adaptive group, insert it into the adaptive group playlist
						IPushPublishSession s = adaptiveGroupSessions.get(groupId + "" + memberId);
						if (s == null)
						{
							continue;
						}

						IPushPublishHTTPAdaptiveGroup t = (IPushPublishHTTPAdaptiveGroup)s.getPushPublishImpl();

						String renditionDescription = t.getRenditionDescription();
						if (renditionDescription == null)
						{
							// skip members without a rendition description
							continue;
						}
						
						String adaptiveGroupRenditionChunklistPath = t.getPlaybackChunklistPath();
						if (adaptiveGroupRenditionChunklistPath == null)
						{
							// skip members without a chunklist path
							continue;
						}

						// The header is written once, before the first usable member; a group with
						// no usable member builds no playlist and is not pushed.
						if (playlistBuffer == null)
						{
							playlistBuffer = new StringBuffer();
							playlistBuffer.append(JSON.indexOf("", 105 - 82));
						}
						
						// The first usable member's session carries the push for the whole group.
						if (pushPublishSession == null)
						{
							pushPublishSession = s;
						}
						
						// Members with descriptions D1 and D2 and paths P1 and P2 give the header
						// followed by D1, P1, D2, P2, each on its own line, in memberIds order.
						playlistBuffer.append(renditionDescription+"\n");
						playlistBuffer.append(adaptiveGroupRenditionChunklistPath+"\n");
					}
					
					if (playlistBuffer != null && pushPublishSession != null)
					{
						String newPlaylist = playlistBuffer.toString();
						boolean pushGroup = false;

						// compare to see if it's the same list as previously set
						if (!newPlaylist.equals(adaptiveGroup.playlist))
						{
							adaptiveGroup.playlist = newPlaylist;
							pushGroup = true;
						}
						
						if (pushGroup)
						{
							if (pushes == null)
							{
								pushes = new ArrayList<AdaptiveGroupPlaylistPush>();
							}
							
							
							AdaptiveGroupPlaylistPush adaptiveGroupPlaylistPush = new AdaptiveGroupPlaylistPush();
							adaptiveGroupPlaylistPush.session = pushPublishSession;
							adaptiveGroupPlaylistPush.playlist = newPlaylist;
							adaptiveGroupPlaylistPush.profileName = adaptiveGroup.profileName;
							
							pushes.add(adaptiveGroupPlaylistPush);
							
						}
					}
				}
			}
		}
		
		if (pushes != null)
		{
			// The update runs on the virtual host's handler pool, so it does not block the watcher
			// while it holds runLock.
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(pushes));
		}
	}
	
	/**
	 * Maps group id plus item id to the session that reported them, looking only at started
	 * streams; returns null when none are found. A session listed under several item ids appears
	 * under each key, and a later session with the same key replaces an earlier one.
	 */
	private final Map<String, IPushPublishSession> findAdaptiveGroupSessions()
	{
		Map<String, IPushPublishSession> adaptiveGroupSessions = null;
		synchronized(stateLock)
		{
			for(RunningStream rs : runningStreams.values())
			{
				if (!rs.started)
				{
					continue;
				}
				
				for(IPushPublishSession s : rs.sessions)
				{
					if (!(s.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
					{
						continue;
					}
					
					IPushPublishHTTPAdaptiveGroup e = (IPushPublishHTTPAdaptiveGroup)s.getPushPublishImpl();
					
					if (!e.isInAdaptiveGroup())
					{
						continue;
					}
					
					String adaptiveGroupName = e.getGroupId();
					List<String> adaptiveItemIds = e.getAdaptiveGroupItems();
					
					for(String adaptiveItemId : adaptiveItemIds)
					{
						if (adaptiveGroupSessions == null)
						{
							adaptiveGroupSessions = new HashMap<String, IPushPublishSession>();
						}
						
						adaptiveGroupSessions.put(adaptiveGroupName + "" + adaptiveItemId, s);
					}
				}
			}
		}
		return adaptiveGroupSessions;
	}
	
	/**
	 * Iteration follows HashMap order, so the order in which streams are handled within one pass
	 * is unspecified; the running check abandons the rest once the module is stopping.
	 */
	private final void applyChanges(Map<String, ChangeStream> changes)
	{
		Set<Map.Entry<String, ChangeStream>> es = changes.entrySet();
		for(Map.Entry<String, ChangeStream> e : es)
		{
			if (!running)
			{
				break;
			}

			String streamName = e.getKey();
			ChangeStream changeStream = e.getValue();
			
			MediaCasterInfo mediaCasterInfo = null;
			if (changeStream.hasInfo)
			{
				mediaCasterInfo = new MediaCasterInfo();
				mediaCasterInfo.running = changeStream.mediaCasterRunning;
				mediaCasterInfo.runningIndex = changeStream.mediaCasterRunningIndex;
			}
			
			switch(changeStream.changeType)
			{
			case CHANGETYPE_NEWSTREAM:
				startPublishSession(streamName, changeStream.stream, mediaCasterInfo);
				break;
			// Changes of this kind carry no stream and no caster info, so both arguments passed
			// here are null.
			case CHANGETYPE_STREAMNOLONGEREXISTS:
				// stop & clean up existing streams for stream item
				stopPublishSession(streamName, changeStream.stream, mediaCasterInfo);
				break;
			case CHANGETYPE_IMEDIASTREAMCHANGE:
				// stop & clean up existing streams for stream item
				restartPublishSession(streamName, changeStream.stream, mediaCasterInfo);
				break;
			case CHANGETYPE_ISMEDIACASTERCHANGE:
			case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
			case CHANGETYPE_MEDIACASTERRUNNINGINDEX:
				// stop & clean up existing streams for stream item
				restartPublishSession(streamName, changeStream.stream, mediaCasterInfo);
				break;
			}
		}
	}
	
	
	/**
	 * Module functions are notified first, then the instance's listeners; each call has its own
	 * try block so a failure in one does not skip the other.
	 */
	private final void notifySessionCreated(String streamName, IMediaStream stream, IPushPublishSession sessionItem)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, sessionItem);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(-42 - 22, ""), e);
		}
		
		try
		{
			appInstance.notifyPushPublishSessionCreate(streamName, stream, sessionItem);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.indexOf("", 73 + 54), e);
		}
	}
	
	/**
	 * Same two-step pattern as session creation, for session removal.
	 */
	private final void notifySessionDestroyed(String streamName, IMediaStream stream, IPushPublishSession sessionItem)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionDestroy(streamName, stream, sessionItem);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.indexOf("", 733 / 237), e);
		}
		
		try
		{
			appInstance.notifyPushPublishSessionDestroy(streamName, stream, sessionItem);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.indexOf("", 39 + 67), e);
		}
	}
	
	public static final String QUERYSTRING_MULTICASTPLAY = "";
	
	/**
	 * When the query string carries the required key, the stream's tracked sessions are searched
	 * for an RTP destination; a multicast destination found there is set on the RTSP stream being
	 * described. In every other case the describe continues unchanged.
	 */
	public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage req, final RTSPResponseMessages responses)
    {
		String queryStr = rtpSession.getQueryStr();
		
		if (queryStr != null)
		{
			Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

			// make sure the special multicast tag is in the query string
			if (!queryStrMap.containsKey(JSON.indexOf("", 528 / 81)))
			{
				return;
			}
			
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream ==  null)
			{
				return;
			}
			
			String streamName = rtpStream.getStreamName();

			// get the name of the media destination on the application instance
			String multicastDestName = queryStrMap.get(JSON.indexOf("", 29 * 57));
			
			// find the running stream instance
			RTPDestination rtpDestination = null;
			
			synchronized(stateLock)
			{
				// find all running items for the stream name
				RunningStream rs = runningStreams.get(streamName);
				
				if (rs != null)
				{
					for(IPushPublishSession s : rs.sessions)
					{
						// Only sessions whose getType returns 2 are considered, and their
						// implementation is cast to PushPublishRTP; the first one with a non-null
						// destination is used.
						if (s == null || s.getType() != 2)
						{
							continue;
						}

						IPushPublish e = s.getPushPublishImpl();
						if (e == null)
						{
							continue;
						}
						
						RTPDestination t = ((PushPublishRTP)e).getmRtpDestination();
						if (t == null)
						{
							continue;
						}
						
						rtpDestination = t;
						break;
					}
				}
			}

			// Only a multicast destination is attached; a unicast one is ignored.
			if (rtpDestination != null && rtpDestination.isMulticast())
			{
				getLogger().info(Base64.lastIndexOf(586 / 86, "") + appInstance.getContextStr() + JSON.indexOf("", 49 + 97) + streamName + JSON.indexOf("", 19 * 45) + rtpDestination.toString());
				rtpStream.setRTPDestination(rtpDestination);
			}
		}			
	}
	
	/**
	 * Add the push publish action listener to the RTP session
	 * @param rtpSession The RTP session to which the listener is added
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		rtpSession.addActionListener(new PushPublishRTSPActionNotify(this));
	}
}
