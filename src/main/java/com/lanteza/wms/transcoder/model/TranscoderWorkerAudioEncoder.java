/*
 * Turns decoded audio frames into encoded AAC or Vorbis packets, or forwards untouched passthrough
 * packets, and hands each result to a packet sorter or straight to the destination's publisher.
 * The caller runs init first, then setupEncoder to create the native encoder handle, then
 * initializeEncoder to configure and start it. Producers queue work with addEncoderFrame or
 * addPassThroughPacket. run drains that queue under the lock it shares with the session's audio
 * state. When the destination still needs a codec config, the first encoded packet is used to
 * build and send that config before any data packets go out.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String name = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
		// contextStr is assigned before super.init is called.
		super.contextStr = liveStreamTranscoder.getContextStr()+""+audioDestination.getDestination().getName();
		super.init(liveStreamTranscoder);

		name = audioDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(name);
		sorterSender = transcodingSession.getSortAdderWorker(name);
		// The lock is the session audio lock, so pendingFrames is guarded by the same monitor as
		// the session's audio state.
		this.lock = sessionAudio.getLock();
		this.passThrough = audioDestination.isPassThrough();
		this.disabled = audioDestination.isDisable();
		this.audioDestination = audioDestination;
		this.audioDecoderWorker = this.transcodingSession.getAudioDecoderWorker();
		this.codecId = audioDestination.getCodec();
		this.audioEncode = sessionAudio.getEncode(name);
	}
	
	private TranscoderStreamDestinationAudio audioDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private long encoderHandle = -1;
	/**
	 * FIFO of work items, each holding either a decoded frame or a passthrough packet; read and
	 * written only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	private byte[] privateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode audioEncode = null;
	/**
	 * Stays true until the first passthrough packet that is not a codec config has been checked.
	 */
	private boolean pendingFormatCheck = true;
	private ITranscoderWorkerSorterSender sorterSender = null;
	/**
	 * -1 means no override; initializeEncoder may set it to 5 or 29, and sendAACCodecConfig puts
	 * it in place of profile object type 2.
	 */
	private int aacProfileOverride = -1;
	
	public void initializeEncoder(int audioChannels,int sampleRate)
	{
		long rc = 0;
		try
		{
			// Channels and sample rate are stored even for passthrough or disabled destinations,
			// because the config and timecode code below reads them.
			channels = audioChannels;
			this.sampleRate = sampleRate;
			
			if(audioDestination.isPassThrough()==false && audioDestination.isDisable()==false)
			{
				// Each native setter runs only if the one before it returned 0; the first nonzero
				// result is logged and ends configuration. The order is sample rate, channels,
				// quality, bitrate, parameters, apply, initialize, headers. encoderHandle must
				// already come from setupEncoder.
				long sampleRateResult = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
				doNativeLogging();
				if(sampleRateResult!=0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(187 / 37, "")+getContextStr()+JSON.indexOf("", 403 / 97)+sampleRateResult);
				}
				else
				{
					long channelsResult = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, audioChannels);				
					doNativeLogging();
					if(channelsResult!=0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 983 / 148)+getContextStr()+Base64.lastIndexOf(9 * 17, "")+channelsResult);						
					}
					else
					{
						long qualityResult = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
						doNativeLogging();
						if(qualityResult!=0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-28 - -53, "")+getContextStr()+Base64.lastIndexOf(-7 - -51, "")+qualityResult);						
						}
						else
						{
							long bitrateResult = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, audioDestination.getBitrate());
							doNativeLogging();
							if(bitrateResult!=0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 10 - -11)+getContextStr()+JSON.indexOf("", 40 - 21)+bitrateResult);						
							}
							else
							{
								Map<String, String> encodingParameters = audioDestination.getEncodingParameters();
								if(encodingParameters!=null && encodingParameters.size()>0)
								{
									
									// adjust profile
									List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, audioDestination.getCodec(), audioDestination.getImplementation());
									if(parameterValues!=null && parameterValues.size()>0)
									{
										if(codecId == FLVUtils.AUDIO_CODEC_AAC)
										{
											String valueStr = null;
											// Two parameter keys are tried in order and the first
											// non-null value wins. A value that does not parse as
											// a long becomes -1, leaving the override unset; 1
											// maps to 5, 2 maps to 29, and any other number
											// changes nothing.
											if(valueStr==null)
											{
												valueStr = (String) encodingParameters.get(Base64.lastIndexOf(-24 - 28, "")); 
											}
											if(valueStr==null)
											{
												valueStr = (String) encodingParameters.get(Base64.lastIndexOf(61 - -34, "")); 
											}
											
											long valueLong = -1;
											if(valueStr!=null)
											{
												try{
													valueLong = Long.parseLong(valueStr);
												}catch (Exception e) {
													valueLong = -1;
												}
												
												if(valueLong>=0)
												{
													switch((int)valueLong)
													{
													case 1:
														aacProfileOverride = 5;
														break;
													case 2:
														aacProfileOverride = 29;
														break;
													}
												}
											}
										}
																					
										TranscoderNativeParameterValue parameterValueArray[] = new TranscoderNativeParameterValue[parameterValues.size()];
										parameterValues.toArray(parameterValueArray);
										rc = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, parameterValueArray);
										doNativeLogging();
										// A failure here is only logged; rc does not gate the
										// apply step below, so applying still goes ahead.
										if(rc!=0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 122 - 25)+getContextStr()+Base64.lastIndexOf(-4 - -46, "")+FLVUtils.audioCodecToString(audioDestination.getCodec())+JSON.indexOf("", 55 * 27)+rc);						
										}
									}
								}

								// finalize and init
								long applyResult = nativeSession.audioEncoderApplyParameters(nativeObj, encoderHandle);
								doNativeLogging();
								if(applyResult!=0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(561 / 99, "")+getContextStr()+JSON.indexOf("", 33 * 51)+applyResult);						
								}
								else
								{									
									if(audioDestination.isLogEncodingParameters())
									{
										// Optional read-back of the effective parameter values,
										// for logging only; a failure here does not stop
										// initialization.
										List<? extends TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(audioDestination.getCodec(), audioDestination.getImplementation(), true);
										if(parameterValues!=null && parameterValues.size()>0)
										{
											TranscoderNativeParameterValue parameterValueArray[] = new TranscoderNativeParameterValue[parameterValues.size()];
											parameterValues.toArray(parameterValueArray);
											rc = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, parameterValueArray);
											doNativeLogging();
											if(rc!=0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 11 + 93)+getContextStr()+JSON.indexOf("", 41 - 8)+FLVUtils.audioCodecToString(audioDestination.getCodec())+Base64.lastIndexOf(694 / 205, "")+rc);						
											}
											else
											{
												WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
												logger.info(JSON.indexOf("", 644 / 193)+getContextStr()+JSON.indexOf("", -10 - 50));
												for(int i=0;i<parameterValueArray.length;i++)
												{
													TranscoderNativeParameterHolder parameterValue = (TranscoderNativeParameterHolder)parameterValueArray[i];
													logger.info(JSON.indexOf("", 191 / 33)+parameterValue.dataTypeToString()+Base64.lastIndexOf(7 + 72, "")+parameterValue.getDescription());
													logger.info(parameterValue.getGroupName()+""+parameterValue.getVariableName()+JSON.indexOf("", 501 / 101)+parameterValue.valueToString());
												}
											}
										}
									}
									
									long initResult = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
									doNativeLogging();
									if(initResult!=0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(72 + 42, "")+getContextStr()+JSON.indexOf("", 44 - 43)+initResult);						
									}
									else
									{							
										List<TranscoderPacket> pl = new ArrayList<TranscoderPacket>();
										nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, pl);
										doNativeLogging();
	
										// The header packets are totalled first so privateData can
										// be sized in one allocation; ct is counted but not read.
										int dataSize = 0;
										int ct = 0;
										for(TranscoderPacket packet : pl)
										{
											dataSize+=packet.len;
											ct++;
										}
										
										if(dataSize>0)
										{
											// Layout: three leading bytes, then every header
											// concatenated. For example, headers of 30, 40 and
											// 3000 bytes give a 3073-byte array starting 0x02, 30,
											// 40. Only the low eight bits of each length are
											// stored. With fewer than two headers, pl.get(1)
											// throws, and the outer catch logs it.
											privateData = new byte[3+dataSize];
											int pos = 3;
											for(TranscoderPacket packet : pl)
											{
												System.arraycopy(packet.buffer, 0, privateData, pos, (int)packet.len);
												pos+=packet.len;
											}
											
											// leading bytes: header count marker and the lengths of the first two headers
											privateData[0] = 0x02;
											privateData[1] = (byte)(pl.get(0).len & 0xff);
											privateData[2] = (byte)(pl.get(1).len & 0xff);
											
											// The encode object is fetched again under the session
											// audio lock before it is updated; when that lookup
											// returns null, the update is skipped.
											synchronized(lock)
											{
												TranscoderSessionAudioEncode audioEncode = sessionAudio.getEncode(name);
												if(audioEncode!=null)
												{
													audioEncode.setAudioPrivateData(privateData);
													audioEncode.setEncoderAudioInfo(audioChannels, sampleRate);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 29 * 31)+getContextStr()+JSON.indexOf("", 45 * 29)+rc);
		}
	}

	/**
	 * Creates the native encoder only for an active, non-passthrough destination and records its
	 * handle for initializeEncoder. The setup flag and the notification at the end run in every
	 * case, including passthrough, disabled and failed setups.
	 */
	public void setupEncoder()
	{
		long rc = 0;
		try
		{
			if(audioDestination.isPassThrough()==false && audioDestination.isDisable()==false)
			{
				TranscoderLongByReference ref = new TranscoderLongByReference();		
				rc = nativeSession.audioEncoderAdd(nativeObj, audioDestination.getCodec(), 0L, ref);
				
				if(rc!=0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(8 + 47, "")+getContextStr()+JSON.indexOf("", 53 * 25)+rc);
				}
				else
				{
					encoderHandle = ref.value;
					// Maps the handle-based log key to this destination name, so native log output
					// can be attributed to it.
					transcodingSession.addLogContextMap(JSON.indexOf("", 49 * 53)+encoderHandle, name);
					doNativeLogging();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(556 / 80, "")+getContextStr()+JSON.indexOf("", 59 - -10)+rc);
		}
		
		audioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(audioEncode);
	}

	/**
	 * Builds a one-line summary of destination, bitrate and codec details. It is written only when
	 * getAndSetLogStop returns false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio codecInfo = audioEncode.getCodecInfo();

		StringBuffer sb = new StringBuffer();
	
		sb.append(Base64.lastIndexOf(11 * 37, "")+name+Base64.lastIndexOf(84 - 56, ""));
		sb.append(Base64.lastIndexOf(46 - 3, "")+audioDestination.getBitrate()+Base64.lastIndexOf(40 - -57, ""));
		if(codecInfo!=null)
		{
			sb.append(JSON.indexOf("", 526 / 150)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.lastIndexOf(60 - 40, ""));
			// For AAC and MP3 the object type is printed as a profile name; for any other codec it
			// is printed as a raw number.
			sb.append(JSON.indexOf("", 36 - 8)+(codecInfo.getCodecId()==FLVUtils.AUDIO_CODEC_AAC || codecInfo.getCodecId()==FLVUtils.AUDIO_CODEC_MP3 ?AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()):codecInfo.getAudioObjectType()+"")+JSON.indexOf("", -54 - -55));
			sb.append(JSON.indexOf("", 80 + 71)+codecInfo.getAudioSampleFrequency()+JSON.indexOf("", 9 - -22));
			sb.append(JSON.indexOf("", 29 * 5)+codecInfo.getAudioChannels());
		}

		if(audioDestination.getAndSetLogStop()==false)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+sb.toString()+"", null, JSON.indexOf("", 249 / 61), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Queues a packet for forwarding as is and calls runIfNeeded, both under the lock;
	 * addEncoderFrame does the same for decoded frames.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(packet);
			pendingFrames.add(holder);

			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock)
		{
			TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(nextFrame);
			pendingFrames.add(holder);

			runIfNeeded();
		}
	}
	
	/**
	 * Reports work only while the worker is active and its queue is non-empty, checked atomically
	 * under the lock.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if(!this.active)
				return false;
			
			if(pendingFrames.size()>0)
			{
				return true;
			}
		}
		
		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sends the packet through the sorter when one exists, otherwise directly to the publisher
	 * under the destination lock; with no publisher it is dropped. rc turns true once delivery is
	 * done, so an exception in the format check still returns true.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean rc = false;
		try
		{			
			TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
			
			if(packetSorterSession!=null)
			{
				TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode(), null);
				psHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterSession.addAudioPacket(name, psHolder);
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if(publisher!=null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			
			rc = true;
			
			// Config packets are skipped; the first non-config packet clears the flag whatever its
			// codec, logging a warning only for MP3 with a layer below 3.
			if(pendingFormatCheck)
			{
				if(FLVUtils.isAudioCodecConfig(packet)==false)
				{
					if(FLVUtils.getAudioCodec(packet)==FLVUtils.AUDIO_CODEC_MP3)
					{
						int layer = FLVUtils.getAudioMP3Layer(packet);
						if(layer <3)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 315 / 76)+getContextStr()+JSON.indexOf("", 20 + 27)+layer+Base64.lastIndexOf(47 * 25, ""));
						}
					}
					pendingFormatCheck = false;				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(61 * 49, "")+getContextStr()+JSON.indexOf("", 14 + 98), e);
		}
		
		return rc;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}
	
	/**
	 * With configData null, the packet is an encoded frame that has a 7-byte ADTS header. That
	 * header is stripped and a two-byte tag header ending 0x01 goes in front. With configData, the
	 * bytes are sent as given, and the packet only supplies the timecode. The guard requires len >
	 * 7 in both cases.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] configData)
	{
		boolean rc = false;
		try
		{			
			if(packet.buffer!=null && packet.len>0 && packet.len>7)
			{
				byte[] aacContainer = null;
				byte[] aacData = null;
				int aacDataOff = 0;
				int aacDataLen = 0;
				
				if(configData==null)
				{
					// skip the 7 byte ADTS header
					aacData = packet.buffer;
					aacDataOff = 7;
					aacDataLen = (int)(packet.len - aacDataOff);
					
					aacContainer = new byte[2];
					aacContainer[0] = (byte)0xaf;
					aacContainer[1] = (byte)0x01;
				}
				else
				{
					aacData = configData;
					aacDataOff =0;
					aacDataLen = aacData.length;
				}
				
				// Converts a sample count into milliseconds with rounding, e.g. timecode 48000 at
				// 48000 Hz gives (480000000+5)/480000 = 1000. A sampleRate of 0 throws
				// ArithmeticException, which the outer catch logs, and false is returned.
				long timecode = (long) (((packet.timecode * 10000L) + 5) / ((long)sampleRate * 10));

				try
				{			
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					
					if(packetSorterSession!=null)
					{
						TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sorterSender, 8, timecode, null);
						if(aacContainer!=null)
							psHolder.addFragment(aacContainer, 0, aacContainer.length);
						
						psHolder.addFragment(aacData, aacDataOff, aacDataLen);
						packetSorterSession.addAudioPacket(name, psHolder);
					}
					else
					{					
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if(publisher!=null)
							{
								// startAudioData is told the total size of container plus payload
								// before the fragments are appended one by one.
								publisher.startAudioData((int)(aacDataLen + (aacContainer==null ? 0 : aacContainer.length)), timecode);
								if(aacContainer!=null)
									publisher.addAudioDataInc(aacContainer, 0, aacContainer.length);
								
								publisher.addAudioDataInc(aacData, aacDataOff, aacDataLen);
							}
						}
					}
				}
				catch(Exception e)
				{
					// A delivery failure is logged here, but rc is still set to true below.
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(720 / 208, "")+getContextStr()+Base64.lastIndexOf(-36 - 46, ""), e);
				}
				
				rc = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 1022 / 228)+getContextStr()+JSON.indexOf("", 37 - 3), e);
		}
		
		return rc;
	}
	
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}

	/**
	 * Same flow as sendAACFrame, but no bytes are stripped from the packet, and frames get a 0x90,
	 * 0x01 header.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] configData)
	{
		boolean rc = false;
		try
		{			
			if(packet.buffer!=null && packet.len>0)
			{
				byte[] vorbisContainer = null;
				byte[] vorbisData = null;
								
				if(configData==null)
				{
					vorbisData = packet.buffer;
					
					vorbisContainer= new byte[2];
					vorbisContainer[0] = (byte)0x90;		// audio tag header with the Vorbis codec id
					vorbisContainer[1] = (byte)0x01;
				}
				else
				{
					vorbisData = configData;
				}
				
				long timecode = (long) (((packet.timecode * 10000L) + 5) / ((long)sampleRate * 10));
				
				try
				{			
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					
					if(packetSorterSession!=null)
					{
						TranscoderPacketSorterHolder psHolder =new TranscoderPacketSorterHolder(sorterSender, 8, timecode, null);
						if(vorbisContainer!=null)
							psHolder.addFragment(vorbisContainer, 0, vorbisContainer.length);
						
						psHolder.addFragment(vorbisData, 0, vorbisData.length);
						packetSorterSession.addAudioPacket(name, psHolder);
					}
					else
					{					
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if(publisher!=null)
							{
								publisher.startAudioData((int)(vorbisData.length + (vorbisContainer==null ? 0 : vorbisContainer.length)), timecode);
								if(vorbisContainer!=null)
									publisher.addAudioDataInc(vorbisContainer, 0, vorbisContainer.length);
								
								publisher.addAudioDataInc(vorbisData, 0, vorbisData.length);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", -2 - -7)+getContextStr()+JSON.indexOf("", 716 / 169), e);
				}
				
				rc = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 29 - 28)+getContextStr()+Base64.lastIndexOf(37 + 96, ""), e);
		}
		
		return rc;
	}
	
	/**
	 * Publishes codec info for codec id 9 from the channels, sample rate and header-derived
	 * privateData saved by initializeEncoder, then sends it as a config packet. The packet only
	 * supplies the timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean rc = false;
		
		try
		{
			MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
			audioCodecInfo.setCodecId(9);
			
			audioCodecInfo.setAudioChannels(channels);
			audioCodecInfo.setAudioSampleFrequency(sampleRate);
			
			if(privateData!=null)
				audioCodecInfo.setCodecConfig(privateData);
		
			long timecode = (long) (((packet.timecode * 10000L) + 5) / ((long)sampleRate * 10));
			
			// The codec info is stored, pushed to the destination and announced before the config
			// bytes are sent.
			audioEncode.setCodecInfo(audioCodecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, audioCodecInfo);
			this.logEncoderInfo();
			
			byte[] webMCodecConfig = WebMUtils.audioCodecConfigToWebMTrack(audioCodecInfo, 0, 2);
			// The first two bytes of the track data are overwritten with 0x9f, 0x00, which sets
			// config packets apart from the 0x90, 0x01 frame header.
			webMCodecConfig[0] = (byte)0x9f;
			webMCodecConfig[1] = (byte)0x00;
			
			sendVorbisFrame(packet, webMCodecConfig);

			rc = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 33 * 45)+getContextStr()+Base64.lastIndexOf(7 * 15, ""), e);
		}
		
		return rc;
	}

	/**
	 * Derives the AAC config from the ADTS header of the first encoded packet. It returns false if
	 * the buffer is null or cannot be decoded, so run tries again on the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean rc = false;
		
		try
		{
			if(packet.buffer!=null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0L);

				if(aacFrame!=null)
				{
					// The sample rate from the frame header replaces the one stored by
					// initializeEncoder, and the timecode below is computed with it.
					this.sampleRate = aacFrame.getSampleRate();
			
					byte[] privateData = new byte[2];
					int profileObjectType = aacFrame.getProfileObjectType();
					
					// replace AAC LC with the configured profile, if any
					if(profileObjectType == 2 && aacProfileOverride>0)
					{
						profileObjectType = aacProfileOverride;
					}
					
					aacFrame.setProfileObjectType(profileObjectType);
					
					AACUtils.encodeAACCodecConfig(aacFrame, privateData, 0);
					
					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(FLVUtils.AUDIO_CODEC_AAC);
					
					audioCodecInfo.setAudioChannels(channels);
					audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					audioCodecInfo.setAudioObjectType(profileObjectType);

					audioCodecInfo.setCodecConfig(privateData);
					
					long timecode = (long) (((packet.timecode * 10000L) + 5) / ((long)sampleRate * 10));
					
					audioEncode.setCodecInfo(audioCodecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodecInfo);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, audioCodecInfo);
					this.logEncoderInfo();
					
					// Four bytes in all: the 0xaf tag byte, 0x00 marking config rather than a
					// frame, then the two config bytes.
					byte[] aacContainer = new byte[2 + privateData.length];
					
					aacContainer[0] = (byte)0xaf;
					aacContainer[1] = (byte)0x00;
					System.arraycopy(privateData, 0, aacContainer, 2, privateData.length);
					
					this.sendAACFrame(packet, aacContainer);
					
					rc = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(130 / 42, "")+getContextStr()+JSON.indexOf("", 41 * 11), e);
		}
		
		return rc;
	}

	/**
	 * Does nothing when the destination has no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if(publisher!=null)
			{
				publisher.getStream().setPublishAudioCodecId(codecId);
			}			
		}
	}
	
	@Override
	public void run()
	{
		int processed = 0;
		
		// totalFrames is read once per pass and used below as the modulus for the decoder frame
		// number.
		long totalFrames = sessionAudio.getDecoderTotalFrames();
		
		while(true)
		{
            try
            {
            	
            	TranscoderEncodeFrameHolder holder = null;
            	
    			boolean done = false;
    			
				synchronized(lock)
				{
					// The cap is checked before each removal, so with maxCycleCount 10 a pass
					// handles 11 items and then stops even if more are queued.
					if(!this.active || processed>maxCycleCount)
	    			{
						done = true;
	    			}
					else if(pendingFrames.size()<=0)
	    			{
	    				done = true;
	    			}
					else
					{
						holder = pendingFrames.remove(0);
	
						processed++;
					}

					// isRunning is cleared and runIfNeeded is called under the same lock that
					// producers use to enqueue.
					if(done)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
            	
				if(holder.encoderNextFrame!=null)
				{
					boolean enabled = true;
					
					// A disabled destination skips encoding, but the frame is still marked done
					// below so the decoder worker is told.
					if(disabled)
					{
						enabled = false;
					}
					
					if(enabled)
					{
						try
						{
						    incFrameCount();
						    
							List<TranscoderPacket> pl = new ArrayList<TranscoderPacket>();
							
							// Maps the running frame number to a slot among totalFrames, e.g.
							// frame 19 with 8 frames uses slot 3. If totalFrames is 0, the modulo
							// throws; the catch logs it, and the frame is still marked done.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, holder.encoderNextFrame.decoderNextFrame % totalFrames, pl);
							doNativeLogging();
							
							for(TranscoderPacket packet : pl)
							{
								// While the destination still needs a codec config, each packet is
								// first used to send one. Success clears the flag; on failure the
								// flag stays set and that packet is not sent as data. Codecs other
								// than 9 and AAC clear the flag at once.
								boolean skip = sessionDestination.isSendPublisherCodecConfigAudio();
								if(skip)
								{
									this.setPublishCodec(codecId);
									
									switch(codecId)
									{
									case 9:
										if(sendVorbisCodecConfig(packet))
											skip = false;
										break;
									case FLVUtils.AUDIO_CODEC_AAC:
										if(sendAACCodecConfig(packet))
											skip = false;
										break;
									default:
										skip = false;
										break;
									}
	
					    			sessionDestination.setSendPublisherCodecConfigAudio(skip);
								}
			    		
					    		if(!skip)
					    		{
					    			// Only codec 9 and AAC packets are sent; the encoder's output
					    			// for any other codec is dropped.
					    			switch(codecId)
					    			{
									case 9:
										this.sendVorbisFrame(packet);
										break;
									case FLVUtils.AUDIO_CODEC_AAC:
										this.sendAACFrame(packet);
										break;
									}
					    		}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.indexOf("", 12 + 37)+getContextStr()+JSON.indexOf("", 37 - 31), e);
						}
					}
					
					// Runs whether encoding succeeded, failed or was skipped.
					audioDecoderWorker.markEncoderFrameDone(holder.encoderNextFrame.decoderNextFrame);
				}
				
				if(holder.packet!=null)
				{
					this.sendPassThroughPacket(holder.packet);
				}

				// Called after every queue item, whether it was an encoded frame or a passthrough
				// packet.
				sessionDestination.sendOnMetadataUpdate();
            }
            catch(Exception e)
            {
            	// An exception for one item is logged and the loop moves on to the next item.
            	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(-37 - -60, "")+getContextStr()+JSON.indexOf("", 43 * 7), e);
            }		
		}
	}

	/**
	 * Reflects the destination setting captured in init.
	 */
	public boolean isPassThrough() {
		return passThrough;
	}
}
