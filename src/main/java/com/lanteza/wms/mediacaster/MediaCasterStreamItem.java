package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.HashSet;
import java.util.Set;

/**
 * One stream pulled by a media caster. Locks (acquire/release) and the players registered with it keep it alive;
 * the media caster is created on the first of them. Once neither is left for the caster definition's keep alive
 * time, the watchdog shuts the caster down and the item is dropped from its map.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private IMediaCaster mediaCaster = null;
	private int lockCount = 0;
	private Set<IMediaStreamPlay> players = new HashSet<IMediaStreamPlay>();
	private boolean isValid = true;
	private long idleStart = -1;
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap mediaCasterStreamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterStreamMap = mediaCasterStreamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	private IApplicationInstance getAppInstance()
	{
		return mediaCasterStreamMap.getApplicationInstance();
	}

	/** Creates and starts the media caster if there is none yet. Call with lock held. */
	private void startMediaCaster()
	{
		if (mediaCaster != null || !isValid || mediaCasterDef == null)
			return;

		mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, getAppInstance(), mediaCasterId, streamExt);
		if (mediaCaster == null)
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.startMediaCaster[" + mediaCasterId + "]: media caster not created: " + mediaCasterDef.getName());
		else if (getAppInstance() instanceof ApplicationInstance)
			((ApplicationInstance)getAppInstance()).notifyMediaCasterCreate(mediaCaster);
	}

	public void acquire()
	{
		synchronized (lock)
		{
			lockCount++;
			idleStart = -1;
			startMediaCaster();
		}
	}

	/** Starts the media caster without holding it: it lives on for the keep alive time unless something locks it. */
	public void acquireAndRelease()
	{
		synchronized (lock)
		{
			startMediaCaster();
			idleStart = -1;
		}
	}

	public void release()
	{
		synchronized (lock)
		{
			if (lockCount > 0)
				lockCount--;
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		synchronized (lock)
		{
			players.add(player);
			idleStart = -1;
			startMediaCaster();
			caster = mediaCaster;
		}
		if (caster != null)
		{
			caster.registerPlayer(player);
			if (getAppInstance() instanceof ApplicationInstance)
				((ApplicationInstance)getAppInstance()).notifyMediaCasterRegisterPlayer(caster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		synchronized (lock)
		{
			if (!players.remove(player))
				return;
			caster = mediaCaster;
		}
		if (caster != null)
		{
			caster.unregisterPlayer(player);
			if (getAppInstance() instanceof ApplicationInstance)
				((ApplicationInstance)getAppInstance()).notifyMediaCasterUnRegisterPlayer(caster, player);
		}
	}

	/** Returns true when the item is done (shut down here or before) and can be dropped from its map. */
	public boolean doWatchdog()
	{
		boolean shutdown = false;
		IMediaCaster caster = null;
		synchronized (lock)
		{
			if (!isValid)
				return true;

			if (lockCount <= 0 && players.isEmpty())
			{
				long now = System.currentTimeMillis();
				if (idleStart < 0)
					idleStart = now;
				if (now - idleStart >= mediaCasterDef.getKeepAliveTime())
				{
					shutdown = true;
					isValid = false;
				}
			}
			else
				idleStart = -1;
			caster = mediaCaster;
		}

		if (shutdown)
		{
			shutdown(false);
			return true;
		}

		if (caster != null)
			caster.doWatchdog();
		return false;
	}

	public void reset()
	{
		IMediaCaster caster = getMediaCaster();
		if (caster != null)
			caster.forceReset();
	}

	public void shutdown(boolean force)
	{
		IMediaCaster caster = null;
		synchronized (lock)
		{
			isValid = false;
			caster = mediaCaster;
			mediaCaster = null;
		}
		if (caster == null)
			return;

		caster.shutdown(force);
		if (getAppInstance() instanceof ApplicationInstance)
			((ApplicationInstance)getAppInstance()).notifyMediaCasterDestroy(caster);
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized (lock)
		{
			return mediaCaster;
		}
	}

	public int getLockCount()
	{
		synchronized (lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized (lock)
		{
			return players.size();
		}
	}

	public boolean isValid()
	{
		synchronized (lock)
		{
			return isValid;
		}
	}

	public void setValid(boolean isValid)
	{
		synchronized (lock)
		{
			this.isValid = isValid;
		}
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
}
