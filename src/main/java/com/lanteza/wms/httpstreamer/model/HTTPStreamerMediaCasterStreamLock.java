/*
 * Acquires repeater streams from an application's media caster stream map and later releases them,
 * holding both the item list's monitor and the map's write lock while doing so. Acquiring happens
 * at most once per object: the first call with non-null arguments sets the locked flag, and
 * nothing here clears it. Release calls item.release on each acquired item and empties the list.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

/** Holds the media caster (repeater) streams that an HTTP session or player keeps acquired while it plays. */
public class HTTPStreamerMediaCasterStreamLock
{
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first real attempt, even when every acquire returns null or throws.
	 */
	private boolean locked = false;

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizer, String repeater, String streamType)
	{
		List<String> names = new ArrayList<String>();
		names.add(streamName);
		lockRepeaterStreams(names, appInstance, packetizer, repeater, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String packetizer, String repeater, String streamType)
	{
		// Null arguments return before the flag is set, so a later call with valid arguments can
		// still acquire.
		if (appInstance == null || streamNames == null)
			return;
		synchronized (mediaCasterStreamItems)
		{
			if (locked)
				return;
			locked = true;

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			lock.writeLock().lock();
			try
			{
				for (String streamName : streamNames)
				{
					// Null results are skipped, so the list holds only acquired items.
					MediaCasterStreamItem item = mediaCasterStreamMap.acquire(streamName, packetizer, repeater, streamType);
					if (item != null)
						mediaCasterStreamItems.add(item);
				}
			}
			catch (Exception e)
			{
				// An exception ends the loop early; items acquired before it stay in the list and
				// are released by unlockRepeaterStreams.
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams", e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (mediaCasterStreamItems)
		{
			// With an empty list no write lock is taken at all.
			if (appInstance == null || mediaCasterStreamItems.size() == 0)
				return;

			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : mediaCasterStreamItems)
				{
					if (item != null)
						item.release();
				}
				mediaCasterStreamItems.clear();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams", e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
}
