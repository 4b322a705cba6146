/*
 * Keeps the recorder definitions in a LinkedHashMap, which iterates in insertion order. Both
 * lookups lock on the map itself.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.LinkedHashMap;
import java.util.Map;

/** The DVR recorder definitions of a vhost by name. */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new LinkedHashMap<String, DvrRecorderItem>();

	/**
	 * This returns the map itself, not a copy, so entries put through it are what the locked
	 * lookups see.
	 */
	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		synchronized (dvrRecorderDefs)
		{
			return dvrRecorderDefs.get(name);
		}
	}

	public boolean containsDvrRecorderDef(String name)
	{
		synchronized (dvrRecorderDefs)
		{
			return dvrRecorderDefs.containsKey(name);
		}
	}
}
