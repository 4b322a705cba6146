/*
 * Keeps an in-memory catalogue of DVR manifest entries for one channel type, filed twice: by
 * segment index and by start timecode, with putEntry and removeEntry changing both maps together
 * under the object lock. Recorded queries see every stored entry. Live queries start at minIndex
 * or minStartTime, which purge moves forward, and when supportsPlaylistShorter is on they also
 * hide the newest shorterTrimCount entries. Query methods copy results into new collections, log
 * any exception, and return an empty or partial result instead of throwing. The settings, the
 * live-window start and the entries can be written to a byte stream and read back with
 * deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;

	// debug
	protected final static boolean debugManifest = false;

	/**
	 * How many indexes purge keeps behind minIndex before older entries become removable; see the
	 * worked example in purge.
	 */
	private int liveWindowSize = 10;
	/**
	 * How many of the newest entries live queries hide, applied only while supportsPlaylistShorter
	 * is true.
	 */
	private int shorterTrimCount = 2;
	/**
	 * Stop timecode of the most recently added entry; removals do not recompute it.
	 */
	protected long dvrTime = 0;
	/**
	 * Channel type copied into every DvrManifestEntryRange built here and written into the
	 * serialized header.
	 */
	protected int type;
	protected boolean supportsPlaylistShorter = false;

	// start time of first eligible segment in live window
	private long minStartTime = 0;
	/**
	 * First index of the live window, set by purge to the first stored index above the purged one;
	 * getFirstIndex never reports less than this.
	 */
	private int minIndex = 0;

	// used for logging
	protected String contextStr = "";

	/**
	 * Keyed by start timecode, so an entry with the same start as an existing one replaces it here
	 * while both remain in indexMap.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Keyed by segment index; getIndexMap exposes it read-only.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * Stores the window settings as given; the trim count only affects queries when
	 * supportsPlaylistShorter is true, because every trimming path checks that flag.
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int liveWindowSize, int shorterTrimCount)
	{
		this.type = type;
		this.liveWindowSize = liveWindowSize;
		this.shorterTrimCount = shorterTrimCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!this.supportsPlaylistShorter)
			shorterTrimCount = 0;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * Re-adding an index replaces the old entry in indexMap, but the old timecode key stays in
	 * entriesByTime if the start differs.
	 */
	public void addToManifest(DvrManifestEntry e)
	{
		long startTimecode = e.getStartTimecode();
		putEntry(e.getIndex(), startTimecode, e);
	}

	/**
	 * Both maps and dvrTime change in one locked step so readers never see an entry in one map and
	 * not the other; dvrTime follows the last added entry even if it starts earlier than others.
	 */
	private final void putEntry(Integer key, Long startTimecode, DvrManifestEntry e)
	{
		synchronized(this)
		{
			indexMap.put(key, e);
			entriesByTime.put(startTimecode, e);
			dvrTime = e.getStopTimecode();
		}
	}

	/**
	 * Moves the live window past the given index and removes entries that have fallen more than
	 * liveWindowSize indexes behind it, returning the removed entries in index order.
	 */
	public synchronized List<DvrManifestEntry> purge(int index)
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange purgeRange = new DvrManifestEntryRange(type);

		try
		{
			// firstKey throws on an empty map; the catch below logs it and an empty list is
			// returned.
			int clearStart = indexMap.firstKey();
			int clearBefore = index + 1;

			Integer nextEntry = TreeMapUtils.ceilingKey(indexMap, clearBefore);
			// With no stored index above the given one, neither the window nor the maps change.
			if(nextEntry == null)
				return resp;
			// minIndex and minStartTime advance before the removal check, so the live window moves
			// even when nothing is old enough to remove.
			this.minIndex = nextEntry;

			DvrManifestEntry entry = indexMap.get(minIndex);
			if(entry == null)
				return resp;
			minStartTime = entry.dvrStart;

			// window size is max entries to keep (purge down to max)
			int clearEnd = Math.min(minIndex - liveWindowSize, index);

			// Example: keys 5..30, index 20, window 10: clearStart 5, minIndex 21, clearEnd =
			// min(21 - 10, 20) = 11, so entries 5 through 11 are removed. With keys 15..30
			// instead, clearEnd 11 is below clearStart 15 and nothing is removed.
			if(clearEnd < clearStart || clearEnd < 0)
			{
				return resp;
			}

			purgeRange = new DvrManifestEntryRange(type, clearStart, clearEnd);

			resp = remove(purgeRange);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 797 / 161), JSON.indexOf("", 732 / 149), contextStr, type, index, ex.getMessage()), ex);
		}
		return resp;
	}

	/**
	 * Removes every stored entry whose index lies between the range's start and end, both
	 * inclusive; a null or empty range removes nothing.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();

		try
		{
			if(range == null || range.isEmpty())
				return resp;

			synchronized(this)
			{
				// The loop walks a copied map, so removing from indexMap inside it does not
				// disturb the iteration.
				for(DvrManifestEntry e : getRecordedIndexRange(range.getStartIndex(), range.getEndIndex()).values())
				{
					resp.add(e);
					removeEntry(e);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(13 - 25, ""), JSON.indexOf("", -42 - -63), contextStr, ex.getMessage()), ex);
		}
		return resp;
	}

	/**
	 * Removes by the entry's own index and start timecode; whatever entry is currently filed under
	 * that timecode is dropped from the time map.
	 */
	private final void removeEntry(DvrManifestEntry e)
	{
		try
		{
			if(e == null)
				return;

			synchronized(this)
			{
				int key = e.getIndex();
				long startTimecode = e.getStartTimecode();
				indexMap.remove(key);
				entriesByTime.remove(startTimecode);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 50 - -25), JSON.indexOf("", 43 * 25), contextStr, e, ex.getMessage()), ex);
		}
	}

	@Override
	public boolean isEmpty()
	{
		// Only the time map is checked; indexMap can still hold entries whose timecode key was
		// replaced.
		return entriesByTime.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	@Override
	public int getType()
	{
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	@Override
	public int getLastRecordedIndex()
	{
		// An empty manifest reports 0, the same value as a stored index 0.
		if(indexMap.isEmpty())
			return 0;

		return indexMap.lastKey();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.addAll(getRecordedIndexMap().values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(35 - -20, ""), Base64.lastIndexOf(-118 + 121, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.addAll(getRecordedIndexRange(startIndex, endIndex).values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(806 / 175, ""), JSON.indexOf("", 13 * 11), contextStr, type, startIndex, endIndex, ex.getMessage()), ex);
			}
		}
		return resp;
	}
	
	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey)
	{
		DvrManifestEntry resp = null;
		synchronized(this)
		{
			resp = entriesByTime.get(timeKey);
		}
		return resp;
	}

	/**
	 * Returns the entry starting exactly at time, otherwise the one with the latest start before
	 * it. With starts 0, 6000 and 12000, time 8000 gives the 6000 entry. When nothing starts
	 * earlier, lastKey throws and the empty catch leaves null.
	 */
	private final DvrManifestEntry getEntryAtOrBefore(long time)
	{
		DvrManifestEntry resp = null;
		Long nearestKey = null;
		synchronized(this)
		{
			try
			{
				resp = entriesByTime.get(time);
				if(resp == null)
				{
					nearestKey = entriesByTime.headMap(time).lastKey();
					resp = entriesByTime.get(nearestKey);
				}
			}
			catch(Exception e)
			{}
		}
		return resp;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry resp = null;
		synchronized(this)
		{
			try
			{
				resp = indexMap.get(index);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-12 - -58, ""), JSON.indexOf("", 386 / 78), contextStr, type, index, e.getMessage()), e);
			}
		}
		return resp;
	}

	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive)
	{
		DvrManifestEntry resp = null;
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> timeMap = getRecordedTimeMapHead(time, inclusive);
				if(!timeMap.isEmpty())
					resp = timeMap.get(timeMap.lastKey());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 62 + 32), JSON.indexOf("", 49 * 17), contextStr, type, time, e.getMessage()), e);
			}
		}
		return resp;
	}

	/**
	 * Gets entries starting at the given time
	 * 
	 * @param fromTimecode start time
	 * @return list of entries starting at the given time
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long fromTimecode)
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.addAll(getRecordedTimeMapTail(fromTimecode, true).values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 11 * 63), JSON.indexOf("", 944 / 167), contextStr, type, fromTimecode, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * Get entries in the given time range 
	 * 
	 * @param fromTimecode start time
	 * @param toTimecode end time
	 * 
	 * @return list of entries in the given time range (end exclusive)
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long fromTimecode, long toTimecode)
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.addAll(getRecordedTimeSubMap(fromTimecode, true, toTimecode, false).values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1289 / 239, ""), Base64.lastIndexOf(1 - 60, ""), contextStr, type, fromTimecode, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * TreeMap.subMap is from-inclusive and to-exclusive, so the flags are applied afterwards by
	 * removing the from key or adding the to key.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long fromTimecode, boolean inclusiveFrom, long toTimeCode, boolean inclusiveTo)
	{
		SortedMap<Long, DvrManifestEntry> resp = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// subMap throws IllegalArgumentException when from exceeds to, so that case
				// returns an empty map first; equal bounds with inclusiveTo return only that one
				// entry.
				if(fromTimecode > toTimeCode)
					return resp;
				
				resp.putAll(entriesByTime.subMap(fromTimecode, toTimeCode));
				if(!inclusiveFrom && resp.containsKey(fromTimecode))
					resp.remove(fromTimecode);
				
				if(inclusiveTo)
				{
					DvrManifestEntry toEntry = entriesByTime.get(toTimeCode);
					if(toEntry != null)
						resp.put(toTimeCode, toEntry);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 2 - 56), JSON.indexOf("", 158 / 40), contextStr, type, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long fromTimecode, int maxSegments)
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> segmentsInRange = getRecordedEntries(fromTimecode);
				int length = Math.min(segmentsInRange.size(), maxSegments);
				resp = segmentsInRange.subList(0, length);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", -8 - 21), Base64.lastIndexOf(7 * 21, ""), contextStr, type, fromTimecode, maxSegments, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	@Override
	public long getRecordedDuration()
	{
		long resp = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry first = getFirstEntry();
				DvrManifestEntry last = getLastRecordedEntry();
				if(first != null && last != null)
					resp = last.getStopTimecode() - first.getStartTimecode();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 76 + 33), JSON.indexOf("", 605 / 173), contextStr, type, ex.getMessage()), ex);
			}
			return resp;
		}
	}

	@Override
	public long getLiveDuration()
	{
		long resp = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry first = getFirstEntry();
				DvrManifestEntry last = getLastLiveEntry();
				if(first != null && last != null)
					resp = last.getStopTimecode() - first.getStartTimecode();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 21 * 21), JSON.indexOf("", 35 * 15), contextStr, type, ex.getMessage()), ex);
			}
			return resp;
		}
	}

	@Override
	public long getClosestStartTime(long timecode)
	{
		long resp = timecode;
		synchronized(this)
		{
			try
			{
				if(entriesByTime.isEmpty())
					return timecode;
				long closestAfter = entriesByTime.lastKey();
				try
				{
					// tailMap includes an exact match; past the last start, firstKey throws and
					// the last key is kept as the fallback.
					closestAfter = entriesByTime.tailMap(timecode).firstKey();
				}
				catch(Exception ex)
				{}
				long closestBefore = entriesByTime.firstKey();
				try
				{
					// Before the first start, headMap is empty and the first key is kept as the
					// fallback.
					closestBefore = entriesByTime.headMap(timecode).lastKey();
				}
				catch(Exception ex)
				{}

				long after = Math.abs(timecode - closestAfter);
				long before = Math.abs(timecode - closestBefore);
				if(after == 0 || after <= before)
				{
					resp = closestAfter;
				}
				else
				{
					resp = closestBefore;
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 396 / 88), JSON.indexOf("", 32 - -8), contextStr, type, timecode, ex.getMessage()), ex);
			}
			return resp;
		}
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.addAll(getLiveIndexMap().values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 103 - 6), JSON.indexOf("", -17 - -6), contextStr, type, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.addAll(getLiveIndexMapFrom(startIndex).values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 39 + 22), Base64.lastIndexOf(-21 - 3, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * Get number entries from fromTimecode on (inclusive)
	 */
	@Override
	public int getNumberLiveEntries(long fromTimecode)
	{
		synchronized(this)
		{
				return getLiveTimeMapTail(fromTimecode, true).size();
		}
	}

	/**
	 * Get number entries between from and to
	 */
	@Override
	public int getNumberLiveEntries(long fromTimecode, long toTimeCode)
	{
		synchronized(this)
		{
			return getLiveTimeRange(fromTimecode, true, toTimeCode, false).size();
		}
	}

	/**
	 * Get number entries from fromTimecode on (inclusive)
	 */
	@Override
	public int getNumberRecordedEntries(long fromTimecode)
	{
		synchronized(this)
		{
			return getRecordedTimeMapTail(fromTimecode, true).size();
		}
	}

	/**
	 * Get number entries between from and to
	 */
	@Override
	public int getNumberRecordedEntries(long fromTimecode, long toTimeCode)
	{
		synchronized(this)
		{
			return getRecordedTimeSubMap(fromTimecode, true, toTimeCode, false).size();
		}
	}

	/**
	 * Gets entries starting at the given time
	 * 
	 * @param fromTimecode start time
	 * 
	 * @return list of entries starting at the given time
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries(long fromTimecode)
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.addAll(getLiveTimeMapTail(fromTimecode, true).values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 61 * 19), JSON.indexOf("", 23 + 85), contextStr, type, fromTimecode, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long fromTimecode, int maxSegments)
	{
		List<DvrManifestEntry> resp = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> segmentsInRange = getLiveEntries(fromTimecode);
				int length = Math.min(segmentsInRange.size(), maxSegments);
				resp = segmentsInRange.subList(0, length);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(76 - 62, ""), JSON.indexOf("", 471 / 136), contextStr, type, fromTimecode, maxSegments, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	@Override
	public int getFirstIndex()
	{
		return Math.max(minIndex, indexMap.firstKey());
	}

	@Override
	public DvrManifestEntry getFirstEntry()
	{
		synchronized(this)
		{
			if(indexMap.isEmpty())
				return null;

			// May be null when minIndex names an index that is not stored.
			return indexMap.get(getFirstIndex());
		}
	}

	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized(this)
		{
			if(indexMap.isEmpty())
				return null;
			int last = indexMap.lastKey();
			if(supportsPlaylistShorter)
				last -= shorterTrimCount;
			return indexMap.get(last);
		}
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this)
		{
			if(indexMap.isEmpty())
				return null;

			return indexMap.get(indexMap.lastKey());
		}
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time)
	{
		SortedMap<Long, DvrManifestEntry> rangeMap = getLiveTimeMapBefore(time);
		if(rangeMap.isEmpty())
		{
			return new DvrManifestEntryRange(type);
		}
		int startIndex = rangeMap.get(rangeMap.firstKey()).index;
		int endIndex = rangeMap.get(rangeMap.lastKey()).index;
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> rangeMap = getLiveTimeMapBefore(time);

		if(rangeMap.isEmpty() || (inclusive && rangeMap.size() < 2))
		{
			return new DvrManifestEntryRange(type);
		}

		// drop the latest entry
		if(inclusive)
		{
			long current = rangeMap.lastKey();
			rangeMap.remove(current);
		}

		int startIndex = rangeMap.get(rangeMap.firstKey()).index;
		int endIndex = rangeMap.get(rangeMap.lastKey()).index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/**
	 * Gets map of entries < toTimecode (<= if inclusiveTo)
	 */
	private final SortedMap<Long, DvrManifestEntry> getRecordedTimeMapHead(long toTimecode, boolean inclusiveTo)
	{
		SortedMap<Long, DvrManifestEntry> resp = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.putAll(entriesByTime.headMap(toTimecode));
				if(inclusiveTo)
				{
					DvrManifestEntry entry = entriesByTime.get(toTimecode);
					if(entry != null)
						resp.put(toTimecode, entry);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(48 - 43, ""), JSON.indexOf("", 79 + 43), contextStr, type, toTimecode, inclusiveTo, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * Gets map of entries >= fromTimecode (> if not inclusiveFrom)
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long fromTimecode, boolean inclusiveFrom)
	{
		SortedMap<Long, DvrManifestEntry> resp = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.putAll(entriesByTime.tailMap(fromTimecode));
				if(!inclusiveFrom && resp.containsKey(fromTimecode))
					resp.remove(fromTimecode);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 41 * 63), JSON.indexOf("", 59 + 18), contextStr, type, fromTimecode, inclusiveFrom, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * Returns entries with indexes from startIndex to endIndex, both inclusive. subMap excludes
	 * its end key, so endIndex is added separately; 5..11 yields 5 to 10 from subMap plus 11.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getRecordedIndexRange(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> resp = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if(startIndex > endIndex)
					return resp;

				resp.putAll(indexMap.subMap(startIndex, endIndex));

				DvrManifestEntry lastEntry = indexMap.get(endIndex);
				if(lastEntry != null)
					resp.put(endIndex, lastEntry);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 751 / 162), Base64.lastIndexOf(1640 / 242, ""), contextStr, type, startIndex, endIndex, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> resp = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// tailMap(0) leaves out any negative indexes.
				resp.putAll(indexMap.tailMap(0));
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-26 - 19, ""), JSON.indexOf("", 191 / 37), contextStr, type, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * @param toTimecode the time which guides which entries will be returned
	 * 
	 * @return sub-section of entries before given time
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long toTimecode)
	{
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> rangeMap = getLiveTimeMapUpTo(toTimecode, false);
			try
			{
				if(!rangeMap.isEmpty())
				{
					long lastTime = rangeMap.lastKey();
					if(rangeMap.get(lastTime).getStopTimecode() >= toTimecode)
						rangeMap.remove(lastTime);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(33 * 9, ""), Base64.lastIndexOf(37 * 5, ""), contextStr, type, toTimecode, e.getMessage()), e);
			}
			return rangeMap;
		}
	}

	/**
	 * Raises the lower bound to minStartTime so entries before the live window never appear, then
	 * applies the shorter-playlist trim.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long fromTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> resp = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// set min requested start time for live
				long fromTime = Math.max(minStartTime, fromTimecode);

				resp.putAll(entriesByTime.tailMap(fromTime));
				if(!inclusive && resp.containsKey(fromTime))
					resp.remove(fromTime);

				if(supportsPlaylistShorter)
					trimLiveEntries(resp);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(61 * 55, ""), Base64.lastIndexOf(803 / 137, ""), contextStr, type, fromTimecode, inclusive, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * Covers start times from minStartTime inclusive to toTimecode, which is exclusive unless
	 * inclusive is set; empty before trimming when minStartTime is past toTimecode.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapUpTo(long toTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> resp = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if(!(minStartTime > toTimecode))
				{
					resp.putAll(entriesByTime.subMap(minStartTime, toTimecode));
					if(inclusive)
					{
						DvrManifestEntry toEntry = entriesByTime.get(toTimecode);
						if(toEntry != null)
							resp.put(toTimecode, toEntry);
					}
				}
				if(supportsPlaylistShorter)
					trimLiveEntries(resp);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(53 * 23, ""), Base64.lastIndexOf(1028 / 147, ""), contextStr, type, toTimecode, inclusive, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * Live time range between the two bounds, with the lower bound raised to minStartTime and the
	 * shorter-playlist trim applied at the end.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long fromTimecode, boolean fromInclusive, long toTimecode, boolean toInclusive)
	{
		SortedMap<Long, DvrManifestEntry> resp = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// set min requested start time for live
				long fromTime = Math.max(minStartTime, fromTimecode);

				if(!(fromTime > toTimecode))
				{
					resp.putAll(entriesByTime.subMap(fromTime, toTimecode));

					if(!fromInclusive && resp.containsKey(fromTimecode))
						resp.remove(fromTimecode);

					if(toInclusive)
					{
						DvrManifestEntry toEntry = entriesByTime.get(toTimecode);
						if(toEntry != null)
							resp.put(toTimecode, toEntry);
					}
				}

				if(supportsPlaylistShorter)
					trimLiveEntries(resp);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1195 / 242, ""), Base64.lastIndexOf(1270 / 219, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * Walks back from the newest stored index shorterTrimCount steps and removes each such entry's
	 * start time from liveMap. A missing index still uses up a step, and a map that ends before
	 * the newest entries is left unchanged, unlike getLiveIndexMapFrom, which trims its own last
	 * keys.
	 */
	private final void trimLiveEntries(SortedMap<Long, DvrManifestEntry> liveMap)
	{
		// remove last entries from live window
		if(CollectionUtils.isEmpty(indexMap))
			return;
		int index = indexMap.lastKey();
		for(int i = 0; i < shorterTrimCount && !liveMap.isEmpty(); i++)
		{
			DvrManifestEntry e = indexMap.get(index);
			if(e != null)
			{
				long startTime = e.dvrStart;
				if(liveMap.containsKey(startTime))
				{
					DvrManifestEntry entry = liveMap.remove(startTime);
				}
			}
			index--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexMapFrom(minIndex);
	}

	/**
	 * Trims the last shorterTrimCount keys of the result itself, so a start index near the end can
	 * leave nothing.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMapFrom(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> resp = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				resp.putAll(indexMap.tailMap(startIndex));
				if(supportsPlaylistShorter)
				{
					// starting from first entry, trim last n off current
					for(int i = 0; i < shorterTrimCount && !resp.isEmpty(); i++)
					{
						resp.remove(resp.lastKey());
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(22 - -33, ""), Base64.lastIndexOf(208 / 53, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return resp;
	}

	/**
	 * Writes a 26-byte header: version byte 1, type, shorterTrimCount, liveWindowSize, a flag
	 * byte, minIndex, minStartTime. Then comes an entry count and each entry as a length-prefixed
	 * byte block. On a failure the error is logged and the stream may hold a partial record.
	 */
	public void serialize(DataOutputStream out, boolean noEntries)
	{
		try
		{
			int version = 1;
			out.writeByte(version);
			out.writeInt(type);
			out.writeInt(shorterTrimCount);
			out.writeInt(liveWindowSize);
			out.writeByte(supportsPlaylistShorter ? 1 : 0);
			out.writeInt(minIndex);
			out.writeLong(minStartTime);

			if(noEntries)
			{
				// A count of zero keeps the layout readable by deserialize, which then adds no
				// entries.
				out.writeInt(0);
				return;
			}
			Collection<DvrManifestEntry> entries = getRecordedEntries();
			if(entries == null || entries.isEmpty())
			{
				out.writeInt(0);
				return;
			}
			out.writeInt(entries.size());

			for(DvrManifestEntry e : entries)
			{
				byte[] entryData = e.serialize();
				out.writeInt(entryData.length);
				out.write(entryData);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 33 + 30), e);
		}
	}

	/**
	 * Returns the same layout as the stream form; a failure yields whatever bytes were written
	 * before it.
	 */
	public byte[] serialize(boolean noEntries)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		serialize(out, noEntries);
		return bos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer b = ByteBuffer.wrap(data);
		deserialize(b);
	}

	/**
	 * Reads the layout written by serialize, starting at the buffer's current position.
	 */
	public void deserialize(ByteBuffer b)
	{
		try
		{
			byte version = b.get();
			int domain = b.getInt();
			int shorterTrimCount = b.getInt();
			int liveWindowSize = b.getInt();
			byte supportsPlaylistShorter = b.get();
			int minIndex = b.getInt();
			long minStartTime = b.getLong();

			int entryCount = b.getInt();

			for(int i = 0; i < entryCount; i++)
			{
				int len = b.getInt();
				// Zero-length blocks are skipped.
				if(len > 0)
				{
					byte[] entryData = new byte[len];
					b.get(entryData, 0, len);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryData);
					// Entries are added to the current contents, which are not cleared first, and
					// dvrTime ends at the last entry read.
					addToManifest(entry);
				}
			}

			// Settings are applied only after every entry is read, so a truncated buffer leaves
			// the entries read so far added and the old settings in place.
			this.type = domain;
			this.minIndex = minIndex;
			this.minStartTime = minStartTime;
			this.supportsPlaylistShorter = (supportsPlaylistShorter != 0);
			this.shorterTrimCount = shorterTrimCount;
			this.liveWindowSize = liveWindowSize;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(639 / 110, "") + b.capacity() + "" + b.position() + Base64.lastIndexOf(9 * 9, ""), e);
		}
	}

	@Override
	public long expandStartTime(long startTime)
	{
		long resp = startTime;
		synchronized(this)
		{
			DvrManifestEntry entry = getEntryAtOrBefore(startTime);
			if(entry != null)
				resp = entry.getStartTimecode();
		}
		return resp;
	}

	@Override
	public long expandEndTime(long time)
	{
		long resp = time;
		synchronized(this)
		{
			DvrManifestEntry entry = getEntryAtOrBefore(time);
			if(entry != null)
				resp = entry.getStopTimecode();
		}
		return resp;
	}

}
