package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer,PushPublishHTTPPlaylistList> map = new HashMap<Integer,PushPublishHTTPPlaylistList>();
	public long lastUpdate = -1;
	PushPublishHTTPBase builder = null;
	
	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		this.builder = builder;
	}

	@Override
	public boolean isSessionValid() 
	{
		if (builder == null)
		{
			long curTime = System.currentTimeMillis();
			synchronized(this)
			{
				if (lastUpdate >= 0 && (builder.playlistTimeout <= 0 || ((curTime - lastUpdate) <= builder.playlistTimeout )))
					return true;
			}
			return false;
		}

		return true;
	}

	public PushPublishHTTPBase getBuilder()
	{
		return builder;
	}

	public void setBuilder(PushPublishHTTPBase builder)
	{
		this.builder = builder;
	}
	
	public void markAllAsDiscontinuity()
	{
		synchronized(this)
		{
			Iterator<Map.Entry<Integer, PushPublishHTTPPlaylistList>> it = map.entrySet().iterator();
			while (it.hasNext()) 
			{
			    Map.Entry<Integer,PushPublishHTTPPlaylistList> pairs = (Map.Entry<Integer, PushPublishHTTPPlaylistList>)it.next();
			    PushPublishHTTPPlaylistList playlistList = (PushPublishHTTPPlaylistList)pairs.getValue();
			    playlistList.markEntryAsDiscontinuity = true;
			}
		}
	}
}
