package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Decides the UTC time of a stored group of chunks from the times the video and audio chunks and their first packets carry.
 */
public interface IDvrChunkUtcDelegate
{
	public long determineUtcTime(long chosenUtc, long videoUtc, long videoFirstPacketUtc, AMFPacket videoFirstPacket, long audioUtc, long audioFirstPacketUtc, AMFPacket audioFirstPacket);
}
