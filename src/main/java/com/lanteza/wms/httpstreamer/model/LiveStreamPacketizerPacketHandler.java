/*
 * Turns a live stream's audio, video and data packets into chunks handed to a pluggable chunk
 * writer. Each incoming packet is checked for size, codec validity and backwards timecodes, then
 * wrapped in a holder that carries its codec info and a 90 kHz presentation time. The holder goes
 * through a state machine that first waits until both publish codecs are known, then decides for
 * each holder whether it joins the open chunk or is held back for the next one. Held-back holders
 * sit in a shared saved list. Whenever a chunk boundary is reached, that list is replayed in
 * order. A stream reset clears the timecode and key-frame tracking but not the chunk state.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * setChunkWriter must be called before any packet arrives, because every codec validity check, the
 * packetize flags and all chunk output go through the writer.
 */
public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Default mode, where video key frames drive chunk boundaries; switched to STREAMMODE_AUDIO
	 * once at codec lock if no video codec is known or the writer does not packetize video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * Decision returned for one holder: saveHolder keeps it back in the saved list instead of
	 * writing it, and flushSaved asks handleHolder to replay the saved list now.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
	    boolean flushSaved = false;
	}
	
	// STATE
	protected boolean didStreamReset = false;
	/**
	 * Set on every reset so that video is dropped until the next key frame; chunks must open on a
	 * decodable frame.
	 */
	protected boolean waitForKeyFrame = true;

    /**
     * Last accepted timecode per packet type, or -1 before the first; used to reject packets that
     * go backwards.
     */
    protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	
	/**
	 * Decoded from the last AAC config packet; its sample rate and sample count drive the PTS
	 * smoothing of later AAC packets.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * The AAC and MP3 running positions are counted in samples at the last seen rate, not in
	 * milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder being filled when audioGroupCount is above 1; null between groups.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	
	/**
	 * Publish codec ids read from the stream, -1 until known; both are frozen once codecIsLocked
	 * is set.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;

	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen before the lock, the start of the waitForCodecTime window.
	 */
	protected long codecLockStartTimecode = -1;
	
	protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders held back by handleHolderInternal, replayed in arrival order by handleHolder on a
	 * flush.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	// SETTINGS
	protected int audioGroupCount = 0; 
	/**
	 * Milliseconds, measured on holder timecodes, to wait for both codecs before locking with what
	 * is known.
	 */
	protected int waitForCodecTime = 9000;
	protected int chunkDurationTarget = 10000;
	/**
	 * A key frame may end a chunk once its PTS reaches chunkDurationTarget minus this value, so
	 * 9500 ms with the defaults.
	 */
	protected int chunkDurationTolerance = 500;
	/**
	 * Saved-list size above which the codec wait and chunk ends are forced.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A key frame ends the chunk when the chunk's key count goes above this.
	 */
	protected int maxChunkKeyCount = 50;
	protected boolean chunkBreakOnPTS = true;
    /**
     * Milliseconds handed to the packet sorter; zero or less sends packets straight through
     * unsorted.
     */
    protected int packetSortTime = 0;

    protected boolean debugAACTimecodes = false;
    protected boolean debugMP3Timecodes = false;
    
    /**
     * Reused buffer and header for MP3 PTS tracking, allocated on the first MP3 packet.
     */
    protected byte[] mp3HeaderBuf = null;
    protected MP3HeaderData mp3HeaderData = null;
    
    protected boolean enableDataEvents = true;
	
	// CHUNK STATE
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	/**
	 * Each Sent flag makes sure the codec info goes to the writer at most once per chunk.
	 */
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	
	/**
	 * End timecode of the last audio holder in this chunk, used to measure audio duration and to
	 * find when audio has caught up with the ending key frame.
	 */
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Timecode of the key frame that triggered the chunk end; that key and later video are held
	 * back for the next chunk.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	/**
	 * PTS of the chunk's first key frame; together with chunkStopKeyTimecode it is set only once
	 * per chunk.
	 */
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	/**
	 * Counts consecutive audio holders; any video holder resets it.
	 */
	protected long chunkAudioInARowCount = 0;
	
	protected boolean isChunkOpen = false;
	/**
	 * A boundary is recorded here and acted on by the next holder: sendEndChunk closes the open
	 * chunk at that holder's timecode, clearEndChunk only wipes the chunk state.
	 */
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
    
    /**
     * Config packet seen while waiting for a key frame; it is emitted just ahead of that key
     * frame.
     */
    protected AMFPacket saveVideoCodecConfig = null;

    /**
     * The Warning flags limit each backwards-timecode warning to once per reset, while the counts
     * track consecutive rejected packets per type.
     */
    protected boolean lastAdjAudioTimecodeWarning = true;
    protected boolean lastAdjVideoTimecodeWarning = true;
    protected int lastAdjAudioTimecodeBackwardsCount = 0;
    protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Latest decoded codec info, attached to every later holder of that type until another config
	 * or frame replaces it.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Recreated on each reset, so packets buffered in the old sorter are dropped.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Remembered so getContextStr can name the stream when called without one.
	 */
	protected IMediaStream lastStream = null;
	
	// METHODS
	public void startStream(IMediaStream stream)
	{
		// Same as resetStream but also logs an info message naming the stream.
		lastStream = stream;
		
		doStreamReset();

		WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 61 * 7) + getContextStr(stream) + "");
	}
	
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		
		doStreamReset();
	}
	
	/**
	 * Does not touch codec lock, saved holders or chunk state; only timecode ordering, key-frame
	 * waiting and the sorter start over.
	 */
	protected void doStreamReset()
	{
	    lastAdjAudioTimecodeBackwardsCount = 0;
	    lastAdjVideoTimecodeBackwardsCount = 0;
	    lastAdjAudioTimecodeWarning = true;
	    lastAdjVideoTimecodeWarning = true;
	    lastAudioTimecode = -1;
		lastVideoTimecode = -1;	    
		
	    waitForKeyFrame = true;
	    
	    packetSorter = new LiveReceiverPacketSorter();
	}
	
	protected String getContextStr(IMediaStream stream)
	{
		// A null argument falls back to the last stream passed to startStream or resetStream; with
		// neither, a fixed label is returned.
		if (stream == null)
			stream = lastStream;
		
		String srcStr;
		if (stream != null)
		{
			// Joins the application name, the instance name and the stream name for log lines.
			srcStr = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		else
			srcStr = JSON.indexOf("", 19 - 4);
			
		return srcStr;
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	    // Without a sort window each packet is handled immediately in arrival order.
	    if (packetSortTime <= 0)
	    	handlePacketSorted(stream, packet);
	    else
	    {
	        // The sorter is driven by wall-clock arrival time, not by the packet's timecode, so
	        // getPackets releases whatever has waited long enough.
	        long curTimecode = System.currentTimeMillis();

	        packetSorter.addPacket(packet, curTimecode);
	        
            List<AMFPacket> readyPackets = packetSorter.getPackets(curTimecode, packetSortTime);
            if (readyPackets.size() > 0)
            {
                for (AMFPacket readyPacket : readyPackets)
                	handlePacketSorted(stream, readyPacket);
            }
	    }
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * Validates one packet, builds its holder and passes it to handleHolder. Every early exit uses
	 * the labelled break, so the backwards-timecode reset check at the end still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean fromSorter)
	{
		packetHandling:
		try
		{
            long timecode = packet.getAbsTimecode();
            int type = packet.getType();
            int size = packet.getSize();
            
            // Empty packets carry no media and are skipped before any state changes.
            if (size <= 0)
            	break packetHandling;
            
            boolean isConfig = false;
            boolean isKey = false;
            boolean send = true;

            // Until the codecs are locked, the stream's publish codec ids are read on every packet
            // and stored the first time each becomes known, with a log line showing whether the
            // writer accepts it.
            if (!codecIsLocked)
            {
                if (videoCodec == -1)
                {
                	int videoCodecId = stream.getPublishVideoCodecId();
                    if (videoCodecId != -1)
                    {
                    	videoCodec = videoCodecId;
                        
                        WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 485 / 115) + getContextStr(stream) + Base64.lastIndexOf(474 / 99, "") + FLVUtils.videoCodecToString(videoCodecId) + Base64.lastIndexOf(43 * 27, "") + isValidVideoCodec(videoCodecId));
                    }                	
                }
                if (audioCodec == -1)
                {
                	int audioCodecId = stream.getPublishAudioCodecId();
                    if (audioCodecId != -1)
                    {
                    	audioCodec = audioCodecId;

                        WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 883 / 241) + getContextStr(stream) + JSON.indexOf("", 63 - 33) + FLVUtils.audioCodecToString(audioCodecId) + Base64.lastIndexOf(47 + 44, "") + isValidAudioCodec(audioCodecId));
                    }                	
                }
            }
            
            int videoCodecId = -1;
            int audioCodecId = -1;

            // Type 9 is video, 8 audio and 18 data; any other type is dropped further down.
            if (type == 9)
            {
            	isConfig = FLVUtils.isVideoCodecConfig(packet);
                isKey = FLVUtils.isVideoKeyFrame(packet);
                videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
                // A packet whose codec the writer rejects is dropped before any codec info or
                // key-frame state changes.
                if (!isValidVideoCodec(videoCodecId))
                    break packetHandling;
                if (isConfig)
                {
                	switch (videoCodecId)
                	{
                		// Config parsing starts after the 5-byte video tag header. codecInfoVideo
                		// is replaced only when decoding succeeds, so a bad config keeps the
                		// previous info.
                		case 7:
                			H264CodecConfigInfo h264CodecConfig = null;
	                        if (packet.getSize() > 5)
	                        	h264CodecConfig = H264Utils.decodeAVCC(packet.getData(), 5);

	                        if (h264CodecConfig != null)
                        	{
	                        	// Copies the bytes after the 5-byte header so the codec info keeps
	                        	// its own config, independent of the packet buffer.
	                        	byte[] codecConfigData = new byte[packet.getSize() - 5];
                                System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);

                                codecInfoVideo = new MediaCodecInfoVideo();
                        		codecInfoVideo.setCodecId(7);
	                        	codecInfoVideo.setVideoLevel(h264CodecConfig.levelIDC);
	                        	codecInfoVideo.setVideoProfile(h264CodecConfig.profileIDC);
	                        	codecInfoVideo.setVideoWidth(h264CodecConfig.width);
	                        	codecInfoVideo.setVideoHeight(h264CodecConfig.height);
	                        	codecInfoVideo.setDisplayWidth(h264CodecConfig.displayWidth);
	                        	codecInfoVideo.setDisplayHeight(h264CodecConfig.displayHeight);
	                        	codecInfoVideo.setFrameRate(h264CodecConfig.frameRate);
	                        	codecInfoVideo.setCodecConfig(codecConfigData);
                        	}                			
                			break;
                		// Same steps as case 7, but read through the HVCC decoder and its getters.
                		case 12:
                			H265CodecConfigInfo h265CodecConfig = null;
	                        if (packet.getSize() > 5)
	                        	h265CodecConfig = H265Utils.decodeHVCC(packet.getData(), 5);

	                        if (h265CodecConfig != null)
                        	{
	                        	byte[] codecConfigData = new byte[packet.getSize() - 5];
                                System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);

                                codecInfoVideo = new MediaCodecInfoVideo();
                        		codecInfoVideo.setCodecId(12);
	                        	codecInfoVideo.setVideoLevel(h265CodecConfig.getLevel());
	                        	codecInfoVideo.setVideoProfile(h265CodecConfig.getProfile());
	                        	codecInfoVideo.setVideoWidth(h265CodecConfig.getFrameWidth());
	                        	codecInfoVideo.setVideoHeight(h265CodecConfig.getFrameHeight());
	                        	codecInfoVideo.setDisplayWidth(h265CodecConfig.getDisplayWidth());
	                        	codecInfoVideo.setDisplayHeight(h265CodecConfig.getDisplayHeight());
	                        	codecInfoVideo.setFrameRate(h265CodecConfig.getFrameRate());
	                        	codecInfoVideo.setCodecConfig(codecConfigData);
                        	}
                			break;
                		// The remainder after the header is passed as a WebM track entry, and its
                		// result replaces codecInfoVideo even when null.
                		case 8:
                			byte[] data = packet.getData();
                			codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(data, 5, data.length - 5);
                			break;
                	}
                }
                // Until the first key frame, non-key video is dropped. A config packet seen
                // meanwhile is kept so it can lead the key frame.
                if (waitForKeyFrame)
                {
                	if (isKey)
                		waitForKeyFrame = false;
                	else
                	{
                		send = false;
                		
                		if (isConfig)
                			saveVideoCodecConfig = packet;
                	}
                }
            }
            else if (type == 8)
            {
            	isConfig = FLVUtils.isAudioCodecConfig(packet);
            	audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
                if (!isValidAudioCodec(audioCodecId))
                	break packetHandling;            		
            	if (isConfig)
                {
                	switch (audioCodecId)
                	{
                		case 10:
                            // A config shorter than 4 bytes leaves aacFrame null, which also turns
                            // off the AAC PTS smoothing below until a good config arrives.
                            aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
                			if (aacFrame != null)
                			{
	                            // Skips the 2-byte audio tag header, as the decoder call above
	                            // does.
	                            byte[] codecConfigData = new byte[packet.getSize() - 2];
	                            System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);
	                            
	                            codecInfoAudio = new MediaCodecInfoAudio();
	                            codecInfoAudio.setCodecId(10);
	                            codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
	                            codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
	                            codecInfoAudio.setAudioChannels(aacFrame.getChannels());
	                            codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
	                            codecInfoAudio.setCodecConfig(codecConfigData);
                			}
                			break;
                		case 9:
                			byte[] data = packet.getData();
                			codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(data, 2, data.length - 2);
                			break;
                	}
                }
            	
	            // MP3 has no config packet, so codec info is built once from the first frame
	            // header found at byte 1, and only while no audio codec info exists.
	            if (audioCodecId == 2)
	            {
	            	if (codecInfoAudio == null && packet.getSize() >= 5)
	            	{
			            byte[] headerBuf = new byte[4];
			            MP3HeaderData headerData = new MP3HeaderData();
			            
		                System.arraycopy(packet.getData(), 1, headerBuf, 0, 4);
		                // A zero return means no frame sync was found, and no codec info is built
		                // from this packet.
		                int headerVal = MP3BufferedDecoder.syncHeader((byte)0, headerBuf, headerData);
		                
		                if (headerVal != 0)
		                {
			            	MP3BufferedDecoder.decodeHeader(headerVal, 0, headerData);

			            	int channels = 2;
			            	
			            	// Header mode 3 gives one channel and every other mode gives two.
			            	switch (headerData.h_mode)
			            	{
				            	case 0: channels = 2; break;
			            		case 1: channels = 2; break;
			            		case 2: channels = 2; break;
			            		case 3: channels = 1; break;
			            	}
			            	
				            codecInfoAudio = new MediaCodecInfoAudio();
				            codecInfoAudio.setCodecId(2);
				            codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
				            codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
				            codecInfoAudio.setAudioChannels(channels);
				            codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));		                	
		                }
	            	}
	            }
                else if (audioCodecId == 1)
                {
                	// For codec 1, codec info comes once from the first frame decoded after the
                	// 1-byte header, and needs at least 9 bytes.
                	if (codecInfoAudio == null && packet.getSize() >= 9)
                	{
                		AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
                		if (ac3Frame != null)
                		{
	                		codecInfoAudio = new MediaCodecInfoAudio();
	                		
	                		codecInfoAudio.setCodecId(1);
	                		codecInfoAudio.setAudioObjectType(0);
	                		codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
	                		codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
	                		codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
                			codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
                		}                		
                	}
                }
            }
            else if (type != 18)
            	send = false;
            
            if (!send)
    			break packetHandling;
            
            if (type == 9)
            {
                // A video timecode below the last accepted one drops the packet and adds to the
                // consecutive count. It warns only once until reset, and lastVideoTimecode is left
                // unchanged.
                if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
                {
                	if (lastAdjVideoTimecodeWarning)
                	{
                        WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(7 * 13, "") + getContextStr(stream) + Base64.lastIndexOf(92 - 90, "") + timecode + "" + lastVideoTimecode);
                        lastAdjVideoTimecodeWarning = false;
                	}
                	lastAdjVideoTimecodeBackwardsCount++;
                    break packetHandling;
                }
                lastVideoTimecode = timecode;
                // Any in-order video packet clears the backwards run, so only consecutive
                // rejections count toward the reset.
                lastAdjVideoTimecodeBackwardsCount = 0;

                if (send)
                {
                	// The config held while waiting goes first with the key frame's timecode, so
                	// the new chunk has its config before its first picture.
                	if (saveVideoCodecConfig != null)
                	{
	                	LiveStreamPacketizerPacketHolder videoConfigHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, timecode, timecode * 90L);
	                	saveVideoCodecConfig = null;
	                	handleHolder(stream, videoConfigHolder);
                	}

                	// PTS is the millisecond timecode on a 90 kHz clock, so 1000 ms gives 90000.
                	LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecId, isConfig, timecode, timecode * 90L);
                	holder.setKey(isKey);
                	holder.setCodecInfo(codecInfoVideo);
                	handleHolder(stream, holder);
                }
            }
            else if (type == 8)
            {
                if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
                {
                	if (lastAdjAudioTimecodeWarning)
                	{
                        WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 59 * 7) + getContextStr(stream) + Base64.lastIndexOf(1 - -61, "") + timecode + "" + lastAudioTimecode);
                        lastAdjAudioTimecodeWarning = false;
                	}
                	lastAdjAudioTimecodeBackwardsCount++;
                    break packetHandling;
                }
                lastAudioTimecode = timecode;
                lastAdjAudioTimecodeBackwardsCount = 0;
                
                // Default audio PTS from the packet timecode; MP3 and AAC may replace it with a
                // sample-accurate value below.
                long ptsTimecode = timecode * 90L;
                
                if (size >= 5 && audioCodecId == 2)
            	{        	
                	// derive the PTS from the running sample count while it stays within 1 ms of the packet timecode
		            if (mp3HeaderBuf == null)
		            {
		            	mp3HeaderBuf = new byte[4];
		            	mp3HeaderData = new MP3HeaderData();
		            }
		            
	                System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
	                int headerVal = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
	                
	                if (headerVal != 0)
	                {
		            	MP3BufferedDecoder.decodeHeader(headerVal, 0, mp3HeaderData);
		            	
		            	int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		            	int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
		            	
		            	// A first frame or a sample-rate change restarts the running position from
		            	// the timecode, for example 1000 ms at 44100 Hz gives sample 44100; the
		            	// PTS then stays timecode*90.
		            	if (lastMP3SampleRate == -1 || lastMP3SampleRate != sampleRate)
		            	{
		            		lastMP3SampleRate = sampleRate;
		            		lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
		            	}
		            	else
		            	{
		            		// Advance by one frame and compare. From 44100, a 1152-sample frame
		            		// gives 45252, about 1026 ms. If the packet says 1026 ms the PTS
		            		// becomes round(45252*90000/44100) = 92351 instead of 92340.
		            		lastMP3Timecode += sampleCount;
		            		long lastMP3TimecodeMS = Math.round((lastMP3Timecode * 1000.0) / lastMP3SampleRate);
		            		int lastMP3TimecodeMSDiff = (int)Math.abs(lastMP3TimecodeMS - timecode);
		            		
		            		if (debugMP3Timecodes)
		            			System.out.println(JSON.indexOf("", 38 - 54) + lastMP3TimecodeMSDiff + Base64.lastIndexOf(84 - 1, "") + lastMP3TimecodeMS + "" + timecode + "" + lastMP3SampleRate);
		            		
		            		// Drift above 1 ms means the packet timecodes do not follow the sample
		            		// count, so the position is resynced to the timecode and this packet
		            		// keeps timecode*90.
		            		if (lastMP3TimecodeMSDiff > 1)
		            		{
			            		lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
			            		
				            		if (debugMP3Timecodes)
				            			System.out.println(JSON.indexOf("", 31 * 31) + lastMP3Timecode);
		            		}
		            		else
		            			ptsTimecode = Math.round((double)(lastMP3Timecode * 90000L) / lastMP3SampleRate);
		            	}
	                }
            	}
            	else if (!isConfig && audioCodecId == 10 && aacFrame != null)
            	{
            		if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
            		{
                		lastAACSampleRate = aacFrame.getSampleRate();
                		lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
                		
            		}
            		else
            		{
		            	// Example at 48000 Hz: starting from sample 0 at 0 ms, the next
		            	// 1024-sample frame lands at 1024, about 21 ms. A packet at 21 ms gets PTS
		            	// 1024*90000/48000 = 1920 rather than 1890.
		            	lastAACTimecode += aacFrame.getSampleCount();
		            	long lastAACTimecodeMS = Math.round((lastAACTimecode * 1000.0) / lastAACSampleRate);
		            	int lastAACTimecodeMSDiff = (int)Math.abs(lastAACTimecodeMS - timecode);
		            	
		            	if (debugAACTimecodes)
		            		System.out.println(JSON.indexOf("", 9 - -29) + lastAACTimecodeMSDiff + Base64.lastIndexOf(-28 - -35, "") + lastAACTimecodeMS + "" + timecode + "" + lastAACSampleRate);
                		                		
		                // As with MP3, drift above 1 ms resyncs the running count to the packet
		                // timecode and leaves the default PTS.
		                if (lastAACTimecodeMSDiff > 1)
		                {
		            		lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
		            		
		            		if (debugAACTimecodes)
			            		System.out.println(Base64.lastIndexOf(10 - 44, "") + lastAACTimecode);
		                }
		                else
		                	ptsTimecode = Math.round((double)(lastAACTimecode * 90000L) / lastAACSampleRate);
            		}
            	}
                            	
                if (send)
                {
                    LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecId, isConfig, timecode, ptsTimecode);

                    holder.setCodecInfo(codecInfoAudio);

                    // With a group count of, say, 3, three audio holders are collected under one
                    // packetless holder that takes the first one's timecode and PTS. It goes out
                    // only when full, so a partial group waits for more audio.
                    if (audioGroupCount > 1)
            		{
                    	if (audioGroupPacket == null)
                    	{
                            audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, timecode, ptsTimecode);
                            
                            audioGroupPacket.setCodecInfo(codecInfoAudio);
                    	}
                            
                    	audioGroupPacket.addHolder(holder);
                            
                    	if (audioGroupPacket.getPacketCount() >= audioGroupCount)
                    	{
                    		handleHolder(stream, audioGroupPacket);
                    		
                    		audioGroupPacket = null;
                    	}
            		}
            		else
            			handleHolder(stream, holder);
                }
            }
            else if (type == 18)
            {        
            	// we've already checked this so just check for lastDataTimecode
            	if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
            		break packetHandling;
                // Data holders have no codec, are never config or key, and use timecode*90 as PTS.
                lastDataTimecode = timecode;
            	
                if (send)
                {
                	LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isConfig, timecode, timecode * 90L);
                	holder.setKey(isKey);
                	handleHolder(stream, holder);
                }
            }
		}
		catch (Exception e)
		{
			// A failure while parsing one packet is logged and that packet is lost; the reset
			// check below still runs.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(31 * 41, ""), e);			
		}
		
        // More than 10 consecutive backwards packets of one type means the source timeline
        // restarted, so both counts are cleared and the stream is reset to accept the new
        // timecodes.
        if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
        {
            WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 32 + 40) + getContextStr(stream) + Base64.lastIndexOf(120 + 6, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.indexOf("", 191 / 47));
            lastAdjAudioTimecodeBackwardsCount = 0;
            lastAdjVideoTimecodeBackwardsCount = 0;
        	resetStream(stream);
        }
	}

	/**
	 * Runs the holder through handleHolderInternal and, on a flush, replays the saved list in
	 * order. Any holder the replay holds back again goes back into the saved list.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			// The current saved-list size is passed so the internal logic can force a boundary
			// once the backlog passes maxSaveHolderSize.
			HandlerHolderResult holderResult1 = handleHolderInternal(holder, false, savedHolders.size());
			if (holderResult1.saveHolder)
				savedHolders.add(holder);
		
			if (holderResult1.flushSaved)
			{
				List<LiveStreamPacketizerPacketHolder> resendHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				resendHolders.addAll(savedHolders);
				// The list is detached before replay, so holders saved again during replay do not
				// loop within the same pass.
				savedHolders.clear();
				
				List<LiveStreamPacketizerPacketHolder> saveResendHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int resendCount = 0;
				// Caps the number of nested flushes at ten per original saved holder, which guards
				// against endless replay.
				int resendMax = resendHolders.size() * 10;
				while (resendHolders.size() > 0)
				{
					LiveStreamPacketizerPacketHolder holder2 = resendHolders.remove(0);												
					// Replayed holders are passed a saved size of 0, so the backlog limit cannot
					// force a boundary during replay.
					HandlerHolderResult holderResult2 = handleHolderInternal(holder2, true, 0);
					if (holderResult2.saveHolder)
						saveResendHolders.add(holder2);

					if (holderResult2.flushSaved)
					{
						// A boundary reached mid-replay puts the holders held back so far at the
						// front of the queue. They are then replayed in their original order into
						// the chunk that just started.
						resendHolders.addAll(0, saveResendHolders);
						saveResendHolders.clear();
						
						if (resendHolders.size() <= 0)
							break;
						
						if (++resendCount <= resendMax)
							continue;
						
						// Once the cap is passed, the replay stops: holders still queued or held
						// are discarded, and a warning is logged with the stuck holder and the
						// chunk state.
						saveResendHolders.clear();
						
			            WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 33 * 47) + getContextStr(stream) + Base64.lastIndexOf(3 * 61, "") + holder2.getType() + Base64.lastIndexOf(33 - 22, "") + holder2.getCodec() + Base64.lastIndexOf(673 / 114, "") + holder2.getTimecode());
			            
	                    String debugStr = "" + JSON.indexOf("", -27 - -56) + chunkLastAudioTimecode;
	                    debugStr += Base64.lastIndexOf(1719 / 254, "") + chunkHitEndKeyTimecode;
	                    debugStr += Base64.lastIndexOf(128 / 40, "") + chunkStartTimecode;
	                    debugStr += Base64.lastIndexOf(15 * 57, "") + chunkStartTimecodePTS;
	                    debugStr += Base64.lastIndexOf(44 + 79, "") + chunkStartKeyTimecode;
	                    debugStr += JSON.indexOf("", 27 * 31) + chunkStopKeyTimecode;
	                    debugStr += JSON.indexOf("", 21 * 21) + chunkHitEndKey;
	                    debugStr += JSON.indexOf("", 102 + 119) + chunkCodecInfoAudio;
	                    debugStr += Base64.lastIndexOf(37 - 17, "") + chunkCodecInfoAudioSent;
	                    debugStr += JSON.indexOf("", 1260 / 244) + chunkCodecInfoVideo;
	                    debugStr += Base64.lastIndexOf(9 * 21, "") + chunkCodecInfoVideoSent;
	                    debugStr += Base64.lastIndexOf(546 / 100, "") + chunkKeyCount;
	                    debugStr += JSON.indexOf("", 22 + 115) + chunkAudioInARowCount;
	                    debugStr += Base64.lastIndexOf(1050 / 228, "") + chunkAudioDuration;
			            WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(48 - 7, "") + getContextStr(stream) + Base64.lastIndexOf(1066 / 173, "") + debugStr);
						
				        break;						
					}					
				}
				// Holders still held back after a full replay wait for the next flush.
				savedHolders.addAll(saveResendHolders);		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 27 * 49) + getContextStr(stream) + JSON.indexOf("", 1069 / 159), e);			
		}
	}
		
	/**
	 * Decides for one holder whether it joins the open chunk or is held back, and whether a chunk
	 * boundary was reached. It drives startChunk, addToChunk and, through sendEndChunk, endChunk
	 * on the writer.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean isResend, int savedHoldersSize)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();
		
    	long holderStartTimecode = holder.getTimecode();
		// For video with chunkBreakOnPTS, the key-frame boundary tests use timecode plus the
		// composition offset, in milliseconds; for example 1000 with an offset of 66 gives 1066.
		long holderStartTimecodePTS = holder.getTimecode();
    	long holderDuration = 0;
    	int holderType = holder.getType();
    	if (holderType == 9)
    	{
    		if (holder.getPacket() != null)
    			holderDuration = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
    	}    	
    	if (chunkBreakOnPTS)
    		holderStartTimecodePTS += holderDuration;
    	// End timecode uses the holder's own duration; audio duration below is measured from these
    	// end points.
    	long holderEndTimecode = holderStartTimecode + holder.getDuration();

    	int holderCodec = holder.getCodec();		    	    	
    	
        // Before the lock every holder is held back. The lock comes when both codecs are known,
        // the backlog passes maxSaveHolderSize, or the holder is more than waitForCodecTime past
        // the first one, for example above 9000 ms.
        if (!codecIsLocked)
        {
            boolean codecSaveHolder = false;

            if (codecLockStartTimecode == -1)
            	codecLockStartTimecode = holderStartTimecode;
            
            if (videoCodec != -1 && audioCodec != -1)
            {
            	codecIsLocked = true;
        		codecSaveHolder = true;
        		holderResult.saveHolder = true;
        		holderResult.flushSaved = true;
            }
            else if (savedHoldersSize > maxSaveHolderSize || (holderStartTimecode - codecLockStartTimecode) > waitForCodecTime)
            {
            	codecIsLocked = true;
        		codecSaveHolder = true;
        		holderResult.saveHolder = true;
        		holderResult.flushSaved = true;
            }
            else
            {
            	codecSaveHolder = true;
        		holderResult.saveHolder = true;
            }
            
            if (codecSaveHolder)
            {
            	// Locking without a video codec, or with a writer that skips video, switches the
            	// whole stream to audio-only chunking for good.
            	if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
            		streamMode = STREAMMODE_AUDIO;
            	
            	// Pre-lock holders return here without touching chunk state. The flush from the
            	// locking holder replays them through the logic below.
            	return holderResult;
            }
        }    	
        
        // Holders with a codec the writer rejects, and video in audio-only mode, are dropped:
        // neither saved nor written.
        if (holderType == 8 ?
        	    (!isValidAudioCodec(holderCodec)) : 
        	    (holderType == 9 && (!isValidVideoCodec(holderCodec) || streamMode == STREAMMODE_AUDIO)))
            return holderResult;
        
		// A boundary recorded by an earlier holder takes effect here. The open chunk is closed at
		// this holder's timecode and all per-chunk state starts fresh.
		if (sendEndChunk || clearEndChunk)
		{
			if (sendEndChunk)
				endChunk(holderStartTimecode);

			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePTS = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
	    	
			chunkKeyCount = 0;
	    	chunkAudioInARowCount = 0;
	    	chunkAudioDuration = 0;
			
			clearEndChunk = false;
			sendEndChunk = false;
		}
		
		// The first holder after a reset of chunk state fixes the chunk's start time and start
		// PTS.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = holderStartTimecode;
			chunkStartTimecodePTS = holderStartTimecodePTS;
		}
		
		boolean holderEndChunk = false;
		
	    // With both codecs valid, video key frames pick the boundary and audio decides when to
	    // close it. Video from the ending key on is held back while audio keeps filling the
	    // current chunk.
	    if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
	    {
			boolean holderEndKey = false;
			if (holderType == 9)
			{
			    chunkAudioInARowCount = 0;
				// After the ending key, every video holder is held back, and a second key frame
				// closes the chunk immediately.
				if (chunkHitEndKey)
				{
					holderResult.saveHolder = true;
					holderEndKey = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean holderEndKeyStopCodecChange = false;
					if (true)
					{
				    	MediaCodecInfoVideo codec = (MediaCodecInfoVideo)holder.getCodecInfo();
				    	if (codec != null)
				    	{
				    		if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codec))
				    			holderEndKeyStopCodecChange = true;
				    		if (chunkCodecInfoVideo == null)
				    			chunkCodecInfoVideo = codec;
				    	}						
					}

					if (didStreamReset == true)
					{
						holderEndKeyStopCodecChange = true;
						didStreamReset = false;
					}
										
			    	// The first key fixes the stop point. With a first key at PTS 0 the stop is
			    	// 9500, so a key at 9600 ends the chunk, as does a key whose PTS is earlier
			    	// than the chunk start.
			    	chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = holderStartTimecodePTS;
						chunkStopKeyTimecode = holderStartTimecodePTS + (chunkDurationTarget - chunkDurationTolerance); 
					}
					
					// End chunk after (a) duration (b) key frame count or (c) different codec
					if (holderEndKeyStopCodecChange || chunkKeyCount > maxChunkKeyCount || holderStartTimecodePTS < chunkStartTimecodePTS || holderStartTimecodePTS >= chunkStopKeyTimecode)
					{
						// The ending key is held back to open the next chunk, but the chunk stays
						// open so audio up to this timecode can still be written.
						chunkHitEndKeyTimecode = holderStartTimecode;
						chunkHitEndKey = true;
						holderResult.saveHolder = true;
					}
				}
			}
			else if (holderType == 8)
			{
			    chunkAudioInARowCount++;
			    
			    long dur = 0;
			    if (chunkLastAudioTimecode >= 0)
					dur = holderEndTimecode - chunkLastAudioTimecode;
			    // A negative gap from out-of-order audio counts as a fixed 47 ms instead of
			    // reducing the total. The first audio in a chunk counts as 0.
			    if (dur < 0)
			    	dur = 47;
			    
			    chunkAudioDuration += dur;

			    if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
			    
			    chunkLastAudioTimecode = holderEndTimecode;
			}	
			
			// The chunk ends once 100 audio holders in a row cover the target duration (audio with
			// no video), or after an ending key when audio reaches the key's timecode, the backlog
			// is too large, or another key arrives.
			if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget)
					|| (chunkHitEndKey == true && 
							((savedHoldersSize > maxSaveHolderSize) || 
							 holderEndKey == true || 
							 chunkLastAudioTimecode >= chunkHitEndKeyTimecode)))
			{
				holderEndChunk = true;
				// The audio holder that closes the chunk is held back, so it lands in the next
				// chunk after the ending key frame.
				if (holderType == 8)
					holderResult.saveHolder = true;
			}			
		}
	    else if (isValidVideoCodec(videoCodec))
	    {
			if (holder.isKey())
			{
				boolean holderEndKeyStopCodecChange = false;
				if (true)
				{
			    	MediaCodecInfoVideo codec = (MediaCodecInfoVideo)holder.getCodecInfo();
			    	if (codec != null)
			    	{
			    		if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codec))
			    			holderEndKeyStopCodecChange = true;
			    		if (chunkCodecInfoVideo == null)
			    			chunkCodecInfoVideo = codec;
			    	}						
				}

				if (didStreamReset == true)
				{
					holderEndKeyStopCodecChange = true;
					didStreamReset = false;
				}
									
		    	chunkKeyCount++;
				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = holderStartTimecodePTS;
					chunkStopKeyTimecode = holderStartTimecodePTS + (chunkDurationTarget - chunkDurationTolerance); 
				}
				
				// End chunk after (a) duration (b) key frame count or (c) different codec
				if (holderEndKeyStopCodecChange || chunkKeyCount > maxChunkKeyCount || holderStartTimecodePTS < chunkStartTimecodePTS || holderStartTimecodePTS >= chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = holderStartTimecode;
					chunkHitEndKey = true;
					holderEndChunk = true;
					holderResult.saveHolder = true;
				}
			}
		}
		else if (true)
		{
			boolean holderEndChunkStopCodecChange = false;

			if (didStreamReset == true)
			{
				holderEndChunkStopCodecChange = true;
				didStreamReset = false;
			}

			// End chunk after (a) duration (b) saved holder count or (c) stream reset
			if (holderEndChunkStopCodecChange || savedHoldersSize > maxSaveHolderSize || holderEndTimecode < chunkStartTimecode || (holderEndTimecode - chunkStartTimecode) >= chunkDurationTarget)
				holderEndChunk = true;
		}
		
		if (!holderResult.saveHolder)
		{
			// Chunks are opened lazily by the first holder that is written, using the start time
			// recorded for the chunk.
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}
			
			// Falls back to this holder's audio info when the chunk has none, so audio-only chunks
			// still get codec info before their first packet.
			if (holder.getType() == 8 && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}
			
			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}

			// Holders of a type the writer does not packetize are silently skipped, but they still
			// counted toward the chunk decisions above.
			boolean holderSend = true;
			switch (holder.getType())
			{
				 case 8:
					 holderSend = chunkWriter.isPacketizeAudio();
					 break;
				 case 9:
					 holderSend = chunkWriter.isPacketizeVideo();
					 break;
				 case 18:
					 holderSend = chunkWriter.isPacketizeData();
					 break;
			}
			if (holderSend)
				addToChunk(holder);
		}
		
		if (holderEndChunk)
		{
			// Closing is deferred so the next holder supplies the end timecode. When no chunk is
			// open, only the state is cleared.
			if (isChunkOpen)
			{
				// the next chunk gets started with the next incoming holder
				sendEndChunk = true; 
				isChunkOpen = false;
			}
			
			clearEndChunk = true;
			
			// Every boundary asks handleHolder to replay the saved list so held-back holders start
			// the next chunk.
			holderResult.flushSaved = true;
		}
		
		return holderResult;
	}
	
	protected void startChunk(long timecode)
	{
		// The two trailing arguments are always null from this class.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode, null, null);
	}
	
	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	// PROPERTIES
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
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
	
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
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
		
	/**
	 * Both validity checks go to the chunk writer, so it alone decides which codec ids are
	 * accepted.
	 */
	protected boolean isValidAudioCodec(int codecId)
	{
		return chunkWriter.isValidAudioCodec(codecId);
	}
	
	protected boolean isValidVideoCodec(int codecId)
	{
		return chunkWriter.isValidVideoCodec(codecId);
	}
}
