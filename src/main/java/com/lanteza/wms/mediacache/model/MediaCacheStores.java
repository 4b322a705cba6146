/*
 * Holds the set of cache stores and chooses the store for a new file. The list's own monitor
 * guards add, clear, copying and selection. getStores returns a copy, so callers can iterate it
 * without holding the lock.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheStores
{
    private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();
    
    public void add(MediaCacheStore store)
    {
    	synchronized(stores)
    	{
    		stores.add(store);
    	}
    }
    
    public void clear()
    {
    	synchronized(stores)
    	{
    		stores.clear();
    	}
    }
    
    public List<MediaCacheStore> getStores()
    {
    	List<MediaCacheStore> list = new ArrayList<MediaCacheStore>();
    	synchronized(stores)
    	{
    		list.addAll(stores);
    	}
    	return list;
    }
    
    /**
     * Shuts down each store in turn. A failure is logged and the loop goes on to the rest.
     */
    public void shutdown()
    {
    	for(MediaCacheStore store : stores)
    	{
    		try
    		{
    			store.shutdown();
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaCacheStores.class).error(Base64.lastIndexOf(41 * 3, ""),e);
    		}
    	}
    }
	
	/**
	 * Picks the store that would be least full after taking fileSize. The strict less-than means a
	 * store at 100 is never chosen, and ties go to the earlier store. For example, stores at 40
	 * and 25 give the second one. The result is null for an empty list or when every store is
	 * full.
	 */
	public MediaCacheStore getNextStore(long fileSize)
	{
		MediaCacheStore retval = null;
		
		synchronized(stores)
		{
    		int percentFull = 100;
    		for(MediaCacheStore store : stores)
    		{
    			if (store.getPercentFull(fileSize)<percentFull)
    			{
    				percentFull = store.getPercentFull(fileSize);
    				retval = store;
    			}
    		}
		}
		
		return retval;
	}

}
