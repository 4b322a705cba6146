/*
 * Turns batches of FLV-tagged audio, video and data packets into a track-based media file with a
 * moov atom. Each writePackets call delegates to writePacketsInternal. When isAppend is set, that
 * call first decides whether to resume, version or replace an existing output. It then reads codec
 * configuration from the first packets of each kind, interleaves the batch and hands each stripped
 * payload to the matching QTWriterContextTrack. Config flags, base timestamp, interleave state and
 * duration live in fields and carry from one call to the next, and a stopping call flushes the
 * context and writes the moov atom.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{

	/**
	 * Default for recordOnMetaData: onMetaData data packets are dropped unless a stream property
	 * or the setter enables them.
	 */
	public static final boolean DEFAULT_RECORDONMETADATA = false;
	/**
	 * Default for recordData: data messages (types 18 and 15) go to the data track unless this is
	 * switched off.
	 */
	public static final boolean DEFAULT_RECORDDATA = true;
	
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;

    /**
     * Name-to-AMFData entries added through putMetaData and exposed by getExtraMetadata.
     */
    private Map extraMetadata = new HashMap();

	/**
	 * When true, an existing output that is not resumed is moved aside with FileUtils.versionFile
	 * instead of being deleted.
	 */
	private boolean versionFile = false;
	
	/**
	 * Each pending flag stays true until a batch yields that kind's configuration, so codec set-up
	 * runs once per writer.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
	/**
	 * First-packet flags force the first audio and video sample to time 0 and emit the data
	 * track's time-coordination packet once.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;
	
	/**
	 * FLV codec IDs read from the first audio or video packet; -1 until configuration has been
	 * read.
	 */
	private int audioCodecType = -1;
	private int videoCodecType = -1;

	/**
	 * Bytes of FLV header skipped before a video payload: 1 by default, 5 for H.264 (flags byte,
	 * packet type, 3-byte composition offset).
	 */
	private int videoNalLength = 1;
	/**
	 * Bytes of FLV header skipped before an audio payload: 1 by default, 2 for AAC, which adds a
	 * packet-type byte.
	 */
	private int audioHeaderSize = 1;

	private int unusedCounter = 1;

	/**
	 * Holds the three tracks and the output path, and is shared with QTWriterUtils for append
	 * loading, header, flush and moov writing.
	 */
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * Passed to FLVUtils.interleavePackets on every call so interleaving can continue across batch
	 * boundaries.
	 */
	private long[] interleaveState = new long[3];
	
	/**
	 * These flags make each unsupported-codec warning log only once per writer.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	/**
	 * When set, video is dropped until the first key frame, and audio is dropped while skipAudio
	 * holds.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudio = false;
	private boolean keyFrameSeen = false;
	
	/**
	 * Absolute timecode of the first written packet of any kind, subtracted from later packets;
	 * baseTimeSet makes it be taken once.
	 */
	private long baseTimestamp = 0;
	private boolean baseTimeSet = false;
	private double unusedTimecode = 0;

	/**
	 * Largest relative timecode written so far, in milliseconds, reported by getDuration.
	 */
	private long duration = 0;
	
	private boolean debugEnabled = false;
	/**
	 * Length already present when resuming a file; added to onCuePoint timecodes so cue points
	 * follow the existing content.
	 */
	private long appendDurationMillis = 0;
	
	private boolean recordData = DEFAULT_RECORDDATA;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;
	
	public MediaWriterH264()
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", -42 - 60));
	}

	/**
	 * Reset to true by each isAppend call and cleared after the write-complete notification, so
	 * that notification fires once per write.
	 */
	protected boolean notifyWriteComplete = true;

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(42 - 52, "")+clientLogId()+Base64.lastIndexOf(-28 + 49, "")+mediaWriterItem);

		this.mediaWriterItem = mediaWriterItem;
		
	}

	public void setParent(IMediaStream stream)
	{	
		this.stream = stream;
		
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-51 - -14, "")+clientLogId()+Base64.lastIndexOf(850 / 211, "")+stream);
	
	}	
	
	/**
	 * The caller's six lists, and objList when non-null, are cleared after writing, so their
	 * buffers are consumed even if writing failed.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets,
			List audioTimecodes, List videoTimecodes, List dataTimecodes,
			List objList, boolean isAppend, boolean stopping)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(25 * 45, "")+clientLogId()+JSON.indexOf("", 45 * 17)+isAppend+JSON.indexOf("", 43 - 5)+isAppend);

		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, objList, isAppend, stopping);
		
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		
		if (objList != null)
			objList.clear();
	}

	/**
	 * Returns the stream's client id as a string for debug logs, or a fixed default when there is
	 * no stream or client.
	 */
	private final String clientLogId()
	{
		String clientLogId = JSON.indexOf("", 17 * 45);
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientLogId = client.getClientId() + "";
		}
		return clientLogId;
	}
	
	/**
	 * Requires setParent to have been called first, since the output file is taken from the stream
	 * without a null check.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets,
									List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes,
									List objList, boolean isAppend, boolean stopping)
	{	
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 23 * 33)+clientLogId()+Base64.lastIndexOf(33 - -47, "")+isAppend+JSON.indexOf("", -27 - 29)+isAppend+JSON.indexOf("", 27 - -41)+stream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf(109 + 34, "")+isAppend+JSON.indexOf("", 51 * 7)+stopping+Base64.lastIndexOf(37 - 47, "")+audioPackets.size()+Base64.lastIndexOf(75 + 32, "")+videoPackets.size()+Base64.lastIndexOf(122 + 33, "")+dataPackets.size());
		File outputFile = this.stream.getStreamFileForWrite();
		// The temp file sits beside the output, its path being the output's absolute path plus a
		// fixed suffix.
		File tmpOutputFile = new File(outputFile.getAbsolutePath()+Base64.lastIndexOf(56 - -12, ""));
		
		// Stream properties are read on the first call only, with the current field values as
		// defaults; later property changes are not picked up.
		if (propertiesLoaded)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(JSON.indexOf("", 31 * 19), recordData);				
				recordOnMetaData = props.getPropertyBoolean(JSON.indexOf("", 19 * 11), recordOnMetaData);
			}
			propertiesLoaded = false;
		}

		boolean append = false;
		if (isAppend)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf(23 * 49, "")+outputFile.getAbsolutePath()+JSON.indexOf("", 106 + 37)+tmpOutputFile.getAbsolutePath());

			// Local copy, so a failed append load can force versioning for this call without
			// changing the field.
			boolean versionFile = this.versionFile;
			// The stream decides whether an existing output is to be resumed.
			append = stream.isAppend();
			notifyWriteComplete = true;

			context.setOutPath(outputFile.getAbsolutePath());
			
			// A leftover temp file is removed so this write starts with an empty one.
			if (tmpOutputFile.exists())
			{
				if(debugEnabled)
					WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 11 - 61)+clientLogId()+Base64.lastIndexOf(15 * 3, ""));
				
				try { tmpOutputFile.delete(); } catch (Exception e) {}
			}	
	
			if (outputFile.exists())
			{
				if (append)
				{
					RandomAccessFile rafIn = null;
					RandomAccessFile rafOut = null;
					try { rafIn = new WowzaRandomAccessFile(outputFile, JSON.indexOf("", 1092 / 163)); }
					catch (Exception e) { rafIn = null; }
					
					if (rafIn != null)
					{
						try { rafOut = new WowzaRandomAccessFile(tmpOutputFile, JSON.indexOf("", 53 * 49)); }
						catch (Exception e) { rafOut = null; }
						
						if (rafOut != null)
						{
							// loadForAppend reads the existing file into the context and the temp
							// file; if it fails, the old file is versioned instead of resumed.
							if (!QTWriterUtils.loadForAppend(rafIn, rafOut, context))
							{
								append = false;
								versionFile = true;
							}
						
							// Taken whether or not loading succeeded; it only affects onCuePoint
							// timecodes.
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}				
					
					if (rafOut != null)
					{
						try { rafOut.close(); } catch (Exception e) {}
						rafOut = null;
					}
					
					if (rafIn != null)
					{
						try { rafIn.close(); } catch (Exception e) {}
						rafIn = null;					
					}
				}
	
				// When not resuming, the old file is versioned or deleted so the header written
				// below starts a fresh file.
				if (!append)
				{
					if (versionFile)
						FileUtils.versionFile(outputFile);
					else
					{
						try { outputFile.delete(); } catch (Exception e) {}				
					}
				}
			}
			else
			{
				// With no file on disk there is nothing to resume, whatever the stream asked for.
				append = false;
			}
		}
		
		// audio: pull codec info
		if (audioConfigPending && audioPackets.size() > 0)
		{
			AMFPacket msgAudioConfig = null;
			for(int i=0; i<audioPackets.size(); i++)
			{
				ByteBuffer audioBuffer = (ByteBuffer)audioPackets.get(i);
				
				// At least two bytes are needed to read both the codec nibble and the packet type.
				if (audioBuffer.limit() < 2)
					continue;
				
				byte firstByte = audioBuffer.get(0);
				byte secondByte = audioBuffer.get(1);
				
				int audioCodecID = FLVUtils.getAudioCodec(firstByte);
				boolean isCodecConfig = secondByte == 0;

				if (audioCodecID == 10 && isCodecConfig)
				{
					msgAudioConfig = new AMFPacket();
					msgAudioConfig.setType(8);
					msgAudioConfig.setTimecode(0);
					msgAudioConfig.setAbsTimecode(0);
					msgAudioConfig.setDataBuffer(audioBuffer);
					
					break;
				}
			}
			
			// The codec type comes from the batch's first packet, not the config packet found
			// above. It is the high nibble: first byte 0xAF gives (0xAF>>4)&0x0f = 10, which is
			// AAC.
			long timeCode = 0;
			
			timeCode = ((Long)audioTimecodes.get(0)).longValue();

			ByteBuffer audioBuffer = (ByteBuffer)audioPackets.get(0);
			// An empty first packet leaves audioConfigPending true, so the next batch retries.
			if (audioBuffer.limit() > 0)
			{
				audioCodecType = (audioBuffer.get(0) >> 4) & 0x0f;
				String audioCodec = MediaUtils.audioCodecTypeToString(audioCodecType);
					
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf(7 * 51, "")+timeCode+Base64.lastIndexOf(12 - 51, "")+Integer.toHexString(audioCodecType)+JSON.indexOf("", 527 / 76)+audioCodec+Base64.lastIndexOf(1429 / 226, "")+audioHeaderSize);
			
				if (audioCodecType == 10)
				{
					// AAC samples carry the extra packet-type byte, so their payload starts at
					// offset 2.
					audioHeaderSize = 2;
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();						
					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(this.stream, audioTrack, timeCode, msgAudioConfig);
				}
				else if (audioCodecType == 2)
				{
					byte[] data = ((ByteBuffer)audioPackets.get(0)).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();						
					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(data, audioTrack);
				}
				else if(audioCodecType == 11)
				{
					byte[] data = ((ByteBuffer) audioPackets.get(0)).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(data, audioTrack);
					
				}
				else
				{
					// Unsupported codecs are only warned about, yet configuration is marked done;
					// their packets are dropped in the write loop.
					if (warnAudioCodec)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.lastIndexOf(81 + 117, "")+audioCodec);
						warnAudioCodec = false;
					}
				}
		
				audioConfigPending = false;
			}
		}
		
		// video: pull codec info
		if (videoConfigPending && videoPackets.size() > 0)
		{	
			AMFPacket msgVideoConfig = null;
			for(int i=0; i<videoPackets.size(); i++)
			{
				ByteBuffer videoBuffer = (ByteBuffer)videoPackets.get(i);

				if (videoBuffer.limit() < 2)
					continue;

				byte firstByte = videoBuffer.get(0);
				byte secondByte = videoBuffer.get(1);
				
				int videoCodecID = FLVUtils.getVideoCodec(firstByte);
				boolean isCodecConfig = secondByte == 0;

				if ((videoCodecID == 7 || videoCodecID == 12) && isCodecConfig)
				{
					msgVideoConfig = new AMFPacket();
					msgVideoConfig.setType(9);
					msgVideoConfig.setTimecode(0);
					msgVideoConfig.setAbsTimecode(0);
					msgVideoConfig.setDataBuffer(videoBuffer);
					
					break;
				}
			}

			long timeCode = 0;
			
			timeCode = ((Long)videoTimecodes.get(0)).longValue();

			ByteBuffer videoBuffer = (ByteBuffer)videoPackets.get(0);
			if (videoBuffer.limit() > 0)
			{
				// Low nibble of the flags byte: 0x17 gives 7, H.264.
				videoCodecType = videoBuffer.get(0) & 0x0f;
				String videoCodec = MediaUtils.videoCodecTypeToString(videoCodecType);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.indexOf("", -10 - -34)+timeCode+Base64.lastIndexOf(62 + 80, "")+Integer.toHexString(videoCodecType)+JSON.indexOf("", 29 * 29)+videoCodec+JSON.indexOf("", 37 * 5)+videoNalLength);

				// Only codec 7 sets the 5-byte header and configures videoTrack; other codecs are
				// warned about and skipped when writing.
				if (videoCodecType == 7)
				{
					videoNalLength = 5;
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(this.stream, videoTrack, timeCode, msgVideoConfig);
				}
				else
				{
					if (warnVideoCodec)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.indexOf("", 45 - -28)+videoCodec);								
						warnVideoCodec = false;
					}
				}

				videoConfigPending = false;
			}
		}

		// data: set up data track config
		if (dataConfigPending && dataPackets.size() > 0)
		{	
			// The data track gets two data-type entries, sample type 3 and a timescale of 1000.
			if (dataTrack == null)
				dataTrack = context.getDataTrack();
			
			if (dataTrack != null)
			{
				QTWriterTrackCodecConfigData configData = new QTWriterTrackCodecConfigData();
				configData.addDataType(JSON.indexOf("", 264 / 47));
				configData.addDataType(Base64.lastIndexOf(-54 - 21, ""));
				dataTrack.addCodecConfig(configData, true);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				// Cleared only when the context supplies a data track, so a missing one is retried
				// on the next batch.
				dataConfigPending = false; 
			}
		}
		
		// On isAppend calls with key-frame waiting, audio is held back when the batch has more
		// than two video packets; the first key frame releases it.
		if (isAppend && waitForVideoKeyFrame)
			skipAudio = (videoPackets.size() > 2);
		
		RandomAccessFile rafOut = null;
		RandomAccessFile rafTmp = null;

		try
		{
			// Both files are opened and positioned at their end, so each call adds after data
			// written by earlier calls.
			rafOut = new WowzaRandomAccessFile(outputFile, JSON.indexOf("", 31 + 23));
			rafOut.seek(rafOut.length());
			
			rafTmp = new WowzaRandomAccessFile(tmpOutputFile, Base64.lastIndexOf(56 + 105, ""));
			rafTmp.seek(rafTmp.length());
			
			// The context keeps this call's temp file handle, which is closed at the end of the
			// call and reopened on the next.
			context.setTmpOut(rafTmp);
			
			// A new or replaced file gets its header before any sample; a resumed file already has
			// one.
			if (isAppend && !append)
				QTWriterUtils.writeNewFileHeader(rafOut, context);
			
			// Merges the three packet lists and objList into one AMFPacket sequence, continuing
			// from interleaveState.
			List sortedList = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, 
					audioTimecodes, videoTimecodes, dataTimecodes, objList, interleaveState);

			for(Iterator itr = sortedList.iterator(); itr.hasNext();)
			{
				AMFPacket msg = (AMFPacket)itr.next();
				long timecode;

				// Until the base is set, baseTimestamp is 0 and the timecode stays absolute;
				// results below the base are clamped to 0.
				timecode = msg.getAbsTimecode()-baseTimestamp;
				if (timecode < 0)
					timecode = 0;
				
				int msgType = msg.getType();
				
				// Data messages are dropped when data recording is off, or when the packet is
				// onMetaData and onMetaData recording is off.
				if (msgType == 18 || msgType == 15)
				{
					if (!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(msg)))
						continue;
				}
				
				byte[] msgData = msg.getData();
				int msgSize = msg.getSize();

				// Empty messages are dropped before any header byte is read.
				if (msgSize <= 0)
					continue;
				
				int firstByte = msg.getFirstByte();

				if (msgType == 18 || msgType == 15)
				{
					// Whichever kind arrives first sets the base: a first packet at 5000 ms makes
					// the base 5000, so one at 5040 is written at 40.
					if (!baseTimeSet)
					{
						baseTimestamp = timecode;
						timecode= 0;
						baseTimeSet = true;
					}
					
					if (firstDataPacket)
					{
						// Before the first data sample, the data track's time-coordination packet,
						// if it has one, is written at time 0.
						byte[] onTimeCoordInfoPacket = dataTrack.getOnTimeCoordInfoPacket(0);
						if (onTimeCoordInfoPacket != null)
							dataTrack.addPacket(rafOut, onTimeCoordInfoPacket, 0, onTimeCoordInfoPacket.length, false, dataTrack.millisToTimecode(0));
							
						firstDataPacket = false;
					}

					// update onCuePoint with timecode
					AMFPacket onCuePointPacket = FLVUtils.updateOnCuePointTimecode(msg, timecode + appendDurationMillis);
					if (onCuePointPacket != null)
					{
						msg = onCuePointPacket;
						msgData = msg.getData();
						msgSize = msg.getSize();
					}
							
					dataTrack.addPacket(rafOut, msgData, 0, msgSize, false, dataTrack.millisToTimecode(timecode));
					
					if (timecode > duration)
						duration = timecode;

					continue;
				}

				if (msgType == 8)
				{
					int audioCodec = FLVUtils.getAudioCodec(firstByte);

					// Only AAC (10), MP3 (2) and Speex (11) audio is written.
					if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
					{
						if (warnAudioCodec)
						{
							String audioCodecType = MediaUtils.audioCodecTypeToString(audioCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.indexOf("", 13 * 9)+audioCodecType);								
							warnAudioCodec = false;
						}

						continue;
					}
					
					if (msgSize >= 2)
					{
						int secondByte = msg.getSecondByte();
						
						// For AAC, only raw frames (second byte 1) become samples; sequence
						// headers were handled during configuration.
						if (audioCodec == 10 && secondByte != 1)
							continue;
					}

					// Audio stays suppressed until a key frame clears skipAudio.
					if (skipAudio)
						continue;
					
					if (!baseTimeSet)
					{
						baseTimestamp = timecode;
						timecode = 0;
						baseTimeSet = true;
					}
					
					// The first audio sample is forced to 0 even when another kind set the base,
					// so the track starts at zero.
					if (firstAudioPacket)
					{
						timecode = 0;
						firstAudioPacket = false;
					}

					// The FLV header is stripped by starting at audioHeaderSize and shortening the
					// length by the same amount.
					audioTrack.addPacket(rafOut, msgData, audioHeaderSize, msgSize-audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
					
					if (timecode > duration)
						duration = timecode;
										
					continue;		
				}

				if (msgType == 9)
				{
					int videoCodec = FLVUtils.getVideoCodec(firstByte);

					// Only H.264 is written; codec 12 passes the config scan but its packets are
					// dropped here.
					if (videoCodec != 7)
					{
						if (warnVideoCodec)
						{
							String videoCodecType = MediaUtils.videoCodecTypeToString(videoCodec);
							
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.indexOf("", 47 * 41)+videoCodecType);								
							warnVideoCodec = false;
						}
						
						continue;
					}
					
					if (msgSize >= 2)
					{
						int secondByte = msg.getSecondByte();

						// skip two-byte 'fake' codec config packets (0x5X followed by 0x00 or 0x01)
						if (msgSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
							continue;
						// Sequence headers are never written as samples.
						if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
							continue;
					}
					
					// Frame type 1 marks a key frame in FLV video.
					boolean isKeyFrame = FLVUtils.getFrameType(firstByte) == 1;
					
					// While waiting, inter frames before the first key frame are dropped; that key
					// frame also re-enables audio.
					if (waitForVideoKeyFrame && !keyFrameSeen)
					{
						if (!isKeyFrame)
							continue;

						keyFrameSeen = true;
						skipAudio = false;
					}
					
					if (!baseTimeSet)
					{
						baseTimestamp = timecode;
						timecode = 0;
						baseTimeSet = true;
					}
					
					if (firstVideoPacket)
					{
						timecode = 0;
						firstVideoPacket = false;
					}

					long cto = 0;
					
					// The composition offset becomes a difference of two converted times so
					// rounding matches: timecode 1000 with offset 80 gives ticks(1080) minus
					// ticks(1000).
					if ((videoCodec == 7 || videoCodec == 12) && msgSize > 5)
					{
						long compositionTimeOffset = FLVUtils.getVideoTimecodeOffset(msgData);
						
						if (compositionTimeOffset != 0)
							cto = videoTrack.millisToTimecode(timecode + compositionTimeOffset) - videoTrack.millisToTimecode(timecode);
					}
					
					// Payload starts after videoNalLength header bytes; the key-frame flag and
					// composition offset go with it.
					videoTrack.addPacket(rafOut, msgData, videoNalLength, msgSize-videoNalLength, isKeyFrame, videoTrack.millisToTimecode(timecode), cto);
					
					if (timecode > duration)
						duration = timecode;
					
					continue;
				}
			}
			
			// Stopping completes the file: pending data is flushed from the temp file into the
			// output and the moov atom is written.
			if (stopping)
			{			
				QTWriterUtils.flush(rafOut, rafTmp, context);
				QTWriterUtils.writeMOOVAtom(rafOut, context);
			}
		}
		catch (Exception e)
		{
			// Any failure aborts the rest of the batch; the error is logged with the output path
			// and both files are still closed below.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.lastIndexOf(-6 - 42, "")+outputFile.getPath()+"", e);
		}
		
		if (rafOut != null)
		{
			try { rafOut.close(); } catch (Exception e) {}
			rafOut = null;
		}
		if (rafTmp != null)
		{
			try { rafTmp.close(); } catch (Exception e) {}
			rafTmp = null;
		}

		// After a stop the temp file is removed and the application is notified at most once for
		// this write.
		if (stopping)
		{
			try 
			{ 
				if (tmpOutputFile.exists())
					tmpOutputFile.delete();
			} 
			catch (Exception e) {}
			
			if (stream != null)
			{
				if (notifyWriteComplete)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, outputFile);
					notifyWriteComplete = false;
				}
			}
		}
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}
	public void setExtraMetadata(Map extraMetadata) {
		this.extraMetadata = extraMetadata;
	}
	public boolean isVersionFile() {
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(45 - -39, "")+clientLogId()+"");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-7 + 24, "")+clientLogId()+JSON.indexOf("", 43 * 59)+versionFile);
		this.versionFile = versionFile;
	}

	public void putMetaData(String name, AMFData amfData)
	{
		extraMetadata.put(name, amfData);		
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Also affects skipAudio, which is recomputed only on isAppend calls.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * True until the first writePacketsInternal call has read the stream properties.
	 */
	private boolean propertiesLoaded = true;

	/**
	 * Milliseconds relative to the base timestamp; appendDurationMillis is not included.
	 */
	@Override
	public long getDuration() {
		return duration;
	}
	
	public boolean isRecordData() {
		return recordData;
	}

	/**
	 * A value set before the first write serves as the default that a stream property can
	 * override.
	 */
	public void setRecordData(boolean record) {
		this.recordData = record;
	}

	public boolean isRecordOnMetaData() {
		return recordOnMetaData;
	}

	/**
	 * Like recordData, a value set before the first write can be overridden by a stream property.
	 */
	public void setRecordOnMetaData(boolean recordOnMetaData) {
		this.recordOnMetaData = recordOnMetaData;
	}
}
