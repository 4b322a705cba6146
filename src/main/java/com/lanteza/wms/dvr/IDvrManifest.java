/*
 * Declares the manifest of a DVR stream store, grouped into one channel per entry type. It covers
 * setup, refresh and import, adding entries, purging them by ranges, and binary serialization.
 * Per-type queries take the type code as their first argument. It also provides next-index
 * counters for chunks, codecs, metadata and time maps.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR stream store: one channel of entries a type (0 onMetaData, 8 audio, 9 video, 18 data, 998 time map, 999 codec).
 */
public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest manifest, boolean refresh);

	public void addToManifest(List<DvrManifestEntry> entries);
	/**
	 * Purging takes two calls: getEntriesToPurge builds a range group for a time, and purgeEntries
	 * takes such a group and returns a list of entries. DvrRepeaterItemsHolder.getLowestAVIndex
	 * reads the audio and video ranges of such a group.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long time);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	public byte[] serialize(boolean noEntries);
	public void deserialize(byte[] data);

	public DvrChannelManifest getManifestChannel(int type);
	/**
	 * DvrTimeScaleUtils converts packet-time or UTC-time playlist bounds to DVR time through this
	 * map.
	 */
	public IDvrTimeMap getTimeMap();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public long getDvrTime(int type);

	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long time);
	public long expandEndTime(int type, long time);

	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime, long toTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long fromTime, int maxEntries);
	public int getNumberRecordedEntries(int type, long fromTime, long toTime);
	public List<DvrManifestEntry> getLiveEntries(int type, long fromTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long fromTime, int maxEntries);
	public int getNumberLiveEntries(int type, long fromTime);
}
