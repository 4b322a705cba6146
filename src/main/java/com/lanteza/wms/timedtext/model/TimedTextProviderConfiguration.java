/*
 * Holds five separate name-keyed registries of timed text definitions: VOD providers, live
 * providers, timed text types, output types and live ingest types. Four of the registries share
 * one access pattern, and the live ingest one has every part except the containment check. That
 * pattern is a getter that hands out the backing map itself, so callers can fill or change it. It
 * also has a names getter that copies the current keys into a new list, a lookup that yields null
 * for an unknown name, and a containment check. The maps are plain HashMaps, and no
 * synchronization is done here.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimedTextProviderConfiguration
{
	/**
	 * Each map holds one value per key, so registering a second definition under an existing name
	 * replaces the earlier one.
	 */
	private Map<String, VODTimedTextProviderItem> vodProviderDefs = new HashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveProviderDefs = new HashMap<String, LiveTimedTextProviderItem>();
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> outputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();
	private Map<String, TimedTextLiveIngestTypeItem> liveIngestTypeDefs = new HashMap<String, TimedTextLiveIngestTypeItem>();

	/**
	 * Returns the backing map, not a copy, so entries put through it are seen at once by every
	 * other accessor of this registry.
	 */
	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	public List<String> getTimedTextTypeNames()
	{
		// A snapshot: keys added to the map later do not appear in this list, and its order
		// follows HashMap iteration, which is unspecified.
		List<String> names = new ArrayList<String>(timedTextTypeDefs.keySet());
		return names;
	}

	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}

	/**
	 * Unlike getTimedTextTypeDef, this tells a missing key apart from a key mapped to null.
	 */
	public boolean containsTimedTextTypeDef(String providerName)
	{
		return timedTextTypeDefs.containsKey(providerName);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return outputTypeDefs;
	}

	public List<String> getTimedTextOutputTypeNames()
	{
		List<String> names = new ArrayList<String>(outputTypeDefs.keySet());
		return names;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return outputTypeDefs.get(name);
	}

	public boolean containsTimedTextOutputTypeDef(String providerName)
	{
		return outputTypeDefs.containsKey(providerName);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodProviderDefs;
	}

	public List<String> getVODTimedTextProviderNames()
	{
		List<String> names = new ArrayList<String>(vodProviderDefs.keySet());
		return names;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String providerName)
	{
		return vodProviderDefs.get(providerName);
	}

	public boolean containsVODTimedTextProviderDef(String providerName)
	{
		return vodProviderDefs.containsKey(providerName);
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveProviderDefs;
	}

	public List<String> getLiveTimedTextProviderNames()
	{
		List<String> names = new ArrayList<String>(liveProviderDefs.keySet());
		return names;
	}

	public LiveTimedTextProviderItem getLiveTimedTextProviderDef(String providerName)
	{
		return liveProviderDefs.get(providerName);
	}

	public boolean containsLiveTimedTextProviderDef(String providerName)
	{
		return liveProviderDefs.containsKey(providerName);
	}

	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return liveIngestTypeDefs;
	}

	public List<String> getTimedTextLiveIngestTypeNames()
	{
		List<String> names = new ArrayList<String>(liveIngestTypeDefs.keySet());
		return names;
	}

	/**
	 * Returns null for an unknown name; this registry has no containment method, so a null value
	 * and an absent key look the same here.
	 */
	public TimedTextLiveIngestTypeItem getTimedTextLiveIngestTypeDef(String name)
	{
		return liveIngestTypeDefs.get(name);
	}

}
