/*
 * Holds AMF captions in a map sorted by timecode; adding and reading are synchronized on the data
 * set.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextAMFDataSet
{
	private SortedMap<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();

	public TimedTextAMFDataSet()
	{
	}

	// A list of TimedTextAMF captions
	@SuppressWarnings("rawtypes")
	public TimedTextAMFDataSet(List timedTextAMFEntries)
	{
		if (timedTextAMFEntries != null)
		{
			// Every element must be a TimedTextAMF or the cast throws; a null list gives an empty
			// set.
			for (Object entry : timedTextAMFEntries)
				add((TimedTextAMF)entry);
		}
	}

	public synchronized void add(TimedTextAMF entry)
	{
		// Keyed by start time, so a later caption with the same start replaces the earlier one.
		captions.put(entry.getStartTime(), entry);
	}

	public synchronized void put(long timecode, TimedTextAMF entry)
	{
		captions.put(timecode, entry);
	}

	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		// Returns the map itself, not a copy.
		return captions;
	}

	public synchronized boolean isEmpty()
	{
		return captions.isEmpty();
	}

	@Override
	public String toString()
	{
		return "{TimedTextAMFDataSet: " + captions + "}";
	}
}
