/*
 * Tracks the MediaCaster stream items of one application instance, keyed by an id string built
 * from the stream name, packetizer and repeater. Callers obtain items through the acquire methods,
 * which strip the stream extension, build the id, get or create the item under the write lock and
 * then acquire it. A second map links each player's source key to the id it is registered with, so
 * registerPlayer can move a player between items when that id changes. Both maps are guarded by
 * the application instance's clients lock. The watchdog and shutdown copy items under the lock and
 * call into the items after releasing it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Keeps track of the MediaCaster stream items of an application instance and of the
 * players registered with them.
 */
public class MediaCasterStreamMap
{
	/**
	 * Owner of the map; supplies the shared lock, the validator, the vhost and the default stream
	 * type.
	 */
	private IApplicationInstance applicationInstance = null;
	/**
	 * Id string to stream item; at most one item per id, and an item replaced or removed here is
	 * no longer reachable by id.
	 */
	private Map<String, MediaCasterStreamItem> streamItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Player source key (see getPlayerSrcKey) to the id string that player is currently registered
	 * with.
	 */
	private Map<Long, String> mediaCasterBySrc = new HashMap<Long, String>();
	/**
	 * The application instance's clients lock, so map changes are serialized with whatever else
	 * that instance guards with it.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Counter for item unique ids, only bumped under the write lock; the first item created gets
	 * 1, the next 2, and so on.
	 */
	private long lastItemId = 0;

	/**
	 * MediaCaster stream map class handles that keeps track of active and inactive MediaCaster streams
	 * @param applicationInstance
	 */
	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		// The lock is taken once here, so every method below locks the same object as the
		// application instance.
		this.lock = applicationInstance.getClientsLockObj();
	}

	/**
	 * Read/Write lock for MediaCaster stream map
	 * @return
	 */
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	/**
	 * MediaCaster stream manager
	 * @return
	 */
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	/**
	 * Get application instance for MediaCaster stream map
	 * @return
	 */
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	/**
	 * Returns the unique number of MediaCaster streams on this application instance 
	 * @return
	 */
	public int getMediaCasterCount()
	{
		int count = 0;

		lock.readLock().lock();
		try
		{
			count = streamItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(37*9, ""),e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Returns a list of MediaCaster stream items
	 * @return
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> items = null;

		lock.readLock().lock();
		try
		{
			// An empty map yields null rather than an empty list, so callers must check for null.
			if (streamItems.size() > 0)
			{
				items = new ArrayList<MediaCasterStreamItem>();
				items.addAll(streamItems.values());
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(322/81, ""),e);
		}
		finally
		{
			lock.readLock().unlock();	
		}

		return items;
	}
	

	/**
	 * Runs a watchdog which removes inactive MediaCaster streams. (Internal call)
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem>  items = null;
		lock.readLock().lock();
		try
		{
			// Snapshot under the read lock so each item's watchdog runs without holding the shared
			// lock.
			items = new ArrayList<MediaCasterStreamItem>(streamItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(209/39,""),e);
		}
		finally
		{
			lock.readLock().unlock();	
		}

		List<MediaCasterStreamItem> shutdownStreams = new ArrayList<MediaCasterStreamItem>();

		if (items != null)
		{
			IMediaCasterValidateMediaCaster validateMediaCaster = applicationInstance.getMediaCasterValidator();
			
			// The validator, if any, is told when the pass starts and stops, bracketing every
			// item's watchdog call.
			if(validateMediaCaster!=null)
				validateMediaCaster.onValidateMediaCastersStart(applicationInstance);
			for(MediaCasterStreamItem mediaCasterItem:items)
			{
				// An item reports true when it should be dropped; those are collected and removed
				// in one write-locked pass.
				if(mediaCasterItem.doWatchdog())
					shutdownStreams.add(mediaCasterItem);
			}
			if(validateMediaCaster!=null)
				validateMediaCaster.onValidateMediaCastersStop(applicationInstance);
		}
		if (shutdownStreams.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mediaCasterStreamItem : shutdownStreams)
				{
					String mediaCasterId = mediaCasterStreamItem.getMediaCasterId();
					MediaCasterStreamItem item = streamItems.get(mediaCasterId);
					// Between the snapshot and this point the id may have been given to a new item
					// by getOrCreateItem; comparing unique ids removes only the exact item that
					// asked to be dropped.
					if(item!=null && item.getUniqueId()==mediaCasterStreamItem.getUniqueId())
						streamItems.remove(mediaCasterId);
				}			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.indexOf("", 3+13),e);
			}
			finally
			{
				lock.writeLock().unlock();	
			}		
		}
	}

	/**
	 * Removes all MediaCaster streams. (Internal call)
	 */
	public void shutdown(boolean force)
	{
		List<MediaCasterStreamItem> mediaCasterStreams = null;
		lock.writeLock().lock();
		try
		{
			// Both maps are emptied under the write lock, so new acquires after this point create
			// fresh items.
			mediaCasterStreams = new ArrayList<MediaCasterStreamItem>();
			mediaCasterStreams.addAll(streamItems.values());
			streamItems.clear();
			mediaCasterBySrc.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(357/61, ""),e);
		}
		finally
		{
			lock.writeLock().unlock();	
		}

		if(mediaCasterStreams!=null)
		{
			// Items are shut down after the lock is released, each in its own try so one failure
			// does not stop the rest.
			for (MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreams)
			{
				try
				{
					mediaCasterStreamItem.shutdown(force);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(-10-34,""),e);
				}
			}			
		}
	}

	private final String getPlayIdString(IMediaStreamPlay play,MediaCasterItem mediaCasterItem)
	{
		// The id depends only on the parent stream's name, packetizer and repeater, matching what
		// buildIdString produces for the same values.
		IMediaStream stream = play.getParent();
		return MediaCasterItem.getIdString(stream.getName(),stream.getLiveStreamPacketizer(),stream.getLiveStreamRepeater());
	}
	
	private final String buildIdString(String streamName,String packetizer,String repeater,MediaCasterItem mediaCasterItem)
	{
		// The definition argument does not take part in the id; two definitions with the same
		// name, packetizer and repeater share one item.
		return MediaCasterItem.getIdString(streamName,packetizer,repeater);
	}


	/**
	 * Get list of MediaCaster names on this application instance. (Internal call)
	 * @return
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> mediaCastersNames = new ArrayList<String>();

		lock.readLock().lock();
		try
		{
			mediaCastersNames.addAll(streamItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.indexOf("",-9-16),e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCastersNames;
	}

	/**
	 * Returns the live item for the id, creating one when none is stored or the stored one is
	 * marked invalid; the new item takes the next unique id and replaces any invalid one in the
	 * map. May return null if an exception is logged before an item is assigned.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String idString,String streamExt,MediaCasterItem mediaCasterDef,String packetizer,String repeater)
	{
		MediaCasterStreamItem mediaCasterItem = null;

		lock.writeLock().lock();
		try
		{
			mediaCasterItem = streamItems.get(idString);
			if(mediaCasterItem!=null && !mediaCasterItem.isValid())
				mediaCasterItem = null;
			
			if (mediaCasterItem == null)
			{
				mediaCasterItem = new MediaCasterStreamItem(++lastItemId);
				mediaCasterItem.init(idString,streamExt, mediaCasterDef, this, packetizer, repeater);
				streamItems.put(idString, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(9*5,""),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return mediaCasterItem;
	}
	
	/**
	 * Returns the MediaCaster stream item based on the MediasCasters id string.
	 * @param streamName
	 * @return
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName,null,null);
	}
	
	/**
	 * Returns the MediaCaster stream item based on the MediasCasters id string.
	 * @param streamName
	 * @param packetizer
	 * @param repeater
	 * @return
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName,String packetizer,String repeater)
	{
		// The name is used as given, without the extension decoding the acquire methods apply.
		String idString = buildIdString(streamName,packetizer,repeater,null);

		MediaCasterStreamItem item = null;

		lock.readLock().lock();
		try
		{
			item = streamItems.get(idString);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(396/77, "") + idString + Base64.lastIndexOf(10+61, ""),e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return item;
	}

	/**
	 * Get a MediaCaster stream item based on the name and packetizer and repeater. Acquire the stream item. (Internal call)
	 * @param streamName
	 * @param packetizer
	 * @param repeater
	 * @return
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater)
	{
		// The String cast selects the stream-type overload rather than the one taking a
		// MediaCasterItem.
		return acquire(streamName, packetizer, repeater, (String)null);
	}

	/**
	 * Get a MediaCaster stream item based on the name. Acquire the stream item. (Internal call)
	 * @param streamName
	 * @return
	 */
	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		// Here the statically typed definition selects the overload that takes a MediaCasterItem.
		return acquire(streamName, null, null, mediaCasterDef);
	}

	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCasterItem = null;

		String streamExt = "";

		// Element 0 is the bare stream name and element 1 its extension, which is passed on to a
		// newly created item.
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		streamName = streamNameAndExt[0];
		streamExt = streamNameAndExt[1];

		boolean hasQueryString = streamName.indexOf(Base64.lastIndexOf(51*39, "")) >= 0;
		int questionMark = streamName.indexOf("");
		if (!hasQueryString && questionMark >= 0)
		{
			String parameters = streamName.substring(questionMark + 1);
			streamName = streamName.substring(0, questionMark);
		}

		String idString = buildIdString(streamName,packetizer,repeater,mediaCasterDef);
		
		// Get or create the stream item
		mediaCasterItem = getOrCreateItem(idString, streamExt, mediaCasterDef,packetizer,repeater);
		// Each successful acquire must be paired with a release; the item is returned even if it
		// existed before.
		if (mediaCasterItem != null)
			mediaCasterItem.acquire();

		return mediaCasterItem;
	}

	/**
	 * Same path as acquire, but the item's acquireAndRelease is called instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		String streamExt = "";

		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		streamName = streamNameAndExt[0];
		streamExt = streamNameAndExt[1];

		boolean hasQueryString = streamName.indexOf(Base64.lastIndexOf(62-39, "")) >= 0;
		int questionMark = streamName.indexOf("");
		if (!hasQueryString && questionMark >= 0)
		{
			String parameters = streamName.substring(questionMark + 1);
			streamName = streamName.substring(0, questionMark);
		}

		String idString = buildIdString(streamName,packetizer,repeater,mediaCasterDef);
		mediaCasterItem = getOrCreateItem(idString, streamExt, mediaCasterDef,packetizer,repeater);
		if (mediaCasterItem != null)
			mediaCasterItem.acquireAndRelease();

		return mediaCasterItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null,null,streamType);
	}

	public MediaCasterStreamItem acquire(String streamName, String packetizer,String repeater, String streamType)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;

		String streamExt = "";

		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		streamName = streamNameAndExt[0];
		streamExt = streamNameAndExt[1];

		boolean hasQueryString = streamName.indexOf(Base64.lastIndexOf(7+1, "")) >= 0;
		int questionMark = streamName.indexOf("");
		if (!hasQueryString && questionMark >= 0)
		{
			String parameters = streamName.substring(questionMark + 1);
			streamName = streamName.substring(0, questionMark);
		}

		IVHost vhost = applicationInstance.getVHost();
		
		// A null type falls back to the application instance's stream type.
		if(streamType == null)
			streamType = applicationInstance.getStreamType();
		
		// Resolves type, then the default MediaCaster name from the stream definition's
		// properties, then the definition itself; a null at any step is logged and null is
		// returned with no item created.
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		if(streamDef==null)
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(25+121, "") + streamType);
		else
		{
			String defaultMC = null;
			WMSProperties streamDefProps = streamDef.getProperties();
			if(streamDefProps!=null)
				defaultMC = streamDefProps.getPropertyStr(Base64.lastIndexOf(1034/207, ""),defaultMC);
			
			if(defaultMC==null)
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.indexOf("",-26-(-23)) + streamType);	
			else
			{
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(defaultMC);
				if(mediaCasterDef==null)
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(442/101, "") + defaultMC);
				else
				{
					String idString = buildIdString(streamName,packetizer,repeater,mediaCasterDef);
					mediaCasterStreamItem = getOrCreateItem(idString, streamExt, mediaCasterDef,packetizer,repeater);
					if (mediaCasterStreamItem != null)
						mediaCasterStreamItem.acquire();
					
				}	
			}
		}

		return mediaCasterStreamItem;
	}

	
	/**
	 * Release a MediaCaster stream. (Internal call)
	 * @param mediaCasterItem
	 */
	public void release(MediaCasterStreamItem mediaCasterItem)
	{
		// Only the item's own count changes; the map keeps the item even when no holders remain.
		mediaCasterItem.release();
	}
	
	/**
	 * Release a MediaCaster stream and shutdown it down if it needs to be. (Internal call)
	 * @param mediaCasterItem
	 * @param shutdownStream
	 */
	public void release(MediaCasterStreamItem mediaCasterItem,boolean shutdownStream)
	{
		boolean shutdown = false;

		lock.writeLock().lock();
		try
		{
			mediaCasterItem.release();
			// The item is removed only when this release brings its lock count to zero and
			// shutdown was requested; marking it invalid first makes getOrCreateItem replace it if
			// anything still finds it by id.
			if(shutdownStream && mediaCasterItem.getLockCount()==0)
			{
				mediaCasterItem.setValid(false);
				streamItems.remove(mediaCasterItem.getMediaCasterId());
				shutdown = true;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.indexOf("",35*33), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if(shutdown)
		{
			// Runs after the lock is released so the item's shutdown does not block other map
			// operations.
			mediaCasterItem.shutdown(false);
		}
	}

	public void remove(MediaCasterStreamItem mediaCasterItem)
	{
		lock.writeLock().lock();
		try
		{
			// Removes whatever is stored under the item's id, without the unique id check the
			// watchdog applies.
			streamItems.remove(mediaCasterItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.indexOf("",59+36), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public String streamSrcToMediaCaster(long src)
	{
		// Non-positive keys, including the -1 that getPlayerSrcKey returns for a missing play or
		// stream, are treated as having no mapping.
		if(src<=0)
			return null;
		
		String mediaCasterId = null;
		lock.readLock().lock();
		try
		{
			mediaCasterId = mediaCasterBySrc.get(new Long(src));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.indexOf("",663/149), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterId;
	}

	/**
	 * Non-positive keys are ignored, so a play without a stream is never recorded.
	 */
	public void addStreamSrcToMediaCaster(long src, String mediaCasterId)
	{
		if(src<=0)
			return;
		
		lock.writeLock().lock();
		try
		{
			mediaCasterBySrc.put(new Long(src),mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(967/160, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long src)
	{
		if(src<=0)
			return;
		
		lock.writeLock().lock();
		try
		{
			mediaCasterBySrc.remove(new Long(src));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(-6-6, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds a per-player key from the stream's src with the client id shifted into the upper 32
	 * bits, so equal srcs on different clients stay distinct. Example: src 5 and client id 3 give
	 * 3<<32 + 5 = 12884901893. Without a client the key is just src.
	 */
	private final long getPlayerSrcKey(IMediaStreamPlay play)
	{
		long retVal = -1;
		
		if(play!=null)
		{
			IMediaStream stream = play.getParent();
			if(stream!=null)
			{
				retVal = stream.getSrc();
				IClient client = stream.getClient();
				if(client!=null)
					retVal += ((long)client.getClientId())<<32;
			}
		}
		
		return retVal;
	}

	/**
	 * Null on either side counts as unequal, so a player with no recorded id always goes through
	 * registration.
	 */
	private final boolean stringsEqual(String s1,String s2)
	{
		if(s1==null)
			return false;
		if(s2==null)
			return false;
		
		return s1.equals(s2);
	}
	
	/**
	 * Register a player with a MediaCaster for stream validation. (Internal call)
	 * @param play
	 */
	public void registerPlayer(IMediaStreamPlay play,MediaCasterItem mediaCasterDef)
	{
		long srcKey = getPlayerSrcKey(play);

		String oldMediaCaster = streamSrcToMediaCaster(srcKey);
		String newMediaCaster = getPlayIdString(play,mediaCasterDef);
		String streamExt = play.getParent().getExt();
		String packetizer = play.getParent().getLiveStreamPacketizer();
		String repeater = play.getParent().getLiveStreamRepeater();
				
		// Nothing happens when the player is already recorded against the same id; otherwise it
		// moves from the old item to the new one.
		if(!stringsEqual(oldMediaCaster, newMediaCaster))
		{			
			if(oldMediaCaster!=null)
			{
				// The old item is fetched through getOrCreateItem, so an item is created for the
				// old id if none is stored, before the player is unregistered from it.
				MediaCasterStreamItem oldItem = getOrCreateItem(oldMediaCaster,streamExt,mediaCasterDef,packetizer,repeater);
				if(oldItem!=null)
					oldItem.unregisterPlayer(play);
			}
			
			MediaCasterStreamItem newItem = getOrCreateItem(newMediaCaster,streamExt,mediaCasterDef,packetizer,repeater);
			if(newItem!=null)
				newItem.registerPlayer(play);
			
			// Recording the new id is what lets the next call detect a change; a non-positive key
			// is not recorded.
			addStreamSrcToMediaCaster(srcKey,newMediaCaster);
		}
	}

	/**
	 * Unregister player from MediaCaster for stream validation. (Internal call)
	 * @param play
	 */
	public void unregisterPlayer(IMediaStreamPlay play,MediaCasterItem mediaCasterDef)
	{
		long srcKey = getPlayerSrcKey(play);

		String mediaCaster = getPlayIdString(play,mediaCasterDef);

		// Uses the id of the player's current parent stream, not the one recorded in the source
		// map.
		MediaCasterStreamItem mediaCasterItem = getOrCreateItem(mediaCaster,play.getParent().getExt(),mediaCasterDef, play.getParent().getLiveStreamPacketizer(), play.getParent().getLiveStreamRepeater());
		if(mediaCasterItem!=null)
			mediaCasterItem.unregisterPlayer(play);
		
		// Clearing the source mapping makes a later registerPlayer for this player treat it as
		// new.
		clearStreamSrcToMediaCaster(srcKey);
	}


}
