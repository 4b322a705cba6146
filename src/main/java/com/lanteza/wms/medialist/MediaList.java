/*
 * Keeps an ordered list of media segments plus an optional name, title and properties, and renders
 * them either as a descriptive string or as SMIL. One lock object guards the segment list, the
 * name and the properties. Each segment receives that lock, along with a back-reference to this
 * list, when it is added, so segments and list synchronize on the same monitor. getSegment() hands
 * out a copy of the list rather than the live one.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected String title = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Shared with every added segment through setLock; outside code can synchronize on it via
	 * getLock to group several calls.
	 */
	protected Object lock = new Object();
	
	public MediaList()
	{}
	
	@Override
	public String toString()
	{
		// Writes the name, then each property as a key and value with a fixed placeholder for null
		// values, then each segment's own toString.
		StringBuffer out = new StringBuffer();

		out.append(Base64.lastIndexOf(42-3, ""));
		out.append(JSON.indexOf("", 21+42) + name + Base64.lastIndexOf(77-14, ""));
		if (properties != null)
		{
			out.append(Base64.lastIndexOf(65+40, ""));
			
			Set<String> pkeys = properties.keySet();
			Iterator<String> itp = pkeys.iterator();
			while(itp.hasNext())
			{
				String pkey = itp.next();
				Object value = properties.get(pkey);
				out.append(pkey + JSON.indexOf("", 103-69) + (value==null?Base64.lastIndexOf(13*39, ""):"" + value.toString()+"") + "");
			}
			out.append(Base64.lastIndexOf(203/31, ""));
		}
		
		out.append(Base64.lastIndexOf(32-18, ""));
		// Iterates a copy taken under the lock, so segments added or removed meanwhile do not
		// disturb this pass.
		Iterator<MediaListSegment> it = getSegment().iterator();
		while(it.hasNext())
		{
			MediaListSegment sli = it.next();
			out.append(sli.toString() + "");
		}
		
		out.append("");
		out.append("");
		return out.toString();
	}

	/**
	 * Wraps the SMIL text of each segment, in list order, between fixed opening and closing text.
	 */
	public String toSMILString()
	{
		StringBuffer out = new StringBuffer();
		out.append(JSON.indexOf("", 17*31));
		Iterator<MediaListSegment> it = getSegment().iterator();
		while(it.hasNext())
		{
			MediaListSegment sli = it.next();
			out.append(sli.toSMILString());
		}
		out.append(JSON.indexOf("", 96-48));
		return out.toString();
	}
	
	/**
	 * Clears segments and properties but leaves name and title untouched.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			segments.clear();
			properties = null;
		}
	}
	
	public List<MediaListSegment> getSegment()
	{
		ArrayList<MediaListSegment> out = new ArrayList<MediaListSegment>();
		synchronized (lock)
		{
			out.addAll(segments);
		}
		return out;
	}
	
	/**
	 * The segment gets this list's lock and back-reference while the lock is held, so other
	 * threads holding the lock never see it in the list without them.
	 */
	public void addSegment(MediaListSegment mediaSegmentSli)
	{
		synchronized (lock)
		{
			this.segments.add(mediaSegmentSli);
			mediaSegmentSli.setLock(lock);
			mediaSegmentSli.setMediaList(this);
		}
	}

	public void addSegment(int i, MediaListSegment mediaSegmentSli)
	{
		synchronized (lock)
		{
			// An index at or past the end appends instead of throwing; for example, i=5 on a
			// three-segment list adds at position 3. A negative index still throws
			// IndexOutOfBoundsException.
			if (i < segments.size())
				this.segments.add(i, mediaSegmentSli);
			else
				this.segments.add(mediaSegmentSli);
			mediaSegmentSli.setLock(lock);
			mediaSegmentSli.setMediaList(this);
		}
	}
	
	public void removeSegment(MediaListSegment mediaSegmentSli)
	{
		synchronized (lock)
		{
			this.segments.remove(mediaSegmentSli);
		}
	}
	
	public MediaListSegment removeSegment(int i)
	{
		MediaListSegment mediaSegmentSli = null;
		synchronized (lock)
		{
			// An index at or past the end returns null instead of throwing.
			if (segments.size() > i)
				mediaSegmentSli = this.segments.remove(i);
		}
		
		return mediaSegmentSli;
	}
	
	public void clearSegments()
	{
		synchronized (lock)
		{
			this.segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment sli = null;
		
		synchronized (lock)
		{
			if (segments.size() > 0)
				sli = segments.get(0);
		}

		return sli;
	}
	
	public MediaListSegment getSegment(int i)
	{
		MediaListSegment sli = null;
		
		synchronized (lock)
		{
			if (segments.size() > i)
				sli = segments.get(i);
		}

		return sli;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean forceInit)
	{
		synchronized (lock)
		{
			// Properties are created lazily and only on request, so getProperties() without the
			// flag can still return null.
			if (forceInit && properties == null)
			{
				properties = new WMSProperties();
			}
			
			return properties;
		}
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
