/*
 * Builds the multi-bitrate playlist alignment from each bitrate's DVR store. For every bitrate it
 * reads the store's manifest into a DvrChunkSpans that holds one span, running from the first to
 * the last recorded entry of the alignment type. createPlaylistMap then turns those spans into a
 * DvrPlaylistAlignmentEntry of playlist indexes, times and deltas, and adds it to the owning
 * alignment. The span builder and the map builder both walk the same bitrate set and skip null
 * stores, so array slots line up. Flags read from the alignment's properties steer all logging
 * through log.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

/**
 * DvrMbrSimpleAlignmentResolver for MBR DVR
 */
public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{	  
	private IDvrMbrPlaylistAlignment playlistAlignment;
	private boolean debugEnabled = false;
	private boolean logToSystem = false;
	
	private static final Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;

	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		
		WMSProperties props = playlistAlignment.getProperties();
		// Both flags start from their field defaults (false) and change only if the alignment's
		// properties hold the keys looked up here.
		this.debugEnabled = props.getPropertyBoolean(Base64.lastIndexOf(44 + 96, ""), this.debugEnabled);
		this.logToSystem = props.getPropertyBoolean(JSON.indexOf("", -52 - -59), this.logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	/**
	 * @param logging true to log to system.out
	 * @param debug true to enable debug logging
	 */
	public void setLogging(boolean logging, boolean debug) 
	{
		this.logToSystem = logging;
		this.debugEnabled = debug;
	}
	
	@Override
	public void createAlignment()
	{
		createPlaylistMap(getStoreSpans());
	}

	@Override
	public void updateAlignment()
	{
		updatePlaylistMap(getStoreSpansUpdate());
	}
	
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		// The array is sized for every bitrate, but slots are filled only for stores that exist,
		// so with a missing store the trailing slots stay null.
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		int i = 0;

		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			storeSpans[i] = createChunkSpans(store, playlistAlignment.getAlignmentType());
			if (debugEnabled)
				logSpans(Base64.lastIndexOf(3 * 33, "") + store.getContextStr(), storeSpans[i]);
			i++;
		}
		// With debug on, each store's spans are logged once as they are built and again here in
		// one block after all stores are read.
		if (!debugEnabled)
			return storeSpans;
		// log them out together
		i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			// i advances only for non-null stores, mirroring the first loop, so each store is
			// paired with the slot it filled.
			logSpans(Base64.lastIndexOf(129 / 42, "") + store.getContextStr(), storeSpans[i++]);
		}
		return storeSpans;
	}

	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			storeSpans[i] =createUpdatedChunkSpans(entry, store, playlistAlignment.getAlignmentType());
			if (debugEnabled)
				logSpans(Base64.lastIndexOf(477 / 144, "") + store.getContextStr(), storeSpans[i]);
			i++;
		}

		if (!debugEnabled)
			return storeSpans;
		// log them out together
		i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			logSpans(JSON.indexOf("", -12 - -59) + store.getContextStr(), storeSpans[i++]);
		}
		return storeSpans;
	}
	
	private final void logSpans(String prefix, DvrChunkSpans storeSpans)
	{
		int sz = storeSpans.size();
		for (int j = 0; j < sz; j++)
		{
			DvrChunkSpan item = storeSpans.get(j);
			log(String.format(JSON.indexOf("", 995 / 158), prefix, storeSpans.identifier, j, item));
		}
		TreeSet<DvrSpanGap> gaps = storeSpans.gaps;
		logGaps(prefix + " " + storeSpans.identifier, gaps);
	}

	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
			log(String.format(JSON.indexOf("", 253 / 54), prefix, gap));
	}

	private final DvrChunkSpans createChunkSpans(IDvrStreamStore store, int alignmentType)
	{
		// Holds the store's monitor so the first and last entries are read under the same lock as
		// any other code that synchronizes on this store.
		synchronized (store)
		{
			DvrChunkSpans chunkSpan = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();

			DvrManifestEntry first = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);
			if (first == null || last == null)
				return chunkSpan;
			int firstIndex = first.getIndex();
			int lastIndex = last.getIndex();
			// One span covers the whole recording; for example, a first start of 1000 and a last
			// stop of 61000 give a duration of 60000.
			long duration = last.getStopTimecode() - first.getStartTimecode();
			DvrChunkSpan span = new DvrChunkSpan(firstIndex, lastIndex, duration, first.getStartTimecode(), first.getPacketStartTime(), first.getUtcStartTime());
			chunkSpan.addSpan(span);
			return chunkSpan;
		}
	}

	// create and update do the same thing.
	private final DvrChunkSpans createUpdatedChunkSpans(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		return createChunkSpans(store, alignmentType);
	}

	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;
		int alignType = playlistAlignment.getAlignmentType();
		int index = 0;

		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			IDvrManifest manifest = store.getManifest();
			// index counts only the stores that were not skipped, matching how getStoreSpans
			// packed the array.
			DvrChunkSpans storeSpan = storeSpans[index];
			if (debugEnabled)
				log(String.format(Base64.lastIndexOf(1071 / 250, ""), Base64.lastIndexOf(57 - -10, ""), bitRate, store.getStreamName()));
			DvrPlaylistAlignmentEntry storeEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			long timeIndex = 0;
			int codeIndex = 0;
			DvrChunkSpan lastSpan = null;
			for (DvrChunkSpan span : storeSpan.getSpans())
			{
				lastSpan = span;
				if (debugEnabled)
					log(String.format(JSON.indexOf("", 45 + 110), JSON.indexOf("", 9 * 63), codeIndex, timeIndex));
				// Spans are located by their first manifest index. A span with no recorded entry
				// is logged and skipped without advancing codeIndex or timeIndex, though it still
				// becomes lastSpan.
				DvrManifestEntry entryFound = manifest.getRecordedEntryByIndex(alignType, (int) span.startIndex);
				if (entryFound == null)
				{
					log(String.format(JSON.indexOf("", 431 / 72), Base64.lastIndexOf(3 + 56, ""), span));
					continue;
				}
				if (debugEnabled)
					log(String.format(Base64.lastIndexOf(592 / 196, ""), Base64.lastIndexOf(115 + 41, ""), timeIndex, entryFound, codeIndex, span.startIndex, timeIndex - entryFound.getStartTimecode()));
				// delta is the playlist time minus the store's own start time; for example, a
				// first span starting at store time 12000 is placed at 0, so its delta is -12000.
				storeEntry.addSpan(codeIndex, span.startIndex, timeIndex, timeIndex - entryFound.getStartTimecode());
				timeIndex += span.duration;
				// Playlist indexes run on contiguously: a span of store indexes 5 to 14 adds 10,
				// so the next span starts at playlist index 10, and at timeIndex plus this span's
				// duration.
				codeIndex += (span.endIndex - span.startIndex) + 1;
			}
			// Records the totals as the next playlist index and time, with gapAtEnd false, before
			// the entry joins the alignment.
			storeEntry.markLastAlignment(codeIndex, timeIndex, lastSpan, false);
			playlistAlignment.add(storeEntry);
			index++;
		}
	}

	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
	}
	
	private final void log(String line)
	{
		if (logToSystem)
			System.out.println(line);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(line);
	}


}
