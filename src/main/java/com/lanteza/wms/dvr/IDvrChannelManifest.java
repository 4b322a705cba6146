/*
 * Declares read access to one channel of a DVR manifest, that is, the entries of a single type.
 * Entries can be reached by index, by time key or by time range. They come as recorded or live
 * lists, with optional caps on how many are returned, plus counts, durations and the first and
 * last entries. Index arguments are ints and time arguments are longs, so overloads such as
 * getRecordedEntries(long) and getRecordedEntriesInRange(int, int) take different kinds of bounds.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public boolean isEmpty();
	public int getType();
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public List<DvrManifestEntry> getRecordedEntries(long fromTimecode);
	public List<DvrManifestEntry> getRecordedEntries(long fromTimecode, long toTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long fromTimecode, int maxSegments);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long timecode);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex);
	public int getNumberLiveEntries(long fromTimecode);
	public int getNumberLiveEntries(long fromTimecode, long toTimeCode);
	public int getNumberRecordedEntries(long fromTimecode);
	public int getNumberRecordedEntries(long fromTimecode, long toTimeCode);
	public List<DvrManifestEntry> getLiveEntries(long fromTimecode);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long fromTimecode, int maxSegments);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean inclusive);
	public long expandStartTime(long startTime);
	public long expandEndTime(long time);
}
