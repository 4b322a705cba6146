/*
 * Decodes the video packets of a live transcoding session through a native decoder and hands each
 * decoded frame to the video scaler worker. Packets arrive through handlePacket and queue in the
 * session video object; run pops them one at a time under the shared session lock, drops those
 * rejected by the decoder filter or the key-frame wait, and calls decodePacket outside the lock.
 * The first codec config packet triggers one-time setup of the native decoder, the decoder and
 * encoder buffers and every encoder worker; frames are then recorded in a timecode-ordered pending
 * map, added to the decoder and matched back by the output time the decoder reports. The lock
 * comes from init, so init must run before any other method.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Source settings read here: fourcc, GPU id, decode parameters, logging flags and the
	 * per-frame info store.
	 */
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives decoded frames; when null, decoded frames are still counted as sent but go nowhere.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
	/**
	 * Stays true until a codec config packet arrives while at least one encoder exists; frames are
	 * not sent to the decoder until it is false.
	 */
	private boolean decoderNeedsSetup = true;
	/**
	 * Cleared after the first codec config packet has given every encoder worker its source size
	 * and frame rate.
	 */
	private boolean encoderNeedsSetup = true;
	/**
	 * Frames handed to the native decoder, keyed by presentation time (absolute timecode plus
	 * composition offset), so entries older than an output time can be dropped as one range.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Pending-frame count that forces a decoder reset at the next key frame; zero or less disables
	 * the reset. The default is replaced in init.
	 */
	private int decoderPendingFrameMax = 150;
	/**
	 * Copy of the last config the decoder accepted, still carrying its 5-byte header, replayed
	 * after a reset.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Size of the H.264 NAL length prefix, taken from the AVCC config; 4 is used until a config is
	 * parsed.
	 */
	private int nalUnitLength = 4;
	/**
	 * Counts native decode calls and is appended to the log context string.
	 */
	private long decodeCallCount = 0;
	
	private boolean frameRateLogPending = true;
	private boolean maxFrameRateLogPending = true;
	/**
	 * True until the decoder accepts a config; while true, frames are not decoded and each one is
	 * searched for inline config data.
	 */
	private boolean needCodecConfig = true;
	/**
	 * Set when the native decoder rejects a config, so the next attempt first rebuilds the
	 * decoder.
	 */
	private boolean codecConfigDecodeFailed = false;

	/**
	 * Copies the context string before super.init; transcodingSession is read only after
	 * super.init has run.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		
		this.decoderPendingFrameMax = transcodingSession.getDecoderVideoPendingFrameMax();
		
		this.sessionVideo = transcodingSession.getSessionVideo();

		// Using the session video lock means queueing packets, advancing the decoder frame and
		// this worker's run decisions all serialize on one monitor.
		this.lock = this.sessionVideo.getLock();

		this.sourceVideo = sourceVideo;
		
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}

	@Override
	public String getContextStr()
	{
		// Appends the decode call count so log lines can be tied to a specific native decode call.
		return this.contextStr + Base64.lastIndexOf(50 + 84, "") + this.decodeCallCount;
	}

	/**
	 * Creates one encoder buffer set sized to the encoder total frame count, then adds a buffer
	 * per encoder frame size computed from the decoded width and height. The logger is created
	 * only when something has to be logged. An exception during set creation leaves result at 0,
	 * so the per-size loop still runs.
	 */
	public void allocateEncoderBuffers(long frameWidth, long frameHeight)
	{
		WMSLogger logger = null;
		long result = 0;
		
		try
		{
			long totalFrames = sessionVideo.getEncoderTotalFrames();
			result = nativeSession.videoEncoderBufferSetsCreate(nativeObj, totalFrames);
			doNativeLogging();
		}
		catch(Exception e)
		{
			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.lastIndexOf(55 * 45, "") + this.getContextStr() + Base64.lastIndexOf(22 + 47, ""),e);
		}
		
		if (result != 0)
		{
			if (logger == null)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(Base64.lastIndexOf(407 / 134, "") + this.getContextStr() + JSON.indexOf("", 643 / 93) + sessionVideo.getEncoderTotalFrames());
			return;
		}

		try
		{
			for(TranscoderVideoFrameSizeHolder frameSizeHolder : sessionVideo.getEncoderFrameSizes())
			{
				// The holder works out its real size from the source size and its own fit rules
				// before the native buffer is added.
				frameSizeHolder.calculateActualSize(frameWidth, frameHeight);
				
				TranscoderLongByReference frameIndexRef = new TranscoderLongByReference();
				// -1 is a sentinel; a negative value after the call means the native side assigned
				// no buffer index.
				frameIndexRef.value = -1;
				
				TranscoderVideoFrameSize frameSize = frameSizeHolder.getVideoFrameSize();
				
				try
				{
					result = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameIndexRef);
					doNativeLogging();
				}
				catch(Exception e)
				{
					if (logger == null)
						logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(Base64.lastIndexOf(51 * 51, "") + this.getContextStr() + Base64.lastIndexOf(617 / 196, "") + frameSizeHolder.toString() + JSON.indexOf("", 300 / 48),e);
				}
				
				// A failed size leaves that holder without a frame index and does not stop the
				// remaining sizes.
				if (result != 0 || frameIndexRef.value < 0)
				{
					if (logger == null)
						logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(JSON.indexOf("", 133 / 41) + this.getContextStr() + JSON.indexOf("", 64 + 102) + frameSizeHolder.toString() + JSON.indexOf("", -8 - -63));
				}
				else
				{
					frameSizeHolder.setFrameIndex(frameIndexRef.value);
				}
			}
		}
		catch(Exception e)
		{
			if (logger == null)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(JSON.indexOf("", 57 - -33) + this.getContextStr() + Base64.lastIndexOf(211 / 42, ""),e);
		}
	}
	
	/**
	 * Builds the native decoder in a fixed order: frame size limits, create, GPU id, optional
	 * parameter values, apply, optional parameter dump, initialize, optional codec summary. A
	 * nonzero result from any step is only logged and the sequence goes on. First setup passes
	 * logParams true; resets pass false.
	 */
	private final void initDecoder(int codecID,boolean logParams)
	{
		try
		{
			long result = 0;
			
			TranscoderStreamSource source = liveStreamTranscoder.getTranscodingStream().getSource();
			if (source != null)
			{
				// Size limits are set before create and only when the transcoding stream has a
				// source.
				nativeSession.videoDecoderSetFrameSizeLimits(nativeObj, source.getDecoderFrameSizeWidthMax(), source.getDecoderFrameSizeHeightMax(), source.getDecoderFrameSizeWidthMin(), source.getDecoderFrameSizeHeightMin());
				doNativeLogging();
			}
			
			result = nativeSession.videoDecoderCreate(nativeObj, codecID, liveStreamTranscoder.getDecoderVideoImplementation(codecID), sourceVideo.getFourcc());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 17 * 45) + this.getContextStr() + JSON.indexOf("", -62 - 61) + result);
			}
			
			result = nativeSession.videoDecoderSetGPUID(nativeObj,sourceVideo.getGPUID());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 6 - -36) + this.getContextStr() + JSON.indexOf("", 511 / 76) + result);
			}
			
			Map encodingParameters = sourceVideo.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				// Turns the source's encoding parameter map into native parameter values; the same
				// 0 argument is passed to the parameter list lookup for the dump below.
				List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterValue = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
					result = nativeSession.videoDecoderSetParameterValues(nativeObj, parameterValue);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 780 / 230) + this.getContextStr() + Base64.lastIndexOf(41 - 29, "") + result);
					}
				}
			}

			result = nativeSession.videoDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(507 / 101, "") + this.getContextStr() + JSON.indexOf("", 25 * 41) + result);
			}
			
			// The parameter dump needs both the caller's flag and the source's own logging
			// setting.
			if (logParams && sourceVideo.isLogDecodingParameters())
			{
			
				List<? extends TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterValue = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
					result = nativeSession.videoDecoderGetParameterValues(nativeObj, parameterValue);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-24 - 1, "") + this.getContextStr() + Base64.lastIndexOf(61 * 39, "") + result);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						// dump params here
						
						logger.info(JSON.indexOf("", 15 * 53) + this.getContextStr() + Base64.lastIndexOf(53 * 51, ""));
						
						for(int i=0;i<parameterValue.length;i++)
						{
							// Each value in the list is cast to a holder to read its type,
							// description, group and name.
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)parameterValue[i];
							logger.info(JSON.indexOf("", 303 / 49) + holder.dataTypeToString() + JSON.indexOf("", 890 / 152) + holder.getDescription());
							logger.info(holder.getGroupName() + "" + holder.getVariableName() + Base64.lastIndexOf(13 * 11, "") + holder.valueToString());
						}
					}
				}
			}
			
			
			result = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(17 + 96, "") + this.getContextStr() + JSON.indexOf("", 6 - 22) + result);
			}
			
			if (logParams)
			{
				MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
				StringBuffer sb = new StringBuffer();
				if (codecInfo != null)
				{
					sb.append(JSON.indexOf("", 53 * 15) + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + Base64.lastIndexOf(-5 - 61, ""));
					// For codec ids 7 and 12 the profile and level are formatted as H.264 IDC
					// names; for other codecs they are printed as plain numbers.
					sb.append(Base64.lastIndexOf(-25 - -52, "") + (codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"") + JSON.indexOf("", 42 + 37));
					sb.append(JSON.indexOf("", 37 * 35) + (codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"") + JSON.indexOf("", 21 * 11));
					sb.append(Base64.lastIndexOf(7 * 31, "") + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + Base64.lastIndexOf(-41 - -31, ""));
					sb.append(Base64.lastIndexOf(982 / 225, "") + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + Base64.lastIndexOf(14 - 15, ""));
					sb.append(Base64.lastIndexOf(4 + 40, "") + codecInfo.getFrameRate());
				}
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, Base64.lastIndexOf(54 + 59, ""), "", 200, liveStreamTranscoder.getStreamName());
				// Marks the source's logging as stopped once the codec summary has been written.
				sourceVideo.setLogStop(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(1148 / 219, "") + this.getContextStr() + JSON.indexOf("", 24 - -28),e);
		}
	}
	
	/**
	 * The buffer count is the decoder total frame count; decodePacket later picks a slot as
	 * decoderNextFrame % totalFrames, so with 8 buffers frame 19 uses slot 3.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long result = 0;
			
			long totalFrames = sessionVideo.getDecoderTotalFrames();
			
			result = nativeSession.videoDecoderBuffersCreate(nativeObj,totalFrames);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(57 * 39, "") + this.getContextStr() + Base64.lastIndexOf(-15 - 38, "") + result);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(5 * 5, "") + this.getContextStr() + JSON.indexOf("", 951 / 155),e);
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// An inactive worker reports no work even when packets are queued.
		synchronized(this.lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	
	public void handlePacket(IMediaStream stream, AMFPacket packet) 
	{
		// Queueing and the run check share the lock, so a packet cannot arrive between run
		// deciding to stop and isRunning being cleared without being noticed.
		synchronized(this.lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			this.runIfNeeded();
		}
	}
	
	/**
	 * Advancing the current frame can free a decoder slot, so the worker checks again whether it
	 * should run.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			this.runIfNeeded();
		}
	}
	
	/**
	 * Loops until the worker is inactive, maxCycleCount is passed, no decoder slot is free (next
	 * frame below zero) or the queue is empty while no packet is in process. Each exit clears
	 * isRunning and calls runIfNeeded under the lock, so work that arrived in the meantime
	 * restarts the worker. Only iterations that decode count toward cycleCount.
	 */
	@Override
	public void run()
	{
		boolean decodePacket = false;
		AMFPacket packet = null;
		long decoderNextFrame = -1;

		int cycleCount = 0;

		long lastFrameNumber = -1;
		while(true)
		{
			try
			{
				TranscoderAMFPacketHolder packetHolder = null;
				packet = null;
				// a null packet continues decoding of the packet already in process
				decodePacket = true;
				synchronized(this.lock)
				{
					if (!active || cycleCount > this.maxCycleCount)
					{
						isRunning = false;
						this.runIfNeeded();
						return;
					}

					decoderNextFrame = sessionVideo.getDecoderNextFrame();
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						this.runIfNeeded();
						return;
					}

					// While a packet is in process nothing is popped; packet stays null and
					// decodePacket goes straight to pulling more output from the decoder.
					if (!sessionVideo.isPacketInProcess())
					{
						packetHolder = sessionVideo.popPacket();
						
						if (packetHolder != null)
						{
							packet = packetHolder.packet;
							decodePacket = true;

							// Codec config packets bypass the filters so setup always sees them.
							if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
							{
								boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
								boolean isLastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
								
								int decoderFilter = sessionVideo.getDecoderFilter();
								// Filter 255 drops every non-config packet; filter 1 drops a
								// non-key frame only when the last decoded frame was not a key
								// frame. For K P P P, K and the first P are decoded, then each
								// later P is dropped until the next key frame.
								if (decoderFilter == 255 || (decoderFilter == 1 && !isKeyFrame && !isLastDecodeKeyFrame))
								{
									decodePacket = false;
								}
								else if (sessionVideo.isWaitForKeyFrame())
								{
									if (isKeyFrame)
									{
										sessionVideo.setWaitForKeyFrame(false);
									}
									else
									{
										decodePacket = false;
									}
								}
							}
						}
						else
						{
							isRunning = false;
							this.runIfNeeded();
							return;
						}
					}

					if (decodePacket)
					{
						cycleCount++;
					}
				}
				// Decoding runs outside the lock so handlePacket can keep queueing during slow
				// native calls.
				if (decodePacket)
					this.decodePacket(packet, decoderNextFrame);
			}
			catch(Exception e)
			{
				// An exception is logged and the loop goes on with the next iteration.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(123 + 8, "") + this.getContextStr() + JSON.indexOf("", 3 * 7),e);
			}
		}
	}
	
	/**
	 * Looks for a frame rate first in the RTP video track info, parsed as a double with parse
	 * errors ignored, then in the onMetaData packet produced by the stream's metadata provider.
	 * Returns 0 when the stream is missing or neither source yields a positive rate.
	 */
	private final double getFrameRateFromStream()
	{
		double sourceStreamFrameRate = 0;
		
		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream == null)
			return 0;
		
		if (sourceStreamFrameRate <= 0)
		{
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream != null)
			{
				RTPTrack track = rtpStream.getVideoTrack();
				if (track != null)
				{
					String frameRateStr = track.getTrackInfo(Base64.lastIndexOf(106 - 72, ""));
					if (frameRateStr != null)
					{
						try
						{
							sourceStreamFrameRate = Double.parseDouble(frameRateStr);
						}
						catch(Exception e) {}
					}
				}
			}
		}
		
		if (sourceStreamFrameRate <= 0)
		{
			IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
			if (metaDataProvider != null)
			{
				// Metadata is requested as of the later of the stream's audio and video timecodes.
				long startTC = Math.max(stream.getAudioTC(), stream.getVideoTC());

				List<AMFPacket> packetList = new ArrayList<AMFPacket>();
				
				metaDataProvider.onStreamStart(packetList, startTC);
				
				if (packetList.size() > 0)
				{
					// Only the first packet the provider returns is read for metadata.
					OnMetadataBasic metaData = FLVUtils.getOnMetadataData(packetList.get(0));
					
					if (metaData != null)
					{
						sourceStreamFrameRate = metaData.framerate;
					}
				}
			}
		}
		
		return sourceStreamFrameRate;
	}
	
	/**
	 * Has two phases: with a packet, it handles config data or submits one frame; then, also when
	 * packet is null, it calls the decoder until it yields a frame or ends the packet. Returns
	 * early when the packet is not video, is header-only or is not sent to the decoder.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long result = 0;
			long totalFrames = sessionVideo.getDecoderTotalFrames();			

			if (packet != null)
			{
				// 9 is the FLV video tag type; other packet types are ignored.
				if (packet.getType() != 9)
					return;
			
				boolean sendToDecoder = true;
				// Pass-through encoders receive every video packet, config included. When every
				// encoder is pass-through the frame is counted as sent and marked done for all
				// encoders, but config handling below still runs.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int activeCount = 0;
					for(TranscoderWorkerVideoEncoder worker : transcodingSession.getVideoEncoderWorkers())
					{
						if (worker.isPassThrough())
							worker.addPassThroughPacket(packet);
						else
							activeCount++;
					}
					
					if (activeCount == 0)
					{
						sendToDecoder = false;
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				if (!isCodecConfig)
				{
					// Key-frame state is recorded for frames only; run's filter 1 reads it.
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				}
		
				byte data[] = packet.getData();
				int dataLen = packet.getSize();
				
				// The code treats the first 5 bytes as header for every codec, so a packet of 5
				// bytes or fewer carries no payload.
				if (dataLen <= 5)
					return;
				
				long timecode = packet.getAbsTimecode();
				
				long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
				
				long frameType = FLVUtils.getFrameType(data[0]);
				int videoCodec = FLVUtils.getVideoCodec(data[0]);
				

				// Presentation time of the frame; for timecode 1000 and offset 66 it is 1066, used
				// as the pending-map key and passed to the native decoder.
				long frameTime = timecode + timecodeOffset;
				
				if (isCodecConfig)
				{
					double frameRate = 0;
					
					int frameWidth = 0;
					int frameHeight = 0;
					
					MediaCodecInfoVideo codecInfo = null;
					// Codec 7 is parsed as AVCC and codecs 10 and 11 through the MPEG-4 and MPEG-2
					// helpers. A parsed config is stored on the session, copied without its header
					// into a new codec info, and announced to the transcoder.
					switch(videoCodec)
					{
						case 7: 
						{
							H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data, 5);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
								
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.levelIDC);
								codecInfo.setVideoProfile(configInfo.profileIDC);
								codecInfo.setVideoWidth(configInfo.width);
								codecInfo.setVideoHeight(configInfo.height);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(codecConfig);
								
								// The NAL length prefix size is needed later for SEI extraction
								// and inline config search.
								nalUnitLength = configInfo.getNALUnitLen();
								
								// Display size, not coded size, is what encoder buffers and
								// encoder source parameters receive.
								frameWidth = configInfo.displayWidth;
								frameHeight = configInfo.displayHeight;
								frameRate = configInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
						case 11: 
						{
							MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								codecInfo = new MediaCodecInfoVideo();
								
								byte[] codecConfig = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
								
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.level);
								codecInfo.setVideoProfile(configInfo.profile);
								codecInfo.setVideoWidth(configInfo.frameWidth);
								codecInfo.setVideoHeight(configInfo.frameHeight);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(codecConfig);
								
								frameWidth = configInfo.displayWidth;
								frameHeight = configInfo.displayHeight;
								frameRate = configInfo.frameRate;
								sessionVideo.setCodecInfo(codecInfo);
								
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
						case 10: 
						{
							MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								codecInfo = new MediaCodecInfoVideo();
								
								byte[] codecConfig = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
								
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.level);
								codecInfo.setVideoProfile(configInfo.profile);
								codecInfo.setVideoWidth(configInfo.frameWidth);
								codecInfo.setVideoHeight(configInfo.frameHeight);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(codecConfig);
								
								frameWidth = configInfo.displayWidth;
								frameHeight = configInfo.displayHeight;
								frameRate = configInfo.frameRate;
								sessionVideo.setCodecInfo(codecInfo);
								
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
					}

					// Frame rate falls back from the codec config to the stream and then to the
					// transcoder's configured source rate, the last being logged only once.
					if (frameRate <= 0)
					{
						double streamFrameRate = getFrameRateFromStream();
						if (streamFrameRate > 0)
							frameRate = streamFrameRate;
					}
					if (frameRate <= 0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						if (frameRateLogPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 28 - 18) + this.getContextStr() + Base64.lastIndexOf(-63 - -7, "") + frameRate);
							frameRateLogPending = false;
						}
					}
					
					// A rate above a positive maximum is replaced by the configured source rate;
					// with a maximum of 60 and a parsed 120, the configured rate is used.
					double maxAllowedFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (maxAllowedFrameRate > 0)
					{
						if (frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
						{
							frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
							if (maxFrameRateLogPending)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(81 - 4, "") + this.getContextStr() + Base64.lastIndexOf(538 / 103, "") + maxAllowedFrameRate + Base64.lastIndexOf(1168 / 208, "") + frameRate);
								maxFrameRateLogPending = false;
							}
						}
					}
					
					// Decoder setup happens once and only when encoders exist. Encoder buffers
					// need a positive size, so a config that could not be parsed sets up the
					// decoder without encoder buffers and still clears decoderNeedsSetup.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (decoderNeedsSetup)
						{
							initDecoder(videoCodec, true);
							createDecoderBuffers();
							if (frameWidth > 0 && frameHeight > 0)
								allocateEncoderBuffers(frameWidth, frameHeight);
					
							decoderNeedsSetup = false;
						}
					}

					// Encoder workers are set up from the first config packet only, even when its
					// width, height or rate came out as zero.
					if (encoderNeedsSetup)
					{
						for(TranscoderWorkerVideoEncoder worker : transcodingSession.getVideoEncoderWorkers())
						{
							worker.setSourceVideoParams(frameWidth, frameHeight, frameRate);
							worker.setupEncoder();
						}
							
						encoderNeedsSetup = false;
					}
				}

				if ((isCodecConfig || needCodecConfig) && sessionVideo.getEncoderCount() > 0)
				{
					byte[] codecConfig = null;
				
					// A config packet is passed whole; the native call skips its 5 header bytes.
					if (isCodecConfig)
					{
						codecConfig = data;
					}
					else
					{
						byte[] codecBytes = null;
						
						switch(videoCodec)
						{
							case 7: 
							{
								// An inline H.264 config is used only when both SPS and PPS were
								// found in the frame.
								RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(data, 5, dataLen-5, nalUnitLength);
								if ((configInfo != null) && configInfo.sps != null && configInfo.ppss != null)
								{
									codecBytes = H264Utils.codecConfigInfoToAVCC(configInfo);
								}
								
								break;
							}
							
							case 10: 
							{
								byte[] frameData = new byte[dataLen - 5];
								System.arraycopy(data, 5, frameData, 0, frameData.length);
								codecBytes = MPEG4Utils.extractCodecBytes(frameData);
								break;
							}
							
							case 11: 
							{
								byte[] frameData = new byte[dataLen - 5];
								System.arraycopy(data, 5, frameData, 0, frameData.length);
								codecBytes = MPEG2Utils.extractCodecBytes(frameData);
								break;
							}
						}
						
						if (codecBytes != null)
						{
							// Leading 5 zero bytes give the extracted config the same layout as a
							// config packet so offset 5 works for both.
							codecConfig = new byte[codecBytes.length + 5];
							System.arraycopy(codecBytes, 0, codecConfig, 5, codecBytes.length);
						
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.indexOf("", 55 - -13) + this.getContextStr() + Base64.lastIndexOf(468 / 153, ""));
						}
					}
					
					if (codecConfig != null && codecConfig.length > 5)
					{
						// A decoder that rejected a config is rebuilt before it is given config
						// data again.
						if (codecConfigDecodeFailed)
						{
							// if the codec is in a bad state, reset it before feeding it config data again
							initDecoder(videoCodec, false);
						}
						
						result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfig, 5, codecConfig.length - 5 );
						doNativeLogging();
						
						if (result != 0)
						{
							// The hex dump in the warning is limited to the first 256 payload
							// bytes.
							int maxLen = Math.min(256, codecConfig.length - 5);
							
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(56 - -37, "") + this.getContextStr() + Base64.lastIndexOf(497 / 101, "") + result + "" + maxLen + "" + (codecConfig.length - 5) + JSON.indexOf("", 60 - -27) + BufferUtils.encodeHexString(codecConfig, 5, maxLen));
							codecConfigDecodeFailed = true;
						}
						else
						{
							codecConfigDecodeFailed = false;
							
							if (codecConfig != null && codecConfig.length > 5)
							{
								// The accepted config is copied so a later reset can replay it.
								codecConfigBytes = new byte[codecConfig.length];
								System.arraycopy(codecConfig, 0, codecConfigBytes, 0, codecConfigBytes.length);
							}
							needCodecConfig = false;
						}
					}
				}
					
				// Frames reach the decoder only after setup and an accepted config; otherwise the
				// method returns before pulling any output.
				if (sendToDecoder && !isCodecConfig && !decoderNeedsSetup && !encoderNeedsSetup && !needCodecConfig)
				{
					// The reset waits for a key frame so decoding can restart at a decodable
					// point: with a maximum of 150, a key frame arriving with 150 frames pending
					// clears the map, rebuilds the decoder and replays the saved config.
					if (decoderPendingFrameMax > 0 && isKeyFrame && pendingFrames.size() >= decoderPendingFrameMax)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 8 - 23) + this.getContextStr() + Base64.lastIndexOf(57 * 63, "") + pendingFrames.size() + Base64.lastIndexOf(1452 / 216, "") + decoderPendingFrameMax + JSON.indexOf("", -59 - 28));
						
						pendingFrames.clear();
						
						initDecoder(videoCodec, false);
						
						if (codecConfigBytes != null)
						{
							result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigBytes, 5, codecConfigBytes.length - 5 );
							doNativeLogging();
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(1576 / 245, "") + this.getContextStr() + JSON.indexOf("", 58 - 10) + result);
							}
						}
					}
					
					sessionVideo.notifyOnBeforeDecodeFrame(sourceVideo, this.frameCount);
					
					TranscoderDecodedFrame newFrame = new TranscoderDecodedFrame();
					newFrame.timecode = frameTime;
					newFrame.frameType = frameType;
					
					TranscoderVideoFrameInfo frameInfo = null;

					// SEI units are gathered only for codec ids 7 and 12 and only when the
					// transcoder asks for them.
					if (videoCodec == 7 || videoCodec == 12)
					{
						if (liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
						{
				    		List seiNALUnits = new ArrayList();
							H264Utils.getSEINALUnits(data, 5, dataLen-5, seiNALUnits, nalUnitLength);
			
							if (seiNALUnits.size() > 0)
							{
								if (frameInfo == null)
									frameInfo = new TranscoderVideoFrameInfo(newFrame);
								
								frameInfo.setSEINALUnits(seiNALUnits);
							}
						}
					}
					
					if (packet.isExtraData())
					{
						Map extraData = packet.extraDataClone();
						if (extraData != null)
						{
							if (frameInfo == null)
								frameInfo = new TranscoderVideoFrameInfo(newFrame);
							frameInfo.setExtraData(extraData);
						}
					}
					
					// Per-frame info is stored under the presentation time, and the store is
					// trimmed after each insert.
					if (frameInfo != null)
					{
						sourceVideo.putFrameInfo(frameTime, frameInfo);
						sourceVideo.trimFrameInfo();
					}
					
					
					// The frame is recorded before it is added to the decoder; a second frame with
					// the same presentation time replaces the first entry.
					pendingFrames.put(new Long(frameTime), newFrame);
					nativeSession.videoDecoderAddFrame(nativeObj, data, 5, dataLen - 5, frameTime, frameType);
					doNativeLogging();
					// Marks a packet in process so run stops popping until the output loop below
					// clears the flag.
					sessionVideo.setPacketInProcess(true);
					sessionVideo.notifyOnAfterDecodeFrame(sourceVideo, this.frameCount);
					frameCount++;
				}
				else
				{
					return;
				}
			}
			
			TranscoderLongByReference errorCodeRef = new TranscoderLongByReference();
			TranscoderLongByReference outputFrameTimeRef = new TranscoderLongByReference();
			
			// Calls the native decoder at most 100 times, writing into slot decoderNextFrame %
			// totalFrames. A nonzero result or an inactive worker ends the packet at once; bit 1
			// or 0x40 in the error code ends the packet after this call; bits 2 and 4 together
			// mean a frame was returned. When a frame is returned without bit 1 or 0x40, the
			// packet stays in process and run calls back with a null packet for more output.
			int loops = 0;
			boolean done = false;
			while(!done)
			{
				if (!isActive())
				{
					sessionVideo.setPacketInProcess(false);
					break;
				}
				loops++;
				if (loops > 100)
				{
			        WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-14 - 54, "") + this.getContextStr() + JSON.indexOf("", 408 / 85));
			        sessionVideo.setPacketInProcess(false);
			        done = true;
			        break;
				}
				errorCodeRef.value = 0;
				outputFrameTimeRef.value = -1;
				result = nativeSession.videoDecoderDecode(nativeObj,decoderNextFrame % totalFrames, errorCodeRef, outputFrameTimeRef);
				doNativeLogging();

				decodeCallCount++;

				if (result != 0)
				{
					sessionVideo.setPacketInProcess(false);
		            break; // failed for some reason, just exit
				}
				
				TranscoderDecodedFrame decodedFrame = null;

				if ((errorCodeRef.value & 1L) == 1L || (errorCodeRef.value & 0x40L) == 0x40L)
				{
					sessionVideo.setPacketInProcess(false);
					done = true;
				}
				
				if ( ((errorCodeRef.value & 2L) == 2L) && ((errorCodeRef.value & 4L) == 4L) )
				{
					if (outputFrameTimeRef.value != -1)
					{
						Long key = new Long(outputFrameTimeRef.value);
						// headMap is a view, so clearing it removes from pendingFrames every
						// earlier frame the decoder never returned. With pending 1000, 1033 and
						// 1066 and output 1033, 1000 is dropped, 1033 is taken and 1066 stays.
						SortedMap<Long, TranscoderDecodedFrame> headPendingFrames = pendingFrames.headMap(key);
						headPendingFrames.size();
						if (!headPendingFrames.isEmpty())
						{
							headPendingFrames.clear();
						}
						decodedFrame = pendingFrames.remove(key);
					}
					
					boolean isKeyFrame = (errorCodeRef.value & 8L) == 8L;
					synchronized(this.lock)
					{
						// When the output time matches no pending frame, nothing is forwarded but
						// the loop still ends; the slot number travels with the frame so the
						// scaler knows which buffer holds it.
						if (decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();
							if (videoScalerWorker != null)
							{
								decodedFrame.decoderNextFrame = decoderNextFrame;
								videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}
						done = true;
					}
					
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", -55 - 26) + this.getContextStr() + Base64.lastIndexOf(432 / 68, ""),e);
		}
	}

}
