/*
 * Base class for audio depacketizers: sendPacket converts a packet's RTP timecode to milliseconds
 * through the RTCP handler, using the track timescale, then writes it with the marker flag, and a
 * failure is logged and drops only that packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	public RTPDePacketizerAudioBase()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext,dpItem);
	}

	protected void sendPacket (RTPTrack track,RTPPacket packet, boolean mark)
	{
		try
		{
			int timescale = track.getTimescale();
			// Meaningful only after isTimeSyncReady has returned true on the same handler; before
			// that the sync base is still -1.
			long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(track, timecode,mark);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.indexOf("", 3-(-2)),e);
			
		}
	}
	
}
