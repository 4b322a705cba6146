/*
 * Writes a stream's buffered audio, video and data packets into an FLV file, one batch per
 * writePackets call. On a batch flagged newFile it decides whether to append to, version or
 * replace the existing file, seeds the running timecodes in currentTCs, and, for a fresh file,
 * writes the header plus a leading metadata tag. With waitForVideoKeyFrame set it interleaves the
 * packets itself, drops frames until the first video key frame and rebases timecodes; otherwise it
 * hands the lists to FLVUtils.writePackets. On the batch flagged complete it patches the header
 * flags and duration and notifies the application instance once per file.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter{

	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes that FLVUtils advances as packets are written; in normal mode the
	 * largest of them becomes the duration.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	protected Map<String,Object> extraMetadata = new HashMap<String,Object>();
	
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	/**
	 * State for key-frame mode that carries across writePackets calls, so later batches continue
	 * the same waiting and rebasing.
	 */
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	protected long waitForKeyDuration = 0;
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;

	/**
	 * Codec configuration packets held while frames are being dropped, written just before the
	 * first frame of that type that is kept.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	
	protected boolean notifyWriteComplete = true;
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Header flags read from an existing file when appending; at completion they are ORed with the
	 * flags seen in this session.
	 */
	protected byte audioVideoFlags = 0x00;

	@Override
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {
		this.mediaWriterItem = mediaWriterItem;
	}

	@Override
	public void setParent(IMediaStream mediaStream) {
		parent = mediaStream;
		
	}
	
	/**
	 * Timecode of the first packet written in key-frame mode, subtracted from every later packet
	 * so output starts at waitForKeyStartTC.
	 */
	private long firstFrameTC = 0;
	
	@SuppressWarnings("unchecked")
	@Override
	public void writePackets(List audioBuffers, List videoBuffers, List metadataBuffers, List audioTimecodes, List videoTimecodes, List metadataTimecodes, List extraTimecodes, boolean newFile, boolean complete) {

		File f = parent.getStreamFileForWrite();
		boolean appendVal = parent.isAppend();
		String encoderOnClipData = null;
		int videoWidth = -1;
		int videoHeight = -1;
		
		if(newFile)
		{
			long appendTC = 0;
			if(f.exists())
			{
				if(appendVal)
				{
					// Appending continues from the file's last timecode: if it ends at 5000 ms,
					// all three counters start at 5000.
					appendTC = (long)FLVUtils.getLastTC(f);
					audioVideoFlags = FLVUtils.getHeaderFlags(f);
				}
				else if(versionFile)
				{
					FileUtils.versionFile(f);
				}
				else
					try{f.delete();}catch(Exception e){}
			}
			else
				appendVal = false;
			
			currentTCs[0] = appendTC;
			currentTCs[1] = appendTC;
			currentTCs[2] = appendTC;
				
			waitForKeyStartTC = appendTC;
			// Reset on each new file so the write-complete notification fires once per file.
			notifyWriteComplete = true;
		}
		else
			appendVal = true;

		if(newFile)
		{
			if(waitForVideoKeyFrame)
			{
				// Audio is held back only when this first batch carries more than two video
				// buffers; otherwise audio is written from the start.
				audioWaitForVideoKeyFrame = videoBuffers.size()>2;
				waitForKeyFrameMode = true;
			}
		}
		
		try
		{
			// These checks only log a warning; the stream is still opened, and any failure is
			// caught and logged below.
			if(f.getParentFile() == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.indexOf("", 43 * 61)+f.getPath());
			}
			else
			{
				if(!f.getParentFile().exists())
					WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.lastIndexOf(-41 - 39, "")+f.getParentFile().getPath());
				else if(f.exists() && !f.canWrite())
					WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.lastIndexOf(116 + 22, "")+f.getPath());
			}
			
			// Every batch after the first opens in append mode, so batches extend the same file.
			FileOutputStream fos = new FileOutputStream(f, appendVal);
			if(newFile)
			{
				if(!appendVal)
				{
					boolean hasOnClipData = false;
					if(metadataBuffers.size()>0)
					{
						try
						{
							ByteBuffer bb = (ByteBuffer)metadataBuffers.get(0);
							if(bb!=null)
							{
								// The first metadata buffer is parsed as an AMF list expected to
								// hold a name string then a mixed array; if the first string
								// matches one particular name it is removed and the next string is
								// checked instead.
								AMFDataList props = new AMFDataList(bb);
								if(props!=null && props.size()>=2)
								{
									String item = props.getString(0);
									if(item!=null)
									{
										if(item.equalsIgnoreCase(Base64.lastIndexOf(35 * 5, "")))
										{
											props.remove(0);
											item = props.getString(0);
										}
										
										if(item.equalsIgnoreCase(Base64.lastIndexOf(60 + 20, "")))
										{
											AMFDataMixedArray propMap = (AMFDataMixedArray)props.get(1);
											if(propMap!=null)
											{
												// Missing keys in the array are filled with defaults
												// before the tag is written.
												if(!propMap.containsKey(Base64.lastIndexOf(244 / 42, "")))
													propMap.put(Base64.lastIndexOf(25 * 27, ""), new AMFDataItem(0.0));
												if(!propMap.containsKey(Base64.lastIndexOf(55 * 27, "")))
												{
													Date dateNow = new Date();
													// The timestamp uses the system default time zone
													// with the US locale.
													String utcString = FastDateFormat.getInstance(JSON.indexOf("", 9 * 47), SystemUtils.defaultTimeZone, Locale.US).format(dateNow);
													propMap.put(Base64.lastIndexOf(30 + 32, ""), new AMFDataItem(utcString));

												}
												if(!propMap.containsKey(JSON.indexOf("", 34 - 8)) && videoWidth>=0) propMap.put(Base64.lastIndexOf(532 / 94, ""), new AMFDataItem(videoWidth));
												if(!propMap.containsKey(JSON.indexOf("", 8 + 62)) && videoHeight>=0) propMap.put(Base64.lastIndexOf(125 + 64, ""), new AMFDataItem(videoHeight));
												if(!propMap.containsKey(Base64.lastIndexOf(89 - 4, "")) && encoderOnClipData!=null) propMap.put(JSON.indexOf("", 64 + 38), new AMFDataItem(encoderOnClipData));
												
												// The application instance may add entries to
												// extraMetadata first; each value is then converted
												// with AMFUtils.convertParams and overwrites any key
												// of the same name.
												if(parent!=null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												
												if(extraMetadata!=null)
												{
													AMFData[] amfData = null;
													Object[] objarray = new Object[1];
													for(String key : extraMetadata.keySet())
													{
														Object extraMetadataItem = extraMetadata.get(key);
														objarray[0] = extraMetadataItem;
														amfData = AMFUtils.convertParams(objarray);
														if(amfData!=null)
															propMap.put(key, amfData[0]);
													}
												}

												// AMF0 data packet
												int packetType = 18;
												// The tag is written at timecode 0 right after the
												// short header, then removed from the lists together
												// with its timecodes so it is not written again.
												byte[] packetBytes = props.serialize();
										    	int packetSize = packetBytes.length;
										    	
								    			FLVUtils.writeShortHeader(fos);
								    			FLVUtils.writeChunk(fos, ByteBuffer.wrap(packetBytes), packetSize, 0, (byte)packetType);
												hasOnClipData = true;
												
												metadataBuffers.remove(0);
												metadataTimecodes.remove(0);
												if(extraTimecodes!=null)
													extraTimecodes.remove(0);
											}
										}
									}
								}
							}
						}
						catch(Exception e)
						{
							
						}
					}
					
					// When no usable metadata tag was found, a full header carrying extraMetadata
					// is written instead.
					if(!hasOnClipData)
					{
						FLVUtils.writeHeader(fos, 0, videoHeight, videoWidth, encoderOnClipData, extraMetadata);
					}
	
					boolean hasValidAudioBuffer = true;
					
					// A first audio buffer at timecode 0 with no bytes marks the stream as having
					// no audio; otherwise an empty audio tag is written at the current audio
					// timecode.
					if(audioBuffers.size()!=0)
					{
						ByteBuffer bb = (ByteBuffer)audioBuffers.get(0);
						long audioTC = (Long)audioTimecodes.get(0);
						
						if(audioTC == 0 && bb.limit() == 0)
							hasValidAudioBuffer = false;
					}
					
					if(hasValidAudioBuffer)
					{
						hasAudio = true;
						// empty audio chunk
						FLVUtils.writeChunk(fos, null, 0, currentTCs[0], (byte)8);
					}
				}
			}
			
			
			if(waitForKeyFrameMode)
			{
				// The lists are merged into one sequence of AMFPacket objects and then cleared,
				// since their contents are consumed here.
				List packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, metadataBuffers, audioTimecodes, videoTimecodes, metadataTimecodes, extraTimecodes, currentTCs);
				
				audioBuffers.clear();
				videoBuffers.clear();
				metadataBuffers.clear();
				audioTimecodes.clear();
				videoTimecodes.clear();
				metadataTimecodes.clear();
				if(extraTimecodes!=null)
					extraTimecodes.clear();
				
				Iterator i = packets.iterator();
				while(i.hasNext())
				{
					AMFPacket packet = (AMFPacket)i.next();
					long tcval = packet.getAbsTimecode();
					// Example: with firstFrameTC 1200 a packet at 1500 becomes 300, then
					// waitForKeyStartTC is added; negative results are clamped to 0.
					tcval = tcval-firstFrameTC;
					if(tcval<0)
						tcval = 0;
					
					int packetSize = packet.getSize();
					int packetType = packet.getType();
					
					int firstPacketByte = 0;
					if(packetSize>0)
						firstPacketByte = packet.getFirstByte();
					

					// audio packet
					if(packetType == 8)
					{
						// While audio waits for a video key frame, audio packets are dropped, but
						// an AAC sequence header (codec 10, second byte 0) is kept for later.
						if(audioWaitForVideoKeyFrame)
						{
							if(packetSize>1)
							{
								int codecID = FLVUtils.getAudioCodec(firstPacketByte);
								int packetAACType = packet.getSecondByte();
								// AAC sequence header
								if(codecID == 10 && packetAACType == 0)
									audioCodecConfig = packet;
							}
							continue;
						}
						
				    	// The first packet written of any type fixes firstFrameTC, so it lands
				    	// exactly at waitForKeyStartTC.
				    	if(!hitFirstRealFrame)
				    	{
				    		firstFrameTC = tcval;
				    		tcval = 0;
				    		hitFirstRealFrame = true;
				    	}
				    	
				    	if(audioCodecConfig!=null)
				    	{
				    		writePacket(fos, audioCodecConfig, tcval+waitForKeyStartTC);
				    		audioCodecConfig = null;
				    	}
				    	
				    	writePacket(fos, packet, tcval+waitForKeyStartTC);
			    		// The largest timecode written becomes the duration in key-frame mode.
			    		waitForKeyDuration = Math.max(tcval+waitForKeyStartTC, waitForKeyDuration);
			    		hasAudio = true;
					}
					// video packet
					else if(packetType == 9)
					{
						if(packetSize>=2)
						{
							int packetAVCType = packet.getSecondByte();
							// A two-byte video packet matching the codec-config pattern carries no
							// frame and is skipped.
							boolean isCodecConfig = (packetSize==2) && ((firstPacketByte & 0x50) == 0x50) && (packetAVCType==0 || packetAVCType==1);
							if(isCodecConfig)
								continue;
						}
				    		
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						// Until the first key frame, non-key frames are dropped and any codec
						// config among them is kept; the key frame also releases audio.
						if(waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame) 
							{
								if(packetSize>1)
								{
						    		FLVUtils.getVideoCodec(firstPacketByte);
									if(FLVUtils.isVideoCodecConfig(firstPacketByte, packet.getSecondByte()))
										videoCodecConfig = packet;
								}
								continue;
							}
							else
							{
								hitVideoKeyFrame = true;
								audioWaitForVideoKeyFrame = false;
							}
						}

				    	if(!hitFirstRealFrame)
				    	{
				    		firstFrameTC = tcval;
				    		tcval = 0;
				    		hitFirstRealFrame = true;
				    	}

				    	if(videoCodecConfig!=null)
				    	{
				    		writePacket(fos, videoCodecConfig, tcval+waitForKeyStartTC);
				    		videoCodecConfig = null;
				    	}
				    	
				    	writePacket(fos, packet, tcval+waitForKeyStartTC);
			    		waitForKeyDuration = Math.max(tcval+waitForKeyStartTC, waitForKeyDuration);
			    		hasVideo = true;
					}
					// AMF0 or AMF3 data packet
					else if(packetType == 18 || packetType == 15)
					{
				    	if(!hitFirstRealFrame)
				    	{
				    		firstFrameTC = tcval;
				    		tcval = 0;
				    		hitFirstRealFrame = true;
				    	}
				    	
						// Cue-point data gets its embedded timecode rewritten to the rebased value
						// when FLVUtils returns a new packet.
						AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, tcval+waitForKeyStartTC);
						if(newPacket!=null)
							packet = newPacket;
				    	
						writePacket(fos, packet, tcval+waitForKeyStartTC);
			    		waitForKeyDuration = Math.max(tcval+waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				// hasAudio stays true once set, while hasVideo reflects only the current batch.
				hasAudio = (hasAudio || (audioBuffers!=null && !audioBuffers.isEmpty()));
				hasVideo = (videoBuffers!=null && !videoBuffers.isEmpty());
				
				// Adapter that lets FLVUtils.writePackets rewrite cue-point timecodes in data
				// buffers.
				class MyTimecodeFixer implements IFLVWriterAdjustTimecode {
					@Override
					public ByteBuffer adjustDataTimecode(ByteBuffer inBuffer, int packetType, long timecode){
						return FLVUtils.updateOnCuePointTimecode(inBuffer, packetType, timecode);
					}
				}
				
				FLVUtils.writePackets(fos, audioBuffers, videoBuffers, metadataBuffers, audioTimecodes, videoTimecodes, metadataTimecodes, extraTimecodes, currentTCs, new MyTimecodeFixer());
				
			}
			
	    	
			fos.flush();
			fos.close();
		}
		catch(Exception ex)
		{
			// A write failure is only logged; the completion step below still runs.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.lastIndexOf(61 * 37, "")+f.getPath(),ex);
		}
		
		if(complete)
		{
			// FLV header flags: 4 marks audio and 1 marks video, so a file with both gets 5.
			byte audioVideoFlag = 0;
			if(hasAudio)
				audioVideoFlag |= 4;
			if(hasVideo)
				audioVideoFlag |= 1;
			
			FLVUtils.writeHeaderFlags(f, (byte) (audioVideoFlags|audioVideoFlag));
			if(waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
			 	duration = Math.max(Math.max(currentTCs[0],currentTCs[1]),currentTCs[2]);
			// Duration is kept in milliseconds and stored in seconds, so 65000 becomes 65.0.
			FLVUtils.writeDuration(f, ((double)duration)/1000.0);
			
			if(parent!=null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, f);
				notifyWriteComplete = false;
			}
		}
		
	}
	
	/**
	 * Writes one packet as an FLV tag of its own type, sized by its buffer's limit, at the given
	 * timecode.
	 */
	private final void writePacket(OutputStream fos, AMFPacket packet, long tcval)
	{
    	ByteBuffer bb = packet.getDataBuffer();

		FLVUtils.writeChunk(fos, bb, bb.limit(), tcval, (byte)packet.getType());
	}

	@Override
	public Map getExtraMetadata() {
		return extraMetadata;
	}

	@Override
	public void setExtraMetadata(Map extraMetadata) {
		// Replaces the map; putMetaData then writes into whichever map is current.
		this.extraMetadata = extraMetadata;
	}
	
	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	@Override
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Read only on a newFile batch, so a change applies from the next new file.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	@Override
	public long getDuration() {
		return duration;
	}

}
