/*
 * Groups one timed text representation: its styles, regions and language renditions keyed by id,
 * plus properties and a name-to-index map of source data tracks. Access to the three keyed maps
 * goes through one lock object exposed by getLock. Every add ignores an empty key or a null value,
 * and every remove ignores an empty key. The data-track map is guarded differently, by
 * synchronized methods on the object itself rather than by lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	private static final Class<TimedTextRepresentation> logClass = TimedTextRepresentation.class;
	
	protected String name = null;
	protected String sourceType = null;
	protected String timedTextType = null;
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	/**
	 * Keeps insertion order, so getLanguageKeys lists languages in the order they were first
	 * added; putting an existing language again keeps its original position.
	 */
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
	protected WMSProperties properties = new WMSProperties();

// quick access for data tracks to store by the name
	private HashMap<String, Integer> sourceDataTracksInfo = new HashMap<String, Integer>();
	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		WMSProperties outProperties = null;
		synchronized (lock)
		{
			outProperties = properties;
		}
		return outProperties;
	}

	public String getName()
	{
		String outName = null;
		synchronized (lock)
		{
			outName = name;
		}
		return outName;
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public TimedTextLanguageRendition getLanguageRendition(String language)
	{
		TimedTextLanguageRendition ltr = null;
		synchronized (lock)
		{
			// An empty map and an unknown language both give null, so callers cannot tell the two
			// apart.
			if(renditions == null || renditions.isEmpty())
				return null;
			ltr = renditions.get(language);		
		}
		return ltr;
	}
	
	public void addLanguageRendition(String language, TimedTextLanguageRendition rendition){
		synchronized (lock)
		{
			if (StringUtils.isEmpty(language))
				return;
			if (rendition == null)
				return;
			// A second rendition for the same language replaces the first.
			renditions.put(language, rendition);
		}
	}
	
	public void removeLanguageRendition(String language){
		synchronized (lock)
		{
			if (StringUtils.isEmpty(language))
				return;
			renditions.remove(language);
		}		
	}

	public List<String> getLanguageKeys()
	{
		List<String> languageRenditions = new ArrayList<String>();
		synchronized (lock)
		{
			// Copied while holding the lock, so callers can iterate the result while other threads
			// add or remove renditions.
			languageRenditions.addAll(renditions.keySet());
		}
		return languageRenditions;
	}
	
	public void clearLanguageRenditions(){
		synchronized (lock)
		{
			renditions.clear();
		}	
	}
	
	public TimedTextStyle getStyle(String styleId)
	{
		TimedTextStyle style = null;
		synchronized (lock)
		{
			if(styles == null || styles.isEmpty())
				return null;
			// Styles and regions use HashMaps, so their key lists come back in unspecified order.
			style = styles.get(styleId);		
		}
		return style;
	}

	public void addStyle(String styleId, TimedTextStyle style){
		synchronized (lock)
		{
			if (StringUtils.isEmpty(styleId))
				return;
			if (style == null)
				return;
			styles.put(styleId, style);
		}
	}
	
	public void removeStyle(String styleId){
		synchronized (lock)
		{
			if (StringUtils.isEmpty(styleId))
				return;
			styles.remove(styleId);
		}		
	}
	
	public List<String> getStyleKeys()
	{
		List<String> languageRenditions = new ArrayList<String>();
		synchronized (lock)
		{
			languageRenditions.addAll(styles.keySet());
		}
		return languageRenditions;
	}
	
	public void clearStyles(){
		synchronized (lock)
		{
			styles.clear();
		}	
	}

	public TimedTextRegion getRegion(String regionId)
	{
		TimedTextRegion region = null;
		synchronized (lock)
		{
			if(regions == null || regions.isEmpty())
				return null;
			region = regions.get(regionId);		
		}
		return region;
	}
	
	public void addRegion(String regionId, TimedTextRegion region){
		synchronized (lock)
		{
			if (StringUtils.isEmpty(regionId))
				return;
			if (region == null)
				return;
			regions.put(regionId, region);
		}
	}
	
	public void removeRegion(String regionId){
		synchronized (lock)
		{
			if (StringUtils.isEmpty(regionId))
				return;
			regions.remove(regionId);
		}		
	}

	public List<String> getRegionKeys()
	{
		List<String> languageRenditions = new ArrayList<String>();
		synchronized (lock)
		{
			languageRenditions.addAll(regions.keySet());
		}
		return languageRenditions;
	}
	
	public void clearRegions(){
		synchronized (lock)
		{
			regions.clear();
		}	
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}
	
	public void setSourceType(String sourceType){
		this.sourceType = sourceType;
	}
	
	public String getSourceType(){
		return sourceType;
	}

	/**
	 * Returns the live map; changes made through it bypass the synchronized methods below.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{
		return sourceDataTracksInfo;
	}

	public synchronized void addDataTrackIndex(String dataTrackName, int index)
	{
		 sourceDataTracksInfo.put(dataTrackName, index);
	}	

	public synchronized int getDataTrackIndex(String dataTrackName)
	{
		 // Unknown names yield -1, so a track stored with index -1 looks the same as a missing
		 // one.
		 return sourceDataTracksInfo.getOrDefault(dataTrackName, -1); 
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.lastIndexOf(-2 - -5, ""), JSON.indexOf("", 33 * 27), name, com.lanteza.util.StringUtils.toStringList(properties)));
		return sb.toString();
	}

}
