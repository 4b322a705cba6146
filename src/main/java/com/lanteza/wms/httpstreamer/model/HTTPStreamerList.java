/*
 * Keeps definitions by name in insertion order; lookups and adds lock the map itself. Adding an
 * item whose name already exists replaces the earlier item and keeps its position.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** The HTTP streamer definitions of a vhost by name (cupertino, sanjose, smooth, mpegdash, dvrchunks, ...). */
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new LinkedHashMap<String, HTTPStreamerItem>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		// Returns the live map, not a copy, so use outside this class skips the lock that the
		// other methods take.
		return httpStreamerDefs;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		synchronized (httpStreamerDefs)
		{
			return httpStreamerDefs.get(name);
		}
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		synchronized (httpStreamerDefs)
		{
			return httpStreamerDefs.containsKey(name);
		}
	}

	public void addHTTPStreamerDef(HTTPStreamerItem item)
	{
		synchronized (httpStreamerDefs)
		{
			httpStreamerDefs.put(item.getName(), item);
		}
	}
}
