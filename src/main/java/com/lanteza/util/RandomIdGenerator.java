/*
 * Issues random positive int ids below maxId, recording those in use in usedIds. When timeout is
 * positive, released ids wait in a quarantine (recycledIds plus the ordered recycleQueue) and are
 * not drawn again until doIdle purges them after the timeout. init must run before getNextId
 * because it creates the Random. Shared collections are guarded by synchronizing on the instance.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	public static final long TIMEOUT = 600000;	//10 minutes

	class IdHolder
	{
		long timestamp = -1;
		Integer recycledId = null;
	}
	
	private long timeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;
	
	public RandomIdGenerator()
	{
		
	}
	
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}
	
	public void init(WMSProperties properties)
	{
		random = new Random(System.currentTimeMillis());
		// A zero or negative configured timeout turns the quarantine off.
		timeout = properties.getPropertyLong(JSON.indexOf("", 13 * 9), timeout);
		if (timeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(JSON.indexOf("", 11 * 15));
	}
	
	/**
	 * Claims a given id if unused, even one in quarantine, which it then removes from quarantine;
	 * returns -1 when the id is taken.
	 */
	public int tryToGetId(int proposedId)
	{
		Integer intId = new Integer(proposedId);
		synchronized(this)
		{
			if (!usedIds.contains(intId))
			{
				usedIds.add(intId);
				
				if (timeout > 0)
				{
					IdHolder idH = recycledIds.remove(intId);
					if (idH != null)
					{
						recycleQueue.remove(idH);
					}
				}
			}
			else
				proposedId = -1;
		}
		return proposedId;
	}
	
	public int getNextId()
	{
		int id = -1;
		Integer intId = null;
		while (true)
		{
			id = random.nextInt(maxId);
			// nextInt yields 0 to maxId-1 and 0 is rejected, so ids lie in 1 to maxId-1.
			if (id <= 0)
				continue;
			
			intId = new Integer(id);
			
			if (timeout > 0)
			{
				synchronized(this)
				{
					if (usedIds.contains(intId) || recycledIds.containsKey(intId))
						continue;
					usedIds.add(intId);
				}
			}
			else
			{
				synchronized(this)
				{
					if (usedIds.contains(intId))
						continue;
					usedIds.add(intId);
				}
			}
			break;
		}
		return id;
	}
	
	public void releaseId(int id)
	{
		Integer intId = new Integer(id);
		IdHolder idHolder = null;

		if (timeout > 0)
			idHolder = new IdHolder();
		
		if (idHolder != null)
		{
			idHolder.recycledId = intId;
			idHolder.timestamp = System.currentTimeMillis();
			synchronized(this)
			{
				recycledIds.put(intId, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		
		synchronized(this)
		{
			usedIds.remove(intId);
		}
	}

	public int getRecycleSize()
	{
		synchronized(this)
		{
			return recycledIds.size();
		}
	}
	
	public int getRecycleDelaySize()
	{
		synchronized(this)
		{
			return recycleQueue.size();
		}
	}

	public void doIdle()
	{
		if (timeout > 0)
		{
			List<IdHolder> tmpList = new ArrayList<IdHolder>();
			
			synchronized(this)
			{
				// Copying under the lock lets the expiry scan run without blocking releases.
				tmpList.addAll(recycleQueue);
			}
			
			long now = System.currentTimeMillis();
			
			for(IdHolder idHolder : tmpList)
			{
				// Entries are appended in release order, so the first one still within the timeout
				// ends the scan.
				if (idHolder.timestamp+timeout < now)
				{
					synchronized(this)
					{
						recycledIds.remove(idHolder.recycledId);
						recycleQueue.remove(idHolder);
					}
				}
				else
					return;
			}
		}
	}
	
	public long getRandomIdGeneratorTimeout()
	{
		return this.timeout;
	}
	
	/**
	 * A value of zero or below makes getNextId ignore quarantined ids and doIdle stop purging
	 * them.
	 */
	public void setRandomIdGeneratorTimeout(long timeout)
	{
		this.timeout = timeout;
	}
}
