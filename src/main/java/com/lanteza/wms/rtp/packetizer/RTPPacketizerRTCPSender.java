/*
 * sendRTCP is called with media packets and limits itself by wall clock: it sends only when no
 * report has gone out yet or at least intervalMillis have passed. The 28 byte report is built by
 * createSenderReport from the track's SSRC and timescale and the packetizer's counters, then sent
 * through the track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550 6.4.1) before the first packet of a track and then every few seconds:
 * the wall clock (NTP) time that goes with the packet's RTP timestamp, and the packet and octet counts.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	/**
	 * Seconds from 1900, where NTP time starts, to 1970, where Java's millisecond clock starts.
	 */
	public static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

	private int intervalMillis = 5000;
	/**
	 * -1 means no report sent yet, so the first call always sends.
	 */
	private long lastSendTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	@Override
	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		long now = System.currentTimeMillis();
		if (lastSendTime >= 0 && now - lastSendTime < intervalMillis)
			return 0;
		lastSendTime = now;

		// The millisecond timecode is scaled to RTP clock ticks, e.g. 2000 ms at 90000 Hz gives
		// 180000.
		byte[] sr = createSenderReport(track.getSSRC(), now, timecode * track.getTimescale() / 1000, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		return track.sendRCTPMessage(outputStream, sr, 0, sr.length);
	}

	public static byte[] createSenderReport(long ssrc, long wallClockMillis, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] sr = new byte[28];
		// 0x80 is version 2, no padding and a report count of 0, so no reception blocks follow.
		sr[0] = (byte)0x80;
		// 200 is the RTCP packet type of a sender report.
		sr[1] = (byte)200;
		// The length field counts 32 bit words minus one: 28 bytes is 7 words, so 6.
		BufferUtils.intToByteArray(6, sr, 2, 2);
		BufferUtils.longToByteArray(ssrc, sr, 4, 4);
		long seconds = wallClockMillis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
		// The millisecond part becomes a 32 bit binary fraction of a second, e.g. 500 ms gives
		// 2147483648, half of 2^32.
		long fraction = ((wallClockMillis % 1000) << 32) / 1000;
		BufferUtils.longToByteArray(seconds, sr, 8, 4);
		BufferUtils.longToByteArray(fraction, sr, 12, 4);
		BufferUtils.longToByteArray(rtpTimestamp, sr, 16, 4);
		BufferUtils.longToByteArray(packetCount, sr, 20, 4);
		BufferUtils.longToByteArray(octetCount, sr, 24, 4);
		return sr;
	}
}
