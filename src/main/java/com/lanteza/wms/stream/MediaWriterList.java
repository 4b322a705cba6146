/*
 * Keeps writer definitions by exact name in insertion order; getMediaWriterDef reads under the
 * map's lock and gives null for an unknown name.
 */
package com.lanteza.wms.stream;

import java.util.LinkedHashMap;
import java.util.Map;

/** The media writer definitions of a vhost by name. */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new LinkedHashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		synchronized (mediaWriterDefs)
		{
			return mediaWriterDefs.get(name);
		}
	}
}
