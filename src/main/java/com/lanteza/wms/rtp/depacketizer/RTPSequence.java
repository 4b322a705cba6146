package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The RTP sequence number of a track's packets, extended past the wrap of its 16 bits.
 */
public class RTPSequence
{
	private RolloverLong sequence = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack track, byte[] data, int offset, int length)
	{
		if (length < 4)
			return;
		sequence.set(((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff));
	}

	public long longValue()
	{
		return sequence.get();
	}

	@Override
	public String toString()
	{
		return Long.toString(sequence.get());
	}
}
