/*
 * Lets clients inspect and control the media caster streams of their application instance through
 * request methods, and keeps this module's own counted holds on casters. Each request reads the
 * stream name from parameter index 3. acquireMediaCaster and releaseMediaCaster share the holders
 * map under a lock on that map. onAppStop then releases every hold still recorded, so holds taken
 * here end with the instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{	
	/**
	 * Pairs a caster obtained by this module with the number of times this module acquired it, so
	 * each acquire can be matched by exactly one release.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0;
		String name = null;
		String streamType = null;
		MediaCasterStreamItem mediaCasterItem = null;
		public MediaCasterHolder(String name,String streamType,MediaCasterStreamItem mediaCasterItem)
		{
			this.name = name;
			this.streamType = streamType;
			this.mediaCasterItem = mediaCasterItem;
		}
	}

	/**
	 * Keyed by stream name; every access locks this map, and an entry stays only while its
	 * lockCount is above zero.
	 */
	Map<String,MediaCasterHolder> holders = new HashMap<String,MediaCasterHolder>();
	
	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.indexOf("", -4 - 26)+appInstance.getApplication().getName()+""+appInstance.getName());
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf(29 * 63, "")+appInstance.getApplication().getName()+""+appInstance.getName());

		// Releases each caster once per recorded acquire before clearing, so clearing the map
		// leaves no holds outstanding.
		synchronized(holders)
		{
			for(MediaCasterHolder holder : holders.values())
			{
				while(holder.lockCount > 0)
				{
					getLogger().info(JSON.indexOf("", 39 * 11)+holder.name);
					holder.mediaCasterItem.release();
					holder.lockCount--;
				}
			}
			holders.clear();
		}
	}
	
	/**
	 * Answers with the caster's own lock count, which may include holds taken outside this module;
	 * an unknown name is logged and answered with 0.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int lockCount = 0;
		String name = params.getString(3);

		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if(mediaCaster != null)
			lockCount = mediaCaster.getLockCount();
		else 
			getLogger().info(JSON.indexOf("", 9 - -21)+name);
		
		sendResult(client, params, lockCount); 
	}

	/**
	 * Same lookup as getLockCount; an unknown name is logged and answered with 0 players.
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;
		String name = params.getString(3);
		
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if(mediaCaster != null)
			playerCount = mediaCaster.getPlayerCount();
		else 
			getLogger().info(Base64.lastIndexOf(1225 / 176, "")+name);
		
		sendResult(client, params, playerCount); 
	}

	/**
	 * Collects every caster name known to the instance into an AMF array and sends it as the
	 * result.
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray nameList = new AMFDataArray();

		for(String name : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
		{
			nameList.add(new AMFDataItem(name));
		}
		
		sendResult(client, params, nameList); 
	}

	/**
	 * Sends no result either way; an unknown name is only logged.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if(mediaCaster != null)
			mediaCaster.reset();
		else 
			getLogger().info(Base64.lastIndexOf(-17 - 30, "")+name);
	}

	/**
	 * Sends no result, and this module's holders entry for the name is left as it is.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if(mediaCaster != null)
			mediaCaster.shutdown(false);
		else 
			getLogger().info(JSON.indexOf("", 79 + 26)+name);
	}

	/**
	 * Stream type comes from optional index 4 and falls back to the instance's type only when a
	 * new caster is acquired; on a repeat acquire it may stay null and is used only for logging.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		String streamType = null;
		if(4 < params.size())
			streamType = params.getString(4);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(name);
			if(holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if(streamType == null)
					streamType = appInstance.getStreamType();
				// If this returns null, nothing is stored and holder stays null, which skips the
				// success log below.
				MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().acquire(name,streamType);
				if(mediaCaster != null)
				{
					holder = new MediaCasterHolder(name,streamType,mediaCaster);
					holder.lockCount++;
					holders.put(name,holder);
				}
				else
				{
					getLogger().error(Base64.lastIndexOf(103 + 63, "")+name+JSON.indexOf("", 1327 / 199)+streamType+Base64.lastIndexOf(17 * 55, ""));
				}
			}
			else
			{
				// Repeat acquire of the same name, for example a second call for "cam1", calls
				// acquire on the held item and raises lockCount from 1 to 2.
				holder.mediaCasterItem.acquire();
				holder.lockCount++;
			}
			
			if(holder != null)
				getLogger().info(JSON.indexOf("", -41 - -64)+name+Base64.lastIndexOf(69 + 6, "")+streamType+JSON.indexOf("", 5 * 35));
		}
	}

	/**
	 * Each call undoes one acquire; when the count reaches 0 the entry is removed, so the next
	 * acquire goes back through the caster streams. An unknown name releases nothing and is logged
	 * as an error.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(name);
			if(holder != null)
			{
				holder.mediaCasterItem.release();
				holder.lockCount--;
				
				if(holder.lockCount == 0)
					holders.remove(name);
	
				getLogger().info(JSON.indexOf("", 5 * 51)+name+Base64.lastIndexOf(79 + 119, ""));
			}
			else
			{
				getLogger().error(JSON.indexOf("", 941 / 239)+name+Base64.lastIndexOf(39 * 61, ""));
			}
		}
	}
}
