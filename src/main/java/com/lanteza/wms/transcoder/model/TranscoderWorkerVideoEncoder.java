/*
 * Drives one video output of a live transcoder: it configures a native encoder for a destination,
 * queues decoded frames or pass-through packets, encodes them on the worker thread and hands the
 * results on as FLV-style video packets. init reads the destination settings and registers the
 * output frame size with the shared video session. setSourceVideoParams records the decoded size
 * and rate, and setupEncoder then builds the native encoder from both. addEncoderFrame and
 * addPassThroughPacket append to frameQueue under the session video lock, and run drains the
 * queue, sending codec config when the destination asks for it and then frames. Each output goes
 * either to the session packet sorter or straight to the destination Publisher under that
 * destination's lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Worker built on TranscoderWorkerBase; lock, active, isRunning, nativeSession, nativeObj,
 * transcodingSession, liveStreamTranscoder and maxCycleCount used here are not declared in this
 * class and come from that base.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Set false after the first caption-copy warning, so that warning is logged only once per
	 * worker while frames are being skipped.
	 */
	private boolean showCea608Warning = true;

	private String destinationName = null;
	private TranscoderStreamDestinationVideo videoDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Index of this output's frame size in the session's encoder buffers. It stays -1 until
	 * setupEncoder finds the registered size, and it is passed with every native buffer call.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle returned by videoEncoderAdd; -1 means the encoder was never added.
	 */
	private long encoderId = -1;
	/**
	 * Flags passed to videoEncoderSetDefaults along with the profile id; nothing in this class
	 * changes them from 0.
	 */
	private long encoderDefaultFlags = 0;
	private long profileId = 0;

	/**
	 * Work items in arrival order, each holding either a decoded frame to encode or an AMF packet
	 * to forward. It is read and written only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThroughEnabled = false;
	private boolean disabled = false;
	private int codecId = -1;

	/**
	 * Configured number of non-key frames to drop between encoded ones. run adds the session
	 * encode's own skip count to it, and setupEncoder divides the frame rate by this value plus
	 * one.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;

	private long lastTimecode = -1;
	
	/**
	 * When keyFrameFollowSource is false, run forces a key frame every keyFrameInterval encoded
	 * frames; the default of 60 is replaced by the destination value in init.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	
	/**
	 * Per-destination sender given to every packet sorter holder; it is used only when the session
	 * has a packet sorter.
	 */
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * Size of the length prefix on NAL units in the encoded output, used when parsing and
	 * rewriting SEI messages. It starts at 4 and is replaced by the value from the H.264 or H.265
	 * codec config.
	 */
	private int nalUnitLength = 4;
	
	private TranscoderStreamSourceVideo sourceVideo = null;
	
	/**
	 * Each flag lets a failing native call log only once: it is cleared after logging and set
	 * again on the next success, so a run of failures produces one warning.
	 */
	private boolean addFrameLogEnabled = true; 
	private boolean getFramesLogEnabled = true; 

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo transcoderStreamDestinationVideo)
	{
		// The context string is set before super.init runs, and contextStr appears in every log
		// line this worker writes.
		this.contextStr = liveStreamTranscoder.getContextStr() + "" + transcoderStreamDestinationVideo.getDestination().getName();
		
		super.init(liveStreamTranscoder);

    	destinationName = transcoderStreamDestinationVideo.getDestination().getName();
		
		TranscoderStreamSource transcoderStreamSource = liveStreamTranscoder.getTranscodingStream().getSource();

		this.sessionVideo = transcodingSession.getSessionVideo();
		// The source video keeps per-frame info by timecode; it is where extra data and caption
		// SEI units are looked up.
		this.sourceVideo = transcoderStreamSource.getVideo();
		
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);

		this.sortSender = transcodingSession.getSortAdderWorker(destinationName);

		// Shares the session video lock, so this worker's queue, the frame-skip state and the
		// decoder parameters are all guarded by the same monitor as the rest of the video session.
		this.lock = sessionVideo.getLock();
		
		passThroughEnabled = transcoderStreamDestinationVideo.isPassThrough();
		disabled = transcoderStreamDestinationVideo.isDisable();
		
		// Pass-through and disabled outputs register no frame size. setupEncoder creates no native
		// encoder for them, and frameSize stays null.
		if (!passThroughEnabled && !disabled)
		{
			// Rounding of the output size depends on the destination codec. The frame size
			// registered here is later looked up by setupEncoder to get its buffer index and
			// actual dimensions.
			int codecIdToFrameSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(transcoderStreamDestinationVideo.getCodec());
			
			frameSize = new TranscoderVideoFrameSize(transcoderStreamDestinationVideo.getFrameSizeWidth(), transcoderStreamDestinationVideo.getFrameSizeHeight(),
					transcoderStreamDestinationVideo.getFrameSizeFitMode(), transcoderStreamDestinationVideo.getCrop(), transcoderStreamDestinationVideo.getSrcRect(), transcoderStreamDestinationVideo.getFourcc(),
					codecIdToFrameSizeRound);
			
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.videoDestination = transcoderStreamDestinationVideo;
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
		
		// The profile name is converted to the numeric id that is handed to
		// videoEncoderSetDefaults.
		this.profileId = TranscoderStreamUtils.videoProfileToId(transcoderStreamDestinationVideo.getProfile());
			
		codecId = transcoderStreamDestinationVideo.getCodec();
		
		skipFrameCount = transcoderStreamDestinationVideo.getSkipFrameCount();

		// Cached encode state for this destination. run uses it for the skip and key-frame
		// settings, and the codec-config senders use it to store codec info.
		this.sessionVideoEncode = sessionVideo.getEncode(destinationName);
		
		keyFrameFollowSource = transcoderStreamDestinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = transcoderStreamDestinationVideo.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThroughEnabled;
	}

	/**
	 * Stores the decoded source size and frame rate on the shared session under the lock.
	 * setupEncoder reads the rate from there, so these values must be in place before it runs for
	 * the encoder to get the intended rate.
	 */
	public void setSourceVideoParams(int sourceWidth, int sourceHeight, double sourceFps)
	{
		synchronized(lock)
		{
    		this.sessionVideo.setDecoderWidth(sourceWidth);
    		this.sessionVideo.setDecoderHeight(sourceHeight);
    		this.sessionVideo.setDecoderFrameRate(sourceFps);
		}		
	}

	/**
	 * Builds the native encoder as a chain of calls in which each step runs only if the previous
	 * one returned 0; the failing step is logged and the chain stops there. Pass-through and
	 * disabled outputs skip the whole chain. Whatever happens, including a caught exception, the
	 * method ends by marking the session encode as set up and notifying the transcoder, so the
	 * notification is sent even when no encoder could be built.
	 */
	public void setupEncoder()
	{
		long ret = 0;
		TranscoderLongByReference encoderIdRef;
		try
		{
			if (videoDestination.isPassThrough() || videoDestination.isDisable())
			{
				
			}
			else
			{			
				// Returns null when the size registered in init is missing; in that case no
				// encoder is created, but setup is still marked done.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(this.frameSize);
				
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(13 * 49, "")+getContextStr()+Base64.lastIndexOf(-27 - 50, "")+frameSize.toString());
				}
				else
				{
					this.frameSizeIndex = frameSizeHolder.getFrameIndex();
					videoDestination.setFrameSizeIndex(frameSizeIndex);
					
					int cropNativeArray[] = this.videoDestination.getCrop();
					int srcRectNativeArray[] = this.videoDestination.getSrcRect();
					
					// The output rate is the decoded rate divided by skipFrameCount plus one: a 30
					// fps source with skipFrameCount 2 gives 30 / 3 = 10 fps.
					double frameRate = this.sessionVideo.getDecoderFrameRate();
					
					if (skipFrameCount>0)
						frameRate = frameRate / (double)(skipFrameCount +1);
					
					// Crop takes precedence over the source rectangle, and only one of them is
					// sent. Each is copied from int into the long[4] the native call takes, so
					// both arrays need at least four entries.
					if (cropNativeArray != null)
					{
						long crop[] = new long[4];
						for(int i=0; i<4; i++)
							crop[i] = cropNativeArray[i];
						
						nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, crop);
					}
					else if (srcRectNativeArray != null)
					{
						long srcRect[] = new long[4];
						for(int i=0; i<4; i++)
							srcRect[i] = srcRectNativeArray[i];
						
						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcRect);						
					}
					
					encoderIdRef = new TranscoderLongByReference();
					// The codec and implementation chosen for the destination select the native
					// encoder; the id returned in encoderIdRef identifies it in every later call.
					ret = nativeSession.videoEncoderAdd(this.nativeObj, videoDestination.getCodec(), videoDestination.getImplementation(), encoderIdRef);
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(899 / 169, "")+getContextStr()+JSON.indexOf("", 576 / 95)+FLVUtils.videoCodecToString(videoDestination.getCodec()));
					}
					else
					{
						encoderId = encoderIdRef.value;
						// Registers the encoder id, prefixed, against the destination name in the
						// session's log context map.
						this.transcodingSession.addLogContextMap(Base64.lastIndexOf(5 * 47, "") + this.encoderId, destinationName);
						doNativeLogging();
						// Defaults are set first. Later calls then set the frame rate, bitrate,
						// size, key-frame mode and GPU on the same encoder.
						ret = nativeSession.videoEncoderSetDefaults(this.nativeObj, this.encoderId, this.profileId, this.encoderDefaultFlags);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(69 - 17, "")+getContextStr()+JSON.indexOf("", 6 + 108)+FLVUtils.videoCodecToString(videoDestination.getCodec())+JSON.indexOf("", 1278 / 223)+ret);
						}
						else
						{
							ret = nativeSession.videoEncoderSetFrameRate(this.nativeObj, this.encoderId, frameRate);
							doNativeLogging();
							if (ret != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(107 - 94, "")+getContextStr()+Base64.lastIndexOf(108 + 33, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.lastIndexOf(2 - -11, "")+ret);
							}
							else
							{
								ret = nativeSession.videoEncoderSetBitrate(this.nativeObj, this.encoderId, videoDestination.getBitrate());
								doNativeLogging();
								if (ret != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", -64 - 59)+getContextStr()+Base64.lastIndexOf(37 * 3, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.lastIndexOf(-33 - 15, "")+ret);
								}
								else
								{
									// Uses the holder's actual dimensions, the same values later
									// stored on the session encode and used for the VP8 codec
									// info.
									ret = nativeSession.videoEncoderSetFrameSize(this.nativeObj, this.encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									doNativeLogging();
									if (ret != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 30 - 4)+getContextStr()+JSON.indexOf("", -31 - 45)+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.lastIndexOf(57 - -50, "")+ret);
									}
									else
									{
										// Passing 1 lets the encoder follow the source key frames.
										// Passing 0 leaves key-frame choice to run, which then
										// gives an explicit frame type with each frame.
										ret = nativeSession.videoEncoderSetKeyFrameFollow(this.nativeObj, this.encoderId, videoDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
										doNativeLogging();
										if (ret != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(36 - -37, "")+getContextStr()+Base64.lastIndexOf(58 - 57, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+JSON.indexOf("", 1295 / 220)+ret);
										}
										else
										{
											ret = nativeSession.videoEncoderSetGPUID(this.nativeObj, this.encoderId, videoDestination.getGPUID());
											doNativeLogging();
											if (ret != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(35 * 17, "")+getContextStr()+Base64.lastIndexOf(35 * 21, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+JSON.indexOf("", -31 - 21)+ret);
											}
											else
											{

												// Free-form encoding parameters are resolved to
												// native values for this codec and implementation. A
												// failure to set them is only logged, and the chain
												// still continues to applyParameters.
												Map<String, String> encodingParameters = videoDestination.getEncodingParameters();
												if (encodingParameters != null && encodingParameters.size() > 0)
												{
													List<TranscoderNativeParameterValue> nativeParameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, videoDestination.getCodec(), videoDestination.getImplementation());
													if (nativeParameterList != null && nativeParameterList.size() > 0)
													{
														TranscoderNativeParameterValue settingValues[] = nativeParameterList.toArray(new TranscoderNativeParameterValue[nativeParameterList.size()]);
														ret = nativeSession.videoEncoderSetParameterValues(this.nativeObj, this.encoderId, settingValues);
														doNativeLogging();
														if (ret != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-39 - -10, "")+getContextStr()+JSON.indexOf("", 603 / 91)+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.lastIndexOf(443 / 77, "")+ret);
														}
													}
												}
												
												// Applies all the settings gathered so far;
												// initialize is called only after this succeeds.
												ret = nativeSession.videoEncoderApplyParameters(this.nativeObj, this.encoderId);
												doNativeLogging();
												if (ret != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(607 / 167, "")+getContextStr()+JSON.indexOf("", 88 + 91)+FLVUtils.videoCodecToString(videoDestination.getCodec())+JSON.indexOf("", -52 - -59)+ret);
												}
												else
												{
													// Optional diagnostics: reads back every parameter
													// for this implementation, orders them by
													// settingIndex through the TreeMap, and logs type,
													// description, group, name and value for each.
													if (videoDestination.isLogEncodingParameters())
													{
														List<? extends TranscoderNativeParameterValue> nativeParameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(videoDestination.getCodec(), videoDestination.getImplementation(), true);
														if (nativeParameterList != null && nativeParameterList.size() > 0)
														{
															TranscoderNativeParameterValue settingValues[] = nativeParameterList.toArray(new TranscoderNativeParameterValue[nativeParameterList.size()]);
															ret = nativeSession.videoEncoderGetParameterValues(this.nativeObj, this.encoderId, settingValues);
															doNativeLogging();
															if (ret != 0)
															{
																WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(853 / 202, "")+getContextStr()+Base64.lastIndexOf(29 * 37, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.lastIndexOf(-27 - -30, "")+ret);
															}
															else
															{
																Map<Integer, TranscoderNativeParameterHolder> settingValuesSorted = new TreeMap<Integer, TranscoderNativeParameterHolder>();
																
																for(int i = 0; i < settingValues.length; i++)
																{
																	// The cast requires the list from
																	// getVideoEncodeParameterListByImplementation to
																	// hold only TranscoderNativeParameterHolder
																	// instances.
																	TranscoderNativeParameterHolder nativeParameterHolder = (TranscoderNativeParameterHolder)settingValues[i];
																	settingValuesSorted.put(new Integer(nativeParameterHolder.settingIndex), nativeParameterHolder);
																}
																
																WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
																
																logger.info(JSON.indexOf("", 29 * 39)+getContextStr()+JSON.indexOf("", 299 / 90));
																
																for(Integer index: settingValuesSorted.keySet())
																{
																	TranscoderNativeParameterHolder nativeParameterHolder = settingValuesSorted.get(index);
																	
																	logger.info(Base64.lastIndexOf(57 * 47, "")+nativeParameterHolder.dataTypeToString()+JSON.indexOf("", -27 - 11)+nativeParameterHolder.getDescription());
																	logger.info(nativeParameterHolder.getGroupName()+""+nativeParameterHolder.getVariableName()+JSON.indexOf("", 1 + 43)+nativeParameterHolder.valueToString());
																}
															}
														}
													}
													
													ret = nativeSession.videoEncoderInitialize(this.nativeObj, this.encoderId);
													doNativeLogging();
													if (ret != 0)
													{
														WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(209 / 33, "")+getContextStr()+Base64.lastIndexOf(625 / 100, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.lastIndexOf(49 * 63, "")+ret);
													}
													else
													{
														// After a successful initialize, the real output
														// size and rate are recorded on the session encode,
														// taking the session lock first and then the
														// encode's own lock.
														synchronized(lock)
														{
															TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(destinationName);
															if (sessionVideoEncode != null)
															{
																synchronized(sessionVideoEncode.getLock())
																{
																	sessionVideoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
																	sessionVideoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
																	sessionVideoEncode.setEncoderFrameRate(frameRate);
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
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(1016 / 197, "")+getContextStr()+JSON.indexOf("", 926 / 203)+ret);
		}

		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}

	/**
	 * Builds one line describing the encoded output: destination and bitrate, plus, once codec
	 * info exists, codec, profile, level, coded and display size, and frame rate. For codec ids 7
	 * and 12, profile and level go through the H264Utils name lookups; other codecs print the raw
	 * numbers. The line is logged only when getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfoVideo = sessionVideoEncode.getCodecInfo();

		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append(Base64.lastIndexOf(13 * 55, "")+destinationName+JSON.indexOf("", 1209 / 202));
		strBuf.append(JSON.indexOf("", 9 * 25)+videoDestination.getBitrate()+Base64.lastIndexOf(41 - 20, ""));
		
		if (codecInfoVideo != null)
		{
			strBuf.append(JSON.indexOf("", -11 - -25)+FLVUtils.videoCodecToString(codecInfoVideo.getCodecId())+JSON.indexOf("", 9 * 15));

			strBuf.append(JSON.indexOf("", 780 / 142)+((codecInfoVideo.getCodecId()==7 || codecInfoVideo.getCodecId()==12) ? H264Utils.profileIDCToString(codecInfoVideo.getVideoProfile()) : codecInfoVideo.getVideoProfile()+"")+Base64.lastIndexOf(653 / 109, ""));
			strBuf.append(Base64.lastIndexOf(24 - 47, "")+((codecInfoVideo.getCodecId()==7 || codecInfoVideo.getCodecId()==12) ? H264Utils.levelIDCToString(codecInfoVideo.getVideoLevel()) : codecInfoVideo.getVideoLevel()+"")+JSON.indexOf("", 517 / 107));

			strBuf.append(Base64.lastIndexOf(62 - 21, "")+codecInfoVideo.getVideoWidth()+""+codecInfoVideo.getVideoHeight()+JSON.indexOf("", 68 - 67));
			strBuf.append(Base64.lastIndexOf(-22 - 43, "")+codecInfoVideo.getDisplayWidth()+""+codecInfoVideo.getDisplayHeight()+Base64.lastIndexOf(28 + 8, ""));

			strBuf.append(Base64.lastIndexOf(71 + 73, "")+codecInfoVideo.getFrameRate());
		}
		
		if (!videoDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+strBuf.toString()+"", null, Base64.lastIndexOf(28 - 56, ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Both add methods append and call runIfNeeded inside the same lock, so a queued item is
	 * visible to isWorkWaiting and run as soon as it is added.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}		
	}

	public void addEncoderFrame(TranscoderDecodedFrame transcoderDecodedFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(transcoderDecodedFrame));
			runIfNeeded();
		}		
	}
	
	/**
	 * Runs native preprocessing for this encoder on the buffer slot of the given frame, without
	 * taking lock. The slot is the frame counter modulo the session's total encoder frames: frame
	 * 17 with 8 buffers uses slot 1. Failures are logged and not reported to the caller.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame transcoderDecodedFrame)
	{
		try
		{
			long ret = 0;
			
			ret = nativeSession.videoEncoderPreprocessFrame(this.nativeObj, encoderId, (transcoderDecodedFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.indexOf("", 33 * 57)+destinationName+Base64.lastIndexOf(-50 - 19, "")+ret);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(5 * 19, "")+getContextStr()+JSON.indexOf("", 98 + 71), e);
		}
	}

	/**
	 * Reports work only while the worker is active; when it is not, queued frames are left in
	 * place.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return frameQueue.size()>0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Looks up source frame info by absolute timecode and returns its extra data passed through
	 * AMFPacket.extraDataClone. Returns null when the frame or its extra data is missing.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long absTimecodeofPacket)
	{
		Map<String, IAMFPacketExtraData> frameExtraDataMap = null;
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(absTimecodeofPacket);
		//try to get the extra data
		if (frameInfo != null)
		{ 
			frameExtraDataMap = frameInfo.getExtraData();
			if (frameExtraDataMap != null)
				frameExtraDataMap = AMFPacket.extraDataClone(frameExtraDataMap);
		}

		return frameExtraDataMap;
	}

	/**
	 * Sends one encoded H.264 packet. It first optionally replaces the packet's caption SEI with
	 * the source frame's, then prefixes a five-byte header. Returns true once a non-empty packet
	 * reaches the send step, even if the send itself threw and was logged. Returns false for a
	 * null or empty buffer, or for an error before sending.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder transcoderEncodeFrameHolder, TranscoderPacket transcoderPacket)
	{
		boolean sent = false;
		try
		{
			if (transcoderPacket.buffer != null && transcoderPacket.len>0L)
			{
				// Only the offset goes into the header, as the 24-bit composition time; the full
				// timecode is passed to the sorter or publisher separately.
				long absTimecodeofPacket = transcoderPacket.timecodeOffset;
				
				if (videoDestination.isCopyCEA608CaptionsFromSourceStream())
				{
					// Captions are not copied while frames are skipped; the warning is logged once
					// per worker through showCea608Warning.
					if (skipFrameCount>0)
					{
						if (showCea608Warning)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 1501 / 247)+getContextStr()+JSON.indexOf("", 1141 / 215));
							showCea608Warning = false;
						}
					}
					else
					{
						// Source frame info is found by timecode plus offset, the same key that
						// getFrameExtraData uses.
						TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(transcoderPacket.timecode+transcoderPacket.timecodeOffset);
						if (frameInfo != null)
						{
							List<IPacketFragment> userDataSEIUnits = frameInfo.getSEINALUnits();
							if (userDataSEIUnits != null)
							{
								H264SEIMessage userDataUnregMsg = null;
								
								// Scans the source SEI units for the first message with payload
								// type 4, which is registered user data in H.264 and is where
								// CEA-608 captions are carried. The scan stops at the first unit
								// that yields no messages.
								for(IPacketFragment packetFragment : userDataSEIUnits)
								{
									int nalUnitLen = 0;

									H264SEIMessages seiMessages = new H264SEIMessages();
									H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, nalUnitLen, packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());

									if (seiMessages.isEmpty())
										break;

									int seiMessageCount = seiMessages.getMessageCount();
									
									for(int i=0; i<seiMessageCount; i++)
									{
										H264SEIMessage h264SEIMessage = seiMessages.getMessage(i);
										if (h264SEIMessage.getPayloadType() == 4)
										{
											userDataUnregMsg = h264SEIMessage;
											break;
										}
									}

									if (userDataUnregMsg != null)
										break;
								}
								
								if (userDataUnregMsg != null)
								{									
									// Parses the SEI messages already in the encoded frame and
									// drops its first payload type 4 message, so that only one
									// caption message remains. If the frame has no SEI messages,
									// an empty set is started instead.
									H264SEIMessages outAVCMessages = H264SEIMessages.extractSEIMessages(transcoderPacket.buffer, 0, (int)transcoderPacket.len, nalUnitLength);
									
									if (outAVCMessages != null)
									{
										int seiMessageCount = outAVCMessages.getMessageCount();
										for(int i=0; i<seiMessageCount; i++)
										{
											H264SEIMessage outMsg = outAVCMessages.getMessage(i);
											if (outMsg.getPayloadType() == 4)
											{
												outAVCMessages.removeMessage(i);
												break;
											}
										}
									}
									else
									{
										outAVCMessages = new H264SEIMessages();
									}
									
									// The source message is marked with unit id -1 before it is
									// added, and setModified makes injectSEIMessages rebuild the
									// frame. The buffer and len are then replaced with the
									// rewritten bytes.
									userDataUnregMsg.setSEIUnitID(-1);
									outAVCMessages.addMessage(userDataUnregMsg);
									outAVCMessages.setModified(true);
									
									transcoderPacket.buffer = outAVCMessages.injectSEIMessages(transcoderPacket.buffer, 0, (int)transcoderPacket.len, nalUnitLength).toByteArray(true);
									transcoderPacket.len = transcoderPacket.buffer.length;
								}
							}
						}
					}
				}
				
				// FLV video tag header: byte 0 holds the frame type in the high nibble and the
				// codec id in the low one, byte 1 is 1 for a coded frame (config uses 0), and
				// bytes 2 to 4 hold the offset big-endian. For codecId 7, frameType 1 and offset
				// 66, the bytes are 0x17, 1, 0, 0, 0x42.
				byte visualFrameHeader[] = new byte[5];
				visualFrameHeader[0] = (byte)(codecId + (transcoderPacket.frameType << 4));
				visualFrameHeader[1] = 1;	
				visualFrameHeader[2] = (byte)((absTimecodeofPacket>>(long)16)&0xff);
				visualFrameHeader[3] = (byte)((absTimecodeofPacket>>(long)8)&0xff);
				visualFrameHeader[4] = (byte)(absTimecodeofPacket&0xff);

				try
				{
					Map<String, IAMFPacketExtraData> frameExtraDataMap = getFrameExtraData(transcoderPacket.timecode+transcoderPacket.timecodeOffset);

					// With a packet sorter, header and payload are queued as two fragments with
					// tag type 9 (video) and this destination's sort sender. Otherwise they are
					// written to the publisher under the destination lock, declaring the total
					// length first and then adding both parts. When there is no publisher, the
					// packet is dropped.
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{						
						TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, frameExtraDataMap);
						psHolder.addFragment(visualFrameHeader, 0, visualFrameHeader.length);
						psHolder.addFragment(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
						
						packetSorterSession.addVideoPacket(destinationName, psHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(visualFrameHeader.length+transcoderPacket.len), transcoderPacket.timecode, frameExtraDataMap);
								publisher.addVideoDataInc(visualFrameHeader, 0, visualFrameHeader.length);
								publisher.addVideoDataInc(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 103 - 80)+getContextStr()+JSON.indexOf("", 78 + 126), e);
				}
				
				sent = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 47 * 5)+getContextStr()+Base64.lastIndexOf(90 - 79, ""), e);
		}
		return sent;
	}

	/**
	 * Works like sendH264Frame without the caption handling: builds the five-byte header with the
	 * offset as composition time and sends it along with the payload.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder transcoderEncodeFrameHolder, TranscoderPacket transcoderPacket)
	{
		boolean sent = false;
		try
		{
			if (transcoderPacket.buffer != null && transcoderPacket.len>0L)
			{
				long absTimecodeofPacket = transcoderPacket.timecodeOffset;
								
				byte visualFrameHeader[] = new byte[5];
				visualFrameHeader[0] = (byte)(codecId + (transcoderPacket.frameType << 4));
				visualFrameHeader[1] = 1;	
				visualFrameHeader[2] = (byte)((absTimecodeofPacket>>(long)16)&0xff);
				visualFrameHeader[3] = (byte)((absTimecodeofPacket>>(long)8)&0xff);
				visualFrameHeader[4] = (byte)(absTimecodeofPacket&0xff);

				try
				{
					Map<String, IAMFPacketExtraData> frameExtraDataMap = getFrameExtraData(transcoderPacket.timecode+transcoderPacket.timecodeOffset);

					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{						
						TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, frameExtraDataMap);
						psHolder.addFragment(visualFrameHeader, 0, visualFrameHeader.length);
						psHolder.addFragment(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
						
						packetSorterSession.addVideoPacket(destinationName, psHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(visualFrameHeader.length+transcoderPacket.len), transcoderPacket.timecode, frameExtraDataMap);
								publisher.addVideoDataInc(visualFrameHeader, 0, visualFrameHeader.length);
								publisher.addVideoDataInc(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(5 * 35, "")+getContextStr()+JSON.indexOf("", 203 / 34), e);
				}
				
				sent = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", -11 - 30)+getContextStr()+JSON.indexOf("", 836 / 231), e);
		}
		return sent;
	}

	/**
	 * VP8 frames use the same five-byte header layout, but with zero composition time, since the
	 * offset is not used.
	 */
	public boolean sendVP8Frame(TranscoderPacket transcoderPacket)
	{
		boolean sent = false;
		try
		{
			if (transcoderPacket.buffer != null && transcoderPacket.len>0L)
			{
				byte visualFrameHeader[] = new byte[5];	
				visualFrameHeader[0] = (byte)(codecId + (transcoderPacket.frameType << 4));
				visualFrameHeader[1] = 1;	
				visualFrameHeader[2] = 0;
				visualFrameHeader[3] = 0;
				visualFrameHeader[4] = 0;
				try
				{
					Map<String, IAMFPacketExtraData> frameExtraDataMap = getFrameExtraData(transcoderPacket.timecode+transcoderPacket.timecodeOffset);

					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{						
						TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, frameExtraDataMap);
						psHolder.addFragment(visualFrameHeader, 0, visualFrameHeader.length);
						psHolder.addFragment(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
						
						packetSorterSession.addVideoPacket(destinationName, psHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(transcoderPacket.len+visualFrameHeader.length), transcoderPacket.timecode, frameExtraDataMap);
								publisher.addVideoDataInc(visualFrameHeader, 0, visualFrameHeader.length);
								publisher.addVideoDataInc(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-45 - -53, "")+getContextStr()+Base64.lastIndexOf(1290 / 253, ""), e);
				}
				
				sent = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 206 / 35)+getContextStr()+JSON.indexOf("", 7 * 31), e);
		}
		return sent;
	}

	/**
	 * H.263 output gets only the one header byte of frame type and codec id, with no packet type
	 * and no time offset.
	 */
	public boolean sendH263Frame(TranscoderPacket transcoderPacket)
	{
		boolean sent = false;
		try
		{
			if (transcoderPacket.buffer != null && transcoderPacket.len>0L)
			{
				byte visualFrameHeader[] = new byte[1];
				visualFrameHeader[0] = (byte)(codecId + (transcoderPacket.frameType << 4));

				try
				{
					Map<String, IAMFPacketExtraData> frameExtraDataMap = getFrameExtraData(transcoderPacket.timecode+transcoderPacket.timecodeOffset);

					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{						
						TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, frameExtraDataMap);
						psHolder.addFragment(visualFrameHeader, 0, visualFrameHeader.length);
						psHolder.addFragment(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
						
						packetSorterSession.addVideoPacket(destinationName, psHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(transcoderPacket.len+visualFrameHeader.length), transcoderPacket.timecode, frameExtraDataMap);
								publisher.addVideoDataInc(visualFrameHeader, 0, visualFrameHeader.length);
								publisher.addVideoDataInc(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 9 * 47)+getContextStr()+JSON.indexOf("", 25 * 39), e);
				}
				
				sent = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 719 / 146)+getContextStr()+JSON.indexOf("", 118 + 61), e);
		}
		return sent;
	}	

	/**
	 * Forwards a pass-through packet's bytes unchanged, with no header added, timed by the
	 * packet's absolute timecode. Extra data is looked up at that timecode plus the video offset
	 * from FLVUtils. Returns true unless an exception was caught.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean sent = false;
		try
		{
			Map<String, IAMFPacketExtraData> frameExtraDataMap = getFrameExtraData(amfPacket.getAbsTimecode()+FLVUtils.getVideoTimecodeOffset(amfPacket));

			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{						
				TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sortSender, 9, amfPacket.getAbsTimecode(), frameExtraDataMap);
				psHolder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				
				packetSorterSession.addVideoPacket(destinationName, psHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
					}
				}
			}
			
			sent = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-5 - 60, "")+getContextStr()+Base64.lastIndexOf(447 / 137, ""), e);
		}
		
		return sent;
	}

	/**
	 * Nothing is sent for H.263 config; returning true lets run clear the pending-config flag at
	 * once.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		return true;
	}

	/**
	 * Builds VP8 codec info from the registered output size and the skip-adjusted decoder rate,
	 * then stores, announces and logs it before sending a WebM track description as the config
	 * packet. The frame rate is set only when it is positive, so a rate of 0 leaves it unset.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean sent = false;

		try
		{
			MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();

			TranscoderVideoFrameSizeHolder frameSize = sessionVideo.getEncoderFrameSize(this.frameSize);

			codecInfoVideo.setCodecId(8);
			codecInfoVideo.setVideoWidth((int)frameSize.getActualWidth());
			codecInfoVideo.setVideoHeight((int)frameSize.getActualHeight());
			codecInfoVideo.setDisplayWidth((int)frameSize.getActualWidth());
			codecInfoVideo.setDisplayHeight((int)frameSize.getActualHeight());
			double frameRate = this.sessionVideo.getDecoderFrameRate();
			
			if (this.skipFrameCount>0)
				frameRate = frameRate / (double)(this.skipFrameCount +1);

			if (frameRate > 0)
				codecInfoVideo.setFrameRate(frameRate);

			sessionVideoEncode.setCodecInfo(codecInfoVideo);
			
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);

			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
			
			logCodecInfo();
			
			// cd is passed as 5, and the first five bytes of the returned array are then
			// overwritten with a header. The value 24 equals 0x10 + 8, the same form the H.264 and
			// H.265 config headers compute with codec id 8; it is followed by four zeros.
			int cd = 5;

			byte ptrack[] = WebMUtils.videoCodecConfigToWebMTrack(codecInfoVideo, 0, cd);

			ptrack[0] = 24;
			ptrack[1] = 0;
			ptrack[2] = 0;
			ptrack[3] = 0;
			ptrack[4] = 0;

			try
			{
				Map<String, IAMFPacketExtraData> frameExtraDataMap = getFrameExtraData(packet.timecode+packet.timecodeOffset);

				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{						
					TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, frameExtraDataMap);
					psHolder.addFragment(ptrack, 0, ptrack.length);
					
					packetSorterSession.addVideoPacket(destinationName, psHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(ptrack.length, packet.timecode, frameExtraDataMap);
							publisher.addVideoDataInc(ptrack, 0, ptrack.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 35 - 13)+getContextStr()+Base64.lastIndexOf(45 * 15, ""), e);
			}
			
			sent = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(57 * 19, "")+getContextStr()+Base64.lastIndexOf(-32 - -61, ""), e);
		}

		return sent;
	}

	/**
	 * Derives the codec config from the encoded frame itself: parameter sets are extracted, turned
	 * into AVCC bytes, and decoded back to read profile, level, sizes and rate. The result is
	 * stored on the session encode and the destination, announced and logged, and nalUnitLength is
	 * taken from it for later SEI rewriting. Returns false when the packet is empty or any of the
	 * three steps yields null; run then keeps the config pending, and the packet is not sent as a
	 * frame.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket transcoderPacket)
	{
		boolean sent = false;
		try
		{
			if (transcoderPacket.buffer != null && transcoderPacket.len>0L)
			{
				RTPPacketCodecConfigInfo codecInfoAVCC = H264Utils.extractCodecConfigFromFrame(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
				if (codecInfoAVCC != null)
				{
					byte[] codecConfigBytesAVCC = H264Utils.codecConfigInfoToAVCC(codecInfoAVCC);
	
					if (codecConfigBytesAVCC != null)
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfigBytesAVCC, 0);
						if (h264CodecConfigInfo != null)
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
							codecInfoVideo.setCodecConfig(codecConfigBytesAVCC);
	
							nalUnitLength = h264CodecConfigInfo.getNALUnitLen();
							
							sessionVideoEncode.setCodecInfo(codecInfoVideo);
							
							sessionDestination.updateEncodeCodecInfoVideo(transcoderPacket.timecode, codecInfoVideo);
	
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
							
							logCodecInfo();
							
							int cd = 0;
	
							// codec config header; the AVCC bytes follow as a separate fragment
							byte ptrack[] = new byte[5];
	
							// 0x10 + codecId marks a key frame of this codec. Byte 1 is 0 for a
							// sequence header, and the time bytes are zero.
							ptrack[cd++] = (byte)(0x10 + codecId);
							ptrack[cd++] = 0;	
							ptrack[cd++] = (byte)((0>>16)&0xff);
							ptrack[cd++] = (byte)((0>>8)&0xff);
							ptrack[cd++] = (byte)(0&0xff);
	
							try
							{
								Map<String, IAMFPacketExtraData> frameExtraDataMap = getFrameExtraData(transcoderPacket.timecode+transcoderPacket.timecodeOffset);

								TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
								if (packetSorterSession != null)
								{						
									TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, frameExtraDataMap);
									psHolder.addFragment(ptrack, 0, ptrack.length);
									psHolder.addFragment(codecConfigBytesAVCC, 0, codecConfigBytesAVCC.length);
									
									packetSorterSession.addVideoPacket(destinationName, psHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(ptrack.length+codecConfigBytesAVCC.length, transcoderPacket.timecode, frameExtraDataMap);
											publisher.addVideoDataInc(ptrack, 0, ptrack.length);
											publisher.addVideoDataInc(codecConfigBytesAVCC, 0, codecConfigBytesAVCC.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 38 - 13)+getContextStr()+Base64.lastIndexOf(-56 - 16, ""), e);
							}
							sent = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(5 - -40, "")+getContextStr()+Base64.lastIndexOf(24 + 20, ""), e);
		}
		return sent;
	}

	/**
	 * The H.265 counterpart of sendH264CodecConfig, using HVCC bytes and codec id 12, with the
	 * same return rules.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket transcoderPacket)
	{
		boolean sent = false;
		try
		{
			if (transcoderPacket.buffer != null && transcoderPacket.len>0L)
			{
				RTPPacketCodecConfigInfo codecInfoHVCC = H265Utils.extractCodecConfigFromFrame(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
				if (codecInfoHVCC != null)
				{
					byte[] codecConfigBytesHVCC = H265Utils.codecConfigInfoToHVCC(codecInfoHVCC);
	
					if (codecConfigBytesHVCC != null)
					{
						H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(codecConfigBytesHVCC, 0);
						if (h265CodecConfigInfo != null)
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
							codecInfoVideo.setCodecId(12);
							codecInfoVideo.setVideoLevel(h265CodecConfigInfo.getLevel());
							codecInfoVideo.setVideoProfile(h265CodecConfigInfo.getProfile());
							codecInfoVideo.setVideoWidth(h265CodecConfigInfo.getFrameWidth());
							codecInfoVideo.setVideoHeight(h265CodecConfigInfo.getFrameHeight());
							codecInfoVideo.setDisplayWidth(h265CodecConfigInfo.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(h265CodecConfigInfo.getDisplayHeight());
							codecInfoVideo.setFrameRate(h265CodecConfigInfo.getFrameRate());
							codecInfoVideo.setCodecConfig(codecConfigBytesHVCC);
	
							nalUnitLength = h265CodecConfigInfo.getNALUnitLen();
							
							sessionVideoEncode.setCodecInfo(codecInfoVideo);
							
							sessionDestination.updateEncodeCodecInfoVideo(transcoderPacket.timecode, codecInfoVideo);
	
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
							
							logCodecInfo();
							
							int cd = 0;
	
							// codec config header; the HVCC bytes follow as a separate fragment
							byte ptrack[] = new byte[5];
	
							ptrack[cd++] = (byte)(0x10 + codecId);
							ptrack[cd++] = 0;	
							ptrack[cd++] = (byte)((0>>16)&0xff);
							ptrack[cd++] = (byte)((0>>8)&0xff);
							ptrack[cd++] = (byte)(0&0xff);
	
							try
							{
								Map<String, IAMFPacketExtraData> frameExtraDataMap = getFrameExtraData(transcoderPacket.timecode+transcoderPacket.timecodeOffset);

								TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
								if (packetSorterSession != null)
								{						
									TranscoderPacketSorterHolder psHolder = new TranscoderPacketSorterHolder(sortSender, 9, transcoderPacket.timecode, frameExtraDataMap);
									psHolder.addFragment(ptrack, 0, ptrack.length);
									psHolder.addFragment(codecConfigBytesHVCC, 0, codecConfigBytesHVCC.length);
									
									packetSorterSession.addVideoPacket(destinationName, psHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(ptrack.length+codecConfigBytesHVCC.length, transcoderPacket.timecode, frameExtraDataMap);
											publisher.addVideoDataInc(ptrack, 0, ptrack.length);
											publisher.addVideoDataInc(codecConfigBytesHVCC, 0, codecConfigBytesHVCC.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", -24 + 41)+getContextStr()+JSON.indexOf("", 837 / 237), e);
							}
							sent = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 15 * 49)+getContextStr()+Base64.lastIndexOf(-10 - 41, ""), e);
		}
		return sent;
	}
	
	/**
	 * Sets the video codec id on the publisher's stream under the destination lock; it does
	 * nothing when there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}

	/**
	 * Drains frameQueue one item per loop. It stops when the worker is inactive, the queue is
	 * empty, or more than maxCycleCount items have been handled in this pass. Each decoded-frame
	 * item is checked against the skip rules and encoded, its frame grabs are served, and every
	 * output packet is sent, after any pending codec config. Pass-through items are forwarded as
	 * they are. Exceptions are logged, and the loop continues.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder transcoderEncodeFrameHolder = null;
				synchronized(lock)
				{
					boolean isDone = false;
					if (!active || cycleCount > maxCycleCount)
						isDone = true;
					else if (frameQueue.size() > 0)
					{
						transcoderEncodeFrameHolder = frameQueue.remove(0);
						cycleCount++;
					}
					else
						isDone = true;			

					// isRunning is cleared and runIfNeeded is called while still holding lock, the
					// same monitor that addEncoderFrame and addPassThroughPacket take before
					// queuing and calling runIfNeeded.
					if (isDone)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// An item holds either a decoded frame or an AMF packet, and each of the two
				// branches below tests for its own part.
				if (transcoderEncodeFrameHolder.encoderNextFrame != null)
				{
					boolean canEncode = true;
	
					synchronized(lock)
					{
						// Skip settings combine the destination count with the session encode's.
						// Key-frames-only mode encodes only frames of type 1. Otherwise, non-key
						// frames are dropped until framesSkipped reaches the count: with a count
						// of 2, two non-key frames are dropped, the third is encoded and the
						// counter resets, and a key frame is always encoded and resets it. A
						// disabled output never encodes. The counter is written back for the next
						// frame.
						int skipFrameCount = this.skipFrameCount + this.sessionVideoEncode.getSkipFrameCount();
						boolean keyframesOnly = this.sessionVideoEncode.isKeyFramesOnly();
						int framesSkipped = this.sessionVideoEncode.getFramesSkipped();
		
						if (keyframesOnly)
						{
							canEncode = transcoderEncodeFrameHolder.encoderNextFrame.frameType == 1;
							framesSkipped = 0;
						}
						else if (skipFrameCount > 0)
						{
							if (transcoderEncodeFrameHolder.encoderNextFrame.frameType != 1 && framesSkipped < skipFrameCount)
							{
								canEncode = false;
								framesSkipped++;
							}
							else
								framesSkipped = 0;
						}
						else
							framesSkipped = 0;
		
						if (disabled)
							canEncode = false;
						
						sessionVideoEncode.setFramesSkipped(framesSkipped);
					}
					
					if (canEncode)
					{
						try
						{
							long ret;
						
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
		
							long encodeFrameType = 0;
		
							TranscoderNativeVideoFrame nativeFrame;
							
							// With keyFrameFollowSource off, type 1 is requested when the frame
							// count is a multiple of keyFrameInterval and type 2 otherwise: with
							// an interval of 60, count 120 gives 1 and count 121 gives 2. Type 0
							// is passed when following the source. Listeners are notified before
							// and after each encode with this same count.
							long _keyFrameInterval = incFrameCount();
							
							if (!keyFrameFollowSource)
								encodeFrameType =  (_keyFrameInterval % keyFrameInterval) == 0 ? 1 : 2;							
							
							sessionVideoEncode.notifyOnBeforeEncodeFrame(videoDestination, _keyFrameInterval);
		
							// The frame is read from the same modulo buffer slot as in
							// preprocessEncoderFrame. Encoded output is collected separately by
							// videoEncoderGetEncodedFrames and may hold zero packets or several.
							ret = nativeSession.videoEncoderAddFrame(this.nativeObj, this.encoderId, (transcoderEncodeFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex, encodeFrameType);
							doNativeLogging();
							if (ret != 0)
							{
								if (addFrameLogEnabled)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.indexOf("", 7 - -10)+destinationName+JSON.indexOf("", 55 * 19)+ret);
								addFrameLogEnabled = false;								
							}
							else
								addFrameLogEnabled = true;
		
							ret = nativeSession.videoEncoderGetEncodedFrames(this.nativeObj, this.encoderId, packetList);
							doNativeLogging();
							if (ret != 0)
							{
								if (getFramesLogEnabled)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.indexOf("", 14 - 34)+destinationName+JSON.indexOf("", 41 - 45)+ret);
								getFramesLogEnabled = false;
							}								
							else
								getFramesLogEnabled = true;
		
							// check for frame grab
							if (videoDestination.isFrameGrabAvailable())
							{
		                		// Each pending grab is served from the same buffer slot at its
		                		// requested size, and each frame that comes back with bytes is
		                		// handed to the virtual host's handler thread pool.
		                		List<TranscoderFrameGrabHolder> frameGrabHolders = videoDestination.getAndClearPendingFrameGrabs();
		                		
		                		for(TranscoderFrameGrabHolder frameGrabHolder: frameGrabHolders)
		                		{
		                			nativeFrame = new TranscoderNativeVideoFrame();
		                			nativeFrame.setWidth(frameGrabHolder.width);
		                			nativeFrame.setHeight(frameGrabHolder.height);
		        					nativeSession.videoEncoderBufferGetVideoFrame(this.nativeObj, (transcoderEncodeFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex, nativeFrame);

		        					if (nativeFrame.bytes != null)
		        					{
		            					TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeFrame);
		            					
		            					liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
		        					}
		                		}
							}
							
		
							sessionVideoEncode.notifyOnAfterEncodeFrame(videoDestination, _keyFrameInterval);
							Iterator<TranscoderPacket> iter = packetList.iterator();
							while(iter.hasNext())
							{
								TranscoderPacket packet = (TranscoderPacket)iter.next();
		
								// While the destination still needs codec config, config is sent
								// from the current packet first. If that fails, the flag stays
								// set, the packet is not sent as a frame, and the next packet
								// retries. Codec ids other than 7, 12, 8 and 9 clear the flag but
								// have no frame sender, so their packets are not sent.
								boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								
								// check for publisher codec info
								if (sendPublisherCodecConfig)
								{
									setPublishCodec(codecId);
								
									switch(codecId)
									{
										case 7:
											if (sendH264CodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										case 12:
											if (sendH265CodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										case 8:
											if (sendVP8CodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										case 9:
											if (sendH263CodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										default:
											sendPublisherCodecConfig = false;
									}
			
									sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfig);
								}
		
								if (!sendPublisherCodecConfig)
								{
									switch(codecId)
									{
										case 7:
											sendH264Frame(transcoderEncodeFrameHolder, packet);
											break;
										case 12:
											sendH265Frame(transcoderEncodeFrameHolder, packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
										case 9:
											sendH263Frame(packet);
											break;
									}
								}
							}
						}
						catch(Exception ex2)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(14 - -38, "")+destinationName+Base64.lastIndexOf(1060 / 153, ""), ex2);
						}
					}
					// Runs after the encode attempt for skipped, encoded and failed frames alike,
					// so the scaler is told about every decoded frame handed to this worker.
					videoScalerWorker.markEncoderFrameDone(transcoderEncodeFrameHolder.encoderNextFrame.encoderNextFrame);
				}
				
				if (transcoderEncodeFrameHolder.packet != null)
				{
					sendPassThroughPacket(transcoderEncodeFrameHolder.packet);
				}
				
				// Called after every item, whether pass-through or encoded.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(734 / 145, ""), ex);
			}			
		}
    }
}
