package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.application.WMSProperties;

// The captions of one language, by start time
public class TimedTextLanguageRendition
{
	protected String languageId = null;
	protected TreeMap<Long, TimedTextEntry> entries = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();

	public TimedTextLanguageRendition(String languageId)
	{
		this.languageId = languageId;
	}

	public String getLanguageId()
	{
		return languageId;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	// An entry with the start time of one already held replaces it
	public synchronized void addTimedText(TimedTextEntry entry)
	{
		if (entry != null)
			entries.put(entry.getStartTime(), entry);
	}

	public synchronized void addTimedText(List<? extends TimedTextEntry> entries)
	{
		if (entries != null)
			for (TimedTextEntry entry : entries)
				addTimedText(entry);
	}

	public synchronized TimedTextEntry removeTimedText(long startTime)
	{
		return entries.remove(startTime);
	}

	public synchronized int getNumberCaptions()
	{
		return entries.size();
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(entries.values());
	}

	// The entries shown at some time from start to end; an entry that ends before it starts counts as shown at its start
	public synchronized List<TimedTextEntry> getTimedText(long start, long end)
	{
		List<TimedTextEntry> ret = new ArrayList<TimedTextEntry>();
		for (Map.Entry<Long, TimedTextEntry> item : entries.headMap(end, true).entrySet())
		{
			TimedTextEntry entry = item.getValue();
			if (Math.max(entry.getEndTime(), entry.getStartTime()) >= start)
				ret.add(entry);
		}
		return ret;
	}

	// The entry shown at timecode, or null
	public synchronized TimedTextEntry getTimedText(long timecode)
	{
		Map.Entry<Long, TimedTextEntry> item = entries.floorEntry(timecode);
		if (item == null)
			return null;
		TimedTextEntry entry = item.getValue();
		return Math.max(entry.getEndTime(), entry.getStartTime()) >= timecode ? entry : null;
	}

	public synchronized TimedTextEntry getLastTimedText()
	{
		return entries.isEmpty() ? null : entries.lastEntry().getValue();
	}

	@Override
	public String toString()
	{
		return "{TimedTextLanguageRendition: " + languageId + " captions:" + getNumberCaptions() + "}";
	}
}
