/*
 * Records a live stream's audio, video and data packets into an MP4 (QuickTime) file. A start or
 * publish call opens the output file and a temporary side file, then a daemon worker calls work()
 * repeatedly under writeLock. Each call reads the stream's buffered packets from where the last
 * call stopped, filters them, converts them to segment-relative timecodes and adds them to
 * per-track writer contexts. closeFiles hands both files to QTWriterUtils, writes the moov atom
 * and raises the write-complete notification. Size, duration, schedule or timecode-discontinuity
 * rules go through splitSegment, which closes the current file and opens the next one while
 * keeping lastPacketSeq, so no packet is read twice.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	/**
	 * Class key used to fetch this recorder's logger.
	 */
	private static final Class<LiveStreamRecorderMP4> CLASS = LiveStreamRecorderMP4.class;
	/**
	 * Main output file. isFileOpen requires both this and tmpRandomAccessFile to be non-null, and
	 * work() writes nothing otherwise.
	 */
	private RandomAccessFile mediaRandomAccessFile = null;
	private RandomAccessFile tmpRandomAccessFile = null;
	private File tmpFile = null;
	/**
	 * Absolute timecode of the packet that starts the current segment; every track timecode is
	 * absTimecode minus this. A value of -1 makes work() search the buffer for a start packet.
	 */
	private long segmentStartTimecode = -1;
	/**
	 * While true, video packets are dropped until the first key frame. splitSegment clears it
	 * because video splits happen on a key frame that is then written to the new file.
	 */
	private boolean awaitingFirstVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet work() consumed, kept across splits so the next pass
	 * resumes right after it; -1 means start from the beginning of the buffer.
	 */
	private long lastPacketSeq = -1;
	/**
	 * This counter and mediaPacketCount are used only by the start-packet search and keep growing
	 * across passes until resetState.
	 */
	private int videoFrameCount = 0;
	private int mediaPacketCount = 0;
	/**
	 * Writer context for the open file. The three tracks are fetched from it lazily, the first
	 * time codec info is needed, and resetState clears them all.
	 */
	private QTWriterContext writerContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * One-shot flags, set again by resetState for each new file: codec info is extracted once per
	 * track and the first audio or video timecode may be forced to zero.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecInfo = true;
	private boolean needAudioTimecodeReset = true;
	private boolean needVideoTimecodeReset = true;
	private boolean needOnTimeCoordInfo = true;
	/**
	 * Set once any video packet has been seen. After that only video key frames may trigger a
	 * split, never audio. resetState does not clear it.
	 */
	private boolean sawVideoPacket = false;
	/**
	 * The warned* flags mean "warning still pending": each one is logged once and then set false
	 * until resetState restores it.
	 */
	private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;
	/**
	 * Number of leading bytes skipped before the payload in each packet. Video uses 5 for codec 7
	 * and audio uses 2 for codec 10; both start at 1.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	/**
	 * Duration already in the file when appending. It is added to rewritten cue-point timecodes so
	 * they stay file-relative.
	 */
	private long appendDurationMillis = 0;
	/**
	 * Makes sure the write-complete and segment-end notifications fire once for each file openFile
	 * opens.
	 */
	private boolean writeCompletePending = true;
	private boolean recordOnMetaData = false;

	/**
	 * Type of the packet chosen as the segment start. The first audio timecode is forced to 0 only
	 * when this is 8.
	 */
	private int startPacketType;

	/**
	 * Last absolute timecode written for each packet type. A later packet older than this one
	 * stops the current pass.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Out-of-order packets counted since the last good one. More than 10 of either kind forces a
	 * new segment at the end of work().
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	private boolean warnedDroppedAudio = true;
	private boolean warnedDroppedVideo = true;
	/**
	 * Reusable MP3 header buffer and sample clocks for calculated audio timecodes. A sample rate
	 * of -1 means the clock is not yet seeded.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	private long aacSampleCount = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	/**
	 * When set, timecode corrections are printed to standard output.
	 */
	private boolean debugVideoTimecode = false;
	private boolean debugAudioTimecode = false;

	/**
	 * Result of the most recent addPacket, checked after each write.
	 */
	private MediaWriterStatus writeStatus = null;

	private final boolean isFileOpen()
	{
		if (mediaRandomAccessFile == null || tmpRandomAccessFile == null)
			return false;

		return true;
	}

	/**
	 * The order matters: the temp data is flushed and the moov atom written while both handles are
	 * still open, and only then are the files closed and the temp file deleted. With no
	 * writerContext the file is closed without a moov atom. Every handle is set to null even when
	 * close fails, so a second call only has the notification left to do, and writeCompletePending
	 * blocks that.
	 */
	private final void closeFiles()
	{
		synchronized(writeLock)
		{
			if (writerContext != null)
			{
				if (mediaRandomAccessFile != null && tmpRandomAccessFile != null)
				{
					QTWriterUtils.flush(mediaRandomAccessFile, tmpRandomAccessFile, writerContext);
					QTWriterUtils.writeMOOVAtom(mediaRandomAccessFile, writerContext);
				}
			}

			if (mediaRandomAccessFile != null)
			{
				try
				{
					mediaRandomAccessFile.close();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(CLASS).error(contextStr + JSON.indexOf("", 54 + 61), e);
				}
			}
			mediaRandomAccessFile = null;

			if (tmpRandomAccessFile != null)
			{
				try
				{
					tmpRandomAccessFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.indexOf("", 654 / 122), e);
				}
			}
			tmpRandomAccessFile = null;

			if (tmpFile != null && tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.indexOf("", -7 + 54), e);
				}
			}
			tmpFile = null;

			if (stream != null && writeCompletePending)
			{
				// Notifies the application that the file at the current path is finished. This
				// must come after the moov atom is written, so listeners see a complete file.
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
				notifySegmentEnd(this);
				writeCompletePending = false;
			}
		}
	}

	/**
	 * Opens one output file. An append is kept only if the file exists and
	 * QTWriterUtils.loadForAppend succeeds; otherwise the file is truncated and a new header is
	 * written. On any exception the recorder state is set to -1 and the handles may stay null, so
	 * isFileOpen reports false and startRecording starts no worker.
	 */
	private final void openFile(File file, boolean appendFile)
	{
		try
		{
			if (appendFile)
			{
				// An append was asked for but there is no file yet, so a new file is written
				// instead.
				appendFile = file.exists();
			}

			writeCompletePending = true;

			writerContext = new QTWriterContext();
			writerContext.setOutPath(file.getAbsolutePath());

			// The temporary file lives next to the output file under a suffixed name, and any
			// leftover from an earlier run is removed first.
			tmpFile = new File(file.getAbsolutePath() + Base64.lastIndexOf(7 * 55, ""));
			if (tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			this.mediaRandomAccessFile = new WowzaRandomAccessFile(file, JSON.indexOf("", -47 - 62));
			this.tmpRandomAccessFile = new WowzaRandomAccessFile(tmpFile, JSON.indexOf("", 43 + 77));
			writerContext.setTmpOut(tmpRandomAccessFile);

			notifySegmentStart(this);

			if (mediaRandomAccessFile != null && tmpRandomAccessFile != null)
			{
				if (appendFile)
				{
					// A file that cannot be loaded for append is truncated to zero length and then
					// handled as a new file.
					if (!QTWriterUtils.loadForAppend(mediaRandomAccessFile, tmpRandomAccessFile, writerContext))
					{
						appendFile = false;
						try
						{
							mediaRandomAccessFile.setLength(0);
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
				}

				// The header choice depends on the context's own append flag as set by
				// loadForAppend, not on the local appendFile.
				if (!writerContext.isAppend())
				{
					QTWriterUtils.writeNewFileHeader(mediaRandomAccessFile, writerContext);
				}

				// Both handles are moved to their ends so new samples follow the header or the
				// data already in the file.
				mediaRandomAccessFile.seek(mediaRandomAccessFile.length());
				tmpRandomAccessFile.seek(tmpRandomAccessFile.length());
			}

			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error(contextStr + JSON.indexOf("", 63 - 19) + file + Base64.lastIndexOf(7 * 51, ""), e);
		}
	}

	@Override
	public void onPublish()
	{
		// Resets the counters, then opens baseFilePath with append requested, so a republish
		// continues the existing file when loadForAppend accepts it.
		debug(CLASS, Base64.lastIndexOf(824 / 134, ""));

		synchronized(writeLock)
		{
			resetState();
			openFile(new File(this.baseFilePath), true);
		}
	}

	@Override
	public void onUnPublish()
	{
		// closeFiles needs writerContext to write the moov atom, so it must run before resetState
		// clears the context.
		debug(CLASS, Base64.lastIndexOf(122 + 96, ""));

		synchronized(writeLock)
		{
			closeFiles();
			resetState();
		}
	}

	/**
	 * Asks the worker to quit under writeLock, then (when asked) polls every millisecond until it
	 * stops. The wait happens outside the lock, so a worker blocked on writeLock inside work() can
	 * still get through and finish.
	 */
	private final void stopWorker(boolean waitForFinish)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && waitForFinish)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(CLASS).error(contextStr + JSON.indexOf("", -61 - 39), e);
				}
			}
		}
		setRecorderState(0);
	}

	/**
	 * Used when a schedule cannot be set up. It records the error as state -1 and resolves the
	 * file path and flags as a normal start would, but opens no file and starts no worker. A
	 * splitOnTcDiscontinuity of 1 turns splitting on, 2 turns it off, and any other value leaves
	 * it unchanged.
	 */
	private final void setupRecording(String baseFile, boolean allowVersiioning, int splitOnTcDiscontinuity, String startErrorStr)
	{

		setRecorderState(-1, startErrorStr);

		if (baseFile == null)
		{
			File file = this.stream.getStreamFileForWrite(this.stream.getName(), Base64.lastIndexOf(932 / 141, ""), this.stream.getQueryStr());
			setFilePath(file.getAbsolutePath());
		}
		else
		{
			setFilePath(baseFile);
		}

		// baseFilePath gets only the file name, not the absolute path.
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		setAppendFile(allowVersiioning);
		if (splitOnTcDiscontinuity == 1)
			setSplitOnTcDiscontinuity(true);
		else if (splitOnTcDiscontinuity == 2)
			setSplitOnTcDiscontinuity(false);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		// Uses the stream's default file, no rule properties and discontinuity mode 0, which
		// leaves the split setting as it is.
		startRecording(stream, null, appendFile, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String baseFile, boolean appendFile)
	{
		startRecording(stream, baseFile, appendFile, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFile, Map<String, Object> ruleProperties, long maxSizeBytes)
	{
		// splitType 2 means size-based splitting: work() sets splitNow when file length plus the
		// next packet would pass the segment size. Appending is turned off and discontinuity
		// splitting on.
		this.splitType = 2;
		setSegmentSize(maxSizeBytes);
		setVersionFile(true);
		startRecording(stream, baseFile, false, ruleProperties, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFile, Map<String, Object> ruleProperties, long maxDurationInMs)
	{
		// splitType 3 means duration-based splitting: work() sets splitNow once a timecode reaches
		// the segment duration.
		this.splitType = 3;
		setSegmentDuration(maxDurationInMs);
		setVersionFile(true);
		startRecording(stream, baseFile, false, ruleProperties, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFile, Map<String, Object> ruleProperties, String scheduledCronEntry)
	{
		// splitType 1 means schedule-based splitting. work() itself never sets splitNow for this
		// type.
		this.splitType = 1;
		setVersionFile(true);
		if (!StringUtils.isEmpty(scheduledCronEntry))
		{
			CrontabEvent segmentSchedule = createSegmentSchedule(scheduledCronEntry, this, isDebug());
			// An error field above -1 means the cron entry failed to parse. The recorder is then
			// set up in the error state and is not started.
			if (segmentSchedule.getErrorField() > -1)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.indexOf("", 47 * 21) + segmentSchedule.getError());
				setupRecording(baseFile, false, 1, contextStr + Base64.lastIndexOf(-31 - 61, "") + segmentSchedule.getError());
				return;
			}
			// The schedule is marked as just run and started before recording begins.
			segmentSchedule.setLastRun();
			segmentSchedule.start();
			startRecording(stream, baseFile, false, ruleProperties, 1);
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.indexOf("", 61 - -12) + scheduledCronEntry + JSON.indexOf("", -33 + 104));
			setupRecording(baseFile, false, 1, contextStr + Base64.lastIndexOf(49 * 23, "") + scheduledCronEntry + Base64.lastIndexOf(-12 - -34, ""));
		}
	}

	@Override
	public void startRecording(IMediaStream stream, String baseFile, boolean appendFile, Map<String, Object> ruleProperties)
	{
		startRecording(stream, baseFile, appendFile, ruleProperties, 0);
	}

	/**
	 * Main start path. It stops any earlier worker without waiting, closes the earlier files,
	 * resolves the target file, opens it and starts a new daemon worker only if both handles
	 * opened.
	 */
	@Override
	public void startRecording(IMediaStream stream, String baseFile, boolean appendFile, Map<String, Object> ruleProperties, int splitOnTcDiscontinuity)
	{
		try
		{
			stopWorker(false);
			worker = null;
			// Any file left from an earlier run is finalized before this.stream is replaced.
			closeFiles();

			this.stream = stream;

			setAppendFile(appendFile);
			if (baseFile == null)
			{
				File file = this.stream.getStreamFileForWrite(this.stream.getName(), JSON.indexOf("", 178 / 36), this.stream.getQueryStr());
				setFilePath(file.getAbsolutePath());
			}
			else
			{
				setFilePath(baseFile);
			}

			debug(CLASS, Base64.lastIndexOf(923 / 163, "") + this.getFilePath());

			setBaseFilePath(getFilePath());
			recordStartTime = DateTime.now();
			segmentNumber = 0;

			// A client listener is registered only when there is no streamRecorder.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			segmentStartTimecode = -1;
			awaitingFirstVideoKeyFrame = true;
			lastPacketSeq = -1;
			videoFrameCount = 0;
			mediaPacketCount = 0;

			if (splitOnTcDiscontinuity == 1)
				setSplitOnTcDiscontinuity(true);
			else if (splitOnTcDiscontinuity == 2)
				setSplitOnTcDiscontinuity(false);

			// An existing file is appended to only when appending was asked for, the file exists
			// and no split rule is active (splitType 0).
			boolean mayAppend = false;
			File file = new File(getFilePath());
			if (isAppendFile() && file.exists() && splitType == 0)
				mayAppend = true;

			if (mayAppend)
			{
			}
			else if (!isVersionFile())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
				}
			}
			else if (isVersionFile() && splitType != 0 || (splitType == 0 && file.exists()))
			{
				if (streamRecorder != null)
				{
					file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
				}
				else
				{
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					file = new File(fileVersionDelegate.getFilename(this));
				}
				setFilePath(file.getAbsolutePath());
			}

			openFile(file, mayAppend);
			this.file = file;

			// If openFile failed, no worker is started and the recorder keeps the error state
			// openFile set.
			if (isFileOpen())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error(contextStr + JSON.indexOf("", -25 - 16), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			debug(CLASS, JSON.indexOf("", 7 - 58) + getFilePath());

			// Stops the split schedule first so it cannot trigger during shutdown. The worker is
			// then waited for, but this method does not close the files itself.
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error(contextStr + Base64.lastIndexOf(47 + 62, ""), e);
		}
	}

	/**
	 * Clears all state tied to one output file, including writerContext. It must therefore run
	 * after closeFiles and before openFile creates a new context. sawVideoPacket, startPacketType,
	 * splitNow and the header sizes are not reset here.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			segmentStartTimecode = -1;
			awaitingFirstVideoKeyFrame = true;
			lastPacketSeq = -1;
			videoFrameCount = 0;
			mediaPacketCount = 0;
			needAudioCodecInfo = true;
			needVideoCodecInfo = true;
			needDataCodecInfo = true;
			needAudioTimecodeReset = true;
			needVideoTimecodeReset = true;
			needOnTimeCoordInfo = true;
			writerContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;
			warnedAudioCodec = true;
			warnedVideoCodec = true;

			appendDurationMillis = 0;
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			warnedDroppedAudio = true;
			warnedDroppedVideo = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;
			currentDuration = 0;
			currentSize = 0;
			mp3HeaderBytes = null;
			mp3HeaderData = null;

			aacFrame = null;
			aacSampleRate = -1;
			aacSampleCount = -1;

			mp3SampleRate = -1;
			mp3SampleCount = -1;

			writeStatus = null;
		}
	}

	@Override
	public void workStop()
	{
		// Called when the worker stops. It finalizes the file and detaches the listener registered
		// in startRecording.
		synchronized(writeLock)
		{
			closeFiles();
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	/**
	 * Get packets to record. Override to modify packets before recording. This method is called within a sync block.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	@Override
	public void work()
	{
		// All writing happens under writeLock, so start, stop and split calls from other threads
		// cannot interleave with a pass.
		synchronized(writeLock)
		{
			AMFPacket mediaPacket = null;
			try
			{
				setRecorderState(1);

				if (stream == null || !isFileOpen())
					return;

				List<AMFPacket> packets = this.getPlayPackets();
				if (packets == null)
					return;

				int packetCount = packets.size();
				if (packetCount == 0)
					return;

				mediaPacket = packets.get(0);

				long firstPacketSeq = mediaPacket.getSeq();

				// Resumes right after the last consumed packet. For example, if the buffer holds
				// seq 100..149 and lastPacketSeq is 120, startIndex is 21 (seq 121). If the buffer
				// has already moved past that point, the negative index is clamped to 0; an index
				// at or past the end means nothing new has arrived.
				int startIndex = (lastPacketSeq == -1) ? 0 : (int) ((lastPacketSeq - firstPacketSeq) + 1);

				if (startIndex < 0)
				{
					startIndex = 0;
				}

				if (startIndex >= packetCount)
				{
					return;
				}

				// Looks for a start packet from newest to oldest, counting only audio (8) and
				// video (9) packets. Without start-on-key-frame, the newest of these is used.
				// Otherwise the newest video key frame is used, or, once more than 20 audio and
				// video packets have been counted with no video frame, the newest audio packet. If
				// nothing qualifies, lastPacketSeq stays -1 and the next pass scans the whole
				// buffer again.
				if (segmentStartTimecode == -1)
				{
					for (int i = packetCount - 1; i >= 0; i--)
					{
						mediaPacket = packets.get(i);
						int type = mediaPacket.getType();

						if (type != 9 && type != 8)
						{
							continue;
						}

						mediaPacketCount++;

						// take the latest audio or video packet if start on key frame is not required
						if (!isStartOnKeyFrame())
						{
							startIndex = i;
							segmentStartTimecode = mediaPacket.getAbsTimecode();
							startPacketType = mediaPacket.getType();
							break;
						}
						else if (type == 9)
						{
							videoFrameCount++;
							// look for video key frame if start on key frame is required
							if (FLVUtils.isVideoKeyFrame(mediaPacket))
							{
								startIndex = i;
								segmentStartTimecode = mediaPacket.getAbsTimecode();
								startPacketType = mediaPacket.getType();
								break;
							}
						}
						else if (videoFrameCount == 0 && mediaPacketCount > 20)
						{
							startIndex = i;
							segmentStartTimecode = mediaPacket.getAbsTimecode();
							startPacketType = mediaPacket.getType();
							break;
						}
					}
				}

				if (segmentStartTimecode >= 0)
				{
					for (int i = startIndex; i < packetCount; i++)
					{
						mediaPacket = packets.get(i);

						int packetType = mediaPacket.getType();
						// Set before any filtering, so skipped and dropped packets are never read
						// again.
						lastPacketSeq = mediaPacket.getSeq();

						byte[] data = mediaPacket.getData();
						int dataSize = mediaPacket.getSize();

						if (packetType == 9)
							sawVideoPacket = true;

						// Data packets (18 and 15) are skipped unless data recording is on.
						if ((packetType == 18 || packetType == 15) && !isRecordData())
						{
							continue;
						}

						if (dataSize <= 0)
							continue;

						int firstByte = mediaPacket.getFirstByte();
						boolean writePacket = true;
						if (awaitingFirstVideoKeyFrame && packetType == 9)
						{
							writePacket = false;
							if (FLVUtils.isVideoKeyFrame(mediaPacket))
							{
								writePacket = true;
								awaitingFirstVideoKeyFrame = false;
							}
						}

						if (packetType == 9 && dataSize >= 2)
						{
							int secondByte = mediaPacket.getSecondByte();

							// drop two-byte video packets with these header bits whose second byte is 0 or 1
							if (dataSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
							{
								writePacket = false;
							}

							int videoCodec = FLVUtils.getVideoCodec(firstByte);
							// Codec config packets are never written as samples; codec info is
							// read from the stream separately when a track needs it.
							if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
							{
								writePacket = false;
							}
						}

						if (packetType == 8 && dataSize >= 2)
						{
							int secondByte = mediaPacket.getSecondByte();
							int audioCodec = FLVUtils.getAudioCodec(firstByte);
							// For audio codec 10, only packets whose second byte is 0x01 are
							// written.
							if (audioCodec == 10 && secondByte != 0x01)
							{
								writePacket = false;
							}
						}

						if (packetType == 8)
						{
							// An older timecode makes the loop break. Since lastPacketSeq already
							// points at this packet, the packet is dropped and the packets after
							// it are handled on the next pass.
							if (lastAudioTimecode >= 0 && mediaPacket.getAbsTimecode() < lastAudioTimecode)
							{
								if (warnedDroppedAudio)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(contextStr + Base64.lastIndexOf(31 + 78, "") + mediaPacket.getAbsTimecode() + "" + lastAudioTimecode);
									warnedDroppedAudio = false;
								}
								droppedAudioCount++;

								break;
							}
						}
						else if (packetType == 9)
						{
							if (lastVideoTimecode >= 0 && mediaPacket.getAbsTimecode() < lastVideoTimecode)
							{
								if (warnedDroppedVideo)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(contextStr + Base64.lastIndexOf(1018 / 172, "") + mediaPacket.getAbsTimecode() + "" + lastVideoTimecode);
									warnedDroppedVideo = false;
								}
								droppedVideoCount++;

								break;
							}
						}
						else if (packetType == 18 || packetType == 15)
						{
							if (lastDataTimecode >= 0 && mediaPacket.getAbsTimecode() < lastDataTimecode)
							{
								break;
							}
						}

						if (writePacket)
						{
							long absTimecode = mediaPacket.getAbsTimecode();
							// Packets older than the segment start produce negative timecodes and
							// are not written.
							long timecode = absTimecode - segmentStartTimecode;

							if (timecode >= 0)
							{
								currentDuration = timecode;
								// Size is estimated as the file's current length plus this packet.
								currentSize = this.file.length() + mediaPacket.getSize();

								// Only sets the flag. The split itself happens on the next video
								// key frame, or on the next audio packet when no video has been
								// seen. For example, with a 10,000,000-byte limit, a file of
								// 9,999,500 bytes and a 600-byte packet, 10,000,100 passes the
								// limit.
								if (!splitNow)
								{
									switch (splitType)
									{
										case 2:
											if (this.file.length() + mediaPacket.getSize() > getSegmentSize())
												splitNow = true;
											break;
										case 3:
											if (timecode >= getSegmentDuration())
												splitNow = true;
											break;
										default:
											break;
									}
								}

								if (packetType == 8)
								{
									lastAudioTimecode = mediaPacket.getAbsTimecode();
									droppedAudioCount = 0;

									int audioCodec = FLVUtils.getAudioCodec(firstByte);
									// Only audio codecs 10, 2 and 11 are written; any other codec
									// is warned about once and skipped.
									if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
									{
										if (warnedAudioCodec)
										{
											String audioCodecStr = MediaUtils.audioCodecTypeToString(audioCodec);
											WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.indexOf("", 5 + 15) + audioCodecStr);
											warnedAudioCodec = false;
										}
										continue;
									}

									// Audio-only streams split on audio. The closing track's last
									// sample duration is set from this packet's time before the
									// file is closed.
									if (splitNow && !sawVideoPacket)
									{
										debug(CLASS, JSON.indexOf("", 118 - 114) + timecode + JSON.indexOf("", -45 - -16) + this.file.getName() + Base64.lastIndexOf(17 * 49, "") + this.file.length() + JSON.indexOf("", 21 - 57) + dataSize);
										audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(timecode));
										splitSegment(mediaPacket, true);
									}

									// After a split, resetState has cleared the tracks, so this
									// packet fetches a fresh audio track from the new
									// writerContext.
									if (needAudioCodecInfo)
									{
										if (audioCodec == 10)
										{
											audioHeaderSize = 2;

											if (audioTrack == null)
											{
												audioTrack = writerContext.getAudioTrack();
											}
											QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, absTimecode);
										}
										else if (audioCodec == 2)
										{
											if (audioTrack == null)
											{
												audioTrack = writerContext.getAudioTrack();
											}
											QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(data, audioTrack);
										}
										else if (audioCodec == 11)
										{
											if (audioTrack == null)
											{
												audioTrack = writerContext.getAudioTrack();
											}
											QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(data, audioTrack);
										}
										needAudioCodecInfo = false;
									}

									// The first audio timecode in the file becomes 0 only if the
									// segment started on an audio packet.
									if (needAudioTimecodeReset)
									{
										if (startPacketType == 8)
											timecode = 0;
										needAudioTimecodeReset = false;
									}

									// adjust the audio timecode from the MP3 or AAC sample count
									if (isUseCalculatedAudioTimecodes())
									{
										// test for MP3 Audio
										if (dataSize >= 5 && audioCodec == 2)
										{
											// The buffer and header holder are allocated once and
											// reused for every MP3 packet.
											if (mp3HeaderBytes == null)
											{
												mp3HeaderBytes = new byte[4];
												mp3HeaderData = new MP3HeaderData();
											}

											// Copies the four bytes after the one-byte audio tag
											// header into the header buffer; the dataSize >= 5
											// check guarantees they exist.
											System.arraycopy(mediaPacket.getData(), 1, mp3HeaderBytes, 0, 4);
											int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
											// A sync word of 0 means no header was found, and the
											// timecode is then left unchanged.
											if (syncWord != 0)
											{
												MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3HeaderData);
												int mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
												int currentMp3Rate = MP3BufferedDecoder.frequency(mp3HeaderData);
												// A new or changed sample rate seeds the sample
												// clock from the absolute timecode. For example,
												// 1000 ms at 44100 Hz gives 44100 samples.
												if (mp3SampleRate == -1 || mp3SampleRate != currentMp3Rate)
												{
													mp3SampleRate = currentMp3Rate;
													mp3SampleCount = (long) Math.round(((double) absTimecode * (double) mp3SampleRate) / 1000.0);
												}
												else
												{
													// Expected time after one more frame. With 44100
													// samples, 1152 samples per frame and 44100 Hz, this
													// is round(1000 * 45252 / 44100) = 1026. A packet at
													// 1026 differs by 0, so the count simply advances by
													// 1152. A packet at 1030 differs by 4, so the clock
													// is re-seeded to 45423 and timecode is increased by
													// 4.
													long timeCodeNow = (long) Math.round(1000.0 * (double) (mp3SampleCount + mp3SamplesPerFrame) / (double) mp3SampleRate);
													int diff = (int) Math.abs(timeCodeNow - absTimecode);
													if (debugAudioTimecode)
													{
														System.out.println(JSON.indexOf("", 1174 / 170) + diff + Base64.lastIndexOf(75 + 55, "") + timeCodeNow + "" + absTimecode + "" + mp3SampleRate);
													}

													if (diff > 1)
													{
														mp3SampleCount = (long) Math.round(((double) absTimecode * (double) mp3SampleRate) / 1000.0);
														if (debugAudioTimecode)
														{
															System.out.println(JSON.indexOf("", 51 + 93) + timecode + JSON.indexOf("", 4 - -58) + (timecode + (absTimecode - timeCodeNow)));
															System.out.println(Base64.lastIndexOf(55 * 51, "") + mp3SampleCount);
														}
														timecode = timecode + (absTimecode - timeCodeNow);
													}
													else
													{
														mp3SampleCount += mp3SamplesPerFrame;
													}
												}
											}
										}
										else if (audioCodec == 10 && audioTrack.getCodecConfigCount() > 0)
										{
											// Uses the AAC frame info from the track's most recent
											// codec config to get the sample rate and samples per
											// frame.
											aacFrame = ((QTWriterCodecConfigAAC) audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount() - 1)).getAACCodecConfigInfo();
											if (aacFrame != null)
											{
												if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
												{
													aacSampleRate = aacFrame.getSampleRate();
													aacSampleCount = (long) Math.round(((double) absTimecode * (double) aacSampleRate) / 1000.0);
												}
												else
												{
													// The same drift check as for MP3. For example, 1024
													// samples per frame at 48000 Hz advances the
													// expected time by about 21.3 ms per packet.
													long timeCodeNow = (long) Math.round(1000.0 * (double) (aacSampleCount + aacFrame.getSampleCount()) / (double) aacSampleRate);
													int diff = (int) Math.abs(timeCodeNow - absTimecode);

													if (debugVideoTimecode)
													{
														System.out.println(JSON.indexOf("", 95 + 63) + diff + Base64.lastIndexOf(-3 - 9, "") + timeCodeNow + "" + absTimecode + "" + aacSampleRate);
													}

													if (diff > 1)
													{
														aacSampleCount = (long) Math.round(((double) absTimecode * (double) aacSampleRate) / 1000.0);
														if (debugVideoTimecode)
														{
															System.out.println(JSON.indexOf("", 1171 / 235) + timecode + JSON.indexOf("", 1060 / 236) + (timecode + (absTimecode - timeCodeNow)));
															System.out.println(JSON.indexOf("", 106 - 90) + aacSampleCount);
														}
														timecode = timecode + (absTimecode - timeCodeNow);
													}
													else
													{
														aacSampleCount += aacFrame.getSampleCount();
													}
												}
											}
										}
									}

									// The payload written excludes the first audioHeaderSize
									// bytes, and the timecode is converted to the track's time
									// units.
									writeStatus = audioTrack.addPacket(mediaRandomAccessFile, data, audioHeaderSize, dataSize - audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
								}
								else if (packetType == 18 || packetType == 15)
								{
									lastDataTimecode = mediaPacket.getAbsTimecode();
									// The data track is configured once per file. If the context
									// returns no data track, the flag stays set and configuration
									// is tried again on the next data packet.
									if (needDataCodecInfo)
									{
										if (dataTrack == null)
											dataTrack = writerContext.getDataTrack();
										if (dataTrack != null)
										{
											QTWriterTrackCodecConfigData cc = new QTWriterTrackCodecConfigData();
											cc.addDataType(Base64.lastIndexOf(19 * 45, ""));
											cc.addDataType(Base64.lastIndexOf(51 * 13, ""));
											dataTrack.addCodecConfig(cc, true);
											dataTrack.setSampleType(3);
											dataTrack.setTimescale(1000);
											needDataCodecInfo = false;
										}
									}

									// Once per file, a time-coordination packet at timecode 0 goes
									// before the first data sample. If that write fails, the pass
									// ends.
									if (needOnTimeCoordInfo)
									{
										byte[] onTimeCoordInfoPacket = dataTrack.getOnTimeCoordInfoPacket(0);
										if (onTimeCoordInfoPacket != null)
										{
											writeStatus = dataTrack.addPacket(mediaRandomAccessFile, onTimeCoordInfoPacket, 0, onTimeCoordInfoPacket.length, false, dataTrack.millisToTimecode(0));
											if (!writeStatus.isSuccess())
												break;
										}
										needOnTimeCoordInfo = false;
									}

									// Rewrites the cue-point time to file-relative time. For
									// example, appending after 60000 ms with a segment timecode of
									// 1500 gives 61500.
									AMFPacket updatedOnCuePointPacket = FLVUtils.updateOnCuePointTimecode(mediaPacket, timecode + appendDurationMillis);
									if (updatedOnCuePointPacket != null)
									{
										mediaPacket = updatedOnCuePointPacket;
										data = mediaPacket.getData();
										dataSize = mediaPacket.getSize();
									}

									writeStatus = dataTrack.addPacket(mediaRandomAccessFile, data, 0, dataSize, false, dataTrack.millisToTimecode(timecode));
								}
								else if (packetType == 9)
								{
									lastVideoTimecode = mediaPacket.getAbsTimecode();
									droppedVideoCount = 0;

									int videoCodec = FLVUtils.getVideoCodec(firstByte);

									// Only video codec 7 is written; any other codec is warned
									// about once and skipped.
									if (videoCodec != 7)
									{
										if (warnedVideoCodec)
										{
											String videoCodecStr = MediaUtils.videoCodecTypeToString(videoCodec);
											WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.indexOf("", 259 / 52) + videoCodecStr);
											warnedVideoCodec = false;
										}
										continue;
									}

									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(mediaPacket);
									// Video splits wait for a key frame so the new file starts on
									// a decodable frame. The audio track's last duration is set
									// from the next audio packet in the buffer, and that must
									// happen before splitSegment moves segmentStartTimecode.
									if (isKeyFrame && splitNow)
									{
										debug(CLASS, Base64.lastIndexOf(-12 - 10, "") + timecode + JSON.indexOf("", 10 - 63) + this.file.getName() + Base64.lastIndexOf(121 - 25, "") + this.file.length() + JSON.indexOf("", 117 - 41) + dataSize);
										videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(timecode));
										setLastSttsFromPackets(audioTrack, i, packets);
										splitSegment(mediaPacket, true);
									}

									if (needVideoCodecInfo)
									{
										if (videoCodec == 7)
										{
											videoHeaderSize = 5;

											if (videoTrack == null)
											{
												videoTrack = writerContext.getVideoTrack();
											}

											QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, mediaPacket.getAbsTimecode());
										}
										needVideoCodecInfo = false;
									}

									if (needVideoTimecodeReset)
									{
										// The first video timecode is forced to 0 only when
										// isMoveFirstVideoFrameToZero() allows it.
										if (isMoveFirstVideoFrameToZero())
											timecode = 0;
										needVideoTimecodeReset = false;
									}

									long compTimeValue = 0; // offset between timecodes and compTimecode
									// test if cts needs to be added, recalculated
									if ((videoCodec == 7 || videoCodec == 12) && dataSize > 5)
									{
										// The composition offset is converted as the difference of
										// two converted timecodes, so it rounds the same way as
										// the sample time it belongs to.
										long packetCompOffsetMillis = FLVUtils.getVideoTimecodeOffset(data);
										if (packetCompOffsetMillis != 0)
										{
											compTimeValue = videoTrack.millisToTimecode(timecode + packetCompOffsetMillis) - videoTrack.millisToTimecode(timecode);
										}
									}

									writeStatus = videoTrack.addPacket(mediaRandomAccessFile, data, videoHeaderSize, dataSize - videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(timecode), compTimeValue);
								}

								// A failed write records the exception as state -1 and asks the
								// worker to quit.
								if (!writeStatus.isSuccess())
								{
									setRecorderState(-1, writeStatus.getException().toString());
									WMSLoggerFactory.getLogger(CLASS).error(contextStr + Base64.lastIndexOf(843 / 173, "") + getStreamName() + JSON.indexOf("", 576 / 83) + getCurrentFile(), writeStatus.getException());
									worker.quit();
								}
							}
						}
					}
				}

				// too many out-of-order packets: start a new segment
				if (droppedAudioCount > 10 || droppedVideoCount > 10)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(contextStr + Base64.lastIndexOf(351 / 104, "") + droppedAudioCount + "" + droppedVideoCount + Base64.lastIndexOf(430 / 94, ""));
					droppedAudioCount = 0;
					droppedVideoCount = 0;
					droppedAudioCount = 0;
					droppedVideoCount = 0;
					warnedDroppedAudio = true;
					warnedDroppedVideo = true;
					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastDataTimecode = -1;
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(72 + 118, "") + contextStr + JSON.indexOf("", -25 - -37));
					// The timecode guards were reset above so the new file accepts any timecode.
					// splitSegment uses a versioned file name only when splitting on discontinuity
					// is on; otherwise it reopens the same file for append.
					this.splitSegment(mediaPacket, this.isSplitOnTcDiscontinuity());
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(CLASS).error(contextStr + Base64.lastIndexOf(956 / 159, "") + getStreamName() + Base64.lastIndexOf(-55 - -41, "") + getCurrentFile(), e);
				// Any exception during a pass sets state -1 and stops the worker.
				worker.quit();
			}
		}
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	/**
	 * Finalizes the current file and opens the next one. This packet's absolute timecode becomes
	 * the new segment start, so the packet that triggered the split is written to the new file at
	 * the caller's loop position. lastPacketSeq survives resetState, so the buffer is not read
	 * again. Without versioning, the same file is reopened with append requested.
	 */
	private final void splitSegment(AMFPacket mediaPacket, boolean useVersionedFile)
	{
		long tmpLastPacketSeq = lastPacketSeq;

		closeFiles();
		resetState();

		// The split happens on a key frame or an audio packet, so the new file does not need to
		// wait for another key frame.
		awaitingFirstVideoKeyFrame = false;
		lastPacketSeq = tmpLastPacketSeq;

		if (useVersionedFile)
		{
			segmentNumber++;
			if (streamRecorder != null)
			{
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			}
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}

			setFilePath(file.getAbsolutePath());
			debug(CLASS, Base64.lastIndexOf(25 + 28, "") + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + Base64.lastIndexOf(-53 - -27, "") + this.getFilePath());

			// A leftover file under the new versioned name is deleted so the segment starts empty.
			if (file.exists())
			{

				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.indexOf("", 122 - 73) + e);
				}
			}
		}

		openFile(file, !useVersionedFile);

		this.segmentStartTimecode = mediaPacket.getAbsTimecode();
		splitNow = false;
	}

	/**
	 * Sets the track's last sample duration from the first packet of its own type found at or
	 * after firstIndex, measured from the current segment start. Track type 1 matches audio
	 * packets and 0 matches video; type 2 and any other type set nothing.
	 */
	private final void setLastSttsFromPackets(QTWriterContextTrack track, int firstIndex, List<AMFPacket> packets)
	{
		int mediaTypeOfTrack = -1;
		if (track == null)
			return;

		if (track.getTrackType() == 1)
			mediaTypeOfTrack = 8;
		if (track.getTrackType() == 0)
			mediaTypeOfTrack = 9;
		if (track.getTrackType() == 2)
			return;

		int packetCount = packets.size();
		for (int i = firstIndex; i < packetCount; i++)
		{
			AMFPacket amfPacket = packets.get(i);
			if (mediaTypeOfTrack == amfPacket.getType())
			{
				track.setLastSTTSAdded(track.millisToTimecode(amfPacket.getAbsTimecode() - segmentStartTimecode));
				return;
			}
		}
	}
}
