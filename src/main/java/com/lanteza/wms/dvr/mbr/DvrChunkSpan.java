/*
 * Holds one run of chunk indices plus the three start times it inherits from TimeMapRecord. create
 * copies a record's times and name into a new span, and getStartTime picks one of those times by
 * scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * A run of consecutive chunks [startIndex, endIndex] of one store, starting at the times of its time map record.
 */
public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex = 0;
	public long endIndex = 0;
	/**
	 * create leaves both indices and the duration at 0.
	 */
	public long duration = 0;

	public DvrChunkSpan()
	{
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		// A null record gives a span with only the defaults of the no-argument constructors.
		if (record != null)
		{
			span.dvrTime = record.dvrTime;
			span.packetTimecode = record.packetTimecode;
			span.utcTimecode = record.utcTimecode;
			span.name = record.name;
		}
		return span;
	}

	public long getStartTime(DvrTimeScale timeScale)
	{
		// PACKET_TIME gives the packet timecode and UTC_TIME the UTC one; any other scale, null
		// included, gives the DVR time.
		if (timeScale == DvrTimeScale.PACKET_TIME)
			return packetTimecode;
		if (timeScale == DvrTimeScale.UTC_TIME)
			return utcTimecode;
		return dvrTime;
	}

	@Override
	public String toString()
	{
		return "span{index:" + startIndex + "-" + endIndex + " duration:" + duration + " dvr:" + dvrTime + " packet:" + packetTimecode + " utc:" + utcTimecode + "}";
	}
}
