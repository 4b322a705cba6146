/*
 * Assembles live audio, video and data packets from incoming chunks, stamps them with timecodes,
 * and publishes them in batches into a shared list that players read. Each addXxxData call adds
 * bytes to the packet being built. When addData reports the packet complete, the packet is
 * inspected for codec configuration, given a delta and absolute timecode and a sequence number,
 * and queued in pendingPackets or the sorter. It is then forwarded through newPacket to the
 * packetizer, transcoder and DVR runners, and checkFlush decides whether to publish. flushPackets
 * builds a fresh list, trims it to maximumLiveLatency and swaps it into playPackets atomically.
 * init must run before any other call; resetTimecodes and close clear the accumulated state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Per-type timing reference for debug logging. Each of a type's first 30 packets overwrites
	 * the wall time and timecode, so the 30th packet becomes the reference. Later packets then log
	 * their drift against it.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int  videoCount = 0;

		long audioWallTime = -1;
		long audioTimecode = -1;
		int  audioCount = 0;

		long dataWallTime = -1;
		long dataTimecode = -1;
		int  dataCount = 0;

		long lastTimecode = -1;
	}
	
	/**
	 * Records one runner call so it can be replayed later by flushDelayed. Type 1 is metadata, 2 a
	 * media packet, 3 a timecode reset, 4 close and 5 shutdown.
	 */
	private class PacketizerDelayHolder
	{
		/**
		 * Stays -1 only if a constructor is bypassed; every constructor sets it.
		 */
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean merged = false;
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean merged)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.merged = merged;
		}
	}

	public static final int DEFAULT_SORTBUFFERSIZE = 250;
	public static final boolean DEFAULT_SORTPACKETS = false;
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush. It is only filled when sortPackets is off;
	 * with sorting on, packets go to packetSorter instead.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Most recent video key frame received since the last flush; flushPackets moves it into
	 * lastKeyFrame and clears it.
	 */
	private AMFPacket lastVideoKeyFrame = null;
	/**
	 * Packets currently under assembly; null between packets. The matching startXxxPacket method
	 * discards a partial one.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Incremented once for every audio, video or data packet that is sent. When sorting is off it
	 * becomes the packet's sequence number, and maxTimecodeSeq is compared against it.
	 */
	private long packetSeq = 0;
	/**
	 * Separate sequence counter applied to packets as they leave the sorter, so sorted output gets
	 * increasing numbers in output order.
	 */
	private long sortedSeq = 0;
	/**
	 * Window in milliseconds, measured back from the newest published packet; trim drops older
	 * packets outside it.
	 */
	private int maximumLiveLatency = 8000;
	/**
	 * Used with maximumLiveLatency to cap the published list length in trim; the defaults give 200
	 * * 8000 / 1000 = 1600 packets.
	 */
	private int maximumPacketsPerSecond = 200;
	/**
	 * Passed as the source argument to every AMFPacket created here.
	 */
	private int src = 0;
	/**
	 * Millisecond offsets added to incoming audio and video timecodes before any other use; data
	 * timecodes are not shifted.
	 */
	private int audioTimecodeShift = 0;
	private int videoTimecodeShift = 0;

	/**
	 * Last timecode accepted per media type, or -1 when none has been accepted since a reset or
	 * close; deltas are computed against these.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;
	/**
	 * Copied from the lastFlush values each time getPlayPackets is called, so they reflect what a
	 * reader has been handed.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Snapshot of the lastXxxTC values taken at each flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	private ThreadPool threadPool = null;
	private boolean notifyEnabled = false;
	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Milliseconds of timecode advance, or of wall-clock time, that trigger a flush in checkFlush.
	 */
	private int flushInterval = 50;
	/**
	 * Highest non-data timecode seen by checkFlush, and the timecode at the last flush; both start
	 * at -1.
	 */
	private long lastTimecode = -1;
	private long lastFlushTimecode = -1;
	/**
	 * Wall-clock time of the latest checkFlush call on the media path, and wall-clock time of the
	 * last flush.
	 */
	private long lastRTTimecode = -1;
	private long lastFlushRTTimecode = -1;
	private boolean debugEnabled = false;
	/**
	 * Reference pair captured at the first flush; timecodeOffset is measured against it.
	 */
	private long baseTimecode = -1;
	private long baseRTTimecode = -1;
	private long lastFlushTime = -1;
	private long lastDebugMillis = -1;
	
	private boolean debugTimecodes = false;
	/**
	 * Wall-clock time elapsed minus timecode time elapsed since the base pair, recomputed at every
	 * flush.
	 */
	private long timecodeOffset = 0;

	/**
	 * Count of consecutive trim calls that removed nothing; at 3 the deeper trim pass runs.
	 */
	private int trimStableCount = 0;
	private boolean trimmedOnce = false;
	
	/**
	 * Highest recent audio or video timecode, and the packetSeq at which it was recorded; atomic
	 * because readers may be on other threads.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);

	/**
	 * Published packet list. It is replaced with a new list on each flush and not modified in
	 * place here, so a reader holding one keeps a consistent view.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> playPacketsCopy = new AtomicReference<List>(new ArrayList());
	/**
	 * Key frame most recently published by a flush, for readers starting playback.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Latest merged metadata packet built in addDataData; onStreamStart hands it to new players.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Set between a video start marker and end marker; while set, video packets are not sent.
	 */
	private boolean videoSkipping = false;
	private boolean videoSkipEnd = false;
	
	/**
	 * Audio codec config packets keyed by timecode. A null value marks the point where the stream
	 * switched to a codec without config. The map also serves as the lock for audioCodecId.
	 */
	private SortedMap<Long,AMFPacket> audioCodecConfigs = new TreeMap<Long,AMFPacket>();
	private int audioCodecConfigCount = 0;
	/**
	 * True until codec info has been announced once. This matters for codecs without a config
	 * packet, which announce only once.
	 */
	private boolean audioCodecInfoPending = true;
	private boolean videoCodecInfoPending = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);
	/**
	 * Video counterpart of audioCodecConfigs; it also guards videoCodecId.
	 */
	private SortedMap<Long,AMFPacket> videoCodecConfigs = new TreeMap<Long,AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);
	/**
	 * Created lazily by initPacketizers; each stays null when no matching definitions were
	 * accepted.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each creation step runs at most once, on the first event processed after the delay gate
	 * opens.
	 */
	private boolean packetizersPending = true;
	private boolean dvrRecordersPending = true;
	private boolean transcodersPending = true;
	/**
	 * Runner calls held back while delayingNotifications is on; replayed in arrival order.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	/**
	 * Starts true. It is cleared for good once the stream has a non-empty name, or once more than
	 * 100 calls have been queued.
	 */
	private boolean delayingNotifications = true;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logAbsTimecodes = false;

	private ThreadedNotify threadedNotify = null;
	
	private boolean fixFrameType = false;
	private boolean fixNalStartcodes = false;
	private int nalFixMode = 3;
	private boolean rebuildSpsPps = false;
	
	private LicenseHolder licenseHolder = null;
	/**
	 * Starts true; the first media call flips it under licenseLock and performs license
	 * registration.
	 */
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes checkFlush and flushPackets between audio, video and data threads.
	 */
	private Object timingLock = new Object();
	
	private PacketTimecodeDebug timecodeDebug = null;
	private String debugStreamName = null;
	
	private boolean metadataKeepFlag = false;
	private boolean replaceMetadataBuffer = false;
	
	private boolean logPackets = false;
	/**
	 * Extra data waiting to be attached to the next packet of that type; consumed and set to null
	 * when the packet is created.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;
	
	private boolean logVideoNalUnits = false;
	
	// wakes up the clients playing this stream and the RTSP sessions in play mode
	// so that queued packets get delivered
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		/**
		 * Each entry is a wake-up token. run removes one per pass, so several flushes during a
		 * pass cause that many further passes.
		 */
		public List notifyQueue = new ArrayList();
		/**
		 * True when no run is active; triggerNotify schedules a new run only in that state.
		 */
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream streamToAdd)
		{
			stream = streamToAdd;
			appInstance = stream.getStreams().getAppInstance();
		}

		public void run()
		{
			// The empty check and the setting of processingCompleted happen under the same lock
			// that triggerNotify uses. This way a token added after the last pass is never left
			// without a run to process it.
			while (true)
			{
				synchronized (notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					notifyQueue.remove(0);
				}

				// Every client playing this stream by name gets doIdle so it can pull newly
				// published packets.
				List<IMediaStream> playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					for (IMediaStream playStream : playStreams)
					{
						Client client = (Client)playStream.getClient();
						client.doIdle();
					}
				}

				// RTP sessions are woken only if their RTSP stream is in play mode and has the
				// same name as this stream.
				List<RTPSession> rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamStreamName = stream.getName();
					for (RTPSession rtpSession : rtpSessions)
					{
						RTPStream rtpSessionStream = rtpSession.getRTSPStream();
						if (rtpSessionStream == null)
							continue;
						if (!rtpSessionStream.isModePlay())
							continue;

						String rtpStreamName = rtpSessionStream.getStreamName();
						if (rtpStreamName == null)
							continue;
						if (!rtpStreamName.equals(streamStreamName))
							continue;

						rtpSession.doIdle();
					}
				}
			}
		}
	}

	/**
	 * Reads the stream's transcoder list and splits it into names. For each non-empty name that
	 * the application's transcoder control accepts, that has a definition in the vhost list and
	 * while transcoding is available, it creates a transcoder. A transcoder is kept only when it
	 * carries a license holder. It then runs the license check, registers with the server and is
	 * stored on the stream and in the local map. A runner is built only if at least one was
	 * stored.
	 */
	private final void createTranscoders()
	{
		int transcoderCount = 0;
		IApplicationInstance appInstance = null;
		IVHost vhost = null;
		Map liveStreamTranscoders = new HashMap();

		String transcoderList = stream.getLiveStreamTranscoderList();
		if (transcoderList != null && transcoderList.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscodersList = vhost.getLiveStreamTranscoderList();
				String[] transcoderNames = transcoderList.replace("", "").replace("", "").split(JSON.indexOf("", 32 + 40));
				for (int i = 0; i < transcoderNames.length; i++)
				{
					String transcoderName = transcoderNames[i].trim();
					if (transcoderName.length() > 0)
					{
						if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
						{
							LiveStreamTranscoderItem liveStreamTranscoderItem = liveStreamTranscodersList.getLiveStreamTranscoderDef(transcoderName);
							if (liveStreamTranscoderItem != null && LiveStreamTranscoder.isTranscoderAvailable())
							{
								ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoderItem, 1);
								if (liveStreamTranscoder != null)
								{
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null)
									{
										// licenceResult stays false unless the template is loaded
										// and the application counter validates the connection. A
										// false result shuts the transcoder down and notifies the
										// application of its destruction.
										boolean licenceResult = false;
										
										if(liveStreamTranscoder.isTemplateLoaded())
										{
											try
											{
												int licenseType = 1;
												BigInteger keyValue1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(88 + 29, ""));
												BigInteger keyValue2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(87 - 21, ""));
												byte[] keyBytes1 = keyValue1.toByteArray();
												byte[] keyBytes2 =  keyValue2.toByteArray();
												
												byte[] validateKey = new byte[ModuleConnect.lc.length];
												byte[] acceptKey = new byte[ModuleConnect.lc.length];
												
												System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
												System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
												
												for(int index=0; index < acceptKey.length; index++)
													acceptKey[index] = (byte) (keyBytes1[(index + 11) % keyBytes1.length] ^ acceptKey[index]);
												
												boolean valid;
												
												// Validation followed by accept or reject is done
												// while holding the server-wide counter. This keeps
												// the two steps together with respect to other
												// threads locking the same counter.
												LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
												LicenseCounter licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
												
												synchronized (licenseCounterServer)
												{
													valid = licenseCounterApp.validateNewConnection(licenseHolder, validateKey);

													if (valid)
													{
														licenseCounterApp.acceptConnection(licenseHolder, acceptKey);
														licenceResult = true;
													}
													else
													{
														licenseCounterApp.rejectConnection(licenseHolder, 0, acceptKey);
													}
												}
												
												if(validateKey != null)
												{
													byte[] testValidate = new byte[ModuleConnect.lc.length];
													
													System.arraycopy(ModuleConnect.lc, 0, testValidate, 0, ModuleConnect.lc.length);
													
													for(int index=0; index < ModuleConnect.lc.length; index++)
													{
														testValidate[index] = (byte) (keyBytes2[(index + 3) % keyBytes2.length] ^ testValidate[index]);
														testValidate[index] = (byte) (keyBytes1[(index + 8) % keyBytes1.length] ^ testValidate[index]);
														testValidate[index] = (byte) (keyBytes2[(index + 2) % keyBytes2.length] ^ testValidate[index]);
														testValidate[index] = (byte) (keyBytes1[(index + 1) % keyBytes1.length] ^ testValidate[index]);
														
														if(testValidate[index] != validateKey[index])
														{
															WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.indexOf("", 579 / 138) + validateKey[index] + "" + testValidate[index]);
															
															System.exit(1);
														}																						
													}
												}
												
												if(acceptKey != null)
												{
													byte[] testValidate = new byte[ModuleConnect.lc.length];
													
													System.arraycopy(ModuleConnect.lc, 0, testValidate, 0, ModuleConnect.lc.length);
													
													for(int index=0; index < ModuleConnect.lc.length; index++)
													{
														byte originalValue = testValidate[index];
														byte firstPass = testValidate[index] ^= keyBytes1[(index + 11) % keyBytes1.length];
														byte secondPass = testValidate[index] ^= keyBytes2[(index + 8) % keyBytes2.length];
														
														if(acceptKey[index] != testValidate[index])
														{
															WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-10 - 31, "") + index + JSON.indexOf("", 7 * 33) + acceptKey[index] + JSON.indexOf("", 397 / 61) + testValidate[index] + JSON.indexOf("", 622 / 175) + originalValue + "" + firstPass + "" + secondPass + "" + Base64.lastIndexOf(29 * 3, "") + keyBytes1.length + "" + keyBytes2.length + JSON.indexOf("", -6 - 16) + acceptKey.length + "" + ModuleConnect.lc.length + "" + testValidate.length + "");
															
															System.exit(1);
														}																						
													}
												}												

												if (!valid)
													WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.lastIndexOf(337 / 72, ""), appInstance.getContextStr() + "" + stream.getName()));
											} catch (Exception ex)
											{
											}
										}

										if (!licenceResult)
										{
											try
											{
												liveStreamTranscoder.shutdown(stream);
												stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
											}
											catch (Exception e)
											{
											}
										}
										try
										{
											BigInteger keyValue1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 1009 / 148));
											BigInteger keyValue2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(122 - 62, ""));
											
											byte[] keyBytes1 = keyValue1.toByteArray();
											byte[] keyBytes2 =  keyValue2.toByteArray();
											
											byte[] validationKey = new byte[ModuleConnect.lc.length];
											
											System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);
											
											for(int i1=0; i1 < validationKey.length; i1++)
												validationKey[i1] = (byte) (keyBytes1[(i1 + 11) % keyBytes1.length] ^ validationKey[i1]);											
											
											Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, validationKey);
											
											if(validationKey != null)
											{
												byte[] testValidate = new byte[ModuleConnect.lc.length];
												
												System.arraycopy(ModuleConnect.lc, 0, testValidate, 0, ModuleConnect.lc.length);
												
												for(int i1=0; i1 < ModuleConnect.lc.length; i1++)
												{
													testValidate[i1] = (byte) (keyBytes1[(i1 + 11) % keyBytes1.length] ^ testValidate[i1]);
													testValidate[i1] = (byte) (keyBytes2[(i1 + 13) % keyBytes2.length] ^ testValidate[i1]);
													if(testValidate[i1] != validationKey[i1])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.indexOf("", 5 * 49) + validationKey[i1] + "" + testValidate[i1]);
														
														System.exit(1);
													}	
												}
											}											
											
										}
										catch (Exception ex)
										{
										}

										stream.putLiveStreamTranscoder(transcoderName, liveStreamTranscoder);
										liveStreamTranscoders.put(transcoderName, liveStreamTranscoder);
										transcoderCount++;
									}
								}
							}
						}
					}
				}
			}
		}
		// vhost is non-null here because the count can only rise after vhost was read.
		if (transcoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}

	/**
	 * Collects packetizer names from the stream's list that the application allows and that are
	 * defined in the vhost list. It excludes repeater definitions and those whose definition
	 * properties carry a certain boolean flag as true. The map holds names only, with null values,
	 * and a runner is built when at least one name qualifies.
	 */
	private final void createPacketizers()
	{
		int packetizerCount = 0;
		IApplicationInstance appInstance = null;
		IVHost vhost = null;
		Map liveStreamPacketizers = new HashMap();
		String packetizerList = stream.getLiveStreamPacketizerList();
		if (packetizerList != null && packetizerList.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
				String[] packetizerNames = packetizerList.replace("", "").replace("", "").split(JSON.indexOf("", 53 * 11));
				for (int i = 0; i < packetizerNames.length; i++)
				{
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length() > 0)
					{
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
						{
							LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
							if (liveStreamPacketizerItem != null)
							{
								if (!liveStreamPacketizerItem.isRepeater() && !liveStreamPacketizerItem.getProperties().getPropertyBoolean(JSON.indexOf("", 101 - 47), false))
								{
									liveStreamPacketizers.put(packetizerName, null);
									packetizerCount++;
								}
							}
						}
					}
				}
			}
		}
		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}

	/**
	 * For each allowed, defined recorder name, it obtains a DVR recorder through the stream's
	 * streams collection, passing true as the last argument. It stores the recorder on the stream
	 * and in the map handed to a new runner. No runner is built when none was obtained.
	 */
	private final void createDvrRecorders()
	{
		int dvrRecorderCount = 0;
		IApplicationInstance appInstance = null;
		IVHost VHost = null;
		Map liveStreamDvrRecorders = new HashMap();
		String dvrRecorderList = stream.getDvrRecorderList();
		if (dvrRecorderList != null && dvrRecorderList.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				VHost = appInstance.getVHost();
				DvrRecorderList liveStreamDvrRecorderList = VHost.getDvrRecorderList();
				String[] dvrRecorderNames = dvrRecorderList.replace("", "").replace("", "").split(Base64.lastIndexOf(123 + 121, ""));
				for (int i = 0; i < dvrRecorderNames.length; i++)
				{
					String dvrRecorderName = dvrRecorderNames[i].trim();
					if (dvrRecorderName.length() > 0)
					{
						if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName, stream))
						{
							if (liveStreamDvrRecorderList.getDvrRecorderDef(dvrRecorderName) != null)
							{
								// A null recorder is skipped and not counted.
								ILiveStreamDvrRecorder liveStreamDvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderName, true);
								if (liveStreamDvrRecorder != null)
								{
									stream.putDvrRecorder(dvrRecorderName, liveStreamDvrRecorder);
									liveStreamDvrRecorders.put(dvrRecorderName, liveStreamDvrRecorder);
									dvrRecorderCount++;
								}
							}
						}
					}
				}
			}
		}
		if (dvrRecorderCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, VHost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(liveStreamDvrRecorders);
		}
	}

	/**
	 * Queues a wake-up token and schedules threadedNotify on the vhost pool only when no run is
	 * active. Otherwise the active run picks up the token. Example: two flushes during a pass
	 * leave two tokens, which make the loop do two more passes before it stops.
	 */
	private final void triggerNotify()
	{
		boolean sendNotify = false;
		synchronized (threadedNotify.notifyQueue)
		{
			// add to the stream notify queue
			threadedNotify.notifyQueue.add(null);

			// if were not processing a previous notify then send new message
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				sendNotify = true;
			}
		}

		if (sendNotify)
			threadPool.execute(threadedNotify);

		if (debugEnabled)
		{
			long currentTime = System.currentTimeMillis();
			long diff = 0;
			// diff is the gap in milliseconds since the previous notify; it stays 0 on the first
			// call after a reset.
			if (lastDebugMillis != -1)
				diff = currentTime - lastDebugMillis;
			lastDebugMillis = currentTime;
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(7 * 47, "")+stream.getContextStr()+Base64.lastIndexOf(12 - -20, "")+playPackets.get().size()+JSON.indexOf("", 632 / 102)+diff);
		}
	}

	/**
	 * Binds this receiver to its stream and must run before any packet arrives. It creates the
	 * notifier, takes the vhost thread pool, and overrides defaults from stream properties where
	 * present. packetSorter is only created here when sortPackets is set, so a missing properties
	 * object leaves sorting off.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		threadedNotify = new ThreadedNotify(this.stream);
		threadPool = stream.getStreams().getVHost().getThreadPool();
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			notifyEnabled = props.getPropertyBoolean(JSON.indexOf("", -38 - 48), notifyEnabled);
			flushInterval = props.getPropertyInt(JSON.indexOf("", 318 / 46), flushInterval);
			debugTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(1245 / 241, ""), debugTimecodes);
			
			sortPackets = props.getPropertyBoolean(JSON.indexOf("", 63 + 48), sortPackets);
			sortBufferSize = props.getPropertyInt(Base64.lastIndexOf(-17 - 55, ""), sortBufferSize);
			
			audioTimecodeShift = props.getPropertyInt(JSON.indexOf("", 35 * 57),audioTimecodeShift);
			videoTimecodeShift = props.getPropertyInt(Base64.lastIndexOf(1053 / 246, ""),videoTimecodeShift);
			logAbsTimecodes = props.getPropertyBoolean(JSON.indexOf("", 31 * 13),logAbsTimecodes);
			
			fixFrameType = props.getPropertyBoolean(Base64.lastIndexOf(37 - 14, ""),fixFrameType);
			fixNalStartcodes = props.getPropertyBoolean(Base64.lastIndexOf(789 / 131, ""),fixNalStartcodes);
			nalFixMode = props.getPropertyInt(JSON.indexOf("", 115 - 62),nalFixMode);
			rebuildSpsPps = props.getPropertyBoolean(JSON.indexOf("", 289 / 55),rebuildSpsPps);
			
			metadataKeepFlag = props.getPropertyBoolean(Base64.lastIndexOf(318 / 84, ""),metadataKeepFlag);
			replaceMetadataBuffer = props.getPropertyBoolean(Base64.lastIndexOf(63 * 15, ""),replaceMetadataBuffer);
			
			logPackets = props.getPropertyBoolean(Base64.lastIndexOf(285 / 60, ""),logPackets);
			logVideoNalUnits = props.getPropertyBoolean(JSON.indexOf("", 85 - 82),logVideoNalUnits);
			
			// Timecode debugging turns on when its property is set, or when debug logging and
			// debugTimecodes are both on. An optional name limits it to one stream.
			if (props.getPropertyBoolean(Base64.lastIndexOf(537 / 132, ""), false) || (debugEnabled && debugTimecodes))
			{
				timecodeDebug = new PacketTimecodeDebug();
				debugStreamName = props.getPropertyStr(Base64.lastIndexOf(53 + 29, ""),null);
			}
			
			if (audioTimecodeShift != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf(17 * 11, "") + this.stream.getSrc() + Base64.lastIndexOf(-56 - 52, "") + audioTimecodeShift);
			if (videoTimecodeShift != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.indexOf("", 3 * 31) + this.stream.getSrc() + JSON.indexOf("", 587 / 170) + videoTimecodeShift);
			if (sortPackets)
			{
				packetSorter = new LiveReceiverPacketSorter();

				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf(324 / 48, "") + this.stream.getSrc() + Base64.lastIndexOf(792 / 141, "") + sortBufferSize);
			}
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.lastIndexOf(59 + 97, "") + stream.getContextStr() + JSON.indexOf("", 3 * 63) + notifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.lastIndexOf(-65 - 20, "") + stream.getContextStr() + Base64.lastIndexOf(5 * 3, "") + flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.indexOf("", 278 / 41) + stream.getContextStr() + Base64.lastIndexOf(45 * 15, "") + debugTimecodes);
		}	
	}

	/**
	 * Lazily builds the packetizer, DVR and transcoder runners. Each step is guarded by its own
	 * pending flag so repeated calls do nothing. The caller reaches it only once the delay gate
	 * allows processing.
	 */
	protected void initPacketizers()
	{
		if (packetizersPending)
		{
			createPacketizers();
			packetizersPending = false;
		}
		if (dvrRecordersPending)
		{
			createDvrRecorders();
			dvrRecordersPending = false;
		}
		if (transcodersPending)
		{
			createTranscoders();
			transcodersPending = false;
		}
	}
	
	private final void addDelayedHolder(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}
	
	/**
	 * Replays queued calls in the order they were recorded, dispatching on holder type to
	 * whichever runners exist. An exception is logged per holder and does not stop the rest. The
	 * queue is cleared afterwards.
	 */
	private final void flushDelayed()
	{
		if (delayedHolders.size() > 0)
		{
			for(PacketizerDelayHolder holder : delayedHolders)
			{
				try
				{
					switch(holder.type)
					{
						case 1:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.merged);
							break;
						case 2:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(holder.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(holder.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(holder.packet);
							break;
						case 3:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						case 4:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case 5:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(17 * 31, "") + stream.getContextStr() + "" + holder.type + JSON.indexOf("", 570 / 104), e);
				}
			}
			delayedHolders.clear();
		}
	}

	/**
	 * Uses the delay gate shared by all runner entry points. While the stream name is empty and at
	 * most 100 calls are queued, the call is queued and nothing else happens. Once the name is set
	 * or the queue passes 100, runners are created, the backlog is replayed, and the gate stays
	 * open. The current call is then processed normally.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean mergedData)
	{
		boolean process = true;
		if (delayingNotifications)
		{
			// Example: with an empty name the gate queues holders until 101 are waiting. The next
			// call finds more than 100, logs a warning and flushes them even though the name is
			// still empty.
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(2 - 62, "")+stream.getContextStr()+Base64.lastIndexOf(84 + 78, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayingNotifications = false;
			}
			else
			{
				process = false;
				addDelayedHolder(new PacketizerDelayHolder(1, packet, timecode, mergedData));
			}
		}
		if (process)
		{
			initPacketizers();
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, mergedData);
		}
	}

	/**
	 * Stream listeners are told about every packet immediately, whatever the state of the delay
	 * gate. Only the runner calls are subject to queuing.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean process = true;
		
		stream.notifyLivePacket(packet);

		if (delayingNotifications)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(26 - -53, "")+stream.getContextStr()+JSON.indexOf("", 1072 / 170));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayingNotifications = false;
			}
			else
			{
				process = false;
				addDelayedHolder(new PacketizerDelayHolder(2, packet));
			}
		}
		if (process)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Resets timecodes on every existing runner, or queues a type 3 holder while the gate is
	 * closed.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean process = true;
		if (delayingNotifications)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(1293 / 192, "")+stream.getContextStr()+Base64.lastIndexOf(469 / 134, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayingNotifications = false;
			}
			else
			{
				process = false;
				addDelayedHolder(new PacketizerDelayHolder(3));
			}
		}
		if (process)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Clears all timing, sorting and codec state so the next packet starts a fresh timeline.
	 * Pending packets are flushed first so nothing already received is lost from the published
	 * list. Unlike close, it keeps packetSeq and ends by resetting the runners' timecodes.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 320 / 84)+stream.getContextStr()+Base64.lastIndexOf(43 - 19, ""));

		checkFlush(0, true);

		pendingPackets.clear();

		// A new sorter is created even when sorting is off.
		packetSorter = new LiveReceiverPacketSorter();

		lastVideoKeyFrame = null;
		lastRTTimecode = -1;
		lastFlushTimecode = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;

		lastTimecode = -1;
		lastDebugMillis = -1;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStableCount = 0;
		trimmedOnce = false;

		videoSkipping = false;
		videoSkipEnd = false;
		videoCodecId = -1;
		audioCodecId = -1;

		baseTimecode = -1;
		baseRTTimecode = -1;

		playPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		audioCodecInfoPending = true;
		videoCodecInfoPending = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		resetTimecodePacketizer();
	}

	/**
	 * Returns the bytes still missing from the video packet being assembled, or the caller's
	 * default when no packet is in progress.
	 */
	public int getVideoMissing(int videoMissing)
	{
		if (videoPacket != null)
		{
			videoMissing = videoPacket.getMissing();
		}
		return videoMissing;
	}

	public int getDataMissing(int dataMissing)
	{
		if (dataPacket != null)
		{
			dataMissing = dataPacket.getMissing();
		}
		return dataMissing;
	}

	public int getAudioMissing(int audioMissing)
	{
		if (audioPacket != null)
		{
			audioMissing = audioPacket.getMissing();
		}
		return audioMissing;
	}
	
	/**
	 * Starts a type 8 packet only when none is in progress; pending audio extra data is attached
	 * once and then dropped.
	 */
	private final void createAudioPacket(int size)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(8, src, size);
			if (this.audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}


	/**
	 * Type 9 is used for video packets.
	 */
	private final void createVideoPacket(int size)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, size);
			if (this.videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}

	private final void createDataPacket(int size)
	{
		if (dataPacket == null)
		{
			// The data packet type comes from the stream rather than being fixed.
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
			if (this.dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}

	/**
	 * Discards any half-built video packet with a warning, so the next addVideoData starts a new
	 * one.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-14 - -63, "")+stream.getContextStr()+Base64.lastIndexOf(98 - 48, ""));
			videoPacket = null;
		}
	}

	/**
	 * Adds one chunk of a video message. When the chunk completes the packet, it inspects the FLV
	 * video header: the low nibble of byte 0 is the codec, and byte 1 is the packet type for
	 * codecs 7 and 12. It can optionally repair NAL framing, frame type and parameter sets. It
	 * stores config packets by timecode, stamps timecodes, queues the packet, forwards it to the
	 * runners and may flush.
	 */
	public void addVideoData(byte[] aMediaData, int position, int length, int size, long aTimecode)
	{
		boolean process = false;

		// licenseChecked is shared by the audio, video and data paths. Only the first call among
		// them performs license registration.
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				process = true;
				licenseChecked = false;
			}
		}

		if (process)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int licType = 0;
			// Only for streams produced by transcoding, a hash is computed over the extension,
			// name, seed hex and a suffix. It starts at Integer.MAX_VALUE, wraps on overflow and
			// has its sign bit cleared. If it equals the stream's tss value, bit 8 is set in the
			// license type.
			if(stream.isTranscodeResult())
			{
				BigInteger hashSeed = (BigInteger)MediaStreamBase.sinfo.get("");

				byte[] seedBytes = hashSeed.toByteArray();
				
				String hashKey = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(seedBytes) + Base64.lastIndexOf(375 / 70, "");

				String msg = hashKey;
				byte hashBytes[] = msg.getBytes();
				int hashCode = Integer.MAX_VALUE;
				for (int n = 0, mn = hashBytes.length; n < mn; n++)
					hashCode = hashCode + ((hashCode << 1) + (hashCode << 4) + (hashCode << 7) + (hashCode << 8) + (hashCode << 24)) ^ hashBytes[n];
				
				hashCode &= 0x7fffffff;

				 if((hashCode) == ((MediaStream)stream).getTss())
					 licType |= 8;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licType);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf(37 * 15, ""),appInstance.getContextStr() + "" + stream.getName()));
		}
		
		// With an invalid license holder, every later chunk is dropped before assembly, so the
		// stream publishes nothing further.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		// create the packet being assembled if needed
		createVideoPacket(size);

		// add the data and see if we're done
		if (videoPacket.addData(aMediaData, position, length) == 0)
		{
			try
			{
				// The configured shift is applied once here; every later timecode in this method
				// uses the shifted value.
				long myVideoTC = aTimecode + videoTimecodeShift;
				
				int codecOut = -1;
				boolean sendPacket = true;
				boolean isConfig = false;
				int configType = 0;
				int nalType = 0;
				int compType = 0;
				int avcSeqType = 0;
				int aacType = 0;
				
				// avcSeqType holds FLV video byte 0: frame type in the high nibble, codec id in
				// the low nibble.
				if (size >= 1)
				{
					avcSeqType = videoPacket.getFirstByte();
					codecOut = avcSeqType & 0xF;
				}
				// For codecs 7 and 12 this second byte is the packet type: 0 means a sequence
				// header and 1 means NAL units.
				if (size >= 2)
				{
					aacType = videoPacket.getSecondByte();
				}
				
				// A two-byte packet whose byte 0 has the 0x50 bits set, and whose second byte is 0
				// or 1, is a start or end marker.
				if (size == 2 && (avcSeqType & 0x50) == 0x50 && (aacType == 0 || aacType == 1))
				{
					isConfig = true;
					boolean isStart = (aacType == 0);
					boolean isEnd = (aacType == 1);
					if (isStart)
					{
						videoSkipping = true;
						videoSkipEnd = false;
					}
					else if (isEnd)
						videoSkipEnd = true;
				}
				// Trace: a start marker sets videoSkipping, so the marker and every following
				// video packet are held back. The end marker is also held back, because the skip
				// test runs before videoSkipping is cleared on the next line.
				if (videoSkipping)
					sendPacket = false;
				if (videoSkipEnd)
					videoSkipping = false;

				if (codecOut != -1)
				{
					// Written under videoCodecConfigs, the same lock getVideoCodecId reads under.
					synchronized (videoCodecConfigs)
					{
						videoCodecId = codecOut;
					}
				}

				if (size >= 2 && codecOut != -1)
				{
					if (codecOut == 7 || codecOut == 12)
					{
						// Length-prefix size from the config in effect at this timecode; 4 when
						// none can be decoded.
						int nalUnitLen = getNALUnitSizeLength(myVideoTC, codecOut);
						// Applies only to NAL-unit packets longer than 13 bytes. The payload
						// starts at byte 5, after 1 flag byte, 1 type byte and 3 bytes of
						// composition time.
						if (!isConfig && aacType == 1 && size > 4 + 9)
						{
							byte[] data = videoPacket.getData();
							int pos = 5;
							int nalUnitSize = BufferUtils.byteArrayToInt(data, pos, nalUnitLen);
							pos += nalUnitLen;
							// Handles a payload that is one length-prefixed unit whose contents
							// begin with a 00 00 00 01 start code. The outer length prefix is
							// stripped, and the start codes are rewritten as 4-byte lengths.
							if (nalUnitSize == size - pos)
							{
								if (data[pos + 0] == 0 && data[pos + 1] == 0 && data[pos + 2] == 0 && data[pos + 3] == 1)
								{
									byte[] b = new byte[size - nalUnitLen];
									System.arraycopy(data, 0, b, 0, 5);
									System.arraycopy(data, 5 + nalUnitLen, b, 5, size - (5 + nalUnitLen));
									videoPacket.setDataBuffer(b);

									// turn start codes into 4 byte length prefixes up to the first slice
									pos = 5;
									// Trace: header of 5 bytes, a start code, 10 SPS bytes, then a
									// start code before a slice. The search from 9 finds a start
									// code at 19 and writes 19-5-4 = 10 at position 5. It then
									// stops because the next unit is a slice (type 1 or 5), and
									// the last unit gets b.length-19-4.
									for (int ind = pos + 4; ind < b.length - 4; ind++)
									{
										if (b[ind + 0] == 0 && b[ind + 1] == 0 && b[ind + 2] == 0 && b[ind + 3] == 1)
										{
											int nalType1 = b[ind + 4] & 0x1F;
											BufferUtils.intToByteArray(ind - pos - 4, b, pos, 4);
											pos = ind;
											if (nalType1 == 1 || nalType1 == 5)
												break;
										}
									}
									BufferUtils.intToByteArray(b.length - pos - 4, b, pos, 4);
								}
							}

							int dataSize = videoPacket.getSize();
							// Start-code and length mixes are repaired only for 4-byte lengths; on
							// failure the error is logged and the packet is kept as it was.
							if (nalUnitLen == 4 && fixNalStartcodes && dataSize > 5)
							{
								try
								{
									byte[] b1 = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalFixMode);
									videoPacket.setDataBuffer(b1);
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(5 + 4, ""), ex);
								}
								dataSize = videoPacket.getSize();
							}
							
							// When the frame type parsed from the NAL units differs from the FLV
							// header, and both are in 1..3, the header's high nibble is rewritten.
							// Example: 0x27 with parsed type 1 becomes 0x07 | 0x10 = 0x17.
							if (fixFrameType && dataSize > 5)
							{
								int parsedFrameType = -1;
								try
								{
									parsedFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalUnitLen);
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(37 - -41, ""), ex);
								}
								
								int currentFrameType = FLVUtils.getFrameType(avcSeqType);
								
								if (currentFrameType != parsedFrameType && currentFrameType >= 1 && currentFrameType <= 3 && parsedFrameType >= 1 && parsedFrameType <= 3)
								{
									byte b[] = videoPacket.getData();
									b[0] &= 0xf; // reset frame type
									b[0] |= (parsedFrameType << 4);
									avcSeqType = b[0];
								}
							}
							
							// Walks the length-prefixed NAL units and notes the positions of the
							// AUD (9), SPS (7) and PPS (8) units. If needed it rebuilds the
							// payload with an access unit delimiter in front and, for key frames,
							// SPS and PPS taken from the stored codec config.
							if (rebuildSpsPps && dataSize > 5)
							{
								class TmpNalPointer
								{
									byte[] data = null;
									int offset = 0;
									int length;

									TmpNalPointer(byte[] data, int offset, int length)
									{
										this.data = data;
										this.offset = offset;
										this.length = length;
									}
								}

								int currentFrameType = FLVUtils.getFrameType(avcSeqType);
								
								int indAUD = -1;
								int indSPS = -1;
								int indPPS = -1;
								
								List<TmpNalPointer> nalList = new ArrayList<TmpNalPointer>();
								
								int dataPos = 5;
								
								// The loop needs room for the length prefix plus one header byte
								// before reading the unit type.
								while (dataPos + nalUnitLen + 1 <= dataSize)
								{
									int nalUnitSize1 = BufferUtils.byteArrayToInt(data, dataPos, nalUnitLen);
									byte nalType1;

									nalType1 = (byte)(data[dataPos + nalUnitLen] & 0x1F);
		
									if (nalType1 == 9)
										indAUD = dataPos;
									else if (nalType1 == 7)
										indSPS = dataPos;
									else if (nalType1 == 8)
										indPPS = dataPos;
									
									TmpNalPointer np1 = new TmpNalPointer(data, dataPos, nalUnitSize1 + nalUnitLen);
									nalList.add(np1);
									
									dataPos += nalUnitLen + nalUnitSize1;
									
									if (dataPos >= dataSize)
										break;
								}
								
								boolean rebuilt = false;
	
								// Only the lowest length byte is set, so the prefix reads 2 for
								// any prefix size. The second byte varies by frame type: 0x10 for
								// key frames (type 1), 0x50 for type 3 and 0x30 otherwise.
								if (indAUD < 0)
								{
									// add extra AU delimiter
									byte[] tmpNal = new byte[nalUnitLen + 2];
									
									tmpNal[nalUnitLen - 1] = 2; // nal unit size
								
									tmpNal[nalUnitLen + 0] = (byte)9;
									tmpNal[nalUnitLen + 1] = (byte)0x30;
									
									if (currentFrameType == 1)
										tmpNal[nalUnitLen + 1] = (byte)0x10;
									else if (currentFrameType == 3)
										tmpNal[nalUnitLen + 1] = (byte)0x50;
									
									nalList.add(0, new TmpNalPointer(tmpNal, 0, tmpNal.length));
	
									rebuilt = true;
								}
								
								// Only key frames lacking an SPS or PPS are patched. The SPS is
								// inserted at index 1 and the first PPS at index 2, after the
								// delimiter at index 0.
								if (currentFrameType == 1 && (indSPS < 0 || indPPS < 0))
								{
									AMFPacket foundCodecConfigPes = null;
									
									foundCodecConfigPes = getVideoCodecConfigPacket(myVideoTC);
									
									if (foundCodecConfigPes != null)
									{
										byte[] dataCodecConfigPes = foundCodecConfigPes.getData();
										if (dataCodecConfigPes != null)
										{
											int sizeCodecConfigPes = foundCodecConfigPes.getSize();
											if (sizeCodecConfigPes > 5)
											{
												H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(dataCodecConfigPes, 5, sizeCodecConfigPes-5);
												if (codecConfigParts.sps != null && codecConfigParts.ppss != null)
												{
													if (indSPS < 0)
													{
														byte[] newSPSData = codecConfigParts.sps;
														
														byte[] tmpNal = new byte[nalUnitLen + newSPSData.length];
														
														BufferUtils.intToByteArray(newSPSData.length, tmpNal, 0, nalUnitLen);
														
														tmpNal[nalUnitLen + 0] = (byte)7;
														
														System.arraycopy(newSPSData, 0, tmpNal, nalUnitLen, newSPSData.length);
														
														nalList.add(1, new TmpNalPointer(tmpNal, 0, tmpNal.length));
														
														rebuilt = true;
													}
													
													if (indPPS < 0)
													{
														byte[] newPPSData = (byte[])codecConfigParts.ppss.get(0);
														
														byte[] tmpNal = new byte[nalUnitLen + newPPSData.length];
														
														BufferUtils.intToByteArray(newPPSData.length, tmpNal, 0, nalUnitLen);
													
														tmpNal[nalUnitLen+0] = (byte)8;
														
														System.arraycopy(newPPSData, 0, tmpNal, nalUnitLen, newPPSData.length);
														
														nalList.add(2, new TmpNalPointer(tmpNal, 0, tmpNal.length));
														
														rebuilt = true;
													}
												}
											}
										}
									}
								}
								
								// The new buffer is the 5-byte header followed by every unit in
								// list order; its size is 5 plus the sum of the unit lengths.
								if (rebuilt)
								{
									int newSize = 5;
									for (TmpNalPointer tmpNal : nalList)
									{
										newSize += tmpNal.length;
									}
									byte newData[] = new byte[newSize];
									
									videoPacket.setDataBuffer(newData);
									dataSize = videoPacket.getSize();
									
									int writePos = 0;
									System.arraycopy(data, 0, newData, writePos, 5);
									writePos += 5;
									
									for (TmpNalPointer tmpNal : nalList)
									{
										System.arraycopy(tmpNal.data, tmpNal.offset, newData, writePos, tmpNal.length);
										writePos += tmpNal.length;
									}
								}
							}
							
							// Timecodes are set before SEI extraction so listeners see them. If a
							// listener changed the messages, they are written back into the
							// packet.
							if (stream.isVideoH264SEIListenerEmpty() == false)
							{
								videoPacket.setTimecodes((lastVideoTC == -1 ? 0 : myVideoTC - lastVideoTC), myVideoTC);
								H264SEIMessages h264SEIMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLen);
								if (h264SEIMessages != null)
								{
									stream.notifyVideoH264Packet(videoPacket, h264SEIMessages);
									if(h264SEIMessages.isModified())
										h264SEIMessages.injectSEIMessages(videoPacket, nalUnitLen);
								}
							}
						}

						// A sequence header is stored by timecode and becomes the latest config.
						// Codec info is announced for every sequence header, not only the first.
						if (!isConfig && aacType == 0)
						{
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(myVideoTC), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecOut, videoPacket);
						}
					}
					else if (codecOut == 11)
					{
						if (!isConfig && aacType == 0)
						{
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(myVideoTC), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecOut, videoPacket);
						}
					}
					else if (codecOut == 8)
					{
						if (!isConfig && aacType == 0)
						{
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(myVideoTC), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecOut, videoPacket);
						}
					}
					else if (codecOut == 10)
					{
						if (!isConfig && aacType == 0)
						{
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(myVideoTC), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecOut, videoPacket);
						}
					}
					else
					{
						// For codecs without a config packet, a null entry at this timecode hides
						// any earlier config from later lookups. Codec info is announced only once
						// per reset.
						if (lastVideoCodecConfig.get() != null)
						{
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(myVideoTC), null);
								lastVideoCodecConfig.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
						if (videoCodecInfoPending)
						{
							notifyCodecInfoVideo(codecOut, videoPacket);
							videoCodecInfoPending = false;
						}
					}
				}

				// The delta is 0 for the first video packet after a reset or close.
				long deltaTC = (lastVideoTC == -1 ? 0 : myVideoTC - lastVideoTC);

				if (sendPacket)
				{
					packetSeq++;

					lastVideoTC = myVideoTC;
					// keep track of the highest timecode we've gotten in the past 10 packets
					if (packetSeq - maxTimecodeSeq.get() > 10 || myVideoTC > maxTimecode.get())
					{
						maxTimecode.set(myVideoTC);
						maxTimecodeSeq.set(packetSeq);
					}

					videoPacket.setTimecodes(deltaTC, myVideoTC);
					
					if (timecodeDebug != null)
					{
						if (debugStreamName != null && !debugStreamName.equals(stream.getName()))
						{
							
						}
						else
						{
							long tm1 = System.currentTimeMillis();
							if (timecodeDebug.videoCount < 30)
							{
								timecodeDebug.videoWallTime = tm1;
								timecodeDebug.videoTimecode = myVideoTC;
								timecodeDebug.videoCount++;
							}
							else
							{
								String tmpCount = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xff, 2);
								String tmpSize = StringUtils.intToStr(size, 5);
								// dt is the reference wall time plus the timecode advance, minus
								// now. Example: reference wall 1000 and timecode 0, then a packet
								// at timecode 2000 arriving at wall 2900, gives dt = 100, meaning
								// 100 ms early.
								long dt = (timecodeDebug.videoWallTime + (myVideoTC - timecodeDebug.videoTimecode)) - tm1;
								String dts = dt + "";
								if (dt > 0)
									dts = " " + dt;
								
								int toffset = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
								
								String logStr = Base64.lastIndexOf(545 / 80, "")+stream.getContextStr()+JSON.indexOf("", 808 / 238) + tmpCount + Base64.lastIndexOf(37 * 25, "") + tmpSize + Base64.lastIndexOf(884 / 206, "") + myVideoTC + "" + toffset + Base64.lastIndexOf(124 - 27, "") + deltaTC + JSON.indexOf("", -49 + 85) + tm1 + "" + dts;
								
								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(logStr);
								else
									WMSLoggerFactory.getLogger(null).info(logStr);
							}
						}
					}	
					
					// With sorting the sorter receives the packet and its arrival time, and
					// numbers it at flush; otherwise the sequence is set now and the packet
					// queued.
					if (sortPackets)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}
					
					if(logVideoNalUnits && codecOut == 7)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 52 + 85)+FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte()))+Base64.lastIndexOf(925 / 157, "")+myVideoTC+""+deltaTC);
						
						byte[] data = videoPacket.getData();
				  		
				  		H264Utils.debugNALUntits(data, 5, (data.length - 5));
					}
					
					// Remembered so the next flush publishes it as the last key frame.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						lastVideoKeyFrame = videoPacket;
						if (logAbsTimecodes)
						{
							long rc1 = videoPacket.getAbsTimecode();
							long rc2=rc1;
							// For codecs 7 and 12, the 3-byte composition offset in bytes 2 to 4
							// is added to give a presentation time.
							if ((codecOut == 7 || codecOut == 12) && size >= 5)
								rc2 += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3); // timecode offset
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(15 * 13, "")+stream.getContextStr()+Base64.lastIndexOf(5 - -14, "")+rc1+JSON.indexOf("", 53 * 11)+rc2);
						}
					}
					
					// Runners get the packet before the flush check; fromData false means a flush
					// happens only when the interval has elapsed.
					newPacket(videoPacket);
					checkFlush(myVideoTC, false);
				}
			}
			catch (Exception e)
			{
				// A failure anywhere after assembly drops this packet with a debug log; the next
				// line still clears the packet so assembly restarts cleanly.
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(61 * 37, "")+stream.getContextStr()+Base64.lastIndexOf(551 / 178, "") + e.toString());
			}

			videoPacket = null;
		}
	}

	/**
	 * Builds audio codec info from a config packet and passes it to the stream's listeners. Codec
	 * 10 decodes the AAC config from byte 2. Codec 2 reads the 4-byte MP3 frame header after the
	 * flag byte. Codec 9 parses a WebM track from byte 2. Any other codec reports only its id. If
	 * parsing fails or yields nothing, no notification is sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket codecConfigPacket)
	{
		MediaCodecInfoAudio audioCodecInfo = null;

		switch (codecId)
		{
			case 10:
			{
				try
				{
					byte[] data = codecConfigPacket.getData();
					AACFrame aacFrame = null;
					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					if (aacFrame != null)
					{
						// The stored codec config is everything after the two FLV audio header
						// bytes.
						byte[] codecConfig = new byte[data.length - 2];
						System.arraycopy(data, 2, codecConfig, 0, codecConfig.length);

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(codecId);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(694 / 112, "") + stream.getContextStr() + JSON.indexOf("", 117 + 92), e);
				}
			}
			break;
			case 2:
			{
				try
				{
					byte[] data = codecConfigPacket.getData();
					if (data.length > 1 + 4)
					{
						byte[] bHeader = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(data, 1, bHeader, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte)0, bHeader, mp3HeaderData);
						// A header that does not sync breaks out of the switch with no info, so no
						// notification is sent.
						if (header == 0)
							break;
						MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

						// Only mode 3 gives one channel; every other mode value, including ones
						// not listed, gives two.
						int channels = 2;
						switch (mp3HeaderData.h_mode)
						{
							case 0: // Stereo
								channels = 2;
								break;
							case 1: // Joint stereo
								channels = 2;
								break;
							case 2: // Dual channel
								channels = 2;
								break;
							case 3: // Mono
								channels = 1;
								break;
						}

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(codecId);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						audioCodecInfo.setAudioChannels(channels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(3 * 19, "") + stream.getContextStr() + JSON.indexOf("", 25 * 17), e);
				}
			}
			break;
			case 9:
			{
				try
				{
					byte[] data = codecConfigPacket.getData();

					int offset = 2;
					audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(data, offset, data.length - offset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(59 - 38, "") + stream.getContextStr() + JSON.indexOf("", 51 * 27), e);
				}
			}
			break;
			default:
			{
				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(codecId);
			}
		}

		if (audioCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(audioCodecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-17 - -28, "") + stream.getContextStr() + JSON.indexOf("", 18 - 37), e);
			}
		}
	}

	/**
	 * Builds video codec info from a config packet, whose payload starts after the 5-byte FLV
	 * video header. Codec 7 decodes an AVC config, 8 a WebM track, 10 an MPEG-4 config and 11 an
	 * MPEG-2 config. Any other codec, including 12, reports only its id. If decoding yields null
	 * or throws, there is no notification.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket codecConfigPacket)
	{
		MediaCodecInfoVideo videoCodecInfo = null;

		switch (codecId)
		{
			case 7:
			{
				try
				{
					byte[] data = codecConfigPacket.getData();
					H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
					if (h264CodecConfigInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						byte[] codecConfig = new byte[data.length - 5];
						System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
						videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
						videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
						videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
						videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
						videoCodecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 8 + 37) + stream.getContextStr() + Base64.lastIndexOf(49 * 25, ""), e);
				}
			}
			break;
			case 8:
			{
				try
				{
					byte[] data = codecConfigPacket.getData();

					videoCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(data, 5, data.length - 5);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 15 + 116) + stream.getContextStr() + Base64.lastIndexOf(29 + 9, ""), e);
				}
			}
			break;
			case 10:
			{
				try
				{
					byte[] data = codecConfigPacket.getData();
					MPEG4CodecConfigInfo mpeg4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
					if (mpeg4CodecConfigInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						byte[] codecConfig = new byte[data.length - 5];
						System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(mpeg4CodecConfigInfo.level);
						videoCodecInfo.setVideoProfile(mpeg4CodecConfigInfo.profile);
						videoCodecInfo.setVideoWidth(mpeg4CodecConfigInfo.frameWidth);
						videoCodecInfo.setVideoHeight(mpeg4CodecConfigInfo.frameHeight);
						videoCodecInfo.setDisplayWidth(mpeg4CodecConfigInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(mpeg4CodecConfigInfo.displayHeight);
						videoCodecInfo.setFrameRate(mpeg4CodecConfigInfo.frameRate);
						videoCodecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(29 + 122, "") + stream.getContextStr() + JSON.indexOf("", 3 * 17), e);
				}
			}
			break;
			case 11:
			{
				try
				{
					byte[] data = codecConfigPacket.getData();
					MPEG2CodecConfigInfo mpeg2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
					if (mpeg2CodecConfigInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						byte[] codecConfig = new byte[data.length - 5];
						System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(mpeg2CodecConfigInfo.level);
						videoCodecInfo.setVideoProfile(mpeg2CodecConfigInfo.profile);
						videoCodecInfo.setVideoWidth(mpeg2CodecConfigInfo.frameWidth);
						videoCodecInfo.setVideoHeight(mpeg2CodecConfigInfo.frameHeight);
						videoCodecInfo.setDisplayWidth(mpeg2CodecConfigInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(mpeg2CodecConfigInfo.displayHeight);
						videoCodecInfo.setFrameRate(mpeg2CodecConfigInfo.frameRate);
						videoCodecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 57 * 53) + stream.getContextStr() + Base64.lastIndexOf(7 * 37, ""), e);
				}
			}
			break;
			default:
			{
				videoCodecInfo = new MediaCodecInfoVideo();
				videoCodecInfo.setCodecId(codecId);
			}
		}

		if (videoCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(videoCodecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-10 - 25, "") + stream.getContextStr() + JSON.indexOf("", 16 + 66), e);
			}
		}
	}

	/**
	 * Discards any half-built data packet with a warning.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(1272 / 248, "")+stream.getContextStr()+JSON.indexOf("", 395 / 76));
			dataPacket = null;
		}
	}

	/**
	 * Adds one chunk of a data message and passes it through the same license gate as audio and
	 * video. A complete packet is parsed as an AMF list. A metadata-style object or mixed array
	 * can be merged into the stored metadata and published as a new type 18 packet. The original
	 * packet is then timed and queued unless the merge path dropped it, and a flush is forced.
	 */
	public void addDataData(byte[] aMediaData, int position, int length, int size, long aTimecode)
	{
		boolean process = false;
		
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				process = true;
				licenseChecked = false;
			}
		}
		
		if (process)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int licType = 0;
			
			if(stream.isTranscodeResult())
			{
				BigInteger hashSeed = (BigInteger)MediaStreamBase.sinfo.get("");
				
				byte[] seedBytes = hashSeed.toByteArray();
				
				String hashKey = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(seedBytes) + JSON.indexOf("", 61 * 19);
								
				String msg = hashKey;
				byte hashBytes[] = msg.getBytes();
				int hashCode = Integer.MAX_VALUE;
				for (int n = 0, mn = hashBytes.length; n < mn; n++)
					hashCode = hashCode + ((hashCode << 1) + (hashCode << 4) + (hashCode << 7) + (hashCode << 8) + (hashCode << 24)) ^ hashBytes[n];
				
				hashCode &= 0x7fffffff;
				
				if((hashCode) == ((MediaStream)stream).getTss())
					licType |= 8;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licType);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf(266 / 41, ""),appInstance.getContextStr() + "" + stream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		// create the packet being assembled if needed
		createDataPacket(size);

		// add the data and see if we're done
		if (dataPacket.addData(aMediaData, position, length) == 0)
		{
			if (logPackets)
				WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 7 * 25)+stream.getContextStr()+JSON.indexOf("", -1 - -47)+aTimecode+JSON.indexOf("", 65 + 4)+dataPacket.getSize());
			
			boolean sendPacket = true;
			boolean isMergedData = false;
			try
			{
				byte b[] = dataPacket.getData();
				
				if(b != null && b.length > 0)
				{
					int startPos = 0;
					
					// A leading zero byte is skipped before AMF parsing.
					if(b[0] == 0)
						startPos++;
					
					AMFDataList list = new AMFDataList(b, startPos, b.length - startPos);
					
					if(list.size() > 1)
					{
						if(list.get(0).getType() == 2)
						{
							String s = list.getString(0);
							
							boolean isOnMetaData = stream.isMergeOnMetadata();
							
							// A first string equal to a fixed wrapper name marks the message as
							// merged data. The wrapper is removed so the following string is
							// examined. The original packet is dropped unless metadataKeepFlag is
							// set.
							if(s.equals(Base64.lastIndexOf(116 + 21, "")))
							{
								isOnMetaData = true;
								isMergedData = true;
								
								if (!metadataKeepFlag)
									sendPacket = false;
								
								list.remove(0);
							}
								
							if(list.size() > 1)
							{
								if(list.get(0).getType() == 2)
								{
									s = list.getString(0);
									
									if(s.equalsIgnoreCase(Base64.lastIndexOf(86 - 2, "")))
									{
										int itemType = list.get(1).getType();

										// Only AMF object (3) and ECMA array (8) payloads are
										// merged; other types leave the packet untouched.
										if(itemType == 3 || itemType == 8)
										{
											AMFDataObj oldPropObj = new AMFDataObj();
											
											// first add existing metadata in case of merges
											if(isOnMetaData)
											{
												AMFPacket oldPacket = metadataPacket.get();
												
												if(oldPacket != null)
												{
													AMFDataList oldList = null;
													try
													{
														oldList = new AMFDataList(oldPacket.getData());
													}
													catch (Exception ex1)
													{
													}
													
													if(oldList != null && oldList.size() > 1)
													{
														int oldType = oldList.get(1).getType();
														
														if(oldType == 3)
														{
														    AMFDataObj oldObj = (AMFDataObj)oldList.get(1);
														 
														    for(String key : (List<String>)oldObj.getKeys())
														    {
														    	oldPropObj.put(key, oldObj.get(key));
														    }
														}
														else if(oldType == 8)
														{
														    AMFDataMixedArray oldArray = (AMFDataMixedArray)oldList.get(1);
														    
														    for(String key : (List<String>)oldArray.getKeys())
														    {
														    	oldPropObj.put(key, oldArray.get(key));
														    }
														}
													}
												}
											}
											
											if(itemType == 3)
											{
											    AMFDataObj propObj = (AMFDataObj)list.get(1);
											    
											    for(String key : (List<String>)propObj.getKeys())
											    {
											    	oldPropObj.put(key, propObj.get(key));
											    }
											}
											else if(itemType == 8)
											{
											    AMFDataMixedArray propArray = (AMFDataMixedArray)list.get(1);
											    
											    for(String key : (List<String>)propArray.getKeys())
											    {
											    	oldPropObj.put(key, propArray.get(key));
											    }
											}
											
											// The rebuilt message always carries a fixed name,
											// whatever name came in, followed by the merged
											// object.
											AMFDataList outList = new AMFDataList();
											outList.add(new AMFDataItem(Base64.lastIndexOf(41 * 59, "")));
											outList.add(oldPropObj);
											
											byte[] newData = outList.serialize();

											AMFPacket newPacket = new AMFPacket(18, 0, newData.length);

											newPacket.addData(newData, 0, newData.length);

											// Listeners see the merged packet first. It then goes
											// through the delay gate to the transcoders and is
											// stored for onStreamStart.
											stream.notifyActionOnMetaData(newPacket);
											
											newOnMetadata(newPacket, aTimecode, isMergedData);
											
											metadataPacket.set(newPacket);
											
											if (logPackets)
												WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 53 * 11)+stream.getContextStr()+Base64.lastIndexOf(21 * 29, "")+aTimecode+JSON.indexOf("", -39 - 40)+dataPacket.getSize());
											
											// Replaces the outgoing data packet's body with the
											// merged bytes and forces it to be sent, even when the
											// wrapper path had dropped it.
											if (replaceMetadataBuffer)
											{
												dataPacket.setDataBuffer(newData);
												sendPacket = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.lastIndexOf(85 - 8, ""), e);
			}
			
			try
			{
				// Data timecodes get no shift and do not update maxTimecode.
				long deltaTC = (lastDataTC == -1 ? 0 : aTimecode - lastDataTC);
				
				if (timecodeDebug != null)
				{
					if (debugStreamName != null && !debugStreamName.equals(stream.getName()))
					{
						
					}
					else
					{
						long tm1 = System.currentTimeMillis();
						if (timecodeDebug.dataCount < 30)
						{
							timecodeDebug.dataWallTime = tm1;
							timecodeDebug.dataTimecode = aTimecode;
							timecodeDebug.dataCount++;
						}
						else
						{
							String tmpCount = StringUtils.intToHexStr(dataPacket.getFirstByte() & 0xff, 2);
							String tmpSize = StringUtils.intToStr(size, 5);
							long dt = (timecodeDebug.dataWallTime + (aTimecode - timecodeDebug.dataTimecode)) - tm1;
							String dts = dt + "";
							if (dt > 0)
								dts = " " + dt;
							String logStr = Base64.lastIndexOf(754 / 180, "")+stream.getContextStr()+Base64.lastIndexOf(887 / 153, "") + tmpCount + JSON.indexOf("", 1075 / 245) + tmpSize + Base64.lastIndexOf(65 + 115, "") + aTimecode + "" + deltaTC + JSON.indexOf("", 683 / 170) + tm1 + "" + dts;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(logStr);
							else
								WMSLoggerFactory.getLogger(null).info(logStr);
						}
					}
				}	
				
				if (sendPacket)
				{
					if (logPackets)
						WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 764 / 126)+stream.getContextStr()+JSON.indexOf("", 64 - 5)+deltaTC+""+aTimecode+JSON.indexOf("", 19 + 2)+dataPacket.getSize());

					lastDataTC = aTimecode;

					packetSeq++;
					dataPacket.setTimecodes(deltaTC, aTimecode);

					if (sortPackets)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}

					newPacket(dataPacket);
					// fromData true forces an immediate flush, so data messages reach players
					// without waiting for the interval.
					checkFlush(aTimecode, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 824 / 163)+stream.getContextStr()+Base64.lastIndexOf(-52 - 19, "") + e.toString());
			}

			// Cleared whether the packet was sent or not, so the next chunk starts a new data
			// packet.
			dataPacket = null;
		}
	}

	/**
	 * True when the high nibble of an FLV audio flag byte is 0xA.
	 */
	public boolean isAAC(int aMediaType)
	{
		if ((aMediaType & 0xF0) == 0xA0)
			return true;
		return false;
	}

	/**
	 * True when the low nibble of an FLV video flag byte is 7.
	 */
	public boolean isH264(int aMediaType)
	{
		if ((aMediaType & 0x0F) == 0x07)
			return true;
		return false;
	}

	/**
	 * Discards any half-built audio packet with a warning.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 43 - 5)+stream.getContextStr()+JSON.indexOf("", 62 + 97));
			audioPacket = null;
		}
	}

	/**
	 * Audio counterpart of addVideoData. The codec id is the high nibble of byte 0. For codecs 10
	 * and 9, a second byte of 0 marks a config packet, which is stored by timecode and announced.
	 * Other codecs insert a null marker after a config and announce once. Audio is never skipped,
	 * so every completed packet is timed, queued, forwarded and checked for flush.
	 */
	public void addAudioData(byte[] aMediaData, int position, int length, int size, long aTimecode)
	{
		boolean process = false;
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				process = true;
				licenseChecked = false;
			}
		}
		
		if (process)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int licType = 0;
			
			if(stream.isTranscodeResult())
			{
				BigInteger hashSeed = (BigInteger)MediaStreamBase.sinfo.get("");
				
				byte[] seedBytes = hashSeed.toByteArray();
				
				String hashKey = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(seedBytes) + JSON.indexOf("", 63 * 27);
								
				String msg = hashKey;
				byte hashBytes[] = msg.getBytes();
				int hashCode = Integer.MAX_VALUE;
				for (int n = 0, mn = hashBytes.length; n < mn; n++)
					hashCode = hashCode + ((hashCode << 1) + (hashCode << 4) + (hashCode << 7) + (hashCode << 8) + (hashCode << 24)) ^ hashBytes[n];
				
				hashCode &= 0x7fffffff;
				
				if((hashCode) == ((MediaStream)stream).getTss())
					licType |= 8;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licType);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.indexOf("", 64 + 85),appInstance.getContextStr() + "" + stream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		// create the packet being assembled if needed
		createAudioPacket(size);

		// add the data and see if we're done
		if (audioPacket.addData(aMediaData, position, length) == 0)
		{
			try
			{
				long myAudioTC = aTimecode + audioTimecodeShift;
				int codecOut = -1;
				boolean sendPacket = true;
				boolean isConfig = false;
				int aacType = 0;
				int compType = 0;
				if (size >= 1)
				{
					// Shift before mask: (byte0 >> 4) & 0x0F. Example: 0xAF gives 10.
					codecOut = audioPacket.getFirstByte() >> 4 & 0x0F;
				}
				if (size >= 2)
				{
					aacType = audioPacket.getSecondByte();
				}
				if (codecOut != -1)
				{
					synchronized (audioCodecConfigs)
					{
						audioCodecId = codecOut;
					}
				}
				if (size >= 2 && codecOut != -1)
				{
					if (codecOut == 10)
					{
						if (aacType == 0)
						{
							isConfig = true;
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(myAudioTC), audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecOut, audioPacket);
							audioCodecInfoPending = false;
						}
					}
					else if (codecOut == 9)
					{
						if (aacType == 0)
						{
							isConfig = true;
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(myAudioTC), audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecOut, audioPacket);
							audioCodecInfoPending = false;
						}
					}
					else
					{
						if (lastAudioCodecConfig.get() != null)
						{
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(myAudioTC), null);
								lastAudioCodecConfig.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						if (audioCodecInfoPending)
						{
							notifyCodecInfoAudio(codecOut, audioPacket);
							audioCodecInfoPending = false;
						}
					}
				}
				// The delta is 0 for the first audio packet after a reset or close.
				long deltaTC = (lastAudioTC == -1 ? 0 : myAudioTC - lastAudioTC);

				if (sendPacket)
				{
					packetSeq++;

					lastAudioTC = myAudioTC;
					// keep track of the highest timecode we've gotten in the past 10 packets
					if (packetSeq - maxTimecodeSeq.get() > 10 || myAudioTC > maxTimecode.get())
					{
						maxTimecode.set(myAudioTC);
						maxTimecodeSeq.set(packetSeq);
					}

					audioPacket.setTimecodes(deltaTC, myAudioTC);

					if (timecodeDebug != null)
					{
						if (debugStreamName != null && !debugStreamName.equals(stream.getName()))
						{
							
						}
						else
						{
							long tm1 = System.currentTimeMillis();
							if (timecodeDebug.audioCount < 30)
							{
								timecodeDebug.audioWallTime = tm1;
								timecodeDebug.audioTimecode = myAudioTC;
								timecodeDebug.audioCount++;
							}
							else
							{
								String tmpCount = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xff, 2);
								String tmpSize = StringUtils.intToStr(size, 5);
								long dt = (timecodeDebug.audioWallTime + (myAudioTC - timecodeDebug.audioTimecode)) - tm1;
								String dts = dt + "";
								if (dt > 0)
									dts = " " + dt;
								String logStr = Base64.lastIndexOf(21 - -19, "")+stream.getContextStr()+JSON.indexOf("", 297 / 48) + tmpCount + Base64.lastIndexOf(122 - 83, "") + tmpSize + JSON.indexOf("", 115 - 31) + myAudioTC + "" + deltaTC + JSON.indexOf("", 52 - -64) + tm1 + "" + dts;
								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(logStr);
								else
									WMSLoggerFactory.getLogger(null).info(logStr);
							}
						}
					}
					
					if (sortPackets)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}

					newPacket(audioPacket);
					// Audio, like video, flushes only on the interval.
					checkFlush(myAudioTC, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(1232 / 201, "")+stream.getContextStr()+Base64.lastIndexOf(47 * 33, "") + e.toString());
			}
			
			// Cleared even after an exception, so the next chunk starts a new audio packet.
			audioPacket = null;
		}
	}

	/**
	 * Reads the currently published snapshot; a concurrent flush swaps in a new list rather than
	 * changing this one.
	 */
	public int getPacketCount()
	{
		List list = playPackets.get();
		return (list.size());
	}

	/**
	 * Absolute timecode of the newest published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long lastTC = -1;

		List list = playPackets.get();

		int size = list.size();
		if (size > 0)
			lastTC = ((AMFPacket)list.get(size - 1)).getAbsTimecode();
		return lastTC;
	}

	public long getFirstPacketTC()
	{
		long firstTC = -1;

		List list = playPackets.get();

		if (list.size() > 0)
			firstTC = ((AMFPacket)list.get(0)).getAbsTimecode();
		return firstTC;
	}

	public AMFPacket getLastPacket()
	{
		List list = playPackets.get();

		int size = list.size();
		if (size > 0)
		{
			return (AMFPacket)list.get(size - 1);
		}

		return null;
	}
	
	/**
	 * Besides returning the snapshot, it marks the last flushed per-type timecodes as sent.
	 * Callers such as isPublishStreamReady trigger this as well.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		// update the sent values
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return playPackets.get();
	}

	/**
	 * Copy-on-write publish. It copies the current list, appends either the packets the sorter
	 * releases for this time and buffer size, or all pending packets, and trims the result. It
	 * then records flush timecodes, swaps the list in atomically and optionally wakes the players.
	 * Finally it updates timecodeOffset against the base pair set at the first flush.
	 */
	private final void flushPackets(long adjustedTimecode, boolean fromData, long rtTime)
	{
		List playPacketsListNew = new ArrayList();
		playPacketsListNew.addAll(playPackets.get());

		int count = 0;
		if (sortPackets)
		{
			List<AMFPacket> sortedPackets = packetSorter.getPackets(rtTime, sortBufferSize);
			
			AMFPacket lastSortedKeyFrame = null;
			for (AMFPacket packet : sortedPackets)
			{
				sortedSeq++;
				packet.setSeq(sortedSeq);
				
				if(FLVUtils.isVideoKeyFrame(packet))
					lastSortedKeyFrame = packet;
				
				playPacketsListNew.add(packet);
				count++;
			}
			
			// lastKeyFrame only changes when this flush contained a key frame, so readers keep the
			// previous one otherwise.
			if(lastSortedKeyFrame != null)
				lastKeyFrame.set(lastSortedKeyFrame);
		}
		else
		{
			playPacketsListNew.addAll(pendingPackets);
			count = pendingPackets.size();
			
			pendingPackets.clear();
			
			if (lastVideoKeyFrame != null)
			{
				lastKeyFrame.set(lastVideoKeyFrame);
				lastVideoKeyFrame = null;
			}
		}
		
		trim(playPacketsListNew);

		int packets = playPacketsListNew.size();
				
		lastFlushAudioTC = lastAudioTC;
		lastFlushVideoTC = lastVideoTC;
		lastFlushDataTC = lastDataTC;

		playPackets.set(playPacketsListNew);

		if (notifyEnabled)
			triggerNotify();
		
		// difference between wall-clock progress and timecode progress since the first flush
		long timecodeOffsetNew = 0;
		// Example: the base is wall 10000 at timecode 0. A flush at wall 15000 with lastTimecode
		// 4800 gives an offset of 5000 - 4800 = 200 ms. lastTimecode only advances on audio and
		// video flush checks.
		if (baseRTTimecode == -1)
		{
			baseRTTimecode = rtTime;
			baseTimecode = lastTimecode;
		}
		else
		{
			long dt1 = rtTime - baseRTTimecode;
			long dt2 = lastTimecode - baseTimecode;
			timecodeOffsetNew = (dt1 - dt2);
		}
		
		timecodeOffset = timecodeOffsetNew;
		
		if (timecodeDebug != null)
		{
			if (debugStreamName != null && !debugStreamName.equals(stream.getName()))
			{
				
			}
			else
			{
				long lastSeq = 0;
				int psize = playPacketsListNew.size();
				if (playPacketsListNew.size() > 0)
					lastSeq = ((AMFPacket)playPacketsListNew.get(psize-1)).getSeq();
				long diffTimecode = 0;
				if (timecodeDebug.lastTimecode >= 0)
					diffTimecode = rtTime - timecodeDebug.lastTimecode;
				timecodeDebug.lastTimecode = rtTime;
				String logStr = JSON.indexOf("", 93 + 29)+stream.getContextStr()+JSON.indexOf("", 1111 / 160) + notifyEnabled + Base64.lastIndexOf(-19 - -15, "") + count + Base64.lastIndexOf(38 + 5, "") + packets + Base64.lastIndexOf(1 + 5, "") + timecodeOffsetNew + JSON.indexOf("", -6 - -60) + rtTime + "" + diffTimecode + JSON.indexOf("", 31 - -64) + lastSeq;
				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(logStr);
				else
					WMSLoggerFactory.getLogger(null).info(logStr);
			}
		}	
	}

	/**
	 * A data call (fromData true) always flushes. Audio and video calls track the highest timecode
	 * and the current wall time. They flush when either has moved flushInterval past the values of
	 * the last flush. The first call sets both baselines, so it never flushes by itself.
	 * Everything runs under timingLock so flushes from different threads do not interleave.
	 */
	private final void checkFlush(long timecode, boolean fromData)
	{
		boolean doFlush = fromData;
		long rtTime = System.currentTimeMillis();
		synchronized(timingLock)
		{
			if (!doFlush)
			{
				if (timecode > lastTimecode)
					lastTimecode = timecode;
				if (lastFlushTimecode == -1)
					lastFlushTimecode = lastTimecode;
					
				lastRTTimecode = rtTime;
				if (lastFlushRTTimecode == -1)
					lastFlushRTTimecode = lastRTTimecode;
				
				// Example with an interval of 50: last flush at timecode 1000 and wall T. A packet
				// at 1040 at T+20 does not flush, and one at 1050 does. If timecodes stall, any
				// packet at T+50 or later flushes anyway.
				if (lastTimecode >= lastFlushTimecode + flushInterval || lastRTTimecode >= lastFlushRTTimecode + flushInterval)
				{
					doFlush = true;
				}

				if (debugEnabled)
				{
					String logStr = Base64.lastIndexOf(-36 - -10, "")+stream.getContextStr()+Base64.lastIndexOf(54 + 28, "") + doFlush + "" + notifyEnabled + "" + flushInterval + Base64.lastIndexOf(391 / 58, "") + lastTimecode + "" + (lastFlushTimecode + flushInterval) + Base64.lastIndexOf(-18 - -36, "") + lastRTTimecode + "" + (lastFlushRTTimecode + flushInterval);
					WMSLoggerFactory.getLogger(null).debug(logStr);
				}
				
				if (doFlush)
				{
					lastFlushTimecode = lastTimecode;
					lastFlushRTTimecode = lastRTTimecode;
				}
			}
			
			if (doFlush)
			{
				flushPackets(timecode, fromData, rtTime);
			}
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * First drops packets from the head that are older than the newest packet's timecode minus
	 * maximumLiveLatency. It stops at the first one inside the window. Example with latency 8000
	 * and a last timecode of 20000, so the minimum is 12000: heads 11000, 11500, 12100, 11900 lose
	 * the first two, and 11900 stays behind 12100.
	 */
	public void trim(List<AMFPacket> lstPackets)
	{
		int removed = 0;
		int count = lstPackets.size();
		int size = count;
		if (size == 0)
			return;

		long tcPlayHead = ((AMFPacket)lstPackets.get(size-1)).getAbsTimecode();

		long maxLatency = (long)maximumLiveLatency;
		long tcMin = tcPlayHead - maxLatency;
		
		while (size > 0)
		{
			AMFPacket pct1 = (AMFPacket)lstPackets.get(0);
			long tc1 = pct1.getAbsTimecode();
			if (tc1 < tcMin)
			{
				lstPackets.remove(0);
				size--;
				removed++;
			}
			else
				break;
		}
		
		if (removed == 0)
			trimStableCount++;
		else
		{
			trimStableCount = 0;
			trimmedOnce = true;
		}
		
		// After three trims in a row remove nothing, a deeper pass runs. It finds the last
		// out-of-window packet from the tail and removes everything up to and including it,
		// catching stragglers like 11900 above. It then caps the list at maximumPacketsPerSecond *
		// maximumLiveLatency / 1000 packets.
		if (trimStableCount >=3 && size > 0)
		{
			tcPlayHead = ((AMFPacket)lstPackets.get(size-1)).getAbsTimecode();
			maxLatency = (long)maximumLiveLatency;
			tcMin = tcPlayHead - maxLatency;

			int lastInd = size-1; 
			for( ;lastInd>=0; lastInd--)
			{
				AMFPacket pct1 = (AMFPacket)lstPackets.get(lastInd);
				long tc1 = pct1.getAbsTimecode();
				if (tc1 < tcMin)
					break;
			}
			
			removed=0;
			for(int ind=0; ind<=lastInd; ind++)
			{
				lstPackets.remove(0);
				size--;
				removed++;
			}
			
			if(maximumPacketsPerSecond > 0)
			{
				int maxPackets= (maximumPacketsPerSecond * maximumLiveLatency) / 1000;
				if(size > maxPackets)
				{
				 	while(size > maxPackets)
					{
				 		lstPackets.remove(0);
						size--;
						removed++;
					}
				}
			}
			
			trimStableCount = 0;
		}

 		// With more than 10 stored configs, it counts those older than the oldest kept packet,
 		// keeps the newest two of them and removes the rest from the front. Example: 12 configs
 		// with 6 before the head removes 4, leaving 8. Lookups for the head packet can still fall
 		// back to the entry just before it.
 		if(audioCodecConfigCount > 10)
		{
			try
			{
				if (lstPackets.size() > 0)
				{
					long firstTCHead = ((AMFPacket)lstPackets.get(0)).getAbsTimecode();
					int ind = 0;
					synchronized (audioCodecConfigs)
					{
						Iterator iter = audioCodecConfigs.keySet().iterator();
						while (iter.hasNext())
						{
							long tmpTC = ((Long)iter.next()).longValue();
							if (tmpTC < firstTCHead)
								ind++;
							else
								break;
						}
						ind -= 2;

						for (int i = 0; i < ind; i++)
						{
							Long key = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(key);
							if (audioCodecConfigs.size() <= 0)
								break;
						}

						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 40 - 1), e);
			}
 		}


 		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (lstPackets.size() > 0)
				{
					long firstTCHead = ((AMFPacket)lstPackets.get(0)).getAbsTimecode();
					int ind = 0;
					
					synchronized (videoCodecConfigs)
					{						
						Iterator iter = videoCodecConfigs.keySet().iterator();
						while (iter.hasNext())
						{
							long tmpTC = ((Long)iter.next()).longValue();
							if (tmpTC < firstTCHead)
								ind++;
							else
								break;
						}
						ind -= 2;

						for (int i = 0; i < ind; i++)
						{
							Long key = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(key);
							if (videoCodecConfigs.size() <= 0)
								break;
						}

						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(45 * 13, ""), e);
			}
		}
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	/**
	 * Also changes the packet cap applied by trim.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
	
	/**
	 * Behind the same delay gate; once processed it shuts down the transcoder runner and closes
	 * the DVR runner. The queued replay of type 5 only reaches the transcoder runner.
	 */
	public void shutdown()
	{
		boolean process = true;
		if (delayingNotifications)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 39 * 7)+stream.getContextStr()+Base64.lastIndexOf(912 / 196, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayingNotifications = false;
			}
			else
			{
				process = false;
				addDelayedHolder(new PacketizerDelayHolder(5));
			}
		}
		if (process)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();
			if (dvrRunner != null)
				dvrRunner.close();
		}
	}
	
	/**
	 * Closes the transcoder runner through the delay gate and flushes any pending packets. It then
	 * clears published packets, codec configs and all timing state, including packetSeq and
	 * sortedSeq. Runner timecodes are not reset, and the existing sorter is kept.
	 */
	public void close()
	{
		boolean process = true;
		if (delayingNotifications)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(5 * 61, "")+stream.getContextStr()+JSON.indexOf("", 5 - -16));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayingNotifications = false;
			}
			else
			{
				process = false;
				addDelayedHolder(new PacketizerDelayHolder(4));
			}
		}
		if (process)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();
		}

		// cause a flush
		checkFlush(0, true);

		playPackets.set(new ArrayList());
		playPacketsCopy.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);

		lastVideoKeyFrame = null;
		pendingPackets.clear();
		packetSeq = 0;
		sortedSeq=0;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		videoSkipping = false;
		videoSkipEnd = false;

		baseTimecode = -1;
		baseRTTimecode = -1;
		lastFlushTime = -1;
		lastDebugMillis = -1;

		lastTimecode = -1;
		lastFlushTimecode = -1;
		
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStableCount = 0;
		trimmedOnce = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}
	
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Takes the largest of the last received audio, video and data timecodes, raised to 0 when all
	 * are -1. It stores this as a global log value only if that value is not already set.
	 */
	public void updateLoggingValues()
	{
		long lastTC = 0;
		lastTC = lastAudioTC;
		if (lastVideoTC > lastTC)
			lastTC = lastVideoTC;
		if (lastDataTC > lastTC)
			lastTC = lastDataTC;
		if (lastTC < 0)
			lastTC = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.indexOf("", 13 * 27)))
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(21 * 41, ""), new Long(lastTC));
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the config stored at exactly this timecode, otherwise the one with the greatest
	 * earlier timecode, otherwise the earliest entry. It returns null for an empty map or when the
	 * chosen entry is a null marker. Example with keys 0, 5000 and 9000: 5000 gives 5000's entry,
	 * 7000 gives 5000's, and -10 gives 0's.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket foundAudioCodecConfig = null;

		Long lookupTC = new Long(timecode);
		synchronized (audioCodecConfigs)
		{		
			if (audioCodecConfigs.size() > 0)
			{	
				SortedMap subMap = audioCodecConfigs.tailMap(lookupTC);
				if (subMap.size() > 0 && ((Long)subMap.firstKey()).longValue() == timecode)
				{
					foundAudioCodecConfig = (AMFPacket)subMap.get(subMap.firstKey());
				}
				else
				{
					subMap = audioCodecConfigs.headMap(lookupTC);
					if (subMap.size() > 0)
						foundAudioCodecConfig = (AMFPacket)subMap.get(subMap.lastKey());
					else
						foundAudioCodecConfig = (AMFPacket)audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}

		return foundAudioCodecConfig;
	}

	/**
	 * An entry already at the same timecode is replaced; the packet also becomes the latest
	 * config, and the count is refreshed for trim.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), packet);
			lastAudioCodecConfig.set(packet);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Decodes the config in effect at this timecode as AVC for codec 7 or HEVC for codec 12 and
	 * returns its length-prefix size. It falls back to 4 when there is no config, the config is 5
	 * bytes or fewer, decoding returns null, or the codec is another one.
	 */
	public int getNALUnitSizeLength(long timecode, int codecId)
	{
		int ret = 4;
		
		AMFPacket foundVideoCodecConfig = null;
		foundVideoCodecConfig = getVideoCodecConfigPacket(timecode);
		
		if (foundVideoCodecConfig != null)
		{
			byte[] codecConfigData = foundVideoCodecConfig.getData();
			int configSize = foundVideoCodecConfig.getSize();
			
			if (codecConfigData != null && configSize > 5)
			{
				if (codecId == 7)
				{
					H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfigData, 5);
					if (h264CodecConfigInfo != null)
						ret = h264CodecConfigInfo.getNALUnitLen();
				}
				else if (codecId == 12)
				{
					H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(codecConfigData, 5, codecConfigData.length - 5);
					if (h265CodecConfigInfo != null)
						ret = h265CodecConfigInfo.getNALUnitLen();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, applied to video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket foundVideoCodecConfig = null;

		Long lookupTC = new Long(timecode);
		synchronized (videoCodecConfigs)
		{		
			if (videoCodecConfigs.size() > 0)
			{	
				SortedMap subMap = videoCodecConfigs.tailMap(lookupTC);
				if (subMap.size() > 0 && ((Long)subMap.firstKey()).longValue() == timecode)
				{
					foundVideoCodecConfig = (AMFPacket)subMap.get(subMap.firstKey());
				}
				else
				{
					subMap = videoCodecConfigs.headMap(lookupTC);
					if (subMap.size() > 0)
						foundVideoCodecConfig = (AMFPacket)subMap.get(subMap.lastKey());
					else
						foundVideoCodecConfig = (AMFPacket)videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}
		}

		return foundVideoCodecConfig;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), packet);
			lastVideoCodecConfig.set(packet);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Gives a starting player the latest merged metadata packet, if any; the timecode argument is
	 * not used.
	 */
	public void onStreamStart(List listReturn, long timecode)
	{
		AMFPacket tmpPacket = metadataPacket.get();
		
		if(tmpPacket != null)
		{
			listReturn.add(tmpPacket);
		}
	}

	/**
	 * Forces a flush only when packets are pending. With sorting on, pendingPackets stays empty,
	 * so this does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			checkFlush(0, true);
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerDefId)
	{
		// Looks up the packetizer under this stream's name, passing false as the last argument.
		ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), liveStreamPacketizerDefId, false);

		return liveStreamPacketizer;
	}
	
	/**
	 * Read under videoCodecConfigs, the lock addVideoData holds when writing the id.
	 */
	public int getVideoCodecId()
	{
		synchronized (videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * Scans the published list from newest to oldest for the newest audio and video packets of at
	 * least 2 bytes that are not codec configs. It stops once both are found. Each required medium
	 * needs a known codec id and a media packet. AAC (10), and video codecs 7 and 12, also need at
	 * least one stored config entry.
	 */
	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo)
	{
		boolean ready = true;

		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;

		// Goes through getPlayPackets, so it also updates the last-sent timecodes.
		List playPackets = getPlayPackets();
		if (playPackets != null && playPackets.size() > 0)
		{
			AMFPacket tmpPacket = null;
			for (int ii = playPackets.size() - 1; ii >= 0; ii--)
			{
				tmpPacket = (AMFPacket)playPackets.get(ii);
				int packetType = tmpPacket.getType();
				if (packetType == 8)
				{
					if (audioPacket == null)
					{
						if (tmpPacket.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(tmpPacket))
							audioPacket = tmpPacket;		
					}
				}
				else if (packetType == 9)
				{
					if (videoPacket == null)
					{
						if (tmpPacket.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(tmpPacket))
							videoPacket = tmpPacket;
					}
				}
				if (videoPacket != null && audioPacket != null)
					break;
			}
		}
		
		if (requireAudio)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId != -1)
			{
				if (audioCodecId == 10)
				{
					int size = 0;
					synchronized (audioCodecConfigs)
					{
						size = audioCodecConfigs.size();
					}
					if (size <= 0)
						ready = false;
				}
			}
			else
				ready = false;
			
			if (audioPacket == null)
				ready = false;
		}
		if (requireVideo)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId != -1)
			{
				if (videoCodecId == 7 || videoCodecId == 12)
				{
					int size = 0;
					synchronized (videoCodecConfigs)
					{
						size = videoCodecConfigs.size();
					}
					if (size <= 0)
						ready = false;
				}
			}
			else
				ready = false;
			
			if (videoPacket == null)
				ready = false;
		}
		
		return ready;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}

	/**
	 * A value of 0 or less turns off the packet cap in trim.
	 */
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	/**
	 * Merges into the pending map until the next audio packet is created; later calls overwrite
	 * earlier values for the same key.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (audioExtraData == null)
				audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			audioExtraData.putAll(extraData);
		}
	}

	/**
	 * Held until the next video packet is created, then attached once.
	 */
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (videoExtraData == null)
				videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			videoExtraData.putAll(extraData);
		}
	}

	/**
	 * Held until the next data packet is created, then attached once.
	 */
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (dataExtraData == null)
				dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			dataExtraData.putAll(extraData);
		}
	}
}
