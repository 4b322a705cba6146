/*
 * Records a live stream by polling the stream's packet list from a daemon worker thread and
 * passing new packets to a media writer from MediaWriterFactory. startRecording resets all state,
 * opens the writer and starts the worker, which calls work() under writeLock. work() picks a start
 * packet, rebases every later packet's timecode onto it and queues audio, video and data in a
 * WriterContext. The context turns timecodes into per-kind steps and sends each pass as one batch.
 * onUnPublish and onPublish close and reopen the writer, carrying the last output timecode into
 * timecodeBase so the output timeline keeps counting up.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Live stream recorder that writes the stream's packets through a MediaWriter.
 */

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{

	private static final Class<LiveStreamRecorderMediaWriter> logClass = LiveStreamRecorderMediaWriter.class;
	
	/**
	 * Holds one work() pass's packets as parallel buffer and timecode lists per kind, so a single
	 * writePackets call carries audio, video and data together.
	 */
	class WriterContext
	{
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();

		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();

		/**
		 * Counts packets queued across all three kinds, so flush can skip the writer call when a
		 * pass queued nothing.
		 */
		int pendingCount = 0;

		// the writer takes each timecode as the step from the one before of its kind
		long lastAudioTimecode = 0;
		long lastVideoTimecode = 0;
		long lastDataTimecode = 0;

		/**
		 * Reference to the outer recorder, through which flush reaches its current mediaWriter and
		 * appendNext flag.
		 */
		LiveStreamRecorderMediaWriter writer = LiveStreamRecorderMediaWriter.this;

		public void addAudio(ByteBuffer buffer, long timecode)
		{
			audioBuffers.add(buffer);
			// With output timecodes 100, 123 and 146, this stores 100, 23 and 23; the first step
			// is measured from 0 because a new context starts at 0.
			audioTimecodes.add(new Long(timecode - lastAudioTimecode));
			lastAudioTimecode = timecode;
			pendingCount++;
		}

		public void addVideo(ByteBuffer buffer, long timecode)
		{
			videoBuffers.add(buffer);
			videoTimecodes.add(new Long(timecode - lastVideoTimecode));
			lastVideoTimecode = timecode;
			pendingCount++;
		}

		public void addData(ByteBuffer buffer, long timecode)
		{
			dataBuffers.add(buffer);
			dataTimecodes.add(new Long(timecode - lastDataTimecode));
			lastDataTimecode = timecode;
			pendingCount++;
		}

		/**
		 * Calls the writer when packets are pending or when sync is true; stopWriter passes true
		 * so the writer gets a final call even with nothing queued. The lists are cleared even
		 * when no writer exists, so anything queued then is dropped.
		 */
		final void flush(boolean sync)
		{
			if (writer.mediaWriter != null)
			{
				if (pendingCount > 0 || sync)
				{
					writer.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, writer.appendNext, sync);
				}
			}

			// Only the first batch after a reset carries appendNext as true; every later flush
			// sends false until resetState or startRecording sets it again.
			writer.appendNext = false;

			pendingCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}

	/**
	 * Added to every output timecode. After a republish it holds the previous session's last
	 * output timecode, so a packet 40 ms past the new start becomes 5040 if the old session ended
	 * at 5000.
	 */
	private long timecodeBase = 0;
	/**
	 * Absolute timecode of the chosen start packet; -1 makes work() search for a start point.
	 */
	private long startTimecode = -1;
	private boolean waitForVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, so the next pass resumes after it.
	 */
	private long lastPacketSeq = -1;
	/**
	 * Last timecode handed to the writer; -1 means nothing was written since the last reset.
	 */
	private long lastOutputTimecode = -1;
	/**
	 * Counters for the start search; they persist across passes until a reset.
	 */
	private int videoPacketCount = 0;
	private int packetCount = 0;
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	/**
	 * Set true on each reset and read by WriterContext.flush for the first batch of the next
	 * writer.
	 */
	boolean appendNext = true;

	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String writerType = null;

	/**
	 * MediaWriter Type
	 * @param writerType
	 */
	public void setMediaWriterType(String writerType)
	{
		this.writerType = writerType;
	}

	/**
	 * The sync flush must run before the writer is dropped, because work() and flush skip all
	 * writing once mediaWriter is null.
	 */
	private final void stopWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}

	/**
	 * The stream's append flag is set before the factory call, then the writer gets the current
	 * key-frame setting, which every reset sets to true.
	 */
	private final void openWriter(boolean isAppend)
	{
		stream.setAppend(isAppend);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), writerType, stream);
		mediaWriter.setVersionFile(this.isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
	}

	/**
	 * The worker is only asked to quit under writeLock. With blocking true, the caller polls every
	 * millisecond until the worker stops running, and the recorder state is set to 0 only after
	 * that.
	 */
	private final void stopWorker(boolean blocking)
	{
		synchronized (writeLock)
		{
			if (worker != null)
			{
				worker.quit();
			}
		}

		if (worker != null && blocking)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1L);
				}
				catch (Exception e)
				{
					// An interrupted sleep is logged and the wait loop continues.
					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.indexOf("", 16 + 38), e);
				}
			}
		}

		setRecorderState(0);
	}
	
	/**
	 * Start recording immediately
	 *
	 * @param stream Source of data for recording
	 * @param appendFile True if we are appending, else we are overwriting
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		startRecording(stream, (String) null, appendFile, null);
	}

	/**
	 * Start recording immediately
	 * @param stream Source of data for recording
	 * @param fileName File we want to write to, if null the stream's file for writing is used
	 * @param appendFile True if we are appending, else we are overwriting
	 */
	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean appendFile)
	{
		startRecording(stream, fileName, appendFile, null);
	}
	
	/**
	 * Not supported; only logs a warning.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> options, long segmentSize)
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.indexOf("", 259 / 41));
	}

	/**
	 * Not supported; only logs a warning.
	 */
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> options, long segmentDuration)
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.indexOf("", 19 - 15));
	}

	/**
	 * Not supported; only logs a warning.
	 */
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> options, String schedule)
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(19 * 59, ""));
	}
	

	/**
	 * Not supported; only logs a warning.
	 */
	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean appendFile, Map<String, Object> options, int recordType)
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.indexOf("", 46 - 48));
	}
	/**
	 * Start recording based on options defined
	 * @param stream MediaStream for publishing (recording)
	 * @param fileName File we want to write to, if null the stream's file for writing is used
	 * @param appendFile True if we are appending, else we are overwriting
	 * @param options Map of options
	 */
	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean appendFile, Map<String, Object> options)
	{
		// The old worker is asked to quit without waiting, and the old writer is flushed and
		// dropped before a fresh WriterContext replaces the old one. Only then are the path and
		// fields reset and the new writer and worker started. Any failure sets state -1 with the
		// exception's message.
		try
		{
			stopWorker(false);
			worker = null;

			stopWriter();
			writerContext = new WriterContext();

			this.stream = stream;

			setAppendFile(appendFile);

			if (fileName == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(fileName);

			currentOutputFile = getFilePath();

			// The client listener is attached only when streamRecorder is null; workStop removes
			// it.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastPacketSeq = -1;
			lastOutputTimecode = -1;
			timecodeBase = 0;
			videoPacketCount = 0;
			packetCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			appendNext = true;

			// Opened after the fields are reset, so the writer receives the reset key-frame
			// setting.
			openWriter(isAppendFile());

			worker = new LiveStreamRecorderWorker(this);
			// Daemon, so the worker thread does not keep the JVM alive.
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.indexOf("", -45 - -20), e);
		}
	}

	/**
	 * Stop recording
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			// Stop the segment schedule
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			// Unlike startRecording, this waits until the worker has stopped.
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(4 + 102, ""), e);
		}
	}

	/**
	 * Not supported; only logs a warning.
	 */
	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(17 * 13, ""));
	}
	
	/**
	 * lastOutputTimecode becomes the new timecodeBase before it is cleared. If nothing was written
	 * since the last reset (-1), the old base is kept.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			if (lastOutputTimecode != -1)
			{
				timecodeBase = lastOutputTimecode;
			}

			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastPacketSeq = -1;
			lastOutputTimecode = -1;
			videoPacketCount = 0;
			packetCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			appendNext = true;
		}
	}

	@Override
	public void onPublish()
	{
		debug(logClass, JSON.indexOf("", 59 * 9));

		synchronized (writeLock)
		{
			resetState();
			// The reset runs first, so the new writer starts with cleared counters and appendNext
			// true. The writer is opened with append true.
			openWriter(true);
		}
	}

	@Override
	public void onUnPublish()
	{
		debug(logClass, JSON.indexOf("", 60 - -52));

		// The writer is flushed and dropped before the reset, so the final batch is written with
		// the old session's state.
		synchronized (writeLock)
		{
			stopWriter();
			resetState();
		}
	}

	/**
	 * Stops the writer under the lock, then detaches the client listener if one was attached.
	 */
	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			stopWriter();
		}

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}
	
	/**
	 * Source of the packets to record
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		// work() reads packets only through this method.
		return stream.getPlayPackets();
	}

	/**
	 * Writes the packets received since the last call to the MediaWriter
	 */
	@Override
	public void work()
	{													
		// The whole pass holds writeLock, so onPublish and onUnPublish cannot swap the writer in
		// the middle of a batch.
		synchronized (writeLock)
		{
			try
			{ 															
				setRecorderState(1);

				if (stream != null && mediaWriter != null)
				{
					List<AMFPacket> packets = getPlayPackets();

					if (packets != null)
					{
						int c = packets.size();

						if (c != 0)
						{
							long minSeq = ((AMFPacket) packets.get(0)).getSeq(); // Get the first sequence
							
							// Packets are located by sequence offset from the list's first entry.
							// With minSeq 500 and lastPacketSeq 507, the pass begins at index 8.
							// If the list has dropped packets past the last one seen, the offset
							// is negative and is clamped to 0.
							int start = lastPacketSeq == -1 ? 0 : (int) (lastPacketSeq - minSeq + 1);
							
							if (start < 0)
								start = 0;

							// A start at or beyond c means no new packets, and no flush happens.
							if (start < c)
							{
								// Find the initial packet (type 9 = video, 8 = audio)
								if (startTimecode == -1)
								{
									// Scans from the newest packet back. Without key-frame start
									// it picks the newest audio or video packet; with it, the
									// newest video key frame. If no video packet has been counted
									// and the count passes 20, an audio packet is taken: in an
									// audio-only buffer of 30 packets, index c-21 gets count 21
									// and becomes the start.
									for (int i = c - 1; i >= 0; i--)
									{
										AMFPacket packet = packets.get(i);
																					
										int type = packet.getType();										

										if (type == 9 || type == 8)
										{
											packetCount++;

											if (!isStartOnKeyFrame())
											{
												start = i;
												startTimecode = packet.getAbsTimecode();
												break;
											}
											else if (type == 9)
											{											
												videoPacketCount++;

												if (FLVUtils.isVideoKeyFrame(packet))
												{
													start = i;
													startTimecode = packet.getAbsTimecode();
													break;
												}
											}
											else if (videoPacketCount == 0 && packetCount > 20)
											{
												start = i;
												startTimecode = packet.getAbsTimecode();
												break;
											}
										}
									}
								}

								// If no start was found, nothing is queued and lastPacketSeq stays
								// unchanged, so the next pass searches the buffer again.
								if (startTimecode >= 0)
								{
									for (int i = start; i < c; i++)
									{
										AMFPacket packet = packets.get(i);
																				
										int type = packet.getType();										
										// Updated before any skip, so skipped packets are not
										// examined again.
										lastPacketSeq = packet.getSeq();
										int len = packet.getSize();										

										if (!isRecordData() && type != 9 && type != 8)
										{
											continue;
										}

										boolean discardPacket = false;

										if (type == 9 && len >= 2)
										{										
											int firstByte = packet.getFirstByte();
											int secondByte = packet.getSecondByte();

											// Drops two-byte video packets whose first byte has
											// both bits of 0x50 set and whose second byte is 0 or
											// 1.
											if (len == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
											{
												discardPacket = true;
											}
										}

										if (discardPacket)
										{
											continue;
										}

										long absTimecode = packet.getAbsTimecode();		
										long timecode = absTimecode - startTimecode;

										// Packets earlier than the start are dropped; with a start
										// of 10000, audio at 9980 gives -20 and is skipped.
										if (timecode < 0)
										{
											continue;
										}

										lastOutputTimecode = timecode + timecodeBase;
										
										if (type == 8)
										{
											// Checked only on the first audio packet written after
											// a reset. For codec id 10 the stream's config packet
											// at this timecode is queued ahead of the packet with
											// the same timecode. The flag is cleared even when the
											// lookup fails or the codec differs.
											if (needAudioConfig)
											{
												int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

												// Check codec source if AAC
												if (audioCodecId == 10)
												{
													try
													{
														// Get configuration audio packet
														AMFPacket configPacket = stream.getAudioCodecConfigPacket(absTimecode);

														if (configPacket != null)
														{															
															writerContext.addAudio(configPacket.getDataBuffer(), lastOutputTimecode);
														}
													}
													catch (Exception e)
													{
														setRecorderState(-1, e.getLocalizedMessage());
														WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(29 * 13, ""), e);
													}
												}

												needAudioConfig = false;
											}
										}
										else if (type == 9)
										{											
											if (needVideoConfig)
											{												
												int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

												// Same one-time lookup for video codec ids 7 and 12,
												// placing the config packet before the first written
												// video packet.
												if (videoCodecId == 7 || videoCodecId == 12)
												{
													try
													{
														// Get configuration video packet
														AMFPacket configPacket = stream.getVideoCodecConfigPacket(absTimecode);

														if (configPacket != null)
														{
															writerContext.addVideo(configPacket.getDataBuffer(), lastOutputTimecode);
														}
													}
													catch (Exception e)
													{
														setRecorderState(-1, e.getLocalizedMessage());
														WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(53 + 83, ""), e);
													}
												}
												needVideoConfig = false;
											}
										}

										// Data packets: update cue point timecodes
										if (type == 18 || type == 15)
										{
											// Rewrites the cue point timecode in data packets to
											// the output timecode; a null result keeps the
											// original packet.
											AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, lastOutputTimecode);

											if (newPacket != null)
												packet = newPacket;
										}
										
										// Process Packet
										switch (type)
										{
										case 8:
											writerContext.addAudio(packet.getDataBuffer(), lastOutputTimecode);
											break;
										case 9:
											writerContext.addVideo(packet.getDataBuffer(), lastOutputTimecode);
											break;
										// Anything other than audio or video that got this far is
										// data, which passed only because isRecordData is true.
										default:
											writerContext.addData(packet.getDataBuffer(), lastOutputTimecode);
											break;
										}
									}
								}
								// One flush per pass that found new packets, even when none were
								// queued.
								writerContext.flush(false);
							}
						}
					}
				}												
			}
			catch (Exception e)
			{
				// Any failure in a pass sets state -1 with the exception text and asks the worker
				// to quit.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.indexOf("", 13 * 63) + getStreamName() + JSON.indexOf("", 412 / 107) + getCurrentFile(), e);
				worker.quit();
			}
		}
	}
}
