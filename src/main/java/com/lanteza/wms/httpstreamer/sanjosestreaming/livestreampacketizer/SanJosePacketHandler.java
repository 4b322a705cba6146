/*
 * Packs a live stream's audio (type 8), video (type 9) and data (type 18) packets into chunks that
 * it hands to an ISanJoseChunkWriter. handlePacket can first reorder packets by wall-clock arrival
 * through a LiveReceiverPacketSorter. handlePacketSorted then reads codec configs and metadata,
 * drops out-of-order packets and video that comes before the first key frame, and wraps each
 * remaining packet in a SanJosePacketHolder. handleHolder passes each holder to
 * handleHolderInternal, which writes it to the open chunk, holds it in holderQueue, or flags a
 * chunk break; after a break the queue is replayed in order. All state sits in unsynchronized
 * instance fields, and setChunkWriter must be called before the first chunk begins.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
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

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream. The next key frame, or the next holder when no codec id is known, breaks
	 * the chunk, and the flag is then cleared.
	 */
	private boolean forceChunkBreak = false;
	/**
	 * Video packets are dropped until a key frame is seen. Both startStream and resetStream set
	 * this flag again.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted absolute timecode for each packet type, with -1 meaning none yet. A packet
	 * older than the last accepted one of its type is dropped; an equal timecode is accepted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Each flag is cleared once a config of its kind is parsed. The audio flag also makes the MP3
	 * branch warn only on the first header.
	 */
	private boolean waitingForVideoConfig = true;
	private boolean waitingForAudioConfig = true;

	/**
	 * Last decoded AAC config. Its sample rate and sample count drive the sample-based audio
	 * timecode tracking.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running position of the audio in samples at audioSampleRate. It is reset from the
	 * millisecond timecode whenever the rate changes or drift exceeds 1 ms.
	 */
	private long audioSampleTimecode = -1;
	
	private SanJosePacketHolder lastHolder = null;

	/**
	 * Codec ids copied from the publisher before codecWaitDone. Which ones are known (-1 means
	 * unknown) picks the chunking mode in handleHolderInternal.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Until this flag is set, every holder is queued; startTimecode holds the first queued
	 * holder's timecode for the wait limit.
	 */
	private boolean codecWaitDone = false;
	private long startTimecode = -1;

	private int chunkId = 1;
	/**
	 * Holders held back from writing, such as key frames that wait for audio to catch up.
	 * handleHolder replays them after each flush.
	 */
	private List<SanJosePacketHolder> holderQueue = new ArrayList<SanJosePacketHolder>();

	/**
	 * Milliseconds of stream time to wait for both codec ids before chunking starts anyway.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds. It is also the grid used for the key-frame window.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;

	/**
	 * Queue length beyond which a waiting break or codec wait is forced. It is checked only on the
	 * first pass through handleHolderInternal, because replays pass a queue count of 0.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the presentation time: decode time plus the composition
	 * offset.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Sorting window in milliseconds. A value of 0 or less sends packets straight to
	 * handlePacketSorted.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	
	/**
	 * End timecode of the last audio packet in the chunk, and the decode timecode of the key frame
	 * that set keyBreakPending.
	 */
	private long lastAudioEnd = -1;
	private long lastKeyTimecode = -1;
	
	/**
	 * A key frame has asked for a new chunk and is held in the queue. Audio keeps flowing into the
	 * old chunk until it reaches that key frame.
	 */
	private boolean keyBreakPending = false;

	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;

	/**
	 * PTS window that decides when a key frame may start a new chunk. Example: target 10000 and
	 * first key PTS 23500 give a window end of 30000.
	 */
	private long keyWindowStart = -1;
	private long keyWindowEnd = -1;

	private long chunkKeyCount = 0;

	/**
	 * chunkAudioCount counts audio packets since the last video packet; chunkAudioDuration sums
	 * the gaps between audio ends in this chunk.
	 */
	private long chunkAudioDuration = 0;
	private long chunkAudioCount = 0;
	
	
	/**
	 * chunkStarted means beginChunk was called and the chunk is still open. The pending flags
	 * defer endChunk and the state reset to the next holder.
	 */
	private boolean chunkStarted = false;
	private boolean endChunkPending = false;
	private boolean chunkBreakPending = false;

	private ISanJoseChunkWriter chunkWriter = null;
	
	/**
	 * Per-chunk packet counts. writeHolder uses a zero count to put the codec config in front of
	 * the first audio or video packet.
	 */
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;

	/**
	 * Result of one handleHolderInternal call: whether the holder must be queued instead of
	 * written, and whether the queue must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}
	
	
	private boolean enabled = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Codec info sent to the writer for the current chunk. The Sent flags limit each setCodecInfo
	 * call to once per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * Latest metadata packet, attached to every holder. metaDataSent limits setMetaData to once
	 * per chunk.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	/**
	 * Count of consecutive out-of-order packets of each type. While a Warned flag is true, one
	 * warning may still be logged.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean audioOrderWarned = true;
	private boolean videoOrderWarned = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Clears ordering state, then logs a message with the stream key. Unlike resetStream, it does
	 * not force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(JSON.indexOf("", 49 - 22)+buildStreamKey(stream)+"");
	}

	/**
	 * Clears the same state as resetState and also forces a chunk break. The new sorter means
	 * packets still buffered in the old one are not delivered.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOrderWarned = true;
		videoOrderWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		forceChunkBreak = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOrderWarned = true;
		videoOrderWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application, instance and stream names with empty strings. For example, "live",
	 * "_definst_" and "cam1" give "live_definst_cam1".
	 */
	private final String buildStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}

	/**
	 * With sorting on, each packet is stamped with the current wall-clock time. Only the packets
	 * the sorter releases for that window are processed, so a call may process none or several.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isMetaDataRequired)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, isMetaDataRequired);
			return;
		}
		
		long curTimecode = System.currentTimeMillis();
		packetSorter.addPacket(amfPacket,curTimecode);
		
		List<AMFPacket> packetList = packetSorter.getPackets(curTimecode, packetSortTime);
		
		if (packetList.size() > 0)
		{
			for(AMFPacket packet : packetList)
				handlePacketSorted(stream, packet, isMetaDataRequired);
		}
		
	}
	
	/**
	 * Parses one packet in stream order and turns it into a holder for handleHolder. Exceptions
	 * are logged, and the out-of-order reset check at the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isMetaDataRequired)
	{
		try
		{
			long curTimecode = amfPacket.getAbsTimecode();
			int curType = amfPacket.getType();
			
			
			// Empty packets skip all parsing, but they still reach the out-of-order check below.
			if (amfPacket.getSize() > 0)
			{
				int videoCodec = -1;
				
				boolean isVideoCodecConfig = false;
				boolean isVideoKeyFrame = false;
		
				int audioCodec = -1;
				boolean isAudioCodecConfig = false;

				boolean isValidPacketType = true;
				
				// packet types: 8 = audio, 9 = video, 18 = data
				if (curType == 18)
				{
					try
					{
						// A leading 0x00 byte is skipped before AMF parsing. If the first string
						// item matches the first fixed name it is removed, and if the next string
						// matches the second name the packet becomes the metadata packet.
						byte data[] = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int pos = 0;
							if (data[0] == 0x00)
								pos++;
	
							AMFDataList amfDataList = new AMFDataList(data,pos,data.length-pos);
							if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
							{
								String name = amfDataList.getString(0);
								if (name.equals(JSON.indexOf("", 416 / 128)))
									amfDataList.remove(0);
								
								if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
								{
									name = amfDataList.getString(0);
									if (name.equalsIgnoreCase(JSON.indexOf("", 51 * 27)))
									{
										metaDataPacket = amfPacket;
									}									
								}
							}
						}
					}
					catch (Exception e)
					{
						// A parse failure is only logged; the packet still goes on as a data
						// holder.
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.lastIndexOf(1140 / 191, ""), e);
					}					
				}
				
				// While no metadata has been seen, the stream's provider is asked on every packet,
				// and its first packet is used if it returns one.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider dataProvider = stream.getMetaDataProvider();
					if (dataProvider != null)
					{
						List<AMFPacket> metaDataPacketList = new ArrayList<AMFPacket>();
						dataProvider.onStreamStart(metaDataPacketList,curTimecode);
						if (metaDataPacketList.size() > 0)
						{
	                    	AMFPacket metaDataPacket = metaDataPacketList.get(0);
							if (metaDataPacket != null)
								this.metaDataPacket = metaDataPacket;
						}
					}
				}

				// Publisher codec ids are only taken before codecWaitDone, so a codec reported
				// later leaves the chunking mode unchanged.
				if (!codecWaitDone)
				{
					if (videoCodecId == -1)
					{
						int publishVideoCodec = stream.getPublishVideoCodecId();
						if (publishVideoCodec != -1)
						{
							videoCodecId = publishVideoCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(35 * 59, "")+buildStreamKey(stream)+Base64.lastIndexOf(63 * 61, "")+FLVUtils.videoCodecToString(publishVideoCodec));
						}
					}
					
					if (audioCodecId == -1)
					{
						int publishAudioCodec = stream.getPublishAudioCodecId();
						if (publishAudioCodec != -1)
						{
							audioCodecId = publishAudioCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.indexOf("", 65 + 86)+buildStreamKey(stream)+JSON.indexOf("", 57 - -60)+FLVUtils.audioCodecToString(publishAudioCodec));
						}
					}
				}
				
                if (curType == 9)
                {
                	isVideoCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
            		isVideoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
            		videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
            		
                	if (isVideoCodecConfig)
                	{
                		// Only H.264 (id 7) configs are parsed. The first 5 bytes are the FLV
                		// video header, and the AVCC record after them becomes the codec config.
                		switch(videoCodecId)
                		{
                		case 7:
            				H264CodecConfigInfo codecConfigInfo = null;
                    		if (amfPacket.getSize() > 5)
                    			codecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(),5);

                    		if (codecConfigInfo != null)
	        	        	{
	        	        		byte spsppsBytes[] = new byte[amfPacket.getSize()-5];
	        	        		System.arraycopy(amfPacket.getData(), 5, spsppsBytes, 0, spsppsBytes.length);

	        	        		videoCodecInfo = new MediaCodecInfoVideo();
	        	        		videoCodecInfo.setCodecId(7);
	        	        		videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
	        	        		videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
	        	        		videoCodecInfo.setVideoWidth(codecConfigInfo.width);
	        	        		videoCodecInfo.setVideoHeight(codecConfigInfo.height);
	        	        		videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
	        	        		videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
	        	        		videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
	        	        		videoCodecInfo.setCodecConfig(spsppsBytes);
	        	        		
	        	        		if (waitingForVideoConfig)
	        	        		{
	        	        			waitingForVideoConfig = false;
	        	        		}
	        	        	}
                		}
                	}

					// Before the first key frame, non-key video is marked invalid and dropped.
					// That includes config packets that are not flagged as key frames.
					if (waitingForKeyFrame)
					{
						if (isVideoKeyFrame)
							waitingForKeyFrame = false;
						else
							isValidPacketType = false;
					}
					
                }
                else if (curType == 8)
                {
                	isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
                	audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

                	// For an AAC sequence header, the config starts after the 2-byte FLV audio
                	// header and at least 4 bytes are needed. A failed decode leaves aacFrame
                	// null.
                	if (isAudioCodecConfig && audioCodec == 10)
                	{
                		aacFrame = null;

                		if (amfPacket.getSize() >= 4)
                			aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
        	        	if (aacFrame != null)
        	        	{
        	        		byte audioCodecConfig[] = new byte[amfPacket.getSize()-2];
        	        		System.arraycopy(amfPacket.getData(), 2, audioCodecConfig, 0, audioCodecConfig.length);

        	        		audioCodecInfo = new MediaCodecInfoAudio();
        	        		audioCodecInfo.setCodecId(10);
        	        		audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
        	        		audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
        	        		audioCodecInfo.setAudioChannels(aacFrame.getChannels());
        	        		audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
        	        		audioCodecInfo.setCodecConfig(audioCodecConfig);
        	        		
        	        		if (waitingForAudioConfig)
        	        		{
        	        			waitingForAudioConfig = false;
        	        		}
        	        	}
                	}
                	
                	// For MP3 (id 2), audio info is built once from the 4-byte frame header after
                	// the FLV flag byte. Mode 3 (single channel) gives 1 channel and every other
                	// mode gives 2.
                	if (audioCodec == 2 && audioCodecInfo == null)
                	{
                		if (amfPacket.getSize() >= 5)
                		{
                			byte mp3Header[] = new byte[4];
                			MP3HeaderData mp3HeaderData = new MP3HeaderData();
                			System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, 4);
                			
                			int headerFlags = MP3BufferedDecoder.syncHeader((byte)0,mp3Header,mp3HeaderData);
                			if (headerFlags != 0)
                			{
                				MP3BufferedDecoder.decodeHeader(headerFlags, 0, mp3HeaderData);
                				int channels = 2;

                				switch(mp3HeaderData.h_mode)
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
		        	        		
    	        	    		audioCodecInfo = new MediaCodecInfoAudio();
    	        	    		audioCodecInfo.setCodecId(2);
    	        	    		audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
    	        	    		audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
    	        	    		audioCodecInfo.setAudioChannels(channels);
    	        	    		audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
    	        	    		
    	        	    		if (waitingForAudioConfig)
    	        	    		{
    	        	    			String codecsStr = audioCodecInfo.toCodecsStr();
		                    		
		                    		// An object type other than 34 logs a warning. This happens
		                    		// only on the first MP3 header, while waitingForAudioConfig is
		                    		// set.
		                    		if (audioCodecInfo.getAudioObjectType() != 34)
		                    		{
			                    		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.indexOf("", 640 / 98)+buildStreamKey(stream)+JSON.indexOf("", 228 / 76)+codecsStr+Base64.lastIndexOf(11 * 25, ""));
		                    		}
    	        	    			
    	        	    			waitingForAudioConfig = false;
    	        	    		}
                			}
                		}
                	}
                }
                else if (curType != 18)
                {
                	isValidPacketType = false;
                }
				
                if (isValidPacketType)
                {
                	if (curType == 9)
                	{
                		// An older video timecode is counted and dropped, with only the first one
                		// logged. An equal timecode passes.
                		if (lastVideoTimecode >= 0 && (curTimecode < lastVideoTimecode))
                		{
                			if (videoOrderWarned)
                			{
    	                		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf(21 * 5, "")+buildStreamKey(stream)+JSON.indexOf("", -45 - -21)+curTimecode+""+lastVideoTimecode);
    	                		videoOrderWarned = false;
                			}

                			videoOutOfOrderCount++;
                		} 
                		else 
	                	{
                			lastVideoTimecode = curTimecode;

                			videoOutOfOrderCount = 0;
	        				if (isValidPacketType)
	        				{
		                		SanJosePacketHolder vph = new SanJosePacketHolder(amfPacket,9,videoCodec,isVideoCodecConfig,curTimecode);
		                		vph.setKey(isVideoKeyFrame);
		                		vph.setCodecInfo(videoCodecInfo);
		                		vph.setMetaDataPacket(metaDataPacket);
		                		
		                		handleHolder(stream,vph);
	        				}
	                	}
                	} 
                	else if (curType == 8)
                	{
                		if (lastAudioTimecode >= 0 && (curTimecode < lastAudioTimecode))
                		{
                			if (audioOrderWarned)
                			{
    	                		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.indexOf("", 27 - 33)+buildStreamKey(stream)+Base64.lastIndexOf(63 - 53, "")+curTimecode+""+lastAudioTimecode);
    	                		audioOrderWarned = false;
                			}

                			audioOutOfOrderCount++;
                		}
                		else 
	                	{
                			lastAudioTimecode = curTimecode;

                			audioOutOfOrderCount = 0;
                			
	        				// Default 90 kHz timecode from milliseconds; for example, 1000 ms
	        				// gives 90000.
	        				long audioTimecode = curTimecode*90;

	        				if (!isAudioCodecConfig)
		        			{
		        				if (audioCodec == 10 && aacFrame != null)
		        				{
		        					if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
		        					{
		        						audioSampleRate = aacFrame.getSampleRate();
		        						// A new or changed sample rate restarts the sample
		        						// position from the millisecond timecode. For example,
		        						// 1000 ms at 44100 Hz gives sample 44100.
		        						audioSampleTimecode = Math.round(curTimecode * audioSampleRate / 1000.0);
		        					}
		        					else
                					{
		        						// The expected sample position is the last one plus one
		        						// frame. For example, 44100 + 1024 = 45124 samples, which
		        						// is about 1023 ms at 44100 Hz. A packet stamped 1023 or
		        						// 1024 ms fits, giving a 90 kHz time of 45124 * 90000 /
		        						// 44100, about 92090.
		        						long thisAudioSampleTimecode = audioSampleTimecode + ((long)aacFrame.getSampleCount());
		        						long sampleTimecodeMS = Math.round((double)thisAudioSampleTimecode * 1000 / audioSampleRate);
		        						int sampleTimecodeDiff = (int)Math.abs(sampleTimecodeMS - curTimecode);
		        						if (debugAACTimecodes)
		        							System.out.println(JSON.indexOf("", 1141 / 174) + sampleTimecodeDiff + Base64.lastIndexOf(59 - 21, "") + sampleTimecodeMS + "" + curTimecode + "" + audioSampleRate);

		        						if (sampleTimecodeDiff <= 1)
		        						{
		        							audioTimecode = Math.round((double)(thisAudioSampleTimecode * 90000) / audioSampleRate);
		        							audioSampleTimecode = thisAudioSampleTimecode;
		        						}
		        						else
		        						{
		        							// Drift above 1 ms drops the sample chain and restarts
		        							// it from the packet's own timecode.
		        							audioSampleTimecode = Math.round(curTimecode * audioSampleRate / 1000.0);
		        							if (debugAACTimecodes)
		        								System.out.println(Base64.lastIndexOf(35 - -9, "")+audioSampleTimecode);
		        						}
                					}
		        				}
		        			}
		        			
	        				if (isValidPacketType)
	        				{
		                		SanJosePacketHolder aph = new SanJosePacketHolder(amfPacket,8,audioCodec,isAudioCodecConfig,curTimecode);
		                		aph.setCodecInfo(audioCodecInfo);
		                		aph.setMetaDataPacket(metaDataPacket);
		                		handleHolder(stream,aph);
	        				}     			
	                	}
                	}
            		else if (curType == 18)
                	{
                    	// Data packets not older than the last accepted data packet become
                    	// holders. Older ones are dropped silently, without being counted.
                    	if (lastDataTimecode < 0 || curTimecode >= lastDataTimecode)
                    	{
                    		lastDataTimecode = curTimecode;
	                		if (isValidPacketType)
	                		{
		        				SanJosePacketHolder dph = new SanJosePacketHolder(amfPacket,18,-1,false,curTimecode);
		                		dph.setMetaDataPacket(metaDataPacket);
		                		handleHolder(stream,dph);
	                		}
                    	}
                	}
                }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(50 - 24, ""), e);
		}

		// Counts reset on any in-order packet of their type, so this fires after 11 consecutive
		// stale audio or video packets. resetStream then forces a chunk break and waits for a new
		// key frame.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
      		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf(13 * 63, "")+buildStreamKey(stream)+JSON.indexOf("", 55 * 35)+audioOutOfOrderCount+""+videoOutOfOrderCount+Base64.lastIndexOf(17 * 41, ""));
      	    audioOutOfOrderCount = 0;
      	    videoOutOfOrderCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Sends a holder through handleHolderInternal and replays the queue when a flush is asked for.
	 * A holder that is both queued and flushed is replayed in the same call.
	 */
	public void handleHolder(IMediaStream stream, SanJosePacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(packetHolder,false,holderQueue.size());

			if (result.addToQueue)
				holderQueue.add(packetHolder);
			
			if (result.flushQueue)
			{
				// The queue is snapshotted and cleared, so holders queued during replay collect in
				// tempQueue rather than in the list being walked.
				List<SanJosePacketHolder> currentQueue = new ArrayList<SanJosePacketHolder>();
				currentQueue.addAll(holderQueue);
				holderQueue.clear();

				List<SanJosePacketHolder> tempQueue = new ArrayList<SanJosePacketHolder>();

				int queueLoopCount = 0;
				// Cap on replay rounds: 10 per holder, so 3 holders allow 30 rounds before the
				// loop gives up.
				int queueLoopLimit = currentQueue.size() * 10;
				
				while(currentQueue.size() > 0)
				{
					SanJosePacketHolder holder = currentQueue.remove(0);
					// Replays use a queue count of 0, so maxSaveHolderSize cannot force a break
					// during a replay.
					result = handleHolderInternal(holder,true,0);
					if (result.addToQueue)
						tempQueue.add(holder);
					
					if (result.flushQueue)
					{
						// A replayed holder caused another break, so holders still held are put
						// back at the front. They then go into the new chunk in their original
						// order.
						currentQueue.addAll(0, tempQueue);
						tempQueue.clear();
						
						if (currentQueue.size() > 0)
						{
							queueLoopCount++;
							if (queueLoopCount > queueLoopLimit)
							{
								// When the cap is exceeded, the held holders and the rest of
								// currentQueue are left out, and handler state is logged for
								// diagnosis.
								tempQueue.clear();
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.indexOf("", 260 / 72)+buildStreamKey(stream)+Base64.lastIndexOf(15 * 59, "")+holder.getType()+Base64.lastIndexOf(88 + 56, "")+holder.getCodec()+JSON.indexOf("", 464 / 111)+holder.getTimecode());
								String packetlog = "";
								
								packetlog += Base64.lastIndexOf(72 + 111, "")+lastAudioEnd;
								packetlog += Base64.lastIndexOf(51 * 3, "")+lastKeyTimecode;
								packetlog += Base64.lastIndexOf(63 * 15, "")+chunkStartTimecode;
								packetlog += JSON.indexOf("", 307 / 99)+chunkStartPts;
								packetlog += JSON.indexOf("", 128 / 37)+keyWindowStart;
								packetlog += Base64.lastIndexOf(112 + 36, "")+keyWindowEnd;
								packetlog += JSON.indexOf("", 126 - 62)+keyBreakPending;
								packetlog += Base64.lastIndexOf(35 - 47, "")+chunkAudioCodecInfo;
								packetlog += JSON.indexOf("", 77 + 115)+audioCodecInfoSent;
								packetlog += Base64.lastIndexOf(20 - -62, "")+chunkVideoCodecInfo;
								packetlog += Base64.lastIndexOf(59 * 19, "")+videoCodecInfoSent;
								packetlog += JSON.indexOf("", 99 + 34)+chunkKeyCount;
								packetlog += Base64.lastIndexOf(1083 / 210, "")+chunkAudioCount;
								packetlog += JSON.indexOf("", 96 - 70)+chunkAudioDuration;
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.lastIndexOf(-36 - -11, "")+buildStreamKey(stream)+Base64.lastIndexOf(45 - 15, "")+packetlog);
								break;
							}
						}
						else
							break;
					}
				}
				
				// Holders still waiting after the replay become the new queue.
				holderQueue.addAll(tempQueue);								
				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(820 / 214, ""), e);
		}
	}
	
	/**
	 * Decides for one holder whether to write it, queue it, and/or break the chunk. The break is
	 * only recorded here and applied when the next holder arrives. The forceQueue argument is not
	 * read.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder packetHolder, boolean forceQueue, int queueCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long curStartTimecode = packetHolder.getTimecode();
		long curEndTimecode = curStartTimecode+packetHolder.getDuration();

		boolean breakChunk = false;
		boolean isKey = false;

		int curType = packetHolder.getType();
		int curCodec = packetHolder.getCodec();
		
		long curTimecode = packetHolder.getTimecode();
		long keyFrameTimecodeOffset = 0;
		// Only video carries a composition offset. Adding it makes break checks use PTS, while
		// curStartTimecode stays at decode time.
		if (curType == 9 && packetHolder.getPacket() != null)
			keyFrameTimecodeOffset =  FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());

		if (chunkBreakOnPTS)
			curTimecode += keyFrameTimecodeOffset;
		
		// queue holders until both codecs are known or the wait limits are exceeded
		if (!codecWaitDone)
		{
			// During the codec wait every holder is queued and returned at once. The holder that
			// ends the wait is also queued, and the flush replays it with the others. For example,
			// starting at 0 with a 9000 ms wait, a holder at 9001 ends the wait.
			if (startTimecode == -1)
				startTimecode = curStartTimecode;
			
			long waitTime = curStartTimecode - startTimecode;
			boolean shortCircuitCodecWait = false;
			
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				shortCircuitCodecWait = true;
				result.flushQueue = true;
			}
			else if (queueCount > maxSaveHolderSize)
			{
				shortCircuitCodecWait = true;
				result.flushQueue = true;
			}
			else if (waitTime > waitForCodecTime)
			{
				shortCircuitCodecWait = true;
				result.flushQueue = true;
			}
			
			result.addToQueue = true;
			
			if (shortCircuitCodecWait)
			{
				codecWaitDone = true;
				result.addToQueue = true;
				result.flushQueue = true;
			}
			
			if (result.addToQueue)
				return result;
		}
		
		// Applies the break flagged by the previous holder. The old chunk ends at this holder's
		// start timecode, and the per-chunk state is reset so this holder opens the next chunk.
		if (endChunkPending || chunkBreakPending)
		{

			if (endChunkPending)
				endChunk(curStartTimecode);
			
			lastAudioEnd = -1;
			lastKeyTimecode = -1;
			
			chunkStartTimecode = -1;
			chunkStartPts = -1;

			keyWindowStart = -1;
			keyWindowEnd = -1;
			
			keyBreakPending = false;
			
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			
			metaDataSent = false;
			
			chunkKeyCount = 0;
			chunkAudioCount = 0;
			chunkAudioDuration = 0;
			
			chunkBreakPending = false;
			endChunkPending = false;
		}

		// The first holder after a reset fixes the chunk's start in decode time and in PTS.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = curStartTimecode;
			chunkStartPts = curTimecode;
		}
		
		// With audio and video known, key-frame breaks are deferred. The key frame is queued and
		// audio keeps filling the old chunk until its end reaches the key frame's timecode, and
		// then the chunk breaks.
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			isKey = false;
			if (curType == 9)
			{
				// Any video packet resets the audio count, so the audio-duration break below needs
				// 100 audio packets in a row.
				chunkAudioCount = 0;

				if (keyBreakPending)
				{
					// While a break is pending, all video is queued. A second key frame triggers
					// the break at once.
					isKey = packetHolder.isKey();
					result.addToQueue = true;
				}
				else if (packetHolder.isKey())
				{
					boolean keyBreak = false;
					MediaCodecInfoVideo newCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (newCodecInfo != null)
					{
						// A changed video config on a key frame forces a break. Only the first
						// config of a chunk is stored as the chunk's config.
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(newCodecInfo))
							keyBreak = true;

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = newCodecInfo;
					}
					
					if (forceChunkBreak)
					{
						keyBreak = true;
						forceChunkBreak = false;
					}
					
					chunkKeyCount++;

					if (keyWindowStart < 0)
					{
						keyWindowStart = curTimecode;
						// Rounds up to the next multiple of the target. For example, a PTS of
						// 23500 with a target of 10000 gives 30000.
						keyWindowEnd = ((curTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					// A key frame breaks the chunk when: a break is forced, there are too many key
					// frames, its PTS falls before the chunk start, or it reaches the window end.
					if (keyBreak || (chunkKeyCount > maxChunkKeyCount) || (curTimecode < chunkStartPts) || (curTimecode >= keyWindowEnd))
					{
						lastKeyTimecode = curStartTimecode;
						keyBreakPending = true;
						result.addToQueue = true;
					}
				} 
			}
			else if (curType == 8)
			{
				chunkAudioCount++;
				long audioDuration = 0;
				if (lastAudioEnd >= 0)
					audioDuration = curEndTimecode - lastAudioEnd;

				// A negative gap, such as after a timecode jump, is counted as 47 ms. The first
				// audio packet of a chunk adds 0.
				if (audioDuration < 0)
					audioDuration = 47;
				
				chunkAudioDuration += audioDuration;

				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				
				lastAudioEnd = curEndTimecode;
			}
						
			// The break also fires on a long audio-only stretch. An audio packet that triggers a
			// break is queued, so it goes into the new chunk.
			if ((chunkAudioCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (keyBreakPending && ((queueCount > maxSaveHolderSize) || (isKey) || (this.lastAudioEnd >= lastKeyTimecode))))
			{
				breakChunk = true;
				if (curType == 8)
					result.addToQueue = true;
			}
		}
		else if (videoCodecId != -1)
		{
            // Video only: a key frame that qualifies breaks the chunk at once and is queued, so it
            // becomes the first packet of the new chunk.
            if (packetHolder.isKey())
            {
				boolean keyBreak = false;
				MediaCodecInfoVideo newCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (newCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(newCodecInfo))
						keyBreak = true;

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = newCodecInfo;
				}
				
				if (forceChunkBreak)
				{
					keyBreak = true;
					forceChunkBreak = false;
				}
				
				chunkKeyCount++;

				if (keyWindowStart < 0)
				{
					keyWindowStart = curTimecode;
					keyWindowEnd = ((curTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}
				
				if (keyBreak || (chunkKeyCount > maxChunkKeyCount) || (curTimecode < chunkStartPts) || (curTimecode >= keyWindowEnd))
				{
					lastKeyTimecode = curStartTimecode;
					keyBreakPending = true;
					
					breakChunk = true;
					result.addToQueue = true;
				}
            }
		}			
		else
		{
			// No codec known: breaks are timing-based only, and the triggering holder is still
			// written to the old chunk. For example, with a chunk starting at 0 and a target of
			// 10000, a holder ending at 10000 is written and then breaks the chunk.
			boolean breakChunkOnTimecode = false;
			if (forceChunkBreak)
			{
				breakChunkOnTimecode = true;
				forceChunkBreak = false;
			}
			else if (queueCount > maxSaveHolderSize)
			{
				breakChunkOnTimecode = true;
			}
			else if (curEndTimecode < chunkStartTimecode)
			{
				breakChunkOnTimecode = true;
			}
			else if (curEndTimecode - chunkStartTimecode >= chunkDurationTarget)
			{
				breakChunkOnTimecode = true;
			}
			
			breakChunk = breakChunkOnTimecode;
		}
		
		// Write path: the chunk is opened lazily at its recorded start. Then metadata and codec
		// info are sent once per chunk, before the holder.
		if (!result.addToQueue)
		{
			if (!chunkStarted)
			{
				beginChunk(chunkStartTimecode);
				chunkStarted = true;
			}		
			
			
			if (!metaDataSent)
			{
				AMFPacket metaDataPacket = packetHolder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder mdHolder = new SanJosePacketHolder(metaDataPacket,18,-1,false,packetHolder.getTimecode());
					chunkWriter.setMetaData(mdHolder);
					metaDataSent = true;
				}
			}
			
			if (packetHolder.getType() == 8)
			{
				if (this.chunkAudioCodecInfo == null)
				{
					chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				}
			}
			
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean isAddHolder = true;
			// The writer chooses per type whether holders are stored. Metadata and codec info are
			// sent even when a type is filtered out.
			switch(packetHolder.getType())
			{
				case 9:
					isAddHolder = chunkWriter.isPacketizeVideo();
					break;
				case 8:
					isAddHolder = chunkWriter.isPacketizeAudio();
					break;
				case 18:
					isAddHolder = chunkWriter.isPacketizeData();
					break;
			}
			
			if (isAddHolder)
				writeHolder(packetHolder);
			
		}
		
		// If no chunk is open, only the state reset is flagged. endChunk is called only for a
		// chunk that beginChunk opened.
		if (breakChunk)
		{
			if (chunkStarted)
			{
				endChunkPending = true;
				chunkStarted = false;
			}

			chunkBreakPending = true;
			result.flushQueue = true;

		}
		
		return result;
	}
	
	private final void beginChunk(long timecode)
	{
		// Every chunk is started with the same chunkId value and the current codec ids.
		chunkWriter.startChunk(chunkId,videoCodecId, audioCodecId, timecode);
		
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}	
	
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	private final void writeHolder(SanJosePacketHolder packetHolder)
	{	
		int type = packetHolder.getType();

		if (chunkWriter != null)
		{
			long curTimecode = packetHolder.getTimecode();
			// Before the first H.264 video packet of a chunk, a sequence header is built from the
			// stored AVCC. This lets each chunk be decoded on its own.
			if (type == 9 && videoPacketsInChunk == 0 && packetHolder.getCodec() == 7)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (mediaCodecInfoVideo != null)
				{
					byte configBytes[] = mediaCodecInfoVideo.getCodecConfig();
					if (configBytes != null)
					{
						byte videoHeader[] = new byte[configBytes.length+5];
						
						// 0x17 marks an AVC key frame, and the second byte 0 marks a sequence
						// header. The three composition-time bytes stay zero.
						videoHeader[0] = 0x17;
						videoHeader[1] = 0;
						System.arraycopy(configBytes, 0, videoHeader, 5, configBytes.length);
						
						AMFPacket amfPacket = new AMFPacket(9,0,videoHeader.length);
						amfPacket.setAbsTimecode(curTimecode);
						amfPacket.addData(videoHeader, 0, videoHeader.length);
						
						SanJosePacketHolder videoConfigHolder = new SanJosePacketHolder(amfPacket,9,7,false,curTimecode);
						chunkWriter.addToChunk(videoConfigHolder);
					}
				}
			}
			
			if (type == 8 && audioPacketsInChunk == 0 && packetHolder.getCodec() == 10)
			{
				MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				if (mediaCodecInfoAudio != null)
				{
					// 0xAF = Audio | AAC, 0x00 = sequence header
					byte configBytes[] = mediaCodecInfoAudio.getCodecConfig();
					if (configBytes != null)
					{
						byte audioHeader[] = new byte[configBytes.length+2];
						
						audioHeader[0] = (byte)0x00AF;
						audioHeader[1] = (byte)0x00;
						System.arraycopy(configBytes, 0, audioHeader, 2, configBytes.length);
						
						AMFPacket amfPacket = new AMFPacket(8,0,audioHeader.length);
						amfPacket.setAbsTimecode(curTimecode);						
						amfPacket.addData(audioHeader, 0, audioHeader.length);
						
						SanJosePacketHolder audioConfigHolder = new SanJosePacketHolder(amfPacket,8,10,false,curTimecode);
						chunkWriter.addToChunk(audioConfigHolder);
					}
				}
				
			}
			
			
			chunkWriter.addToChunk(packetHolder);
		}
		
		
		// Counts go up even when no writer is set. Any type other than 8 or 9 counts as data.
		if (type == 9)
			videoPacketsInChunk++;
		else if (type == 8)
			audioPacketsInChunk++;
		else
			dataPacketsInChunk++;
	}	

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Compared against the gap between holder timecodes, in milliseconds.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDuration)
	{
		this.chunkDurationTarget = chunkDuration;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	/**
	 * Only stored and returned here; no chunking decision reads it.
	 */
	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	/**
	 * Read on every handlePacket call, so changing it takes effect on the next packet.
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
	 * Read on each holder, so changing it mid-stream changes the timecode used by later break
	 * checks.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	
}
