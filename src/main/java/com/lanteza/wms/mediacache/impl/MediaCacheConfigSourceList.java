/*
 * Keeps source configuration items by id in a HashMap and logs each one as an id and item pair.
 * Putting an existing id replaces its item, and getSource returns null for an unknown id. Log
 * order follows the map's iteration order, which is unspecified.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	Map<String, MediaCacheConfigSourceItem> items = new HashMap<String, MediaCacheConfigSourceItem>();

	public Map<String, MediaCacheConfigSourceItem> getItems()
	{
		// Returns the live map, so changes made through it bypass putSource.
		return items;
	}

	public void putSource(String id, MediaCacheConfigSourceItem item)
	{
		this.items.put(id, item);
	}

	public MediaCacheConfigSourceItem getSource(String id)
	{
		return items.get(id);
	}

	public boolean containsKey(String id)
	{
		return items.containsKey(id);
	}

	public void log()
	{
		Iterator<String> keys = items.keySet().iterator();
		while (keys.hasNext())
		{
			String id = keys.next();
			MediaCacheConfigSourceItem item = items.get(id);
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{" + id + com.lanteza.util.Base64.lastIndexOf(74 + 39,"") + item.toString() + "}");
		}
	}
}
