/*
 * Packages a live stream into MPEG-DASH chunks by handing most of its work to a single
 * MPEGDashWriterHandler held in writerHandler. init reads the media-name and repeater-secret
 * settings from the packetizer properties and then the application properties, and loads the
 * content-encryption info. Stream starts, stream resets and startChunk each replace the handler
 * with a fresh one. Packet, chunk and query calls go to whichever handler is current, and return
 * null, 0, -1 or false when there is none. resetStream keeps the outgoing handler in
 * previousWriterHandler until repeaterItemsMPEGDashflushed drops it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{		
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;	
	public final static int MAXCHUNKLOGCOUNT = 10;
	public final static int CHUNKDURATIONTOLERANCE=500;
	public final static int PLAYSTARTTOLERANCE=500;	
	public final static int AUDIOGROUPCOUNT=3;
	public final static int WAITFORCODECTIME=8000;
	
	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected static final String CLASSNAME = "";
	
	protected WMSProperties			props;
	protected WMSProperties			appProps;	
		
	private MPEGDashWriterHandler	writerHandler = null;
	private MPEGDashWriterHandler	previousWriterHandler = null;
	/**
	 * Handed out by getLock; guards currentStream, the two codec ids, the handler swap in
	 * resetStream, and the repeater and timing queries.
	 */
	private Object					lock = new Object();
	private IMediaStream			currentStream = null;
	private int						audioCodec = -1;
	private int						videoCodec = -1;
	private boolean					randomizeMediaName = false;
	
	protected String liveRepeaterEncryptionSharedSecret = null;
	protected String originRepeaterContext = null;

	private CencInfo cencInfo = null;

	@Override
	public void init(String baseStreamName, String protocolName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(baseStreamName, protocolName, appInstance, liveStreamPacketizerItem);

		props = getProperties();
		appProps = appInstance.getProperties();
		
		// Each lookup takes the previous result as its default, so the last key that is present
		// wins. Application properties override packetizer properties within each pair, and the
		// second pair overrides the first.
		randomizeMediaName = props.getPropertyBoolean(Base64.lastIndexOf(32 + 21, ""), randomizeMediaName);		
		randomizeMediaName = appProps.getPropertyBoolean(Base64.lastIndexOf(-36 - -31, ""), randomizeMediaName);		
		randomizeMediaName = props.getPropertyBoolean(Base64.lastIndexOf(19 * 63, ""), randomizeMediaName);		
		randomizeMediaName = appProps.getPropertyBoolean(Base64.lastIndexOf(33 * 49, ""), randomizeMediaName);
		
		liveRepeaterEncryptionSharedSecret = props.getPropertyStr(JSON.indexOf("", 41 * 61), liveRepeaterEncryptionSharedSecret);
		liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(JSON.indexOf("", 233 / 36), liveRepeaterEncryptionSharedSecret);
		// Context made from this server's id plus the packetizer context; it is passed to
		// encryptionKeyToRepeaterKeyEx whenever a repeater key is derived.
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

		// Timecode -1 and no previous info request the initial encryption settings; a repeater key
		// is derived only when the result is valid.
		cencInfo = MPEGDashUtils.getCencInfo(appInstance, baseStreamName, this, -1, null);
		if (cencInfo != null && cencInfo.isValid())
		{
			applyRepeaterKey();
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.lastIndexOf(-62 - 20, "")+getContextStr()+JSON.indexOf("", 552 / 125)+cencInfo.getKID());
		}
	}
	
	/**
	 * Derives the repeater form of the current content key from the shared secret and origin
	 * context, and stores it on cencInfo. If derivation yields null, the repeater bytes already on
	 * cencInfo are left unchanged. Callers invoke this only after checking that cencInfo is
	 * non-null and valid.
	 */
	private final void applyRepeaterKey()
	{
		byte[] encRepeaterBytes = null;
		
		encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(cencInfo.getEncKeyBytes(), liveRepeaterEncryptionSharedSecret, originRepeaterContext);
		if (encRepeaterBytes != null)
		{
			cencInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
		
	}

	/**
	 * Refreshes encryption settings for the given timecode, passing the current info in as the
	 * previous state. The old key is cloned first, so an in-place change to that object cannot
	 * affect the comparison. The repeater key is recomputed and logged only when the key bytes
	 * differ; with no prior valid info, prevEncKeyBytes is null, so any valid key counts as
	 * changed. The returned info may be null.
	 */
	public CencInfo updateCencInfo(long timecode)
	{
		byte[] prevEncKeyBytes = null;
		
		if (cencInfo != null && cencInfo.isValid())
			prevEncKeyBytes = cencInfo.getEncKeyBytes().clone();

		this.cencInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this, timecode, cencInfo);
		
		if (cencInfo != null && cencInfo.isValid())
		{
			if (!Arrays.equals(cencInfo.getEncKeyBytes(), prevEncKeyBytes))
			{
				applyRepeaterKey();
				WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.lastIndexOf(37 + 39, "")+getContextStr()+JSON.indexOf("", -1 - -33)+timecode+Base64.lastIndexOf(1127 / 183, "")+cencInfo.getKID());
			}
		}
		return cencInfo;
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Activity time is recorded for every packet, even when no handler exists yet and the packet
	 * goes nowhere.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		if (writerHandler != null)
			writerHandler.handlePacket(stream, packet);
	}


	/**
	 * Each start builds a new handler, so chunks held by the earlier handler can no longer be
	 * reached through this packetizer.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		prepareStream(stream);
		if (writerHandler != null)
			writerHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(JSON.indexOf("", 23 * 11)+stream.getContextStr()+"");
		prepareStream(stream);
	}
	
	private final void createWriterHandler()
	{
		writerHandler = new MPEGDashWriterHandler();
		writerHandler.init(this, streamName, cencInfo);		
	}		
	
	/**
	 * The handler is built outside the lock; only the currentStream assignment is synchronized.
	 */
	private final void prepareStream(IMediaStream stream)
	{
		createWriterHandler();
		synchronized (lock)
		{
			currentStream = stream  ;
		}
	}
	
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem liveIndexItem)
	{
		if (writerHandler != null)
			writerHandler.indexStream(liveIndexItem, 0);
	}

	/**
	 * Counts only variant 0's chunks; 0 when there is no handler.
	 */
	public int getChunkCount()
	{
		int chunkCount = 0;
		if (writerHandler != null)
			chunkCount = writerHandler.getChunkCount(0);
			
		return chunkCount;
	}

	public void setAudioCodec(int audioCodec)
	{
		synchronized(lock)
		{
			this.audioCodec = audioCodec;
		}
	}	
	
	public void setVideoCodec(int videoCodec)
	{
		synchronized(lock)
		{
			this.videoCodec = videoCodec;
		}
	}	
	
	public MPEGDashDashChunk getAudioChunkByTime(int variantIndex, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunkByTime(variantIndex, timecode);
		return null;
	}

	public MPEGDashDashChunk getVideoChunkByTime(int variantIndex, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunkByTime(variantIndex, timecode);
		return null;
	}

	public MPEGDashDashChunk getMediaChunkByTime(int variantIndex, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunkByTime(variantIndex, timecode);
		return null;
	}

	public MPEGDashDashChunk getAudioChunk(int variantIndex, long chunkId)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunk(variantIndex, chunkId);
		return null;
	}

	public MPEGDashDashChunk getVideoChunk(int variantIndex, long chunkId)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunk(variantIndex, chunkId);
		return null;
	}

	public MPEGDashDashChunk getMediaChunk(int variantIndex, long chunkId)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunk(variantIndex, chunkId);
		return null;
	}

	public MPEGDashDashChunk getAudioInit(int variantIndex)
	{
		if (writerHandler != null)
			return writerHandler.getAudioInit(variantIndex);
		return null;
	}

	public MPEGDashDashChunk getVideoInit(int variantIndex)
	{
		if (writerHandler != null)
			return writerHandler.getVideoInit(variantIndex);
		return null;
	}

	public MPEGDashDashChunk getMediaInit(int variantIndex)
	{
		if (writerHandler != null)
			return writerHandler.getMediaInit(variantIndex);
		return null;
	}

	
	public String getVideoMimeType(int variantIndex)
	{
		if (writerHandler != null)
			return writerHandler.getVideoMimeType(variantIndex);
		return null;
		
	}
	
	public String getAudioMimeType(int variantIndex)
	{
		if (writerHandler != null)
			return writerHandler.getAudioMimeType(variantIndex);
		return null;
	}
	
	public String getMediaMimeType(int variantIndex)
	{
		if (writerHandler != null)
			return writerHandler.getMediaMimeType(variantIndex);
		return null;
	}	

	public long getBitrateAudio()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateAudio();
		return 0;
	}	
	
	public long getBitrateVideo()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateVideo();
		return 0;
	}		
	
	public long getBitrate()
	{
		if (writerHandler != null)
			return writerHandler.getBitrate();
		return 0;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoVideo();
		return null;
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoVideo(videoCodecInfo);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoAudio();
		return null;
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoAudio(audioCodecInfo);
	}	
	
	/**
	 * Builds a handler on demand if no stream start has done so. The given cencInfo then replaces
	 * the packetizer's own, which came from init or updateCencInfo, before it is passed on.
	 */
	public void startChunk(int variantIndex, int timecodeScale, int chunkType , long timecode, String ext, CencInfo cencInfo)
	{
		if (writerHandler == null)
			createWriterHandler();
		
		if (writerHandler != null)
		{
			this.cencInfo = cencInfo;
			writerHandler.startChunk(variantIndex, timecodeScale, chunkType , timecode, ext, this.cencInfo);
		}
	}	
	
	public void endChunk(long endTimecode)
	{
		if (writerHandler != null)
			writerHandler.endChunk(endTimecode);
	}
	
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		if (writerHandler != null)
			writerHandler.addToChunk(packetHolder);
	}
	
	/**
	 * Under the lock, the current handler is reset, kept as previousWriterHandler, and replaced.
	 * With no handler nothing happens, so a reset before any start creates none.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
			if (writerHandler != null)
			{
				previousWriterHandler = writerHandler;
				writerHandler.resetStream();
				createWriterHandler();
			}
		}
	}

	/**
	 * Releases the handler retired by the last resetStream.
	 */
	public void repeaterItemsMPEGDashflushed()
	{
		if (previousWriterHandler != null)
		{
			previousWriterHandler = null;
		}		
	}

	/**
	 * Returns -1 when no handler exists.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				lastSequence = writerHandler.getRepeaterLastSeqence();
		}
		return lastSequence;
	}

	/**
	 * Appends the handler's repeater items for the given sequence to the caller's list; the list
	 * is untouched when there is no handler.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterItemsMPEGDash, long sequence)
	{
		synchronized (lock)
		{
			if (writerHandler != null)
				writerHandler.getRepeaterItemsMPEGDash(repeaterItemsMPEGDash, sequence);
		}
	}

	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}
	
	/**
	 * Ready only once variant 0 holds at least two chunks: a count of 2 gives true and 1 gives
	 * false.
	 */
	public boolean isPlaylistReady()
	{
		return getChunkCount() > 1;
	}

	public int getChunkDurationTarget()
	{
		int targetDuration = -1;

		synchronized (lock)
		{
			if (writerHandler != null)
				targetDuration = writerHandler.getChunkDurationTarget();
		}

		return targetDuration;
	}

	public long getMinimumUpdatePeriod()
	{
		long minimumUpdatePeriod = -1;

		synchronized (lock)
		{
			if (writerHandler != null)
				minimumUpdatePeriod = writerHandler.getMinimumUpdatePeriod();
		}

		return minimumUpdatePeriod;
	}

	public boolean isStrictSpecComplianceForAST()
	{
		boolean isStrict = false;

		synchronized (lock)
		{
			if (writerHandler != null)
				isStrict = writerHandler.isStrictSpecComplianceForAST();
		}

		return isStrict;
	}


	/**
	 * Works from the application instance alone, starting at 10000. Four lookups each default to
	 * the previous result: two come from this stream's packetizer definition, if one exists, and
	 * two from the application's packetizer properties, with later lookups winning. For example,
	 * if the definition sets only its first key to 6000, the result is 6000; if the application
	 * sets its last key to 4000, the result is 4000 either way.
	 */
	public static  int getChunkDurationTarget(IApplicationInstance appInstance, String baseStreamName)
	{
		WMSProperties tproperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties lspproperties = null;
		LiveStreamPacketizerItem liveStreamPacketizer = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(baseStreamName);
		if (liveStreamPacketizer != null)
		{
			lspproperties = liveStreamPacketizer.getProperties();
		}

		int chunkDurationTarget = 10000;

		if (lspproperties != null)
		{
			chunkDurationTarget = lspproperties.getPropertyInt(Base64.lastIndexOf(49 * 51, ""), chunkDurationTarget);
		}


		chunkDurationTarget = tproperties.getPropertyInt(JSON.indexOf("", 5 * 41), chunkDurationTarget);

		if (lspproperties != null)
		{
			chunkDurationTarget = lspproperties.getPropertyInt(JSON.indexOf("", 19 * 61), chunkDurationTarget);
		}

		chunkDurationTarget = tproperties.getPropertyInt(JSON.indexOf("", 39 - 4), chunkDurationTarget);

		return chunkDurationTarget;
	}

	/**
	 * Returns false when no handler exists.
	 */
	public boolean getMpdPublishTime()
	{
		boolean mpdPublishTime = false;

		synchronized (lock)
		{
			if (writerHandler != null)
				mpdPublishTime = writerHandler.getMpdPublishTime();
		}

		return mpdPublishTime;
	}
}
