/*
 * Marks one missing stretch of a store. compareTo orders gaps by start and then end, so a TreeSet
 * keeps them in time order. getDuration gives end minus start, e.g. 5000 for start 10000 and end
 * 15000.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

/**
 * A stretch of time [startTime, endTime) in one time scale where a store has no chunks.
 */
public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public DvrTimeScale timeScale;
	public long startTime;
	public long endTime;

	public DvrSpanGap(DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getDuration()
	{
		return endTime - startTime;
	}

	@Override
	public int compareTo(DvrSpanGap other)
	{
		// Ordering ignores timeScale, so a TreeSet treats two gaps with equal start and end in
		// different scales as one, while equals tells them apart.
		if (startTime != other.startTime)
			return startTime < other.startTime ? -1 : 1;
		if (endTime != other.endTime)
			return endTime < other.endTime ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DvrSpanGap))
			return false;
		DvrSpanGap other = (DvrSpanGap)obj;
		return startTime == other.startTime && endTime == other.endTime && timeScale == other.timeScale;
	}

	@Override
	public int hashCode()
	{
		// Folds each long to an int; timeScale is left out, which still agrees with equals.
		return (int)(startTime ^ (startTime >>> 32)) * 31 + (int)(endTime ^ (endTime >>> 32));
	}

	@Override
	public String toString()
	{
		return "gap{" + timeScale + " start:" + startTime + " end:" + endTime + " duration:" + getDuration() + "}";
	}
}
