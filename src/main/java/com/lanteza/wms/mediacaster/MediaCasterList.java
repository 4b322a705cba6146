package com.lanteza.wms.mediacaster;

import java.util.LinkedHashMap;
import java.util.Map;

/** The media caster definitions of a vhost by name (rtp, shoutcast, liverepeater, ...). */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new LinkedHashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		synchronized (mediaCasterDefs)
		{
			return mediaCasterDefs.get(name);
		}
	}
}
