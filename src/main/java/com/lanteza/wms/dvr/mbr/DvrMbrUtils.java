/*
 * Static helpers that compare DVR stores by start time and choose the time scale for aligning
 * them. getEarliestStore relies on getEarliestStartTime, which takes the earlier of a manifest's
 * first audio and first video entry and reads the field selected by the time scale. Throughout, -1
 * stands for no usable time. chooseAlignmentTimeScale checks each store's time map for strictly
 * rising packet timecodes.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils {
	
	public static DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		// Default to the packet time.
		DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
		
		// If the packet time did not increase in any store, use UTC instead.
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			// A single store with non-increasing packet times is enough to switch every store to
			// UTC.
			if (!arePacketTimesIncreasing(store))
				timeScale = DvrTimeScale.UTC_TIME;
		}
		
		return timeScale;
	}

	public static IDvrStreamStore getEarliestStore(DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		long earliestStartTime = -1;
		IDvrStreamStore earliestStore = null;
		
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			
			long startTime = getEarliestStartTime(timeScale, store);
			
			// Stores with no usable start time are ignored. A later store replaces the choice only
			// if it is strictly earlier, so ties keep the first store.
			if (startTime == -1)
				continue;
			
			if (earliestStore == null || startTime < earliestStartTime)
			{
				earliestStartTime = startTime;
				earliestStore = store;
			}
		}
		
		return earliestStore;
	}
	
	public static long getEarliestStartTime(DvrTimeScale timeScale, IDvrStreamStore dvrStore)
	{
		DvrManifestEntry entry = getEarliestEntry(timeScale, dvrStore);
		if (entry == null)
			return -1;
		else
			return getEntryTime(timeScale, entry);
	}

	public static DvrManifestEntry getEarliestEntry(DvrTimeScale timeScale, IDvrStreamStore dvrStore)
	{
		DvrManifestEntry earliestEntry = null;
		long earliestStartTime = -1;
		
		if (dvrStore == null)
			return null;

		IDvrManifest dvrManifest = dvrStore.getManifest();
		if (dvrManifest == null)
			return null;
		
		if (dvrManifest.hasAudio())
		{
			DvrManifestEntry audioEntry = dvrManifest.getFirstEntry(8);
			if (audioEntry != null)
			{
				long t = getEntryTime(timeScale, audioEntry);
				if (t != -1)
				{
					earliestStartTime = t;
					earliestEntry = audioEntry;
				}
			}
		}
		
		if (dvrManifest.hasVideo())
		{
			DvrManifestEntry videoEntry = dvrManifest.getFirstEntry(9);
			if (videoEntry != null)
			{
				long t = getEntryTime(timeScale, videoEntry);
				// Video replaces the audio entry only when strictly earlier, so equal start times
				// return the audio entry.
				if (t != -1 && (earliestStartTime == -1 || t < earliestStartTime))
				{
					earliestStartTime = t;
					earliestEntry = videoEntry;
				}
			}
		}
		
		return earliestEntry;
	}

	private static long getEntryTime(DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		if (entry == null)
			return -1;
		
		switch (timeScale)
		{
		case DVR_TIME:
			return entry.getStartTimecode();
		case PACKET_TIME:
			return entry.getPacketStartTime();
		case UTC_TIME:
			return entry.getUtcStartTime();
		// DVR_TIME maps to the start timecode; any other scale yields -1, which callers treat as
		// no time.
		default:
			return -1;
		}
	}
	
	public static boolean arePacketTimesIncreasing(IDvrStreamStore dvrStore)
	{
		if (dvrStore == null)
			return true;

		IDvrManifest dvrManifest = dvrStore.getManifest();
		if (dvrManifest == null)
			return true;
		
		IDvrTimeMap timeMap = dvrManifest.getTimeMap();
		
		return isTimeMapIncreasing(timeMap);
	}
	
	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap)
	{
		if (timeMap == null)
			return true;
		
		List<TimeMapRecord> timeMapRecords = timeMap.getTimeMap();
		if (CollectionUtils.isEmpty(timeMapRecords))
			return true;
		
		// Null, empty or single-record maps count as increasing, since there is no pair to
		// compare.
		if (timeMapRecords.size() < 2)
			return true;
		
		long lastPacketTimecode = timeMapRecords.get(0).packetTimecode;
		for (int i = 1; i < timeMapRecords.size(); i++)
		{
			TimeMapRecord record = timeMapRecords.get(i);
			// Equal neighbors fail too; for example, timecodes 0, 40, 40 return false at the third
			// record.
			if (record.packetTimecode <= lastPacketTimecode)
				return false;
			lastPacketTimecode = record.packetTimecode;
		}
		
		return true;
	}
}
