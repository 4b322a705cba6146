/*
 * Every access locks the list object. Putting a name that is already there replaces its item, and
 * the item keeps its place in the order.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application instance by name, in load order.
 */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized ModuleItem remove(String name)
	{
		return moduleItems.remove(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		// This returns a copy, so a caller can iterate it while modules are added or removed.
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
