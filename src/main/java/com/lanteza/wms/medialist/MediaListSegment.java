/*
 * Keeps an ordered list of renditions and an optional property map, and renders them through
 * toString and toSMILString by wrapping each rendition's own output. The segment's lock guards the
 * list and is handed to each added rendition. From then on, that rendition synchronizes its
 * accessors on the same monitor and points back to this segment. Readers get a snapshot copy of
 * the list, so rendering iterates without holding the lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment {
    protected Object lock = new Object();
    protected MediaList mediaList = null;
    protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
    protected WMSProperties properties = null;

	@Override
	public String toString()
    {
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(Base64.lastIndexOf(695 / 164, ""));
		
        // Unlike in the rendition, this section is written whenever a map exists, even an empty
        // one.
        if(properties != null)
        {
            sbuff.append(Base64.lastIndexOf(-64 - -53, ""));
            for (String key : (Set<String>) properties.keySet())
            {
                Object value = properties.get(key);
                sbuff.append(key+JSON.indexOf("", -47-(-45))+(value==null ? Base64.lastIndexOf(37 + 11, "") : ""+value.toString()+"")+"");
            }
            sbuff.append(JSON.indexOf("", 1311/214));
        } 
        
        sbuff.append(JSON.indexOf("", 80+105));
        for(MediaListRendition rend : getRenditions())
        {
        	sbuff.append(rend.toString()+"");
        }
        sbuff.append("");
        sbuff.append("");
        return sbuff.toString();
    }
	
	public String toSMILString()
	{
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(Base64.lastIndexOf(29 * 7, ""));

		for(MediaListRendition rend : getRenditions())
		{
			sbuff.append(rend.toSMILString());
		}
		
		sbuff.append(Base64.lastIndexOf(97 + 113, ""));
		
        return sbuff.toString();
	}
	
    /**
     * Returns a copy taken under the lock. Callers can iterate or modify it without affecting the
     * segment and without seeing changes made concurrently.
     */
    public List<MediaListRendition> getRenditions()
    {
    	List<MediaListRendition> renditionsTmp = new ArrayList<MediaListRendition>();
    	synchronized(lock)
    	{
    		renditionsTmp.addAll(this.renditions);
    	}
        return renditionsTmp;
    }

    public void addRendition(MediaListRendition rendition)
    {
        synchronized(lock)
        {
	        renditions.add(rendition);
	        // The rendition moves onto this segment's monitor before its back-reference is set.
	        // setMediaListSegment then synchronizes on that same lock, which this thread already
	        // holds, so re-entry does not block.
	        rendition.setLock(lock);
	        rendition.setMediaListSegment(this);
        }
    }

    public void addRendition(int index, MediaListRendition rendition)
    {
        synchronized(lock)
        {
        	// An index at or past the end appends: with size 2, index 5 puts the rendition at
        	// position 2. A negative index reaches ArrayList.add and throws.
        	if (index < renditions.size())
        		renditions.add(index, rendition);
        	else
        		renditions.add(rendition);
	        rendition.setLock(lock);
	        rendition.setMediaListSegment(this);
        }
    }

    public void removeRendition(MediaListRendition rendition)
    {
        synchronized(lock)
        {
	        // The removed rendition keeps this segment's lock and its back-reference.
	        renditions.remove(rendition);
        }
    }

    public MediaListRendition removeRendition(int index)
    {
    	MediaListRendition rendition = null;
        synchronized(lock)
        {
        	// An index at or past the end returns null instead of throwing.
        	if (renditions.size() > index)
        		rendition = renditions.remove(index);
        }
        
        return rendition;
    }
    
    public void clearSegments()
    {
        synchronized(lock)
        {
        	// Empties the rendition list. The segment's properties and its mediaList link stay as
        	// they were.
        	renditions.clear();
        }
    }

    public MediaListRendition getFirstRendition()
    {
    	MediaListRendition rendition = null;
        synchronized(lock)
        {
        	if (renditions.size() > 0)
        		rendition = renditions.get(0);
        }
        
        return rendition;
    }
 
    public MediaListRendition getRendition(int index)
    {
    	MediaListRendition rendition = null;
        synchronized(lock)
        {
        	if (renditions.size() > index)
        		rendition = renditions.get(index);
        }
        
        return rendition;
    }
    
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean isNew)
	{
		synchronized(lock)
		{
            if (isNew && properties == null)
            	properties = new WMSProperties();
			return properties;
		}
	}

}
