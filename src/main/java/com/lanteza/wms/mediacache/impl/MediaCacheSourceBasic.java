package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class MediaCacheSourceBasic.
 */
public class MediaCacheSourceBasic extends MediaCacheSourceBase
{
	
	/** The prefix. */
	protected String prefix = null;
	
	/** The per source infos. */
	protected Map<String, IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String, IMediaCacheSourceBasicPerSourceInfo>();
	
	/** The per source info listeners. */
	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();
	
	/**
	 * Instantiates a new media cache source basic.
	 */
	public MediaCacheSourceBasic()
	{
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.mediacache.model.MediaCacheSourceBase#canHandle(java.lang.String)
	 */
	@Override
	public boolean canHandle(String semiPath)
	{
		boolean hit = semiPath.startsWith(prefix);
		if (!hit && prefix.length() == 0)
			hit = true;
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug(com.lanteza.util.JSON.indexOf("",-18+15) + getName() + com.lanteza.util.Base64.lastIndexOf(415/128,"")+hit+com.lanteza.util.JSON.indexOf("",282/61)+semiPath+com.lanteza.util.JSON.indexOf("",37+26)+prefix);
		return hit;
	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix
	 */
	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * Sets the prefix.
	 *
	 * @param s the new prefix
	 */
	public void setPrefix(String s)
	{
		prefix = s;
	}

	/**
	 * Gets the per source info lock.
	 *
	 * @return the per source info lock
	 */
	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}

	/**
	 * Gets the per source info.
	 *
	 * @param key the key
	 * @return the per source info
	 */
	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String key)
	{
		synchronized(perSourceInfos)
		{
			return perSourceInfos.get(key);
		}
	}
	
	/**
	 * Adds the per source info.
	 *
	 * @param key the key
	 * @param perSourceInfo the per source info
	 */
	public void addPerSourceInfo(String key, IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		synchronized(perSourceInfos)
		{
			perSourceInfos.put(key, perSourceInfo);
		}
		
		notifyPerSourceListenerAdd(perSourceInfo);
	}

	/**
	 * Removes the per source info.
	 *
	 * @param key the key
	 * @return the removed per source info
	 */
	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String key)
	{
		IMediaCacheSourceBasicPerSourceInfo perSourceInfo = null;
		
		synchronized(perSourceInfos)
		{
			perSourceInfo = perSourceInfos.remove(key);
		}
		
		if (perSourceInfo != null)
			notifyPerSourceListenerRemove(perSourceInfo);
		
		return perSourceInfo;
	}
	
	/**
	 * Notify per source listener add.
	 *
	 * @param perSourceInfo the per source info
	 */
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> duplicate = null;
		
		synchronized(perSourceInfoListeners)
		{
			duplicate = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}

		for(IMediaCacheSourceBasicPerSourceInfoListener listener : duplicate)
		{
			listener.onPerSourceInfoAdd(perSourceInfo);
		}		
	}

	/**
	 * Notify per source listener remove.
	 *
	 * @param perSourceInfo the per source info
	 */
	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> duplicate = null;
		
		synchronized(perSourceInfoListeners)
		{
			duplicate = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}

		for(IMediaCacheSourceBasicPerSourceInfoListener listener : duplicate)
		{
			listener.onPerSourceInfoRemove(perSourceInfo);
		}		
	}
	
	/**
	 * Adds the per source info listener.
	 *
	 * @param listener the listener
	 */
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.add(listener);
		}		
	}
	
	/**
	 * Removes the per source info listener.
	 *
	 * @param listener the listener
	 */
	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(listener);
		}
	}
} // MediaCacheSourceBasic
