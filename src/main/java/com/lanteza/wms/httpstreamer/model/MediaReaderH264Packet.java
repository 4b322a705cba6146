package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A packet read for a chunk: the packet (its absolute timecode in ms), its time in the chunk's timescale
 * (timecodeAlt: 90 kHz, or 100 ns for a one-track chunk), its sample number and sample description, where the
 * media data starts in the packet's data (after the FLV audio or video header) and whether it is a key frame.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private long sample = -1;
	private long sampleDesc = 0;
	private int dataOffset = 0;
	private boolean isKey = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, int dataOffset, boolean isKey)
	{
		this(packet, timecodeAlt, sample, 0, dataOffset, isKey);
	}

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, long sampleDesc, int dataOffset, boolean isKey)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
		this.dataOffset = dataOffset;
		this.isKey = isKey;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		return packet.getType();
	}

	/** The absolute timecode in ms. */
	public long getTimecode()
	{
		return packet.getAbsTimecode();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public boolean isKey()
	{
		return isKey;
	}
}
