/*
 * Maps each bitrate to a recorded stream store and keeps one alignment entry per stream, so that a
 * playlist index or time asked for on one rendition can be resolved to a recorded manifest entry,
 * either in that store or in another rendition. The constructor pairs bitrates with stores by
 * position, registers for recording events, and inherits DVR properties from the application
 * instance. It then picks gap sizes, debug flags and the time scale. Index and time lookups first
 * run a recalculation check, then try the caller's own entry, then search lower bitrates
 * nearest-first and then higher ones. Subclasses supply recalculateAlignment. streamMap and
 * sortedMap are guarded by the instance monitor, while the recalculation checks work on array
 * snapshots taken under that lock.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{	
	private final static Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * These are defaults that can be overridden by properties in the constructor;
	 * getMinimumGapSize returns one or the other depending on timeScale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	
	/**
	 * streamMap and sortedMap are two views of the same entries, keyed by stream name and by
	 * ascending bitrate, and add updates both. A second entry with an existing bitrate but a
	 * different name replaces the first in sortedMap, while the first stays in streamMap.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	
	/**
	 * Ascending by bitrate. If a bitrate is repeated, the later store wins.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	
	/**
	 * This channel number is passed to every manifest lookup in the index, time and rebuild paths.
	 * The constructor switches it to 8 when any store reports no video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	protected String id;
	
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;

	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Bitrates and stores are paired by position. A store list shorter than the bitrate list makes
	 * get throw. Extra stores are left out of the map but are still registered as listeners below.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> orderedBitRates, List<IDvrStreamStore> orderedStoreEntries)
	{
		int index = 0;
		for(Long bitRate : orderedBitRates)
		{
			orderedStores.put(bitRate, orderedStoreEntries.get(index ++));
		}

		// The id is derived after orderedStores is filled, so the stores it sees are ordered by
		// bitrate.
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		
		for(IDvrStreamStore store : orderedStoreEntries)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : orderedStoreEntries)
		{
			// The first store that returns a non-null application instance supplies the inherited
			// properties.
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				this.alignmentType = 8;
		}

		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			// inherit properties from the appInstance
			properties.putAll(dvrProperties);
		}
		
		// Each setting is read from its property, with the current field value as the default, so
		// inherited DVR properties apply before any of these reads.
		minimumPacketTimeGapSize = properties.getPropertyInt(
				JSON.indexOf("", 63*27),
				minimumPacketTimeGapSize);
		
		minimumUtcTimeGapSize = properties.getPropertyInt(
				JSON.indexOf("", 812/251),
				minimumUtcTimeGapSize);
		
		// This is read before doDebug, so its default is still the field's initial false.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(
				JSON.indexOf("", 11*43),
				doDebug);
		
		doDebug = properties.getPropertyBoolean(
				Base64.lastIndexOf(-5+101, ""),
				doDebug);
		
		// A boolean property forces UTC time; otherwise DvrMbrUtils chooses the time scale from
		// the stores.
		if (properties.getPropertyBoolean(
				Base64.lastIndexOf(17*27, ""),
				false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStoreEntries);
		}
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	/** Playlist Alignment Entries **/
	
	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}

	/**
	 * The walk goes through ascending bitrates and stops at the current stream, so the result
	 * holds the lower-bitrate entries in ascending order. If the stream has no entry in sortedMap,
	 * every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore currentStore)
	{
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		
		for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(currentStore.getStreamName()))
				break;
			
			entries.add(entry);
		}
		
		return entries;
	}

	/**
	 * Returns the entries with a higher bitrate than the current stream, in ascending order. If
	 * the stream is not in sortedMap, the list is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore currentStore)
	{
		boolean found = false;
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		
		for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(currentStore.getStreamName()))
			{
				found = true;
				continue;
			}
			
			if (found)
			{
				entries.add(entry);
			}
		}
		
		return entries;
	}

	/** Aligned Indices **/
	
	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(
						Base64.lastIndexOf(-24 - -31, ""), 
						store.getStreamName(), 
						index));
				
				for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(
							Base64.lastIndexOf(511/105, "") + entry);
				}
			}		
		}
		
		// The store's stream must already have been added, because the result of get is
		// dereferenced directly.
		return get(store.getStreamName()).getPlaylistIndex(index);
	}

	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		long storeDelta = 0L;
		IDvrStreamStore matchingStore = null;
		if (doDebug)
		{
			synchronized (this)
			{	
				WMSLoggerFactory.getLogger(logClass).info(String.format(
						JSON.indexOf("", -39-57), 
						store.getStreamName(), 
						index));

				for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(
							JSON.indexOf("", 47*15) + entry);
				}
			}
		}
	
		// This runs before the lookup so that entries appended past an entry's last playlist index
		// are covered by the alignment being read.
		recalculateIfIndexMissing(index);
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		long storeIndex = index;
		// With no entry for this stream, the result keeps the requested index as storeIndex, with
		// a null store and a zero delta.
		if (entry != null)
		{
			boolean useAlternative = entry.hasAlternative(index);
			if (!useAlternative)
			{
				storeIndex = entry.getStoreIndex(index);
				storeDelta = entry.getStoreDelta(index);
				matchingStore = store;
				// A negative store index skips the manifest check, so the result names this store
				// with that negative index.
				if (storeIndex >= 0L)
				{
					DvrManifestEntry manifestEntry = matchingStore.getRecordedEntryByIndex(
							alignmentType, 
							(int)storeIndex);

					if (manifestEntry == null)
					{
						if (doDebug)
							WMSLoggerFactory.getLogger(logClass).info(
									String.format(
											JSON.indexOf("", 387/114),
											index,
											store.getStreamName(), 
											storeIndex));

						// Realign first, so that the alternative search below reads the updated
						// entries.
						useAlternative = true;

						// the entry is missing from this store, so realign
						recalculateAlignment(false);					

						// These are cleared so that, if no other rendition holds the index, the
						// result reports no match.
						storeIndex = -1L;
						storeDelta = 0L;
						matchingStore = null;
					}
				}
			}
			
			if (useAlternative)
			{
				// find the aligned index in another store
				DvrPlaylistAlignmentEntry alignmentEntry = findEntryForIndex(store, index);
				if (alignmentEntry != null)
				{
					// get the playlist index of the alternate store
					matchingStore = alignmentEntry.getStore();
					storeIndex = alignmentEntry.getStoreIndex(index);
					storeDelta = alignmentEntry.getStoreDelta(index);
					
					// check if the alternate index is in the alternate store
					DvrManifestEntry manifestEntry = matchingStore.getRecordedEntryByIndex(
							alignmentType, 
							(int)storeIndex);

					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(
								String.format(
										Base64.lastIndexOf(1020/230, ""),
										index, 
										matchingStore,
										storeIndex,
										storeDelta,
										manifestEntry));

					// if the alternate index cannot be found, set the entry to null
					if (manifestEntry == null)
					{
						matchingStore = null;
						storeIndex = -1L;
						storeDelta = 0L;
					}
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(
							String.format(
									Base64.lastIndexOf(46-22, ""),
									store, 
									index));
				}
			}
		}
		
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, index, matchingStore, storeIndex, storeDelta);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(
							JSON.indexOf("", 76-51),
							store.getStreamName(), 
							index, 
							alignedEntry));

		return alignedEntry;
	}

	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
	{
		long startTime = time;
		
		int storeIndex = -1;
		IDvrStreamStore matchingStore = null;
		if (doDebug)
		{
			synchronized (this)
			{	
				WMSLoggerFactory.getLogger(logClass).info(String.format(
						Base64.lastIndexOf(31*33, ""), 
						store.getStreamName(), 
						time));

				for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(
							Base64.lastIndexOf(-2-48, "") + entry);
				}
			}
		}
	
		recalculateHighwater();
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null)
		{
			boolean useAlternative = entry.hasAlternativeByTime(time);
			if (!useAlternative)
			{
				startTime = entry.getStoreAdjustedTime(time);
				matchingStore = store;

				DvrManifestEntry manifestEntry = matchingStore.getRecordedEntryByTime(alignmentType, startTime);
				long indexTime = startTime;
				if (manifestEntry == null)
				{
					// An exact miss falls back to the nearest start time if it lies within 500
					// units. For example, an adjusted time of 10000 with a closest start of 10320
					// (gap 320) is accepted, while 10600 (gap 600) is not. The delta still uses
					// startTime, not the closest start time.
					indexTime = matchingStore.getClosestStartTime(alignmentType, indexTime);
					if (Math.abs(indexTime - startTime) < 500)
						manifestEntry = matchingStore.getRecordedEntryByTime(alignmentType, indexTime);
				}
				
				if (manifestEntry != null)
				{
					storeIndex = manifestEntry.getIndex();
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(
								String.format(
										JSON.indexOf("", -27-(-28)),
										time,
										store.getStreamName(), 
										startTime));

					useAlternative = true;

					// the entry is missing from this store, so realign
					recalculateAlignment(false);					

					matchingStore = null;
				}
			}
			
			if (useAlternative)
			{
				// find the aligned time in another store
				DvrPlaylistAlignmentEntry alignmentEntry = findEntryForTime(store, time);
				if (alignmentEntry != null)
				{
					// get the adjusted time of the alternate store
					startTime = alignmentEntry.getStoreAdjustedTime(time);
					matchingStore = alignmentEntry.getStore();
					
					// check if the alternate time is in the alternate store
					DvrManifestEntry manifestEntry = matchingStore.getRecordedEntryByTime(
							alignmentType, 
							startTime);

					if (manifestEntry == null)
					{
						matchingStore = null;
						storeIndex = -1;
					}
					else
					{
						storeIndex = manifestEntry.getIndex();
					}
					
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(
								String.format(
										JSON.indexOf("", 55*25),
										time, 
										matchingStore,
										startTime,
										manifestEntry));
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(
							String.format(
									JSON.indexOf("", 5*41),
									store, 
									time));
				}
			}
		}
		
		// startTime stays equal to time when no entry exists, which gives a delta of 0. When an
		// alternate was found but lacks the time, startTime is already adjusted, so the delta can
		// be non-zero even with a null store.
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, time, matchingStore, storeIndex, time-startTime);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(
							Base64.lastIndexOf(54+13, ""),
							store.getStreamName(), 
							time, 
							alignedEntry));

		return alignedEntry;
	}

	/**
	 * Logs the first and last indices of manifest channel 9 for a store, and only when doDebug is
	 * set.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest channel = store.getManifest().getManifestChannel(9);
	
			DvrManifestEntry first = channel.getFirstEntry(); 
			DvrManifestEntry last = channel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(
				String.format(
						Base64.lastIndexOf(772/149, ""),
						store.getStreamName(),
						first.getIndex(),
						last.getIndex(),
						first,
						last));
		}
	}
	
	/** Highwater **/
	
	private final void recalculateIfIndexMissing(long playlistIndex)
	{
		boolean found = true;
		boolean requiresCreate = false;
		DvrPlaylistAlignmentEntry[] alignmentEntries;

		synchronized (this)
		{
			alignmentEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}

		if (alignmentEntries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : alignmentEntries)
			{
				if (playlistIndex > entry.getLastPlaylistIndex())
				{
					if (!entry.hasEntry(playlistIndex))
					{
						found = false;
						break;
					}
				}
			}
		}
		
		if (!found)
			recalculateAlignment(requiresCreate);
	}
	
	@Override
	public void recalculateHighwater()
	{
		if (needsFullRebuild())
			recalculateAlignment(true);
		else if (needsRecalculated())
			recalculateAlignment(false);
	}

	public abstract void recalculateAlignment(boolean requiresCreate);
	
	/**
	 * Returns true when some entry ended on a gap and some entry (possibly another one) has
	 * drifted by more than 500; both flags persist across iterations. It also returns true when
	 * any pair's drifts differ by more than 100. For example, deltas of 40 and 180 differ by 140,
	 * which returns true.
	 */
	public boolean needsRecalculated()
	{
		boolean hasLargeGap = false;
		boolean hasLargeDrift = false;
		DvrPlaylistAlignmentEntry[] alignmentEntries;
		
		synchronized (this)
		{
			alignmentEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		
			if (alignmentEntries.length <= 1)
				return false;
		}
		
		for (int i = 0; i < alignmentEntries.length; i ++)
		{
			DvrPlaylistAlignmentEntry entry = alignmentEntries[i];
			
			if (entry.endedOnGap())
			{
				hasLargeGap = true;
			}
			
			long delta = entry.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(delta) > 500L)
			{
				hasLargeDrift = true;
			}
			
			if (hasLargeGap && hasLargeDrift)
				return true;
			
			for (int j = i+1; j < alignmentEntries.length; j++)
			{
				DvrPlaylistAlignmentEntry otherEntry = alignmentEntries[j];

				if (Math.abs(delta - otherEntry.getDeltaSinceLastAlignment(alignmentType)) > 100L)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * With no entries the answer is false. With a single entry it is true only if that entry has
	 * no store items. With more entries it is true as soon as one entry's last alignment index is
	 * missing from its manifest channel.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] alignmentEntries;
		synchronized (this)
		{
			alignmentEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (alignmentEntries.length < 1)
				return false;
			
			if (alignmentEntries.length == 1)
			{
				if (alignmentEntries[0].getStoreItems().isEmpty())
					return true;
				
				return false;
			}
		}
		
		for (int i = 0; i < alignmentEntries.length; i ++)
		{
			DvrPlaylistAlignmentEntry entry = alignmentEntries[i];
			
			long lastAlignmentStoreIndex = entry.getLastAlignmentStoreIndex();
			try
			{
				DvrManifestEntry manifestEntry = entry.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int)lastAlignmentStoreIndex);
				if (manifestEntry != null)
					continue;

				return true;
			}
			catch (Exception e) {}
		}
		
		return false;
	}
	
	/** Alignment Entries **/
	
	private final DvrPlaylistAlignmentEntry findEntryForIndex(IDvrStreamStore currentStore, long index)
	{
		DvrPlaylistAlignmentEntry result = null;
		
		List<DvrPlaylistAlignmentEntry> entries = getAlignmentsBefore(currentStore);
		if (!entries.isEmpty())
		{
			Collections.reverse(entries);
			result = findEntryInListByIndex(index, entries);
		}
		
		if (result == null)
		{
	    	entries = getAlignmentsAfter(currentStore);
	    	if (!entries.isEmpty())
	    	{
	    		result = findEntryInListByIndex(index, entries);
	    	}
		}
		
		return result;
	}

	private final DvrPlaylistAlignmentEntry findEntryForTime(IDvrStreamStore currentStore, long time)
	{
		DvrPlaylistAlignmentEntry result = null;
		
		List<DvrPlaylistAlignmentEntry> entries = getAlignmentsBefore(currentStore);
		if (!entries.isEmpty())
		{
			Collections.reverse(entries);
			result = findEntryInListByTime(time, entries);
		}
		
		if (result == null)
		{
	    	entries = getAlignmentsAfter(currentStore);
	    	if (!entries.isEmpty())
	    	{
	    		result = findEntryInListByTime(time, entries);
	    	}
		}
		
		return result;
	}

	/**
	 * Returns the first entry, in list order, that holds the time, or null if none does.
	 */
	private final DvrPlaylistAlignmentEntry findEntryInListByTime(long time, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry result = null;
		
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			if (entry.hasEntryByTime(time))
			{
				result = entry;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Returns the first entry, in list order, that holds the index, or null if none does.
	 */
	private final DvrPlaylistAlignmentEntry findEntryInListByIndex(long index, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry result = null;
		
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			if (entry.hasEntry(index))
			{
				result = entry;
				break;
			}
		}
		
		return result;
	}
	
	/** Attributes of this Alignment **/
	
	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}

	@Override
	public synchronized Set<Long> getBitRates()
	{
		// This is TreeMap's live key view, so the lock only covers obtaining it, not any later
		// iteration.
		return orderedStores.keySet();
	}

	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		// headMap excludes bitRate itself, and the keys are copied into a new set independent of
		// orderedStores.
		SortedMap<Long, IDvrStreamStore> lowerSet = orderedStores.headMap(bitRate);
		Set<Long> sortedBitRates = lowerSet.keySet();
		TreeSet<Long> lowerSetSorted = new TreeSet<Long>();
		lowerSetSorted.addAll(sortedBitRates);
		return lowerSetSorted;
	}

	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes bitRate, so it is removed from the copy afterwards.
		SortedMap<Long, IDvrStreamStore> higherSet = orderedStores.tailMap(bitRate);
		Set<Long> sortedBitRates = higherSet.keySet();
		TreeSet<Long> higherSetSorted = new TreeSet<Long>();
		higherSetSorted.addAll(sortedBitRates);
		higherSetSorted.remove(bitRate);
		return higherSetSorted;
	}
	
	@Override
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}
	
	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	@Override
	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}
	
	/**
	 * Of the recording events, only timeReset triggers any work.
	 */
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}

	@Override
	public void timeReset(IDvrStreamStore store, long originalTime, long newTime, TimeMapRecord timeMapRecord)
	{
		// A time reset can shift entries, so the rebuild and drift checks are run again.
		recalculateHighwater();
	}
}
