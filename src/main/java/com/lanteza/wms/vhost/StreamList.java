/*
 * Maps stream type names to their StreamItems, keeping insertion order. The two readers lock on
 * the map itself.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The stream types of a vhost by name. */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new LinkedHashMap<String, StreamItem>();

	/**
	 * Returns the live map, not a copy, so writes through it need the map's lock to stay
	 * consistent with the readers below.
	 */
	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		synchronized (streamDefs)
		{
			return streamDefs.get(name);
		}
	}

	public List<String> getStreamTypeNames()
	{
		synchronized (streamDefs)
		{
			return new ArrayList<String>(streamDefs.keySet());
		}
	}
}
