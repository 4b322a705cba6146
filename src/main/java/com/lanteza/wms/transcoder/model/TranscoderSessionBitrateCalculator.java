/*
 * init resets the byte counts and timecodes and starts a measurement. handlePacket then adds up
 * audio and video packet sizes and tracks the lowest and highest timecode seen; once that span
 * reaches the window, it computes both bitrates and stops. Until then the getters return 0 or the
 * previous run's values, since init does not clear them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Measures the source stream's audio and video bitrates (bits a second) from the packets of its first
 * CALCULATION_WINDOW milliseconds of media time, for when neither the template nor the metadata gives them.
 */
public class TranscoderSessionBitrateCalculator
{
	public static final long CALCULATION_WINDOW = 5000;

	private boolean calculating = false;
	private long firstTimecode = -1;
	private long lastTimecode = -1;
	private long audioBytes = 0;
	private long videoBytes = 0;
	private long audioBitrate = 0;
	private long videoBitrate = 0;

	public synchronized void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		calculating = true;
		firstTimecode = -1;
		lastTimecode = -1;
		audioBytes = 0;
		videoBytes = 0;
	}

	public synchronized void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!calculating)
			return;

		int type = packet.getType();
		// Only types 8 and 9 count; type 8 adds to audio and type 9 to video.
		if (type != 8 && type != 9)
			return;

		long timecode = packet.getAbsTimecode();
		// Out-of-order packets can lower firstTimecode, so the span is the highest minus the
		// lowest timecode, not last minus first in arrival order.
		if (firstTimecode < 0 || timecode < firstTimecode)
			firstTimecode = timecode;
		if (timecode > lastTimecode)
			lastTimecode = timecode;

		if (type == 8)
			audioBytes += packet.getSize();
		else
			videoBytes += packet.getSize();

		long duration = lastTimecode - firstTimecode;
		if (duration >= CALCULATION_WINDOW)
		{
			// Bytes times 8 times 1000 over milliseconds gives bits a second: 625,000 bytes over
			// 5000 ms is 625000*8*1000/5000 = 1,000,000. duration is at least 5000 here, so it is
			// never zero.
			audioBitrate = (audioBytes * 8 * 1000) / duration;
			videoBitrate = (videoBytes * 8 * 1000) / duration;
			calculating = false;
		}
	}

	public synchronized boolean isCalculating()
	{
		return calculating;
	}

	public synchronized void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public synchronized long getAudioBitrate()
	{
		return audioBitrate;
	}

	public synchronized long getVideoBitrate()
	{
		return videoBitrate;
	}
}
