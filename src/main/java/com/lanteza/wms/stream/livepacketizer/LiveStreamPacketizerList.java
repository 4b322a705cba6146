/*
 * Keeps a vhost's live stream packetizer definitions in a map keyed by name, in the order they
 * were added. Lookups by name lock the map itself, so code that changes the map should take the
 * same monitor.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.LinkedHashMap;
import java.util.Map;

/** The live stream packetizer definitions of a vhost by name (cupertinostreamingpacketizer, ...). */
public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new LinkedHashMap<String, LiveStreamPacketizerItem>();

	/**
	 * Returns the map itself, not a copy.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		synchronized (liveStreamPacketizerDefs)
		{
			return liveStreamPacketizerDefs.get(name);
		}
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		synchronized (liveStreamPacketizerDefs)
		{
			return liveStreamPacketizerDefs.containsKey(name);
		}
	}
}
