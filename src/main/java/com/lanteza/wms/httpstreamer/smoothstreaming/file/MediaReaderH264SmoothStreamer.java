/*
 * Serves on-demand Smooth Streaming from an MP4 file read through the H.264 HTTP reader base
 * class. indexEntry scans the audio and video tracks once. It fills the manifest media info
 * (bitrate, duration, codec private data) and builds sorted maps from each fragment's relative
 * start time to its first sample. getAudioFragment and getVideoFragment later look up a requested
 * time in those maps, read the samples up to the next map entry, and pass them to
 * createAudioFragment or createVideoFragment, which write a moof/mdat fragment. PlayReady sample
 * data is gathered along the way, either by encrypting samples in place with the index's encryptor
 * or by copying the per-sample info already stored in the file. init reads settings once, the
 * track flags must be set before open, and cursor and file reads run under the base class lock
 * while fragment assembly runs after it is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer {

    /**
     * Bundles one encrypted payload, handed to the HTTPCryptoHolder superclass with its timecode
     * and packet type, with the sample description index, key-frame flag and the Smooth packet it
     * belongs to, so they can be kept together until the packet is written.
     */
    class HTTPCryptoHolderSmooth extends HTTPCryptoHolder {
        /**
         * -1 means no sample description has been assigned.
         */
        public long sampleDesc = -1L;
        public SmoothStreamingMediaPacket pendingFrame = null;
        public boolean isKey = false;

        public HTTPCryptoHolderSmooth(long timecode, long sampleDesc, boolean isKey, int packetType, byte[] encBuf, int encOffs, int encLen, SmoothStreamingMediaPacket pendingFrame) {
            super(timecode, packetType, encBuf, encOffs, encLen);
            this.sampleDesc = sampleDesc;
            this.isKey = isKey;
            this.pendingFrame = pendingFrame;
        }
    }

    /**
     * Defaults copied into the per-instance fields below, so each reader can carry its own values
     * without changing these shared constants.
     */
    public static final int MINCHUNKDURATION = 10000;
    public static final int SORTBUFFERDURATION = 500;
    public static final int MAXCHUNKCOUNT = 10;
    public static final int PLAYLISTCHUNKCOUNT = 3;
    public static final int TARGETDURATION = 10000;
    public static final int ENCODINGSLOP = 100;
    public static final int BITRATESAMPLES = 1000;
    public static final int PLAYREADY_BUFFERSIZE = 2048;

    private int minChunkDuration = MINCHUNKDURATION;
    private int sortBufferDuration = SORTBUFFERDURATION;
    private int encodingSlop = ENCODINGSLOP;
    private int maxChunkCount = MAXCHUNKCOUNT;
    private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
    private int targetDuration = TARGETDURATION;
    private int minPlaylistChunks = PLAYLISTCHUNKCOUNT;

    /**
     * Read by getVideoFragment: below 2, each H.264 sample is rewritten as delimited NAL units
     * before it is packaged.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 0;
    /**
     * Copied into openVideoTrack and openAudioTrack by open, so they must be set before open is
     * called.
     */
    protected boolean isSmoothVideo = false;
    protected boolean isSmoothAudio = false;

    /**
     * Receives the file info that indexEntry registers; the fragment methods instead use the
     * session taken from the streamer index.
     */
    protected IHTTPStreamerSession httpStreamerSession = null;

    /**
     * Milliseconds. If the first key frame at or after the requested play start is more than this
     * far past it, indexEntry also adds the preceding key frame as a fragment so playback does not
     * begin late.
     */
    protected int playStartTolerance = 500;

    /**
     * Stays true until init has read settings from an application context; while no context is
     * present, later calls to init try again.
     */
    protected boolean init = true;

    public static final int AUDIODURATIONTARGET = 2000;
    /**
     * Milliseconds of presentation time between audio fragment starts in indexEntry; 2000 ms of 48
     * kHz AAC at 1024 samples per frame is about 94 frames per fragment.
     */
    private int audioDurationTarget = AUDIODURATIONTARGET;

    public MediaReaderH264SmoothStreamer() {
        super();
    }

    /**
     * Copies the Smooth track choices into the base class flags and sets cursor type 0 before the
     * base open runs, because the base open reads those settings while it opens the file.
     */
    @Override
    public void open(String inFilePath, String baseName) {
        openVideoTrack = isSmoothVideo;
        openAudioTrack = isSmoothAudio;
        setCursorType(0);
        super.open(inFilePath, baseName);
    }

    /**
     * Loads the file-read optimisation settings once per reader. Each lookup passes the current
     * value as its default, so later lookups override earlier ones only when their key is present:
     * the server properties come first and the application's HTTP streamer properties come second
     * for each setting.
     */
    public void init(HTTPStreamerSmoothStreamerIndexEntry indexEntry) {
        if (this.init == false)
            return;

        IHTTPStreamerApplicationContext appContext = indexEntry.getStreamerIndex().getAppContext();
        if (appContext != null) {
            WMSProperties props = appContext.getProperties();
            WMSProperties propsApp = appContext.getAppInstance().getHTTPStreamerProperties();
            this.optimizeFileReads = props.getPropertyBoolean(Base64.lastIndexOf(-57 - -9, ""), this.optimizeFileReads);
            this.optimizeFileReads = propsApp.getPropertyBoolean(JSON.indexOf("", 3 + 37), this.optimizeFileReads);
            this.optimizeFileReads = props.getPropertyBoolean(JSON.indexOf("", 33 * 25), this.optimizeFileReads);
            this.optimizeFileReads = propsApp.getPropertyBoolean(JSON.indexOf("", 14 + 46), this.optimizeFileReads);
            this.optimizeFileReadsBufferSize = props.getPropertyInt(Base64.lastIndexOf(47 + 99, ""), this.optimizeFileReadsBufferSize);
            this.optimizeFileReadsBufferSize = propsApp.getPropertyInt(JSON.indexOf("", 61 * 45), this.optimizeFileReadsBufferSize);

            // Cleared only inside the context check, so a missing context leaves the built-in
            // defaults in place and lets the next call retry.
            init = false;
        }
    }

    @Override
    public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry) {
        init(indexEntry);
        // The shared cursor and file stream are moved while scanning, so the whole scan holds the
        // reader lock that the fragment methods also take.
        synchronized (lock) {
            try {
                // playStart and playDuration are in milliseconds; 0 or less means start at the
                // beginning or play to the end.
                long playStart = indexEntry.getPlayStart();
                long playDuration = indexEntry.getPlayDuration();
                indexEntry.getPlaySeek();

                QTAtommoov movie = this.container.getMoovAtom();
                // Passes the moov-level PlayReady info to the entry for use in the manifest.
                indexEntry.setPlayReadyMediaInfo(movie.getPlayReadyInfo());

                QTAtomtrak track = movie.getAudioTrack(trackIndexAudio);
                if (track != null && indexEntry.isAudio() == true) {
                    SmoothStreamingMediaInfoAudio mediaInfo = indexEntry.getMediaInfoAudio();

                    double duration = 0.0;
                    long msecs = 0;
                    long timescale = track.getMdiaAtom().getTimescale();
                    long timecode = track.getMdiaAtom().getDuration();
                    // Duration in seconds, from media timescale units: a track duration of
                    // 2,880,000 at timescale 48,000 gives 60.0 seconds.
                    duration = ((double) timecode) / ((double) timescale);
                    if (duration >= 0) {
                        msecs = 0;
                        // Bits per second over the whole track: 1,200,000 bytes * 8 / 60.0 s gives
                        // 160,000.
                        int bitrate = (int) Math.round((double) (cursor.audioGetTotalTrackSize() * (long) 8) / duration);
                        mediaInfo.setAudioBitrate(bitrate);
                        indexEntry.setEntryBitrateAudio(bitrate);
                    }

                    // Records whether the audio samples carry PlayReady sample info, then tells
                    // the entry whether this reader decrypts them (see isPlayReadyDecrypt).
                    this.isPlayReadyEncryptedAudio = track.isPlayReadySampleInfo();
                    indexEntry.setPlayReadyDecrypt(isPlayReadyDecrypt());

                    extractCodecInfoAudio(track, indexEntry.getCodecInfoAudio());

                    // Track duration converted to SL units, the 100-nanosecond scale this code
                    // gets by multiplying milliseconds by 10,000.
                    mediaInfo.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(timecode));

                    // Keys are fragment start times in SL units relative to the first fragment;
                    // values hold the absolute SL timecode and the sample number where the
                    // fragment starts.
                    SortedMap audioFrags = new TreeMap<>();
                    indexEntry.setAudioFrags(audioFrags);

                    long sampleCount = cursor.getAudioSampleCount();
                    long timecodeStartSL = -1;

                    // timecodeStartSL stays -1 until the first fragment is placed; it then becomes
                    // the origin subtracted from every later key.
                    if (sampleCount >= 0) {
                        long lastFragTimecodePT = 0;
                        long timecodeAudioStart = 0;

                        // With a play start, audio lines up with the video start recorded on the
                        // streamer index. Without one, the first fragment is fixed at key 0,
                        // sample 0.
                        if (playStart > 0) {
                            timecodeAudioStart = indexEntry.getStreamerIndex().getIndexVideoStartTimecode();
                        } else {
                            timecodeStartSL = 0;
                            audioFrags.put(new Long(0), new SmoothStreamerIndexAudioFrag(0, 0));
                        }
                        boolean sampleFound = false;
                        long timescaleAudio = cursor.getAudioTimescale();
                        long prevSample = 0;
                        long prevTimecode = 0;
                        long prevTimecodePT = 0;

                        // State for counting AAC time in codec samples: audioSampleRate is the
                        // rate in use, audioDTSRaw the running sample count at the current frame,
                        // and the frame values come from the codec config of the current sample
                        // description.
                        long audioSampleRate = -1;
                        long audioDTSRaw = -1;
                        long lastSampleDesc = -1;
                        long frameSampleRate = -1;
                        long frameSampleCount = -1;

                        for (long ii = 0; ii < sampleCount - 1; ii++) {
                            long timecodeStart = cursor.audioSampleToTimecode(ii);
                            long currentTimecodePT = cursor.audioTimecodeToTimeMillis(timecodeStart);
                            long sourceTimecodePT = cursor.audioTimecodeToTimeSL(timecodeStart);
                            long sampleDesc = cursor.getSampleDesc();

                            // Re-decodes the AAC codec config only when the sample description
                            // changes, so a file with one description parses it once.
                            if (audioCodec == 10 && lastSampleDesc != sampleDesc) {
                                byte[] aacCodecConfig1 = getAudioCodecConfig(sampleDesc);
                                if (aacCodecConfig1 != null) {
                                    AACFrame aacFrame1 = AACUtils.decodeAACCodecConfig(aacCodecConfig1, 0);
                                    if (aacFrame1 != null) {
                                        frameSampleRate = aacFrame1.getSampleRate();
                                        frameSampleCount = aacFrame1.getSampleCount();
                                    }
                                }
                                lastSampleDesc = sampleDesc;
                            }

                            // count AAC time in codec samples when the codec rate differs from the track timescale
                            if (audioCodec == 10 && frameSampleRate > 0 && timescaleAudio != frameSampleRate) {
                                // A new or changed codec rate restarts the count from the
                                // millisecond time. Otherwise the count advances by one frame, and
                                // its rounded millisecond value is compared with the track time. A
                                // match within 1 ms replaces the SL time with an exact one: at
                                // 44,100 Hz, a count of 44,100 plus 1,024 gives 45,124, which is
                                // 1,023 ms, and the SL time becomes 45,124 * 10,000,000 / 44,100 =
                                // 10,232,199. A larger gap resynchronises the count to the track
                                // time instead.
                                if (audioSampleRate == -1 || audioSampleRate != frameSampleRate) {
                                    audioSampleRate = frameSampleRate;
                                    audioDTSRaw = (long) Math.round((double) (currentTimecodePT * audioSampleRate) / 1000.0);
                                } else {
                                    long raw = audioDTSRaw + frameSampleCount;
                                    int deltaTimecodePT = (int) Math.abs((long) Math.round((double) (raw * 1000.0) / (double) audioSampleRate) - currentTimecodePT);
                                    if (deltaTimecodePT <= 1) {
                                        sourceTimecodePT = ((raw * 10000000L) / audioSampleRate);
                                        audioDTSRaw += frameSampleCount;
                                    } else {
                                        audioDTSRaw = (long) Math.round((double) (currentTimecodePT * audioSampleRate) / 1000.0);
                                    }
                                }
                            }

                            // find the sample nearest to the video start
                            if (!sampleFound && playStart > 0) {
                                // Samples before the target are skipped while the last one is
                                // remembered, so that the first sample at or past the target can
                                // be compared with its predecessor.
                                if (currentTimecodePT < timecodeAudioStart) {
                                    prevSample = ii;
                                    prevTimecode = timecodeStart;
                                    prevTimecodePT = currentTimecodePT;
                                    continue;
                                }
                                long adiff = Math.abs(currentTimecodePT - timecodeAudioStart);
                                long bdiff = Math.abs(prevTimecodePT - timecodeAudioStart);
                                // Chooses whichever of the two samples is closer to the video
                                // start and resets the loop index to it: a target of 1,000 ms with
                                // samples at 990 and 1,020 picks the 990 ms sample.
                                if (bdiff < adiff) {
                                    ii = prevSample;
                                    timecodeStart = prevTimecode;
                                    currentTimecodePT = prevTimecodePT;
                                }

                                if (timecodeStartSL < 0)
                                    timecodeStartSL = sourceTimecodePT;
                                audioFrags.put(new Long(sourceTimecodePT - timecodeStartSL), new SmoothStreamerIndexAudioFrag(sourceTimecodePT, ii));
                                lastFragTimecodePT = currentTimecodePT;
                            }
                            // Set even without a play start, so the search block above runs at
                            // most once per scan.
                            sampleFound = true;

                            // Stops scanning at the end of the play window and closes the last
                            // fragment there: an end of 30,000 ms becomes an endTimecode of
                            // 300,000,000 in SL units.
                            if (playDuration > 0 && currentTimecodePT >= (playStart + playDuration)) {
                                if (audioFrags.size() > 0) {
                                    SmoothStreamerIndexBaseFrag lastFrag = (SmoothStreamerIndexBaseFrag) audioFrags.get(audioFrags.lastKey());
                                    lastFrag.endTimecode = (playStart + playDuration) * 10000L;
                                }

                                break;
                            }

                            // Starts a new fragment once audioDurationTarget milliseconds have
                            // passed since the previous fragment start: with the 2,000 ms default,
                            // fragments begin near 0, 2,000, 4,000 ms and so on.
                            if (currentTimecodePT - lastFragTimecodePT >= audioDurationTarget) {
                                if (timecodeStartSL < 0)
                                    timecodeStartSL = sourceTimecodePT;
                                audioFrags.put(new Long(sourceTimecodePT - timecodeStartSL), new SmoothStreamerIndexAudioFrag(sourceTimecodePT, ii));
                                lastFragTimecodePT = currentTimecodePT;
                            }
                        }
                    }

                    // Builds the codec private data for the manifest according to the codec. When
                    // no branch produces it, null is stored.
                    byte[] waveFormatEx = null;
                    if (audioCodec == 10) {
                        // The AAC manifest fields come from the codec config of sample description
                        // 0, even if later descriptions differ.
                        byte[] aacCodecConfig = this.getAudioCodecConfig(0);
                        if (aacCodecConfig != null) {
                            waveFormatEx = AACUtils.codecConfigToWaveFormatEX(aacCodecConfig, 0, aacCodecConfig.length);
                            AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
                            if (aacFrame != null) {
                                mediaInfo.setAudioSamplingRate(aacFrame.getSampleRate());
                                mediaInfo.setAudioChannels(aacFrame.getChannels());
                                mediaInfo.setAudioBitsPerSample(16);
                                // Packet size is two bytes per channel at the 16 bits per sample
                                // set above: stereo gives 4.
                                mediaInfo.setAudioPacketSize(aacFrame.getChannels() << 1);
                            }
                            mediaInfo.setAudioFourCC(JSON.indexOf("", 46 - -9));
                            mediaInfo.setAudioTag(Base64.lastIndexOf(36 - -56, ""));
                        }
                    } else if (audioCodec == 1) {
                        QTAtomstbl stbl = track != null ? track.getMdiaAtom().getMinfAtom().getStblAtom() : null;
                        if (stbl != null) {
                            boolean isEAC3 = false;
                            // The AC-3 box is tried first. When it is absent, the E-AC-3 box is
                            // used and the E-AC-3 FourCC is selected.
                            byte[] packetData = stbl.getDAC3Data();
                            if (packetData == null) {
                                isEAC3 = true;
                                packetData = stbl.getDEC3Data();
                            }
                            if (packetData != null) {
                                AC3Frame frame = AC3Utils.boxToAC3Frame(packetData, 0, packetData.length, isEAC3);
                                if (frame != null) {
                                    waveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(frame, packetData);
                                    // A fresh cursor on the track supplies the packet size,
                                    // leaving the shared cursor's position untouched.
                                    QTMediaCursor audioCursor = new QTMediaCursor(track);
                                    mediaInfo.setAudioSamplingRate(frame.getSampleRate());
                                    mediaInfo.setAudioChannels(frame.getChannels());
                                    mediaInfo.setAudioBitsPerSample(16);
                                    mediaInfo.setAudioPacketSize((int) audioCursor.getSize());
                                    mediaInfo.setAudioFourCC(isEAC3 ? Base64.lastIndexOf(45 * 23, "") : Base64.lastIndexOf(35 * 47, ""));
                                    mediaInfo.setAudioTag(Base64.lastIndexOf(-40 - 31, ""));
                                }
                            }
                        }
                    } else if (audioCodec == 2) {
                        // Walks the shared cursor until the first audio sample of at least 4 bytes
                        // can be read in full, then takes the MP3 frame header from its first 4
                        // bytes.
                        boolean found = false;
                        while (true) {
                            int type = cursor.getCurrentType();
                            cursor.getSample();
                            if (type == 8) {
                                long loc = cursor.getFileLoc();
                                int len = (int) cursor.getSize();
                                byte[] mp3Buf = null;
                                int mp3Offs = 0;
                                int mp3Len = len;
                                if (len >= 4) {
                                    mp3Buf = new byte[len];
                                    int numBytes = 0;
                                    // The file stream is shared, so the seek and read are done as
                                    // one step while holding its monitor.
                                    synchronized (videoFileStream) {
                                        videoFileStream.seek(loc);
                                        numBytes = videoFileStream.read(mp3Buf, mp3Offs, mp3Len);
                                    }
                                    if (numBytes != mp3Len)
                                        mp3Buf = null;
                                }
                                if (mp3Buf != null) {
                                    byte[] waveFormatEx2 = new byte[4];
                                    System.arraycopy(mp3Buf, mp3Offs, waveFormatEx2, 0, waveFormatEx2.length);
                                    waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(waveFormatEx2);

                                    MP3HeaderData header = new MP3HeaderData();
                                    int headerPacked = MP3BufferedDecoder.syncHeader((byte) 0, waveFormatEx2, header);
                                    if (headerPacked != 0) {
                                        MP3BufferedDecoder.decodeHeader(headerPacked, 0, header);
                                        int chl = 2;
                                        int sampleRate = MP3BufferedDecoder.frequency(header);
                                        // In the MPEG audio header, channel mode 3 is single
                                        // channel; every other mode is reported as two channels.
                                        switch (header.h_mode) {
                                            case 0:
                                                chl = 2;
                                                break;
                                            case 1:
                                                chl = 2;
                                                break;
                                            case 2:
                                                chl = 2;
                                                break;
                                            case 3:
                                                chl = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        mediaInfo.setAudioSamplingRate(sampleRate);
                                        mediaInfo.setAudioChannels(chl);
                                        mediaInfo.setAudioBitsPerSample(16);
                                        mediaInfo.setAudioPacketSize(chl << 1);
                                    }

                                    mediaInfo.setAudioFourCC(Base64.lastIndexOf(122 + 88, ""));
                                    // The format tag depends on the header's layer field, with one
                                    // value for layer values below 3 and another otherwise.
                                    mediaInfo.setAudioTag(header.h_layer < 3 ? Base64.lastIndexOf(326 / 81, "") : JSON.indexOf("", -26 - -28));

                                    found = true;
                                }
                            }
                            cursor.moveNextSample();
                            // Rewinds the reader once a header is found or the track ends, so the
                            // cursor is back at the start for later reads.
                            if (found || cursor.isAtEnd()) {
                                this.rewind();
                                break;
                            }
                        }
                    }

                    mediaInfo.setAudioWaveFormatEx(waveFormatEx);
                } else {
                    indexEntry.setAudio(false);
                }

                track = movie.getVideoTrack(trackIndexVideo);
                if (track != null && indexEntry.isVideo() == true) {
                    SmoothStreamingMediaInfoVideo mediaInfo = indexEntry.getMediaInfoVideo();

                    // Frame and display sizes come from the stbl atom; if it is null they are not
                    // set.
                    QTAtomstbl stbl = track != null ? track.getMdiaAtom().getMinfAtom().getStblAtom() : null;

                    this.isPlayReadyEncryptedVideo = track.isPlayReadySampleInfo();
                    indexEntry.setPlayReadyDecrypt(isPlayReadyDecrypt());

                    extractCodecInfoVideo(track, indexEntry.getCodecInfoVideo());

                    SortedMap videoFrags = new TreeMap<>();
                    indexEntry.setVideoFrags(videoFrags);

                    // sampleStart, timecodeStartSL and timecodeStartPT remember the last key frame
                    // before the play start; timecodeVideoStart is the SL origin subtracted from
                    // every key, and -1 means not yet set.
                    long sample = -1;
                    long sampleStart = 0;
                    long timecodeStartSL = 0;
                    long timecodeStartPT = 0;
                    long timecodeVideoStart = -1;
                    boolean firstPoint = true;

                    // Video fragments start only at key frames, so a track without key frames gets
                    // a warning and an empty fragment map.
                    int keyFrames = cursor.getVideoKeyFrameCount();
                    if (keyFrames <= 0 && track != null) {
                        WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn(JSON.indexOf("", 43 * 27) + stream.getContextStr() + Base64.lastIndexOf(290 / 58, ""));
                    }
                    if (keyFrames > 0) {
                        boolean sampleFound = false;
                        for (int ii = 0; ii < keyFrames; ii++) {
                            sample = cursor.getVideoKeyFrameSample(ii);
                            if (sample >= 0) {
                                long timecodeStart = cursor.videoSampleToTimecode(sample);
                                long currentTimecodePT = cursor.videoTimecodeToTimeMillis(timecodeStart);
                                long currentTimecodeSL = cursor.videoTimecodeToTimeSL(timecodeStart);

                                // Key frames before the play start are skipped while the last one
                                // is remembered. At the first key frame at or past it, a gap
                                // larger than playStartTolerance also adds the remembered key
                                // frame as the first fragment: with a start of 12,000 ms and key
                                // frames at 10,000 and 14,000 ms, both are added and the index
                                // start becomes 10,000 ms.
                                if (!sampleFound && playStart > 0) {
                                    if (currentTimecodePT < playStart) {
                                        sampleStart = sample;
                                        timecodeStartSL = currentTimecodeSL;
                                        timecodeStartPT = currentTimecodePT;
                                        continue;
                                    } else {
                                        long diff = Math.abs(currentTimecodePT - playStart);
                                        if (diff > playStartTolerance) {
                                            if (firstPoint) {
                                                // Records the start of the first video fragment on
                                                // the shared streamer index; the audio branch of
                                                // indexEntry aligns to this value.
                                                indexEntry.getStreamerIndex().setIndexVideoStartTimecode(timecodeStartPT);
                                                firstPoint = false;
                                            }
                                            if (timecodeVideoStart < 0)
                                                timecodeVideoStart = timecodeStartSL;
                                            videoFrags.put(new Long(timecodeStartSL - timecodeVideoStart), new SmoothStreamerIndexVideoFrag(timecodeStartSL, sampleStart));
                                        }
                                    }
                                }
                                sampleFound = true;

                                // Key frames inside the play window each start a fragment. The
                                // first one past the window closes the last fragment at the window
                                // end in SL units and ends the scan.
                                if (playDuration <= 0 || currentTimecodePT <= (playStart + playDuration)) {
                                    if (firstPoint) {
                                        indexEntry.getStreamerIndex().setIndexVideoStartTimecode(currentTimecodePT);
                                        firstPoint = false;
                                    }
                                    if (timecodeVideoStart < 0)
                                        timecodeVideoStart = currentTimecodeSL;
                                    videoFrags.put(new Long(currentTimecodeSL - timecodeVideoStart), new SmoothStreamerIndexVideoFrag(currentTimecodeSL, sample));
                                } else {
                                    if (videoFrags.size() > 0) {
                                        SmoothStreamerIndexBaseFrag lastFrag = (SmoothStreamerIndexBaseFrag) videoFrags.get(videoFrags.lastKey());
                                        lastFrag.endTimecode = (playStart + playDuration) * 10000L;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    double duration = 0.0;
                    long msecs = 0;
                    long timescale = track.getMdiaAtom().getTimescale();
                    long timecode = track.getMdiaAtom().getDuration();
                    duration = ((double) timecode) / ((double) timescale);
                    if (duration >= 0) {
                        msecs = 0;
                        // Same bits-per-second calculation as for audio, using the total video
                        // track size.
                        int bitrate = (int) Math.round((double) (cursor.videoGetTotalTrackSize() * (long) 8) / duration);
                        mediaInfo.setVideoBitrate(bitrate);
                        indexEntry.setEntryBitrateVideo(bitrate);
                    }
                    mediaInfo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(timecode));

                    mediaInfo.setVideoFourCC(JSON.indexOf("", 81 - 6));
                    if (stbl != null) {
                        mediaInfo.setVideoWidth(stbl.getFrameWidth());
                        mediaInfo.setVideoHeight(stbl.getFrameHeight());
                        mediaInfo.setDisplayWidth(stbl.getDisplayWidth());
                        mediaInfo.setDisplayHeight(stbl.getDisplayHeight());
                    }
                    // Manifest codec private data is built from the avcC of sample description 0,
                    // split into parts.
                    byte[] codecConfig = this.getVideoCodecConfig(0);
                    if (codecConfig != null) {
                        H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
                        if (configParts != null) {
                            mediaInfo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(configParts));
                        }
                    }
                } else {
                    indexEntry.setVideo(false);
                }

                // Registers the file length and its duration, converted from milliseconds to
                // seconds, with the session under the stream name.
                if (this.httpStreamerSession != null) {
                    HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexEntry.getStreamName(), this.length, this.duration / 1000.0);
                    this.httpStreamerSession.putFileInfo(indexEntry.getStreamName(), fileInfo);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.indexOf("", 9 * 61), e);
            }
        }
    }

    @Override
    public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long audioTimecode, int bitrate) {
        PacketFragmentList packetFragmentList = null;
        SmoothStreamerFileFragmentList fileList = null;
        boolean fillSuccessful = true;

        IHTTPStreamerSession httpStreamerSession = null;
        IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
        if (streamerIndex != null)
            httpStreamerSession = streamerIndex.getHttpStreamerSession();

        MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
        SmoothStreamingPendingFragment pendingFragment = null;
        PlayReadySampleData playreadySampleData = null;

        synchronized (lock) {
            try {
                SortedMap map = indexEntry.getAudioFrags();
                if (map != null) {
                    Long timecode = audioTimecode;
                    // tailMap keeps keys at or after the requested time, so an exact fragment
                    // start returns that fragment and a time between starts returns the next one.
                    SortedMap subMap = map.tailMap(timecode);

                    if (subMap.size() > 0) {
                        SmoothStreamerIndexBaseFrag baseIndex = (SmoothStreamerIndexBaseFrag) subMap.get(subMap.firstKey());

                        chunk.startSample = baseIndex.sample;
                        chunk.startTimecode = baseIndex.timecode;
                        chunk.bitrate = bitrate;

                        // for live streaming the last packet may not be available yet.  We need to be able to
                        // set the duration so we use the timecode of the last packet from the subMap unless
                        // there's no last packet yet (it's not created for live data until the next one is created).
                        // For on-demand the duration will exist too so there's no need for a special case.
                        if (subMap.size() <= 1) {
                            if (baseIndex.endTimecode > 0)
                                chunk.lastTimecode = baseIndex.endTimecode;
                            else
                                chunk.lastTimecode = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
                        } else {
                            Iterator iterator = subMap.values().iterator();
                            iterator.next();
                            SmoothStreamerIndexBaseFrag nextIndex = (SmoothStreamerIndexBaseFrag) iterator.next();
                            chunk.endSample = nextIndex.sample;
                            chunk.lastTimecode = nextIndex.timecode;
                        }
                        // endTimecode is nonzero only for a fragment closed at the play window end
                        // in indexEntry.
                        chunk.endTimecode = baseIndex.endTimecode;

                        QTAtomtrak track = getTrackAudioAtom(trackIndexAudio);
                        // When this reader decrypts the track, samples are not treated as
                        // encrypted. When they are not, the streamer index's key info and audio
                        // encryptor are fetched, and a non-null key means each sample is encrypted
                        // here.
                        boolean encrypt = track.isPlayReadySampleInfo();
                        if (isPlayReadyDecrypt())
                            encrypt = false;
                        PlayReadyKeyInfo playReadyKeyInfo = null;
                        PlayReadyEncryptor playReadyEncryptor = null;
                        if (!encrypt) {
                            playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
                            playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
                        }

                        // Sample data is collected either from the file's encrypted samples or
                        // from in-place encryption; with neither, it stays null and no PlayReady
                        // box is written.
                        if (encrypt || (playReadyKeyInfo != null))
                            playreadySampleData = new PlayReadySampleData();

                        // Reads the packets for this range into chunk.packets; a partial read
                        // still packages what was read but marks the result unsuccessful.
                        fillChunkAudio(httpStreamerSession, chunk);
                        if (!chunk.successful)
                            fillSuccessful = false;

                        for (MediaReaderH264Packet mediaPacket : (List<MediaReaderH264Packet>) (List) chunk.packets) {
                            long timecode2 = mediaPacket.getTimecodeAlt();
                            AMFPacket amfPacket = mediaPacket.getPacket();
                            long sampleNum = mediaPacket.getSample();

                            // Codec config packets are skipped because the decoder setup is
                            // already sent as manifest private data from indexEntry.
                            if (FLVUtils.isAudioCodecConfig(amfPacket))
                                continue;

                            byte[] data = amfPacket.getData();
                            int offset = mediaPacket.getDataOffset();
                            int len = data.length - offset;

                            // generate sample data for Playready
                            if (playReadyKeyInfo != null) {
                                // Encrypts the payload inside the packet's own buffer, so the
                                // fragment below refers to the encrypted bytes.
                                PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudioInPlace(playReadyEncryptor, data, offset, len);
                                if (playReadyEncryptionResult != null)
                                    playreadySampleData.add(playReadyEncryptionResult);
                            }

                            SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
                            packet.setType(8);
                            packet.setTimecode(timecode2);
                            packet.setFrameType(0);

                            PacketFragmentList fragList = packet.getFragmentList();
                            fragList.addPacketFragment(new PacketFragment(data, offset, len));

                            if (pendingFragment == null)
                                pendingFragment = new SmoothStreamingPendingFragment();
                            pendingFragment.frames.add(packet);

                            // The fragment's start time is the timecode of its first packet; size
                            // adds up the payload bytes.
                            if (pendingFragment.startTime == -1)
                                pendingFragment.startTime = timecode2;
                            pendingFragment.size += len;

                            // Without key info, the per-sample encryption data stored in the file
                            // for this sample number is copied instead.
                            if (playreadySampleData != null) {
                                if (playReadyKeyInfo == null)
                                    playreadySampleData.add(metaFileStream, track, sampleNum);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.lastIndexOf(-52 - -26, "") + audioTimecode, e);
            }
        }

        // The fragment is built after the lock is released, since this step only uses the packets
        // collected above.
        try {

            if (playreadySampleData != null)
                playreadySampleData.flush();

            if (pendingFragment != null) {
                packetFragmentList = createAudioFragment(indexEntry, pendingFragment, playreadySampleData, chunk.lastTimecode, audioTimecode);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.indexOf("", 58 - -4), e);
            // A fragment that fails to build is reported as unsuccessful; packetFragmentList stays
            // null and no list is returned.
            fillSuccessful = false;
        }

        if (packetFragmentList != null) {
            fileList = new SmoothStreamerFileFragmentList(packetFragmentList);
            fileList.fillSuccessful = fillSuccessful;

            packetFragmentList.setStartTime(chunk.startTimecode);
            // Duration in SL units runs from this fragment's start to the next fragment's start,
            // or to the end time chosen above: starts of 20,000,000 and 40,000,000 give 20,000,000
            // (2 s).
            packetFragmentList.setDuration((chunk.lastTimecode - chunk.startTimecode));
        }

        return fileList;
    }

    @Override
    public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long videoTimecode, int bitrate) {
        PacketFragmentList packetFragmentList = null;
        SmoothStreamerFileFragmentList fileList = null;
        boolean fillSuccessful = true;

        IHTTPStreamerSession httpStreamerSession = null;
        IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
        if (streamerIndex != null)
            httpStreamerSession = streamerIndex.getHttpStreamerSession();

        MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
        SmoothStreamingPendingFragment pendingFragment = null;
        PlayReadySampleData playreadySampleData = null;

        synchronized (lock) {
            try {
                SortedMap map = indexEntry.getVideoFrags();
                if (map != null) {
                    Long timecode = videoTimecode;
                    SortedMap subMap = map.tailMap(timecode);

                    if (subMap.size() > 0) {
                        SmoothStreamerIndexBaseFrag baseIndex = (SmoothStreamerIndexBaseFrag) subMap.get(subMap.firstKey());

                        chunk.startSample = baseIndex.sample;
                        chunk.startTimecode = baseIndex.timecode;
                        chunk.bitrate = bitrate;

                        // for live streaming the last packet may not be available yet.  We need to be able to
                        // set the duration so we use the timecode of the last packet from the subMap unless
                        // there's no last packet yet (it's not created for live data until the next one is created).
                        // For on-demand the duration will exist too so there's no need for a special case.
                        if (subMap.size() <= 1) {
                            if (baseIndex.endTimecode > 0)
                                chunk.lastTimecode = baseIndex.endTimecode;
                            else
                                chunk.lastTimecode = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
                        } else {
                            Iterator iterator = subMap.values().iterator();
                            iterator.next();
                            SmoothStreamerIndexBaseFrag nextIndex = (SmoothStreamerIndexBaseFrag) iterator.next();
                            chunk.endSample = nextIndex.sample;
                            chunk.lastTimecode = nextIndex.timecode;
                        }
                        chunk.endTimecode = baseIndex.endTimecode;

                        QTAtomtrak track = getTrackVideoAtom(trackIndexVideo);
                        // Same encryption choice as for audio, using the video encryptor of the
                        // streamer index.
                        boolean encrypt = track.isPlayReadySampleInfo();
                        if (isPlayReadyDecrypt())
                            encrypt = false;
                        PlayReadyKeyInfo playReadyKeyInfo = null;
                        PlayReadyEncryptor playReadyEncryptor = null;
                        if (!encrypt) {
                            playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
                            playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
                        }
                        if (encrypt || (playReadyKeyInfo != null))
                            playreadySampleData = new PlayReadySampleData();

                        fillChunkVideo(httpStreamerSession, chunk);
                        if (!chunk.successful)
                            fillSuccessful = false;

                        long codecConfigSampleDesc = -1;
                        H264CodecConfigParts h264CodecConfigParts = null;
                        H264CodecConfigInfo h264CodecConfigInfo = null;
                        for (MediaReaderH264Packet mediaPacket : (List<MediaReaderH264Packet>) (List) chunk.packets) {
                            long timecode2 = mediaPacket.getTimecodeAlt();
                            AMFPacket amfPacket = mediaPacket.getPacket();
                            // The composition time offset from the packet, in milliseconds, is
                            // scaled by 10,000 to SL units: 40 ms becomes 400,000.
                            int ctts = FLVUtils.getVideoTimecodeOffset(amfPacket) * 10000;
                            int frameType = FLVUtils.getVideoFrameType(amfPacket);
                            long sampleNum = mediaPacket.getSample();
                            long sampleDesc = mediaPacket.getSampleDesc();

                            if (FLVUtils.isVideoCodecConfig(amfPacket))
                                continue;

                            byte[] data = amfPacket.getData();
                            int offset = mediaPacket.getDataOffset();
                            int len = data.length - offset;

                            // Codec config is parsed again only when the sample description
                            // changes, so the loop reuses the parts and NAL length for runs of
                            // samples that share a description.
                            if (codecConfigSampleDesc != sampleDesc) {
                                byte[] codecConfig = getVideoCodecConfig(sampleDesc);
                                if (codecConfig != null) {
                                    h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
                                    h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfig, 0);
                                } else {
                                    h264CodecConfigParts = null;
                                }
                                codecConfigSampleDesc = sampleDesc;
                            }

                            // Fragments carry 4-byte NAL length prefixes. Samples stored with
                            // another prefix length from the avcC are rewritten into a new buffer;
                            // if that rewrite returns null, the original bytes are kept.
                            int nalLen = 4;
                            if (h264CodecConfigInfo != null)
                                nalLen = h264CodecConfigInfo.getNALUnitLen();

                            if (nalLen != 4) {
                                byte[] dataTmp = H264Utils.fixNALUnitSizeLen(data, offset, len, nalLen, 4);
                                if (dataTmp != null) {
                                    data = dataTmp;
                                    offset = 0;
                                    len = data.length;
                                }
                            }

                            if (smoothStreamingMediaMajorVersion < 2) {
                                // Rewrites the sample as delimited NAL units using the frame type
                                // and codec config parts, then addresses the whole new buffer.
                                data = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, offset, len, frameType, h264CodecConfigParts).toByteArray(false);
                                offset = 0;
                                len = data.length;
                            }

                            SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
                            packet.setType(9);
                            packet.setTimecode(timecode2);
                            packet.setCTTS(ctts);
                            packet.setFrameType(frameType);

                            // generate sample data for Playready
                            if (playReadyKeyInfo != null) {
                                // Encryption runs after the NAL rewrites, so it acts on the bytes
                                // that are actually sent.
                                PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideoInPlace(playReadyEncryptor, data, offset, len, 5);
                                if (playReadyEncryptionResult != null)
                                    playreadySampleData.add(playReadyEncryptionResult);
                            }

                            PacketFragmentList fragList = packet.getFragmentList();
                            fragList.addPacketFragment(new PacketFragment(data, offset, len));

                            if (playreadySampleData != null) {
                                if (playReadyKeyInfo == null)
                                    playreadySampleData.add(metaFileStream, track, sampleNum);
                            }

                            if (pendingFragment == null)
                                pendingFragment = new SmoothStreamingPendingFragment();
                            pendingFragment.frames.add(packet);

                            if (pendingFragment.startTime == -1)
                                pendingFragment.startTime = timecode2;
                            pendingFragment.size += len;
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.lastIndexOf(8 - 4, "") + videoTimecode, e);
                fillSuccessful = false;
            }
        }

        try {

            if (playreadySampleData != null)
                playreadySampleData.flush();

            if (pendingFragment != null) {
                // The video start time passed to createVideoFragment is the requested time, not
                // the fragment's own start.
                packetFragmentList = createVideoFragment(indexEntry, pendingFragment, playreadySampleData, chunk.lastTimecode, videoTimecode);
            }


        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.indexOf("", 665 / 197), e);
        }

        if (packetFragmentList != null) {
            fileList = new SmoothStreamerFileFragmentList(packetFragmentList);
            fileList.fillSuccessful = fillSuccessful;

            packetFragmentList.setStartTime(chunk.startTimecode);
            packetFragmentList.setDuration((chunk.lastTimecode - chunk.startTimecode));
        }

        return fileList;
    }

    /**
     * Writes the moof header for the pending packets into a new buffer, followed by the mdat
     * payload. Small payloads are copied into that buffer, so the result is one fragment. Larger
     * ones are left in their own buffers and listed as further fragments after the header. Errors
     * are logged and return null or a partly built list.
     */
    public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playreadySampleData, long lastTimecode, long videoTimecode) {
        PacketFragmentList videoFragment = null;
        try {
            MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
            MP4FragmentWriterMedia writerMedia = new MP4FragmentWriterMedia();
            writerMedia.packets = pendingFragment.frames;
            writerMedia.lastTimecode = lastTimecode;
            writerMedia.writeUUID = false;
            writerMedia.timescaleAdjust = 1;
            // MP4 fragment sequence numbers start at 1, so index 0 becomes 1.
            writerMedia.sequenceNumber = indexEntry.getIndex() + 1;
            writerMedia.playReadySampleData = playreadySampleData;
            writerMedia.startTimecode = pendingFragment.startTime;
            writerMedia.duration = pendingFragment.duration;
            int offs = 0;
            int headerSize = 0;
            int dataSize = 0;
            int bufSize = 0;

            byte[] buf = null;

            // Header size and payload size are computed before writing, because the buffer must be
            // allocated at its final size.
            headerSize = MP4FragmentWriter.getFragmentSize(writerMedia, false);
            dataSize = MP4FragmentWriter.getMediaSize(writerMedia);
            boolean writeDataInline = true;

            bufSize += headerSize + dataSize;

            // large media payloads are referenced as separate fragments instead of being copied
            if (dataSize > 512 * 1000) {
                bufSize = headerSize;
                writeDataInline = false;
            }

            buf = new byte[bufSize];

            // Each Start call is matched by a Stop call through the same ctx, so the boxes must be
            // written nested in this order: moof, mfhd, traf, tfhd, trun, sdtp, optional boxes,
            // then close traf and moof.
            offs = MP4FragmentWriter.writeStartMOOF(buf, offs, ctx);
            offs = MP4FragmentWriter.writeAtomMFHD(buf, offs, ctx, writerMedia);
            offs = MP4FragmentWriter.writeStartTRAF(buf, offs, ctx);
            offs = MP4FragmentWriter.writeAtomTFHD(buf, offs, ctx, writerMedia);
            offs = MP4FragmentWriter.writeAtomTRUN(buf, offs, ctx, writerMedia);
            offs = MP4FragmentWriter.writeAtomSDTP(buf, offs, ctx, writerMedia);

            // writeUUID is set false above, so only the PlayReady box can add to the traf here.
            if (writerMedia.writeUUID)
                offs = MP4FragmentWriter.writeAtomUUID(buf, offs, ctx, writerMedia);

            if (writerMedia.playReadySampleData != null)
                offs = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf, offs, ctx, writerMedia);

            offs = MP4FragmentWriter.writeStopTRAF(buf, offs, ctx);
            offs = MP4FragmentWriter.writeStopMOOF(buf, offs, ctx);

            // The mdat header is written into the same buffer, so the payload follows it directly.
            offs = MP4FragmentWriter.writeStartMDAT(buf, offs, ctx);

            videoFragment = new PacketFragmentList();
            videoFragment.addPacketFragment(new PacketFragment(buf, 0, buf.length));

            // write each sample
            int pktCount = writerMedia.packets.size();
            for (int i = 0; i < pktCount; i++) {
                IMP4MediaPacket mp4MediaPacket = (IMP4MediaPacket) writerMedia.packets.get(i);
                for (IPacketFragment fragement : (List<IPacketFragment>) (List) mp4MediaPacket.getFragmentList().getFragments()) {
                    if (writeDataInline) {
                        System.arraycopy(fragement.getBuffer(), fragement.getOffset(), buf, offs, fragement.getLen());
                    } else {
                        videoFragment.addPacketFragment(new PacketFragment(fragement.getBuffer(), fragement.getOffset(), fragement.getLen()));
                    }
                    // offs advances in both modes, so it keeps the total written length even when
                    // the payload is referenced rather than copied.
                    offs += fragement.getLen();
                }
            }
            MP4FragmentWriter.writeStopMDAT(buf, offs, ctx);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.indexOf("", 3 + 95), e);
        }
        return videoFragment;
    }

    /**
     * Writes the audio moof and mdat into one buffer that always contains the whole payload, and
     * returns it as a single-fragment list; errors are logged and return null.
     */
    public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playreadySampleData, long lastTimecode, long audioTimecode) {
        PacketFragmentList audioFragment = null;

        try {
            MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
            MP4FragmentWriterMedia writerMedia = new MP4FragmentWriterMedia();
            writerMedia.packets = pendingFragment.frames;
            writerMedia.lastTimecode = lastTimecode;
            writerMedia.writeUUID = false;
            writerMedia.timescaleAdjust = 1;
            writerMedia.sequenceNumber = indexEntry.getIndex() + 1;
            writerMedia.playReadySampleData = playreadySampleData;
            writerMedia.startTimecode = pendingFragment.startTime;
            writerMedia.duration = pendingFragment.duration;

            int offs = 0;

            int bufSize = 0;

            byte[] buf = null;

            // This size covers the header and the media payload, since all of it is copied inline.
            bufSize += MP4FragmentWriter.getFragmentSize(writerMedia);

            buf = new byte[bufSize];

            offs = MP4FragmentWriter.writeStartMOOF(buf, offs, ctx);
            offs = MP4FragmentWriter.writeAtomMFHD(buf, offs, ctx, writerMedia);
            offs = MP4FragmentWriter.writeStartTRAF(buf, offs, ctx);
            offs = MP4FragmentWriter.writeAtomTFHD(buf, offs, ctx, writerMedia);
            offs = MP4FragmentWriter.writeAtomTRUN(buf, offs, ctx, writerMedia);
            offs = MP4FragmentWriter.writeAtomSDTP(buf, offs, ctx, writerMedia);

            if (writerMedia.writeUUID)
                offs = MP4FragmentWriter.writeAtomUUID(buf, offs, ctx, writerMedia);

            if (writerMedia.playReadySampleData != null)
                offs = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf, offs, ctx, writerMedia);

            offs = MP4FragmentWriter.writeStopTRAF(buf, offs, ctx);
            offs = MP4FragmentWriter.writeStopMOOF(buf, offs, ctx);

            offs = MP4FragmentWriter.writeStartMDAT(buf, offs, ctx);

            // write each sample
            int pktCount = writerMedia.packets.size();
            for (int i = 0; i < pktCount; i++) {
                IMP4MediaPacket mp4MediaPacket = (IMP4MediaPacket) writerMedia.packets.get(i);
                for (IPacketFragment fragement : (List<IPacketFragment>) (List) mp4MediaPacket.getFragmentList().getFragments()) {
                    System.arraycopy(fragement.getBuffer(), fragement.getOffset(), buf, offs, fragement.getLen());
                    offs += fragement.getLen();
                }
            }

            MP4FragmentWriter.writeStopMDAT(buf, offs, ctx);

            // The list is created only after every box is written, so a failure part way returns
            // null rather than a partial buffer.
            audioFragment = new PacketFragmentList();
            audioFragment.addPacketFragment(new PacketFragment(buf, 0, buf.length));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.lastIndexOf(123 - 101, ""), e);
        }

        return audioFragment;
    }

    @Override
    public int getSmoothStreamingMediaMajorVersion() {
        return smoothStreamingMediaMajorVersion;
    }

    @Override
    public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion) {
        this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
    }

    @Override
    public int getSmoothStreamingMediaMinorVersion() {
        return smoothStreamingMediaMinorVersion;
    }

    @Override
    public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion) {
        this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
    }

    @Override
    public boolean isSmoothVideo() {
        return isSmoothVideo;
    }

    @Override
    public void setSmoothVideo(boolean isSmoothVideo) {
        this.isSmoothVideo = isSmoothVideo;
    }

    @Override
    public boolean isSmoothAudio() {
        return isSmoothAudio;
    }

    @Override
    public void setSmoothAudio(boolean isSmoothAudio) {
        this.isSmoothAudio = isSmoothAudio;
    }

    @Override
    public IHTTPStreamerSession getHttpStreamerSession() {
        return httpStreamerSession;
    }

    @Override
    public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) {
        this.httpStreamerSession = httpStreamerSession;
    }

    /**
     * True when the reader's encryption method is 1 and a PlayReady decryptor key is present. In
     * that case indexEntry flags the entry for decryption, and the fragment methods stop treating
     * the track's samples as encrypted.
     */
    private final boolean isPlayReadyDecrypt() {
        MediaReaderEncInfo encInfo = this.getEncInfo();
        PlayReadyKeyInfo decryptKeyInfo = encInfo.getPlayReadyDecryptorKey();
        return encInfo.getEncMethod() == 1 && decryptKeyInfo != null;
    }
}
