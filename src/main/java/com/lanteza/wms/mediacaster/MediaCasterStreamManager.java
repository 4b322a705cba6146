/*
 * Maps stream names to items obtained from MediaCasterStreamMap. startStream looks up the caster
 * definition by type on the vhost and then acquires an item under the streams lock. stopStream
 * removes the item and releases it through the map. Names stay in insertion order for
 * getStreamList.
 */
package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The media caster streams started by name (the stream manager, startup streams): each holds one lock on its item. */
public class MediaCasterStreamManager
{
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private Map<String, MediaCasterStreamItem> streams = new LinkedHashMap<String, MediaCasterStreamItem>();

	public MediaCasterStreamManager(MediaCasterStreamMap mediaCasterStreamMap)
	{
		this.mediaCasterStreamMap = mediaCasterStreamMap;
	}

	public boolean startStream(String streamName, String mediaCasterType)
	{
		MediaCasterItem mediaCasterDef = mediaCasterStreamMap.getApplicationInstance().getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// An unknown caster type fails before any lock is taken.
		if (mediaCasterDef == null)
			return false;

		synchronized (streams)
		{
			MediaCasterStreamItem item = streams.get(streamName);
			// A still valid item makes a repeat start return true without acquiring a second lock;
			// an invalid item is replaced by a fresh acquire.
			if (item != null && item.isValid())
				return true;

			item = mediaCasterStreamMap.acquire(streamName, mediaCasterDef);
			if (item == null)
				return false;
			streams.put(streamName, item);
		}
		return true;
	}

	public boolean stopStream(String streamName)
	{
		MediaCasterStreamItem item = null;
		synchronized (streams)
		{
			// The item is removed under the lock but released outside it, so the map's release
			// does not run while streams is held.
			item = streams.remove(streamName);
		}
		if (item == null)
			return false;

		mediaCasterStreamMap.release(item, true);
		return true;
	}

	public List<String> getStreamList()
	{
		synchronized (streams)
		{
			// Returns a copy so callers can iterate over it without holding the lock.
			return new ArrayList<String>(streams.keySet());
		}
	}
}
