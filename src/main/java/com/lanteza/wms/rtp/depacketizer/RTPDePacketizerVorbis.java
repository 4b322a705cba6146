/*
 * Reassembles audio frames from RTP packets for tracks whose sample type matches a fixed prefix,
 * and supplies an RTCP-synced timecode. Each RTP packet passes SSRC checks, padding and extension
 * removal, and sequence tracking. The payload after a one-byte header is added as a fragment to
 * the current packet, which is sent when the RTP marker bit ends the frame. A sequence gap drops
 * the partial frame and waits for the next marker before data is accepted again. startup registers
 * this object as timecode provider on the RTCP handler, and getAdjTimecode converts the last
 * accepted RTP timestamp through that handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Builds a log prefix from the stream name, or a fixed text when the track is null, joined
	 * with the current time formatted in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{

		String meta = "";

		Date date = new Date();

		FastDateFormat fdf = FastDateFormat.getInstance(Base64.lastIndexOf(50 - 30, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		String streamName = rtpTrack == null ? Base64.lastIndexOf(32 + 51, "") : rtpTrack.getStream().getStreamName();

		meta = streamName + Base64.lastIndexOf(576 / 97, "") + fdf.format(date) + JSON.indexOf("", 13 * 31);

		return meta;
	}

	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISKEY = 0x01;
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	@SuppressWarnings("unused")
	private byte[] buffer = null;
	@SuppressWarnings("unused")
	private byte[] spareBuffer = null;
	@SuppressWarnings("unused")
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet; it stays -1 until one is accepted, and
	 * getAdjTimecode returns -1 while it does.
	 */
	private long keyframeTimestamp = -1;

	/**
	 * Sequence value of the last accepted packet, -1 before any; a packet counts as in order only
	 * when it equals this plus one.
	 */
	private long lastSequence = -1;
	/**
	 * While true, payloads are discarded until a packet with the marker bit set resynchronizes the
	 * state.
	 */
	private boolean waitingForSync = false;
	private int frameCount = 0;

	@SuppressWarnings("unused")
	private boolean configured = false;
	@SuppressWarnings("unused")
	private int unusedCount = 0;
	@SuppressWarnings("unused")
	private byte[] unusedData = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Holds the 32-bit RTP timestamp from each packet header, kept in a RolloverLong sized to 32
	 * bits.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);

	@SuppressWarnings("unused")
	private boolean enabled = false;
	@SuppressWarnings("unused")
	private long lastTimecode = -1;
	@SuppressWarnings("unused")
	private long baseTimecode = -1;
	@SuppressWarnings("unused")
	private RTPPacket lastPacket = null;
	/**
	 * Counts out-of-sequence packets since the last in-order one; above 30 it forces a resync.
	 */
	private int outOfOrderCount = 0;
	@SuppressWarnings("unused")
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(51 * 3, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isAudio())
			return false;
		String sampleType = rtpTrack.getSampleType();
		if (sampleType == null)
			return false;
		// The sample type is lowered before the prefix test, so the match ignores case; non-audio
		// or untyped tracks are refused first.
		if (sampleType.toLowerCase().startsWith(JSON.indexOf("", 108 + 3)))
			return true;
		return false;
	}

	public void handleRTCPPacket(SocketAddress peer, RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		super.handleRTCPPacket(peer, rtpTrack, data, offset, size);
		if (debugLog)
		{
			int debugDumpBytesInt = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 36 + 53) + rtpTrack.getTrackId() + "" + size + Base64.lastIndexOf(428 / 72, "") + DebugUtils.formatBytesShort(data, offset, debugDumpBytesInt) + "");
		}

		// Packets from an unexpected SSRC stop here, after the parent and the debug dump have
		// already seen them.
		if (!checkRTCPSSRC(peer, rtpTrack, data, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(peer, rtpTrack, data, offset, size);
	}

	/**
	 * Opens a packet only when none is open, so the timecode is that of the frame's first fragment
	 * and later fragments keep it.
	 */
	private final void ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}

	public void handleRTPPacket(SocketAddress peer, RTPTrack rtpTrack, byte[] rtpData, int offset, int size)
	{
		super.handleRTPPacket(peer, rtpTrack, rtpData, offset, size);

		if (debugLog)
		{
			int debugDumpBytesInt = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 617 / 90) + rtpTrack.getTrackId() + "" + size + Base64.lastIndexOf(1091 / 225, "") + DebugUtils.formatBytesShort(rtpData, offset, debugDumpBytesInt) + "");
		}

		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(peer, rtpTrack, rtpData, offset, size);

		if (!checkRTPSSRC(peer, rtpTrack, rtpData, offset, size))
			return;

		// Later parsing uses the size with padding removed, so trailing pad bytes never reach a
		// fragment.
		int extSize = removeRTPPadding(rtpData, offset, size);

		sequence.handleRTPPacket(rtpTrack, rtpData, offset, extSize);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(rtpData, offset + 4, 4);
		rtpTimestamp.set(timecode);

		setVideoCodecId(rtpTrack, 8);

		try
		{
			// Payload starts after the 12-byte fixed header plus any extensions.
			int index = skipRTPExtensions(rtpData, offset, extSize, 12);
			// The top bit of byte 1 is the RTP marker, used here as the end of a frame.
			boolean endOfFrame = ((rtpData[offset + 1] >> 0x07) & 0x01) == 1;

			// While resyncing, each packet is dropped; the one carrying the marker records its
			// timestamp and sequence so the next packet can be checked as in order.
			if (waitingForSync)
			{
				if (endOfFrame)// last packet
				{
					keyframeTimestamp = rtpTimestamp.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}

				frameCount++;
				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.indexOf("", 29 - 58) + frameCount);

				return;
			}

			long packetSequence = sequence.longValue();
			// Example: with 100 last accepted, packet 103 is a forward gap and starts a resync,
			// while packet 99, or a repeat of 100, is late and is dropped alone without moving
			// lastSequence.
			if (lastSequence != -1 && (lastSequence + 1) != packetSequence)
			{
				outOfOrderCount++;
				if (outOfOrderCount > 30)
				{
					waitingForSync = true;
					frameCount = 0;// need to set this

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.indexOf("", 130 / 41) + packetSequence + JSON.indexOf("", 17 - -44) + lastSequence + JSON.indexOf("", 49 + 60) + outOfOrderCount);
				}
				else
				{
					if (packetSequence > lastSequence)
					{
						waitingForSync = true;
						frameCount = 0;// need to set this
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.lastIndexOf(16 + 37, "") + packetSequence + JSON.indexOf("", 63 + 70) + lastSequence + JSON.indexOf("", 978 / 234) + outOfOrderCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.indexOf("", 759 / 191) + packetSequence + Base64.lastIndexOf(26 - 11, "") + lastSequence + Base64.lastIndexOf(67 - 38, "") + outOfOrderCount);
						return;
					}
				}
				// On resync the half-built frame is discarded and lastSequence moves to this
				// packet, which is itself dropped.
				if (waitingForSync)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}
			// Reached only for in-order packets or the first one, so the out-of-order counter
			// resets here.
			keyframeTimestamp = rtpTimestamp.get();
			lastSequence = sequence.longValue();
			outOfOrderCount = 0;

			if (index >= extSize)
				return;

			// skip the one-byte payload header
			@SuppressWarnings("unused")
			byte payloadHeader = rtpData[offset + index];
			index += 1;

			// A packet holding only the payload header adds no fragment and opens no packet.
			if (index >= extSize)
				return;

			ensurePacket(rtpTimestamp.get());

			PacketFragment packetFragment = new PacketFragment(rtpData, offset + index, extSize - index);
			currentPacket.addFragment(packetFragment);

			// The marker closes the frame: the assembled packet is sent and cleared so the next
			// fragment opens a new one.
			if (endOfFrame)
			{
				if (currentPacket != null)
					sendPacket(rtpTrack, currentPacket, false);
				currentPacket = null;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.indexOf("", -39 + 87), e);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Whether to start by discarding packets until the first frame end is taken from the
		// track.
		waitingForSync = rtpTrack.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and the RTCP handler reports time sync ready for
	 * that timestamp; then converts it with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (keyframeTimestamp != -1)
			if (rtcpHandler.isTimeSyncReady(rtpTrack, keyframeTimestamp))
				return rtcpHandler.convertTimeSyncTimecode(keyframeTimestamp, rtpTrack.getTimescale());

		return -1;
	}
}
