/*
 * Keeps the per-destination side of a transcoder session: the Publisher that publishes one output
 * stream, the latest encoder codec info, and the metadata list rebuilt for that output. The
 * constructor splits the configured stream name into a name and an extension. init then expands
 * the name with the source stream name, creates and publishes a new Publisher, and swaps it in for
 * any earlier one. Codec-info updates and incoming metadata packets all go through
 * updateWaitingOnMetadata, which rebuilds an AMF list and parks it as pending.
 * sendOnMetadataUpdate later serializes that list and hands it to the session's data encoder
 * worker. All mutable fields are guarded by one shared lock object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String destinationName = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Single monitor for every field below; getLock exposes it so a caller can hold it across
	 * several calls to this class.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw payload of the most recent incoming metadata packet, parsed again on every rebuild.
	 */
	private byte[] metadataData = null;
	/**
	 * Serialized form of the last list sent, taken before any item is prepended, so it is directly
	 * comparable with a fresh rebuild.
	 */
	private byte[] lastMetadataBytes = null;
	/**
	 * Rebuilt list waiting to be sent; null when nothing is pending.
	 */
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode stored with the pending list; -1 until the first list is parked.
	 */
	private long absTimecode = -1;
	/**
	 * True when the pending list came from a non-first metadata packet; it decides whether
	 * sendOnMetadataUpdate prepends an item.
	 */
	private boolean metadataUpdate = false;
	/**
	 * Both codec-config flags start true and are set back to true by reset and close.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	/**
	 * Both log flags are meant to be read once each through getAndClear, which turns them off.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();
		
		// The separator comes from Base64.lastIndexOf; decodeStreamExtension is expected to return
		// at least two parts, the name first and the extension second.
		String streamDiv = Base64.lastIndexOf(47 * 11, "");
		String[] parts = ModuleUtils.decodeStreamExtension(destination.getStreamName(), streamDiv);
		
		dstStreamName = parts[0];
		dstStreamExt = parts[1];
	}
	
	public Object getLock()
	{
		return this.lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}
	
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			// The source name is recorded and substituted into the destination name under the
			// lock; the expanded name replaces dstStreamName, so a later init works on the
			// already-expanded value.
			srcStreamName = stream.getName();
			
			Map<String, String> envMap = new HashMap<String, String>();
			String propName = JSON.indexOf("", 17 + 93);
			envMap.put(propName, srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, envMap);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		String logStr = Base64.lastIndexOf(35 * 47, "")+appInstance.getContextStr()+""+stream.getName()+JSON.indexOf("", 658 / 121)+dstStreamName;
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(logStr);
		
		// The publisher is created and published outside the lock so slow stream setup does not
		// block other users of this object; only the swap below is locked.
		Publisher newPublisher = null;
		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());
			newPublisher.createStream();
				
			IMediaStream transcStream = newPublisher.getStream();
			transcStream.setTranscodeResult(true);
			
			// The sinfo entry under the empty key is cast to BigInteger, and its two's-complement
			// bytes are hex-encoded into the hashed string.
			BigInteger tmpbi = (BigInteger) MediaStreamBase.sinfo.get("");
			byte[] bi = tmpbi.toByteArray();
			
			String tmps = dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(bi)+Base64.lastIndexOf(119 - 45, "");
			byte[] tmpb = tmps.getBytes();
			// Rolling hash over the string's default-charset bytes, with int overflow wrapping.
			// Because + binds tighter than ^, each byte is XORed into the whole sum. For a hash of
			// 1 and a byte of 3 the sum is 1+2+16+128+256+16777216 = 16777619, and XOR 3 gives
			// 16777616. Bytes of 0x80 and above are sign-extended and so flip the high bits.
			int hash = Integer.MAX_VALUE;
			for (int i = 0; i < tmpb.length; i++)
		    {
				hash = hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24) ^ tmpb[i];
		    }
			// Clearing the sign bit keeps the value passed to setTss non-negative.
			hash = hash & 0x7FFFFFFF;
			((MediaStream)transcStream).setTss(hash);
			
			newPublisher.publish(dstStreamName);
			appInstance.getStreams().addLicense(transcStream, 2);
		}
		catch (Exception e)
		{
			String logStrErr = Base64.lastIndexOf(-58 - -53, "")+appInstance.getContextStr()+""+stream.getName()+Base64.lastIndexOf(-34 - 1, "")+dstStreamName+JSON.indexOf("", 67 + 104);
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(logStrErr, e);
		}
		
		synchronized (lock)
		{
			// The old publisher is unpublished and closed before it is replaced. A failure there
			// is only logged, and the replacement still happens.
			if (newPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(13 * 5, "")+dstStreamName + JSON.indexOf("", 727 / 201), e);
					}
				}

				publisher = newPublisher;
			}
		}		
		
	}
	
	public void reset()
	{
		// Setting both flags back to true makes the codec config be sent again. The publisher
		// stays in place, and only its stream's timecodes are reset, when the stream supports
		// IMediaStreamTimecodeControl.
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			if (publisher != null)
			{
				// Reset the timecodes of the published stream
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null && stream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)stream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(44 - 24, "")+dstStreamName+JSON.indexOf("", 743 / 145), e);
				}
			}
		}
	}

	public void close()
	{
		// Unlike shutdown, the publisher is neither unpublished nor dropped. Its stream is closed
		// and then flagged open again with setOpen(true).
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(29 * 33, "")+dstStreamName +Base64.lastIndexOf(49 * 5, ""), e);
				}
			}
		}
	}
	
	public void shutdown()
	{
		// The publisher field is nulled even if unpublish or close throws, so getPublisher returns
		// null until init runs again.
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 18 - 1)+dstStreamName + Base64.lastIndexOf(20 - 10, ""), e);
				}
			}

			publisher = null;		
		}
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return destinationName;
		}	
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.destinationName = name;
		}	
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return destination;
		}	
	}	
	
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}	
	
	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}	
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}	
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}	

	/**
	 * The codec info is stored, and the lock is released before the rebuild takes it again. The
	 * rebuild passes false, so a new list is parked only if its bytes differ from the last sent.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized (lock)
		{			
			this.audioCodecInfo = audioCodecInfo;
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	public void updateOnMetadata(AMFPacket packet, long absTimecode, boolean isFirst)
	{
		// This local shadows the field. A non-first packet gives true, which forces the rebuilt
		// list to be parked and later sent without the prepended item.
		boolean metadataUpdate = false;
		synchronized (lock)
		{
			metadataData = packet.getData();
			metadataUpdate = !isFirst;
		}	
		
		updateWaitingOnMetadata(absTimecode, metadataUpdate);
	}

	
	@SuppressWarnings("unchecked")
	public void updateWaitingOnMetadata(long absTimecode, boolean metadataUpdate)
	{	
		synchronized (lock)
		{
			AMFDataList dataList = null;
			IAMFDataObj dataObj = null;
			AMFDataObj amfObj = null;
			AMFDataArray dataArray = null;
			if (metadataData != null)
			{
				try
				{
					byte dataBytes[] = metadataData;
					if (dataBytes.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped. For example, bytes [0, 2, ...] are
						// parsed from index 1.
						if (dataBytes[0] == 0)
							offset++;					
						
						AMFDataList tmpDataList = new AMFDataList(dataBytes, offset, dataBytes.length-offset);
						// type 2: string
						if (tmpDataList.size() > 1 && tmpDataList.get(0).getType() == 2)
						{
							String cmd = tmpDataList.getString(0);
							int cmdiOffs = 0;
							if (cmd.equals(Base64.lastIndexOf(3 * 51, "")))
								cmdiOffs++;
							if (tmpDataList.size() > (1+cmdiOffs) && tmpDataList.get(cmdiOffs).getType() == 2)
							{
								cmd = tmpDataList.getString(cmdiOffs);
								String onMetaDataStr = Base64.lastIndexOf(11 * 5, "");
								if (cmd.equalsIgnoreCase(onMetaDataStr))
								{
									dataList = tmpDataList;
									// The element at index 1 is cast to IAMFDataObj and becomes
									// the property object that gets edited.
									if (dataList.size() > 1)
										dataObj = (IAMFDataObj)dataList.get(1);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.indexOf("", 19 - -33)+destinationName + JSON.indexOf("", 1145 / 164), e);
				}
			}

			if (dataObj == null)
				dataObj = new AMFDataMixedArray();
			
			// The fallback list holds two items: a looked-up string item first, then the property
			// object.
			if (dataList == null)
			{
				dataList = new AMFDataList();
				dataList.add(new AMFDataItem(Base64.lastIndexOf(51 * 21, "")));
				dataList.add((AMFData)dataObj);
			}		
			
			if (dataObj != null)
			{
				try
				{
					// A nested property is read. A mixed array is copied element by element into a
					// new AMFDataArray stored under another key; an existing AMFDataArray is used
					// as is.
					AMFData tmpData = dataObj.get(JSON.indexOf("", 144 / 31));
					if (tmpData instanceof AMFDataMixedArray)
					{
						dataArray = new AMFDataArray();
						dataObj.put(Base64.lastIndexOf(53 * 37, ""), dataArray);
						
						AMFDataMixedArray tmpArrayObj = (AMFDataMixedArray)tmpData;
						
						int arraySize = tmpArrayObj.size();
						for(int i=0; i<arraySize; i++)
						{
							AMFData propObj = tmpArrayObj.get(i);
							dataArray.add(propObj);
						}
					}
					else if (tmpData instanceof AMFDataArray)
						dataArray = (AMFDataArray)tmpData;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(45 * 3, "")+destinationName + "", e);
				}
			}
			
			// From here on dataArray is never null, because every earlier path either assigned it
			// or left it null for this branch to fill.
			if (dataArray == null)
			{
				dataArray = new AMFDataArray();
				dataObj.put(JSON.indexOf("", 1084 / 230), dataArray);
			}			
			
			// For an encoded video output, eleven video keys are removed, and the last dataArray
			// entry whose name matches is dropped, scanning from the end. A fresh entry is then
			// built from the encoder codec info, so repeated rebuilds do not pile up stale values.
			if (!destination.isVideoPassThru())
			{
				// reset
				dataObj.remove(Base64.lastIndexOf(28 - 6, ""));
				dataObj.remove(JSON.indexOf("", 589 / 172));
				dataObj.remove(Base64.lastIndexOf(-21 - 36, ""));
				dataObj.remove(JSON.indexOf("", 936 / 180));
				dataObj.remove(Base64.lastIndexOf(2 + 122, ""));
				dataObj.remove(JSON.indexOf("", 67 - 5));
				dataObj.remove(Base64.lastIndexOf(1681 / 241, ""));
				dataObj.remove(Base64.lastIndexOf(47 - 55, ""));
				dataObj.remove(Base64.lastIndexOf(-38 - 17, ""));
				dataObj.remove(JSON.indexOf("", 45 * 27));
				dataObj.remove(Base64.lastIndexOf(-5 - 4, ""));
				
				if (dataArray != null)
				{
					for(int a=dataArray.size()-1; a>=0; a--)
					{
						// Every dataArray element is assumed to be an AMFDataObj.
						AMFDataObj amfObjT = (AMFDataObj)dataArray.get(a);
						String name = amfObjT.getString(JSON.indexOf("", 125 - 101));
						if (name != null && name.equalsIgnoreCase(JSON.indexOf("", 1209 / 189)))
						{
							dataArray.remove(a);
							break;
						}
					}
				}
				
				if (videoCodecInfo != null)
				{
					int frameW = videoCodecInfo.getVideoWidth();
					int frameH = videoCodecInfo.getVideoHeight();
					// Crop size starts equal to the coded size; display size is read separately.
					int frameCropW = videoCodecInfo.getVideoWidth();
					int frameCropH = videoCodecInfo.getVideoHeight();
					int displayW = videoCodecInfo.getDisplayWidth();
					int displayH = videoCodecInfo.getDisplayHeight();
					
					double videoFrameRate = 0.0;
					
					amfObj = new AMFDataObj();
					amfObj.put(Base64.lastIndexOf(11 * 59, ""), "");

					byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();
					if (videoCodecConfig != null)
					{
						// Only codec ids 7 and 12 have their config parsed; any other id still
						// gets its codec string written below.
						switch(videoCodecInfo.getCodecId())
						{
							case 7: // H.264
								try
								{
									// The AVCC parts supply the profile-level-id and parameter-set
									// strings stored on the entry.
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(videoCodecConfig,  0, videoCodecConfig.length);
									if (parts != null)
									{
										String profileStr = parts.getProfileLevelIdStr();
										String ppsStr = parts.getSpropParameterSetsStr();
										amfObj.put(Base64.lastIndexOf(601 / 124, ""), profileStr);
										amfObj.put(Base64.lastIndexOf(92 + 30, ""), ppsStr);
									}

									H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(videoCodecConfig);
									if (configInfo != null)
									{
										amfObj.put(Base64.lastIndexOf(107 - 80, ""), configInfo.toString());
										
										AMFDataArray amfDataInnerArray = new AMFDataArray();
										AMFDataObj configInfoObj = new AMFDataObj();
										configInfoObj.put(JSON.indexOf("", 17 * 51), "");
										amfDataInnerArray.add(configInfoObj);
										amfObj.put(JSON.indexOf("", 69 + 29), amfDataInnerArray);
										
										int videoProfile = configInfo.getProfile();
										// Profile and level are written only when positive.
										if (videoProfile > 0)
											dataObj.put(Base64.lastIndexOf(116 - 10, ""), new AMFDataItem(videoProfile));
										
										int videoLevel = configInfo.getLevel();
										if (videoLevel > 0)
											dataObj.put(JSON.indexOf("", 387 / 113), new AMFDataItem(videoLevel));
										
										// The config values are used only when both width and
										// height are 0 or less. Frame and display then take the
										// display size, and crop takes the coded size. For
										// example, 0x0 codec info with a 1280x720 config sets all
										// six from the config.
										if (frameW <= 0 && frameH <= 0)
										{
											frameW = configInfo.displayWidth;
											frameH = configInfo.displayHeight;
											frameCropW = configInfo.width;
											frameCropH = configInfo.height;
											displayW = configInfo.displayWidth;
											displayH = configInfo.displayHeight;
										}
										videoFrameRate = configInfo.frameRate;
									}										
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(10 + 84, "")+destinationName + Base64.lastIndexOf(17 * 9, ""), e);
								}
								break;
							case 12: // H.265
								try
								{
									// The return value of breakApartHVCC is not used; only
									// decodeHVCC feeds the metadata.
									H265Utils.breakApartHVCC(videoCodecConfig, 0, videoCodecConfig.length);

									H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(videoCodecConfig);
									if (configInfo != null)
									{
										amfObj.put(JSON.indexOf("", 118 + 52), configInfo.toString());
										
										AMFDataArray amfDataInnerArray = new AMFDataArray();
										AMFDataObj configInfoObj = new AMFDataObj();
										configInfoObj.put(Base64.lastIndexOf(470 / 97, ""), "");
										amfDataInnerArray.add(configInfoObj);
										amfObj.put(JSON.indexOf("", 890 / 159), amfDataInnerArray);
										
										if (frameW <= 0 && frameH <= 0)
										{
											frameW = configInfo.getDisplayWidth();
											frameH = configInfo.getDisplayHeight();
											frameCropW = configInfo.getFrameWidth();
											frameCropH = configInfo.getFrameHeight();
											displayW = configInfo.getDisplayWidth();
											displayH = configInfo.getDisplayHeight();
										}
										videoFrameRate = configInfo.getFrameRate();
										
									}										
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.indexOf("", 33 * 13)+destinationName + Base64.lastIndexOf(41 * 33, ""), e);
								}
								break;
						}
					}

					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId());
					dataObj.put(JSON.indexOf("", 124 - 112), videoCodecStr);
					
					// All six size keys are written only when both width and height are positive.
					if (frameW > 0 && frameH > 0)
					{
						dataObj.put(Base64.lastIndexOf(19 * 25, ""), new AMFDataItem(frameW));
						dataObj.put(JSON.indexOf("", 18 - -62), new AMFDataItem(frameH));
						dataObj.put(Base64.lastIndexOf(782 / 112, ""), new AMFDataItem(frameCropW));
						dataObj.put(JSON.indexOf("", 881 / 145), new AMFDataItem(frameCropH));
						dataObj.put(JSON.indexOf("", -40 - 59), new AMFDataItem(displayW));
						dataObj.put(Base64.lastIndexOf(4 - -64, ""), new AMFDataItem(displayH));
					}
					if (videoFrameRate > 0.0)
						dataObj.put(JSON.indexOf("", 47 - -23), new AMFDataItem(videoFrameRate));
						
					TranscoderStreamDestinationVideo outputVideo = destination.getVideo();
					if (outputVideo != null)
					{
						int videoKbps = outputVideo.getBitrate();
						// The check is on the raw value and the division is integer. For example,
						// 1500 writes 1, and 1000 writes 0, which is still stored.
						if (videoKbps > 0)
							dataObj.put(JSON.indexOf("", 60 - 43), new AMFDataItem(videoKbps / 1024));
					}					
						
					// The rebuilt video entry is appended after the old one was removed above.
					dataArray.add(amfObj);
				}
			}			
			
			
			// Same pattern for audio: four keys are removed, the last matching entry is dropped,
			// and a new entry is built when audio codec info is present.
			if (!destination.isAudioPassThru())
			{
				// reset
				dataObj.remove(JSON.indexOf("", 55 * 53));
				dataObj.remove(JSON.indexOf("", 11 + 112));
				dataObj.remove(JSON.indexOf("", 104 + 122));
				dataObj.remove(JSON.indexOf("", 57 + 22));

				if (dataArray != null)
				{
					for(int a=dataArray.size()-1; a>=0; a--)
					{
						AMFDataObj amfObjT = (AMFDataObj)dataArray.get(a);
						String name = amfObjT.getString(JSON.indexOf("", 539 / 98));
						if (name != null && name.equalsIgnoreCase(JSON.indexOf("", 84 - 66)))
						{
							dataArray.remove(a);
							break;
						}
					}
				}
				
				if (this.audioCodecInfo != null)
				{
					amfObj = new AMFDataObj();
					amfObj.put(Base64.lastIndexOf(-46 - -35, ""), "");

					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					// The entry keeps the sample rate from the codec info even when the AAC decode
					// below overrides the values written to the property object.
					amfObj.put(Base64.lastIndexOf(53 * 5, ""), new AMFDataItem(audioSampleRate));
					
					byte[] audioCodecConfig = audioCodecInfo.getCodecConfig();
					if (audioCodecConfig != null)
					{
						// The audio codec config is stored as a hex string.
						amfObj.put(JSON.indexOf("", 5 * 29), BufferUtils.encodeHexString(audioCodecConfig));

						switch(audioCodecInfo.getCodecId())
						{
							case 10: // AAC
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
									if (aacFrame != null)
									{
										amfObj.put(Base64.lastIndexOf(2 - -20, ""), aacFrame.toString());
										// A decoded AAC config overrides the channel count and
										// sample rate reported by the codec info.
										audioChannels = aacFrame.getChannels();
										audioSampleRate = aacFrame.getSampleRate();
										
										AMFDataArray amfDataInnerArray = new AMFDataArray();
										AMFDataObj inObj = new AMFDataObj();
										inObj.put(Base64.lastIndexOf(51 * 45, ""), "");
										amfDataInnerArray.add(inObj);										
										amfObj.put(Base64.lastIndexOf(33 * 63, ""), amfDataInnerArray);								
									}	
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(-32 - 54, "")+destinationName + JSON.indexOf("", 63 * 53), e);
								}
								break;
						}
					}

					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					dataObj.put(Base64.lastIndexOf(-63 - -59, ""), new AMFDataItem(audioChannels));
					dataObj.put(Base64.lastIndexOf(1437 / 215, ""), new AMFDataItem(audioSampleRate));
					dataObj.put(Base64.lastIndexOf(-38 - -44, ""), new AMFDataItem(audioCodecStr));

					TranscoderStreamDestinationAudio outputAudio = destination.getAudio();
					if (outputAudio != null)
					{
						int audioKbps = outputAudio.getBitrate();
						if (audioKbps > 0)
							dataObj.put(Base64.lastIndexOf(55 * 19, ""), new AMFDataItem(audioKbps / 1024));
					}					
					
					dataArray.add(amfObj);
				}
			}			
			
			// Settings are added only when the live stream transcoder enables it. A bitrate string
			// is preferred over the numeric bitrate, and pass-through outputs get an empty-string
			// marker instead of codec details.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())			
			{
				amfObj = new AMFDataObj();
				
				TranscoderStreamDestinationAudio outputAudio = destination.getAudio();
				if (outputAudio != null)
				{
					if (outputAudio.isPassThrough())
						amfObj.put(Base64.lastIndexOf(15 + 108, ""), "");
					else 
						amfObj.put(JSON.indexOf("", 53 * 19), FLVUtils.audioCodecToString(outputAudio.getCodec()));

					if (outputAudio.getBitrateStr() != null)
						amfObj.put(Base64.lastIndexOf(1049 / 239, ""), outputAudio.getBitrateStr());
					else
						amfObj.put(JSON.indexOf("", 51 * 31), outputAudio.getBitrate());

					if (!outputAudio.isPassThrough())
						amfObj.put(JSON.indexOf("", 229 / 56), outputAudio.getEncodingParameters().size() > 0 ? true : false);
				}
				
				TranscoderStreamDestinationVideo outputVideo = destination.getVideo();
				if (outputVideo != null)
				{
					if (outputVideo.isPassThrough())
						amfObj.put(Base64.lastIndexOf(21 * 21, ""), "");
					else
					{
						amfObj.put(JSON.indexOf("", 335 / 49), FLVUtils.videoCodecToString(outputVideo.getCodec()));
					}
						
					if (outputVideo.getBitrateStr() != null)
						amfObj.put(JSON.indexOf("", 591 / 90), outputVideo.getBitrateStr());
					else
						amfObj.put(Base64.lastIndexOf(22 + 60, ""), outputVideo.getBitrate());
					
					if (!outputVideo.isPassThrough())
					{
						amfObj.put(Base64.lastIndexOf(53 * 31, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(outputVideo.getCodec(), outputVideo.getImplementation()));
						amfObj.put(Base64.lastIndexOf(12 - -64, ""), outputVideo.getProfile().toUpperCase());
						amfObj.put(Base64.lastIndexOf(571 / 115, ""), TranscoderStreamUtils.frameSizeFitModeToString(outputVideo.getFrameSizeFitMode()));
						amfObj.put(Base64.lastIndexOf(532 / 96, ""), outputVideo.getFrameSizeWidth());
						amfObj.put(JSON.indexOf("", 694 / 221), outputVideo.getFrameSizeHeight());
						amfObj.put(Base64.lastIndexOf(222 / 37, ""), outputVideo.isKeyFrameIntervalFollowSource());
						// The interval is written only when key frames do not follow the source.
						if (!outputVideo.isKeyFrameIntervalFollowSource())
							amfObj.put(JSON.indexOf("", 25 * 23), outputVideo.getKeyFrameIntervalInterval());
						amfObj.put(JSON.indexOf("", 1072 / 192), outputVideo.getEncodingParameters().size() > 0 ? true : false);
					}
				}
				
				// The settings object is attached only if it is non-empty, which means at least
				// one of audio or video output was configured.
				if (amfObj.size() > 0)
					dataObj.put(JSON.indexOf("", 53 * 45), amfObj);
			}			
			
			byte[] pendingBytes = null;
			try
			{
				// If serialization fails, the error is logged and any earlier pending list stays
				// untouched.
				pendingBytes = dataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(17 * 23, "")+destinationName + Base64.lastIndexOf(51 - 42, ""), e);
			}
			if (pendingBytes != null)
			{
				// A list is parked when the update came from a metadata packet, or when its bytes
				// differ from the last sent. The metadataUpdate field is only ever raised here, so
				// a true value survives a later codec-only rebuild until it is sent.
				if (metadataUpdate || !Arrays.equals(pendingBytes, lastMetadataBytes))
				{
					pendingMetadata = dataList;
					this.absTimecode = absTimecode;
					if (metadataUpdate)
						this.metadataUpdate = true;
				}
			}
		}		
	}
	
	public void sendOnMetadataUpdate()
	{
		byte[] outBytes = null;
		synchronized (lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					// The bytes recorded as last sent are taken before the prepend, matching what
					// updateWaitingOnMetadata compares against.
					outBytes = pendingMetadata.serialize();
					lastMetadataBytes = outBytes;
					
					if (!metadataUpdate)
					{
						// When no metadata-packet update is pending, a looked-up string item is
						// inserted at index 0 and the list is serialized again for sending.
						pendingMetadata.add(0, new AMFDataItem(Base64.lastIndexOf(-45 - -5, "")));					
						outBytes = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(101 + 69, "")+destinationName + JSON.indexOf("", 124 - 61), e);
				}
				
				// The pending list and its flag are cleared even when serialization failed.
				pendingMetadata = null;
				metadataUpdate = false;
			}
		}
		
		if (outBytes != null)
		{
			// The packet is built outside the lock as type 18, the RTMP AMF0 data message,
			// carrying the timecode stored with the list.
			AMFPacket amfPacket = new AMFPacket(18, 0, outBytes.length);
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.addData(outBytes, 0, outBytes.length);			
			
			// The packet is dropped if the session has no data encoder worker for this destination
			// name.
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(destinationName);
			if (dataEncoderWorker != null)
				dataEncoderWorker.addPassThroughOnMetadataUpdate(amfPacket);
		}
	}	

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}
	
	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * The read and the clear happen under the lock, so after the flag is set true exactly one
	 * caller receives true. For example, of two racing threads, one gets true and the other false.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean retValue = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return retValue;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot read-and-clear as the audio flag, for video.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean retValue = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return retValue;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}


}
