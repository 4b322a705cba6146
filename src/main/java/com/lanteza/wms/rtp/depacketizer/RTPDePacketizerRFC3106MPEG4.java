/*
 * Gathers MPEG-4 video from RTP into frames, one per extended RTP timestamp. There is no payload
 * header to parse: everything after the RTP header and extensions is appended whole. When a packet
 * with a new timestamp arrives, the gathered frame is finished and a new packet is opened. The
 * codec configuration is taken from the track or else from frame data, written to the track once,
 * and used to format each frame before it is written at the RTCP-converted timecode. The first
 * frame is never written, and data is added only once rtcpHandler reports time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket currentPacket = null;

	@SuppressWarnings("unused")
	private boolean waitForFirstEnd = false;

	private long pendingTimecode = -1;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestampRollover = new RolloverLong(32);

	/**
	 * True until the first timestamp change, so the first gathered frame is discarded without
	 * being written.
	 */
	private boolean firstPacketPending = true;

	private byte[] codecConfigBytes = null;

	/**
	 * Cleared after the config has been written to the track, so that write happens only once.
	 */
	private boolean codecConfigPending = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem handlerInfo)
	{
		super.init(rtpContext, handlerInfo);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -10 - 30));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String type = track.getSampleType();
			if (type != null && type.toLowerCase().startsWith(JSON.indexOf("", 71 + 56)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] dataBytes, int dataPos, int length)
	{
		super.handleRTCPPacket(remoteAddress, track, dataBytes, dataPos, length);

		if (debugLog)
		{
			int rtcpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 16 - -62) + track.getTrackId() + "" + length + JSON.indexOf("", -10 - 36) + DebugUtils.formatBytesShort(dataBytes, dataPos, rtcpLen) + "");
		}

		if (!checkRTCPSSRC(remoteAddress, track, dataBytes, dataPos, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, dataBytes, dataPos, length);
	}

	/**
	 * Opens the frame packet lazily with the first RTP packet's timecode. The timestamp-change
	 * test compares against this value.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] dataBytes, int dataPos, int length)
	{
		super.handleRTPPacket(remoteAddress, track, dataBytes, dataPos, length);

		if (debugLog)
		{
			int rtpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 327 / 99) + track.getTrackId() + "" + length + JSON.indexOf("", 68 - 29) + DebugUtils.formatBytesShort(dataBytes, dataPos, rtpLen) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, dataBytes, dataPos, length);

		if (!checkRTPSSRC(remoteAddress, track, dataBytes, dataPos, length))
			return;

		length = removeRTPPadding(dataBytes, dataPos, length);

		sequence.handleRTPPacket(track, dataBytes, dataPos, length);

		long timestamp32 = BufferUtils.byteArrayToLong(dataBytes, dataPos + 4, 4);
		timestampRollover.set(timestamp32);

		int timeScale = track.getTimescale();
		setVideoCodecId(track, 10);

		long timecode = timestampRollover.get();
		// A frame is finished only when a later timestamp arrives, so the most recent frame stays
		// buffered.
		if(currentPacket != null && currentPacket.getTimecode() != timecode)
		{
			if (!firstPacketPending)
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

				if (codecConfigBytes == null)
				{
					// Config bytes already held by the track take priority. Frame data is searched
					// only when the track has none, and once found the config is kept for good.
					if (codecConfigBytes == null)
						codecConfigBytes = track.getConfigBytes();

					if (codecConfigBytes == null)
						codecConfigBytes = MPEG4Utils.extractCodecBytes(currentPacket);

					if (codecConfigBytes != null)
					{
						MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-8 - 13, "") + configInfo.toString());
					}
				}

				// Verify that we've found the codec configuration
				if (codecConfigBytes != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfigBytes);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, adjTimecode, codecConfigBytes);
					codecConfigPending = false;
				}

				// A frame is written only when a config exists and formatting succeeds. Frames
				// finished before any config is found are dropped.
				boolean success = MPEG4Utils.formatPacket(currentPacket, codecConfigBytes);

				if (codecConfigBytes != null && success)
				{
					currentPacket.write(track, adjTimecode);
				}
			}
			// Runs on every timestamp change, so the old packet is released whether it was written
			// or dropped.
			firstPacketPending = false;
			currentPacket = null;
		}
		
		if(currentPacket == null)
		{
			currentPacket = getOrCreatePacket(timecode);
		}

		try
		{
			int pos = 12;

			pos = skipRTPExtensions(dataBytes, dataPos, length, pos);

			// idx stays 0 because no payload header precedes the data. A 500-byte packet with a
			// 12-byte header adds 488 bytes from offset 12.
			int idx = 0;

			if (currentPacket != null)
			{
				boolean timecodeReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!timecodeReady)
				{
					// we're not interested in adding data until the timecode is ready
				}
				else
				{
					int payloadLength = length - (pos + idx);
					// Packets with nothing after their headers add no fragment.
					if (payloadLength > 0)
						currentPacket.addFragment(new PacketFragment(dataBytes, dataPos + pos + idx, length - (pos + idx)));
				}

				if (!timecodeReady)
					checkRTCPMissingWarning();
			}
		}
		catch (Exception e)
		{
			// A failure loses only this packet's data. The open frame packet is kept.
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(120 + 122, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 unless a pending timecode is set and time sync covers it; otherwise returns
		// that timecode converted to the track timescale.
		if (pendingTimecode != -1 && rtcpHandler.isTimeSyncReady(track, pendingTimecode))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale());
			return adjTimecode;
		}
		return -1;
	}
}
