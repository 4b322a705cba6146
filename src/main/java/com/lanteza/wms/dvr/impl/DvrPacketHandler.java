/*
 * Turns one stream's timestamped audio (type 8), video (type 9) and data (type 18) packets into
 * holders and cuts them into chunks for an IDvrPacketWriter. handlePacket optionally time-sorts
 * packets, then handlePacketSorted drops ignored, empty, late or oversized packets, learns codec
 * details from config and frame headers, and smooths AAC and MP3 presentation times by counting
 * samples. Audio packets are grouped into one holder, and video and data packets become single
 * holders. All holders pass through handleHolder, which buffers them in pendingHolders and replays
 * that buffer whenever handleHolderInternal reports a chunk break. setChunkWriter and
 * initCapabilities should be called before packets arrive, and startStream or resetStream clears
 * per-stream timing state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * No method synchronizes, so one instance holds the mutable timing and chunk state of a single
 * packet sequence and must be fed from one thread at a time.
 */
public class DvrPacketHandler
{	
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	
	/**
	 * Returned by handleHolderInternal: holderAdded means the holder was not written and must be
	 * kept for a later replay, and flushRequired means every kept holder must be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean holderAdded = false;
		boolean flushRequired = false;
		
		@Override
		public String toString()
		{
			// Joins both flags, each after a fixed label, for log output.
			return JSON.indexOf("", 57 * 23) + holderAdded + JSON.indexOf("", 33 * 11) + flushRequired;
		}
	};
	
	/**
	 * Static, so it switches the extra info logging on or off for every handler at once.
	 */
	private static boolean debugLogging = false;
	
	/**
	 * Set by resetStream and consumed by the next holder that reaches the chunk-break logic, where
	 * it counts as a codec change and so forces a new chunk.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video packets up to the first key frame are dropped, so every recording starts
	 * on a decodable frame.
	 */
	private boolean awaitingVideoKeyFrame = true;
	
	/**
	 * Last accepted absolute timecode per track, -1 meaning none yet, used to reject packets that
	 * go backwards.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	
	private long audioBaseTimecode = -1;
	private long videoBaseTimecode = -1;
	
	/**
	 * Frame details decoded from the latest AAC config packet. A failed decode leaves it null,
	 * which turns off AAC time smoothing.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample rate and running sample position that AAC packet times are checked against, both -1
	 * until the first AAC frame.
	 */
	private int audioSampleRate = -1;
	private long audioPts = -1;
	
	/**
	 * Sample rate and running sample position for MP3 time smoothing, both -1 until the first MP3
	 * frame header.
	 */
	private int mp3Frequency = -1;
	private long mp3SampleCount = -1;
	
	/**
	 * Collects audio holders until getAudioGroupCount of them are present, then passes them on as
	 * one holder.
	 */
	private DvrPacketHolder pendingAudioHolder = null;
	
	/**
	 * Codec ids announced by the stream (publish) and first seen in packet headers (packet), -1
	 * while unknown. startChunk prefers the publish value.
	 */
	private int publishVideoCodec = -1;
	private int publishAudioCodec = -1;	
	private int packetVideoCodec = -1;
	private int packetAudioCodec = -1;
	/**
	 * False while holders are buffered waiting for the stream's codec ids. Once true it stays
	 * true, because resetState does not clear it.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first audio or video holder, the start point of the waitForCodecTime window.
	 */
	private long firstTimecode = -1;
	
	/**
	 * Passed to the writer with every startChunk. It starts at 1 and is changed only when the
	 * first chunk starts with audio and no usable video.
	 */
	private int chunkBreakReason = 1;

	/**
	 * Holders that were not written yet, either during the codec wait or because they belong after
	 * a pending chunk break.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Tuning values. Durations are in the same milliseconds as packet timecodes, and the counts
	 * and sizes are numbers of holders.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	
	/**
	 * When true, video break decisions use the decode timecode plus the composition offset instead
	 * of the decode timecode alone.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Reused for every MP3 packet so that header parsing does not allocate per packet. Created
	 * lazily on the first MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Codec info for the current chunk and whether it was already handed to the writer. Each is
	 * sent at most once per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * Per-chunk bookkeeping. All of it is reset to -1, false or null when the next holder after a
	 * break is handled.
	 */
	private long lastAudioPacketTimecode = -1;
	private long audioEndTimecode = -1;
	private long chunkKeyTimecode = -1;
	private boolean chunkKeyStarted = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtc = -1;
	
	/**
	 * Per-chunk counters, reset together with the chunk bookkeeping. Audio counters count grouped
	 * holders, not packets.
	 */
	private long videoKeyCount = 0;
	private long audioOnlyCount = 0;
	private long audioDurationTotal = 0;
	private long chunkAudioCount = 0;
	
	/**
	 * A break is only flagged when it is decided, and the old chunk is ended when the next holder
	 * is handled. chunkStartSent records whether startChunk was called for the current chunk.
	 */
	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;
	private boolean chunkBreakPending = false;
	
	/**
	 * Dereferenced as soon as a chunk starts or metadata is sent, so it must be set before packets
	 * are handled.
	 */
	private IDvrPacketWriter chunkWriter = null;
	private String contextString = "";
	
	/**
	 * Counts consecutive out-of-order packets per track. More than 10 triggers resetStream.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * True means the next out-of-order packet still logs a warning. It is set false after one
	 * warning and set true again by resetState.
	 */
	private boolean audioOutOfOrderWarned = true;
	private boolean videoOutOfOrderWarned = true;
	/**
	 * Codec info parsed from config or frame headers, attached to every later holder of that track
	 * and kept across resets.
	 */
	private MediaCodecInfoAudio parsedAudioCodecInfo = null;
	private MediaCodecInfoVideo parsedVideoCodecInfo = null;
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	/**
	 * Stream metadata packet spotted in the data track. When present it is preferred over the
	 * stream's metadata provider.
	 */
	private AMFPacket metadataPacket = null;
	private boolean audioRecordable = true;
	private boolean videoRecordable = true;
	private boolean dataRecordable = true;
	
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false; 
	
	/**
	 * Sort window in milliseconds. Zero or less bypasses the sorter and handles each packet
	 * immediately.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Besides storing the flags, re-arms the key-frame wait only when video is recorded, so
	 * audio-only setups never drop packets waiting for video.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		audioRecordable = recordAudio;
		videoRecordable = recordVideo;
		dataRecordable = recordData;
		
		awaitingVideoKeyFrame = canRecordVideo();
	}
	
	/**
	 * Unlike resetStream, does not set resetPending, so the current chunk is not forced to break.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			this.contextString = buildStreamName(stream);
		resetState();
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-22 + 63, "") + this.getContextString() + "");
	}
	
	/**
	 * resetState clears timing, ordering and buffered holders, while chunk boundaries, codec info
	 * and the pending audio group stay as they are. resetPending then forces a break at the next
	 * key frame, or at the next holder when there is no video.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			this.contextString = buildStreamName(stream);
		resetState();
		this.resetPending = true;
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(27 * 33, "") + this.getContextString() + "");
	}
	
	/**
	 * Shared by startStream and resetStream.
	 */
	private final void resetState()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;
		
		lastAudioTime = -1;
		lastVideoTime = -1;
		audioBaseTimecode = -1;
		videoBaseTimecode = -1;
		
		awaitingVideoKeyFrame = canRecordVideo();
		metadataSent = false;
		// Buffered holders are discarded without being written.
		pendingHolders.clear();
		// A new sorter drops any packets still waiting in the old sort window.
		this.packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Logs one line per packet with its type-specific flags (key frame, config, codec id), using
	 * the context string as a prefix.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String prefix = String.format(JSON.indexOf("", 322 / 85), this.getContextString());
		int packetType = packet.getType();
		// packet types: 8 = audio, 9 = video, 18 = data
		if (packetType == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
			int codec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 20 - -64), prefix, packet.getAbsTimecode(), 
					isKeyFrame?Base64.lastIndexOf(680 / 170, ""):JSON.indexOf("", 1324 / 219), 
					isConfig?JSON.indexOf("", 77 + 117):Base64.lastIndexOf(30 - -40, "fghij"),
					codec, packet));
		}
		else if (packetType == 8)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
			int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(53 * 23, ""), prefix, packet.getAbsTimecode(), 
					isConfig?Base64.lastIndexOf(11 * 33, ""):Base64.lastIndexOf(61 * 3, "789:;"), codec, packet));
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 107 + 126), prefix, packet.getAbsTimecode(), packet));
		}
		else
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(61 + 116, ""), packet.getAbsTimecode(), prefix, packet.getAbsTimecode(), packet));		
	}
		
	/**
	 * Entry point for each incoming packet. The raw packet log is capped at debugRawPacketLimit
	 * entries, and a limit of 0 means no cap.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets)
		{
			if (debugRawPacketLimit == 0 || this.debugRawPacketCount < debugRawPacketLimit)
			{
				this.debugRawPacketCount++;
				logPacket(packet);
			}
		}
		
		if (this.packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Arrival time is wall-clock milliseconds. The sorter only releases packets during
			// these calls, so packets held back wait for later input.
			long curTime = System.currentTimeMillis();
			
			packetSorter.addPacket(packet,curTime);
			List<DvrAMFPacket> sortedPackets = packetSorter.getPackets(curTime,this.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(DvrAMFPacket sortedPacket : sortedPackets)
            	{
					handlePacketSorted(stream, sortedPacket);
            	}
			}
		}
	}
	
	/**
	 * Accepts, drops or transforms one packet in timecode order and feeds the resulting holders to
	 * handleHolder. Any exception is logged and the packet is lost, but the out-of-order check at
	 * the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{			
		try
		{
			int packetType = packet.getType();
			
			if (shouldIgnorePacket(packet,packetType))
				return;
			
			long packetTimecode = packet.getAbsTimecode();
			// Converts milliseconds to 90 kHz ticks, for example 1000 ms gives 90000. AAC and MP3
			// may replace this with a sample-based value further down.
			long packetPts = packetTimecode * 90;
			int packetSize = packet.getSize(); 
			// Packets with no payload are dropped before any state changes.
			if (packetSize <= 0)
				return;
			
			boolean isKeyFrame = false;
			boolean isConfig = false;
			boolean handlePacket = true;
			
			// Inspects data packets only to capture stream metadata. The packet still continues as
			// an ordinary data packet.
			if (packetType == 18)
			{			
				try
				{
					byte[] data = packet.getData();
					if (data != null && data.length > 0)
					{
						int offset = 0;
		    			// A single leading zero byte is skipped before the AMF values are parsed.
		    			if (data[0] == 0)
		    				offset++;
		    			AMFDataList dataList = new AMFDataList(data, offset, data.length - offset);
		    			// Needs at least two values, the first of type 2, which getString reads as
		    			// a string.
		    			if (dataList.size() > 1 && dataList.get(0).getType() == 2)
		    			{
		    				String handlerName = dataList.getString(0);
		    				// A fixed leading handler name is removed so the string after it
		    				// becomes the first value checked.
		    				if (handlerName.equals(Base64.lastIndexOf(-43 - 56, "")))
		    			    	dataList.remove(0);
		    				// A case-insensitive name match keeps this packet for
		    				// sendMetadataIfNeeded.
		    				if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(JSON.indexOf("", 92 + 89)))
		    					this.metadataPacket = packet;	
		    			}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(28 - -55, "") + this.getContextString() + Base64.lastIndexOf(69 + 38, ""), e);
				}
			}
			
			// Publish codec ids are latched only before the first chunk starts. A -1 from the
			// stream means it is still unknown, so it is asked again on the next packet.
			if (!chunkStarted)
			{
				if (this.publishVideoCodec == -1)
				{
					if (canRecordVideo())
					{
						int curPublishVideoCodec = stream.getPublishVideoCodecId();
						if (curPublishVideoCodec != -1)
						{
							this.publishVideoCodec = curPublishVideoCodec;
							WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 810 / 252) + this.getContextString() + JSON.indexOf("", 1013 / 252) + FLVUtils.videoCodecToString(curPublishVideoCodec) + Base64.lastIndexOf(66 + 21, "") + this.isValidVideoCodec(curPublishVideoCodec));
						}
					}
				}
				
				if (this.publishAudioCodec == -1)
				{
					if (canRecordAudio())
					{
						int curPublishAudioCodec = stream.getPublishAudioCodecId();
						if (curPublishAudioCodec != -1)
						{
							this.publishAudioCodec = curPublishAudioCodec;
							WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", -57 - 35) + this.getContextString() + JSON.indexOf("", 61 * 63) + FLVUtils.audioCodecToString(curPublishAudioCodec) + JSON.indexOf("", 44 + 16) + this.isValidAudioCodec(curPublishAudioCodec));
						}
					}
				}
			}
			
			int codec = -1;
			
			if (packetType == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				codec = FLVUtils.getVideoCodec(packet.getFirstByte());
			
				// Only the first known codec id is latched, so a later change in packets is not
				// reflected here.
				if (this.packetVideoCodec == -1 && codec != -1)
					this.packetVideoCodec = codec;
				
				// 7 = H.264
				if (isConfig && codec == 7)
				{
					H264CodecConfigInfo codecConfigInfo = null;
					// The config record starts at byte 5, so a packet of 5 bytes or fewer carries
					// nothing to decode. For example, a 40-byte packet yields a 35-byte codec
					// config.
					if (packet.getSize() > 5)
						codecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
					
					if (codecConfigInfo != null)
					{
						byte[] codecConfig = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
						
						parsedVideoCodecInfo = new MediaCodecInfoVideo();

						parsedVideoCodecInfo.setCodecId(7);
						parsedVideoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
						parsedVideoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);

						parsedVideoCodecInfo.setVideoWidth(codecConfigInfo.width);
						parsedVideoCodecInfo.setVideoHeight(codecConfigInfo.height);
						
						parsedVideoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
						parsedVideoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
						parsedVideoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
						parsedVideoCodecInfo.setCodecConfig(codecConfig);
					}
				}
					
				// Config packets seen before the first key frame are kept aside and also still
				// update parsedVideoCodecInfo above.
				if (awaitingVideoKeyFrame)
				{
					if (isKeyFrame)
					{
						awaitingVideoKeyFrame = false;
					}
					else
					{
						handlePacket = false;
						if (isConfig)
							this.videoConfigPacket = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				codec = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (this.packetAudioCodec == -1 && codec != -1)
					this.packetAudioCodec = codec;
				
				// 10 = AAC
				if (isConfig && codec == 10)
				{
					// Cleared first so a short or undecodable config leaves null rather than stale
					// details from an earlier config.
					this.aacFrame = null;
					// The AAC config starts at byte 2, so at least 4 bytes are required before
					// decoding.
					if (packet.getSize() >= 4)
						this.aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					
					if (this.aacFrame != null)
					{
						byte[] codecConfig = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

						parsedAudioCodecInfo = new MediaCodecInfoAudio();
						parsedAudioCodecInfo.setCodecId(10);
						parsedAudioCodecInfo.setAudioObjectType(this.aacFrame.getProfileObjectType());
						parsedAudioCodecInfo.setAudioSamplesPerFrame(this.aacFrame.getSampleCount());
						parsedAudioCodecInfo.setAudioChannels(this.aacFrame.getChannels());
						parsedAudioCodecInfo.setAudioSampleFrequency(this.aacFrame.getSampleRate());
						parsedAudioCodecInfo.setCodecConfig(codecConfig);
					}
				}
				
				// 1 = AC-3, 2 = MP3
				if (codec == 1)
				{
					// AC-3 info is taken from the first frame that decodes. Once
					// parsedAudioCodecInfo is set it is never replaced by AC-3 or MP3 frames.
					if (parsedAudioCodecInfo == null && packet.getSize() >= 9)
					{
						AC3Frame frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
						if (frame != null)
						{
							parsedAudioCodecInfo = new MediaCodecInfoAudio();
							parsedAudioCodecInfo.setCodecId(1);
							parsedAudioCodecInfo.setAudioObjectType(0);
							parsedAudioCodecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							parsedAudioCodecInfo.setAudioChannels(frame.getChannels());
							parsedAudioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
							parsedAudioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
						}
					}
				}
				else if (codec == 2)
				{
					if (parsedAudioCodecInfo == null && packet.getSize() >= 5)
					{
						// The 4 header bytes after the first byte are parsed. A result of 0 from
						// syncHeader means no frame header, and then no info is built.
						byte[] frameBytes = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, frameBytes, 0, 4);
    					int frameHeader = MP3BufferedDecoder.syncHeader((byte)0, frameBytes, headerData);
    					if (frameHeader != 0)
    					{
							MP3BufferedDecoder.decodeHeader(frameHeader, 0, headerData);
							
							int sampleCount = MP3BufferedDecoder.samples_per_frame(headerData);
							int sampleRate = MP3BufferedDecoder.frequency(headerData);
							// Starts at 2 channels, so any mode outside 0 to 3 is treated as two
							// channels.
							int channels = 2;
							switch(headerData.h_mode)
							{
								case 0: 		// 0 = "Stereo"
									channels = 2;
									break;
								case 1: 	// 1 = "Joint Stereo"
									channels = 2;
									break;
								case 2: 	// 2 = "Dual Channel"
									channels = 2;
									break;
								case 3: 			// 3 = "Single Channel"
									channels = 1;
									break;
								default:
									break;
							}
	
							parsedAudioCodecInfo = new MediaCodecInfoAudio();
							parsedAudioCodecInfo.setCodecId(2);
							parsedAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							parsedAudioCodecInfo.setAudioSamplesPerFrame(sampleCount);
							parsedAudioCodecInfo.setAudioChannels(channels);
							parsedAudioCodecInfo.setAudioSampleFrequency(sampleRate);
							// For MP3 the raw 4-byte frame header serves as the codec config.
							parsedAudioCodecInfo.setCodecConfig(frameBytes);
    					}
					}
				}
			}
			else if (packetType == 18)
			{
				isConfig = false;
			}
			else
				handlePacket = false;
				
			if (handlePacket)
			{
				if (packetType == 9)
				{				
					// Only strictly earlier timecodes are rejected, so equal timecodes pass. The
					// counter is reset by the next accepted packet, so it counts consecutive
					// rejects only.
					if (this.lastVideoTime >= 0 && packetTimecode < this.lastVideoTime)
					{
						if (videoOutOfOrderWarned)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", -9 - -55) + this.getContextString() + Base64.lastIndexOf(25 * 47, "") + packetTimecode + "" + lastVideoTime);
							videoOutOfOrderWarned = false;
						}
						videoOutOfOrderCount++;
						handlePacket = false;
					}
					else if (!isConfig && packet.getTimecode() > this.packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(29 * 3, "") + this.getContextString() + JSON.indexOf("", 696 / 125) + packet);
						handlePacket = false;
					}
					else
					{
						// Config packets also advance lastVideoTime, but they never become
						// holders. Their content reaches the writer only through
						// parsedVideoCodecInfo.
						lastVideoTime = packetTimecode;
						if (!isConfig)
							videoBaseTimecode = packetTimecode;
						videoOutOfOrderCount = 0;
						
						if (handlePacket)
						{
							// Metadata goes straight to the writer, so it reaches the writer
							// before any buffered holder is written.
							sendMetadataIfNeeded(stream,packetTimecode);
							if (!isConfig)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 9, codec, isConfig, packetTimecode, packetPts);
								holder.setUtcTimecode(packet.getUtcTime());
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(parsedVideoCodecInfo);
								handleHolder(holder);
							}
						}
					}
				} // audio processing
				else if (packetType == 8)
				{								
					if (this.lastAudioTime >= 0 && packetTimecode < this.lastAudioTime)
					{
						if (audioOutOfOrderWarned)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 269 / 42) + this.getContextString() + JSON.indexOf("", 40 + 105) + packetTimecode + Base64.lastIndexOf(11 * 45, "") + lastAudioTime);
							audioOutOfOrderWarned = false;
						}
						audioOutOfOrderCount++;
						handlePacket = false;
					}
					else if (!isConfig && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 874 / 125) + this.getContextString() + Base64.lastIndexOf(48 - -25, "") + packet);
						handlePacket = false;
					}
					else
					{
						lastAudioTime = packetTimecode;	
						if (!isConfig)
							audioBaseTimecode = packetTimecode;
						audioOutOfOrderCount = 0;
						
						// MP3 packets get a sample-counted PTS when the count agrees with the
						// packet time. Example: at 44100 Hz with a count of 44100 and 1152 samples
						// per frame, the next expected time is round(45252000/44100) = 1026 ms. A
						// packet at 1026 then gets PTS 45252*90000/44100 ≈ 92351 instead of 92340.
						if (packetSize >= 5 && codec == 2)
						{							
							if (this.mp3HeaderBytes == null)
							{
								this.mp3HeaderBytes = new byte[4];
								this.mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, this.mp3HeaderBytes, 0, 4);
	    					int frameHeader = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3HeaderData);
	    					if (frameHeader != 0)
	    					{
								MP3BufferedDecoder.decodeHeader(frameHeader, 0, this.mp3HeaderData);

								int sampleCount = MP3BufferedDecoder.samples_per_frame(this.mp3HeaderData);
	    						int sampleRate = MP3BufferedDecoder.frequency(this.mp3HeaderData);
								
	    						if (this.mp3Frequency != -1 && this.mp3Frequency == sampleRate)
	    						{
	    							long curSampleCount = this.mp3SampleCount + sampleCount;
									long curSampleTime = Math.round(((double)curSampleCount * 1000) / (double)this.mp3Frequency);
									int timeDiff = (int)Math.abs(curSampleTime - packetTimecode);
									if (debugMP3Timecodes)
										System.out.println(JSON.indexOf("", 91 + 49) + timeDiff + JSON.indexOf("", 1464 / 233) + curSampleTime + "" + packetTimecode + "" + this.mp3Frequency);
									if (timeDiff <= 1)
									{
										packetPts = Math.round(((double)curSampleCount * 90000) / (double)this.mp3Frequency);
										this.mp3SampleCount = curSampleCount;
									}
									else
									{
										// On disagreement the count resyncs to this packet's
										// timecode and the packet keeps its millisecond-based PTS.
										this.mp3SampleCount = Math.round(((double)packetTimecode * this.mp3Frequency) / 1000);
										if (debugMP3Timecodes)
											System.out.println(Base64.lastIndexOf(53 - -41, "") + this.mp3SampleCount);
									}
	    						}
	    						else
	    						{
	    							// A first frame, or a sample rate change, restarts counting
	    							// from the packet timecode.
	    							this.mp3Frequency = sampleRate;
	    							this.mp3SampleCount = Math.round(((double)packetTimecode * this.mp3Frequency) / 1000);
	    						}
	    					}
						}
						else if (!isConfig && codec == 10 && aacFrame != null)
						{							
							if (this.audioSampleRate != -1 && this.audioSampleRate == aacFrame.getSampleRate())
							{
								long curPts = this.audioPts + (long)aacFrame.getSampleCount();
								long curPTSTime = Math.round(((double)curPts * 1000) / (double)this.audioSampleRate);
								int timeDiff = (int)Math.abs(curPTSTime - packetTimecode);
								if (debugAACTimecodes)
									System.out.println(JSON.indexOf("", 32 - 22) + timeDiff + Base64.lastIndexOf(850 / 253, "") + curPTSTime + "" + packetTimecode + "" + this.audioSampleRate);
								if (timeDiff <= 1)
								{
									packetPts = Math.round(((double)curPts * 90000) / (double)this.audioSampleRate);
									this.audioPts = curPts;
								}
								else 
								{
									this.audioPts = Math.round(((double)packetTimecode * this.audioSampleRate) / 1000);
									if (debugAACTimecodes)
										System.out.println(Base64.lastIndexOf(7 * 33, "") + this.audioPts);
								}
							}
							else
							{
								this.audioSampleRate = aacFrame.getSampleRate();
								this.audioPts = Math.round(((double)packetTimecode * this.audioSampleRate) / 1000);
							}
						}
						
						if (handlePacket)
						{
							sendMetadataIfNeeded(stream,packetTimecode);
							
							// The group holder has no packet of its own. It takes its codec,
							// timecode, PTS and UTC from the packet that opens the group.
							if (this.pendingAudioHolder == null)
							{
								this.pendingAudioHolder = new DvrPacketHolder(null, 8, codec, false, packetTimecode, packetPts);
								this.pendingAudioHolder.setCodecInfo(parsedAudioCodecInfo);
								this.pendingAudioHolder.setUtcTimecode(packet.getUtcTime());
							}
							DvrPacketHolder holder = new DvrPacketHolder(packet, 8, codec, isConfig, packetTimecode, packetPts);
							holder.setCodecInfo(parsedAudioCodecInfo);
							holder.setUtcTimecode(packet.getUtcTime());
							
							// Config packets may open a group but are never added to it, yet the
							// size check below still runs for them.
							if (!isConfig)
								this.pendingAudioHolder.addHolder(holder);
							// With the default of 3, every third non-config audio packet releases
							// the group to handleHolder.
							if (this.pendingAudioHolder.getPacketCount() >= this.getAudioGroupCount())
							{
								handleHolder(this.pendingAudioHolder);
								this.pendingAudioHolder = null;
							}
						}
					}
				}// complete audio processing
				else if (packetType == 18)
				{
					// Late data packets are dropped silently and do not count toward the
					// out-of-order reset.
					if (lastDataTime < 0 || packetTimecode >= lastDataTime)
					{
						lastDataTime = packetTimecode;
						sendMetadataIfNeeded(stream,packetTimecode);
						
						if (handlePacket && !isConfig)
						{
							DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isConfig, packetTimecode, packetPts);
							holder.setKey(isKeyFrame);
							holder.setUtcTimecode(packet.getUtcTime());
							handleHolder(holder);
						}
					}
				}
			} // end handlePacket processing
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(179 / 46, "") + this.getContextString() + "", e);
		}
		
		// Checked after every packet, including ones that failed with an exception. More than 10
		// consecutive backwards packets on either track clears state and forces a chunk break at
		// the next key frame.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-5 - 22, "") + this.getContextString() + Base64.lastIndexOf(58 - 11, "") + audioOutOfOrderCount + "" + videoOutOfOrderCount + Base64.lastIndexOf(88 - 14, ""));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Protected so subclasses can filter more. Types other than 8, 9 and 18 are not ignored here
	 * but are dropped later in handlePacketSorted.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		if (packetType == 8 && !canRecordAudio())
			return true;
		if (packetType == 9 && !canRecordVideo())
			return true;
		if (packetType == 18 && !canRecordData())
			return true;
		
		return false;
	}
	
	/**
	 * Runs at most once per reset. metadataSent is set even when no metadata was found, so the
	 * provider is asked only once.
	 */
	private final void sendMetadataIfNeeded(IMediaStream stream, long packetTimecode)
	{
		if (!this.metadataSent)
		{
			AMFPacket metaPacket = null;
			if (this.metadataPacket != null)
			{
				metaPacket = this.metadataPacket;
			}
			else
				metaPacket = findStreamStartMetadata(stream,packetTimecode);
			
			if (metaPacket != null)
				sendMetadata(packetTimecode, metaPacket);
			
			this.metadataSent = true;
		}
	}
	
	/**
	 * Returns the first packet the stream's metadata provider produces for this start timecode, or
	 * null when there is no stream, no provider or no packet.
	 */
	private final AMFPacket findStreamStartMetadata(IMediaStream stream, long absTimecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metadataPackets, absTimecode);
		if (metadataPackets.size() <= 0)
			return null;
		
		return metadataPackets.get(0);
	}

	/**
	 * Runs the holder through handleHolderInternal. When a break is flagged, every pending holder
	 * is replayed with a pending size of 0, and holders held again go to cueHolders. Each further
	 * break puts cueHolders back at the front and replays them, so held key frames land in the new
	 * chunk. The number of requeues is capped at ten times the starting size, for example 500 for
	 * 50 holders.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// The current pending count feeds the maxSaveHolderSize checks. During replay 0 is
			// passed, so those checks cannot fire there.
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
	
			if (result.holderAdded)
				pendingHolders.add(holder);
			
			if (result.flushRequired)
			{
				List<DvrPacketHolder> tmpHolders = new ArrayList<DvrPacketHolder>();
				tmpHolders.addAll(pendingHolders); 
				pendingHolders.clear();
				List<DvrPacketHolder> cueHolders = new ArrayList<DvrPacketHolder>();
				int requeueCount = 0;
				int requeueLimit = tmpHolders.size() * 10;
				
				while(tmpHolders.size() > 0)
				{
					DvrPacketHolder curHolder = tmpHolders.remove(0);
			
					result = handleHolderInternal(curHolder, 0);	
					
					if (result.holderAdded)
						cueHolders.add(curHolder);
					
					if (result.flushRequired)
					{
						tmpHolders.addAll(0, cueHolders);
						cueHolders.clear();
						
						if (tmpHolders.size() <= 0)
							break;
						requeueCount++;
						if (requeueCount <= requeueLimit)
							continue;
						
						// requeue limit exceeded: drop the remaining holders and log the chunk state
						cueHolders.clear();
						
						WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", -7 - 29) + this.getContextString() + Base64.lastIndexOf(728 / 130, ""));
						// Builds a dump of the per-chunk bookkeeping for the warning below.
						String result1 = "";
						result1 += JSON.indexOf("", 37 * 33) + audioEndTimecode;
						result1 += JSON.indexOf("", 35 - 3) + chunkKeyTimecode;
						result1 += Base64.lastIndexOf(-31 - 6, "") + chunkStartTimecode;
						result1 += JSON.indexOf("", 24 + 15) + chunkStartPts;
						result1 += JSON.indexOf("", 751 / 187) + chunkKeyStarted;
						result1 += JSON.indexOf("", 77 + 57) + chunkAudioCodecInfo;
						result1 += Base64.lastIndexOf(18 - 4, "") + audioCodecInfoSent;
						result1 += JSON.indexOf("", -55 - -14) + chunkVideoCodecInfo;
						result1 += Base64.lastIndexOf(1068 / 207, "") + videoCodecInfoSent;
						result1 += Base64.lastIndexOf(920 / 158, "") + videoKeyCount;
						result1 += Base64.lastIndexOf(49 * 11, "") + audioOnlyCount;
						result1 += JSON.indexOf("", 469 / 74) + chunkAudioCount;
						result1 += Base64.lastIndexOf(1268 / 241, "") + audioDurationTotal;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.indexOf("", 63 * 13) + this.getContextString() + Base64.lastIndexOf(1697 / 249, "") + result1);

						if (this.debugTossedHolders)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
							logger.warn(Base64.lastIndexOf(84 - 74, "") + this.getContextString() + JSON.indexOf("", 608 / 162));
							
							DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", curHolder);
							logger.warn(Base64.lastIndexOf(7 - 26, ""));
							for(DvrPacketHolder pendingHolder : this.pendingHolders)
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
						}			
						break;
					}
				}
				// Holders still held after the replay become the new pending list.
				pendingHolders.addAll(cueHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(49 - 39, "") + this.getContextString() + "", e);
		}
	}
	
	/**
	 * H.264 (7) is the only accepted video codec, and the audio check accepts AAC (10), MP3 (2)
	 * and AC-3 (1). Holders with other codecs are dropped once a chunk has started.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		return (videoCodec == 7);
	}
	
	public boolean isValidAudioCodec(int audioCodec)
	{
		return (audioCodec == 10 || audioCodec == 2 || audioCodec == 1);
	}
	
	/**
	 * Decides for one holder whether to write it now, hold it, or flag a chunk break. During the
	 * codec wait it only buffers. After that it drops holders with invalid codecs, applies the
	 * pending break, and runs the break rules for audio-plus-video, video-only or audio-only
	 * publishing. Holders that are not held are written to the writer.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    	
		long holderTimecode = holder.getPacketTimecode();
		long holderUtcTimecode = holder.getUtcTimecode();
		// Break checks use milliseconds: the decode timecode, plus the composition offset when
		// chunkBreakOnPTS is set, not the 90 kHz PTS stored in the holder.
		long holderPTSTimecode = holder.getPacketTimecode();
		
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();
						
		long compositionTimeOffset =  0L;
		if (holderType == 9 && holder.getPacket() != null)
			compositionTimeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (this.chunkBreakOnPTS)
			holderPTSTimecode += compositionTimeOffset;
		// End timecode is start plus the holder's duration. For grouped audio this is the span of
		// the group.
		long holderEndTimecode = holderTimecode + holder.getDuration();
		
		// wait for codec info
		if (!chunkStarted)
		{
			boolean waitForCodec = false;
			if (holderType == 18)
			{
				// Data holders never end the codec wait themselves. They are only buffered.
				waitForCodec = true;
				result.holderAdded = true;
			}
			else
			{			
				if (this.firstTimecode == -1)
					this.firstTimecode = holderTimecode;
				
				// Recording can start once the codec id of every recorded track is known. When
				// neither audio nor video is recorded, only the timeout branch can start it.
				if ((canRecordAudio()&&canRecordVideo()&&this.publishVideoCodec != -1) && this.publishAudioCodec != -1 ||
					(canRecordAudio()&&!canRecordVideo()&&this.publishAudioCodec != -1) ||
					(!canRecordAudio()&&canRecordVideo()&&this.publishVideoCodec != -1))
				{
					this.chunkStarted = true;
					waitForCodec = true;
					result.holderAdded = true;
					result.flushRequired = true;
				}
				else if (pendingHolderSize <= this.maxSaveHolderSize && (holderTimecode - firstTimecode) <= waitForCodecTime)
				{					
					waitForCodec = true;
					result.holderAdded = true;
				}
				else
				{
					this.chunkStarted = true;
					waitForCodec = true;
					result.holderAdded = true;
					result.flushRequired = true;
				}
			}
			
			if (waitForCodec)
			{
				if (this.chunkStarted)
				{
					// audio-only chunk reasons: 2 = MP3, 3 = AAC, 4 = AC-3
					if (this.publishAudioCodec == 2 && (this.publishVideoCodec == -1 || !chunkWriter.canRecordVideo()))
						this.chunkBreakReason = 2;
					else if (this.publishAudioCodec == 10 && (this.publishVideoCodec == -1 || !chunkWriter.canRecordVideo()))
						this.chunkBreakReason = 3;
					else if (this.publishAudioCodec == 1 && (this.publishVideoCodec == -1 || !chunkWriter.canRecordVideo()))
						this.chunkBreakReason = 4;
				}
				// Even the holder that starts recording is only buffered here. The flush that
				// follows in handleHolder replays it through the normal path.
				return result;
			}
		}
		
		boolean ignorePacket = false;
		
		if (holderType == 8 && !isValidAudioCodec(holderCodec))
			ignorePacket = true;
		else if (holderType == 9 && !isValidVideoCodec(holderCodec))
			ignorePacket = true;
		else if (holderType == 9 && this.chunkBreakReason == 2)
		{
			logger.warn(String.format(JSON.indexOf("", 438 / 89), Base64.lastIndexOf(13 * 35, ""), this.getContextString()));
			ignorePacket = true;
		}
		
		// Returning with both flags false drops the holder: it is neither written nor kept.
		if (ignorePacket)
			return result;
				
		// A break flagged by an earlier holder is applied here. The old chunk is ended only if it
		// was started, and all per-chunk state is cleared before this holder is placed.
		if (this.chunkEndPending || this.chunkBreakPending)
		{
			if (debugLogging)
				logger.info(String.format(Base64.lastIndexOf(556 / 145, ""), JSON.indexOf("", 37 + 69), this.getContextString(), holderTimecode, lastAudioPacketTimecode));
			if (this.chunkEndPending)
				endChunk(holderTimecode,audioEndTimecode);
			
			lastAudioPacketTimecode = -1;
			audioEndTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtc = -1;
			chunkKeyStarted = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			
			videoKeyCount = 0;
			audioOnlyCount = 0;
			chunkAudioCount = 0;
			audioDurationTotal = 0;
			
			chunkBreakPending = false;
			chunkEndPending = false;
		}
		
		// The first holder after a reset fixes the chunk's start timecode and PTS, even if it ends
		// up held.
		if (this.chunkStartTimecode == -1)
		{
			this.chunkStartTimecode = holderTimecode;
			this.chunkStartPts = holderPTSTimecode;
		}
		
		if (this.chunkStartUtc == -1)
			chunkStartUtc = holderUtcTimecode;
		
		boolean chunkBreak = false;
		// Audio-plus-video mode: chunks end on a video key frame, once the audio has caught up to
		// that key frame.
		if (isValidVideoCodec(publishVideoCodec) && isValidAudioCodec(publishAudioCodec))
		{
			boolean codecChanged = false;
			boolean keyFrameBreak = false;
			if (holderType == 9)
			{
				// Any video holder restarts the audio count, so the audio-count break below needs
				// 100 audio holders in a row without video.
				this.chunkAudioCount = 0;
				
				// After a break key frame is chosen, every later video holder is held for the next
				// chunk, and a second key frame forces the break at once.
				if (this.chunkKeyStarted)
				{
					result.holderAdded = true;
					keyFrameBreak = holder.isKey();
				}
				else if (holder.isKey())
				{	
					MediaCodecInfoVideo vcInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (vcInfo != null)
					{
						if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(vcInfo))
							codecChanged = true;
						if (this.chunkVideoCodecInfo == null)
							this.chunkVideoCodecInfo = vcInfo;
					}	
					
					if (this.resetPending)
					{
						codecChanged = true;
						this.resetPending = false;
					}
					
					this.videoKeyCount++;
					if (videoKeyCount > 1 && (
							codecChanged 
							|| videoKeyCount > this.maxChunkKeyCount 
							|| holderTimecode < chunkStartTimecode 
							|| (holderPTSTimecode - chunkStartTimecode) > chunkDurationMinimum))
					{
						this.chunkKeyTimecode = holderTimecode;
						this.chunkKeyStarted = true;
						result.holderAdded = true;
					}
				}
			}
			else if ( holderType == 8)
			{
				this.chunkAudioCount++;
				
				// The first audio holder in a chunk adds 0. A gap that would be negative is
				// replaced by 47.
				long sampleDuration = 0L;
				if (this.audioEndTimecode >= 0)
					sampleDuration = (holderEndTimecode - this.audioEndTimecode);
				if (sampleDuration < 0)
					sampleDuration = 47;
				audioDurationTotal += sampleDuration;
				
				if (this.chunkAudioCodecInfo == null)
					this.chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				audioEndTimecode = holderEndTimecode;
				lastAudioPacketTimecode = holderTimecode;
				audioOnlyCount++;
			}
			
			// Break for long runs of audio without video: at least 100 audio holders and their
			// summed duration at least chunkTargetDuration. The triggering audio holder moves to
			// the next chunk.
			if ((this.chunkAudioCount >= 100 && this.audioDurationTotal >= this.chunkTargetDuration)) 
			{
				if (holderType == 8)
					result.holderAdded = true;
				
				chunkBreak = true;
			}
			else if (this.chunkKeyStarted && (
					this.audioEndTimecode > chunkKeyTimecode 
					|| pendingHolderSize > maxSaveHolderSize 					
					|| keyFrameBreak))
			{
				if (holderType == 8)
					result.holderAdded = true;

				chunkBreak = true;
			}
		}
		else if (isValidVideoCodec(publishVideoCodec))
		{
			if (holder.isKey())
			{
				boolean codecChanged = false;

				MediaCodecInfoVideo vcInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (vcInfo != null)
				{
					if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(vcInfo))
						codecChanged = true;
					if (this.chunkVideoCodecInfo == null)
						this.chunkVideoCodecInfo = vcInfo;
				}					
				
				if (this.resetPending)
				{
					codecChanged = true;
					this.resetPending = false;
				}
				
				videoKeyCount++;
				
				if (codecChanged 
					|| (pendingHolderSize > this.maxSaveHolderSize)
					|| videoKeyCount > this.maxChunkKeyCount
					|| holderTimecode < chunkStartTimecode 
					|| exceedsChunkDuration(holderPTSTimecode))
				{
					chunkKeyTimecode = holderTimecode;
					chunkKeyStarted = true;
					chunkBreak = true;
					result.holderAdded = true;	
				}
			}
		}
		else
		{
			boolean codecChanged = false;
			
			if (this.resetPending)
			{
				codecChanged = true;
				this.resetPending = false;
			}
			
			this.audioOnlyCount++;
			if (codecChanged 
				|| (pendingHolderSize > this.maxSaveHolderSize) 
				|| this.audioOnlyCount > this.maxChunkAudioCount
				|| (holderEndTimecode < chunkStartTimecode)
				|| exceedsChunkTargetDuration(holderTimecode))
			{
				chunkBreak = true;
				result.holderAdded = true;
			}
		}
		
		if (!result.holderAdded)
		{
			// startChunk is called lazily on the first written holder, so a chunk made only of
			// held holders is never started. The start time is the one captured when the chunk
			// began.
			if (!this.chunkStartSent)
			{
				if (debugLogging)
					logger.info(Base64.lastIndexOf(-26 - 1, "") + this.getContextString() + Base64.lastIndexOf(1369 / 202, "") + chunkStartTimecode + Base64.lastIndexOf(-61 - 4, "") + chunkStartUtc);
				startChunk(chunkStartTimecode,chunkStartUtc);
				this.chunkStartSent = true;
			}
			
			if (holder.getType() == 8 && this.chunkAudioCodecInfo == null)
				this.chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			// Audio and video codec info reach the writer once per chunk, after startChunk and
			// before the first holder.
			if (this.chunkAudioCodecInfo != null && !this.audioCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoAudio(this.chunkAudioCodecInfo);
				this.audioCodecInfoSent = true;
			}
	
			if (this.chunkVideoCodecInfo != null && !this.videoCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoVideo(this.chunkVideoCodecInfo);
				this.videoCodecInfoSent = true;
			}
			
			// Holders of a track the writer cannot record are discarded here instead of being
			// held.
			boolean canRecord = true;
			switch (holder.getType())
			{
			case 8:
				canRecord = this.chunkWriter.canRecordAudio();
				break;
			case 9:
				canRecord = this.chunkWriter.canRecordVideo();
				break;
			case 18:
				canRecord = this.chunkWriter.canRecordData();
			default:
				break;
			}
			
			if (canRecord)
				addToChunk(holder);
		}
		
		// endChunk is not called yet. It is deferred to the next holder, and only if a chunk was
		// actually started.
		if (chunkBreak)
		{
			if (this.chunkStartSent)
			{
				this.chunkEndPending = true;
				this.chunkStartSent = false;
			}
			this.chunkBreakPending = true;
			result.flushRequired = true;
		}
		
		return result;
	}
	
	/**
	 * Strictly greater, so a holder exactly chunkDurationMinimum after the start does not break.
	 */
	private final boolean exceedsChunkDuration(long packetTimecode)
	{
		return packetTimecode - chunkStartTimecode > this.chunkDurationMinimum;
	}
	
	private final boolean exceedsChunkTargetDuration(long packetTimecode)
	{
		return packetTimecode - chunkStartTimecode > this.chunkTargetDuration;
	}
	
	/**
	 * Metadata bypasses holders and chunks and goes straight to the writer.
	 */
	private final void sendMetadata(long packetTimecode, AMFPacket packet)
	{
		if (packet != null)
		{
			this.metadataSent = true;
			this.chunkWriter.sendOnMetadata(packetTimecode, packet);
		}
	}
	
	/**
	 * Falls back to the codec seen in packets when the stream never announced one, so the writer
	 * may still receive -1 if neither is known.
	 */
	private final void startChunk(long curTimecode,long curUtcTimecode)
	{
		int startAudioCodec = this.publishAudioCodec;
		if (startAudioCodec == -1)
			startAudioCodec = this.packetAudioCodec;
		
		int startVideoCodec = this.publishVideoCodec;
		if (startVideoCodec == -1)
			startVideoCodec = this.packetVideoCodec;
	
		this.chunkWriter.startChunk(this.chunkBreakReason,startVideoCodec,startAudioCodec,curTimecode,curUtcTimecode);
	}
	
	private final void endChunk(long curTimecode, long curUtcTimecode)
	{
		this.chunkWriter.endChunk(curTimecode,curUtcTimecode);
	}
	
	private final void addToChunk(DvrPacketHolder holder)
	{
		this.chunkWriter.addToChunk(holder);
	}
	
	/**
	 * Number of audio packets combined into one holder before it is passed to handleHolder.
	 */
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	/**
	 * Longest span in milliseconds from the first holder during which recording waits for codec
	 * ids before starting anyway.
	 */
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}
	
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}
	
	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}
	
	/**
	 * A limit of 0 logs every raw packet.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	/**
	 * Pending-holder count above which the codec wait ends and the break rules force a break.
	 */
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{ 
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return audioRecordable;
	}

	public boolean canRecordVideo()
	{
		return videoRecordable;
	}
	
	public boolean canRecordData()
	{
		return dataRecordable;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Any value above 0 routes packets through the sorter with this window in milliseconds.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Only affects break decisions, not the timecodes or PTS stored in holders.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public int getMaxChunkAudioCount()
	{ 
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}
	
	/**
	 * Any exception while reading the application, instance or stream name yields an empty string
	 * instead of failing.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String streamName = "";
		try
		{
			// application name, application instance name and stream name
			streamName = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception e) {}
		return streamName;
	}
	
	public void setContextString(String contextString)
	{
		this.contextString = contextString;
	}
	
	/**
	 * Never returns null, so log concatenation always has text.
	 */
	private final String getContextString()
	{
		if (contextString != null)
			return contextString;
		return "";
	}
}
