/*
 * Holds a DVR manifest in memory as one channel for each entry type in CHANNEL_TYPES, and keeps
 * counters for the next chunk, codec, metadata and time map index. Entries from addToManifest or
 * importManifest are filed into the channel of their type, and the matching counter is raised.
 * When a persister is set, new entries and manifest refreshes are also written out through it.
 * serialize and deserialize turn the whole channel map into a length-prefixed byte layout and
 * back; deserialize rebuilds the counters and puts the earlier state back if decoding fails.
 * Lookups go to the channel of the type asked for and fall back to a default when that channel is
 * absent.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A manifest kept in memory as one DvrChannelManifest a type (a DvrTimeMap for the time map); with a persister,
 * added entries and state refreshes are written out as well.
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * The entry types that get a channel, as the lookups below use them: 0 onMetaData, 8 audio, 9
	 * video, 18 data, 998 time map and 999 codec; addEntries logs and drops entries of any other
	 * type.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	protected IDvrStreamStore store = null;
	protected IDvrManifestPersister persister = null;
	protected boolean refreshDisabled = false;
	/**
	 * The live window handed to each non-time-map channel when createChannel builds it; changing
	 * it later leaves existing channels as they are until initialize or deserialize builds them
	 * again.
	 */
	protected int liveWindowSize = 10;

	/**
	 * A TreeMap keyed by type, so serialize, getEntriesToPurge and toString walk the channels in
	 * ascending type order.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Each counter holds one past the highest index seen for its types; types 8, 9 and 18 all
	 * share nextChunkIndex.
	 */
	private int nextChunkIndex = 0;
	private int nextCodecIndex = 0;
	private int nextMetadataIndex = 0;
	private int nextTimeMapIndex = 0;

	public DvrManifestBase()
	{
		initialize();
	}

	public DvrManifestBase(IDvrStreamStore store)
	{
		this(store, null);
	}

	public DvrManifestBase(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		this.store = store;
		this.persister = persister;
		initialize();
	}

	@Override
	public synchronized void initialize()
	{
		// Replaces every channel with a fresh, empty one and zeroes the counters; deserialize
		// depends on this reset before it rebuilds.
		channels.clear();
		for (int type : CHANNEL_TYPES)
			channels.put(type, createChannel(type));
		nextChunkIndex = 0;
		nextCodecIndex = 0;
		nextMetadataIndex = 0;
		nextTimeMapIndex = 0;
	}

	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel = type == 998 ? new DvrTimeMap() : new DvrChannelManifest(type, false, liveWindowSize, 0);
		if (store != null)
			channel.setContextStr(store.getContextStr());
		return channel;
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.refreshDisabled = disable;
	}

	@Override
	public void refreshManifest()
	{
		// Does nothing without a persister or while refresh is disabled; otherwise it asks the
		// persister to write the main manifest.
		if (!refreshDisabled && persister != null)
			persister.persistMainManifest(true);
	}

	@Override
	public void importManifest(IDvrManifest manifest, boolean refresh)
	{
		if (manifest == null)
			return;
		// The other manifest's recorded entries are copied type by type into memory only; the
		// persister gets no per-entry record, and only the optional refresh below writes anything
		// out.
		for (int type : CHANNEL_TYPES)
			addEntries(manifest.getRecordedEntries(type));
		if (refresh)
			refreshManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return;
		addEntries(entries);
		// Entries go into memory first, then the same list goes to the persister, unless refresh
		// is disabled.
		if (persister != null && !refreshDisabled)
			persister.persistManifestRecord(entries);
	}

	private final void addEntries(List<DvrManifestEntry> entries)
	{
		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				// Null entries are skipped; an entry whose type has no channel is logged and
				// skipped and does not move any counter.
				if (entry == null)
					continue;
				DvrChannelManifest channel = channels.get(entry.getType());
				if (channel == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addToManifest: no channel for type " + entry.getType() + ": " + entry);
					continue;
				}
				channel.addToManifest(entry);
				countEntry(entry);
			}
		}
	}

	private final void countEntry(DvrManifestEntry entry)
	{
		// The counters only grow: chunk entries with index 4 and then 2 leave nextChunkIndex at 5
		// both times; the default branch covers types 8, 9, 18 and any other type read by
		// deserialize.
		int next = entry.getIndex() + 1;
		switch (entry.getType())
		{
			case 0:
				nextMetadataIndex = Math.max(nextMetadataIndex, next);
				break;
			case 998:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
				break;
			case 999:
				nextCodecIndex = Math.max(nextCodecIndex, next);
				break;
			default:
				nextChunkIndex = Math.max(nextChunkIndex, next);
				break;
		}
	}

	/**
	 * Entries that end before the given time; of the time map, codec and onMetaData channels the last such entry
	 * stays, since it still applies to the entries after it.
	 */
	@Override
	public synchronized DvrManifestEntryRangeGroup getEntriesToPurge(long time)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (DvrChannelManifest channel : channels.values())
		{
			int type = channel.getType();
			boolean keepLast = (type == 0 || type == 998 || type == 999);
			DvrManifestEntryRange range = keepLast ? channel.getLiveRangeEndingBeforeTime(time, true) : channel.getLiveRangeEndingBeforeTime(time);
			// Channels with nothing to purge are left out, so the group holds only ranges that
			// have entries.
			if (!range.isEmpty())
				group.addRange(range);
		}
		return group;
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		// A null group gives an empty list that callers may still add to.
		if (rangeGroup == null)
			return purged;
		synchronized (this)
		{
			for (DvrManifestEntryRange range : rangeGroup.getRanges())
			{
				DvrChannelManifest channel = channels.get(range.getType());
				// A range whose type has no channel is skipped without notice.
				if (channel != null)
					purged.addAll(channel.remove(range));
			}
		}
		return purged;
	}

	@Override
	public synchronized byte[] serialize(boolean noEntries)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try
		{
			// Layout: version byte 1, channel count, then each channel's bytes with their length
			// in front; deserialize reads the same layout. If writing fails, the bytes written so
			// far are returned.
			out.writeByte(1);
			out.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				byte[] data = channel.serialize(noEntries);
				out.writeInt(data.length);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString(), e);
		}
		return bos.toByteArray();
	}

	@Override
	public synchronized void deserialize(byte[] data)
	{
		// A copy of the map and the counters, so the earlier state can be put back on failure;
		// initialize puts new channel objects into the map and does not alter the old ones.
		Map<Integer, DvrChannelManifest> oldChannels = new TreeMap<Integer, DvrChannelManifest>(channels);
		int[] oldIndexes = {nextChunkIndex, nextCodecIndex, nextMetadataIndex, nextTimeMapIndex};
		// After this reset each type in CHANNEL_TYPES has an empty channel, so a type missing from
		// the data stays present but empty.
		initialize();
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// Skips the version byte without checking it.
			bb.get();
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				byte[] channelData = new byte[bb.getInt()];
				bb.get(channelData);
				// The type is read from bytes 1 to 4 of the channel's data, after its first byte,
				// so that createChannel can build a DvrTimeMap for 998 before the data is decoded.
				int type = ByteBuffer.wrap(channelData, 1, 4).getInt();
				DvrChannelManifest channel = createChannel(type);
				channel.deserialize(channelData);
				channels.put(type, channel);
				// The counters are rebuilt from the decoded entries, so the next index values
				// follow the data and not the state from before.
				for (DvrManifestEntry entry : channel.getRecordedEntries())
					countEntry(entry);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + e.toString(), e);
			// The earlier channels and counters are restored before the exception is thrown, so
			// the caller sees an IllegalStateException and the manifest keeps its earlier content.
			channels.clear();
			channels.putAll(oldChannels);
			nextChunkIndex = oldIndexes[0];
			nextCodecIndex = oldIndexes[1];
			nextMetadataIndex = oldIndexes[2];
			nextTimeMapIndex = oldIndexes[3];
			throw new IllegalStateException("DvrManifestBase.deserialize: " + e.toString(), e);
		}
	}

	@Override
	public synchronized DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		// The cast depends on createChannel building type 998 as a DvrTimeMap, which it does both
		// in initialize and in deserialize.
		return (IDvrTimeMap)getManifestChannel(998);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// False both when the type has no channel and when its channel is empty.
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(18);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	@Override
	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	@Override
	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	@Override
	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	@Override
	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Gives -1 when the type has no channel.
		return channel == null ? -1 : channel.getDvrTime();
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		// Null when there is no codec channel, no matching entry, or the entry is of another
		// class.
		DvrManifestEntry entry = channel == null ? null : channel.getRecordedEntryStartingBeforeTime(time, true);
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		DvrManifestEntry entry = channel == null ? null : channel.getRecordedEntryStartingBeforeTime(time, true);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry)entry : null;
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timeKey);
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// When a type has no channel, the time methods here and below return the given time
		// unchanged, the list methods return an empty immutable list and the counts return 0.
		return channel == null ? time : channel.getClosestStartTime(time);
	}

	@Override
	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandStartTime(time);
	}

	@Override
	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntries(fromTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime, long toTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntries(fromTime, toTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long fromTime, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntriesWithLimit(fromTime, maxEntries);
	}

	@Override
	public int getNumberRecordedEntries(int type, long fromTime, long toTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(fromTime, toTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getLiveEntries(fromTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long fromTime, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getLiveEntriesWithLimit(fromTime, maxEntries);
	}

	@Override
	public int getNumberLiveEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(fromTime);
	}

	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder("manifest{");
		for (DvrChannelManifest channel : channels.values())
			ret.append(' ').append(channel.getType()).append(':').append(channel.getIndexMap().size());
		return ret.append('}').toString();
	}
}
