package com.lanteza.util;

public interface IBandwidthThrottler
{
	/**
	 * Grants up to size bytes now; returns how many may be sent (0 when none are left).
	 */
	public long getByteAllocation(int size);
}
