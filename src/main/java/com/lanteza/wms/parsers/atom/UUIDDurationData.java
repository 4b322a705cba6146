/*
 * Pairs a start time with a duration, both public longs set by the constructor; toString prints
 * the two.
 */
package com.lanteza.wms.parsers.atom;

public class UUIDDurationData
{
	public long startTime = 0;
	public long duration = 0;

	public UUIDDurationData(long startTime, long duration)
	{
		this.startTime = startTime;
		this.duration = duration;
	}

	@Override
	public String toString()
	{
		return "{UUIDDurationData: startTime:" + startTime + " duration:" + duration + "}";
	}
}
