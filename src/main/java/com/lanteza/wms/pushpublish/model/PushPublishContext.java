/*
 * Per-virtual-host store for named profile data maps, a map-index counter and cross-session
 * objects keyed by unique id. One lock guards the profile map and the counter, and a second lock
 * guards the cross-session map. doWatchdog removes cross sessions that report themselves invalid,
 * sweeping at most once every 5000 ms. getCrossSessionLock exposes that second lock so callers can
 * hold it across several calls.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext
{
	public final static Class<PushPublishContext> CLASS = PushPublishContext.class;
	public final static String CLASSNAME = "PushPublishContext";

	private IVHost vhost = null;
	private Map<String, HashMap<String, String>> profileDataMap = new HashMap<String, HashMap<String, String>>();
	private Object profileLock = new Object();
	private int mapIndexCounter = 0;
	private long lastWatchdogTime = -1l;
	private Map<String, IPushPublishCrossSession> crossSessionMap = new HashMap<String, IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();

	public PushPublishContext(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Returns the stored map itself, or null for an unknown profile.
	 */
	public HashMap<String, String> getProfileData(String profile)
	{
		HashMap<String, String> out = null;
		synchronized (profileLock)
		{
			out = profileDataMap.get(profile);
		}
		return out;
	}

	public void putProfileData(String profile, HashMap<String, String> data)
	{
		synchronized (profileLock)
		{
			// A profile that is already present is replaced.
			profileDataMap.put(profile, data);
		}
	}

	/**
	 * The counter is pre-incremented, so the first index handed out is 1.
	 */
	public int getNextMapIndex()
	{
		int index = 0;
		synchronized (profileLock)
		{
			index = ++mapIndexCounter;
		}
		return index;
	}
	
	public void putCrossSession(String uniqueId, IPushPublishCrossSession ppcs)
	{
		synchronized (crossSessionLock)
		{
			crossSessionMap.put(uniqueId, ppcs);
		}
	}

	public IPushPublishCrossSession getCrossSession(String uniqueId)
	{
		synchronized (crossSessionLock)
		{
			return crossSessionMap.get(uniqueId);
		}
	}
	
	public IPushPublishCrossSession removeCrossSession(String uniqueId)
	{
		synchronized (crossSessionLock)
		{
			return crossSessionMap.remove(uniqueId);
		}
	}
	
	/**
	 * The first call sweeps at once because lastWatchdogTime starts at -1, and later calls sweep
	 * only once more than 5000 ms have passed. For example, calls at 0, 3000 and 6000 ms sweep at
	 * 0 and 6000. Exceptions are logged and not rethrown.
	 */
	public void doWatchdog()
	{
		try
		{
			long now = System.currentTimeMillis();
			if (lastWatchdogTime < 0 || now - lastWatchdogTime > 5000)
			{
				lastWatchdogTime = now;
				
				synchronized (crossSessionLock)
				{
					// Removing through the iterator is the only safe way to delete entries while
					// looping over the map.
					Iterator<Map.Entry<String, IPushPublishCrossSession>> itr = crossSessionMap.entrySet().iterator();
			        while(itr.hasNext())
			        {
			            Map.Entry<String, IPushPublishCrossSession> entry = itr.next();
			            IPushPublishCrossSession ppsBase = entry.getValue();
			            if (!ppsBase.isSessionValid())
			            	itr.remove();
			        }
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishContext.CLASS).info(Base64.lastIndexOf(-8+40, ""), e);
		}
	}
	
	/**
	 * Synchronizing on this object excludes the put, get, remove and watchdog operations on cross
	 * sessions.
	 */
	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}
}
