/*
 * One shared instance draws random values and remembers each one handed out, so every SSRC it
 * returns is distinct for the life of the process.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32 bit RTP synchronization sources (SSRC), none twice.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		while (true)
		{
			// Masking turns the signed int into its unsigned 32 bit value, e.g. -1 becomes
			// 4294967295.
			long ssrc = random.nextInt() & 0xffffffffL;
			// Zero is skipped, and add returns false for a value already given, so the loop draws
			// again in both cases.
			if (ssrc != 0 && used.add(ssrc))
				return ssrc;
		}
	}
}
