/*
 * Indexes CEA-608 entries by start time in ascending order. Null entries are skipped, and an entry
 * with a repeated start time replaces the earlier one.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set
{
	private SortedMap<Long, TimedTextCEA608> captions = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set(List<TimedTextCEA608> entries)
	{
		if (entries != null)
			for (TimedTextCEA608 entry : entries)
				if (entry != null)
					captions.put(entry.getStartTime(), entry);
	}

	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		// Returns the map itself, so callers see its contents and can change them.
		return captions;
	}
}
