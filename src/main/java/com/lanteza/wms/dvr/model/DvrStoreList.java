/*
 * Keeps a vhost's store definitions by name in insertion order, with each call holding the
 * object's lock.
 */
package com.lanteza.wms.dvr.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The DVR store definitions of a vhost, by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> items = new LinkedHashMap<String, DvrStoreItem>();

	public synchronized void addDvrStoreDef(DvrStoreItem item)
	{
		// Adding a name again replaces its definition but keeps the name's first position, as
		// LinkedHashMap does.
		items.put(item.getName(), item);
	}

	public synchronized boolean containsDvrStoreDef(String name)
	{
		return items.containsKey(name);
	}

	public synchronized DvrStoreItem getDvrStoreDef(String name)
	{
		return items.get(name);
	}
}
