/*
 * Records a live stream into DVR chunks. Incoming packets go from internalHandlePacket to a
 * DvrPacketHandler, which is given this object as its chunk writer and so calls back into
 * startChunk, addToChunk and endChunk. startChunk creates pending audio, video and data holders,
 * addToChunk fills them, and endChunk works out each track's duration, checks it against summed
 * packet durations when timecodes disagree, hands the holders to dvrManager.storeChunks and then
 * clears them. Settings are read from properties in init and copied into the handler by
 * configurePacketHandler, which must run again whenever the handler is replaced on reset. Packets
 * and metadata are ignored unless the license holder reports valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter {
	

	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
    private static boolean debugLogging = false;

    /**
     * Caps how many successful chunk-storage lines endChunk logs; 0 means no cap. Because the
     * check is chunkLogCount <= logChunkLimit, a limit of 10 lets 11 lines through (counts 0 to
     * 10).
     */
    private int logChunkLimit = 10;
	
	/**
	 * Chunk and packet duration settings are only copied into the packet handler; this class does
	 * not read them itself.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;

    private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	
	private int maxSaveHolderSize = 500;
	private int maxChunkAudioCount = 1000;

    /**
     * A track duration in endChunk larger than this makes it re-check the duration against the
     * summed holder durations.
     */
    private int maxPacketTimeGap = 60000;
    /**
     * Largest allowed gap between the audio end time and videoTime in endChunk before both
     * durations are re-checked.
     */
    private int timecodeTolerance = 500;
    /**
     * Limits timecode warnings from endChunk; a negative value means no limit. The counter below
     * is not cleared by resetStream, so the cap applies across resets.
     */
    private int maxTimecodeWarnings = 30;
    private int timecodeWarningCount = 0;

    private boolean debugRawPackets = false;
    private boolean debugTossedHolders = false;
    private int debugRawPacketLimit = 200;

    /**
     * A value above 0 is also reported in the init log.
     */
    private int packetSortTime = 0;
    /**
     * Replaced with a new instance in internalResetStream, which throws away any packets it was
     * buffering.
     */
    private DvrPacketHandler packetHandler = new DvrPacketHandler();
    private int chunkLogCount = 0;
    /**
     * Points at this object, so the handler's chunk callbacks land in startChunk, addToChunk and
     * endChunk.
     */
    private IDvrPacketWriter chunkWriter = this;

    /**
     * The pending holders exist only between startChunk and endChunk; endChunk and resetStream set
     * them back to null.
     */
    protected DvrPacketHolder pendingVideoPackets = null;
    protected DvrPacketHolder pendingAudioPackets = null;
    protected DvrPacketHolder pendingDataPackets = null;
	
	/**
	 * Makes endChunk log codec details once, on the first chunk. resetStream does not set it back,
	 * so codecs are logged only once per recorder.
	 */
	private boolean codecInfoPending = true;
	
	private LicenseHolder licenseHolder = null;
	
	private boolean chunkBreakOnPTS = true;


	/**
	 * Any LicensingException thrown while creating the LicenseHolder escapes the constructor, so
	 * the recorder is never built.
	 */
	public LiveStreamDvrRecorder() throws LicensingException {
		licenseHolder = new LicenseHolder();
	}
	
	@Override
	public void init(String streamName, String recordingName, IApplicationInstance appInstance, DvrRecorderItem item) {
		super.init(streamName, recordingName, appInstance, item);

        // Each getter falls back to the field's current value, so the defaults declared above
        // apply whenever a property is missing.
        WMSProperties props = getProperties();
        logChunkLimit = props.getPropertyInt(JSON.indexOf("", 29 * 41), logChunkLimit);
        packetSortTime = props.getPropertyInt(JSON.indexOf("", 21 * 39), packetSortTime);
        chunkDurationMinimum = props.getPropertyInt(JSON.indexOf("", 763 / 254), chunkDurationMinimum);
        packetDurationMaximum = props.getPropertyInt(JSON.indexOf("", 27 * 9), packetDurationMaximum);
        chunkTargetDuration = props.getPropertyInt(JSON.indexOf("", 37 * 33), chunkTargetDuration);
        waitForCodecTime = props.getPropertyInt(Base64.lastIndexOf(172 / 40, ""), waitForCodecTime);
        maxSaveHolderSize = props.getPropertyInt(Base64.lastIndexOf(-65 - 24, ""), maxSaveHolderSize);
        maxChunkAudioCount = props.getPropertyInt(Base64.lastIndexOf(291 / 61, ""), maxChunkAudioCount);
        maxPacketTimeGap = props.getPropertyInt(Base64.lastIndexOf(55 * 63, ""), maxPacketTimeGap);
        timecodeTolerance = props.getPropertyInt(JSON.indexOf("", 571 / 180), timecodeTolerance);
        maxTimecodeWarnings = props.getPropertyInt(JSON.indexOf("", 19 - -3), maxTimecodeWarnings);

        // These capability flags are inherited. If both audio and video are off, an error is
        // logged but init still goes on and configures the handler.
        canRecordAudio = props.getPropertyBoolean(JSON.indexOf("", -64 - 5), canRecordAudio);
        canRecordVideo = props.getPropertyBoolean(Base64.lastIndexOf(902 / 133, ""), canRecordVideo);
        canRecordData = props.getPropertyBoolean(JSON.indexOf("", 29 * 9), canRecordData);
        if (!canRecordAudio && !canRecordVideo) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 43 * 39), getContextStr()));
        }

        // Raw packet debugging stays on only if the stream name matches this filter. When the
        // filter is empty, the flag is used as configured.
        String debugFilter = props.getPropertyStr(Base64.lastIndexOf(108 + 26, ""), null);
        debugRawPackets = props.getPropertyBoolean(JSON.indexOf("", 68 - 29), debugRawPackets);
        if (debugRawPackets && !StringUtils.isEmpty(debugFilter)) {
            debugRawPackets = matchesFilter(streamName, debugFilter);
        }
        debugRawPacketLimit = props.getPropertyInt(Base64.lastIndexOf(55 * 43, ""), debugRawPacketLimit);
        debugTossedHolders = props.getPropertyBoolean(Base64.lastIndexOf(113 - 61, ""), debugTossedHolders);

        // Two properties feed the same flag. The second read uses the first result as its default,
        // so it wins when both are set.
        chunkBreakOnPTS = props.getPropertyBoolean(Base64.lastIndexOf(26 + 55, ""), chunkBreakOnPTS);
        chunkBreakOnPTS = props.getPropertyBoolean(Base64.lastIndexOf(559 / 150, ""), chunkBreakOnPTS);
        audioGroupCount = props.getPropertyInt(JSON.indexOf("", 55 - 34), audioGroupCount);
		
		// Must run after every property above has been read, because it copies these fields into
		// the handler.
		configurePacketHandler();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if (packetSortTime > 0)
			logger.info(Base64.lastIndexOf(2 - -41, "") + getContextStr() + Base64.lastIndexOf(41 + 9, "") + packetSortTime + Base64.lastIndexOf(901 / 207, ""));
		logger.info(JSON.indexOf("", 81 + 110) + getContextStr() + Base64.lastIndexOf(-26 - 3, "") + chunkTargetDuration + JSON.indexOf("", 37 * 33));
		logger.info(JSON.indexOf("", 19 * 33) + getContextStr() + JSON.indexOf("", 1265 / 235) + waitForCodecTime + JSON.indexOf("", 9 + 60));
		logger.info(JSON.indexOf("", 1491 / 222) + getContextStr() + JSON.indexOf("", 728 / 231) + canRecordAudio());
		logger.info(JSON.indexOf("", 323 / 77) + getContextStr() + JSON.indexOf("", 35 * 51) + canRecordVideo());
		logger.info(Base64.lastIndexOf(20 + 101, "") + getContextStr() + Base64.lastIndexOf(5 - 21, "") + canRecordData());
	}

	/**
	 * An empty filter matches every name. Otherwise it tries exact equality first, then
	 * String.matches, which must match the whole name. For example, "cam.*" matches "cam1" but not
	 * "mycam1". An invalid pattern throws, and that is caught and treated as no match.
	 */
	private final boolean matchesFilter(String name, String filter) {
		if (StringUtils.isEmpty(filter))
			return true;
		if (filter.equals(name))
			return true;
		try {
			if (name.matches(filter))
				return true;
		} catch (Exception t) {
			return false;
		}
		
		return false;
		
	}


    /**
     * Passes every setting and the record capabilities into the current packet handler. It is
     * called from init and again after internalResetStream creates a fresh handler, which would
     * otherwise run with its own defaults.
     */
    private final void configurePacketHandler() {

        packetHandler.setChunkWriter(chunkWriter);
        packetHandler.setAudioGroupCount(audioGroupCount);
        packetHandler.setWaitForCodecTime(waitForCodecTime);
        packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
        packetHandler.setChunkTargetDuration(chunkTargetDuration);
        packetHandler.setPacketDurationMaximum(packetDurationMaximum);
        packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
        packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);


        packetHandler.setPacketSortTime(packetSortTime);
        packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
        packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
        packetHandler.setContextString(getContextStr());
        packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
        packetHandler.setDebugTossedHolders(debugTossedHolders);
    }

    public void internalStartStream(IMediaStream mediaStream) {
        WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(680 / 102, "") + mediaStream.getContextStr() + "");
        packetHandler.startStream(mediaStream);
    }

    /**
     * Builds and configures a new handler before clearing the pending holders, so the next packet
     * starts a fresh chunk with no leftovers from the old stream.
     */
    public void internalResetStream(IMediaStream mediaStream) {
        WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(46 - -51, "") + mediaStream.getContextStr() + "");
        packetHandler = new DvrPacketHandler();
        configurePacketHandler();
        resetStream();
    }

    /**
     * Runs under the inherited lock that endChunk and sendOnMetadata also use. It resets
     * chunkLogCount so chunk logging starts again, but leaves timecodeWarningCount and
     * codecInfoPending unchanged.
     */
    public void resetStream() {
        synchronized (lock) {
            pendingAudioPackets = null;
            pendingVideoPackets = null;
            pendingDataPackets = null;
            chunkLogCount = 0;
            if (dvrManager != null)
                dvrManager.resetStream();
        }
    }


    /**
     * Without a valid license, the packet is dropped before touch, so it does not count as
     * activity.
     */
    public void internalHandlePacket(IMediaStream mediaStream, DvrAMFPacket amfPacket) {
        if (licenseHolder == null || !licenseHolder.isValid())
            return;

        // The activity time is recorded before the handler sees the packet.
        long utcNow = System.currentTimeMillis();
        touch(utcNow);

        packetHandler.handlePacket(mediaStream, amfPacket);
    }
	
	@Override
	public void sendOnMetadata(long pts, AMFPacket metadata) {

        // touch runs before the null check on metadata, so a null metadata call still counts as
        // activity.
        if (licenseHolder == null || !licenseHolder.isValid())
            return;

		long utcNow = System.currentTimeMillis();
		touch(utcNow);
		
		if (debugLogging) {
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 6 + 40) + pts + JSON.indexOf("", 11 * 11) + metadata);
		}
		
		if (metadata == null)
			return;
		
		// The lock keeps the recording state and dvrManager steady while it starts recording if
		// needed and stores the metadata.
		synchronized (lock) {
			if (dvrManager == null)
				return;
			
			// Metadata can start a recording that is set to start on startup; otherwise metadata
			// that arrives while not recording is dropped.
			if (!isRecording() && shouldStartRecordingOnStartup())
				startRecording();
			
			if (isRecording())
				dvrManager.storeOnMetadata(pts, utcNow, metadata);
		}
	}

    /**
     * Creates only the holders that are still null. If it is called twice without endChunk, the
     * first holders and their codec ids are kept. msgType, pts and dts are used only in the debug
     * log.
     */
    @Override
	public void startChunk(int msgType, int videoCodecId, int audioCodecId, long pts, long dts) {
		
		long utcNow = System.currentTimeMillis();
		
		if (debugLogging) {
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 750 / 120) + pts + Base64.lastIndexOf(25 * 51, "") + recordingStreamName + JSON.indexOf("", 1476 / 244) + videoCodecId + Base64.lastIndexOf(-7 - 52, "") + audioCodecId);
		}

		if (pendingAudioPackets == null) {
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcNow);
			// Types 8, 9 and 18 are the same values addToChunk uses to send holders to the audio,
			// video and data holders.
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodecId);
		}

		if (pendingVideoPackets == null) {
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcNow);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodecId);
		}

        // The data holder gets no codec id.
        if (pendingDataPackets == null) {
            pendingDataPackets = new DvrPacketHolder();
            pendingDataPackets.setUtcTimecode(utcNow);
            pendingDataPackets.setType(18);
        }

	}

    /**
     * Video codec and info are read from pendingVideoPackets, not from the videoHolder argument. A
     * codec value of -1 means the codec is still unknown.
     */
    private final void logCodecInfo(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder) {

        int audioCodec = -1;
        MediaCodecInfoAudio audioCodecInfo = null;
        int videoCodec = -1;
        MediaCodecInfoVideo videoCodecInfo = null;
        if (audioHolder != null) {
            audioCodec = audioHolder.getCodec();
            audioCodecInfo = (MediaCodecInfoAudio)audioHolder.getCodecInfo();
        }
        if (pendingVideoPackets != null) {
            videoCodec = pendingVideoPackets.getCodec();
            videoCodecInfo = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
        }

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

        String codecLogPrefix = JSON.indexOf("", 347 / 85) + getContextStr() + "";
        String logVideoErrors = "";
        String logAudioErrors = "";
        String videoCodecSuffix = videoCodecInfo==null?"":(Base64.lastIndexOf(9 * 9, "")+videoCodecInfo.toString());
        String audioCodecSuffix = audioCodecInfo==null?"":(JSON.indexOf("", 7 * 51)+audioCodecInfo.toString());
        String videoCodecsStr = null;
        String audioCodecsStr = null;
        String videoCodecMessage = null;
        String audioCodecMessage = null;

        if (videoCodec == -1) {
            videoCodecMessage = codecLogPrefix + JSON.indexOf("", 679 / 106);
            videoCodecSuffix = "";
        } else {
            // A codecs string is built only for video codecs 7 and 12 that have codec info;
            // otherwise the message shows the numeric id.
            if ((videoCodec == 7 || videoCodec == 12) && videoCodecInfo != null)
                videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
            videoCodecMessage = codecLogPrefix + "" + (videoCodecsStr==null?Base64.lastIndexOf(165 / 33, "")+videoCodec:videoCodecsStr) + "";
        }

        if (audioCodec == -1) {
            audioCodecMessage = codecLogPrefix + Base64.lastIndexOf(633 / 197, "");
            audioCodecSuffix = "";
        } else {
            if (audioCodecInfo != null)
                audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
            audioCodecMessage = codecLogPrefix + "" + (audioCodecsStr==null?JSON.indexOf("", 79 + 104)+audioCodec:audioCodecsStr) + "";
        }


        if (videoCodec == 7) {
            logger.info(videoCodecMessage + JSON.indexOf("", 270 / 65) + videoCodecSuffix);
        } else {
            logger.info(videoCodecMessage);
        }

        if (audioCodec == 10) {
            logger.info(audioCodecMessage + Base64.lastIndexOf(-21 - -10, "") + audioCodecSuffix);
        } else if (audioCodec == 2) {
            logger.info(audioCodecMessage + JSON.indexOf("", 3 * 21) + audioCodecSuffix);
        } else {
            logger.info(audioCodecMessage);
        }

        // The remaining checks add warnings: audio 2 whose object type is not 34, audio 10 with
        // more than 2 channels or above 48000 Hz, video 7 with profile above 77 or level above 31,
        // and any codec outside 7 for video or 10 and 2 for audio.
        if (audioCodec == 2 && audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34)
            logger.warn(audioCodecMessage + JSON.indexOf("", 9 - -13));

        if (audioCodec == 10 && audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
            logger.warn(audioCodecMessage + JSON.indexOf("", -19 - 3) + audioCodecSuffix);

        if (videoCodec == 7 && videoCodecInfo != null && (videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31))
            logger.warn(videoCodecMessage + Base64.lastIndexOf(12 + 26, "") + videoCodecSuffix);

        if (videoCodec != -1 && videoCodec != 7)
            logger.warn(videoCodecMessage + Base64.lastIndexOf(21 * 5, "") + videoCodecSuffix);

        if (audioCodec != -1 && (audioCodec != 10 && audioCodec != 2))
            logger.warn(audioCodecMessage + Base64.lastIndexOf(585 / 116, "") + audioCodecSuffix);

        // At most one missing-track warning is logged: a missing audio codec is reported first,
        // and a missing video codec only when audio is present.
        if (audioCodec == -1)
            logger.warn(audioCodecMessage + JSON.indexOf("", -21 - -54));
        else if (videoCodec == -1)
            logger.warn(videoCodecMessage + Base64.lastIndexOf(78 - 14, ""));

    }

	@Override
	public void endChunk(long videoTime, long audioTime) {
		
		// Runs outside the lock and reads the pending holders before they are cleared below.
		if (codecInfoPending) {
            logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecInfoPending = false;
		}

        // The audio end is the first audio timecode plus the holder's own duration; when there is
        // no audio holder, it falls back to audioTime.
        long audioEnd = getHolderEndTime(audioTime, pendingAudioPackets);

		synchronized (lock) {

            DvrPacketHolder audioHolder = null;
            int audioDuration = -1;
            DvrPacketHolder videoHolder = null;
            int videoDuration = -1;
            DvrPacketHolder dataHolder = null;
            int dataDuration = -1;

            boolean hasVideo = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0);
            boolean hasAudio = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0);
            boolean hasData = (pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0);

			if (dvrManager != null) {

                if (hasVideo) {
                    videoHolder = pendingVideoPackets;
                    // Example: videoTime 12000 and a first video timecode of 10000 give 2000. If
                    // audioEnd is 12700 and the tolerance is 500, the gap of 700 triggers a check.
                    // A summed holder duration of 1980 is within 50, so 2000 is kept. A sum of
                    // 1800 replaces it, and a warning is logged while under the cap.
                    videoDuration = (int) (videoTime - pendingVideoPackets.getPacketTimecode());

                    boolean checkTimecodes = false;
                    if (videoTime < 0 || videoDuration <= 0) {
                        checkTimecodes = true;
                    } else if (videoDuration > maxPacketTimeGap) {
                        checkTimecodes = true;
                    } else if (hasAudio && audioEnd < 0) {
                        checkTimecodes = true;
                    } else if (hasAudio && Math.abs(audioEnd - videoTime) > timecodeTolerance) {
                        checkTimecodes = true;
                    }

                    if (checkTimecodes) {
                    	int timecodeVideoDuration = videoDuration;
                        videoDuration = snapToHolderDuration(pendingVideoPackets, timecodeVideoDuration);
                        if (videoDuration != timecodeVideoDuration) {
                            if (canLogTimecodeWarning()) {
                            	timecodeWarningCount++;
                                WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).warn(String.format(JSON.indexOf("", 1321 / 217), Base64.lastIndexOf(52 + 37, ""), getContextStr(), timecodeVideoDuration, videoDuration));
                            }
                        }
                    }
                }

                if (hasAudio) {
                    audioHolder = pendingAudioPackets;
                    audioDuration = (int) (audioEnd - pendingAudioPackets.getPacketTimecode());

                    // These are the same checks as for video from the audio side, except a missing
                    // videoTime is shown by videoTime < 0.
                    boolean checkTimecodes = false;
                    if (audioEnd < 0 || audioDuration <= 0) {
                        checkTimecodes = true;
                    } else if (audioDuration > maxPacketTimeGap) {
                        checkTimecodes = true;
                    } else if (hasVideo && videoTime < 0) {
                        checkTimecodes = true;
                    } else if (hasVideo && Math.abs(audioEnd - videoTime) > timecodeTolerance) {
                        checkTimecodes = true;
                    }

                    if (checkTimecodes) {
                    	int timecodeAudioDuration = audioDuration;
                        audioDuration = snapToHolderDuration(pendingAudioPackets, timecodeAudioDuration);
                        if (audioDuration != timecodeAudioDuration) {
                            if (canLogTimecodeWarning()) {
                            	timecodeWarningCount++;
                                WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).warn(String.format(JSON.indexOf("", 115 + 7), Base64.lastIndexOf(14 + 22, ""), getContextStr(), timecodeAudioDuration, audioDuration));
                            }
                        }
                    }
                }

                // Data has no timing of its own, so it uses the video duration, or the audio
                // duration if there is no video. With neither, it stays -1.
                if (hasData) {
                    dataHolder = pendingDataPackets;
                    if (hasVideo)
                        dataDuration = videoDuration;
                    else if (hasAudio)
                        dataDuration = audioDuration;
                }

                // If not recording or paused, nothing is stored. The holders are still cleared
                // below, so that chunk's packets are dropped.
                if (isRecording() && !isRecordingPaused()) {
                    DvrChunkStorageInfo storageInfo = dvrManager.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
                    // A negative index from storeChunks is logged as info with the packet counts
                    // and durations, and it does not use up chunkLogCount.
                    if (storageInfo.index < 0) {
                        WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).info(String.format(Base64.lastIndexOf(117 + 115, ""),
                                JSON.indexOf("", 45 * 49), getContextStr(), audioHolder==null?0:audioHolder.getPacketCount(), videoHolder==null?0:videoHolder.getPacketCount(), dataHolder==null?0:dataHolder.getPacketCount(), audioDuration, videoDuration, dataDuration));
                    } else {
                        if (logChunkLimit == 0 || chunkLogCount <= logChunkLimit) {
                            chunkLogCount++;
                            WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).info(String.format(Base64.lastIndexOf(448 / 104, ""),
                                    JSON.indexOf("", 81 - 2), getContextStr(), storageInfo.index, audioHolder == null ? 0 : audioHolder.getPacketCount(), videoHolder == null ? 0 : videoHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(),
                                    audioDuration, videoDuration, dataDuration,
                                    storageInfo.aDvrStartTime, storageInfo.vDvrStartTime, storageInfo.dDvrStartTime,
                                    storageInfo.aPacketTime, storageInfo.vPacketTime, storageInfo.dPacketTime));
                        }

                    }
                }
			}

            // Clearing happens even when dvrManager is null, so the next startChunk always builds
            // new holders.
            pendingAudioPackets = null;
            pendingVideoPackets = null;
            pendingDataPackets = null;

		}
		
	}

    /**
     * A negative maximum allows every warning, and 0 blocks them all.
     */
    private final boolean canLogTimecodeWarning() {
    	return (maxTimecodeWarnings < 0 || timecodeWarningCount < maxTimecodeWarnings);
    }

    // uses the summed holder duration unless the timecode duration is within 50ms of it
    private final int snapToHolderDuration(DvrPacketHolder holder, int timecodeDuration) {
        // Example: with a summed duration of 2000, a timecode duration of 2040 is kept, while 2100
        // is replaced by 2000.
        int actualDuration = getHolderDuration(holder);
        int duration = actualDuration;
        if (Math.abs(timecodeDuration - actualDuration) <= 50)
            duration = timecodeDuration;
        return duration;
    }

    /**
     * Adds up leaf durations through nested groups, taking each group's children's totals rather
     * than the group's own duration. The holder must be non-null; endChunk calls it only when the
     * track has packets.
     */
    private final int getHolderDuration(DvrPacketHolder holder) {
        int duration = 0;
        if (holder.isGroup()) {
            for (DvrPacketHolder h : (List<DvrPacketHolder>) (List) holder.getHolders()) {
                duration += getHolderDuration(h);
            }
        } else {
            duration += holder.getDuration();
        }
        return duration;
    }

    /**
     * Requires startChunk to have created the pending holder for the holder's type; a holder that
     * arrives outside a chunk hits a null pending holder. Holders of any other type are ignored.
     */
    @Override
    public void addToChunk(DvrPacketHolder holder) {
        long holderPacketTime = holder.getPacketTimecode();
        long holderPacketTime90 = holder.getPacketTimecode90();
        long calcPacketTime = -1;

        if (holder.getType() == 8) {

            // Codec info and codec id come from the first holder that supplies them and are not
            // overwritten afterwards.
            if (pendingAudioPackets.getCodecInfo() == null)
                pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

            if (pendingAudioPackets.getCodec() == -1)
                pendingAudioPackets.setCodec(holder.getCodec());

            // A timecode of 0 is treated as unset, so the chunk start is the first non-zero
            // timecode.
            if (pendingAudioPackets.getPacketTimecode() == -1 && holderPacketTime != 0) {
                pendingAudioPackets.setPacketTimecode(holderPacketTime);
            }

            if (pendingAudioPackets.getPacketTimecode90() == -1 && holderPacketTime90 != 0) {
                pendingAudioPackets.setPacketTimecode90(holderPacketTime90);

                // When the millisecond timecode and the 90 kHz one differ by more than 90 ticks (1
                // ms), the rounded 90 kHz value is used if it is within 3 ms. Example: 1000 and
                // 90180 give 180 ticks apart, and the rounded value 1002 differs by 2, so both
                // holders get 1002. With 99000, the rounded value 1100 is rejected.
                if (Math.abs( (holderPacketTime * 90) - holderPacketTime90) > 90) {
                    calcPacketTime = Math.round(holderPacketTime90 / 90.0);
                    if (Math.abs(holderPacketTime - calcPacketTime) <= 3) {
                        pendingAudioPackets.setPacketTimecode(calcPacketTime);
                        holder.setPacketTimecode(calcPacketTime);
                    } else {
                        calcPacketTime = -1;
                    }
                }
            }

            appendToHolder(holder, pendingAudioPackets);

            // re-apply the timecode derived from the 90kHz timecode after appending
            if (calcPacketTime != -1)
                pendingAudioPackets.setPacketTimecode(calcPacketTime);

        } else if (holder.getType() == 9) {

            // Codec config holders can also set the start timecodes, even though they are not
            // appended below.
            if (pendingVideoPackets.getPacketTimecode() == -1) {
                if (holderPacketTime != 0)
                    pendingVideoPackets.setPacketTimecode(holderPacketTime);
            }

            if (pendingVideoPackets.getPacketTimecode90() == -1) {
                if (holderPacketTime90 != 0)
                    pendingVideoPackets.setPacketTimecode90(holderPacketTime90);
            }

            // Config holders are never stored as packets. They replace the chunk's codec info each
            // time and set the codec id only if it is still unknown.
            if (holder.isCodecConfig()) {
                IMediaCodecInfo holderCodecInfo = holder.getCodecInfo();
                pendingVideoPackets.setCodecInfo(holderCodecInfo);
                if (pendingVideoPackets.getCodec() == -1)
                    pendingVideoPackets.setCodec(holder.getCodec());
            } else {
                appendToHolder(holder, pendingVideoPackets);
            }
        } else if (holder.getType() == 18) {
            // Data is kept only if its timecode is at or after the start of an audio or video
            // holder that has started. Example: with audio starting at 5000 and no video start,
            // data at 4990 is dropped and data at 5010 is kept. Data before any media start is
            // always dropped.
            boolean allowDataAppend = false;
            if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0) {
                if (holderPacketTime >= pendingAudioPackets.getPacketTimecode())
                    allowDataAppend = true;
            }

            if (pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0) {
                if (holderPacketTime >= pendingVideoPackets.getPacketTimecode())
                    allowDataAppend = true;
            }

            if (allowDataAppend) {
                if (pendingDataPackets.getPacketTimecode() == -1) {
                    if (holderPacketTime != 0)
                        pendingDataPackets.setPacketTimecode(holderPacketTime);
                }

                if (pendingDataPackets.getPacketTimecode90() == -1) {
                    if (holderPacketTime90 != 0)
                        pendingDataPackets.setPacketTimecode90(holderPacketTime90);
                }

                appendToHolder(holder, pendingDataPackets);
            }

        }
    }

    /**
     * Only one level of grouping is flattened: a group's direct children are added one by one, and
     * a group with a null list adds nothing.
     */
    private final void appendToHolder(DvrPacketHolder holder, DvrPacketHolder toHolder) {
        if (holder.isGroup()) {
            List<DvrPacketHolder> holders = holder.getHolders();
            if (holders != null) {
                for (DvrPacketHolder h2 : holders) {
                    toHolder.addHolder(h2);
                }
            }
        } else {
            toHolder.addHolder(holder);
        }
    }

    /**
     * The info is lost if no chunk is open. Unlike addToChunk, this overwrites codec info that is
     * already set.
     */
    @Override
    public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo) {

        touch(System.currentTimeMillis());
        if (pendingAudioPackets != null)
            pendingAudioPackets.setCodecInfo(audioInfo);
    }

    @Override
    public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo) {

        touch(System.currentTimeMillis());
        if (pendingVideoPackets != null)
            pendingVideoPackets.setCodecInfo(videoInfo);
    }

    /**
     * Uses the holder's own getDuration, not the recursive sum from getHolderDuration.
     */
    private final long getHolderEndTime(long start, DvrPacketHolder packetHolder) {
        if (packetHolder == null)
            return start;
        return packetHolder.getPacketTimecode() + packetHolder.getDuration();
    }
	
	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}


}
