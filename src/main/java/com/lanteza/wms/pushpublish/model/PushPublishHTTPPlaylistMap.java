/*
 * Holds playlist lists by integer key, so they can be shared through the push-publish context
 * across sessions. A builder is attached while a session owns the map, and the map stays valid
 * during that time. Once the builder is detached, validity depends on lastUpdate and the timeout
 * copied from the builder. markAllAsDiscontinuity flags every list so the next entry written to
 * each is discontinuous.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer,PushPublishHTTPPlaylistList> map = new HashMap<Integer,PushPublishHTTPPlaylistList>();
	public long lastUpdate = -1;
	PushPublishHTTPBase builder = null;
	/**
	 * Copied from the builder in the constructor and in setBuilder; detaching with null keeps the
	 * last copied value.
	 */
	int playlistTimeout = 0;
	
	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		this.builder = builder;
		if (builder != null)
			this.playlistTimeout = builder.playlistTimeout;
	}

	@Override
	public boolean isSessionValid() 
	{
		if (builder == null)
		{
			long curTime = System.currentTimeMillis();
			synchronized(this)
			{
				// lastUpdate of -1 means never updated, so the map is invalid; a timeout of 0 or
				// less never expires. Example: with a timeout of 120000 ms, an update 100000 ms
				// ago is valid and one 130000 ms ago is not.
				if (lastUpdate >= 0 && (playlistTimeout <= 0 || ((curTime - lastUpdate) <= playlistTimeout )))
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
		if (builder != null)
			this.playlistTimeout = builder.playlistTimeout;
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
