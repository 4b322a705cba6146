/*
 * Pairs start times with durations by index; toString appends one formatted entry per start time
 * after a fixed prefix.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class UUIDReadAheadData
{
	public long[] startTimes = null;
	public long[] durations = null;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String outStr = Base64.lastIndexOf(13 * 5, "");
		// Loops over startTimes only, so durations must be at least as long, and a null startTimes
		// throws here.
		for(int i=0;i<startTimes.length;i++)
			outStr += String.format(JSON.indexOf("", 63 * 61),startTimes[i],durations[i]);
		return outStr;
	}
}
