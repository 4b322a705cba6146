/*
 * Converts times between three scales, DVR time, packet time and UTC, using the time-map records
 * held as entries in the recorded manifest inherited from DvrChannelManifest. Each record ties one
 * point on all three scales together. A conversion finds the record whose span covers the input,
 * then adds the input's offset from that record to the record's value on the target scale. Every
 * lookup skips manifest entries that are not DvrManifestTimeMapEntry. The four direct conversions
 * return -1 when no record is found, and the list accessors read the manifest while synchronized
 * on this.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DvrTimeMap  extends DvrChannelManifest implements IDvrTimeMap
{
	private final static Class<DvrTimeMap> logClass = DvrTimeMap.class;
	
	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}

	/**
	 * Collects the record of each time-map entry in the recorded index map's iteration order; on
	 * an exception the error is logged and the records gathered so far are returned.
	 */
	@Override
	public List<TimeMapRecord> getTimeMap()
	{
		List<TimeMapRecord> tmList = new ArrayList<TimeMapRecord>();
		synchronized(this)
		{
			try
			{
				for ( DvrManifestEntry entry : getRecordedIndexMap().values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						tmList.add(((DvrManifestTimeMapEntry)entry).getTimeMapping());
				}						
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(
						Base64.lastIndexOf(58+32,""), Base64.lastIndexOf(51*63,""), contextStr, type ), ex);
			}
		}		
		
		return tmList;
	}
	
	/**
	 * Returns the time-map entries themselves instead of their records, using the same filtering
	 * and the same logging on failure as getTimeMap.
	 */
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries()
	{
		List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for ( DvrManifestEntry entry : getRecordedIndexMap().values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						entries.add((DvrManifestTimeMapEntry)entry);
				}						
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(
						Base64.lastIndexOf(957/208,""), JSON.indexOf("",35*3), contextStr ), ex);
			}
		}		
		
		return entries;		
	}	
	
	/**
	 * Applies the same filter to the tail that getRecordedTimeMapTail gives for startUTC; the
	 * failure log also carries startUTC and the exception message.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startUTC)
	{
		List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for ( DvrManifestEntry entry : getRecordedTimeMapTail(startUTC,true).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						entries.add((DvrManifestTimeMapEntry)entry);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(
						JSON.indexOf("",23*5), Base64.lastIndexOf(166/46,""), contextStr, type, startUTC, ex.getMessage() ), ex);
			}
		}		
		
		return entries;						
	}
	

	/**
	 * Applies the filter to getRecordedTimeSubMap, passing true with the start bound and false
	 * with the end bound.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startUTC, long endUTC)
	{
		List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for ( DvrManifestEntry entry : getRecordedTimeSubMap(startUTC, true, endUTC, false).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						entries.add((DvrManifestTimeMapEntry)entry);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(
						Base64.lastIndexOf(11*59,""), JSON.indexOf("",220/71), contextStr, type, startUTC, endUTC, ex.getMessage() ), ex);
			}
		}		
		
		return entries;		
	}
	
	/**
	 * Snaps the target into a recorded span first, so a UTC in a gap between spans maps to the
	 * nearest span edge rather than failing.
	 */
	@Override
	public long utcToDvr(long utcTimeTarget)
	{
		long ret = -1;
		long utcTimeEst = mapUTCToClosestUTC(utcTimeTarget);
		TimeMapRecord timeMap = getTimeMappingByUtc(utcTimeEst);
		if (timeMap != null)
		{
			// The offset is added unscaled, so UTC and DVR time are taken to advance at the same
			// rate; e.g. record utc 1000 / dvr 50 and target 1200 give 250.
			long delta = utcTimeEst - timeMap.utcTimecode;
			ret = timeMap.dvrTime + delta;
		}
		return ret;
		
	}
	
	/**
	 * Walks records in recorded order; a record's span starts at its UTC and lasts as long as the
	 * DVR gap to the next record. Targets inside a span come back unchanged, while targets in a
	 * gap snap to the nearer edge.
	 */
	public long mapUTCToClosestUTC(long utcTimeTarget)
	{
		long              ret     = utcTimeTarget;
		TimeMapRecord prev = null;
		
		for ( DvrManifestEntry entry : getRecordedEntries())
		{
			long utcEndTime = -1;
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord timeMapEntry = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				
				
				// Before the first record there is no span, so any earlier target snaps to the
				// first record's start.
				if (prev == null)
				{
					// target is at or before the first mapped chunk
					if (utcTimeTarget <= timeMapEntry.getUtcTimecode())
						return timeMapEntry.getUtcTimecode();
				}
				else
				{
					// Example: prev utc 1000 / dvr 0 and next utc 5000 / dvr 2000 give a span
					// ending at 3000, so target 3500 snaps to 3000 and target 4500 snaps to 5000.
					utcEndTime = prev.utcTimecode + (timeMapEntry.getDvrTime() - prev.getDvrTime());
					if (utcTimeTarget >= prev.utcTimecode && utcTimeTarget <= utcEndTime )
						return utcTimeTarget;
					else if (utcTimeTarget <= timeMapEntry.getUtcTimecode())
					{
						// dead area get closest chunk
						long dist1 = utcTimeTarget - utcEndTime;
						long dist2 = timeMapEntry.getUtcTimecode() - utcTimeTarget;
						// A tie goes to the next record's start.
						if (dist1 < dist2)
							return utcEndTime;
						else
							return timeMapEntry.getUtcTimecode();
					}
				}
				prev = timeMapEntry;
			}
		}
		// Reached when the target lies past the last record's start or there are no time-map
		// entries.
		return ret;
	}
	
	/**
	 * DVR_TIME, and any other scale, passes the time through unchanged.
	 */
	@Override
	public long toDvr(long time, IDvrConstants.DvrTimeScale dvrTimeScale)
	{
		if (dvrTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(time);
		else if (dvrTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(time);
		else
			return time;
	}
	
	@Override
	public long ptToDvr(long packetTime)
	{
		long ret = -1;
		TimeMapRecord timeMap = getTimeMappingByPacketTime(packetTime);
		if (timeMap != null)
		{
			long delta = packetTime - timeMap.packetTimecode;
			ret = timeMap.dvrTime + delta;
		}
		return ret;
	}	
	
	/**
	 * Example: record dvr 100 / utc 9000 with dvrTime 130 gives 9030.
	 */
	@Override
	public long dvrToUtc(long dvrTime)
	{
		long ret = -1;
		TimeMapRecord timeMap = getTimeMappingByDvrTime(dvrTime);
		if (timeMap != null)
		{
			long delta = dvrTime - timeMap.dvrTime;
			ret = timeMap.utcTimecode + delta;
		}
		return ret;
	}

    /**
     * For UTC the lookup has no upper bound, so any time at or after the first record's UTC counts
     * as contained.
     */
    @Override
    public boolean containsTime(long time, IDvrConstants.DvrTimeScale dvrTimeScale)
    {
        return (getTimeMapping(time, dvrTimeScale) != null);
    }

	@Override
	public long dvrToPt(long dvrTime)
	{
		long ret = -1;
		TimeMapRecord timeMap = getTimeMappingByDvrTime(dvrTime);
		if (timeMap != null)
		{
			long delta = dvrTime - timeMap.dvrTime;
			ret = timeMap.packetTimecode + delta;
		}
		return ret;
	}	

	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
    {
        DvrManifestTimeMapEntry timeEntry = (DvrManifestTimeMapEntry) getRecordedEntryStartingBeforeTime(dvrTime,true);
        if(timeEntry == null)
            return null;

        return timeEntry.getTimeMapping();
    }

    /**
     * A scale not listed here yields null.
     */
    protected TimeMapRecord getTimeMapping(long time, IDvrConstants.DvrTimeScale dvrTimeScale)
    {
        if (dvrTimeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
            return getTimeMappingByDvrTime(time);
        else if (dvrTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
            return getTimeMappingByPacketTime(time);
		else if (dvrTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return getTimeMappingByUtc(time);
        else
            return null;
    }

	/**
	 * The newest record matches any packet time at or after its own, since it has no end. Each
	 * older record covers its packet time up to its DVR duration to the next newer record. Null
	 * results when no span holds the target.
	 */
	protected TimeMapRecord getTimeMappingByPacketTime(long packetTime)
	{
		TimeMapRecord closestTimeMap = null;
		TimeMapRecord previousTimeMap = null;
		
		// walk entries from newest to oldest
		List<DvrManifestEntry> entries = getRecordedEntries();
		// Reversed so the scan starts at the newest record.
		Collections.reverse(entries);
		for ( DvrManifestEntry entry : entries)
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord timeMapEntry = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (previousTimeMap == null)
				{
					if (timeMapEntry.getPacketTimecode() <= packetTime)
					{
						closestTimeMap = timeMapEntry;
						break;
					}
				}	
				else 
				{
					long entryDuration = (previousTimeMap.getDvrTime() - timeMapEntry.getDvrTime());
					long timeMapPacketTime = timeMapEntry.getPacketTimecode();
					long packetTimeMapEndTime = timeMapPacketTime + entryDuration;
					// Example: A dvr 0 / pt 500 and B dvr 1000 / pt 9000, with packetTime 1200. B
					// is rejected, and A covers 500..1500, so A is returned and ptToDvr gives 700.
					if (packetTime >= timeMapPacketTime && packetTime <= packetTimeMapEndTime ) 
					{
						closestTimeMap = timeMapEntry;
						break;
					}
				}
				previousTimeMap = timeMapEntry;
			}
		}
		return closestTimeMap;
	}
	
	/**
	 * Stops at the first record whose UTC is after the target and returns the one before it. The
	 * result is null when the target precedes every record.
	 */
	protected TimeMapRecord getTimeMappingByUtc(long utcTime)
	{
		TimeMapRecord previousTimeMap = null;
		
		for ( DvrManifestEntry entry : getRecordedEntries())
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord timeMapEntry = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (utcTime < timeMapEntry.getUtcTimecode()) 
				{
					break;
				}
				previousTimeMap = timeMapEntry;
			}
		}
		return previousTimeMap;
	}	

}
