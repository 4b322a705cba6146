/*
 * Holds the write step shared by video depacketizers. sendPacket drops a frame until RTCP time
 * sync is ready and, for codec ids 7, 12 and 8, until a codec config exists; for H.264 it tries to
 * build that config from the frame itself. The first frame that passes is preceded by the codec
 * config, and isFirstPacket records that this has happened. Subclasses override isCodecConfig and
 * getCodecConfig to supply their own config state.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{

	/**
	 * Cleared after the first written frame, even when there was no config to write, so the config
	 * is written at most once.
	 */
	protected boolean					isFirstPacket		= true;

	public RTPDePacketizerVideoBase()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpAudioItem)
	{
		super.init(rtpContext, rtpAudioItem);
	}

	/**
	 * The default reports no config, so subclasses using codec ids 7, 12 or 8 must override it or
	 * their frames are never written.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}

	// codec ids: 7 = H.264, 12 = H.265, 8 = VP8
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean finalPacket)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			boolean codecConfig = isCodecConfig(rtpTrack);
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
			// For H.264 without a config, the SPS and PPS found in this frame are formatted with
			// the track's profile-level-id and stored on the track.
			if (packet.getCodec() == 7 && !codecConfig)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = packet.getH264CodecConfigInfo(rtpTrack);
				if (codecConfigInfo != null)
				{
					byte[] profileLevelId = rtpTrack.getProfileLevelIdBytes();
					byte[] objectData = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelId);
					rtpTrack.setCodecConfig(objectData);
					codecConfig = true;
				}
			}

			if (!timeSyncReady && !timeSyncReady)
				checkRTCPMissingWarning();

			// Codecs other than 7, 12 and 8 need only time sync. For those three, a frame is
			// dropped, not queued, until a config exists.
			if (timeSyncReady && ((packet.getCodec() != 7 && packet.getCodec() != 12 && packet.getCodec() != 8) || codecConfig))
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

				if (isFirstPacket)
				{
					if (packet.getCodec() == 7 || packet.getCodec() == 12)
					{
						byte[] objectData = getCodecConfig(rtpTrack);

						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.indexOf("", 83 - 23) + (objectData == null ? Base64.lastIndexOf(-2 - -8, "") : DebugUtils.formatBytes(objectData)));

						if (objectData != null)
						{
							RTPUtils.writeCodecConfig(rtpTrack, timecode, objectData);
						}
					}
					else if (packet.getCodec() == 8)
					{
						byte[] objectData = getCodecConfig(rtpTrack);

						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.indexOf("", -37 - 5) + (objectData == null ? JSON.indexOf("", 49 - -50) : DebugUtils.formatBytes(objectData)));

						if (objectData != null)
						{
							RTPUtils.writeCodecConfig(rtpTrack, timecode, objectData, packet.getCodec());
						}
					}
					isFirstPacket = false;
				}

				if (debugLog)
					packet.setDebugLog(true);

				packet.write(rtpTrack, timecode, finalPacket);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(767 / 196, ""), e);
		}
	}
	
}
