/*
 * Holds one SmoothStreamingMulticastAuthorizer per host and hands out numeric handles that count
 * who is using it. acquireAuthorizer finds or creates the entry under the lock, issues the next id
 * and starts a new listener outside the lock; releaseAuthorizer drops an id and shuts the listener
 * down when the host has no ids left. Example: acquire of a host gives 1 and starts a thread, a
 * second acquire gives 2 and shares it, releasing 1 keeps it running, releasing 2 stops it, and a
 * later acquire gives 3 with a new thread.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	/**
	 * Serializes the lazy creation in getInstance so only one registry instance is made.
	 */
	static public Object staticLock = new Object();
	static public SmoothStreamingMulticastAuthorizers instance = null;
	
	class AuthorizerEntry
	{
		/**
		 * Live handles for this host; the entry and its thread go away when this set becomes
		 * empty.
		 */
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	/**
	 * Ids start at 1 and only increase, so a released id is never handed out again.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();

	static public SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}
	
	/**
	 * Returns null for an id never issued or already released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		Long key = new Long(authorizerId);

		synchronized (lock)
		{
			AuthorizerEntry entry = entriesById.get(key);
			if (entry != null)
			{
				authorizer = entry.authorizer;
			}
		}
		return authorizer;
	}

	public boolean releaseAuthorizer(long authorizerId)
	{
		boolean result = false;
		Long key = new Long(authorizerId);
		AuthorizerEntry entry = null;
		boolean deleteAuthorizer = false;

		synchronized (lock)
		{
			// An unknown or repeated id finds no entry and returns false without touching
			// anything.
			entry = entriesById.remove(key);
			if (entry != null)
			{
				result = true;
				entry.ids.remove(key);
				if (entry.ids.size() <= 0)
				{
					entriesByName.remove(entry.name);
					deleteAuthorizer = true;
				}
			}
		}

		// Shutdown runs outside the lock, after the entry left both maps, so a new acquire for the
		// host creates a fresh authorizer.
		if (deleteAuthorizer)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.lastIndexOf(599 / 123, ""), ex);
			}
		}
		return result;
	}

	public long acquireAuthorizer(String host)
	{
		return acquireAuthorizer(host, 0);
	}

	public long acquireAuthorizer(String host, int port)
	{
		AuthorizerEntry entry = null;
		
		boolean createAuthorizer = false;
		long result = -1;

		synchronized (lock)
		{
			entry = entriesByName.get(host);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = host;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(host);
				// The entry is published before init, so a second caller for the same host can get
				// a handle while the first is still starting it.
				createAuthorizer = true;
				entriesByName.put(host, entry);
			}
			result = nextId;

			Long key = new Long(nextId);
			entry.ids.add(key);
			entriesById.put(key, entry);
			nextId++;
		}

		if (createAuthorizer)
		{
			try
			{
				// Initialization runs outside the lock so socket setup does not block acquire or
				// release for other hosts; a failure is logged and the handle is still returned.
				entry.authorizer.init();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.indexOf("", 1006 / 167), ex);
			}
		}
		
		return result;
	}
}
