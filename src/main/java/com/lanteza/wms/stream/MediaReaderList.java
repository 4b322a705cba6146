/*
 * Keeps reader definitions by exact name in insertion order; getMediaReaderDef reads under the
 * map's lock and gives null for an unknown name.
 */
package com.lanteza.wms.stream;

import java.util.LinkedHashMap;
import java.util.Map;

/** The media reader definitions of a vhost by name. */
public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new LinkedHashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		synchronized (mediaReaderDefs)
		{
			return mediaReaderDefs.get(name);
		}
	}
}
