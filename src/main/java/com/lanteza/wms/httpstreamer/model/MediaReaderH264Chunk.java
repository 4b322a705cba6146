package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What an HTTP streamer asks MediaReaderH264HTTPBase to read for one chunk, and what it read.
 * A chunk is bounded by video samples (sampleVideoStart inclusive, sampleVideoStop exclusive) or, for one track, by
 * samples (startSample inclusive, endSample exclusive) or by time (ms: timecodeStart plus timecodeDuration,
 * or startTimecode to lastTimecode). The packets read are MediaReaderH264Packets in file order.
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = -1;
	public long timecodeDuration = -1;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;

	public long startSample = -1;
	public long endSample = -1;
	public long startTimecode = -1;
	public long endTimecode = -1;
	public long lastTimecode = -1;

	public int chunkDurationTarget = 0;
	public int bitrate = 0;

	public boolean includeAudio = true;
	public boolean includeVideo = true;
	public boolean includeData = true;
	public boolean keyFrameOnly = false;

	public boolean successful = true;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
