package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession {
	/**
	 * Video behind-filter levels chosen by updateBehindFilter from the averaged queue delay.
	 * Levels 0 to 4 rise with delay and 255 stops video decoding; the three SKIP levels map to
	 * encoder skip counts 1, 2 and 4.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	/**
	 * Audio has only two levels: decode everything, or at 255 stop audio decoding.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;

	/**
	 * Indexes into the array returned by getEncoderCounts; TRANSCODERCOUNT_TOTAL is the array
	 * length, not a slot of its own.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	
	private Object lock = new Object();		// guards bitrate, codec and packet counter state
	/**
	 * Longest time shutdownWorkers polls for workers to stop before it reports them as incomplete.
	 */
	private int waitForShutdownTimeout = 3000;	// milliseconds
	/**
	 * Milliseconds that DelayedTranscoderShutdown keeps polling leftover workers before it gives
	 * up without destroying the native instance.
	 */
	private int shutdownWaitMillis = 120000;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();

 	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle of the native instance, passed to every native call; 0 means none was created or it
	 * has already been destroyed.
	 */
	private long nativeObj = 0;

	private TranscoderStream  transcoderStream = null;

	private TranscoderWorkerVideoDecoder 	videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler 	videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder	audioDecoderWorker = null;
	/**
	 * All worker maps are keyed by destination name, so each enabled destination has at most one
	 * worker of each kind.
	 */
	private Map<String, TranscoderWorkerVideoEncoder>	videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder>	audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder>	dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder>	sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();

	/**
	 * Filled by init with one entry per enabled destination and walked by the init, reset, close
	 * and shutdown helpers.
	 */
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	
	/**
	 * The video, audio and data session objects hold the per-destination encode entries and the
	 * decoder-side packet queues used by the behind filter.
	 */
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);

	/**
	 * True until the first packet or metadata call has run initDestinations. It is cleared even
	 * when that call fails, so destination init is never retried.
	 */
	private boolean	initPending = true;
	
	/**
	 * Stays null unless the transcoder asks for packet sorting; every caller checks for null
	 * before feeding it timecodes.
	 */
	private TranscoderPacketSorterSession packetSorter = null;
	private long lastBehindFilterTime = -1L;
	private long behindFilterIntervalMillis = 1000L;
	
	/**
	 * Ring buffer of the last 10 delay samples in milliseconds. packetDelaySum is their running
	 * total, and packetDelayCount counts every sample ever taken; its remainder selects the slot
	 * to overwrite.
	 */
	private long packetDelayWindow[] = new long[10];
	private long packetDelaySum = 0;
	private long packetDelayCount = 0;
	
	/**
	 * Defaults for the tuning fields below are replaced in init by any matching transcoder
	 * property.
	 */
	private int decoderVideoPendingFrameMax = 150;
	
	private boolean behindFilterDisabled = false;
	/**
	 * Delay thresholds in milliseconds for the video levels. A value of 0 or less disables that
	 * level in updateBehindFilter.
	 */
	private int behindFilterVideoThreshold1 = 2500;
	private int behindFilterVideoThreshold2 = 3500;
	private int behindFilterVideoThreshold3 = 5000;
	private int behindFilterVideoThreshold4 = 6500;
	private int behindFilterVideoThreshold5 = 8000;
	private int behindFilterAudioThreshold = 12000;
	private int overlayCheckFrequency = 750;	// milliseconds
	/**
	 * -1 until the first overlay check, which only records the time and reloads nothing.
	 */
	private long lastOverlayCheckTime = -1L; // milliseconds
	
	/**
	 * In auto mode the filter steps through a fixed sequence of delays, moving one step each time
	 * this many milliseconds pass.
	 */
	private int behindFilterAutoIntervalMillis = 20000;
	private long lastAutoCycleTime = -1L;
	private int autoCycleIndex = 0;
	private boolean behindFilterAuto = false;
	private boolean	logBehindFilter = false;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	/**
	 * Last video and audio filter levels applied, so the decoder and encoders are only touched
	 * when the level changes.
	 */
	private int videoFilterState = 0;
	private int audioFilterState = 0;
	
	private boolean	unusedFlag = true;
	
	/**
	 * -1 until a bitrate is learned. The matching Available flag, not the value, tells whether the
	 * bitrate is known.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean	sourceVideoBitrateAvailable = false;
	private boolean	sourceAudioBitrateAvailable = false;
	/**
	 * Codec ids start at -1 and are each set once, by the first packet that reveals them.
	 */
	private int sourceAudioCodec = -1;
	private int	sourceVideoCodec = -1;
	/**
	 * Cleared after the first unsupported-codec warning, so each media type warns at most once per
	 * session.
	 */
	private boolean	warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	/**
	 * Maps a native log context key to a detailed instance name that is appended to native log
	 * lines.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	/**
	 * Wall-clock milliseconds of the last audio or video packet handed to a decoder; -1 before
	 * any.
	 */
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeoutMillis = 500;
	private boolean	logOverlayChecks = false;
	
	private int maxPacketsWaiting = 7200;
	
	public TranscoderSession() {
	}

	/**
	 * Wires the session to its transcoder and its stream configuration. Only transcoder type 1
	 * creates the native instance, packet sorter, destinations and workers; any other type just
	 * keeps the two references and reads the property overrides.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) {
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream  = transcoderStream;
		
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		
		// Bitrate measurement from packets is set up only for type 1; for other types the
		// calculator keeps its initial state.
		if (transcoderType == 1)
			bitrateCalculator.init(liveStreamTranscoder, transcoderStream);

		// Each tuning field is read from the transcoder properties, passing the field's current
		// value as the default.
		WMSProperties props = liveStreamTranscoder.getProperties();

		behindFilterDisabled = props.getPropertyBoolean(Base64.lastIndexOf(24 - 22, ""), behindFilterDisabled);
		behindFilterVideoThreshold1 = props.getPropertyInt(JSON.indexOf("", 78 + 10), behindFilterVideoThreshold1);
		behindFilterVideoThreshold2 = props.getPropertyInt(Base64.lastIndexOf(-23 - 28, ""), behindFilterVideoThreshold2);
		behindFilterVideoThreshold3 = props.getPropertyInt(JSON.indexOf("", 1060 / 239), behindFilterVideoThreshold3);
		behindFilterVideoThreshold4 = props.getPropertyInt(JSON.indexOf("", 18 - 26), behindFilterVideoThreshold4);
		behindFilterVideoThreshold5 = props.getPropertyInt(JSON.indexOf("", 7 * 25), behindFilterVideoThreshold5);
		behindFilterAudioThreshold = props.getPropertyInt(Base64.lastIndexOf(79 + 24, ""), behindFilterAudioThreshold);
		maxPacketsWaiting = props.getPropertyInt(JSON.indexOf("", 199 / 40), maxPacketsWaiting);
		logBehindFilter = props.getPropertyBoolean(JSON.indexOf("", 712 / 146), logBehindFilter);
		waitForShutdownTimeout = props.getPropertyInt(Base64.lastIndexOf(61 - 30, ""), waitForShutdownTimeout);
		shutdownWaitMillis = props.getPropertyInt(JSON.indexOf("", 3 - 9), shutdownWaitMillis);
		overlayCheckFrequency = props.getPropertyInt(JSON.indexOf("", 5 * 9), overlayCheckFrequency);
		logOverlayChecks = props.getPropertyBoolean(JSON.indexOf("", 9 * 47), logOverlayChecks);
		decoderVideoPendingFrameMax = props.getPropertyInt(JSON.indexOf("", 66 + 28), decoderVideoPendingFrameMax);
		
		if (transcoderType == 1) {
	        try {
		        // A 0 handle means the native instance could not be created. The session then logs
		        // a warning and skips the rest of the native setup.
		        nativeObj = nativeSession.createInstance();
		        // Pulls any log lines the native side produced while creating the instance.
		        doNativeLogging();
		        if (nativeObj == 0)
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 31 - -10));
		        else {
	    			// A text is decoded from the stream info values and checked for a token. Only
	    			// when the token is present does the native challenge and response exchange
	    			// run.
	    			String ssmModKey = (String)MediaStreamBase.sinfo.get("");
    				String ssmLicenseKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ssmModKey);
    				
    				int idx = ssmLicenseKey.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-30 - 41, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
    				if (idx >= 0)
    				{
    					// answer the native licence challenge
    					TranscoderLongByReference response = new TranscoderLongByReference();
    					nativeSession.getLicenseChallenge(nativeObj, response);

    					byte[] seed = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
    					byte[] bytes = BufferUtils.longToByteArray(response.value);
    					// The 8 challenge bytes are XORed in place with 16 seed bytes, wrapping
    					// around both arrays. Challenge bytes 3 and 5 pick the starting offsets,
    					// so the 16 steps touch each of the 8 slots twice.
    					int i=(bytes[3] & 0xFF);
    					int j=(bytes[5] & 0xFF);
    					for(int k=0; k<16; k++)
    						bytes[(i+k) % 8] = (byte)(bytes[(i+k) % 8] ^ seed[(j+k) % 16]);
    					
    					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(bytes));
    				}
	    			// The library path is set and initInstance runs after any challenge response,
	    			// and only when an instance exists.
	    			nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());		        	
	    			nativeSession.initInstance(nativeObj);
		        }
	        } catch(Exception e) {
	        	// Any failure in native setup is logged and init carries on, so the sorter,
	        	// destinations and workers are still built.
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(647 / 167, ""), e);
	        }
	        
		}
		if (transcoderType == 1) {
			// The packet sorter is started before any destination or worker exists.
			startPacketSorter();
		}

		if (transcoderType == 1) {
			List<TranscoderStreamDestination> sessionDestinationList = this.transcoderStream.getDestinations();

			// Counts of enabled destinations that have video, audio and data parts. The video and
			// audio counts decide below whether decoders are built.
			int countVideoEncode = 0;
			int countAudioEncode = 0;
			int countDataEncode = 0;
			
			Iterator<TranscoderStreamDestination> iter = sessionDestinationList.iterator();
			// Collects each video destination's fourcc; if they all agree on one, the source is
			// configured with it further down.
			Set<Integer> multiCodecSet = new HashSet<Integer>();
			while(iter.hasNext()) {
				TranscoderStreamDestination destination = iter.next();
				
				// Disabled destinations get no session destination, worker, encode entry or sort
				// adder.
				if (!destination.isEnable())
					continue;
				
				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
				
				sessionDestinations.put(destination.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

				TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
				if (videoDestination != null) {
					TranscoderWorkerVideoEncoder encoder = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(destination.getName(), encoder);
					TranscoderSessionVideoEncode sessionEncoder = sessionVideo.addEncodeSession(destination.getName());
					
					// The session encode entry shares the worker's lock, so both guard the same
					// encoder state.
					sessionEncoder.setLock(encoder.getLock());
					
					multiCodecSet.add(new Integer(videoDestination.getFourcc()));
					
					countVideoEncode += 1;
					
					liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionEncoder);
				}

				TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
				if (audioDestination != null) {
					TranscoderWorkerAudioEncoder encoder = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(destination.getName(), encoder);
					
					TranscoderSessionAudioEncode sessionEncoder = sessionAudio.addEncodeSession(destination.getName());
					sessionEncoder.setLock(encoder.getLock());
					
					countAudioEncode += 1;
					
					liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionEncoder);
				}

				TranscoderStreamDestinationData dataDestination = destination.getData();
				if (dataDestination != null) {
					TranscoderWorkerDataEncoder encoder = new TranscoderWorkerDataEncoder();
					dataEncoderWorkers.put(destination.getName(), encoder);
					
					TranscoderSessionDataEncode sessionEncoder = sessionData.addEncodeSession(destination.getName());
					sessionEncoder.setLock(encoder.getLock());
					
					countDataEncode += 1;
					
					liveStreamTranscoder.notifySessionDataEncodeCreate(sessionEncoder);
				}
				
				// Every enabled destination gets a sort adder, even one with no audio, video or
				// data part.
				TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
				sortAdderWorkers.put(destination.getName(), sortAdder);
			}

			// When exactly one fourcc is requested, it becomes the source video fourcc, with
			// 842094158 replaced by 842094169 first. With no fourccs or several different ones,
			// the source setting is left as configured.
			if (multiCodecSet.size() == 1) {
				Iterator<Integer> iterCodecSet = multiCodecSet.iterator();
				int codec = -1;
				// The set has one element here, so the loop just takes that element.
				while(iterCodecSet.hasNext()) {
					codec = iterCodecSet.next();
				}
				
				if (codec == 842094158)
					codec = 842094169;
				
				transcoderStream.getSource().getVideo().setFourcc(codec);
			}

			TranscoderStreamSource streamSource = transcoderStream.getSource();
			TranscoderStreamSourceVideo streamSourceVideo = streamSource.getVideo();
			TranscoderStreamSourceAudio streamSourceAudio = streamSource.getAudio();

			
			// Buffer sizes and encoder and pass-through counts go to the shared video and audio
			// session state before any worker is initialized.
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
			
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

			// Decoding is set up only when some enabled destination wants video and the source has
			// a video section. Otherwise videoDecoderWorker stays null and handlePacket does not
			// decode video.
			if (countVideoEncode > 0 && streamSourceVideo != null) {
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				videoDecoderWorker.init(liveStreamTranscoder, streamSourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, streamSourceVideo);
			}

			// The audio decoder follows the same rule, using the audio encode count and the source
			// audio section.
			if (countAudioEncode > 0 && streamSourceAudio != null) {
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, streamSourceAudio);
			}
			
			// Second pass initializes the encoders, data encoders and sort adders after the
			// decoder side exists, notifying the transcoder after each encode init.
			iter = sessionDestinationList.iterator();
			while(iter.hasNext()) {
				TranscoderStreamDestination destination = iter.next();

				if (!destination.isEnable())
					continue;
				
				TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
				if (videoDestination != null) {
					TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkers.get(destination.getName());
					if (videoEncoderWorker != null)
						videoEncoderWorker.init(liveStreamTranscoder, videoDestination);
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
				}
		
				TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
				if (audioDestination != null) {
					TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkers.get(destination.getName());
					if (audioEncoderWorker != null)
						audioEncoderWorker.init(liveStreamTranscoder, audioDestination);
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
				}
				
				TranscoderStreamDestinationData dataDestination = destination.getData();
				if (dataDestination != null) {
					TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkers.get(destination.getName());
					if (dataEncoderWorker != null)
						dataEncoderWorker.init(liveStreamTranscoder, dataDestination);
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
				}
				
				TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkers.get(destination.getName());
				if (sortAdderWorker != null)
					sortAdderWorker.init(liveStreamTranscoder, destination);
			}
			
			
			// On native Windows when running as a service, logs a warning if the source video
			// implementation is 1, and one for each enabled non-pass-through video destination
			// whose implementation is 1 or 4.
			boolean isServiceMode = Bootstrap.isRunModeService();
			if (Bootstrap.isNativeWindows() && isServiceMode)
			{
				if (streamSource.getVideo().getImplementation() == 1)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(59 * 23, ""));
				
				iter = sessionDestinationList.iterator();
				while(iter.hasNext()) {
					TranscoderStreamDestination destination = iter.next();

					if (!destination.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
					if(videoDestination == null || videoDestination.isPassThrough())
						continue;
					
					int implementation = videoDestination.getDestination().getVideo().getImplementation();
					if (implementation != 1 && implementation != 4)
						continue;
						
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(101 - 13, "") + destination.getName() + Base64.lastIndexOf(-60 - 45, ""));
				}
			}
			
			// Pulls native log lines produced while the workers were initialized.
			doNativeLogging();

			// If the stream already exists, source bitrates are seeded now from configuration,
			// metadata or RTP.
			IMediaStream mediaStream = liveStreamTranscoder.getStream();
			if (mediaStream != null)
				extractStreamInfo(mediaStream);
			
			// Initial overlay load; later reloads happen in checkForOverlayUpdates.
			loadOverlays();
		}
	}

	public String getContextStr() {
		return (liveStreamTranscoder.getContextStr());
	}
	
	/**
	 * Pulls pending log statements from the native instance and replays them through this class's
	 * logger. Levels 1 to 5 map onto debug, info, warn, error and fatal; any other level is
	 * dropped without logging.
	 */
	public void doNativeLogging() {
		List<TranscoderLogStatement> logList = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logList);
		
		if (logList.size() > 0) {
		   WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

		   Iterator<TranscoderLogStatement> iter = logList.iterator();
		   while(iter.hasNext()) {
			   TranscoderLogStatement ls = iter.next();

			   // Statements with a negative contextType keep this default instance name.
			   String instanceLoggerName = Base64.lastIndexOf(13 * 29, "");

			   if (ls.contextType >= 0) {
				   instanceLoggerName = getContextStr();
				   String detailedInstanceName = null;
				   
				   // This key must match one registered through addLogContextMap for the detail
				   // name to be appended; if it is missing, only the transcoder context string is
				   // used.
				   String logContextKey = ls.contextType + "" +  ls.contextIndex;
				   synchronized(logContextMap) {
					   detailedInstanceName = logContextMap.get(logContextKey);
				   }
				   
				   if (detailedInstanceName != null)
					   instanceLoggerName += "" + detailedInstanceName;
			   }
			   
			   // The placeholder in the statement text is replaced with the chosen instance name
			   // and a prefix is added, rewriting the statement object in place.
			   ls.statement = JSON.indexOf("", 21 * 37) + ls.statement.replace(JSON.indexOf("", 73 + 5), instanceLoggerName);
			   
			   switch (ls.level) {
			   case 1: 
				   logger.debug(ls.statement); break;
			   case 2: 
				   logger.info(ls.statement); break;
			   case 3: 
				   logger.warn(ls.statement); break;
			   case 4: 
				   logger.error(ls.statement); break;
			   case 5: 
				   logger.fatal(ls.statement); break;
			   }
		   }
		}
	}

	/**
	 * Exposes the monitor that guards the bitrate, codec and packet counter fields, so a caller
	 * can hold it across several reads.
	 */
	public Object getLock() {
		return (lock);
	}
	
	/**
	 * Starts the sorter thread only when the transcoder has sorting on. The buffer size and flush
	 * interval come from the transcoder, and the thread is a daemon so it does not keep the JVM
	 * alive.
	 */
	private void startPacketSorter() {
		if (!liveStreamTranscoder.isSortPackets())
			return;
		
		String contextStr = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
		
		packetSorter = new TranscoderPacketSorterSession(this);
		packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
		packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
		packetSorter.setSorterName(contextStr);
		packetSorter.setName(JSON.indexOf("", -24 - -6) + contextStr);
		packetSorter.setDaemon(true);
		packetSorter.start();
	}

	/**
	 * Does nothing when sorting was never started.
	 */
	private void stopPacketSorter() {
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	/**
	 * Runs once, from the first handlePacket or handleOnMetadata call. An exception from one
	 * destination ends the loop, leaving the destinations after it uninitialized.
	 */
	private void initDestinations(IMediaStream stream) {
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext()) {
			TranscoderSessionDestination destination = iter.next();
			
			destination.init(stream);
		}
	}

	/**
	 * Called from shutdown before the workers are stopped.
	 */
	private void shutdownDestinations() {
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext()) {
			TranscoderSessionDestination destination = iter.next();
			
			destination.shutdown();
		}
	}

	/**
	 * Called by resetStream; the destinations keep their workers.
	 */
	private void resetDestinations() {
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext()) {
			TranscoderSessionDestination destination = iter.next();
			
			destination.reset();
		}
	}

	/**
	 * Called by close; an exception stops the walk at that destination.
	 */
	private void closeDestinations() {
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext()) {
			TranscoderSessionDestination destination = iter.next();
			
			destination.close();
		}
	}
	
	/**
	 * Handles an onMetaData packet. It does the same one-time destination init as handlePacket,
	 * records the timecode with the sorter, feeds the packet to the bitrate calculator and passes
	 * it to every active data encoder.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean inBandMetadata) {
		
		if (initPending) {
			try {
				initDestinations(stream);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(63 * 57, ""), e);
			}
			
			initPending = false;
		}
		
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(timecode);
		
		calculateBitrate(stream, amfPacket);
		
		encodeOnMetadataPacket(stream, amfPacket, timecode, inBandMetadata);
	}
	
	/**
	 * Returns whether the packet's codec is accepted. Type 9 packets are checked against video
	 * codec ids 7, 9, 10 and 11, type 8 against audio ids 2, 7, 8, 10 and 11, and types 15 and 18
	 * always pass; any other type returns false. Empty packets never trigger the warning.
	 */
	private boolean detectCodecs(AMFPacket amfPacket)
	{
		boolean isSupported = false;
		int codecId = -1;
	
		switch(amfPacket.getType()) {
		    case 9:
			    codecId  = FLVUtils.getVideoCodec(amfPacket);
				isSupported = (codecId == 7 ||
						       codecId == 10 ||
						       codecId == 11 ||
						       codecId == 9);
				if (amfPacket.getSize() > 0 && !isSupported && warnVideoCodec) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 1058 / 153) + liveStreamTranscoder.getAppInstance().getContextStr() + Base64.lastIndexOf(43 * 53, "") + FLVUtils.videoCodecToString(codecId));
					warnVideoCodec = false;
				}
			    break;
		    case 8:
			    codecId  = FLVUtils.getAudioCodec(amfPacket);
				isSupported = (codecId == 10 ||
						       codecId == 2  ||
						       codecId == 11 ||
						       codecId == 7  ||
						       codecId == 8);
				if (amfPacket.getSize() > 0 && !isSupported && warnAudioCodec) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(49 - 10, "") + liveStreamTranscoder.getAppInstance().getContextStr() + JSON.indexOf("", 1626 / 239) + FLVUtils.audioCodecToString(codecId));
					warnAudioCodec = false;
				}
				
		    	break;
		    case 15:
		    case 18:
		    	// Falls through to default, which only breaks.
		    	isSupported = true;
		    default:
		    	break;
		}
		
		return isSupported;
	}
	
	/**
	 * Fills in source bitrates before any measurement. For each medium it tries, in order, a
	 * pass-through destination's numeric bitrate, then the stream's metadata datarate, then the
	 * RTP track bitrate. The first value found is kept and reported to the transcoder once.
	 */
	public void extractStreamInfo(IMediaStream mediaStream) {
		boolean videoInfoChecked = false;
		boolean audioInfoChecked = false;
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		Iterator<TranscoderStreamDestination> iter = destinations.iterator();
		while(iter.hasNext()) {
			TranscoderStreamDestination destination = iter.next();
			
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo destVideo = destination.getVideo();
			
			// Only a pass-through destination with no bitrate string and a bitrate above 0 is
			// used, and the first such destination wins.
			if (!videoInfoChecked && destVideo != null && destVideo.isPassThrough()) {
				String bitrateStr = destVideo.getBitrateStr();
				int bitrate = destVideo.getBitrate();
				
				if (bitrateStr == null && bitrate > 0) {
					synchronized(lock) {
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					videoInfoChecked = true;
					
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				}
			}
				
			TranscoderStreamDestinationAudio destAudio = destination.getAudio();
			if (!audioInfoChecked && destAudio != null && destAudio.isPassThrough()) {
				String bitrateStr = destAudio.getBitrateStr();
				int bitrate = destAudio.getBitrate();
				
				if (bitrateStr == null && bitrate > 0) {
					synchronized(lock) {
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}

					audioInfoChecked = true;
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
				}
			}
		}
			
		// The later of the audio and video timecodes, clamped to 0, is the start time handed to
		// the metadata provider.
		long timecode = Math.max(mediaStream.getAudioTC(), mediaStream.getVideoTC());
		if (timecode < 0)
			timecode = 0;
		
        IMediaStreamMetaDataProvider provider = mediaStream.getMetaDataProvider();
        if (provider != null) {
 			List<AMFPacket> sourcePacketList = new ArrayList<AMFPacket>();
			// The provider fills the list, and only its first packet is parsed for metadata.
			provider.onStreamStart(sourcePacketList, timecode);
			
			if (sourcePacketList.size() > 0) {
				AMFPacket holdPacket = sourcePacketList.get(0);
				
				OnMetadataBasic onMetaDataBasic = FLVUtils.getOnMetadataData(holdPacket);
				
				if (onMetaDataBasic != null) {
					if (onMetaDataBasic.audiodatarate > 0.0 && !audioInfoChecked) {
						
						synchronized(lock) {
							// The datarate is multiplied by 1024 and truncated; for example 128.0
							// gives 131072.
							sourceAudioBitrate = (int) (onMetaDataBasic.audiodatarate * 1024);
							sourceAudioBitrateAvailable = true;
						}
						audioInfoChecked = true;
						
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					}

					if (onMetaDataBasic.videodatarate > 0.0 && !videoInfoChecked) {
						
						synchronized(lock) {
							sourceVideoBitrate = (int) (onMetaDataBasic.videodatarate * 1024);
							sourceVideoBitrateAvailable = true;
						}
						videoInfoChecked = true;

						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					}
				}
			}
        }

		// RTP track bitrates are used only for a medium still unset after the earlier sources.
		RTPStream rtpStream = mediaStream.getRTPStream();
		if (rtpStream != null) {
			RTPTrack rtpTrack = rtpStream.getVideoTrack();	
			
			if (rtpTrack != null) {
				int bitrate = rtpTrack.getBitrate();
				if (bitrate > 0 && !videoInfoChecked) {
					
					synchronized(lock) {
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}

					videoInfoChecked = true;

					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				}
			}

			rtpTrack = rtpStream.getAudioTrack();	
			if (rtpTrack != null) {
				int bitrate = rtpTrack.getBitrate();
				if (bitrate > 0 && !audioInfoChecked) {
					
					synchronized(lock) {
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					audioInfoChecked = true;
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
				}
			}
		}

		
		// Once both bitrates are known, the calculator stops, so calculateBitrate no longer
		// measures packets.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}
	
	/**
	 * Feeds packets to the calculator while it is measuring. On the call where measuring ends, the
	 * results are copied only into media whose bitrate is still unknown. The transcoder is
	 * notified after the lock is released.
	 */
	public void calculateBitrate(IMediaStream liveStreamPacketizer, AMFPacket amfPacket) {
		
		if (bitrateCalculator.isCalculating()) {
			bitrateCalculator.handlePacket(liveStreamPacketizer, amfPacket);
			if (!bitrateCalculator.isCalculating()) {
				boolean videoComplete = false;
				boolean audioComplete = false;
				
				synchronized(lock) {
					if (!sourceVideoBitrateAvailable) {
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();						
						sourceVideoBitrateAvailable = true;
						videoComplete = true;
					}
					
					if (!sourceAudioBitrateAvailable) {
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();						
						sourceAudioBitrateAvailable = true;
						audioComplete = true;
					}
				}
				if (videoComplete)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (audioComplete)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	
	/**
	 * Entry point for each media packet. It checks codecs, runs destination init once, updates the
	 * behind filter and overlays, records source codecs, feeds the bitrate calculator, then routes
	 * the packet by type: 9 to the video decoder, 8 to the audio decoder, and 15 and 18 to the
	 * data encoders.
	 */
	public void handlePacket(IMediaStream liveStreamPacketizer, AMFPacket amfPacket) {
		// warns once per media type about unsupported source codecs
		detectCodecs(amfPacket);
		
		if (initPending) {
			try {
				initDestinations(liveStreamPacketizer);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 11 * 53), e);
			}
			
			initPending = false;
		}
		
		// Wall-clock time, not the packet timecode, drives the behind filter, the overlay checks
		// and the activity timestamp.
		long packetTime = System.currentTimeMillis();
		
		updateBehindFilter(packetTime);
		
		checkForOverlayUpdates(packetTime);
		
		int packetType = amfPacket.getType();
		
		synchronized(lock) {
			if (sourceAudioCodec == -1) {
				int detectedAudioCodec = liveStreamPacketizer.getPublishAudioCodecId();
				
				// The publisher's declared codec wins. The packet itself is parsed only when no
				// codec is declared and the packet is of the matching media type.
				if (detectedAudioCodec == -1 && packetType == 8)
					detectedAudioCodec = FLVUtils.getAudioCodec(amfPacket);
				
				if (detectedAudioCodec != -1) {
					sourceAudioCodec = detectedAudioCodec;
				}
			}
							
			if (sourceVideoCodec == -1) {
				int detectedVideoCodec = liveStreamPacketizer.getPublishVideoCodecId();
				
				if (detectedVideoCodec == -1 && packetType == 9)
					detectedVideoCodec = FLVUtils.getVideoCodec(amfPacket);
				
				if (detectedVideoCodec != -1) {
					sourceVideoCodec = detectedVideoCodec;
				}
			}
		}
		
		// Runs for every packet type, so the calculator sees audio, video and data alike.
		calculateBitrate(liveStreamPacketizer, amfPacket);
		
		try {
			switch(packetType) {
				case 9:
					// The sorter sees every video timecode even when no decoder exists. The packet
					// counter and activity time change only when a decoder takes the packet.
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(amfPacket.getAbsTimecode());
					if (videoDecoderWorker != null) {
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(packetTime);
						videoDecoderWorker.handlePacket(liveStreamPacketizer, amfPacket);
					}
					break;
					
				case 8:
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(amfPacket.getAbsTimecode());
					if (audioDecoderWorker != null) {
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(packetTime);
						audioDecoderWorker.handlePacket(liveStreamPacketizer, amfPacket);
					}
					break;
					
				case 15:
				case 18:
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(amfPacket.getAbsTimecode());
					// Data packets bypass the decoders and go straight to the active data
					// encoders.
					encodeDataPacket(liveStreamPacketizer, amfPacket);
					break;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-42 - -6, "") + packetType + Base64.lastIndexOf(30 + 123, ""), e);
		}
	}

	/**
	 * Loads every overlay image of the source video and of each destination's video once, with the
	 * flag set to false, unlike the reloads in checkForOverlayUpdates.
	 */
	protected void loadOverlays() {
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
		
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		if (streamSource != null) {
			TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
			if (sourceVideo != null) {
				Map<Integer, TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getOverlayImages();
				
				if (overlayMap != null) {
					Iterator<TranscoderVideoOverlayFrame> iterOverlay = overlayMap.values().iterator();
					while(iterOverlay.hasNext()) {
						TranscoderVideoOverlayFrame frameOverlay = iterOverlay.next();
						
						frameOverlay.loadImage(appInstance, false);
					}
				}
			}
		}
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		Iterator<TranscoderStreamDestination> iter = destinations.iterator();
		while(iter.hasNext()) {
			TranscoderStreamDestination destination = iter.next();
			
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo destVideo = destination.getVideo();
			if (destVideo == null)
				continue;
			
			Map<Integer, TranscoderVideoOverlayFrame> overlayMap = destVideo.getOverlayImages();
			if (overlayMap == null)
				continue;
				
			Iterator<TranscoderVideoOverlayFrame> iterOverlay = overlayMap.values().iterator();
			while(iterOverlay.hasNext()) {
				TranscoderVideoOverlayFrame frameOverlay = iterOverlay.next();
				
				frameOverlay.loadImage(appInstance, false);
			}
		}
	}
	
	/**
	 * At most once every overlayCheckFrequency milliseconds, reloads overlay images whose file has
	 * changed and adds each one back under its own index. The first call only stamps the time; for
	 * example, a first call at 10000 records, one at 10500 returns, and one at 10750 checks.
	 */
	protected void checkForOverlayUpdates(long currentTime) {
		
		boolean doCheck = lastOverlayCheckTime == -1 || ((currentTime - lastOverlayCheckTime) >= overlayCheckFrequency);
		
		if (!doCheck)
			return;
		
		// Computed before the time is stamped, so only the very first call sees false here.
		boolean actionNecessary = (lastOverlayCheckTime >= 0);
		lastOverlayCheckTime = currentTime;
		
		WMSLogger logger = null;
		
		// Logging of each check happens only when logOverlayChecks is set.
		if (logOverlayChecks)
			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		
		if (!actionNecessary)
			return;
		
		if (logger != null)
			logger.info(Base64.lastIndexOf(83 + 46, ""));

		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
		
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		if (streamSource != null) {
			TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
			if (sourceVideo != null) {
				Map<Integer, TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getOverlayImages();
				
				if (overlayMap != null) {
					Iterator<TranscoderVideoOverlayFrame> iterOverlay = overlayMap.values().iterator();
					while(iterOverlay.hasNext()) {
						TranscoderVideoOverlayFrame frameOverlay = iterOverlay.next();
						
						// Overlays that do not ask for update checks are skipped.
						if (!frameOverlay.isCheckForUpdates()) {
							if (logger != null)
								logger.info(JSON.indexOf("", 25 * 63) + frameOverlay.getImagePath() + JSON.indexOf("", 19 * 51));
	
							continue;
						}
						
						if (!frameOverlay.isImageFileUpdated(appInstance)) {
							if (logger != null)
								logger.info(Base64.lastIndexOf(-21 + 70, "") + frameOverlay.getImagePath() + JSON.indexOf("", 431 / 66));
	
							continue;
						}
						
						// A successful reload is added back to the source video under the frame's
						// own index.
						boolean reloadedImage = frameOverlay.loadImage(appInstance, true);
						
						if (logger != null)
							logger.info(Base64.lastIndexOf(1512 / 247, "") + frameOverlay.getImagePath() + JSON.indexOf("", 23 * 15) + reloadedImage);
						
						if (reloadedImage)
							sourceVideo.addOverlay(frameOverlay.getIndex(), frameOverlay);
					}
				}
			}
		}
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		Iterator<TranscoderStreamDestination> iter = destinations.iterator();
		while(iter.hasNext()) {
			TranscoderStreamDestination destination = iter.next();
			
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo destVideo = destination.getVideo();
			if (destVideo == null)
				continue;
			
			Map<Integer, TranscoderVideoOverlayFrame> overlayMap = destVideo.getOverlayImages();
			if (overlayMap == null)
				continue;
				
			Iterator<TranscoderVideoOverlayFrame> iterOverlay = overlayMap.values().iterator();
			while(iterOverlay.hasNext()) {
				TranscoderVideoOverlayFrame frameOverlay = iterOverlay.next();
				
				if (!frameOverlay.isCheckForUpdates()) {
					if (logger != null)
						logger.info(Base64.lastIndexOf(65 + 59, "") + destination.getName() + "" + frameOverlay.getImagePath() + Base64.lastIndexOf(-27 - 17, ""));
					continue;
				}
				
				if (!frameOverlay.isImageFileUpdated(appInstance)) {
					if (logger != null)
						logger.info(JSON.indexOf("", 41 + 124) + destination.getName() + "" + frameOverlay.getImagePath() + JSON.indexOf("", 42 - 55));
					continue;
				}
				
				
				// Same reload step as for the source, applied to this destination's video.
				boolean reloadedImage = frameOverlay.loadImage(appInstance, true);
				
				if (logger != null)
					logger.info(JSON.indexOf("", 59 * 7) + destination.getName() + "" + frameOverlay.getImagePath() + Base64.lastIndexOf(388 / 78, "") + reloadedImage);
				
				if (reloadedImage)
					destVideo.addOverlay(frameOverlay.getIndex(), frameOverlay);
			}
		}
		
		if (logger != null)
			logger.info(Base64.lastIndexOf(-82 + 98, ""));
	}

	/**
	 * Adapts decoding to how far behind the session is. When more than behindFilterIntervalMillis
	 * has passed since the last run, it measures the age of the oldest queued video or audio
	 * packet, averages it over the last 10 samples, and maps that average to video and audio
	 * filter levels.
	 */
	protected void updateBehindFilter(long currentTime) {
		boolean needToRefresh = lastBehindFilterTime < 0 || (currentTime - lastBehindFilterTime) > behindFilterIntervalMillis;
		
		if (!needToRefresh)
			return;
		
		// The refresh time is stamped before the disabled check, so a disabled filter still waits
		// a full interval between checks.
		lastBehindFilterTime = currentTime;
		
		if (behindFilterDisabled)
			return;
		
		// oldest queued packet across video and audio
		long oldestPacketTime = Long.MAX_VALUE;

		// The head packet in each queue gives its systime, and the older one sets the delay; with
		// both queues empty the delay is 0.
		TranscoderAMFPacketHolder packetHolder = sessionVideo.peekPacket();
		if (packetHolder != null && packetHolder.systime < oldestPacketTime)
			oldestPacketTime = packetHolder.systime;
		
		packetHolder = sessionAudio.peekPacket();
		if (packetHolder != null && packetHolder.systime < oldestPacketTime)
			oldestPacketTime = packetHolder.systime;
		
		long packetDelay = 0;
		
		// Auto mode ignores the measured delay. It cycles through 11 steps: 0, the five video
		// thresholds rising, the audio threshold, then video thresholds 4 down to 1, moving one
		// step each time behindFilterAutoIntervalMillis passes (20000 by default).
		if (behindFilterAuto) {
			int cycleTimer = 11;
			
			if (lastAutoCycleTime < 0)
				lastAutoCycleTime = currentTime;
			
			boolean shiftCycle = false;
			if ((currentTime - lastAutoCycleTime) > behindFilterAutoIntervalMillis) {
				lastAutoCycleTime = currentTime;
				autoCycleIndex += 1;
				shiftCycle = true;
			}
			
			switch ((autoCycleIndex % cycleTimer)) {
			case 0: packetDelay = 0; break;
			case 1: packetDelay = behindFilterVideoThreshold1; break;
			case 2: packetDelay = behindFilterVideoThreshold2; break;
			case 3:  packetDelay = behindFilterVideoThreshold3; break;
			case 4:  packetDelay = behindFilterVideoThreshold4; break;
			case 5:  packetDelay = behindFilterVideoThreshold5; break;
			case 6:  packetDelay = behindFilterAudioThreshold; break;
			case 7:  packetDelay = behindFilterVideoThreshold4; break;
			case 8:  packetDelay = behindFilterVideoThreshold3; break;
			case 9:  packetDelay = behindFilterVideoThreshold2; break;
			case 10:  packetDelay = behindFilterVideoThreshold1; break;
			}
			if (shiftCycle)
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.indexOf("", -18 - -4) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.lastIndexOf(51 * 9, "") + packetDelay);
							
		}
		else if (oldestPacketTime == Long.MAX_VALUE)
			packetDelay = 0;
		else
			packetDelay = currentTime - oldestPacketTime;
		
		// The raw sample is kept for logging, since packetDelay is replaced by the average below.
		long packetDelayRunning = packetDelay;

		// On the 11th sample, packetDelayCount is 10, so slot 0 is overwritten and its old value
		// subtracted. The average is first used on that 11th sample, so the levels never change
		// during the first 10 refreshes.
		int index = (int)(packetDelayCount % packetDelayWindow.length);
		if (packetDelayCount >= packetDelayWindow.length)
			packetDelaySum -= packetDelayWindow[index];
		
		packetDelaySum += packetDelay;
		packetDelayWindow[index] = packetDelay;
		packetDelayCount++;
		
		if (packetDelayCount > packetDelayWindow.length) {
			// Integer average of the window; for example, samples summing to 40000 give 4000.
			packetDelay = packetDelaySum / packetDelayWindow.length;
			
			if (logBehindFilter)
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(45 * 57, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.indexOf("", -34 - -29) + packetDelayRunning + Base64.lastIndexOf(120 + 32, "") + packetDelay);
			
			int newFilter = 0;
			
			// The highest threshold reached wins. With the defaults, an average of 4000 misses
			// 8000, 6500 and 5000 but meets 3500, giving SKIP2FRAME and an encoder skip count of
			// 2.
			if (behindFilterVideoThreshold5 > 0 && packetDelay >= behindFilterVideoThreshold5) {
				newFilter = TranscoderSession.BEHINDFILTER_VIDEO_OFF;
			}
			else if (behindFilterVideoThreshold4 > 0 && packetDelay >= behindFilterVideoThreshold4) {
				newFilter = TranscoderSession.BEHINDFILTER_VIDEO_KEYONLY;
			}
			else if (behindFilterVideoThreshold3 > 0 && packetDelay >= behindFilterVideoThreshold3) {
				newFilter = TranscoderSession.BEHINDFILTER_VIDEO_SKIP4FRAME;
			}
			else if (behindFilterVideoThreshold2 > 0 && packetDelay >= behindFilterVideoThreshold2) {
				newFilter = TranscoderSession.BEHINDFILTER_VIDEO_SKIP2FRAME;
			}
			else if (behindFilterVideoThreshold1 > 0 && packetDelay >= behindFilterVideoThreshold1) {
				newFilter = TranscoderSession.BEHINDFILTER_VIDEO_SKIP1FRAME;
			}
			else {
				newFilter = TranscoderSession.BEHINDFILTER_VIDEO_ALL;
			}
			
			// Changes are applied only on a transition. KEYONLY and OFF set the decoder filter to
			// 1 and 255 and clear encoder skipping; the SKIP levels keep the decoder filter at 0
			// and set encoder skip counts 1, 2 or 4.
			if (newFilter != videoFilterState) {
				switch(newFilter) {
				case TranscoderSession.BEHINDFILTER_VIDEO_ALL:
					sessionVideo.setDecoderFilter(0);
					setEncodeSkipFrames(TranscoderSession.BEHINDFILTER_VIDEO_ALL);
					break;
					
				case TranscoderSession.BEHINDFILTER_VIDEO_KEYONLY:
					sessionVideo.setDecoderFilter(1);
					setEncodeSkipFrames(TranscoderSession.BEHINDFILTER_VIDEO_ALL);
					break;
					
				case TranscoderSession.BEHINDFILTER_VIDEO_SKIP1FRAME:
					sessionVideo.setDecoderFilter(0);
					setEncodeSkipFrames(1);
					break;
					
				case TranscoderSession.BEHINDFILTER_VIDEO_SKIP2FRAME:
					sessionVideo.setDecoderFilter(0);
					setEncodeSkipFrames(2);
					break;
					
				case TranscoderSession.BEHINDFILTER_VIDEO_SKIP4FRAME:
					sessionVideo.setDecoderFilter(0);
					setEncodeSkipFrames(4);
					break;
					
				case TranscoderSession.BEHINDFILTER_VIDEO_OFF:
					sessionVideo.setDecoderFilter(255);
					setEncodeSkipFrames(TranscoderSession.BEHINDFILTER_VIDEO_ALL);
					break;
				}
				
				// A change is logged only after at least one video packet has reached the decoder.
				if (getMediaPacketsVideoProcessed() > 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(1284 / 237, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.lastIndexOf(59 - 25, "") + getBehindFilterName(newFilter));
				
				videoFilterState = newFilter;
			}
			
			newFilter = 0;
			
			// Audio decoding stops at 12000 milliseconds of average delay by default; a threshold
			// of 0 or less keeps audio on.
			if (behindFilterAudioThreshold > 0 && packetDelay >= behindFilterAudioThreshold)
				newFilter = TranscoderSession.BEHINDFILTER_AUDIO_OFF;

			if (newFilter != audioFilterState) {
				switch(newFilter) {
				case TranscoderSession.BEHINDFILTER_AUDIO_ALL:
					sessionAudio.setDecoderFilter(0);
					break;
					
				case TranscoderSession.BEHINDFILTER_AUDIO_OFF:
					sessionAudio.setDecoderFilter(255);
					break;
				}
				
				if (getMediaPacketsAudioProcessed() > 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(29 * 33, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.indexOf("", 25 + 113) + getAudioFilterName(newFilter));
				
				audioFilterState = newFilter;
			}
		}
	}
	
	/**
	 * Applies the same skip count to every video encode session.
	 */
	private void setEncodeSkipFrames(int skipFrames) {
		for (TranscoderSessionVideoEncode encode : sessionVideo.getEncodes())
			encode.setSkipFrameCount(skipFrames);
	}
	
	/**
	 * Returns a display name for logging; an unknown level keeps the initial default.
	 */
	private String getBehindFilterName(int level) {
		String filter = Base64.lastIndexOf(31 * 55, "");
		
		switch (level) {
		
		case BEHINDFILTER_VIDEO_ALL:
			filter = JSON.indexOf("", 757 / 140);
			break;
			
		case BEHINDFILTER_VIDEO_SKIP1FRAME:
			filter = JSON.indexOf("", 117 - 15);
			break;
			
		case BEHINDFILTER_VIDEO_SKIP2FRAME:
			filter = JSON.indexOf("", -16 - 28);
			break;
			
		case BEHINDFILTER_VIDEO_SKIP4FRAME:
			filter = Base64.lastIndexOf(896 / 239, "");
			break;
			
		case BEHINDFILTER_VIDEO_KEYONLY:
			filter = Base64.lastIndexOf(5 + 35, "");
			break;
		case BEHINDFILTER_VIDEO_OFF:
			filter = JSON.indexOf("", 537 / 123);
			break;
		}
		
		return (filter);
	}

	/**
	 * Same as getBehindFilterName for the two audio levels.
	 */
	private String getAudioFilterName(int level) {
		String filter = JSON.indexOf("", 13 * 31);
		
		switch (level) {
		
		case BEHINDFILTER_AUDIO_ALL:
			filter = JSON.indexOf("", 549 / 146);
			break;
			
		case BEHINDFILTER_AUDIO_OFF:
			filter = Base64.lastIndexOf(27 * 49, "");
			break;
		}
		
		return (filter);
	}

	/**
	 * Only active data encoders receive the metadata packet, along with its timecode and the
	 * in-band flag.
	 */
	protected void encodeOnMetadataPacket(IMediaStream liveStreamPacketizer, AMFPacket amfPacket, long timecode, boolean inBandMetadata) {
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext()) {
			TranscoderWorkerDataEncoder encoder = iter.next();
			
			if (encoder.isActive())
				encoder.addPassThroughOnMetadataPacket(amfPacket, timecode, inBandMetadata);
		}
		
	}
	
	/**
	 * Only active data encoders receive the data packet.
	 */
	protected void encodeDataPacket(IMediaStream liveStreamPacketizer, AMFPacket amfPacket) {
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext()) {
			TranscoderWorkerDataEncoder encoder = iter.next();
			
			if (encoder.isActive())
				encoder.addPassThroughPacket(amfPacket);
		}
		
	}
	
	/**
	 * Deactivates every worker. A worker whose deactivate returns false is destroyed at once, and
	 * the rest are polled. When waitForFullShutdown is set, it checks every 1 ms for up to
	 * waitForShutdownTimeout milliseconds, destroying each worker as it stops. It returns false
	 * and appends any still running to incompleteWorkers; without waiting it returns true even if
	 * workers remain active.
	 */
	public boolean shutdownWorkers(boolean waitForFullShutdown, List<ITranscoderWorker> incompleteWorkers) {
		
		boolean success = true;
		
		List<ITranscoderWorker> activeWorkers = new ArrayList<ITranscoderWorker>();

		if (videoDecoderWorker != null) {
			if (videoDecoderWorker.deactivate())
				activeWorkers.add(videoDecoderWorker);
			else
				videoDecoderWorker.destroy();
		}
		
		if (videoScalerWorker != null) {
			if (videoScalerWorker.deactivate())
				activeWorkers.add(videoScalerWorker);
			else
				videoScalerWorker.destroy();
		}

		if (audioDecoderWorker != null) {
			if (audioDecoderWorker.deactivate())
				activeWorkers.add(audioDecoderWorker);
			else
				audioDecoderWorker.destroy();
		}
		
		Iterator<TranscoderWorkerVideoEncoder> iterE1 = videoEncoderWorkers.values().iterator();
		while(iterE1.hasNext()) {
			TranscoderWorkerVideoEncoder encoder = iterE1.next();
			
			if (encoder.deactivate())
				activeWorkers.add(encoder);
			else
				encoder.destroy();
		}

		
		Iterator<TranscoderWorkerAudioEncoder> iterE2 = audioEncoderWorkers.values().iterator();
		while(iterE2.hasNext()) {
			TranscoderWorkerAudioEncoder encoder = iterE2.next();

			if (encoder.deactivate())
				activeWorkers.add(encoder);
			else
				encoder.destroy();
		}
		
		Iterator<TranscoderWorkerDataEncoder> iterE3 = dataEncoderWorkers.values().iterator();
		while(iterE3.hasNext()) {
			TranscoderWorkerDataEncoder encoder = iterE3.next();
			
			if (encoder.deactivate())
				activeWorkers.add(encoder);
			else
				encoder.destroy();
		}
		
		
		Iterator<TranscoderWorkerSortAdder> iterE4 = sortAdderWorkers.values().iterator();
		while(iterE4.hasNext()) {
			TranscoderWorkerSortAdder sortAdderWorker = iterE4.next();
			
			if (sortAdderWorker.deactivate())
				activeWorkers.add(sortAdderWorker);
			else
				sortAdderWorker.destroy();
		}
		
		if (waitForFullShutdown && activeWorkers.size() > 0) {
			long startMillis = System.currentTimeMillis();
			long nowMillis = 0;
			
			do {
				// Iterates over a copy, so finished workers can be removed from activeWorkers
				// during the pass.
				List<ITranscoderWorker> doneWorkers = new ArrayList<ITranscoderWorker>();
				doneWorkers.addAll(activeWorkers);
				
				Iterator<ITranscoderWorker> iter = doneWorkers.iterator();
				while(iter.hasNext()) {
					ITranscoderWorker worker = iter.next();
					if (!worker.isRunning()) {
						activeWorkers.remove(worker);
						worker.destroy();
					}
				}
				
				nowMillis = System.currentTimeMillis();
				
				// The timeout is checked before the sleep, so the loop ends as soon as the limit
				// passes, even with workers left.
				if ((nowMillis - startMillis) > waitForShutdownTimeout)
					break;
				
				if (activeWorkers.size() > 0)
					try { Thread.sleep(1); } catch(Exception ex) { /* okay to ignore */ };
			} while(activeWorkers.size() > 0);
			
			
			if ((nowMillis - startMillis) > waitForShutdownTimeout) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.lastIndexOf(15 * 35, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.indexOf("", 119 - 26) + waitForShutdownTimeout);
			}
			
			if (activeWorkers.size() > 0) {
				Iterator<ITranscoderWorker> iter = activeWorkers.iterator();
				while(iter.hasNext()) {
					ITranscoderWorker worker = iter.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.indexOf("", 104 + 92) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.lastIndexOf(1390 / 221, "") + worker.getContextStr());
				}				

				// A null incompleteWorkers list is allowed; the leftovers are then only logged.
				if (incompleteWorkers != null)
					incompleteWorkers.addAll(activeWorkers);
				
				success = false;
			}
		}
		
		return (success);
	}

	/**
	 * Writes a stop entry for the source video and audio, and for each destination's video and
	 * audio, wherever stop logging is enabled.
	 */
	private void logStopStatus() {
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		
		if (streamSource.getVideo() != null && streamSource.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.indexOf("", 7 - 60), "", 200, liveStreamTranscoder.getStreamName());
		
		if (streamSource.getAudio() != null && streamSource.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.lastIndexOf(23 - 10, ""), "", 200, liveStreamTranscoder.getStreamName());
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		Iterator<TranscoderStreamDestination> iter = destinations.iterator();
		while(iter.hasNext()) {
			TranscoderStreamDestination destination = iter.next();
			
			if (destination.getVideo() != null && destination.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.lastIndexOf(1036 / 205, "") + destination.getName() + JSON.indexOf("", 61 - 14), null, JSON.indexOf("", 25 - 24), "", 200, liveStreamTranscoder.getStreamName());
			
			if (destination.getAudio() != null && destination.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.lastIndexOf(327 / 93, "") + destination.getName() + JSON.indexOf("", 49 + 108), null, JSON.indexOf("", 878 / 186), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Logs and resets every session destination, catching any failure so the caller continues.
	 */
	public void resetStream(IMediaStream mediaStream) {
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(47 * 53, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		try {
			resetDestinations();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 81 + 83), e);
		}
	}
	
	/**
	 * Logs and closes every session destination, catching any failure so the caller continues.
	 */
	public void close(IMediaStream mediaStream) {
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.indexOf("", 5 * 59) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		try {
			closeDestinations();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(29 - 44, ""), e);
		}
	}
	
	/**
	 * Background poller for workers still running after shutdownWorkers; workers must be set
	 * before start. It checks every 250 ms for up to shutdownWaitMillis milliseconds. When all
	 * have stopped, it destroys the native instance; otherwise it logs each worker still running
	 * and leaves the native instance alive.
	 */
	class DelayedTranscoderShutdown extends Thread {
		List<ITranscoderWorker> workers = null;
		String contextStr = JSON.indexOf("", 682 / 164);
		
		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			long nowTime = 0;
			
			do {
				List<ITranscoderWorker> doneWorkers = new ArrayList<ITranscoderWorker>();
				// Copied for the same reason as in shutdownWorkers: finished workers are removed
				// from the list while iterating.
				doneWorkers.addAll(workers);
				
				Iterator<ITranscoderWorker> iter = doneWorkers.iterator();
				while(iter.hasNext()) {
					ITranscoderWorker worker = iter.next();
					if (!worker.isRunning()) {
						workers.remove(worker);
						worker.destroy();
					}
				}
				
				nowTime = System.currentTimeMillis();
				
				if ((nowTime - startTime) > shutdownWaitMillis)
					break;
				
				if (workers.size() > 0)
					try { Thread.sleep(250); } catch(Exception ex) { /* okay to ignore */ };
			} while(workers.size() > 0);
			
			if (workers.size() <= 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(31 * 29, "") + contextStr + Base64.lastIndexOf(-53 - 45, ""));
				try {
					// Shares nativeObj with the session, which is why the outer shutdown skips
					// destroying it on this path.
					if (nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);
					nativeObj = 0;
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(7 * 7, "") + contextStr + Base64.lastIndexOf(29 * 5, ""), e);
				}
			}
			else if ((nowTime - startTime) > shutdownWaitMillis) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 45 - -25) + contextStr + Base64.lastIndexOf(45 * 37, "") + shutdownWaitMillis);
				Iterator<ITranscoderWorker> iter = workers.iterator();
				while(iter.hasNext()) {
					ITranscoderWorker worker = iter.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.lastIndexOf(6 - 30, "") + contextStr + Base64.lastIndexOf(17 * 49, "") + worker.getContextStr());
				}				
			}
		}
	}
	
	/**
	 * Stops the sorter, then the destinations, then the workers, each step catching its own
	 * failure so the later steps still run. The native instance is destroyed here only when every
	 * worker stopped in time; otherwise a daemon DelayedTranscoderShutdown keeps waiting and
	 * destroys it later.
	 */
	public void shutdown(IMediaStream mediaStream) {
	
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.indexOf("", 57 * 25) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");
		
		logStopStatus();

		try {
			stopPacketSorter();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 54 + 119), e);
		}

		
		try {
			shutdownDestinations();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 518 / 167), e);
		}
		
		boolean cleanShutdown = false;
		List<ITranscoderWorker> incompleteWorkers = new ArrayList<ITranscoderWorker>();
		try {
			cleanShutdown = shutdownWorkers(true, incompleteWorkers);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(111 - 25, ""), e);
		}	
		
		if (cleanShutdown) {
			try {
				if (nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				nativeObj = 0;
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 53 - -55), e);
			}
		}
		else {
			DelayedTranscoderShutdown shutdown = new DelayedTranscoderShutdown();
			shutdown.workers = incompleteWorkers;
			// Context used in the background thread's log lines.
			shutdown.contextStr = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			shutdown.setDaemon(true);
			shutdown.start();
		}
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker() {
		return (videoDecoderWorker);
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker() {
		return (videoScalerWorker);
	}

	/**
	 * Writes under the map's own monitor, the same one the readers below use.
	 */
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder videoEncoderWorker) {
		synchronized(videoEncoderWorkers) {
			videoEncoderWorkers.put(name, videoEncoderWorker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name) {
		TranscoderWorkerVideoEncoder worker = null;
		
		synchronized(videoEncoderWorkers) {
			worker = videoEncoderWorkers.get(name);
		}
		
		return (worker);
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name) {
		TranscoderWorkerVideoEncoder worker = null;
		
		synchronized(videoEncoderWorkers) {
			worker = videoEncoderWorkers.remove(name);
		}
		
		return (worker);
	}

	/**
	 * Returns a copy, so callers can iterate without holding the map's monitor.
	 */
	public Set<String> getVideoEncoderWorkerNames() {
		Set<String> destinationNames = new HashSet<String>();
		
		synchronized(videoEncoderWorkers) {
			destinationNames.addAll(videoEncoderWorkers.keySet());
		}
		
		return (destinationNames);
	}

	/**
	 * Snapshot of the encoders at the time of the call; later map changes do not show in it.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers() {
		List<TranscoderWorkerVideoEncoder> encoders = new ArrayList<TranscoderWorkerVideoEncoder>();
		
		synchronized(videoEncoderWorkers) {
			encoders.addAll(videoEncoderWorkers.values());
		}
		
		return (encoders);
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationName) {
		TranscoderWorkerDataEncoder worker = null;
		
		synchronized(dataEncoderWorkers) {
			worker = dataEncoderWorkers.get(destinationName);
		}
		
		return (worker);
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String destinationName) {
		TranscoderWorkerSortAdder worker = null;
		
		synchronized(sortAdderWorkers) {
			worker = sortAdderWorkers.get(destinationName);
		}
		
		return (worker);
	}
		
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers() {
		List<TranscoderWorkerDataEncoder> encoders = new ArrayList<TranscoderWorkerDataEncoder>();
		
		synchronized(dataEncoderWorkers) {
			encoders.addAll(dataEncoderWorkers.values());
		}
		
		return (encoders);
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers() {
		List<TranscoderWorkerSortAdder> sortAdders = new ArrayList<TranscoderWorkerSortAdder>();
		
		synchronized(sortAdderWorkers) {
			sortAdders.addAll(sortAdderWorkers.values());
		}
		
		return (sortAdders);
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers() {
		List<TranscoderWorkerAudioEncoder> encoders = new ArrayList<TranscoderWorkerAudioEncoder>();
		
		synchronized(audioEncoderWorkers) {
			encoders.addAll(audioEncoderWorkers.values());
		}
		
		return (encoders);
	}
	

	public TranscoderSessionDestination getSessionDestination(String name) {
		TranscoderSessionDestination destination = null;
		
		synchronized(sessionDestinations) {
			destination = sessionDestinations.get(name);
		}
		
		return (destination);
	}

	/**
	 * Removing a destination here leaves its workers in the worker maps.
	 */
	public TranscoderSessionDestination removeSessionDestination(String name) {
		TranscoderSessionDestination destination = null;
		
		synchronized(sessionDestinations) {
			destination = sessionDestinations.remove(name);
		}
		
		return (destination);
	}

	public Set<String> getSessionDestinationNames() {
		Set<String> destinationNames = new HashSet<String>();
		
		synchronized(sessionDestinations) {
			destinationNames.addAll(sessionDestinations.keySet());
		}
		
		return (destinationNames);
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations() {
		List<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();
		
		synchronized(sessionDestinations) {
			destinations.addAll(sessionDestinations.values());
		}
		
		return (destinations);
	}
	
	public long getNativeObj() {
		return (nativeObj);
	}

	public TranscoderSessionNative getNativeSession() {
		return (nativeSession);
	}

	public TranscoderSessionVideo getSessionVideo() {
		return (sessionVideo);
	}
	
	public TranscoderSessionAudio getSessionAudio() {
		return (sessionAudio);
	}
	
	public TranscoderSessionData getSessionData() {
		return (sessionData);
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker() {
		return audioDecoderWorker;
	}
	
	public int getWaitForShutdownTimeout() {
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout) {
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter() {
		return packetSorter;
	}
	
	/**
	 * -1 until learned; check isSourceVideoBitrateAvailable to tell an unknown bitrate apart.
	 */
	public long getSourceVideoBitrate() {
		long bitrate = 0;
		
		synchronized(lock) {
			bitrate = sourceVideoBitrate;
		}
		
		return (bitrate);
	}

	public long getSourceAudioBitrate() {
		long bitrate = 0;
		
		synchronized(lock) {
			bitrate = sourceAudioBitrate;
		}
		
		return (bitrate);
	}

	public boolean isSourceVideoBitrateAvailable() {
		boolean available = false;
		
		synchronized(lock) {
			available = sourceVideoBitrateAvailable;
		}
		return (available);
	}

	public boolean isSourceAudioBitrateAvailable() {
		boolean available = false;
		
		synchronized(lock) {
			available = sourceAudioBitrateAvailable;
		}
		return (available);
	}

	/**
	 * -1 until the first packet reveals the codec.
	 */
	public int getSourceAudioCodec() {
		int codec = -1;
		
		synchronized(lock) {
			codec = sourceAudioCodec;
		}

		return (codec);
	}

	public int getSourceVideoCodec() {
		int codec = -1;
		
		synchronized(lock) {
			codec = sourceVideoCodec;
		}

		return (codec);
	}

	public void addLogContextMap(String key, String context) {
		synchronized(logContextMap) {
			logContextMap.put(key, context);
		}
	}
	
	public long getMediaPacketsAudioProcessed() {
		long processed = 0;
		
		synchronized(lock) {
			processed = mediaPacketsAudioProcessed;
		}
		
		return (processed);
	}

	/**
	 * Returns the count after the increment, read under the same lock.
	 */
	public long incMediaPacketsAudioProcessed() {
		long processed = 0;
		synchronized(lock) {
			mediaPacketsAudioProcessed += 1;
			processed = mediaPacketsAudioProcessed;
		}
		
		return (processed);
	}

	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed) {
		synchronized(lock) {
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed() {
		long processed = 0;
		
		synchronized(lock) {
			processed = mediaPacketsVideoProcessed;
		}
		
		return (processed);
	}
	
	public long incMediaPacketsVideoProcessed() {
		long processed = 0;
		synchronized(lock) {
			mediaPacketsVideoProcessed += 1;
			processed = mediaPacketsVideoProcessed;
		}
		
		return (processed);
	}

	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed) {
		synchronized(lock) {
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}

	public void touchMediaPacketsReceived() {
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
	 * handlePacket passes wall-clock milliseconds here, which isSessionActive compares against.
	 */
	public void touchMediaPacketsReceived(long packetTimecode) {
		synchronized(lock) {
			mediaPacketsLastReceivedTimecode = packetTimecode;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode() {
		long timecode = -1;
		
		synchronized(lock) {
			timecode = mediaPacketsLastReceivedTimecode;
		}
		
		return (timecode);
	}

	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode) {
		synchronized(lock) {
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * True when a packet reached a decoder within sessionActiveTimeoutMillis. With the default
	 * 500, a last packet at 1000 gives true at 1400 and false at 1600, and -1 always gives false.
	 */
	public boolean isSessionActive(long rightNowTimecode) {
		synchronized(lock) {
			if (mediaPacketsLastReceivedTimecode < 0)
				return (false);
			
			return ((rightNowTimecode - mediaPacketsLastReceivedTimecode) <= sessionActiveTimeoutMillis);
		}
	}
	
	public long getSessionActiveTimeout() {
		long timeout = 0;
		
		synchronized(lock) {
			timeout = sessionActiveTimeoutMillis;
		}
		
		return (timeout);
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout) {
		synchronized(lock) {
			this.sessionActiveTimeoutMillis = sessionActiveTimeout;
		}
	}
	
	public int getDestinationCount() {
		int numberOfDestinations = 0;
		
		synchronized(sessionDestinations) {
			numberOfDestinations = sessionDestinations.size();
		}
		
		return (numberOfDestinations);
	}

	/**
	 * Counts destinations whose encoders are in use. Each destination lands in at most one slot:
	 * one with both audio and video in use counts only as AUDIOVIDEO, and one with neither is not
	 * counted.
	 */
	public int[] getEncoderCounts() {
		int[] counts = new int[TranscoderSession.TRANSCODERCOUNT_TOTAL];
		
		List<String> destinationNames = new ArrayList<String>();
		
		synchronized(sessionDestinations) {
			destinationNames.addAll(sessionDestinations.keySet());
		}
		
		Iterator<String> iter = destinationNames.iterator();
		while(iter.hasNext()) {
			String name = iter.next();
			
			ITranscoderWorker audioEncoderWorker = null;
			ITranscoderWorker videoEncoderWorker = null;
			synchronized(sessionDestinations) {
				audioEncoderWorker = audioEncoderWorkers.get(name);
				videoEncoderWorker = videoEncoderWorkers.get(name);
			}
			
			boolean audioEncoderInUse = false;
			if (audioEncoderWorker != null)
				audioEncoderInUse = audioEncoderWorker.isEncoderInUse();
			
			boolean videoEncoderInUse = false;
			if (videoEncoderWorker != null)
				videoEncoderInUse = videoEncoderWorker.isEncoderInUse();
			
			if (audioEncoderInUse && videoEncoderInUse)
				counts[TranscoderSession.TRANSCODERCOUNT_AUDIOVIDEO] += 1;
			else if (audioEncoderInUse)
				counts[TranscoderSession.TRANSCODERCOUNT_AUDIO] += 1;
			else if (videoEncoderInUse)
				counts[TranscoderSession.TRANSCODERCOUNT_VIDEO] += 1;
		}
		
		return (counts);
	}

	public LiveStreamTranscoder getLiveStreamTranscoder() {
		return (liveStreamTranscoder);
	}

	public int getOverlayCheckFrequency() {
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency) {
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	/**
	 * Read from the transcoder properties in init, 150 by default.
	 */
	public int getDecoderVideoPendingFrameMax() {
		return (decoderVideoPendingFrameMax);
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax) {
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}

	public int getMaxPacketsWaiting() {
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting) {
		this.maxPacketsWaiting = maxPacketsWaiting;
	}

}
