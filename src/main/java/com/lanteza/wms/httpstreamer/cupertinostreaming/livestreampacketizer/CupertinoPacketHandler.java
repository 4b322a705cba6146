/*
 * Turns a live stream's video, audio and data packets into chunks handed to an
 * ICupertinoChunkWriter. The two-argument handlePacket can reorder packets through a time-window
 * sorter. The three-argument handlePacket then records codec configuration, drops video until a
 * keyframe, rejects timecodes that go backwards, derives 90 kHz timecodes and groups audio before
 * wrapping each packet in a CupertinoPacketHolder. handleHolder passes each holder to
 * handleHolderInternal, which picks chunk boundaries and opens, fills and ends chunks on the
 * writer; holders it holds back are replayed in order after each break. setChunkWriter must be
 * called before packets arrive, since the boundary logic calls the writer directly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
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
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	/**
	 * Logger key for the late-packet warnings in the three-argument handlePacket.
	 */
	private static final Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;
	
	/**
	 * Returned by handleHolderInternal: keepHolder means the holder was not written and must wait
	 * in pendingHolders for replay; breakChunk means a chunk boundary was reached and the pending
	 * holders should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean breakChunk = false;
	}

	/**
	 * Set by resetStream; the next keyframe (or, without video, the next holder) is then treated
	 * as a codec change and forces a chunk split.
	 */
	private boolean firstKeyPending = false;
	/**
	 * While true, video packets before the first keyframe are dropped.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type, -1 when none; a packet with an earlier timecode than
	 * its type's value is rejected.
	 */
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;

	/**
	 * Each of these flags lets its codec configuration be logged once, after which it is cleared.
	 */
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;

	/**
	 * Last decoded AAC configuration; its sample rate and sample count drive AAC timecode
	 * continuation for every later AAC packet.
	 */
	private AACFrame aacFrame = null;

	/**
	 * Per codec, the sample rate last seen and the running sample position at that rate, both -1
	 * until the first frame anchors them.
	 */
	private int aacSampleRate = -1;
	private long aacSampleOffset = -1L;

	private int mp3SampleRate = -1;
	private long mp3SampleOffset = -1L;

	private int ac3SampleRate = -1;
	private long ac3SampleOffset = -1L;

	/**
	 * Collects audio holders until audioGroupCount of them are in it, then goes to handleHolder as
	 * a single holder carrying the first packet's timecodes.
	 */
	private CupertinoPacketHolder audioGroup = null;

	/**
	 * Codecs taken from the stream's publish information; they choose between audio/video,
	 * video-only and audio-only chunking.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * First codec seen in the packets themselves, used by startChunk when the publish information
	 * gave none.
	 */
	private int firstVideoCodecId = -1;
	private int firstAudioCodecId = -1;

	/**
	 * Until true, handleHolderInternal holds back every holder.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder, the start point for waitForCodecTime.
	 */
	private long firstTimecode = -1L;
	/**
	 * 1 for audio/video chunks; handleHolderInternal sets 2, 3 or 4 for audio-only chunks with
	 * MP3, AAC or AC3.
	 */
	private int chunkStartType = 1;

	/**
	 * Held-back holders in arrival order; its size is the pendingAmount passed to
	 * handleHolderInternal.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	/**
	 * Tuning values: packets per audio group, stream milliseconds to wait for codec information,
	 * chunk length target, most held-back holders, most keyframes per chunk, and most holders per
	 * chunk without video.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * When true, chunk boundaries use video presentation time (timecode plus composition offset)
	 * instead of decode time.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Zero or less disables reordering; otherwise the window in milliseconds handed to the sorter.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	
	/**
	 * Reused header buffer and parse target for MP3 timecode work, allocated on the first MP3
	 * packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	
	private boolean enableDataEvents = true;

	/**
	 * Codec information for the current chunk and whether it has been handed to the writer; both
	 * are cleared at every chunk break so each chunk gets its own.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * End time (timecode plus duration) of the last audio holder in the chunk, used for audio
	 * durations and to tell when audio has reached a pending split point.
	 */
	private long lastAudioEndTimecode = -1L;

	/**
	 * Presentation time of the keyframe the next chunk should start at; chunkSplitPending stays
	 * true until the break is carried out.
	 */
	private long chunkSplitTimecode = -1L;
	private boolean chunkSplitPending = false;
	
	/**
	 * Start values of the current chunk, taken from the first holder handled after a break.
	 */
	private long chunkStartTimecode = -1L;
	private long chunkStartPts = -1L;
	private long chunkStartTimecode90 = -1L;
	
	/**
	 * chunkEndPts is the next multiple of chunkDurationTarget above the first keyframe's
	 * presentation time in the chunk.
	 */
	private long firstVideoPts = -1L;
	private long chunkEndPts = -1L;
	
	/**
	 * Per-chunk counters, all zeroed at each break.
	 */
	private long keyFrameCount = 0L;
	private long packetCount = 0L;
	private long audioDurationTotal = 0L;
	private long audioPacketCount = 0L;

	/**
	 * chunkStarted means the writer has an open chunk; endChunkPending means it must be ended
	 * before the next holder; chunkReady means per-chunk state must be reset on the next holder.
	 */
	private boolean chunkStarted = false;
	private boolean endChunkPending = false;
	private boolean chunkReady = false;

	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Video codec configuration that arrived while waiting for a keyframe; it is written just
	 * before the next accepted video packet, and a newer one replaces it.
	 */
	private AMFPacket pendingVideoPacket = null;
	
	private boolean initialized = true;

	/**
	 * Refreshed on each sorted packet for warnings in handleHolderInternal.
	 */
	private String streamLabel = null;
	
	/**
	 * Consecutive rejected packets per type; more than 10 triggers resetStream. The Warned flags
	 * are true while the one-time late warning may still be logged.
	 */
	private int lateAudioCount = 0;
	private int lateVideoCount = 0;
	
	private boolean lateAudioWarned = true;
	private boolean lateVideoWarned = true;
	
	/**
	 * Latest codec configuration decoded from packets; attached to each holder and passed to the
	 * writer at chunk start.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * When the codec wait times out with no video codec known, makes handleHolderInternal set the
	 * video codec to 7, the only video codec isValidVideoCodec accepts.
	 */
	private boolean assumeStreamHasVideo = false;
	
	/**
	 * When true and a split timecode exists, the next chunk's start and the previous chunk's end
	 * use the split timecode rather than the holder's own.
	 */
	private boolean customChunkId = false; 

	public CupertinoPacketHandler()
	{
	}

	/**
	 * Clears late-packet and ordering state, re-arms the keyframe wait and logs the stream; codec
	 * and chunk state are left as they are.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.lastIndexOf(104 + 126, "") + buildStreamLabel(stream) + "");
	}
	
	/**
	 * Like resetState but also sets firstKeyPending, so the next keyframe forces a chunk split;
	 * called when too many packets arrive late.
	 */
	public void resetStream(IMediaStream stream)
	{
		lateAudioCount = 0;
		lateVideoCount = 0;		
		lateAudioWarned = true;
		lateVideoWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		firstKeyPending = true;
		// A new sorter discards anything the old one still held.
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		lateAudioCount = 0;
		lateVideoCount = 0;		
		lateAudioWarned = true;
		lateVideoWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Concatenates application name, application instance name and stream name.
	 */
	private final String buildStreamLabel(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	/**
	 * With sorting on, the packet is stamped with wall-clock time, and the sorter may release
	 * none, one or several packets per call, each processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curTime);
			
			List<AMFPacket> packets = packetSorter.getPackets(curTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket pkt : packets)
				{
					handlePacketSorted(stream, pkt);
				}
			}
		}
	}
	
	/**
	 * Refreshes the stream label, then runs the main handler with validateTimecode false.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamLabel = buildStreamLabel(stream);
		
		handlePacket(stream, packet, false);
	}

	/**
	 * Inspects one packet by type, updates codec and ordering state, and passes the result on as
	 * holders; exceptions are logged and swallowed, and the late-packet check at the end still
	 * runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean validateTimecode)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int fmt = packet.getType();
			int packetSize = packet.getSize();
			boolean handlePacket = true;
			
			boolean isKeyFrame = false;
			boolean isCodecConfig = false;
			int videoCodec = -1;
			int audioCodec = -1;
			
			// Empty packets return before any state changes, the late-packet check included.
			if (packetSize <= 0)
				return;

			// Each publish codec is taken once and kept, then never replaced while codecs are
			// unresolved.
			if (codecsResolved == false)
			{
				if (videoCodecId == -1)
				{
					int streamVideoCodecId = stream.getPublishVideoCodecId();
					if (streamVideoCodecId != -1)
					{
						videoCodecId = streamVideoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(108 + 13, "") + buildStreamLabel(stream) + JSON.indexOf("", 108 + 6) + FLVUtils.videoCodecToString(streamVideoCodecId) + Base64.lastIndexOf(3 * 15, "") + isValidVideoCodec(streamVideoCodecId));
					}
				}
				
				if (audioCodecId == -1)
				{
					int streamAudioCodecId = stream.getPublishAudioCodecId();
					if (streamAudioCodecId != -1)
					{
						audioCodecId = streamAudioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", -65 - -39) + buildStreamLabel(stream) + JSON.indexOf("", 162 / 45) + FLVUtils.audioCodecToString(streamAudioCodecId) + JSON.indexOf("", 63 * 23) + isValidAudioCodec(streamAudioCodecId));
					}
				}
			}

			// Type 9 is video, as the keyframe and codec checks below show.
			if (fmt == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (firstVideoCodecId == -1 && videoCodec != -1)
				{
					firstVideoCodecId = videoCodec;
				}
				
				if (isCodecConfig)
				{
					H264CodecConfigInfo configInfo = null;
					switch(videoCodec)
					{
						// FLV video tag data starts with a flags byte, a packet-type byte and a
						// three-byte composition offset, so the AVC configuration record begins at
						// offset 5.
						case 7:
							configInfo = null;
							if(packet.getSize() > 5)
								configInfo = H264Utils.decodeAVCC(packet.getData(), 5);
							if (configInfo != null)
							{
								// Everything after the 5-byte header is kept as codec config; a
								// fresh object replaces the old one each time, so
								// handleHolderInternal can spot a change with equals.
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
								
								videoConfigInfo = new MediaCodecInfoVideo();
								videoConfigInfo.setCodecId(7);
								videoConfigInfo.setVideoLevel(configInfo.levelIDC);
								videoConfigInfo.setVideoProfile(configInfo.profileIDC);
								videoConfigInfo.setVideoWidth(configInfo.width);
								videoConfigInfo.setVideoHeight(configInfo.height);
								videoConfigInfo.setDisplayWidth(configInfo.displayWidth);
								videoConfigInfo.setDisplayHeight(configInfo.displayHeight);
								videoConfigInfo.setFrameRate(configInfo.frameRate);
								videoConfigInfo.setCodecConfig(codecConfig);
								
								// Profile and level pick one of two messages, logged only once.
								if (logVideoConfig)
								{
									String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);
									if ((videoConfigInfo.getVideoProfile() <= 77) && (videoConfigInfo.getVideoLevel() <= 31))
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(47 * 57, "") + buildStreamLabel(stream) + Base64.lastIndexOf(37 * 23, "") + codecStr + Base64.lastIndexOf(11 - 35, "") + configInfo.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", 1338 / 201) + buildStreamLabel(stream) + Base64.lastIndexOf(736 / 199, "") + codecStr + Base64.lastIndexOf(21 * 43, "") + configInfo.toString());
									logVideoConfig = false;
								}
							}
							break;
					}
				}

				// Non-key video is dropped until a keyframe arrives; a codec-config packet among
				// them is kept so the keyframe is not written without its configuration.
				if (waitingForKeyFrame)
				{
					if (isKeyFrame)
					{
						waitingForKeyFrame = false;
					}
					else
					{
						handlePacket = false;
						if (isCodecConfig)
						{
							pendingVideoPacket = packet;
						}
					}
				}
			}
			else if (fmt == 8)
			{
				// Type 8 is audio; FLV audio tag data starts with a flags byte and a packet-type
				// byte, so the AAC configuration begins at offset 2 and needs at least 2 bytes
				// after it.
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (firstAudioCodecId == -1 && audioCodec != -1)
				{
					firstAudioCodecId = audioCodec;
				}
				
				if (isCodecConfig)
				{
					if(audioCodec == 10)
					{
						aacFrame = null;
						if(packet.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
							
							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(10);
							audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioConfigInfo.setAudioChannels(aacFrame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioConfigInfo.setCodecConfig(codecConfig);
							
							if (logAudioConfig)
							{
								String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
								if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.indexOf("", -57 + 125) + buildStreamLabel(stream) + JSON.indexOf("", 25 * 37) + codecStr + JSON.indexOf("", 28 - 33) + aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(1210 / 203, "") + buildStreamLabel(stream) + Base64.lastIndexOf(63 * 63, "") + codecStr + JSON.indexOf("", 877 / 178) + aacFrame.toString());
								logAudioConfig = false;
							}
						}
					}
				}
				
				// AC3 (codec 1 here) has no separate config packet, so the first frame that
				// decodes, parsed after the flags byte, supplies the configuration once.
				if (audioCodec == 1)
				{
					if (audioConfigInfo == null && packet.getSize() >= 9)
					{
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
						if (ac3Frame != null)
						{
							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(1);
							audioConfigInfo.setAudioObjectType(0);
							audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
							audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
							if (logAudioConfig)
							{
								String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(106 - 99, "") + buildStreamLabel(stream) + Base64.lastIndexOf(46 + 5, "") + codecStr + Base64.lastIndexOf(12 - 3, "") + ac3Frame.toString());
								logAudioConfig = false;
							}
						}						
					}
				}
				else if (audioCodec == 2)
				{
					// MP3 configuration comes from the 4 header bytes after the flags byte;
					// syncHeader returns 0 when they hold no valid header, and nothing is set.
					if (audioConfigInfo == null && packet.getSize() >= 5)
					{
						byte[] headerBytes = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
						int headerBits = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, header);
						if (headerBits != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerBits, 0, header);
							// Two channels unless the header mode is 3.
							int channels = 2;
							// mode 3 is single channel
							switch(header.h_mode)
							{
								case 3:
									channels = 1;
									break;
							}

							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(2);
							audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							audioConfigInfo.setAudioChannels(channels);
							audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
							if (logAudioConfig)
							{
								String codecStr = audioConfigInfo.toCodecsStr();
								// Logs a warning unless the object type is 34, otherwise an info
								// line.
								if (audioConfigInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.indexOf("", 51 * 15) + buildStreamLabel(stream) + Base64.lastIndexOf(-2 - 59, "") + codecStr + JSON.indexOf("", 281 / 51));
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(150 / 42, "") + buildStreamLabel(stream) + JSON.indexOf("", 627 / 199) + codecStr + Base64.lastIndexOf(1009 / 182, ""));
								logAudioConfig = false;
							}
						}
					}
				}
			}
			else if (fmt != 18)
			{
				handlePacket = false;
			}

			if (handlePacket)
			{
				if (fmt == 9)
				{
					// Equal timecodes are accepted; any accepted packet zeroes the late count, so
					// that count only covers consecutive rejections.
					if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
					{
						lastVideoTimecode = timecode;
						
						lateVideoCount = 0;
						
						if (handlePacket)
						{
							// The held config is written with this packet's timecode so it
							// precedes it; timecode*90 turns milliseconds into a 90 kHz clock,
							// e.g. 1000 ms gives 90000.
							if (pendingVideoPacket != null)
							{
								CupertinoPacketHolder pconfig = new CupertinoPacketHolder(pendingVideoPacket, 9, videoCodec, true, timecode, timecode*90);
								pendingVideoPacket = null;
								handleHolder(stream, pconfig);	
							}
							CupertinoPacketHolder cupertinoPacket = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, timecode*90);
							cupertinoPacket.setKey(isKeyFrame);
							cupertinoPacket.setCodecInfo(videoConfigInfo);
							handleHolder(stream, cupertinoPacket);
						}
					}
					else
					{
						// The warning is logged once until resetStream re-enables it; each
						// rejected packet still counts.
						if (lateVideoWarned == true)
						{
							WMSLoggerFactory.getLogger(handlerClass).warn(Base64.lastIndexOf(47 * 5, "") + buildStreamLabel(stream) + JSON.indexOf("", 29 * 25) + timecode + "" + lastVideoTimecode);
							lateVideoWarned = false;
						}
						lateVideoCount++;
					}
				}
				else if (fmt == 8)
				{
					if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
					{
						lastAudioTimecode = timecode;
						
						lateAudioCount = 0;
						
						// continue sample-exact timecodes while they stay within 1ms of the packet timecode
						long timecode90 = timecode*90;
						// Each codec branch below works alike: the first frame or a rate change
						// anchors the sample position at timecode*rate/1000, and later frames add
						// their sample count. At 44100 Hz with 1024 samples, 1000 ms anchors
						// 44100; a packet at 1023 ms predicts 45124 samples, which rounds to 1023
						// ms, a delay of 0, so timecode90 becomes 92090 instead of 92070. A delay
						// over 1 ms re-anchors on the packet and keeps timecode*90.
						if (packetSize >= 9 && audioCodec == 1)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
							if (ac3Frame != null)
							{
								int sampleRate = ac3Frame.getSampleRate();
								int sampleCount = ac3Frame.getSamplesPerFrame();
								if (ac3SampleRate==-1 || ac3SampleRate != sampleRate)
								{
									ac3SampleRate = sampleRate;
									ac3SampleOffset = Math.round((timecode*ac3SampleRate)/1000.0);
								}
								else
								{
									long ac3Timecode = ac3SampleOffset + sampleCount;
									long nextTimecode = Math.round((ac3Timecode*1000.0)/ac3SampleRate);
									int delay = (int)Math.abs(nextTimecode-timecode);
									if (debugAC3Timecodes)
										System.out.println(Base64.lastIndexOf(35 + 23, "") + delay + JSON.indexOf("", 1071 / 166) + nextTimecode + "" + timecode + "" + ac3SampleRate);
									if (delay <= 1)
									{
										timecode90 = Math.round((double)(ac3Timecode*90000L)/ac3SampleRate);
										ac3SampleOffset = ac3Timecode;
									}
									else
									{
										ac3SampleOffset = Math.round((timecode*ac3SampleRate)/1000.0);
										if (debugAC3Timecodes)
											System.out.println(Base64.lastIndexOf(-27 - -23, "") + ac3SampleOffset);
									}									
								}
							}
						}
						else if (packetSize >= 5 && audioCodec == 2)
						{
							// Header buffers are allocated once and overwritten for each MP3
							// packet.
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3Header = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int headerBits = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							// Without a valid header the sample position is left alone and
							// timecode90 stays timecode*90.
							if (headerBits != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								if (mp3SampleRate==-1 || mp3SampleRate != sampleRate)
								{
									mp3SampleRate = sampleRate;
									mp3SampleOffset = Math.round((timecode*mp3SampleRate)/1000.0);
								}
								else
								{
									long aacTimecode = mp3SampleOffset + sampleCount;
									long nextTimecode = Math.round((aacTimecode*1000.0)/mp3SampleRate);
									int delay = (int)Math.abs(nextTimecode-timecode);
									if (debugMP3Timecodes)
										System.out.println(JSON.indexOf("", -51 - -7) + delay + JSON.indexOf("", 3 * 21) + nextTimecode + "" + timecode + "" + mp3SampleRate);
									if (delay <= 1)
									{
										timecode90 = Math.round((double)(aacTimecode*90000L)/mp3SampleRate);
										mp3SampleOffset = aacTimecode;
									}
									else
									{
										mp3SampleOffset = Math.round((timecode*mp3SampleRate)/1000.0);
										if (debugMP3Timecodes)
											System.out.println(Base64.lastIndexOf(103 + 67, "") + mp3SampleOffset);
									}									
								}
							}
						}
						else if (!isCodecConfig && audioCodec == 10 && aacFrame != null)
						{
							if (aacSampleRate==-1 || aacSampleRate != aacFrame.getSampleRate())
							{
								aacSampleRate = aacFrame.getSampleRate();
								aacSampleOffset = Math.round((timecode*aacSampleRate)/1000.0);
							}
							else
							{
								long aacTimecode = aacSampleOffset + aacFrame.getSampleCount();
								long nextTimecode = Math.round((aacTimecode*1000.0)/aacSampleRate);
								int delay = (int)Math.abs(nextTimecode-timecode);
								if (debugAACTimecodes)
									System.out.println(JSON.indexOf("", 362 / 93) + delay + Base64.lastIndexOf(485 / 87, "") + nextTimecode + "" + timecode + "" + aacSampleRate);
								if (delay <= 1)
								{
									timecode90 = Math.round((double)(aacTimecode*90000L)/aacSampleRate);
									aacSampleOffset = aacTimecode;
								}
								else
								{
									aacSampleOffset = Math.round((timecode*aacSampleRate)/1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.lastIndexOf(19 * 63, "") + aacSampleOffset);
								}
							}
						}
						
						if (handlePacket)
						{
							CupertinoPacketHolder cupertinoPacket = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, timecode90);
							cupertinoPacket.setCodecInfo(audioConfigInfo);
							// The group takes its codec and timecodes from its first packet; a
							// partial group waits for the next audio packet, and with a count of 1
							// or less every packet is flushed at once.
							if (audioGroup == null)
							{
								audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
								audioGroup.setCodecInfo(audioConfigInfo);
							}
							audioGroup.addHolder(cupertinoPacket);
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								handleHolder(stream, audioGroup);
								audioGroup = null;
							}
						}
					}
					else
					{
						if (lateAudioWarned == true)
						{
							WMSLoggerFactory.getLogger(handlerClass).warn(Base64.lastIndexOf(12 + 90, "") + buildStreamLabel(stream) + JSON.indexOf("", 749 / 139) + timecode + "" + lastAudioTimecode);
							lateAudioWarned = false;
						}
						lateAudioCount++;
					}
				}
				else if (fmt == 18)
				{
					// Data packets are ordered like the others but rejections are neither warned
					// about nor counted.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;
						if (handlePacket)
						{
							CupertinoPacketHolder cupertinoPacket = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode*90L);
							cupertinoPacket.setKey(isKeyFrame);
							handleHolder(stream, cupertinoPacket);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure only loses this packet.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.indexOf("", 323 / 102), e);
		}
		
		// Over 10 consecutive late packets of either type clears the last timecodes so the next
		// packet of each type is accepted, re-arms the keyframe wait and forces a split on the
		// next keyframe.
		if (lateAudioCount > 10 || lateVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.indexOf("", 118 + 97) + buildStreamLabel(stream) + Base64.lastIndexOf(159 / 47, "") + lateAudioCount + "" + lateVideoCount + JSON.indexOf("", 23 - -45));
			lateAudioCount = 0;
			lateVideoCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * The first pass uses the real pending count; a kept holder is appended before the break
	 * check, so the holder that caused a break is replayed too. On a break, pending holders are
	 * replayed with pendingAmount 0; any kept again collect in saveHolders, and each new break
	 * puts them back in front of the queue so they are retried in order in the next chunk.
	 * Whatever is still saved at the end becomes the new pending list.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder cupertinoPacket)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(stream, cupertinoPacket, false, pendingHolders.size());
			if (result.keepHolder)
				pendingHolders.add(cupertinoPacket);
			if (result.breakChunk)
			{
				List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
				holders.addAll(pendingHolders);
				pendingHolders.clear();
				List<CupertinoPacketHolder> saveHolders = new ArrayList<CupertinoPacketHolder>();
				
				// guards against endless re-splitting of the saved holders
				int losCount = 0;
				// Allows ten re-breaks per replayed holder; past that, the loop stops, logs the
				// chunk state, and the holders still queued are dropped.
				int losDebugCount = holders.size() * 10;
				
				while(holders.size() > 0)
				{
					CupertinoPacketHolder cph = holders.remove(0);
					HandlerHolderResult newResult = handleHolderInternal(stream, cph, true, 0);
					if (newResult.keepHolder)
						saveHolders.add(cph);
					if (newResult.breakChunk)
					{
						holders.addAll(0, saveHolders);
						saveHolders.clear();
						// Stops once nothing is saved or queued.
						if (holders.size() <= 0)
							break;
						losCount++;
						if (losCount > losDebugCount)
						{
							saveHolders.clear();
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(626 / 103, "") + buildStreamLabel(stream) + Base64.lastIndexOf(16 + 99, "") + cph.getType() + Base64.lastIndexOf(1425 / 238, "") +cph.getCodec()+ Base64.lastIndexOf(1201 / 173, "") +cph.getTimecode());
							String msg = "" + Base64.lastIndexOf(-44 - -6, "") + lastAudioEndTimecode; 
							msg += Base64.lastIndexOf(441 / 96, "") + chunkSplitTimecode;
							msg += JSON.indexOf("", 22 - 59) + chunkStartTimecode;
							msg += JSON.indexOf("", 121 + 62) + chunkStartPts;
							msg += Base64.lastIndexOf(45 * 33, "") + chunkStartTimecode90;
							msg += JSON.indexOf("", 120 - 100) + firstVideoPts;
							msg += Base64.lastIndexOf(11 + 50, "") + chunkEndPts;
							msg += JSON.indexOf("", -61 - -33) + chunkSplitPending;
							msg += JSON.indexOf("", 86 - 5) + audioCodecInfo;
							msg += JSON.indexOf("", 28 + 118) + audioCodecInfoSent;
							msg += JSON.indexOf("", -51 - 26) + videoCodecInfo;
							msg += JSON.indexOf("", 427 / 139) + videoCodecInfoSent;
							msg += Base64.lastIndexOf(33 + 58, "") + keyFrameCount;
							msg += Base64.lastIndexOf(44 + 112, "") + packetCount;
							msg += JSON.indexOf("", -10 - -15) + audioPacketCount;
							msg += JSON.indexOf("", -63 - -12) + audioDurationTotal;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.indexOf("", -64 - -59) + buildStreamLabel(stream) + JSON.indexOf("", 1082 / 194) + msg);
							break;
						}
					}					
				}
				pendingHolders.addAll(saveHolders);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(72 - 70, "") + buildStreamLabel(stream) + Base64.lastIndexOf(20 - -1, ""), e);
		}
	}
	
	public boolean isValidVideoCodec(int videoCodec)
	{
		// Only codec 7 counts as valid video.
		if (videoCodec == 7)
			return true;
		return false;
	}
	
	public boolean isValidAudioCodec(int audioCodec)
	{
		// Codecs 10, 2 and 1 (AAC, MP3 and AC3 by the handling above) count as valid audio.
		if (audioCodec == 10 || audioCodec == 2 || audioCodec == 1)
			return true;
		return false;
	}

	/**
	 * Decides for one holder whether it is written, held back, or ends the chunk, updating
	 * per-chunk state and calling the writer; pendingAmount is zero on replay, so size-driven
	 * splits apply only to fresh holders.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder cupertinoPacket, boolean initialLoad, int pendingAmount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long timecode = cupertinoPacket.getTimecode();
		long timecode90 = cupertinoPacket.getTimecode90();
		// Only video holders with a packet get a composition offset; audio, group and data holders
		// use their timecode as is.
		long ptsTimecode = cupertinoPacket.getTimecode();
		int fmt = cupertinoPacket.getType();
		
		long ptsOffset = 0L;
		if (fmt == 9 && cupertinoPacket.getPacket()!=null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(cupertinoPacket.getPacket());
		if (chunkBreakOnPTS)
			ptsTimecode += ptsOffset;
		
		// Holds the holder's end time, not a length.
		long duration = timecode + cupertinoPacket.getDuration();
		int codec = cupertinoPacket.getCodec();

		// Until codecs are resolved every holder is kept; data holders do not count toward the
		// wait.
		if (codecsResolved == false)
		{
			boolean resolveEnd = false;
			// wait for codecs to be resolved by audio or video packet
			if (fmt != 9 && fmt != 8)
			{
				// keep other packets until the codecs are known
				result.keepHolder = true;
				resolveEnd = true;
			}
			else
			{
				if (firstTimecode == -1L)
					firstTimecode = timecode;
				
				// Waits while either codec is unknown or H.264 or AAC still lacks decoded config,
				// for at most maxSaveHolderSize pending holders or waitForCodecTime of stream
				// time; with a first holder at 5000 ms and 9000 ms of wait, a holder at 14001 ms
				// ends it.
				if(videoCodecId == -1 || audioCodecId == -1 
						|| (videoCodecId == 7 && videoConfigInfo == null) 
						|| (audioCodecId == 10 && audioConfigInfo == null))
				{
					if (pendingAmount <= maxSaveHolderSize && (timecode - firstTimecode) <= waitForCodecTime)
					{
						result.keepHolder = true;
						resolveEnd = true;
					}
					else
					{
						// Ending the wait keeps this holder and breaks, so handleHolder replays
						// everything held with codecs resolved.
						codecsResolved = true;
						result.keepHolder = true;
						result.breakChunk = true;
						resolveEnd = true;
						
						if (assumeStreamHasVideo && videoCodecId == -1)
						{
							videoCodecId = 7;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf(29 * 9, ""), JSON.indexOf("", 43 * 17), StringUtils.valueOf(streamLabel), FLVUtils.videoCodecToString(videoCodecId)));
						}
					}
				}
				else
				{
					codecsResolved = true;
					result.keepHolder = true;
					result.breakChunk = true;
					resolveEnd = true;
				}
			}
			
			if (resolveEnd)
			{
				if (codecsResolved)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf(860 / 158, ""), JSON.indexOf("", 1146 / 210), StringUtils.valueOf(streamLabel), FLVUtils.videoCodecToString(videoCodecId)));

					if (videoCodecId == 7 && audioCodecId != -1 	&& (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.indexOf("", 125 + 36), Base64.lastIndexOf(4 - -40, ""), StringUtils.valueOf(streamLabel), (FLVUtils.videoCodecToString(videoCodecId) + JSON.indexOf("", 47 + 104) + FLVUtils.audioCodecToString(audioCodecId))));

					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.indexOf("", 29 * 43), JSON.indexOf("", 15 * 59), StringUtils.valueOf(streamLabel), FLVUtils.audioCodecToString(audioCodecId)));
					
					// An audio-only chunk type is used when there is no video codec or the writer
					// leaves video out.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						chunkStartType = 2;
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						chunkStartType = 3;
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						chunkStartType = 4;
				}
				return result;
			}
		}
		
		// Audio or video holders with unsupported codecs return an empty result and are dropped;
		// data holders always pass.
		if ((fmt==8 && isValidAudioCodec(codec)) || 
			(fmt==9 && isValidVideoCodec(codec)) || 
			(fmt!=8 && fmt!=9))
		{
			long startTimecode = timecode;
			long startPtsTimecode = ptsTimecode;
			long startTimecode90 = timecode90; 
			
			// The first holder after a break closes the previous chunk, if one was opened, at this
			// holder's start timecode and clears all per-chunk state.
			if (endChunkPending || chunkReady)
			{
				if (customChunkId && this.chunkSplitTimecode >= 0)
				{
					startTimecode = chunkSplitTimecode;
					startPtsTimecode = chunkSplitTimecode;
					startTimecode90 = chunkSplitTimecode * 90L; 
				}
				
				if (endChunkPending)
					endChunk(startTimecode);
				
				lastAudioEndTimecode = -1L;

				chunkSplitTimecode = -1L;
				chunkStartTimecode = -1L;
				chunkStartPts = -1L;
				chunkStartTimecode90 = -1L;
				
				firstVideoPts = -1L;
				chunkEndPts = -1L;
				
				chunkSplitPending = false;

				audioCodecInfo = null;
				audioCodecInfoSent = false;
				
				videoCodecInfo = null;
				videoCodecInfoSent = false;
				
				keyFrameCount = 0L;
				packetCount = 0L;
				audioPacketCount = 0L;
				audioDurationTotal = 0L;

				chunkReady = false;
				endChunkPending = false;
			}
			
			// The first holder after a reset sets the chunk start even if it is kept back.
			if (chunkStartTimecode == -1L)
			{
				chunkStartTimecode = startTimecode;
				chunkStartPts = startPtsTimecode;
				chunkStartTimecode90 = startTimecode90;
			}

			boolean breakChunk = false;
			
			if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				boolean forceChunkSplit = false;
				if (fmt == 9)
				{
					// Video resets the audio count, so that count only covers audio since the last
					// video holder.
					audioPacketCount = 0;

					// While a split is pending, every video holder is held for the next chunk and
					// a keyframe forces the break.
					if (chunkSplitPending == true)
					{
						result.keepHolder  = true;
						forceChunkSplit = cupertinoPacket.isKey();
					}
					else
					{
						// A keyframe schedules a split on codec change, the first key after
						// resetStream, too many keys, presentation time before the chunk start, or
						// reaching chunkEndPts; the key is kept, and the break waits for audio to
						// catch up.
						if (cupertinoPacket.isKey())
						{
							boolean videoCodecInfoChange = false;
							MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)cupertinoPacket.getCodecInfo();
							if (newVideoCodecInfo != null)
							{
								if (videoCodecInfo != null && videoCodecInfo.equals(newVideoCodecInfo) == false)
									videoCodecInfoChange = true;

								if (videoCodecInfo == null)
									videoCodecInfo = newVideoCodecInfo;
							}
							
							if (firstKeyPending == true)
							{
								videoCodecInfoChange = true;
								firstKeyPending = false;
							}
							
							keyFrameCount++;

							if (firstVideoPts < 0)
							{
								firstVideoPts = ptsTimecode;
								// E.g. with a 10000 target, a first key at 23500 gives (1 + 2) *
								// 10000 = 30000, so boundaries fall on multiples of the target.
								chunkEndPts = ((1 + (ptsTimecode / chunkDurationTarget))) * chunkDurationTarget;
							}
							
							if (videoCodecInfoChange)
							{
								chunkSplitTimecode = ptsTimecode;
								chunkSplitPending = true;
								result.keepHolder = true;
							}
							else if (keyFrameCount > maxChunkKeyCount)
							{
								chunkSplitTimecode = ptsTimecode;
								chunkSplitPending = true;
								result.keepHolder = true;
							}
							else if (ptsTimecode < chunkStartPts)
							{
								chunkSplitTimecode = ptsTimecode;
								chunkSplitPending = true;
								result.keepHolder = true;
							}
							else if (ptsTimecode >= chunkEndPts)
							{
								chunkSplitTimecode = ptsTimecode;
								chunkSplitPending = true;
								result.keepHolder = true;
							}
						}
					}
				}
				else if (fmt == 8)
				{
					audioPacketCount++;
					
					// Duration is this end minus the previous audio end, e.g. 2069 - 2000 = 69;
					// the chunk's first audio counts 0 and a negative result counts 47.
					long packetDuration = 0L;
					if (this.lastAudioEndTimecode >= 0)
						packetDuration = duration - lastAudioEndTimecode;
					
					if (packetDuration < 0)
						packetDuration = 47; 
					audioDurationTotal += packetDuration;
					
					if (audioCodecInfo == null)
						audioCodecInfo = (MediaCodecInfoAudio)cupertinoPacket.getCodecInfo();
					lastAudioEndTimecode = duration;
					
					packetCount++;
				}
	
				// Breaks after 100 audio holders with no video in between and at least the target
				// duration, or, with a split pending, when pending holders exceed the cap, a
				// keyframe forces it, or audio has reached the split point; audio that triggers
				// the break goes to the next chunk.
				if ((audioPacketCount >= 100 && audioDurationTotal >= chunkDurationTarget) || (chunkSplitPending && (pendingAmount > maxSaveHolderSize || forceChunkSplit || lastAudioEndTimecode >= chunkSplitTimecode)))
				{
					breakChunk = true;
					if (fmt == 8)
					{
						result.keepHolder = true;
					}
				}
			}
			else if (isValidVideoCodec(videoCodecId))
			{
				// Without usable audio, keyframes split on the same rules but break at once, and
				// the key is kept to start the next chunk.
				if (cupertinoPacket.isKey())
				{
					boolean videoCodecInfoChange = false;
					
					MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)cupertinoPacket.getCodecInfo();
					if (newVideoCodecInfo != null)
					{
						if (videoCodecInfo != null && videoCodecInfo.equals(newVideoCodecInfo) == false)
							videoCodecInfoChange = true;
						
						if (videoCodecInfo == null)
							videoCodecInfo = newVideoCodecInfo;
					}
					
					if (firstKeyPending == true)
					{
						videoCodecInfoChange = true;
						firstKeyPending = false;
					}

					keyFrameCount++;
					
					if (firstVideoPts < 0)
					{
						firstVideoPts = ptsTimecode;
						chunkEndPts = ((1 + (ptsTimecode / chunkDurationTarget))) * chunkDurationTarget;
					}
					
					if (videoCodecInfoChange)
					{
						chunkSplitTimecode = ptsTimecode;
						chunkSplitPending = true;
						breakChunk = true;
						result.keepHolder = true;
					}
					else if (keyFrameCount > maxChunkKeyCount)
					{
						chunkSplitTimecode = ptsTimecode;
						chunkSplitPending = true;
						breakChunk = true;
						result.keepHolder = true;
					}
					else if (ptsTimecode >= chunkEndPts || ptsTimecode < chunkStartPts)
					{
						chunkSplitTimecode = ptsTimecode;
						chunkSplitPending = true;
						breakChunk = true;
						result.keepHolder = true;
					}
				}
			}
			else
			{
				// Without usable video every holder counts, and the one that triggers a break is
				// still written into the ending chunk before the break.
				boolean videoCodecInfoChange = false;
				
				if (firstKeyPending == true)
				{
					videoCodecInfoChange = true;
					firstKeyPending = false;
				}

				packetCount++;

				if (firstVideoPts < 0)
				{
					firstVideoPts = ptsTimecode;
					chunkEndPts = ((1 + (ptsTimecode / chunkDurationTarget))) * chunkDurationTarget;
				}

				if (videoCodecInfoChange)
				{
					breakChunk = true;
				}
				else if (pendingAmount > maxSaveHolderSize)
				{
					breakChunk = true;
				}
				else if (packetCount > maxChunkAudioCount)
				{
					breakChunk = true;
				}
				else if (duration < chunkStartTimecode)
				{
					breakChunk = true;
				}
				else if (ptsTimecode >= chunkEndPts)
				{
					breakChunk = true;
				}
			}			
			
			if (!result.keepHolder)
			{
				// The chunk is opened on its first written holder, using the start values recorded
				// by any earlier kept holder.
				if (chunkStarted == false)
				{
					startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
					chunkStarted = true;
				}
				
				if (cupertinoPacket.getType() == 8 && audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)cupertinoPacket.getCodecInfo();
				
				// Codec information goes to the writer once per chunk, right after the chunk
				// opens.
				if (audioCodecInfo != null && audioCodecInfoSent == false)
				{
					chunkWriter.setCodecInfoAudio(audioCodecInfo);
					audioCodecInfoSent = true;
				}
				if (videoCodecInfo != null && videoCodecInfoSent == false)
				{
					chunkWriter.setCodecInfoVideo(videoCodecInfo);
					videoCodecInfoSent = true;
				}
				
				// The writer decides per type whether it takes packets; other types are always
				// added.
				boolean breakOut = true;
				switch(cupertinoPacket.getType())
				{
					case 8:
						breakOut = chunkWriter.isPacketizeAudio();
						break;
					case 9:
						breakOut = chunkWriter.isPacketizeVideo();
						break;
					case 18:
						breakOut = chunkWriter.isPacketizeData();
						break;
				}
				if (breakOut)
					addToChunk(cupertinoPacket);
			}
			
			if (breakChunk)
			{
				// The open chunk is ended when the next holder arrives; chunkReady forces the
				// state reset even when no chunk was opened.
				if (chunkStarted)
				{
					endChunkPending = true;
					chunkStarted = false;
				}
				chunkReady = true;
				result.breakChunk = true;
			}
		}
		
		return result;
	}

	/**
	 * Codecs fall back to the first ones seen in packets; a valid video codec with a writer that
	 * takes video switches back to audio/video chunks and is adopted as the stream's video codec.
	 */
	private final void startChunk(IMediaStream stream, long timecode, long timecode90)
	{
		int aCodec = audioCodecId == -1 ? firstAudioCodecId : audioCodecId;
		int vCodec = videoCodecId == -1 ? firstVideoCodecId : videoCodecId;
		// switch back to audio/video chunks once a valid video codec shows up, unless the writer leaves video out
		if (chunkStartType != 1 && chunkWriter.isPacketizeVideo() && isValidVideoCodec(vCodec))
		{
			videoCodecId = vCodec;
			chunkStartType = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.indexOf("", 50 - -16) + buildStreamLabel(stream) + JSON.indexOf("", 311 / 58));
		}
		
		chunkWriter.startChunk(chunkStartType, vCodec, videoConfigInfo, aCodec, audioConfigInfo, timecode, timecode90);
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addToChunk(CupertinoPacketHolder packet)
	{
		chunkWriter.addToChunk(packet);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		// A group is flushed once it holds this many packets.
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Must be positive, since presentation times are divided by it to find chunk end
		// boundaries.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		// Must be set before packets flow; boundary logic calls the writer without a null check.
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

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		// Caps held-back holders during codec wait and while a split is pending.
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

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// Read on every packet, so a change applies to the next packet.
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// When false, chunk boundaries follow decode timecodes only.
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		// Limits holders per chunk only when no valid video codec is in use.
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	public boolean isCustomChunkId()
	{
		return customChunkId;
	}

	public void setCustomChunkId(boolean customChunkId)
	{
		this.customChunkId = customChunkId;
	}

}
