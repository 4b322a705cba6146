/*
 * Holds the values of a DVR header entry as public fields, filled in one step by the constructor;
 * toString formats all eight values, the encryption holder included, in declaration order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public int version = 0;
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	
	public DvrEncryptionInfoHolder encrypts = null;
	
	/**
	 * Copies each argument into its field without checks, so encrypts may stay null and each time
	 * keeps the units the caller used.
	 */
	public UUIDDvrHeaderData(int version, long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.version = version;
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}
	
	public String toString()
	{
		return String.format(JSON.indexOf("", 23 + 113),version,dvrStart,realStart,packetStart,packetStart90,duration,bitrate,encrypts);
	}
}
