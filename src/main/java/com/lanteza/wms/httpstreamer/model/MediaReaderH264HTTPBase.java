/*
 * Every read runs under the reader's lock. readChunk places the cursor on each wanted track at the
 * chunk's start, then walks samples in file order, taking each track's samples until that track
 * passes its stop sample or end time, and wraps each taken sample in a MediaReaderH264Packet.
 * fillChunk bounds the read by video samples or time, while fillChunkAudio and fillChunkVideo
 * bound it by startSample and endSample. trackTimecode gives every packet its time in the chunk's
 * timescale. Errors and empty reads never throw; they set chunk.successful to false.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;

/**
 * The MP4 (H.264/AAC) reader that the HTTP streamers (HLS, MPEG-DASH, HDS, Smooth Streaming) build on: it reads
 * the packets of one chunk or fragment into a MediaReaderH264Chunk, with the codec config packet in front of a
 * track's first sample and wherever its sample description changes.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	/**
	 * Caps the loop's steps. Every visited sample counts, taken or not, so a walk whose stops are
	 * never reached still ends after one million samples.
	 */
	private static final int MAX_CHUNK_SAMPLES = 1000000;

	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 256 * 1024;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	protected int nalUnitLen = 4;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	/** Reads the chunk's video samples (sampleVideoStart up to sampleVideoStop) and the audio and data in its time span. */
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		// The chunk's flags pass through unchanged. If exactly one of includeAudio and
		// includeVideo is set and includeData is off, readChunk treats this as a one-track read
		// too, using startSample and endSample and times in 100 ns.
		readChunk(chunk, chunk.includeAudio, chunk.includeVideo, chunk.includeData);
	}

	/** Reads the audio samples from startSample up to endSample (to the track's end without one). */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		// Fixing the flags to audio only makes oneTrack true, so the sample bounds come from
		// startSample and endSample rather than from sampleVideoStart and sampleVideoStop.
		readChunk(chunk, true, false, false);
	}

	/** Reads the video samples from startSample up to endSample (to the track's end without one). */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		readChunk(chunk, false, true, false);
	}

	/**
	 * Precondition: container and cursor are open; otherwise the chunk fails at once. Packets are
	 * appended to chunk.packets, so a reused chunk keeps its earlier packets.
	 */
	protected void readChunk(MediaReaderH264Chunk chunk, boolean audio, boolean video, boolean data)
	{
		synchronized (lock)
		{
			try
			{
				if (container == null || cursor == null)
				{
					chunk.successful = false;
					return;
				}
				// This is decided before the flags are masked by what the file contains. A
				// one-track request for a missing track keeps its sample bounds, reads nothing and
				// fails as empty.
				boolean oneTrack = audio != video && !data;
				audio &= cursor.containsAudio();
				video &= cursor.containsVideo();
				data &= cursor.containsData();

				long videoStart = oneTrack ? chunk.startSample : chunk.sampleVideoStart;
				// Stops become inclusive, and an unset stop becomes Long.MAX_VALUE, which means
				// the end time bounds the track instead. Example: sampleVideoStop 250 gives
				// videoStop 249.
				long videoStop = oneTrack ? (chunk.endSample >= 0 ? chunk.endSample - 1 : Long.MAX_VALUE) : (chunk.sampleVideoStop >= 0 ? chunk.sampleVideoStop - 1 : Long.MAX_VALUE);
				long startMs = chunk.timecodeStart >= 0 ? chunk.timecodeStart : 0;
				// When video is read from a start sample, that frame's time replaces
				// timecodeStart, so audio and data line up with the chunk's first frame.
				if (video && videoStart >= 0)
					startMs = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(videoStart));
				long endMs = chunk.timecodeDuration >= 0 && chunk.timecodeStart >= 0 ? chunk.timecodeStart + chunk.timecodeDuration : Long.MAX_VALUE;
				// With no explicit duration, the end time is the time of sample videoStop + 1, the
				// first frame of the next chunk.
				if (video && videoStop != Long.MAX_VALUE && endMs == Long.MAX_VALUE)
					endMs = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(videoStop + 1));

				long audioStart = -1;
				long audioStop = Long.MAX_VALUE;
				if (audio)
				{
					if (oneTrack && chunk.startSample >= 0)
					{
						audioStart = chunk.startSample;
						if (chunk.endSample >= 0)
							audioStop = chunk.endSample - 1;
					}
					else
					{
						// The sample mapped from startMs is clamped at 0. The loop then steps
						// forward while that sample lies before startMs and a next sample exists.
						// Example: with startMs 2000 and a mapped sample at 1989 ms, audio moves
						// on to the next sample, at or after 2000.
						audioStart = Math.max(0, cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startMs)));
						while (cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(audioStart)) < startMs && cursor.getAudioSampleValid(audioStart + 1))
							audioStart++;
					}
					cursor.setAudioSample(audioStart);
					cursor.resetAudioAtEnd();
				}
				if (video)
				{
					if (videoStart < 0)
						videoStart = 0;
					// An unset or negative videoStart was set to sample 0 just above.
					cursor.setVideoSample(videoStart);
					cursor.resetVideoAtEnd();
				}
				if (data)
				{
					long dataStart = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(startMs));
					// Data has no sample bound. If no data sample maps to startMs, data is left
					// out of this read.
					if (dataStart >= 0)
					{
						cursor.setDataSample(dataStart);
						cursor.resetDataAtEnd();
					}
					else
						data = false;
				}
				// Marks the data track at its end whenever data is not read, so the walk does not
				// stop on data samples.
				if (!data)
					cursor.setDataAtEnd();

				if (videoFileStream != null)
					videoFileStream.setDirecton(1);

				// Tracks that are not read start as done, so the loop ends once every read track
				// has passed its bound. The descriptions start at -1, so a track's first taken
				// sample gets a config packet unless its description is -1.
				boolean audioDone = !audio;
				boolean videoDone = !video;
				boolean dataDone = !data;
				long audioSampleDesc = -1;
				long videoSampleDesc = -1;

				for (int count = 0; count < MAX_CHUNK_SAMPLES && !cursor.isAtEnd() && !(audioDone && videoDone && dataDone); count++)
				{
					int type = cursor.getCurrentType();
					long sample = cursor.getSample();
					long timeMillis = cursor.getTimeMillis();

					boolean take = false;
					switch (type)
					{
						case 8:
							if (audioDone || !audio)
								break;
							// Without a sample stop, the end time is exclusive: an audio sample at
							// exactly endMs belongs to the next chunk. A done track's later
							// samples are skipped while the walk goes on for the other tracks.
							if (sample > audioStop || (audioStop == Long.MAX_VALUE && timeMillis >= endMs))
								audioDone = true;
							else
								take = true;
							break;
						case 9:
							if (videoDone || !video)
								break;
							if (sample > videoStop || (videoStop == Long.MAX_VALUE && timeMillis >= endMs))
								videoDone = true;
							else
								take = !chunk.keyFrameOnly || cursor.isKeyFrame();
							break;
						case 15:
						case 18:
							if (dataDone || !data)
								break;
							if (timeMillis >= endMs)
								dataDone = true;
							else
								take = onMetadataSample < 0 || sample != onMetadataSample;
							break;
						default:
							break;
					}

					if (take)
					{
						// The header values for getFramePacket are filled in for this sample;
						// index 1 is not written here. timeMillis is cast to int.
						chunkHeaderValues[0] = type;
						chunkHeaderValues[2] = (int)timeMillis;
						chunkHeaderValues[3] = getFirstByte(cursor);
						long sampleDesc = getSampleDesc(cursor, sample, type);

						// The audio config is added only when audioCodec is 10. Video always gets
						// its config when the description changes.
						if (type == 8 && audioCodec == 10 && sampleDesc != audioSampleDesc)
						{
							addConfigPacket(chunk, buildConfigPacket(8, getAudioCodecConfig(sampleDesc)), timeMillis, sample, sampleDesc, oneTrack);
							audioSampleDesc = sampleDesc;
						}
						else if (type == 9 && sampleDesc != videoSampleDesc)
						{
							addConfigPacket(chunk, buildConfigPacket(9, getVideoCodecConfig(sampleDesc)), timeMillis, sample, sampleDesc, oneTrack);
							videoSampleDesc = sampleDesc;
						}

						AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
						if (packet != null)
						{
							packet.setAbsTimecode(timeMillis);
							// The media data starts after the FLV header: 5 bytes for video,
							// audioExtraSize for audio and 0 for data. Only video packets can be
							// marked key.
							int dataOffset = type == 9 ? 5 : (type == 8 ? audioExtraSize : 0);
							chunk.packets.add(new MediaReaderH264Packet(packet, trackTimecode(type, sample, oneTrack), sample, sampleDesc, dataOffset, type == 9 && cursor.isKeyFrame()));
						}
						else
							chunk.successful = false;
					}
					// The cursor advances whether or not the sample was taken.
					cursor.moveNextSample();
				}

				// A read that takes nothing fails the chunk even without an error.
				if (chunk.packets.isEmpty())
					chunk.successful = false;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.readChunk[" + getContextStr() + "]", e);
				// Packets added before the exception stay in chunk.packets.
				chunk.successful = false;
			}
		}
	}

	/**
	 * A sample's time for the chunk's packets (timecodeAlt): in 100 ns units when one track is read (the Smooth
	 * Streaming fragments of fillChunkAudio/fillChunkVideo), at 90 kHz for a chunk of all tracks (the MPEG-TS
	 * segments of fillChunk).
	 */
	protected long trackTimecode(int type, long sample, boolean oneTrack)
	{
		long timeSL;
		switch (type)
		{
			case 8:
				timeSL = cursor.audioTimecodeToTimeSL(cursor.audioSampleToTimecode(sample));
				break;
			case 9:
				timeSL = cursor.videoTimecodeToTimeSL(cursor.videoSampleToTimecode(sample));
				break;
			default:
				timeSL = cursor.dataTimecodeToTimeMillis(cursor.dataSampleToTimecode(sample)) * 10000L;
				break;
		}
		// timeSL is in 100 ns units, and multiplying by 9/1000 turns it into 90 kHz ticks.
		// Example: 1 s is 10,000,000 units, which gives 90,000 ticks. Data times are in ms, so
		// they are scaled by 10,000 first.
		return oneTrack ? timeSL : Math.round(timeSL * 9 / 1000.0);
	}

	private final void addConfigPacket(MediaReaderH264Chunk chunk, AMFPacket configPacket, long timeMillis, long sample, long sampleDesc, boolean oneTrack)
	{
		// A track without config gets no config packet, and its samples follow as usual.
		if (configPacket == null)
			return;
		configPacket.setAbsTimecode(timeMillis);
		int type = configPacket.getType();
		// The config takes the sample's time and number. Its data offset of 5 or 2 matches the
		// header written by buildConfigPacket, and it is never marked key.
		chunk.packets.add(new MediaReaderH264Packet(configPacket, trackTimecode(type, sample, oneTrack), sample, sampleDesc, type == 9 ? 5 : 2, false));
	}

	/** An FLV codec config packet: AAC audio specific config or AVC decoder configuration record. */
	protected AMFPacket buildConfigPacket(int type, byte[] config)
	{
		if (config == null)
			return null;
		int headerLen = type == 9 ? 5 : 2;
		AMFPacket packet = new AMFPacket(type, 0, config.length + headerLen);
		byte[] data = packet.getData();
		// In the FLV tag format, a video byte with upper nibble 1 marks a key frame, and a second
		// byte of 0 marks a sequence header (config), not a frame.
		data[0] = type == 9 ? (byte)(0x10 | videoCodec) : (byte)audioType;
		data[1] = 0;
		// Copies the whole config in after the header.
		packet.addDataEx(config, 0, headerLen, config.length);
		return packet;
	}
}
