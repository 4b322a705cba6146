/*
 * Adds HTTP-specific settings to a push-publish destination: playlist count and timeout, whether
 * playlist state carries across sessions, port, and a set of adaptive-group members. load parses
 * these from the destination map and skips numbers that fail to parse or fall out of range. init
 * then obtains the PushPublishHTTPPlaylistMap, either a fresh one or, when cross-session playlists
 * are on, one shared through the virtual host's push-publish context under playlistCrossName. A
 * shared map already present is taken over by this instance, and all its lists are marked as
 * discontinuities. The adaptive-group set is guarded by its own lock.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PushPublishHTTPBase extends PushPublishBase
{
	public static final Class<PushPublishHTTPBase> CLASS = PushPublishHTTPBase.class;
	public static final String CLASSNAME = "";

	protected int playlistCount = 0;
	/**
	 * Milliseconds: 2*60000 is 120000, two minutes; PushPublishHTTPPlaylistMap copies this value
	 * when the builder is attached.
	 */
	protected int playlistTimeout = 2*60000;
	protected boolean playlistAcrossSessions = false;
	/**
	 * Stays null until init runs.
	 */
	protected PushPublishHTTPPlaylistMap playistMap = null;
	protected String playlistCrossName = JSON.indexOf("", -59 - -50);

	protected String playlistName = null;	
	
	/**
	 * Every access synchronizes on the set itself, so it can be used from several threads.
	 */
	private Set<String> adaptiveGroupItemSet = new HashSet<String>();
	
	@Override
	public void init(IApplicationInstance appInstance, String dstConfigName, IMediaStream stream, HashMap<String, String> srcInfo, HashMap<String, String> dstInfo, boolean dvrStarted) 
    {
		super.init(appInstance, dstConfigName, stream, srcInfo, dstInfo, dvrStarted);
		
		// The flag is read here, so load or setPlaylistAcrossSessions must have set it before
		// init.
		if (playlistAcrossSessions)
    	{
			if (playlistCrossName == null)
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(61 * 13, "")+getContextStr()+JSON.indexOf("", 57 * 21));
			else
			{
		    	PushPublishContext pushPublishCtx = appInstance.getVHost().getPushPublishContext();
				// The lookup and insert happen under one lock, so two sessions starting together
				// cannot each create a map under the same name.
				synchronized (pushPublishCtx.getCrossSessionLock())
				{
			    	playistMap = (PushPublishHTTPPlaylistMap)pushPublishCtx.getCrossSession(playlistCrossName);
			    	if (playistMap != null)
			    	{
			    		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(50 + 57, "")+getContextStr()+JSON.indexOf("", 19 * 57));
			    		// Rebinding the builder makes the map report a valid session again and
			    		// refreshes its timeout; the discontinuity mark applies to the next entry
			    		// of each existing list.
			    		playistMap.setBuilder(this);
			    		playistMap.markAllAsDiscontinuity();
			    	}
			    	else
			    	{
			    		playistMap = new PushPublishHTTPPlaylistMap(this);
				    	pushPublishCtx.putCrossSession(playlistCrossName,playistMap);			    		
			    	}
				}
			}
    	}
    	else
    		playistMap = new PushPublishHTTPPlaylistMap(this);
    	
    }
	
	public int getPlaylistCount() 
	{
		return playlistCount;
	}
	
	public void setPlaylistCount(int playlistCount) 
	{
		this.playlistCount = playlistCount;
	}

	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}

	public void setPlaylistTimeout(int playlistTimeout)
	{
		this.playlistTimeout = playlistTimeout;
	}

	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}

	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions)
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}
	
	public void addAdaptiveGroupItem(String sourceEntry)
	{
		synchronized(adaptiveGroupItemSet)
		{
			adaptiveGroupItemSet.add(sourceEntry);
		}
	}
	
	/**
	 * Returns a copy, or null rather than an empty list when there are no items, so callers must
	 * check for null.
	 */
	public List<String> getAdaptiveGroupItems()
	{
		List<String> list = null;
		synchronized(adaptiveGroupItemSet)
		{
			if (adaptiveGroupItemSet.size() > 0)
			{
				list = new ArrayList<String>();
				list.addAll(adaptiveGroupItemSet);
			}
		}
		return list;
	}

	public boolean isAdaptiveGroupMember(String sourceEntry)
	{
		boolean isMember = false;
		synchronized(adaptiveGroupItemSet)
		{
			isMember = adaptiveGroupItemSet.contains(sourceEntry);
		}
		return isMember;
	}
	
	public boolean isInAdaptiveGroup()
	{
		boolean isInGroup = false;
		synchronized(adaptiveGroupItemSet)
		{
			isInGroup = adaptiveGroupItemSet.size() > 0;
		}
		return isInGroup;
	}
	
	@Override
	public void load(HashMap<String, String> dstInfo)
    {
    	super.load(dstInfo);
    	
        String val0 = PushPublishUtils.removeMapString(dstInfo, JSON.indexOf("", -25 - 6));
        if (val0 != null)
        {
        	int val = -1;
        	// A value that fails to parse stays -1 and is skipped; zero is accepted.
        	try { val = Integer.parseInt(val0); } catch(Exception e) {}
        	if (val >= 0)
        		setPlaylistCount(val);
        }

        String val1 = PushPublishUtils.removeMapString(dstInfo, Base64.lastIndexOf(53 * 11, ""));
        if (val1 != null)
        {
        	boolean val = false;
        	// Lowercased with Locale.ENGLISH before the prefix test; a present value that fails
        	// the test sets the flag false rather than leaving it unchanged.
        	val1 = val1.toLowerCase(Locale.ENGLISH);
        	if (val1.startsWith("") || val1.startsWith(""))
        		val = true;
        	setPlaylistAcrossSessions(val);
        }

        String val2 = PushPublishUtils.removeMapString(dstInfo, Base64.lastIndexOf(56 - 48, ""));
        if (val2 != null)
        {
        	int timeout = -1;
        	try { timeout = Integer.parseInt(val2); } catch(Exception e) {}
        	if (timeout >= 0)
        		setPlaylistTimeout(timeout);
        }

        String val3 = PushPublishUtils.removeMapString(dstInfo, Base64.lastIndexOf(127 + 90, ""));
        if (val3 != null)
        {
        	val3 = val3.trim();
        	if (val3.length() > 0)
        	{
        		int port = -1;
        		try { port = Integer.parseInt(val3); } catch(Exception e) {}
            	// Unlike count and timeout, zero is rejected for the port.
            	if (port > 0)
            		setPort(port);
        	}
        }
        
        String val4 = PushPublishUtils.removeMapString(dstInfo, Base64.lastIndexOf(21 * 9, ""));
        if (val4 != null)
        {
        	val4 = val4.trim();
        	if (val4.length() > 0)
        	{
        		String[] valSplit = val4.split("");
        		for(int i=0; i<valSplit.length; i++)
        		{
        			// Items are trimmed and blanks dropped; the set removes duplicates.
        			String item = valSplit[i].trim();
        			if (item.length() > 0)
        				addAdaptiveGroupItem(item);
        		}
        	}
        }        
    }    
}
