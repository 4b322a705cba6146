/*
 * Keeps vhost items by name in insertion order and passes create and update events to the
 * registered listeners. The listener list is locked, but the map is not, and getVHostMap returns
 * the live map itself.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The vhosts the server knows (VHosts.xml) and the listeners told of their changes. */
public class VHostList
{
	private Map<String, VHostItem> vhostMap = new LinkedHashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public Map<String, VHostItem> getVHostMap()
	{
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	/**
	 * Notifications loop over a copy taken under the lock, so callbacks run without holding it and
	 * a listener added during a notification waits for the next one.
	 */
	private List<IVHostItemNotify> copyListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<IVHostItemNotify>(listeners);
		}
	}

	public void notifyVHostItemCreate(VHostItem item)
	{
		for (IVHostItemNotify listener : copyListeners())
			listener.onVHostItemCreate(item);
	}

	public void notifyVHostItemUpdate(VHostItem item)
	{
		for (IVHostItemNotify listener : copyListeners())
			listener.onVHostItemUpdate(item);
	}
}
