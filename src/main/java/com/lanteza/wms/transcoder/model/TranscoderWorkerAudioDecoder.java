/*
 * Decodes one stream's incoming audio packets through a native decoder and hands each decoded
 * frame to the session's audio encoder workers. Packets enter through handlePacket into the shared
 * audio session queue, and run pops them under the session lock and decodes each one outside it.
 * decodePacket first copies each packet to pass-through encoders. It then reads codec info from a
 * codec config packet or a frame header, creates the native decoder once, sets up the encoders
 * once, and decodes a first frame to learn channels and sample rate. Only after that does it
 * decode frames into ring slots, recording how many encoders received each one.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio audioStreamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoderWorker = null;
	private TranscoderSessionAudio sessionAudio = null;
	
	/**
	 * True while the native decoder has still to be created; decodePacket clears it after
	 * createDecoder and any codec config decode succeed, so creation happens at most once.
	 */
	private boolean decoderCreated = true;
	/**
	 * True until setupEncoder has been called on every encoder worker, which happens once, after
	 * the first packet that yields valid frame info.
	 */
	private boolean encoderSetupPending = true;
	
	/**
	 * Cleared by createDecoder when a layer 3 MP3 stream has an unsupported sample rate; while
	 * false, no first-frame or frame decoding is attempted.
	 */
	private boolean decoderEnabled  = true;
	
	/**
	 * Layer and sample rate from the latest parsed MP3 header. The -1 default fails
	 * isSupportedSampleRate, so a layer 3 decoder is refused until a header has been read.
	 */
	private int mp3Layer = 3;
	private int mp3SampleRate = -1;
	
	/**
	 * Counts packets rejected by validatePacket, so that only every 250th rejection is logged.
	 */
	private long unsupportedFrameCount = 0;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio audioStreamSource)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		
		super.init(liveStreamTranscoder);
		
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		// The lock is taken from the audio session, so every synchronized block here uses the same
		// monitor as other code holding that session's lock.
		this.lock = sessionAudio.getLock();
		this.audioStreamSource = audioStreamSource;
	}


	/**
	 * Sets up the native output buffers in two steps: a buffer set sized by the session's total
	 * frame count, then per-frame storage sized by codec, channels and sample rate. The second
	 * step runs only if the first returns 0, and any nonzero result is logged rather than thrown.
	 */
	private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try
		{
			long result = 0;
			
			result = nativeSession.audioDecoderBuffersCreate(nativeObj,sessionAudio.getDecoderTotalFrames());
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 552 / 84)+getContextStr()+JSON.indexOf("", 71 + 91)+result);
			}
			else
			{
				// Per-frame size defaults to 1024; the AAC id (10) keeps 1024, and ids 1, 2, 7, 8
				// and 11 get 2048.
				long frameSize = 1024;
				
				switch(codecId)
				{
					case 1:
						frameSize = 2048;
						break;
					case 2:
						frameSize = 2048;
						break;
					case 7:
					case 8:
						frameSize = 2048; 
						break;
					case 10:
						frameSize = 1024;
						break;
					case 11:
						frameSize = 2048;
						break;
				}
				
				result = nativeSession.audioDecoderBuffersAllocate(nativeObj,frameSize,channels,sampleRate);
				doNativeLogging();

				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 175 / 55)+getContextStr()+JSON.indexOf("", 525 / 76)+result);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.lastIndexOf(843 / 174, "")+getContextStr()+JSON.indexOf("", 489 / 88),ex);
		}
	}

	/**
	 * Only 32000, 44100 and 48000 pass, so the -1 default and a rate such as 22050 are rejected.
	 */
	final boolean isSupportedSampleRate(int sampleRate)
	{
		switch(sampleRate)
		{
			case 32000:
			case 44100:
			case 48000:
				return true;
		}
		return false;
	}

	/**
	 * Creates, configures and initializes the native decoder in that order, stopping at the first
	 * nonzero result after logging it. On success it logs the codec info and sets log-stop on the
	 * stream source.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long result = 0;
			
			// For MP3 (id 2) the implementation value is replaced by the parsed layer, and a layer
			// 3 stream at an unsupported rate disables decoding instead of creating a decoder.
			int audioImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			if (codecId == 2)
			{
				audioImplementation = mp3Layer;
				if (mp3Layer == 3 && !isSupportedSampleRate(mp3SampleRate))
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-49 - -21, "")+getContextStr()+JSON.indexOf("", 600 / 184)+mp3SampleRate+JSON.indexOf("", 8 - -28));
					decoderEnabled  = false;
					return;
				}
			}
			
			result = nativeSession.audioDecoderCreate(nativeObj, codecId, audioImplementation);
			doNativeLogging();
			
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 1208 / 219)+getContextStr()+Base64.lastIndexOf(35 * 31, "")+result);
				return;
			}
			
			result = nativeSession.audioDecoderApplyParameters(nativeObj);
			
			doNativeLogging();
			
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 19 * 63)+getContextStr()+Base64.lastIndexOf(-52 - -21, "")+result);
				return;
			}

			result = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(61 - 22, "")+getContextStr()+JSON.indexOf("", 16 - -27)+result);
				return;
			}
			
			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
			StringBuffer msg = new StringBuffer();
			if (codecInfo != null)
			{
				msg.append(JSON.indexOf("", 30 + 29)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+JSON.indexOf("", -15 - -25));
				// AAC and MP3 object types are shown through the profile name helper; other codecs
				// show the raw number.
				msg.append(Base64.lastIndexOf(3 - 62, "")+(codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2 ?AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()):codecInfo.getAudioObjectType()+"")+JSON.indexOf("", 1641 / 240));
				msg.append(Base64.lastIndexOf(126 + 85, "")+codecInfo.getAudioSampleFrequency()+Base64.lastIndexOf(19 * 33, ""));
				msg.append(Base64.lastIndexOf(27 * 13, "")+codecInfo.getAudioChannels());
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+msg.toString()+"", null, Base64.lastIndexOf(47 * 31, ""), "", 200, liveStreamTranscoder.getStreamName());
			audioStreamSource.setLogStop(true);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.lastIndexOf(26 - 56, "")+getContextStr()+Base64.lastIndexOf(41 * 13, ""),ex);
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// Reports no work once the worker is inactive; otherwise the session decides whether
		// packets are waiting.
		synchronized(lock)
		{
			if (!active)
			{
				return false;
			}
			return sessionAudio.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queues the packet on the shared audio session and calls runIfNeeded while still holding the
	 * lock.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			this.sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * markEncoderFrameDone takes the same frame number that decodePacket records with
	 * addEncoderFrameCounter.
	 */
	public void markEncoderFrameDone(long decoderNextFrame)
	{
		synchronized(lock)
		{
			this.sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Drains the packet queue until the worker goes inactive, more than maxCycleCount packets have
	 * been decoded in this run, the session offers no free frame (negative next frame), or the
	 * queue is empty. Each exit clears isRunning before calling runIfNeeded. Only the pop and the
	 * filter check hold the lock; decoding runs outside it, and exceptions are logged without
	 * ending the loop.
	 */
	@Override
	public void run()
	{
		TranscoderAMFPacketHolder packetHolder = null;
		long decoderNextFrame = -1;
		int processedPackets = 0;

		while(true)
		{
			try
			{
				AMFPacket packet = null;
				boolean decodePacket = true;
				
				synchronized(lock)
				{
					if (!active || processedPackets > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					decoderNextFrame = this.sessionAudio.getDecoderNextFrame();
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					packetHolder = this.sessionAudio.popPacket();
					if (packetHolder  != null)
					{
						packet = packetHolder.packet;
						
						if (packet != null)
						{
							// check filter
							decodePacket = FLVUtils.isAudioCodecConfig(packet) || sessionAudio.getDecoderFilter() != 255;
						}

						if (decodePacket)
						{
							processedPackets++;
						}
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (decodePacket)
				{
					// A holder with a null packet still reaches decodePacket, which ignores it.
					decodePacket(packet,decoderNextFrame);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.indexOf("", 91 + 60)+getContextStr()+Base64.lastIndexOf(61 * 27, ""),ex);
			}
		}
	}
	
	/**
	 * Only Speex (id 11) packets are checked; every other codec is accepted as is.
	 */
	private final boolean validatePacket(int codecId, byte[] buf, int offset, int len, long absTimecode)
	{
		boolean validated = true;
		switch(codecId)
		{
		case 11:
			{
				validated = SpeexUtils.validatePacket(buf, offset, len);
			}
			break;
		}
		return validated;
	}
	
	/**
	 * Handles one packet of type 8. It forwards the packet to pass-through encoders, learns codec
	 * parameters, performs the one-time decoder creation and encoder setup, decodes a first frame
	 * to learn the real channels and rate, and then decodes frames into ring slot decoderNextFrame
	 * modulo totalFrames. Failures log the native result and return without throwing.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long result = 0;
			boolean sendData = true;
			
			long totalFrames = sessionAudio.getDecoderTotalFrames();
			
			List<TranscoderWorkerAudioEncoder>audioEncoderWorkers = transcodingSession.getAudioEncoderWorkers();

			if (packet != null && packet.getType() == 8) 
			{
				// When every encoder is pass-through, nothing is decoded: the frame is counted as
				// sent and all encoder frames are marked done right away. Codec info below is
				// still parsed and published.
				if (sessionAudio.getPassThroughCount() > 0)
				{
					int nonPassThroughCount = 0;
					Iterator<TranscoderWorkerAudioEncoder>audioEncoderWorkersIter = audioEncoderWorkers.iterator();
					while(audioEncoderWorkersIter.hasNext())
					{
						TranscoderWorkerAudioEncoder audioPassThroughWorker = audioEncoderWorkersIter.next();
						if (audioPassThroughWorker.isPassThrough())
						{
							audioPassThroughWorker.addPassThroughPacket(packet);
						}
						else
						{
							nonPassThroughCount++;
						}
					}
					
					if (nonPassThroughCount == 0)
					{
						sendData = false;
						synchronized (lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
						}
					}
				}

				boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);
				byte[] buf = packet.getData();
				int len = packet.getSize();
				// Payload starts after the one-byte audio tag header; AAC has one more byte, so
				// its offset is 2. Packets of two bytes or fewer are ignored.
				int offset = 1;
				if (len > 2)
				{
					boolean decoderFrameInfoValid = false;
					long absTimecode = packet.getAbsTimecode();
					
					int codecId = FLVUtils.getAudioCodec(buf[0]);
					if (codecId == 10)
					{
						offset = 2;
					}
					
					if (codecConfig)
					{
						result = 0;
						if (codecId == 10)
						{
							// An AAC codec config packet becomes the session's codec info, with
							// the config bytes copied from the offset to the end of the packet.
							AACFrame header = AACUtils.decodeAACCodecConfig(buf, offset);
							if (header != null)
							{
								byte codecConfigData[] = new byte[packet.getSize()-offset];
								System.arraycopy(buf, offset, codecConfigData, 0, codecConfigData.length);
								
								MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(header.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(header.getSampleCount());
								audioCodecInfo.setAudioChannels(header.getChannels());
								audioCodecInfo.setAudioSampleFrequency(header.getSampleRate());
								audioCodecInfo.setCodecConfig(codecConfigData);
								
								sessionAudio.setCodecInfo(audioCodecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
							}
						}
						decoderFrameInfoValid = true;
					}
					else if (decoderCreated || encoderSetupPending)
					{
						switch (codecId)
						{
							case 1:
								{
									// AC3 needs at least 9 bytes, and the frame is parsed starting
									// after the tag byte.
									if (packet.getSize() < 9)
									{
										break;
									}
									AC3Frame header = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
									if (header == null)
									{
										break;
									}
									
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(1);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(header.getSamplesPerFrame());
									audioCodecInfo.setAudioChannels(header.getChannels());
									audioCodecInfo.setAudioSampleFrequency(header.getSampleRate());
									audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(header));

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

									decoderFrameInfoValid = true;
									break;
								}						
							case 2:
								{
									if (packet.getSize() < 5)
									{
										break;
									}
									
									MP3HeaderData databuf = new MP3HeaderData();
									byte[] bytebuf = new byte[4];
									// The four bytes after the tag byte are read as an MP3 header;
									// a zero sync result leaves the frame info invalid.
									System.arraycopy(packet.getData(), 1, bytebuf, 0, bytebuf.length);
									int headerVal = MP3BufferedDecoder.syncHeader((byte)0, bytebuf,databuf);
									if (headerVal != 0)
									{
										MP3BufferedDecoder.decodeHeader(headerVal, 0, databuf);
										// Only header mode 3 is treated as mono; every other mode
										// counts as two channels.
										int channels = 2;
										switch(databuf.h_mode)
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
										
										MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
										audioCodecInfo.setCodecId(2);
										audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(databuf.h_layer));
										audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(databuf));
										audioCodecInfo.setAudioChannels(channels);
										audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(databuf));
										// Layer and rate are kept so createDecoder can choose the
										// implementation and reject unsupported layer 3 rates.
										mp3Layer = databuf.h_layer;
										mp3SampleRate = MP3BufferedDecoder.frequency(databuf);
										sessionAudio.setCodecInfo(audioCodecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
	
										decoderFrameInfoValid = true;
									}
									break;
								}						
							case 7:
							case 8:
								{
									// Ids 7 and 8 carry no parameters in the packet: mono, 1024
									// samples and 8000 Hz, unless the stream's RTP audio track
									// supplies a timescale to use as the rate.
									int audioObjectType = 0;
									int samplesPerFrame= 1024;
									int channels = 1;
									int sampleRate = 8000;
									
									String streamName = this.liveStreamTranscoder.getStreamName();
								
									if (streamName != null)
									{
										IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (stream != null)
										{
											RTPStream rtpStream = stream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack audioTrack = rtpStream.getAudioTrack();
												if (audioTrack != null)
												{
													sampleRate = audioTrack.getTimescale();
												}
											}
										}
									}
									
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(codecId);
									audioCodecInfo.setAudioObjectType(audioObjectType);
									audioCodecInfo.setAudioSamplesPerFrame(samplesPerFrame);
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(sampleRate);
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

									decoderFrameInfoValid = true;
									break;
								}						
							case 11:
								{
									// Id 11 uses fixed values: object type 1, mono, 320 samples
									// per frame at 16000 Hz.
									int audioObjectType = 1;
									int samplesPerFrame= 320;
									int channels = 1;
									int sampleRate = 16000;
									
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(codecId);
									audioCodecInfo.setAudioObjectType(audioObjectType);
									audioCodecInfo.setAudioSamplesPerFrame(samplesPerFrame);
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(sampleRate);
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

									decoderFrameInfoValid = true;
									break;
								}						
						}
					}
					
					if (sendData)
					{
						if (decoderFrameInfoValid)
						{
							result=0;
							int count = sessionAudio.getEncoderCount();
							// The decoder is created only once at least one encoder exists. A
							// codec config packet is also fed to it, and if that fails
							// decoderCreated stays true, so creation is retried on the next valid
							// packet.
							if (count > 0 && decoderCreated)
							{
								createDecoder(codecId);

								if (codecConfig)
								{
									result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj,buf,offset,len-offset);
									doNativeLogging();

									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(60 - 28, "")+getContextStr()+Base64.lastIndexOf(27 - 37, "")+result);
										return;
									}
								}
								
								decoderCreated = false;
							}
							
							if (encoderSetupPending)
							{
								Iterator<TranscoderWorkerAudioEncoder>audioEncoderWorkersIter = audioEncoderWorkers.iterator();
								while(audioEncoderWorkersIter.hasNext())
								{
									TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkersIter.next();
									audioEncoderWorker.setupEncoder();
								}
								encoderSetupPending= false;
							}
						}
						
						// Frame decoding starts only after the decoder has been created and
						// encoders set up, for non-config packets, while decoding is still
						// enabled.
						if (!codecConfig && !decoderCreated && !encoderSetupPending && decoderEnabled)
						{						
							long isFirstFrameDecoded = 0L;
							// With no encoders, isFirstFrameDecoded stays 0 and the packet is not
							// decoded.
							if (sessionAudio.getEncoderCount() > 0 )
							{
								isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();

								if (isFirstFrameDecoded == 0)
								{
									result = 0;
									if (codecId == 7 || codecId == 8)
									{
										int channels = 1;
										int sampleRate = 8000;
										
										String streamName = this.liveStreamTranscoder.getStreamName();
										if (streamName != null)
										{
											IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (stream != null)
											{
												RTPStream rtpStream = stream.getRTPStream();
												if (rtpStream != null)
												{
													RTPTrack audioTrack = rtpStream.getAudioTrack();
													if (audioTrack != null)
													{
														sampleRate = audioTrack.getTimescale();
													}
												}
											}
										}
										
										// For ids 7 and 8 the first frame is a 9-byte block
										// instead of packet data: a leading 1, then sample rate
										// and channel count as 4 bytes each, for example 8000 and
										// 1.
										byte[] decoderInfo = new byte[9];
										int p = 0;
										decoderInfo[p++] = 1;
										BufferUtils.intToByteArray(sampleRate, decoderInfo, p, 4);
										p+=4;
										BufferUtils.intToByteArray(channels, decoderInfo, p, 4);
										
										result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj,decoderInfo,0,decoderInfo.length);
									}
									else
									{
										result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj,buf,offset,len-offset);
									}
									doNativeLogging();

									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(63 * 37, "")+getContextStr()+JSON.indexOf("", -63 - -12)+result);
										return;
									}
									
									// If the decoder still reports no first frame, the packet is
									// dropped. Once it does, the channels and rate it reports
									// initialize every encoder and size the buffers, and the same
									// packet continues to full decoding below.
									isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
	
									if (isFirstFrameDecoded == 0)
									{
										return;
									}
									else
									{
										TranscoderLongByReference rate = new TranscoderLongByReference();
										nativeSession.audioDecoderGetSampleRate(nativeObj,rate);
										doNativeLogging();
										
										int sampleRate = (int)rate.value;

										TranscoderLongByReference ch = new TranscoderLongByReference();
										nativeSession.audioDecoderGetChannels(nativeObj,ch);
										doNativeLogging();
								
										int channels = (int)ch.value;

										
										for (TranscoderWorkerAudioEncoder audioWorker : audioEncoderWorkers) 
										{
											audioWorker.initializeEncoder(channels, sampleRate);
										}
										
										allocateDecoderBuffers(codecId, channels, sampleRate);
	
										sessionAudio.setDecoderAudioInfo(channels, sampleRate);
									}
								}
							}
							
							boolean decodeFrame = true;
							if (isFirstFrameDecoded != 0)
							{
								result = 0;
								if (!validatePacket(codecId, buf, offset, len-offset, absTimecode))
								{
									// Logs the first rejection and every 250th after it, with
									// counts 0, 250 and 500 shown as 1, 251 and 501.
									if ((unsupportedFrameCount % 250) == 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 507 / 96)+getContextStr()+""+FLVUtils.audioCodecToString(codecId)+JSON.indexOf("", 722 / 137)+(unsupportedFrameCount+1));
									}
									unsupportedFrameCount++;
									decodeFrame = false;
								}
								
								if (decodeFrame)
								{
									// The ring slot is decoderNextFrame modulo totalFrames, so
									// frame 37 with 16 total frames goes to slot 5. A total of 0
									// throws ArithmeticException, which the outer catch logs.
									result = nativeSession.audioDecoderDecodeFrame(nativeObj,buf,offset,len-offset,absTimecode,(decoderNextFrame + 0) % totalFrames);
								}
								
								doNativeLogging();
								
								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 37 - -40)+getContextStr()+JSON.indexOf("", 635 / 125)+result);
								}
								else
								{
									synchronized (lock)
									{
										// Each non-pass-through encoder gets a frame entry naming
										// the slot. The number of encoders is recorded against
										// decoderNextFrame so the slot's completion can be tracked
										// per encoder.
										sessionAudio.incDecoderSentFrames();
		
										int frameCounterTermCount = 0;
										Iterator<TranscoderWorkerAudioEncoder>audioEncoderWorkersIter = audioEncoderWorkers.iterator();
										while(audioEncoderWorkersIter.hasNext())
										{
											TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkersIter.next();
											if (!audioEncoderWorker.isPassThrough())
											{
												frameCounterTermCount++;
												TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
												decodedFrame.decoderNextFrame = decoderNextFrame;
												audioEncoderWorker.addEncoderFrame(decodedFrame);
											}
										}
										
										if (frameCounterTermCount > 0)
										{
											sessionAudio.addEncoderFrameCounter(decoderNextFrame, frameCounterTermCount);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 63 - -30)+getContextStr()+Base64.lastIndexOf(38 + 58, ""),ex);
		}
	}
}
