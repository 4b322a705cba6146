/*
 * handleRTPPacket is fed the RTP packets of a track and updates the sequence, count and jitter
 * counters. fillInRTCP turns those counters into one report block and starts a new interval for
 * the fraction lost on every successful call. Both methods are synchronized because they share all
 * the counters.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the reception statistics of a track's RTP packets (RFC 3550 A.1, A.3, A.8) and writes them as an RTCP report block.
 */
public class RTPReceiverReportHandler
{
	private long ssrc = -1;
	private RolloverLong sequence = new RolloverLong(16);
	private long baseSequence = -1;
	private long maxSequence = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;
	private long lastSenderTime = -1;
	private long lastSenderTimeArrival = 0;

	public synchronized void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		// Packets shorter than the 12-byte fixed RTP header are ignored and are not counted.
		if (length < 12)
			return;
		ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);
		// The 16-bit sequence number from header bytes 2 and 3 is fed to a 16-bit RolloverLong,
		// and its value gives the base and the maximum.
		sequence.set(((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff));
		if (baseSequence < 0)
			baseSequence = sequence.get();
		maxSequence = Math.max(maxSequence, sequence.get());
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			long rtpTime = BufferUtils.byteArrayToLong(data, offset + 4, 4);
			// Converts arrival time into the track's timescale so it can be compared with the RTP
			// timestamp: at 90000 Hz, 2,000 ms becomes 180,000 units.
			long arrival = System.currentTimeMillis() * timescale / 1000;
			long transit = (arrival - rtpTime) & 0xffffffffL;
			if (lastTransit != Long.MIN_VALUE)
			{
				// The int cast reads the transit change as a signed 32-bit value, so a wrap of the
				// 32-bit timestamps still gives a small difference. Jitter then moves a sixteenth
				// of the way toward it: from 0, a difference of 160 gives 10.
				long d = Math.abs((int)(transit - lastTransit));
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	/**
	 * Writes a 24 byte report block at offset.
	 *
	 * @param lastSenderTime the middle 32 bits of the NTP time of the last sender report, -1 for none
	 * @return false while no RTP packet has arrived
	 */
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSenderTime)
	{
		if (baseSequence < 0)
			return false;

		long expected = maxSequence - baseSequence + 1;
		// Cumulative loss is clamped to 0 through 0x7fffff, the range of the 24-bit field.
		// Duplicates can push received above expected, and that case gives 0.
		long lost = Math.max(0, Math.min(expected - received, 0x7fffffL));
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		expectedPrior = expected;
		receivedPrior = received;
		// Fraction lost is the interval loss in 1/256ths: 5 lost of 100 expected gives 1280 / 100
		// = 12.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		long now = System.currentTimeMillis();
		// The time a new lastSenderTime value is first seen here stands as its arrival, and the
		// delay field counts from then.
		if (lastSenderTime != this.lastSenderTime)
		{
			this.lastSenderTime = lastSenderTime;
			this.lastSenderTimeArrival = now;
		}

		BufferUtils.longToByteArray(ssrc, buffer, offset, 4);
		buffer[offset + 4] = (byte)Math.min(fraction, 255);
		BufferUtils.longToByteArray(lost, buffer, offset + 5, 3);
		BufferUtils.longToByteArray(maxSequence & 0xffffffffL, buffer, offset + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xffffffffL, buffer, offset + 12, 4);
		if (lastSenderTime < 0)
		{
			BufferUtils.longToByteArray(0, buffer, offset + 16, 4);
			BufferUtils.longToByteArray(0, buffer, offset + 20, 4);
		}
		else
		{
			BufferUtils.longToByteArray(lastSenderTime & 0xffffffffL, buffer, offset + 16, 4);
			// Delay since the last sender report is given in units of 1/65536 s: 1,500 ms gives
			// 98,304.
			BufferUtils.longToByteArray(((now - lastSenderTimeArrival) * 65536 / 1000) & 0xffffffffL, buffer, offset + 20, 4);
		}
		return true;
	}
}
