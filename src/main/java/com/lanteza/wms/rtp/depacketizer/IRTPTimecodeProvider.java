package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	/**
	 * @return the stream timecode (ms) of the track's pending packet, -1 while the time is not synchronized
	 */
	public long getAdjTimecode(RTPTrack track);
}
