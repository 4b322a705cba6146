/*
 * Indexes an MP3 file into fixed-length time chunks and later fills each chunk with framed MP3
 * data for San Jose HTTP streaming. indexFile reads tuning properties once, copies codec, duration
 * and bitrate into the index item, then splits the playable range into chunk entries. fillChunk
 * takes each entry's timecodes, moves the inherited reader to the right place and emits frames
 * into the chunk. Both methods hold the inherited lock because they share the reader's position
 * (currentSample) and its bitstream. fillChunk relies on timecodes built by indexFile, so indexing
 * must come first.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose {

    /**
     * Chunk length in milliseconds; it sets the chunk boundaries in indexFile and the seek
     * threshold in fillChunk.
     */
    private int retryIntervalMs = 500;
    private int chunkDurationMs = 10000;
    /**
     * Stays true until the first loadProperties call, which then clears it so that later calls
     * skip reloading.
     */
    private boolean propertiesLoaded = true;

    private final void loadProperties(HTTPStreamerSanJoseIndexItem index) {
        if(propertiesLoaded) {

            IHTTPStreamerApplicationContext appContext = index.getIndex().getApplicationContext();
            if(appContext!=null) {

        		WMSProperties appProps = appContext.getProperties();
        		WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();
            	
                // Each setting is read from the application properties first, then from the HTTP
                // streamer properties with the application value as default, so a value in the
                // latter wins.
                retryIntervalMs = appProps.getPropertyInt(JSON.indexOf("",-49 - 43), retryIntervalMs);
                retryIntervalMs = serverProps.getPropertyInt(Base64.lastIndexOf(-11 - 51,""), retryIntervalMs);

                chunkDurationMs = appProps.getPropertyInt(JSON.indexOf("",21*55), chunkDurationMs);
                chunkDurationMs = serverProps.getPropertyInt(JSON.indexOf("",61 - -13), chunkDurationMs);
               
            }

            // Cleared even without an application context, so the field defaults then stay in
            // force for this reader.
            propertiesLoaded = false;
        }
    	
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem) {
		loadProperties(indexItem);
		synchronized(lock) {
			
			try {
			
	    		// The metadata is stored only when extraction returns a non-null string.
	    		String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
	    		String mimeType =  Base64.lastIndexOf(1326/210,"");
	
	    		if (metaDataStr != null)
	    			indexItem.setMetaData(metaDataStr);
	            
	            indexItem.setDuration(duration);
	            indexItem.setMimeType(mimeType);
	
	        	// set audio params
	        	MediaCodecInfoAudio audioCodec = indexItem.getCodecInfoAudio();
	            audioCodec.setAudioChannels(channels);
	            audioCodec.setAudioSampleFrequency(frequency);
	            audioCodec.setAudioSamplesPerFrame(samplesPerFrame);
	            audioCodec.setCodecId(2);	// MP3
	            audioCodec.setAudioObjectType(MP3Utils.layerToObjectType(layers));
	            
	            // Bitrate in bits per second from bytes and milliseconds, e.g. 1,000,000 bytes
	            // over 200,000 ms gives 8,000,000,000 / 200,000 = 40,000; it is skipped when
	            // either value is zero.
	            if (streamSize>0 && duration>0) {
	            	int bitrate = (int)(streamSize * 8 * 1000 / duration);
	            	indexItem.setAudioBitrate(bitrate);
	            	indexItem.setCalculatedBitrate(bitrate);
	            }
	            
	            // build time list
	            long startTimecode = 0;
	            long stopTimecode = 0;
	            
	            int chunkIndex = 0;
	            
	            long playStart = indexItem.getPlayStart();
	            long playDuration = indexItem.getPlayDuration();
	            indexItem.getPlaySeek();
	            
	    		// The range runs from playStart (or 0) to the file duration, capped at playStart +
	    		// playDuration; e.g. duration 25,000, start 5,000, play duration 12,000 gives
	    		// 5,000 to 17,000.
	    		if (playStart > 0)
	    			startTimecode = playStart;
	    		
	            stopTimecode = (long)(duration);	
	            
	    		if (playDuration>0)
	    			stopTimecode = Math.min((long)(duration), playStart+playDuration);
	            
	            // Cuts the range into chunkDurationMs pieces with the last one shortened: 0 to
	            // 25,000 with 10,000 ms chunks yields [0,10000), [10000,20000), [20000,25000),
	            // numbered 1 to 3.
	            do {
	       
	            	long stopTimecodeCurrent = startTimecode + chunkDurationMs;
	            	
	            	if (stopTimecodeCurrent > stopTimecode)
	            		stopTimecodeCurrent = stopTimecode;
	
	            	long chunkDuration = (stopTimecodeCurrent - startTimecode);
	            			
	            	// An empty or inverted range, such as a start past the duration, ends the loop
	            	// before any chunk is added.
	            	if (chunkDuration <= 0)
	            		break;
	
	            	HTTPStreamerSanJoseIndexItemH264 chunkIndexItem = new HTTPStreamerSanJoseIndexItemH264();
	            	
	            	chunkIndexItem.setIndex(++chunkIndex);
	
	            	chunkIndexItem.setStartTimecode(startTimecode);
	            	chunkIndexItem.setStopTimecode(startTimecode + chunkDuration);

	            	// Audio-only chunks carry no video samples, so both video sample bounds are
	            	// -1.
	            	chunkIndexItem.setStartVideoSample(-1);
	            	chunkIndexItem.setLastVideoSample(-1);
	            		            	
	            	indexItem.addIndexItem(chunkIndexItem);
	
	            	startTimecode += chunkDuration;
	            }
	            while (startTimecode < stopTimecode);
	            
	            // Records the length and the duration in seconds (duration is in milliseconds) on
	            // the HTTP session, if there is one.
	            IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null) {
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
				
	        } catch (Exception e) {
	            // Any failure is logged and swallowed, leaving the index item with whatever was
	            // set before the error.
	            WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class);
	            logger.error(Base64.lastIndexOf(2- -59,""), e);
	        }
			
		}
	}
	
    /**
     * Writes the MP3 frames that fall between the index entry's start and stop timecodes into the
     * chunk, each as a timestamped block.
     */
    @Override
    public void fillChunk(HTTPStreamerSanJoseIndexItem index, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int chunkType) {
        synchronized (lock) {
            try {
            	
                long startTC = indexItem.getStartTimecode();
                long stopTC = indexItem.getStopTimecode();

                chunk.setStartTimecode(startTC);
                chunk.setDuration((stopTC - startTC));
                chunk.setStreamMode(2);
                
            	long time = sample2TC(currentSample);
            	
            	// The current position is reused only if it is at or after the chunk start and
            	// less than half a chunk past it: with 10,000 ms chunks and start 20,000, a
            	// position of 24,000 is kept, while 19,000 or 25,000 forces a seek.
            	if(time < startTC || time >= startTC + (chunkDurationMs / 2)) {
            		
            		PlaylistSeekResult result = seek(startTC, 3);
            		if (result != null) {
            			setStreamPosition(result.getStreamPos());
            			time = sample2TC(currentSample);
            		}
            		
            	}
                // Frames are read from wherever the reader now sits until the bitstream ends, a
                // bad frame appears or the stop timecode is reached.
                while ((h = bitstream.readFrame()) != null) {

                    if (h.framesize <= 0)
                    {
                        // A non-positive frame size stops the chunk; it is logged only once per
                        // reader, as bitrateErrorSent records that it was already reported.
                        if (bitrateErrorSent == false)
                        {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("",1194/232) + h.framesize + Base64.lastIndexOf(95- 77,""));
                            bitrateErrorSent = true;
                        }
                        break;
                    }
                    
                    if (h.framesize + 4 + 1> 0) {

                    	// Block layout: one header byte, then the frame's sync header, then the
                    	// frame body.
                    	byte[] blockBuffer = new byte[1+syncHeader.length + h.framesize];

                    	int p = 0;
                    	
                    	// RTMP packet header
                    	blockBuffer[p] = packetHeader[0];
                    	p++;
                    	
                        BufferUtils.intToByteArray(h.getSyncHeader(), syncHeader, 0, 4);
                    	
                    	// MP3 sync header
                    	System.arraycopy(syncHeader, 0, blockBuffer, p, syncHeader.length);
                    	p += syncHeader.length;
                    	
                    	// MP3 data
                    	System.arraycopy(getFrameBytes(h), 0, blockBuffer, p, h.framesize);
                    	p += h.framesize;
                    	
                    	// Header, body and footer all use the same block length, and the header
                    	// carries the frame's timecode.
                    	chunk.addRTMPHeader(8, blockBuffer.length, time);
                    	chunk.addBlock(blockBuffer, 0, blockBuffer.length);
                    	chunk.addRTMPFooter(blockBuffer.length);
                    }

                    // close frame
                    bitstream.closeFrame();

                    // advance to next sample after block is finished
                    currentSample += samplesPerFrame;
                	// Time comes from the advanced sample count, so the loop ends at the stop
                	// timecode with the reader left at the next chunk's start, which usually
                	// spares the next call a seek.
                	time = sample2TC(currentSample);

                    if (time >= stopTC)
                        break;
                }
                
            }
            catch (Exception e)
            {
            	WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class);
            	logger.error(JSON.indexOf("",33*15), e);
            }
        }
    }

}
