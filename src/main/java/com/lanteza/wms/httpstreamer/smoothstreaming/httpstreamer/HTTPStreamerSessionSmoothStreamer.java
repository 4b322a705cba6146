/*
 * Manages one HTTP Smooth Streaming session. It caches one media index per section id, closes the
 * cached indexes on shutdown, forwards session create and destroy events to the application's
 * module functions, and builds the transcoder VOD index that maps bitrate keys to audio and video
 * renditions. getIndex builds and caches indexes while holding a lock on the index map, and for
 * HTTP origin sessions it rebuilds an index that asks for its media list to be reloaded.
 * indexTranscoderVOD runs under the transcoder session's lock. It first picks a single audio
 * destination and then adds one entry for each usable video destination, keyed by bitrate and
 * bumped upward when a key is already taken.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify {
    /**
     * Cached indexes keyed by section id; every access synchronizes on this map itself.
     */
    private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes;
    /**
     * Set and read without synchronization, unlike the index map.
     */
    private SmoothStreamingLivePlaylist livePlaylist = null;

    /**
     * Fixed connection type, protocol and timeout values are applied here, before the session
     * handles any request.
     */
    public HTTPStreamerSessionSmoothStreamer() {
        indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
        connectionHolder.setConnectionType(3);
        setSessionProtocol(0);
        setSessionTimeout(50000);
    }

    /**
     * Copies and clears the map while holding its lock, then closes each index outside the lock so
     * that slow close() calls never block getIndex; after this, any getIndex call builds a fresh
     * index.
     */
    private final void closeIndexes() {
        List<IHTTPStreamerSmoothStreamerIndex> indexes2 = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();

        synchronized (indexes) {
            indexes2.addAll(indexes.values());
            indexes.clear();
        }

        for (IHTTPStreamerSmoothStreamerIndex index : indexes2) {
            index.close();
        }

    }

    /**
     * Indexes are closed before the base shutdown runs; the log entry is written only for
     * validated sessions, with the session logging values set just for that call and then cleared.
     */
    public void shutdown() {
        closeIndexes();
        super.shutdown();

        if (isValidated()) {
            updateLoggingValues();
            WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, 
            		JSON.indexOf("",105), "", 200, getSessionId());
            clearLoggingValues();
        }
    }

    /**
     * The answer is only a snapshot, because another thread can add or remove the section right
     * after the lock is released.
     */
    public boolean containsIndex(String sectionId) {
        synchronized (indexes) {
            return indexes.containsKey(sectionId);
        }
    }

    /**
     * Returns the cached index for sectionId, or builds, opens, indexes and caches a new one;
     * returns null if any build step throws.
     */
    public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamName,
            String sectionId, long startOffset, long duration, long protocolMode, String filePath) {
        IHTTPStreamerSmoothStreamerIndex index = null;
        IApplicationInstance appInstance = appContext.getAppInstance();
        synchronized (indexes) {
            index = indexes.get(sectionId);
            // For an HTTP origin session, a cached index that reports it needs its media list
            // reloaded is dropped here, so the block below rebuilds it.
            if (index != null && httpStreamerSession != null && httpStreamerSession.isHTTPOrigin() && index.isReloadMediaList()) {
                index = null;
                indexes.remove(sectionId);
            }

            if (index == null) {
                boolean success = false;

                try {
                    // content type 2 is a playlist
                    if (appInstance.getMediaReaderContentType(streamName) == 2)
                        index = new HTTPStreamerSmoothStreamerIndexPlaylist();
                    else
                        index = new HTTPStreamerSmoothStreamerIndexFile();
                    // The order matters: init supplies the parameters, open acquires the source,
                    // and indexFile reads it; an exception at any step skips the put below.
                    index.init(httpStreamerSession, appContext, streamName, sectionId, startOffset, duration, protocolMode, filePath);
                    index.open();
                    index.indexFile();

                    // The transcoder VOD session, if any, is indexed for the same file path as
                    // part of building this index.
                    TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
                    if (transcoderVODSession != null)
                        transcoderVODSession.index(appContext, filePath);

                    // Only an index whose every step succeeded is cached.
                    indexes.put(sectionId, index);
                    success = true;
                } catch (Exception e) {
                	WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(
                			JSON.indexOf("",95),e);
                }

                // On failure the partly built index is closed, errors from close are swallowed and
                // null is returned; since nothing was cached, the next call tries again.
                if (!success) {
                    try {
                        if (index != null)
                            index.close();
                    } catch (Exception e) {
                    }
                    index = null;
                }
            }
        }

        return index;
    }

    /**
     * Adds one extra global log value on top of the base class values.
     */
    public void updateLoggingValues() {
        super.updateLoggingValues();
        WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("",-40), "");
    }

    public void clearLoggingValues() {
        super.clearLoggingValues();
    }

    public SmoothStreamingLivePlaylist getLivePlaylist() {
        return livePlaylist;
    }

    public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist) {
        this.livePlaylist = livePlaylist;
    }

    // only for live streams
    public void logLiveFragment(SmoothStreamerFragmentId smoothStreamerFragmentId, PacketFragmentList packetFragment) {
    }

    /**
     * No-op hook; VOD fragments are not logged by this class.
     */
    public void logVODFragment(SmoothStreamerFragmentId smoothStreamerFragmentId, PacketFragmentList packetFragment) {
    }

    public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) {
    	// The session is cast to this class, so passing any other session type throws
    	// ClassCastException.
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpSession);
    }

    public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) {
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer) httpSession);
    }

    /**
     * Does nothing when there is no transcoder VOD session; otherwise it installs a new VOD index
     * and appends entries to the shared order list and bitrate map, whose keys are bitrate
     * strings.
     */
    public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String filePath) {
        TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
        if (transcoderVODSession != null) {

            List<TranscoderVODDestination> destinations = transcoderVODSession.getVODDestinations();

            List<String> destinationOrder = getTranscoderVODIndexDestinationsOrder();
            Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destinationMap = getTranscoderVODIndexDestinationsMap();
            HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();

            // Input bitrates and codec info are read before the lock is taken; pass-through
            // renditions use them.
            int inputAudioBitrate = transcoderVODSession.getAudioBitrate();
            int inputVideoBitrate = transcoderVODSession.getVideoBitrate();

            MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
            MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();

            synchronized (transcoderVODSession.getLock()) {
                // The new index is installed under the transcoder lock so that readers never see
                // it half built.
                setTranscoderVODIndex(transcoderVODIndex);

                TranscoderVODDestination audioAACPTDestination = null;
                int audioAACPTBitrate = 0;

                TranscoderVODDestination audioAACDestination = null;
                int audioAACBitrate = 0;

                TranscoderVODDestination transcodeAudio = null;
                int transcodeAudioAACBitrate = 0;

                // Collects at most one candidate for each audio role. Pass-through audio needs a
                // positive input bitrate and codec info; transcoded audio needs a positive bitrate
                // and codec 10. An audio-only destination fills the first slot, and other
                // destinations fill the pass-through or transcode slot; later matches for a filled
                // slot are ignored.
                for (TranscoderVODDestination dest : destinations) {
                    TranscoderStreamDestination streamDest = dest.getStreamDestination();
                    if (streamDest == null)
                        continue;

                    TranscoderStreamDestinationAudio audio = streamDest.getAudio();
                    if (audio == null || audio.isDisable())
                        continue;

                    if (audio.isPassThrough()) {
                        if (inputAudioBitrate > 0 && codecInfoAudio != null) {
                            if (dest.isAudioOnly() && audioAACDestination == null) {
                                audioAACDestination = dest;
                                audioAACBitrate = inputAudioBitrate;
                            } else if (audioAACPTDestination == null) {
                                audioAACPTDestination = dest;
                                audioAACPTBitrate = inputAudioBitrate;
                            }
                        }
                    } else if (audio.getBitrate() > 0 && audio.getCodec() == 10) {
                        // codec 10 is AAC
                        if (dest.isAudioOnly() && audioAACDestination == null) {
                            audioAACDestination = dest;
                            audioAACBitrate = audio.getBitrate();
                        } else if (transcodeAudio == null) {
                            transcodeAudio = dest;
                            transcodeAudioAACBitrate = audio.getBitrate();
                        }
                    }
                }

                // Priority is audio-only destination, then pass-through, then transcoded; when
                // none qualifies, only a warning is logged and no audio entry is added.
                TranscoderVODDestination inputAudioDest = null;
                int inputAudioLvl = 0;
                if (audioAACDestination != null) {
                    inputAudioDest = audioAACDestination;
                    inputAudioLvl = audioAACBitrate;
                } else if (audioAACPTDestination != null) {
                    inputAudioDest = audioAACPTDestination;
                    inputAudioLvl = audioAACPTBitrate;
                } else if (transcodeAudio != null) {
                    inputAudioDest = transcodeAudio;
                    inputAudioLvl = transcodeAudioAACBitrate;
                } else
                    WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(
                            Base64.lastIndexOf(-46,"")+getStreamName()+
                            Base64.lastIndexOf(4,""));

                if (inputAudioLvl > 0) {
                    // Finds a free key by counting up: if input audio is 128000 and key "128000"
                    // already exists, the entry is stored under "128001".
                    while (true) {

                        if (!destinationMap.containsKey(inputAudioLvl + "")) {
                            // Records the final key value, so it can differ from the source
                            // bitrate after bumping.
                            transcoderVODIndex.audioBitrate = inputAudioLvl;
                            HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
                            destIndex.setTranscoderVODDestination(inputAudioDest);
                            destIndex.setBitrate(inputAudioLvl);
                            destIndex.isAudio = true;
                            destinationOrder.add(inputAudioLvl + "");
                            destinationMap.put(inputAudioLvl + "", destIndex);
                            break;
                        }
                        inputAudioLvl++;
                    }
                }

                // Adds one index entry for each video destination that is usable and not
                // audio-only.
                for (TranscoderVODDestination dest : destinations) {
                    TranscoderStreamDestination streamDest = dest.getStreamDestination();
                    if (streamDest == null)
                        continue;

                    TranscoderStreamDestinationVideo video = streamDest.getVideo();

                    if (video == null || video.isDisable() || dest.isAudioOnly())
                        continue;

                    boolean processDest = false;
                    int bitrate = 0;
                    boolean videoTranscode = false;

                    int videoWidth = 0;
                    int videoHeight = 0;

                    if (video != null && !video.isDisable() && !dest.isAudioOnly()) {
                        // Pass-through video takes its bitrate from the input and its size from
                        // the codec info display dimensions.
                        if (video.isPassThrough()) {
                            if (inputVideoBitrate > 0 && codecInfoVideo != null) {
                                processDest = true;
                                bitrate = bitrate + inputVideoBitrate;
                                videoTranscode = false;

                                if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0) {
                                    videoWidth = codecInfoVideo.getDisplayWidth();
                                    videoHeight = codecInfoVideo.getDisplayHeight();
                                }
                            }

                        } else if (video.getBitrate() > 0 && video.getCodec() == 7) {
                            // codec 7 is H.264
                            processDest = true;
                            bitrate = bitrate + video.getBitrate();
                            videoTranscode = true;

                            // Transcoded H.264 video takes its size from the frame size holder's
                            // actual dimensions, if these are known.
                            TranscoderVideoFrameSizeHolder videoFrameSizeHolder = dest.getVideoFrameSizeHolder();
                            if (videoFrameSizeHolder != null) {
                                if (videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0) {
                                    videoWidth = (int) videoFrameSizeHolder.getActualWidth();
                                    videoHeight = (int) videoFrameSizeHolder.getActualHeight();
                                }
                            }
                        }
                    }

                    // A destination whose size is still unknown is skipped even when it has a
                    // bitrate.
                    if (processDest && videoWidth > 0 && videoHeight > 0) {
                        // Audio and video share one key space, so with audio stored at 96000, a
                        // 96000 video rendition is stored under "96001".
                        while (true) {
                            if (!destinationMap.containsKey(bitrate + "")) {
                                HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
                                destIndex.setTranscoderVODDestination(dest);
                                destIndex.setBitrate(bitrate);
                                destIndex.isVideo = true;
                                destIndex.isVideoTranscode = videoTranscode;

                                destIndex.width = videoWidth;
                                destIndex.height = videoHeight;
                                
                                if (videoTranscode) {
                                	// Codec private data is only built for transcoded video, from
                                	// the first SPS and the first PPS of the transcoder's AVCC
                                	// bytes.
                                	byte[] avcbytes = transcoderVODSession.getVideoTranscoderAVCCBytes(dest);
                                	if (avcbytes != null) {
    	                                H264CodecConfigParts partsFromAVCC = H264Utils.breakApartAVCC(avcbytes, 0, avcbytes.length);
    	                                if (partsFromAVCC != null) {
    	                                    if (partsFromAVCC.sps != null && partsFromAVCC.ppss != null) {
    	                                        byte spp[] = partsFromAVCC.ppss.get(0);
    	                                        // Room for two 4-byte start codes plus both
    	                                        // parameter sets; a 20-byte SPS and a 4-byte PPS
    	                                        // give 4+20+4+4 = 32 bytes.
    	                                        byte privData[] = new byte[4 + partsFromAVCC.sps.length + 4 + spp.length];
    	                                        int dpos = 0;
    	                                        // each parameter set is preceded by a 00 00 00 01 start code
    	                                        // sps
    	                                        dpos += 3;
    	                                        privData[dpos++] = 0x01;
    	                                        System.arraycopy(partsFromAVCC.sps, 0, privData, dpos, partsFromAVCC.sps.length);
    	                                        dpos += partsFromAVCC.sps.length;
    	                                        // pps
    	                                        dpos += 3;
    	                                        privData[dpos++] = 0x01;
    	                                        System.arraycopy(spp, 0, privData, dpos, spp.length);
    	                                        dpos += spp.length;
    	                                        // Stored as a hex string; an entry without SPS or
    	                                        // PPS keeps its default codecPrivateData.
    	                                        destIndex.codecPrivateData = BufferUtils.encodeHexString(privData);
    	                                    }
    	                                }
                                	}
                                }
                                destinationOrder.add(bitrate + "");
                                destinationMap.put(bitrate + "", destIndex);
                                // Tracks the largest frame by area: 1280x720 (921600) replaces
                                // 640x360 (230400), and an equal area keeps the earlier size.
                                if (videoWidth * videoHeight > transcoderVODIndex.maxWidth * transcoderVODIndex.maxHeight) {
                                    transcoderVODIndex.maxWidth = videoWidth;
                                    transcoderVODIndex.maxHeight = videoHeight;
                                }
                                break;
                            }
                            bitrate++;
                        }
                    }
                }
            }
        }
    }

}
