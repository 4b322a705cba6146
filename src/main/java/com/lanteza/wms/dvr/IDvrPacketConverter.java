package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns the packets of a chunk (or an onMetaData packet) into a stored DVR chunk.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrAudioChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long dvrStartTime, long packetTime, AMFPacket metaPacket);
}
