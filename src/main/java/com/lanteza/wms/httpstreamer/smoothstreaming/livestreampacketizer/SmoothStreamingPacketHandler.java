/*
 * Turns a live stream's FLV-style audio (AAC, MP3, AC-3) and H.264 video packets, plus periodic
 * data-track payloads, into Smooth Streaming fragments handed to a
 * LiveStreamPacketizerSmoothStreaming. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. handlePacketSorted then reads codec config into the audio and video
 * media info, scales millisecond timecodes to 100-nanosecond units and collects frames into an
 * open fragment per track until a keyframe, duration or alignment rule closes it. Closed fragments
 * wait in per-track queues, and the header builders turn each one into moof/mdat header bytes once
 * enough later fragments exist to fill its read-ahead entries. init must run before startStream,
 * because startStream's reset clears fragments on the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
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
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
    /**
     * Parsed parts of the AVCC record. Video frames are dropped until this is set, either from a
     * codec config packet or from the stream's stored one.
     */
    protected H264CodecConfigParts h264CodecConfigPart = null;
    /**
     * Decoded AVCC info that supplies the picture sizes and the NAL length-field size; it is only
     * set from a codec config packet seen by this handler.
     */
    protected H264CodecConfigInfo h264CodecConfigInfo = null;
    /**
     * Audio track description, filled from codec config or from the first usable frame. While its
     * WaveFormatEx is null, no audio frame is packaged.
     */
    protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
    /**
     * Samples per audio frame from the codec header. It drives the sample-count timecode clock and
     * the fallback audio duration; -1 turns the clock off.
     */
    protected int audioSamplesPerFrame = -1;
    protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
    /**
     * Open video fragment that receives frames until an end rule closes it; null means the next
     * accepted packet starts a new one.
     */
    protected SmoothStreamingPendingFragment pendingVideoFragment = null;
    /**
     * Open audio fragment, handled the same way as the video one.
     */
    protected SmoothStreamingPendingFragment pendingAudioFragment = null;
    /**
     * Closed video fragments wait here until readAheadSize later fragments exist, so their headers
     * can carry read-ahead start times and durations.
     */
    protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
    protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

    /**
     * True until the first video keyframe after startStream; non-keyframes that arrive before it
     * are dropped.
     */
    protected boolean waitingForKeyFrame = true;
    /**
     * Last accepted audio timecode in 100-nanosecond units. An audio packet with a smaller value
     * is dropped and counted as backwards.
     */
    protected long lastAdjAudioTimecode = -1;
    protected long lastAdjVideoTimecode = -1;
    /**
     * Each warning flag lets its log message out once, until the next reset sets it back to true.
     */
    protected boolean lastAdjAudioTimecodeWarning = true;
    protected boolean lastAdjVideoTimecodeWarning = true;
    protected boolean lastAudioCodecWarning = true;
    /**
     * Consecutive backwards packets per track. A forward packet zeroes the count, and more than 10
     * on either track triggers resetStream.
     */
    protected int lastAdjAudioTimecodeBackwardsCount = 0;
    protected int lastAdjVideoTimecodeBackwardsCount = 0;
    /**
     * Set by the first video frame; it switches the audio end rule to video alignment when
     * alignAudioWithVideo is on.
     */
    protected boolean videoExists = false;
    /**
     * Set by a video keyframe and cleared when an audio fragment closes, so under alignment each
     * keyframe ends at most one audio fragment.
     */
    protected boolean videoHitKeyFrame = false;
    /**
     * Counts keyframe breaks skipped for falling under the minimum video fragment duration; the
     * fourth one in a row is allowed to break.
     */
    protected int videoMinDurationSkipBreakCount = 0;
    protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;

    /**
     * Ring holding the first video fragment durations. Once three are filled they are logged once,
     * as info or as a warning depending on their length.
     */
    protected long[] fragmentDurations = new long[3];
    protected int fragmentDurationIndex = 0;

    /**
     * Holds packets for reordering when packetSortTime is positive. Replacing it on reset drops
     * any packets it still holds.
     */
    protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

    /**
     * Data-track fragments waiting for read-ahead successors, like the media queues.
     */
    protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
    /**
     * Millisecond timecode of the last data-track callback; -1 makes the next packet trigger one.
     */
    protected long lastLiveDataRequestTimecode = -1;

    /**
     * Sample clock for audio: the sampling rate it was seeded with, that rate as a BigInteger and
     * the running sample count. Neither reset touches these, so after a restart at the same rate
     * the count keeps going until the drift check reseeds it.
     */
    protected long lastAudioAdjSampleRate = -1;
    protected BigInteger lastAudioAdjSampleRateObj = null;
    protected long lastAudioAdjTimecode = -1;
    /**
     * When true, the clock's drift and reseed values are printed to standard output.
     */
    protected boolean debugAudioAdjTimecodes = false;
    /**
     * Multiplier for the BigInteger timecode conversion, used once the sample count is too large
     * for the long multiply.
     */
    protected BigInteger audioAdjFactor = new BigInteger(JSON.indexOf("", 8 + 65));

    /**
     * Does nothing. init must supply the packetizer before any other call, because almost every
     * method reads it.
     */
    public SmoothStreamingPacketHandler()
    {

    }

    /**
     * Stores the packetizer that receives the fragments and supplies every setting this handler
     * reads.
     */
    public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
    {
        this.smoothStreamingPacketizer = smoothStreamingPacketizer;
    }

    /**
     * Starts over from a clean state when the stream starts. Pending fragments are dropped, the
     * packetizer's audio and video fragments are cleared and video waits for a keyframe again;
     * then the start is logged.
     */
    public void startStream(IMediaStream stream)
    {
        resetPendingState();
        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.indexOf("", 378 / 56) + smoothStreamingPacketizer.getContextStr() + "");
    }

    /**
     * Lighter reset, used after a run of backwards timecodes. It clears the timecode trackers,
     * warnings, skip counter, data-callback clock and sorter, but keeps pending fragments, media
     * info, the keyframe wait and the packetizer's fragments.
     */
    public void resetStream(IMediaStream stream)
    {
        lastAdjAudioTimecode = -1;
        lastAdjVideoTimecode = -1;
        lastAdjAudioTimecodeWarning = true;
        lastAdjVideoTimecodeWarning = true;
        lastAdjAudioTimecodeBackwardsCount = 0;
        lastAdjVideoTimecodeBackwardsCount = 0;
        videoMinDurationSkipBreakCount = 0;

        lastLiveDataRequestTimecode = -1;

        packetSorter = new LiveReceiverPacketSorter();
    }

    /**
     * Full reset used by startStream. The packetizer clears come last and need init to have run.
     */
    private final void resetPendingState()
    {
        // reset to start
        waitingForKeyFrame = true;
        lastAdjAudioTimecode = -1;
        lastAdjVideoTimecode = -1;
        lastAdjAudioTimecodeWarning = true;
        lastAdjVideoTimecodeWarning = true;
        lastAudioCodecWarning = true;
        lastAdjAudioTimecodeBackwardsCount = 0;
        lastAdjVideoTimecodeBackwardsCount = 0;
        videoMinDurationSkipBreakCount = 0;
        videoExists = false;
        videoHitKeyFrame = false;

        fragmentDurations = new long[3];
        fragmentDurationIndex = 0;

        lastLiveDataRequestTimecode = -1;

        packetSorter = new LiveReceiverPacketSorter();

        pendingAudioFragment = null;
        pendingVideoFragment = null;
        pendingAudioFragments.clear();
        pendingVideoFragments.clear();

        this.pendingDataFragments.clear();

        smoothStreamingPacketizer.clearFragmentAudio();
        smoothStreamingPacketizer.clearFragmentVideo();

    }

    /**
     * Sums the gaps between frames, as a fallback when a fragment's end minus start is negative. A
     * backwards gap reuses the last non-negative gap, and the last frame runs until endTime.
     * Example: frames at 0, 400000 and 300000 with endTime 800000 give 400000 + 400000 + 500000 =
     * 1300000. An empty fragment yields 0.
     */
    public long recalculateDuration(SmoothStreamingPendingFragment pf, long endTime)
    {
        long totalDuration = 0;
        long lastTC = -1;
        long lastDur = 0;
        for (IMP4MediaPacket frame : (List<IMP4MediaPacket>) pf.frames)
        {
            long currentTC = frame.getTimecode();
            long duration = -1;
            // The first frame has no predecessor, so it only sets lastTC.
            if (lastTC >= 0)
            {
                duration = currentTC - lastTC;
                if (duration < 0)
                    duration = lastDur;
                else
                    lastDur = duration;
                totalDuration += duration;
            }
            lastTC = currentTC;
        }
        // The final frame's duration is measured to endTime, which is the timecode of the packet
        // that closed the fragment.
        if (lastTC >= 0)
        {
            long duration = endTime - lastTC;
            if (duration < 0)
                duration = lastDur;
            totalDuration += duration;
        }
        return totalDuration;
    }

    // main handler entry point; packets are sorted first when a sort time is configured
    public void handlePacket(long ctsAbsVhost, IMediaStream stream, AMFPacket packet)
    {
        // With sorting off, each packet is handled at once. Otherwise the sorter keeps packets and
        // releases, in order, those it is ready to give up for ctsAbsVhost and the sort window, so
        // one call may handle zero or several packets.
        if (smoothStreamingPacketizer.packetSortTime <= 0)
        {
            handlePacketSorted(ctsAbsVhost, stream, packet);
            return;
        }

        packetSorter.addPacket(packet, ctsAbsVhost);
        List<AMFPacket> sortedPackets = packetSorter.getPackets(ctsAbsVhost, smoothStreamingPacketizer.packetSortTime);
        if (sortedPackets.size() > 0)
        {
            for (AMFPacket sortedPacket : sortedPackets)
            {
                handlePacketSorted(ctsAbsVhost, stream, sortedPacket);
            }
        }
    }

    /**
     * Handles one packet in order: data-track callbacks on their own clock first, then audio (type
     * 8), video (type 9) or data messages (types 18 and 15). Any exception is logged and the
     * packet is abandoned; the backwards-timecode check at the end runs either way.
     */
    public void handlePacketSorted(long ctsAbsVhost, IMediaStream stream, AMFPacket packet)
    {
        // get packet info
        int type = packet.getType();
        int size = packet.getSize();
        long timecode = packet.getAbsTimecode();

        // Scales the millisecond timecode to 100-nanosecond units, the Smooth Streaming timescale,
        // so 1500 ms becomes 15000000. Audio may replace this with a sample-accurate value.
        long adjTimecode = timecode * 10000;

        try
        {
            if (smoothStreamingPacketizer.enableDataEvents)
            {
                // The first packet always triggers a callback. After that, one triggers once
                // dataEventFrequency milliseconds have passed since the previous trigger; with
                // 2000, a trigger at 1000 makes the next one fire at the first packet at or after
                // 3000.
                if (lastLiveDataRequestTimecode == -1 || (timecode >= lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency))
                {
                    performDataTrackCallbacks(timecode);
                    lastLiveDataRequestTimecode = timecode;
                }
            }

            // Audio tag body: byte 0 holds the sound format and, for AAC, byte 1 holds the packet
            // type. Only codec ids 10, 2 and 1 go on, and id 1 is parsed here as AC-3.
            if (type == 8)
            {
                if (size < 2)
                    return;
                byte[] body = packet.getData();
                int soundFormat = body[0] & 0xff;
                int aacPacketType = body[1] & 0xff;

                int codecId = FLVUtils.getAudioCodec(soundFormat);
                if (codecId != 10 && codecId != 2 && codecId != 1)
                    return;

                // AAC packets other than raw frames are not packaged. Type 0 is the codec config
                // and updates the media info; other types are ignored.
                if (codecId == 10 && aacPacketType != 1)
                {
                    if (aacPacketType == 0)
                    {
                        // AAC codec config
                        AACFrame frame = AACUtils.decodeAACCodecConfig(body, 2);
                        // Sampling info is set only if the config decodes, but FourCC, tag and
                        // WaveFormatEx are set regardless. The packet size is two bytes per
                        // channel, for 16-bit samples.
                        if (frame != null)
                        {
                            mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
                            mediaInfoAudio.setAudioChannels(frame.getChannels());
                            mediaInfoAudio.setAudioBitsPerSample(16);
                            mediaInfoAudio.setAudioPacketSize(frame.getChannels() << 1);
                            audioSamplesPerFrame = frame.getSampleCount();
                        }
                        mediaInfoAudio.setAudioFourCC(JSON.indexOf("", 52 - 32));
                        mediaInfoAudio.setAudioTag(JSON.indexOf("", 1 + 74));
                        byte waveFormatEx[] = AACUtils.codecConfigToWaveFormatEX(body, 2, size - 2);
                        mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
                    }
                }
                else
                {
                    // MP3 info is taken once, from the four header bytes after the sound-format
                    // byte of the first frame, while no WaveFormatEx exists yet.
                    if (codecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
                    {
                        if (size < 5)
                            return;
                        
                        byte header[] = new byte[4];
                        System.arraycopy(body, 1, header, 0, header.length);
                        
                        byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(header);
                        if(waveFormatEx != null)
                            mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);

                        MP3HeaderData mp3Header = new MP3HeaderData();
                        // A zero result means the header did not sync; sampling rate, channels and
                        // samples per frame then stay as they were.
                        int headerVal = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3Header);
                        if (headerVal != 0)
                        {
                            MP3BufferedDecoder.decodeHeader(headerVal, 0, mp3Header);
                            int channels = 2;
                            int sr = MP3BufferedDecoder.frequency(mp3Header);
                            // Mode 3 is the single-channel mode in MPEG audio headers; all other
                            // modes count as two channels.
                            switch (mp3Header.h_mode)
                            {
                                case 0:
                                    channels = 2;
                                    break;
                                case 1:
                                    channels = 2;
                                    break;
                                case 2:
                                    channels = 2;
                                    break;
                                case 3:
                                    channels = 1;
                                    break;
                            }
                            mediaInfoAudio.setAudioSamplingRate(sr);
                            mediaInfoAudio.setAudioChannels(channels);
                            mediaInfoAudio.setAudioBitsPerSample(16);
                            mediaInfoAudio.setAudioPacketSize(channels << 1);
                            audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
                        }

                        mediaInfoAudio.setAudioFourCC(Base64.lastIndexOf(43 - 37, ""));
                        mediaInfoAudio.setAudioTag(mp3Header.h_layer < 3 ? JSON.indexOf("", 47 * 45) : JSON.indexOf("", 731 / 173));
                        // Layer values below 3 get the other tag and a one-time warning that names
                        // their object type.
                        if (mp3Header.h_layer < 3)
                        {
                            String mp3ObjectType = JSON.indexOf("", 873 / 138) + MP3Utils.layerToObjectType(mp3Header.h_layer);
                            if (lastAudioCodecWarning)
                            {
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(8 + 84, "") + stream.getContextStr() + Base64.lastIndexOf(66 - 44, "") + mp3ObjectType + Base64.lastIndexOf(44 + 9, ""));
                                lastAudioCodecWarning = false;
                            }
                        }

                    }
                    else if (codecId == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null && size > 8)
                    {
                        int offset = 1;
                        int length = body.length - offset;
                        AC3Frame frame = AC3Utils.decodeAC3Frame(body, offset, length);
                        if (frame != null)
                        {
                            boolean eac3 = frame.isEAC3();
                            byte[] dec3Payload = AC3Utils.ac3FrameToBox(frame);
                            if (dec3Payload != null)
                            {
                                byte[] waveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(frame, dec3Payload);
                                if (waveFormatEx != null)
                                {
                                    mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);

                                    mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
                                    mediaInfoAudio.setAudioChannels(frame.getChannels());
                                    mediaInfoAudio.setAudioBitsPerSample(16);
                                    mediaInfoAudio.setAudioPacketSize(length);
                                    mediaInfoAudio.setAudioFourCC(eac3 ? JSON.indexOf("", 16 - -54) : Base64.lastIndexOf(71 + 24, ""));
                                    mediaInfoAudio.setAudioTag(JSON.indexOf("", 23 * 23));
                                    audioSamplesPerFrame = frame.getSamplesPerFrame();
                                }
                            }
                        }
                    }

                    // Frames are only packaged once a WaveFormatEx exists. For AAC this needs the
                    // codec config packet first, so AAC frames that arrive before it are dropped.
                    if (mediaInfoAudio.getAudioWaveFormatEx() != null)
                    {
                        // Sample clock: instead of trusting millisecond timecodes, adjTimecode is
                        // rebuilt from a running sample count. The first packet, or a change of
                        // rate, seeds the count from the timecode and keeps the scaled millisecond
                        // value for that packet.
                        if (mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
                        {
                            if (lastAudioAdjSampleRate == -1 || lastAudioAdjSampleRate != mediaInfoAudio.getAudioSamplingRate())
                            {
                                lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
                                lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate + "");
                                lastAudioAdjTimecode = Math.round((timecode * lastAudioAdjSampleRate) / 1000.0);
                            }
                            else
                            {
                                // Each later packet moves the count forward by one frame. Example
                                // at 44100 Hz with 1024 samples per frame: seeding at 1000 ms
                                // gives 44100. The next packet at 1023 ms gives 45124, which
                                // rounds back to 1023 ms, so adjTimecode becomes 45124 * 10000000
                                // / 44100 = 10232199 instead of 10230000.
                                lastAudioAdjTimecode += audioSamplesPerFrame;
                                long calcTC = Math.round((lastAudioAdjTimecode * 1000.0) / lastAudioAdjSampleRate);
                                int delta = (int) Math.abs(calcTC - timecode);
                                if (debugAudioAdjTimecodes)
                                {
                                    System.out.println(Base64.lastIndexOf(599 / 196, "") + delta + Base64.lastIndexOf(862 / 186, "") + calcTC + "" + timecode + "" + lastAudioAdjSampleRate);
                                }
                                // If the drift is within 1 ms, the sample value is used. A larger
                                // drift reseeds the count from the packet's timecode and keeps the
                                // scaled millisecond value for this packet.
                                if (delta <= 1)
                                {
                                    // 922337203685 times 10000000 is just under Long.MAX_VALUE, so
                                    // from there on the long product could overflow, and
                                    // BigInteger arithmetic with audioAdjFactor is used instead.
                                    if (lastAudioAdjTimecode >= 922337203685L)
                                    {
                                        adjTimecode = (new BigInteger(lastAudioAdjTimecode + "")).multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
                                    }
                                    else
                                    {
                                        adjTimecode = (lastAudioAdjTimecode * 10000000L) / lastAudioAdjSampleRate;
                                    }
                                }
                                else
                                {
                                    lastAudioAdjTimecode = Math.round((timecode * lastAudioAdjSampleRate) / 1000.0);
                                    if (debugAudioAdjTimecodes)
                                    {
                                        System.out.println(JSON.indexOf("", 483 / 146) + lastAudioAdjTimecode);
                                    }
                                }
                            }
                        }

                        // End rule for the open audio fragment. With video present and
                        // alignAudioWithVideo on, it ends once it has frames and either a video
                        // keyframe has arrived or its accumulated duration has passed the maximum.
                        // Otherwise it ends when time jumps before its start or moves past the
                        // target duration; a 2000 ms target ends it at the first packet more than
                        // 20000000 units after the start.
                        if (pendingAudioFragment != null)
                        {
                            boolean endFragment = false;
                            if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
                            {
                                endFragment = (pendingAudioFragment.startTime >= 0
                                        && (pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || (pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000))));
                            }
                            else
                            {
                                endFragment = (pendingAudioFragment.startTime >= 0
                                        && (adjTimecode < pendingAudioFragment.startTime || adjTimecode - pendingAudioFragment.startTime > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000));
                            }

                            if (endFragment)
                            {
                                // Uses up the keyframe signal, so the next aligned audio fragment
                                // waits for a new keyframe.
                                videoHitKeyFrame = false;

                                // The closing packet's timecode marks the fragment end; a negative
                                // span falls back to summing the frame gaps.
                                pendingAudioFragment.duration = adjTimecode - pendingAudioFragment.startTime;
                                if (pendingAudioFragment.duration < 0)
                                {
                                    pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, adjTimecode);
                                }

                                // Queues the closed fragment and tells the packetizer its start
                                // and end. It then builds headers only for queued fragments that
                                // now have readAheadSize successors, each keyed by its start time.
                                pendingAudioFragments.add(pendingAudioFragment);

                                smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, adjTimecode);
                                Map<Long, SmoothStreamingFragmentHeader> headerList = buildAudioFragmentHeaders(pendingAudioFragments);
                                Set<Long> headerIds = headerList.keySet();
                                for (Long headerId : headerIds)
                                {
                                    SmoothStreamingFragmentHeader header = headerList.get(headerId);
                                    smoothStreamingPacketizer.setFragmentAudioHeader(headerId, header, mediaInfoAudio);
                                }
                                headerList.clear();
                                pendingAudioFragment = null;
                                endFragment = false;
                            }
                        }

                        // The packet that closed a fragment becomes the first of the next one, at
                        // its own timecode. A PlayReady sample collector is attached when the
                        // packetizer has an audio encryptor.
                        if (pendingAudioFragment == null)
                        {
                            pendingAudioFragment = new SmoothStreamingPendingFragment();
                            if (pendingAudioFragment.startTime == -1)
                                pendingAudioFragment.startTime = adjTimecode;
                            smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
                            if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
                            {
                                pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
                            }
                        }
                        // A packet earlier than the last accepted audio timecode is dropped rather
                        // than packaged, and it counts toward the reset threshold.
                        if (lastAdjAudioTimecode >= 0 && adjTimecode < lastAdjAudioTimecode)
                        {
                            if (lastAdjAudioTimecodeWarning)
                            {
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.indexOf("", 162 / 51) + smoothStreamingPacketizer.getContextStr() + JSON.indexOf("", 9 * 39) + adjTimecode + ""
                                        + lastAdjAudioTimecode);
                                lastAdjAudioTimecodeWarning = false;
                            }
                            lastAdjAudioTimecodeBackwardsCount++;
                        }
                        else
                        {
                            if (lastAdjAudioTimecode >= 0)
                            {
                                // The duration added is the gap from the previous accepted packet.
                                // A zero gap uses the sampling rate divided by samples per frame
                                // instead, for example 48000 / 1024 = 46, with 1024 assumed when
                                // samples per frame is unknown.
                                long duration = adjTimecode - lastAdjAudioTimecode;
                                if (duration <= 0)
                                {
                                    duration = 48000;
                                    if (mediaInfoAudio != null)
                                    {
                                        duration = mediaInfoAudio.getAudioSamplingRate();
                                    }
                                    duration /= (audioSamplesPerFrame > 0) ? audioSamplesPerFrame : 1024;
                                }
                                pendingAudioFragment.durationAccum += duration;
                            }
                            // Only accepted packets move lastAdjAudioTimecode forward and zero the
                            // backwards count.
                            lastAdjAudioTimecode = adjTimecode;
                            lastAdjAudioTimecodeBackwardsCount = 0;

                            // The payload starts after the sound-format byte, plus the packet-type
                            // byte for AAC.
                            int offset = 1;
                            if (codecId == 10)
                                offset = 2;

                            SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
                            mediaPacket.setType(8);
                            mediaPacket.setTimecode(adjTimecode);
                            // With a packetizer audio encryptor, the encrypted fragments replace
                            // the payload and the result is recorded for the fragment's PlayReady
                            // box. Otherwise the payload bytes are referenced as they are.
                            if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
                            {
                                PlayReadyEncryptionResult pr = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, body, offset, size - offset);
                                if (pr != null)
                                {
                                    mediaPacket.setFragmentList(pr.getFragments());
                                    pendingAudioFragment.playReadySampleData.add(pr);
                                }
                            }
                            else
                            {
                                mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(body, offset, size - offset));
                            }
                            // The packet goes both to the packetizer, under the fragment's start
                            // time, and into the pending fragment. The fragment's frames later
                            // build the header, and its size feeds calculateBitrate.
                            smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
                            pendingAudioFragment.frames.add(mediaPacket);
                            pendingAudioFragment.size += mediaPacket.getSize();
                        }
                    }
                }

            }
            else if (type == 9)
            {
                // Video tag body: byte 0 holds the frame type and codec, byte 1 the AVC packet
                // type, bytes 2 to 4 the composition time offset, and NAL data starts at byte 5.
                // Only codec 7, H.264, is handled.
                if (size < 5)
                    return;

                byte body[] = packet.getData();

                int metaStart = 5;
                int metaLength = size - metaStart;

                int videoHeader = body[0] & 0xff;
                int h264PacketType = body[1] & 0xff;

                int codecId = FLVUtils.getVideoCodec(videoHeader);
                if (codecId != 7)
                {
                    return;
                }

                // AVC packet type 0 is the sequence header. Its AVCC record supplies the SPS/PPS
                // parts, codec private data, picture sizes and FourCC; other non-frame types are
                // ignored.
                if (codecId == 7 && h264PacketType != 1)
                {
                    if (h264PacketType == 0)
                    {
                        h264CodecConfigPart = H264Utils.breakApartAVCC(body, metaStart, metaLength);
                        h264CodecConfigInfo = H264Utils.decodeAVCC(body, metaStart);

                        if (h264CodecConfigPart != null)
                        {
                            byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
                            mediaInfoVideo.setVideoCodecPrivateData(privateData);
                        }

                        mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
                        mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
                        mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
                        mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);

                        mediaInfoVideo.setVideoFourCC(Base64.lastIndexOf(24 - -50, ""));
                    }
                }
                else
                {
                    // Frame type 1 is a keyframe. The composition offset in milliseconds is scaled
                    // the same way as the timecode.
                    int frameType = FLVUtils.getFrameType(videoHeader);
                    int cts = 0;

                    videoExists = true;

                    if (codecId == 7 && size >= 5)
                    {
                        int compositionTime = FLVUtils.getVideoTimecodeOffset(body);
                        // use cts in the timestamp units defined for Smooth Streaming
                        cts = compositionTime * 10000;
                    }

                    // Frames before the first keyframe are dropped, so the first video fragment
                    // starts at a keyframe.
                    if (waitingForKeyFrame && frameType != 1)
                        return;

                    if (frameType == 1)
                    {
                        videoHitKeyFrame = true;
                    }

                    waitingForKeyFrame = false;

                    // When this handler has seen no codec config packet, the SPS/PPS come from the
                    // stream's stored config packet for this timecode, skipping its 5-byte tag
                    // header. While neither exists, frames are dropped.
                    if (h264CodecConfigPart == null)
                    {
                        // get the sps and pps from AVCC
                        AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(timecode);
                        if (videoCodecConfigPacket != null)
                            h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, videoCodecConfigPacket.getSize() - 5);
                    }

                    if (h264CodecConfigPart != null)
                    {
                        // A video fragment can only end at a keyframe, and only if it already
                        // holds frames.
                        if (pendingVideoFragment != null)
                        {
                            boolean canEndFragment = false;
                            if (frameType == 1 && pendingVideoFragment.frames.size() > 0)
                                canEndFragment = true;

                            // A break shorter than the minimum duration is skipped up to three
                            // times in a row. With a 5000 ms minimum and keyframes every 1000 ms,
                            // the breaks at 1, 2 and 3 s are skipped and the one at 4 s is taken
                            // because the counter reaches 4. A zero or negative span is never
                            // skipped.
                            if (canEndFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
                            {
                                // check min duration and skip the break if not long enough
                                long currentDuration = adjTimecode - pendingVideoFragment.startTime;
                                if (currentDuration > 0 && currentDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000)
                                {
                                    videoMinDurationSkipBreakCount++;
                                    if (videoMinDurationSkipBreakCount < 4)
                                        canEndFragment = false;
                                }
                            }

                            if (canEndFragment)
                            {
                                // The end time and the negative-span fallback work the same way as
                                // for audio.
                                pendingVideoFragment.duration = adjTimecode - pendingVideoFragment.startTime;

                                if (pendingVideoFragment.duration < 0)
                                {
                                    pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, adjTimecode);
                                }

                                pendingVideoFragments.add(pendingVideoFragment);

                                smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, adjTimecode);

                                // A completed break resets the skip counter.
                                videoMinDurationSkipBreakCount = 0;

                                // Only the first three durations after a full reset are logged,
                                // because the index equals the array length just once. All three
                                // under 4.1 s gives an info message; otherwise a warning is
                                // logged.
                                fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
                                fragmentDurationIndex++;
                                if (fragmentDurationIndex == fragmentDurations.length)
                                {
                                    String deltaDesc = "";
                                    boolean vodPlaylistSafe = true;
                                    for (int i = 0; i < fragmentDurations.length; i++)
                                    {
                                        if (i > 0)
                                        {
                                            deltaDesc += "";
                                        }
                                        // Integer division comes first and gives tenths of a
                                        // second: 41000000 units is 41, so 4.1 s, which already
                                        // counts as too long, while 39999999 gives 39 and reads as
                                        // 3.9.
                                        double durationDouble = ((double) (fragmentDurations[i] / 1000000L)) / 10.0;
                                        if (durationDouble >= 4.1)
                                            vodPlaylistSafe = false;
                                        deltaDesc += durationDouble + "";
                                    }
                                    if (vodPlaylistSafe)
                                    {
                                        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.indexOf("", 13 * 37) + smoothStreamingPacketizer.getContextStr() + JSON.indexOf("", 871 / 221) + deltaDesc + "");
                                    }
                                    else
                                    {
                                        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(304 / 96, "") + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf(36 - 32, "") + deltaDesc + "");
                                    }
                                }

                                // Builds headers for queued fragments that now have enough
                                // read-ahead successors, and registers each one with the
                                // packetizer along with the video media info.
                                Map<Long, SmoothStreamingFragmentHeader> headerList = buildVideoFragmentHeaders(pendingVideoFragments);
                                Set<Long> headerIds = headerList.keySet();
                                for (Long headerId : headerIds)
                                {
                                    SmoothStreamingFragmentHeader header = headerList.get(headerId);
                                    smoothStreamingPacketizer.setFragmentVideoHeader(headerId, header, mediaInfoVideo);
                                }
                                headerList.clear();
                                pendingVideoFragment = null;
                                canEndFragment = false;
                            }
                        }

                        // A new video fragment starts at the keyframe that closed the previous
                        // one, or at the first keyframe.
                        if (pendingVideoFragment == null)
                        {
                            pendingVideoFragment = new SmoothStreamingPendingFragment();
                            if (pendingVideoFragment.startTime == -1)
                                pendingVideoFragment.startTime = adjTimecode;
                            smoothStreamingPacketizer.startFragmentVideo(adjTimecode);
                            if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
                            {
                                pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
                            }
                        }

                        // Backwards video frames are dropped and counted in the same way as audio
                        // ones.
                        if (lastAdjVideoTimecode >= 0 && adjTimecode < lastAdjVideoTimecode)
                        {
                            if (lastAdjVideoTimecodeWarning)
                            {
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.indexOf("", 13 * 57) + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf(24 - -19, "") + adjTimecode + ""
                                        + lastAdjVideoTimecode);
                                lastAdjVideoTimecodeWarning = false;
                            }
                            lastAdjVideoTimecodeBackwardsCount++;
                        }
                        else
                        {
                            lastAdjVideoTimecode = adjTimecode;
                            lastAdjVideoTimecodeBackwardsCount = 0;

                            // NAL units are packaged with 4-byte length fields. Any other length
                            // size from the AVCC is rewritten to 4, and the rewritten array
                            // replaces the body from offset 0. Without decoded config info, 4 is
                            // assumed.
                            int nalBodyLen = 4;
                            if (h264CodecConfigInfo != null)
                                nalBodyLen = h264CodecConfigInfo.getNALUnitLen();

                            if (nalBodyLen != 4)
                            {
                                byte[] nalUnits = H264Utils.fixNALUnitSizeLen(body, metaStart, metaLength, nalBodyLen, 4);
                                if (nalUnits != null)
                                {
                                    body = nalUnits;
                                    metaStart = 0;
                                    metaLength = body.length;
                                }
                            }

                            PacketFragmentList fragmentList = null;

                            // Media version 2 and above keeps length-prefixed NAL units. These are
                            // encrypted with smoothPlayReadyH264ClearSize bytes left clear when a
                            // video encryptor is set. Older versions go through
                            // breakH264PacketIntoDelimitedNALUnits, using the frame type and
                            // SPS/PPS parts.
                            if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
                            {
                                if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
                                {
                                    PlayReadyEncryptionResult pr = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, body, metaStart, metaLength, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
                                    if (pr != null)
                                    {
                                        fragmentList = pr.getFragments();
                                        pendingVideoFragment.playReadySampleData.add(pr);
                                    }
                                }
                                else
                                {
                                    fragmentList = new PacketFragmentList();
                                    fragmentList.addPacketFragment(new PacketFragment(body, metaStart, metaLength));
                                }
                            }
                            else
                            {
                                fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(body, metaStart, metaLength, frameType, h264CodecConfigPart);
                            }
                            // A null list, from encryption or splitting, drops the frame. The
                            // packet carries the composition offset next to its decode timecode
                            // and its frame type.
                            if (fragmentList != null)
                            {
                                SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
                                mediaPacket.setType(9);
                                mediaPacket.getFragmentList().addPacketFragments(fragmentList);
                                mediaPacket.setTimecode(adjTimecode);
                                mediaPacket.setCTTS(cts);
                                mediaPacket.setFrameType(frameType);
                                smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
                                pendingVideoFragment.frames.add(mediaPacket);
                                pendingVideoFragment.size += fragmentList.size();
                            }
                        }
                    }
                }
            }
            else if (type == 18 || type == 15)
            {
                // Data messages go only to the packetizer's data handler, and only while data
                // events are on; they are not packaged here.
                if (smoothStreamingPacketizer.enableDataEvents)
                {
                    IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
                    if (dataHandler != null)
                        dataHandler.onFillChunkDataPacket(packet);
                }
            }
        }
        catch (Exception e)
        {
            // Logging here leaves in place any state this packet has already changed, such as a
            // newly opened fragment.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.indexOf("", 29 * 5), e);
        }

        // More than 10 backwards packets in a row on either track is treated as a timeline jump.
        // The counters are zeroed and the jump is logged, and resetStream lets the next packets
        // set a fresh baseline.
        if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(60 - 26, "") + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf(41 - 34, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.indexOf("", 425 / 107));
            lastAdjAudioTimecodeBackwardsCount = 0;
            lastAdjVideoTimecodeBackwardsCount = 0;
            resetStream(stream);
        }
    }

    /**
     * Bits per second over all the given fragments: bytes times 8 times 10000000, divided by the
     * total duration in 100-nanosecond units. For example, 500000 bytes over 20000000 units (2 s)
     * gives 2000000. A zero total duration gives 0, and the result is cast to int.
     */
    private final int calculateBitrate(List<SmoothStreamingPendingFragment> fragmentList)
    {
        long bitrate = 0;
        long duration = 0;
        long size = 0;
        for (SmoothStreamingPendingFragment pf : fragmentList)
        {
            duration += pf.duration;
            size += pf.size;
        }
        if (duration > 0)
        {
            bitrate = (size * 8 * 10000000L) / duration;
        }
        return (int) bitrate;
    }

    /**
     * Takes fragments from the head of the queue while more than readAheadSize remain, so each
     * removed fragment still has readAheadSize successors for its read-ahead fields. With
     * readAheadSize 2 and four fragments queued, two headers are built and two fragments stay. A
     * failure for one fragment is logged and the loop goes on.
     */
    private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> fragmentList)
    {
        Map<Long, SmoothStreamingFragmentHeader> headerList = new HashMap<Long, SmoothStreamingFragmentHeader>();

        while (fragmentList.size() > smoothStreamingPacketizer.readAheadSize)
        {
            // The bitrate is computed from the whole remaining queue and set only the first time
            // it comes out positive; later fragments do not change it.
            if (mediaInfoVideo.getVideoBitrate() <= 0)
            {
                int bitrate = calculateBitrate(fragmentList);
                if (bitrate > 0)
                {
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(432 / 93, "") + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf(432 / 75, "") + bitrate);
                    mediaInfoVideo.setVideoBitrate(bitrate);
                }
            }

            try
            {
                // create the moof and mdat atoms
                SmoothStreamingPendingFragment pf = fragmentList.remove(0);
                // The start time of the next fragment, which must exist, is handed to the writer
                // as lastTimecode.
                long lastTimecode = ((SmoothStreamingPendingFragment) fragmentList.get(0)).startTime;
                MP4FragmentWriterContext context = new MP4FragmentWriterContext();
                MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
                media.packets = pf.frames;
                media.lastTimecode = lastTimecode;
                media.timescaleAdjust = 1;
                media.playReadySampleData = pf.playReadySampleData;
                // Pending PlayReady sample data is flushed before the writer reads it.
                if (media.playReadySampleData != null)
                {
                    media.playReadySampleData.flush();
                }
                media.startTimecode = pf.startTime;
                media.duration = pf.duration;

                // Each read-ahead entry comes from a later fragment, and its start time is also
                // registered with the packetizer.
                media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
                media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
                for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
                {
                    media.readAheadStartTimes[i] = ((SmoothStreamingPendingFragment) fragmentList.get(i)).startTime;
                    media.readAheadDurations[i] = ((SmoothStreamingPendingFragment) fragmentList.get(i)).duration;
                    smoothStreamingPacketizer.addReadAheadTimecodeVideo(((SmoothStreamingPendingFragment) fragmentList.get(i)).startTime);
                }

                // The array holds exactly getFragmentSize bytes and receives the moof boxes and
                // the mdat header, with the mdat length given as mdatSize. The frames are not
                // copied in; they went to the packetizer through addFragmentVideoMediaPacket.
                int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
                int mdatSize = MP4FragmentWriter.getMediaSize(media);
                byte[] fragment = new byte[fragmentSize];
                int offset = 0;
                // Box order: moof, mfhd, then traf with tfhd, trun and sdtp, a PlayReady track box
                // only for encrypted fragments, and a uuid box, followed by the mdat header. Each
                // writer returns the next offset.
                offset = MP4FragmentWriter.writeStartMOOF(fragment, 0, context);
                offset = MP4FragmentWriter.writeAtomMFHD(fragment, offset, context, media);
                offset = MP4FragmentWriter.writeStartTRAF(fragment, offset, context);
                offset = MP4FragmentWriter.writeAtomTFHD(fragment, offset, context, media);
                offset = MP4FragmentWriter.writeAtomTRUN(fragment, offset, context, media);
                offset = MP4FragmentWriter.writeAtomSDTP(fragment, offset, context, media);

                if (media.playReadySampleData != null)
                    offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragment, offset, context, media);

                offset = MP4FragmentWriter.writeAtomUUID(fragment, offset, context, media);
                offset = MP4FragmentWriter.writeStopTRAF(fragment, offset, context);
                offset = MP4FragmentWriter.writeStopMOOF(fragment, offset, context);
                offset = MP4FragmentWriter.writeStartMDAT(fragment, offset, context);
                offset = MP4FragmentWriter.writeStopMDAT(fragment, offset, context, mdatSize);

                SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
                header.setHeaderData(new PacketFragment(fragment, 0, fragmentSize));

                // Keyed by start time, the same key the packets were added under.
                headerList.put(new Long(pf.startTime), header);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(905 / 130, ""), e);
            }
        }

        return headerList;
    }

    /**
     * Audio counterpart of buildVideoFragmentHeaders. It follows the same read-ahead rule, bitrate
     * setting and box order, but registers the read-ahead times as audio.
     */
    private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> fragmentList)
    {
        Map<Long, SmoothStreamingFragmentHeader> headerList = new HashMap<Long, SmoothStreamingFragmentHeader>();

        while (fragmentList.size() > smoothStreamingPacketizer.readAheadSize)
        {
            if (mediaInfoAudio.getAudioBitrate() <= 0)
            {
                int bitrate = calculateBitrate(fragmentList);
                if (bitrate > 0)
                {
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(110 + 123, "") + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf(29 * 53, "") + bitrate);
                    mediaInfoAudio.setAudioBitrate(bitrate);
                }
            }

            try
            {
                // create the moof and mdat atoms
                SmoothStreamingPendingFragment pf = fragmentList.remove(0);
                long lastTimecode = ((SmoothStreamingPendingFragment) fragmentList.get(0)).startTime;
                MP4FragmentWriterContext context = new MP4FragmentWriterContext();
                MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
                media.packets = pf.frames;
                media.lastTimecode = lastTimecode;
                media.timescaleAdjust = 1;
                media.playReadySampleData = pf.playReadySampleData;
                if (media.playReadySampleData != null)
                {
                    media.playReadySampleData.flush();
                }
                media.startTimecode = pf.startTime;
                media.duration = pf.duration;

                media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
                media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
                for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
                {
                    media.readAheadStartTimes[i] = ((SmoothStreamingPendingFragment) fragmentList.get(i)).startTime;
                    media.readAheadDurations[i] = ((SmoothStreamingPendingFragment) fragmentList.get(i)).duration;
                    smoothStreamingPacketizer.addReadAheadTimecodeAudio(((SmoothStreamingPendingFragment) fragmentList.get(i)).startTime);
                }

                int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
                int mdatSize = MP4FragmentWriter.getMediaSize(media);
                byte[] fragment = new byte[fragmentSize];
                int offset = 0;
                offset = MP4FragmentWriter.writeStartMOOF(fragment, 0, context);
                offset = MP4FragmentWriter.writeAtomMFHD(fragment, offset, context, media);
                offset = MP4FragmentWriter.writeStartTRAF(fragment, offset, context);
                offset = MP4FragmentWriter.writeAtomTFHD(fragment, offset, context, media);
                offset = MP4FragmentWriter.writeAtomTRUN(fragment, offset, context, media);
                offset = MP4FragmentWriter.writeAtomSDTP(fragment, offset, context, media);

                if (media.playReadySampleData != null)
                    offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragment, offset, context, media);

                offset = MP4FragmentWriter.writeAtomUUID(fragment, offset, context, media);
                offset = MP4FragmentWriter.writeStopTRAF(fragment, offset, context);
                offset = MP4FragmentWriter.writeStopMOOF(fragment, offset, context);
                offset = MP4FragmentWriter.writeStartMDAT(fragment, offset, context);
                offset = MP4FragmentWriter.writeStopMDAT(fragment, offset, context, mdatSize);

                SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
                header.setHeaderData(new PacketFragment(fragment, 0, fragmentSize));

                headerList.put(new Long(pf.startTime), header);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(907 / 245, ""), e);

            }
        }

        return headerList;
    }

    /**
     * Uses the same read-ahead draining for data-track fragments, without bitrate or sample data.
     * The payload text itself is copied into the mdat after the text-track boxes.
     */
    private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> fragmentList)
    {
        byte[] data = null;
        Map<Long, SmoothStreamingFragmentHeader> headerList = new HashMap<Long, SmoothStreamingFragmentHeader>();

        while (fragmentList.size() > smoothStreamingPacketizer.readAheadSize)
        {
            try
            {
                // create the moof and mdat atoms
                SmoothStreamingPendingDataFragment pf = fragmentList.remove(0);
                String payload = pf.dataPayload;
                // A null payload is written as an empty one.
                if (payload == null)
                    payload = "";
                long startTime = pf.startTime;
                long duration = pf.duration;

                MP4FragmentWriterContext context = new MP4FragmentWriterContext();
                MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
                media.timescaleAdjust = 1;
                media.startTimecode = startTime;
                media.duration = duration;

                media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
                media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
                for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
                {
                    media.readAheadStartTimes[i] = ((SmoothStreamingPendingDataFragment) fragmentList.get(i)).startTime;
                    media.readAheadDurations[i] = ((SmoothStreamingPendingDataFragment) fragmentList.get(i)).duration;
                }

                // getBytes uses the platform default charset. The byte length, not the string
                // length, sizes the mdat.
                byte[] payloadBytes = payload.getBytes();
                int payloadLength = payloadBytes.length;
                int fragmentSize = payloadLength + MP4TextTrackFragmentWriter.getFragmentSize(media);
                byte[] fragment = new byte[fragmentSize];

                int offset = 0;
                offset = MP4TextTrackFragmentWriter.writeStartMOOF(fragment, 0, context);
                offset = MP4TextTrackFragmentWriter.writeAtomMFHD(fragment, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeStartTRAF(fragment, offset, context);
                offset = MP4TextTrackFragmentWriter.writeAtomTFHD(fragment, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeAtomTRUN(fragment, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeAtomSDTP(fragment, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeAtomUUID(fragment, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeStopTRAF(fragment, offset, context);
                offset = MP4TextTrackFragmentWriter.writeStopMOOF(fragment, offset, context);
                offset = MP4TextTrackFragmentWriter.writeStartMDAT(fragment, offset, context);
                MP4TextTrackFragmentWriter.writeStopMDAT(fragment, offset, context, payloadLength);

                // The payload goes in at the offset returned once the mdat header has started.
                System.arraycopy(payloadBytes, 0, fragment, offset, payloadLength);

                SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
                header.setHeaderData(new PacketFragment(fragment, 0, fragmentSize));

                headerList.put(new Long(pf.startTime), header);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.indexOf("", 7 - -38), e);
            }
        }

        return headerList;
    }

    /**
     * Asks the data-track handler for payload text at this millisecond timecode and queues it as a
     * fragment that starts at timecode * 10000 and lasts dataEventFrequency * 10000; 2000 ms
     * becomes 20000000. Headers for fragments with enough successors go to the packetizer with
     * that same duration. With no handler, nothing is queued.
     */
    public void performDataTrackCallbacks(long timecode)
    {
        IHTTPStreamerSmoothLivePacketizerDataTrackHandler handler = smoothStreamingPacketizer.getDataTrackHandler();
        if (handler == null)
            return;

        String payload = handler.getTrackData(timecode);
        long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;

        SmoothStreamingPendingDataFragment pf = new SmoothStreamingPendingDataFragment();
        pf.startTime = timecode * 10000L;
        pf.duration = duration;
        pf.dataPayload = payload;

        this.pendingDataFragments.add(pf);

        Map<Long, SmoothStreamingFragmentHeader> headerList = buildDataFragmentHeaders(this.pendingDataFragments);
        Set<Long> headerIds = headerList.keySet();
        for (Long headerId : headerIds)
        {
            SmoothStreamingFragmentHeader header = headerList.get(headerId);
            smoothStreamingPacketizer.addDataFragment(headerId, duration, header);
        }
        headerList.clear();

    }

}
