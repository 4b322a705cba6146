/*
 * Keeps the state of one RTP/RTSP stream and ties it to a server media stream inside an
 * application instance. A caller creates it with a context and stream id, sets names and a
 * session, then resolves the application instance through getAppInstance, which also loads
 * configuration once through initProperties. describe builds the SDP text and registers one RTP
 * track per media kind, each with a packetizer. It picks codecs from the newest packets of a live
 * stream or from the first packets a media reader yields. createStream builds the server-side
 * stream, play or record start it through startPlayback, idle drives playback and the session
 * timeout, and shutdown releases everything. Most mutable state is guarded by streamLock, which is
 * also handed to the internal RTP player so both use one monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Values for RTSPExtraLine.trackType that pick where describe emits an extra line: STREAM
	 * after the session-level block, AUDIO inside the audio media section, VIDEO inside the video
	 * section and also inside the single MPEG-TS media section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * mode starts as MODE_UNKNOWN and startPlayback sets it from the first play or record call;
	 * later calls keep it unless setMode is used.
	 */
	public static final int MODE_UNKNOWN=0;
	public static final int MODE_PLAY=1;
	public static final int MODE_PUBLISH=2;

	/**
	 * avSyncMethod starts as SENDERREPORT, createStream copies the application's choice, and
	 * startPlayback switches to SYSTEMCLOCK on first start when there is at most one track;
	 * isAVSyncNonSR is true for SYSTEMCLOCK and RTPTIMECODE.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN=0;
	public static final int AVSYNCMETHODS_SENDERREPORT=1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK=2;
	public static final int AVSYNCMETHODS_RTPTIMECODE=3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = ""; 			// v (protocol version)
	public static final String STREAMINFO_SESSIONPORIGIN = ""; 						// o (owner/creator and session identifier)
	public static final String STREAMINFO_SESSIONNAME = ""; 														// s (session name)
	public static final String STREAMINFO_SESSIONINFORMATION = ""; 															// i (session information)
	public static final String STREAMINFO_SESSIONURI = "uri"; 														// u (URI of description)
	public static final String STREAMINFO_SESSIONEMAILADDRESS = ""; 														// e (e-mail address)
	public static final String STREAMINFO_SESSIONPHONENUMBER = ""; 														// p (phone number)
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = ""; 												// c (connection information - optional if included at session-level)
	public static final String STREAMINFO_SESSIONBANDWIDTH = ""; 														// b (zero or more bandwidth information lines)
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = ""; 

	public static final String DEFAULT_RTSPSESSIONNAME = ""; 

	/**
	 * Defaults for the two ignore flags; applyContext can override them from the application and
	 * per-stream contexts.
	 */
	public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;
	public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS=false;

	/**
	 * One SDP line added through putRTSPSessionExtraLine; describe appends text plus a line
	 * terminator only in the section whose SDPLOCATION value matches trackType.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int trackType = 0;

		public RTSPExtraLine(int trackType,String text)
		{
			this.trackType = trackType;
			this.text = text;
		}
	}

	/**
	 * Result of getRTPInfo: the RTP-Info value and the sequence numbers of the audio and video
	 * packets it was based on; -1 means no packet, and startPlayback passes only non-negative
	 * values to the player.
	 */
	class RTPInfo
	{
		String rtpInfoString = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}

	/**
	 * Tracks keyed by track id, filled mainly by describe and switchSetupToMPEGTS and emptied by
	 * clearTracks and shutdown.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * A second track set, used instead of tracks by getMetadataPacket whenever it is non-empty;
	 * shutdown does not clear it.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Track name to track id pairs kept for callers; the track lookups in this class search tracks
	 * directly and do not use it.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();

	private RTPSession session = null;
	
	private RTPContext rtpContext = null;
	
	/**
	 * Server stream built by createStream and nulled by shutdown; while it is non-null,
	 * createStream returns false at once.
	 */
	private IMediaStream stream = null;
	private String streamId = null;

	/**
	 * Monitor for tracks, stream, play flags and most setters; createStream passes it to the
	 * internal RTPPlayer, so holding it also blocks that player.
	 */
	private Object streamLock = new Object();
	
	/**
	 * Cached application instance, set by createStream from the new stream's map and cleared on
	 * failure or shutdown; getAppInstance falls back to a vhost lookup by name while it is null.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);

	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks that already triggered metadata, so checkSendMetadata sends at most once per
	 * track id until resetSentMetadataFlag.
	 */
	private Set<String> sentMetadataTracks = new HashSet<String>();
	private String streamType = null;

	private String host = null;
	private String outHost = null;
	private String appName = Base64.lastIndexOf(-20 - -32, ""); 
	private String appInstanceName = Base64.lastIndexOf(6 + 97, ""); 
	private String streamName = JSON.indexOf("", 542 / 164); 
	private String streamNameLogging = Base64.lastIndexOf(85 - 60, "");
	private String streamExt = JSON.indexOf("", 29 * 37); 
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.indexOf("", 122 + 113); 
	private String rtspConnectionAddressType = JSON.indexOf("", 17 + 93); 
	private String rtspOriginIpAddress = JSON.indexOf("", 11 - -5); 
	private String rtspOriginAddressType = Base64.lastIndexOf(107 + 65, ""); 
	private boolean rtspAlwaysUseSDPPorts = false;
	/**
	 * Session id and version stay -1 until a caller sets them.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	private IUDPTransport udpTransport = null;

	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Replaced in createStream by the application instance's value.
	 */
	private int maxRTCPWaitTime = 10000;
	/**
	 * MPEG-TS ids and bitrates default to -1 (unset) and are only stored and returned here.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;

	private int mode = MODE_UNKNOWN;
	private String transportMode = null;

	/**
	 * Wall-clock origin used by getNormalizedNTPTimecode so normalized timecodes start near
	 * construction time.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * -1 until the first getNormalizedNTPTimecode call stores that call's timestamp as base.
	 */
	private long baseNtpTimecode = -1;
	
	/**
	 * Serves as the monitor for lockRepeaterStreams and unlockRepeaterStreams.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	/**
	 * Media caster items acquired in lockRepeaterStreams and released in unlockRepeaterStreams.
	 */
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lockRepeaterStreams call and not cleared by unlockRepeaterStreams, so
	 * acquisition runs at most once per instance.
	 */
	private boolean repeaterStreamsLocked = false;
	
	/**
	 * Guards initProperties so configuration is applied once, whichever application instance is
	 * passed first.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);
	/**
	 * Limit compared with the published stream's elapsed time in isPublishStreamReady; zero or
	 * less turns that shortcut off.
	 */
	private int streamReadyTimeout = 10000;
	
	/**
	 * When set, each sendMetadata instantiates this class by reflection instead of using
	 * getMetadataPacket.
	 */
	private String metadataProviderClassName = null;
	
	/**
	 * forceMPEGTSOut is the configured default; mpegtsOut is what describe decided for the current
	 * request.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Read by isPublishStreamReady; lockRepeaterStreams may override them from media caster
	 * properties.
	 */
	private boolean waitForAudioPacket = true;
	private boolean waitForVideoPacket = true;
	private boolean refuseIncomingUDPConnections = false;
	private boolean refuseOutgoingUDPConnections = false;

	/**
	 * Template expanded by expandSessionName; a null or empty result falls back to the stream
	 * name.
	 */
	private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	/**
	 * Next value handed out by getAutoAllocateInterleavePorts, which advances it by two.
	 */
	private int nextInterleavePort = 0;

	// whether to use mediareader for VOD support
	private boolean live = false;
	// use medireader for VOD support
	private IMediaReader mediaReader = null;
	
	/**
	 * With this set and the stream not live, createStream opens a media reader for VOD.
	 */
	private boolean rtspVodEnabled=true;
	/**
	 * Limit used by idle to close an inactive RTSP session; zero or less disables the check.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;
	
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * touch increments touchCount; isTimeout compares it with lastTouchCount and lastTouchTime,
	 * all under touchLock instead of streamLock.
	 */
	private long touchCount = 0;
	private Object touchLock = new Object();
	private long lastTouchCount = -1;
	private long lastTouchTime = -1;
	
	/**
	 * True until startPlayback runs and set again by pause.
	 */
	private boolean paused = true;
	/**
	 * Set when playback is requested again after the stream started without a VOD resume.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Becomes true at the end of the first startPlayback, after which the stream is not set up
	 * again.
	 */
	private boolean streamStarted = false;
	
	/**
	 * VOD start position in milliseconds after a range seek, the last position (starting equal to
	 * it) and the play length, which is set only when the requested end matches the file duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When non-null, describe takes multicast host, ports and MPEG-TS choice from it, and
	 * startPlayback and idle skip VOD positioning, RTP-Info and player pumping.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = JSON.indexOf("", -31 - 43); 

	/**
	 * Stored values that applyContext can override; not otherwise read in this class.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;

	private boolean blockUDPOut = false;
	
	/**
	 * Per-stream overrides applied after the application-level context in initProperties, so its
	 * values win.
	 */
	private RTPStreamContext rtpStreamContext = null;

	/**
	 * Only stores the context and id; the application is resolved later through getAppInstance
	 * once names and session are set.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}
	
	/**
	 * Lets other components synchronize on the same monitor that guards this stream's state.
	 */
	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * Sets the track's back-reference before storing it; a track with an existing id replaces the
	 * earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Same as addTrack but for internalTracks, which only getMetadataPacket reads here.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Empties only the public map; internalTracks stay.
	 */
	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Does nothing before createStream or after shutdown, because stream is null then.
	 */
	public void incrementMediaInBytes(long numBytes)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(numBytes);
		}
	}

	/**
	 * Matches a track when trackName ends with its id or equals it ignoring case, returning the
	 * first match in map order. For example "a/b/t1" matches id "t1"; if ids "1" and "t1" both
	 * exist, either may be returned, since HashMap order is unspecified. trackName must not be
	 * null.
	 */
	public RTPTrack sloppyGetTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			Collection<RTPTrack> ts = tracks.values(); 
			Iterator<RTPTrack> i = ts.iterator();
			while (i.hasNext())
			{
				RTPTrack t = i.next();
		
				if (trackName.endsWith(t.getTrackId()))
				{
					track = t;
				}
				else if (trackName.equalsIgnoreCase(t.getTrackId()))
				{
					track = t;
				}
		
				if (track != null)
					break;
			}
			return track;
		}
	}

	/**
	 * Exact lookup by id; returns null when absent.
	 */
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String trackName, String trackId)
	{
		synchronized (streamLock)
		{
			trackIds.put(trackName, trackId);
		}
	}

	/**
	 * Returns null when the name was never registered.
	 */
	public String getTrackId(String trackName)
	{
		String trackId = null;
		synchronized (streamLock)
		{
			trackId = trackIds.get(trackName);
		}
		return trackId;
	}
	
	/**
	 * Returns a copy of the track ids, so the caller can iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}
	  
	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized (streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}

	/**
	 * Returns the first audio track in map iteration order, or null; with several audio tracks
	 * which one is returned is unspecified.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track=null;
		synchronized (streamLock)
		{
			Collection<RTPTrack> ts = tracks.values();
			
			Iterator<RTPTrack> i = ts.iterator();
			while(i.hasNext())
			{
					RTPTrack t = i.next();
					if (t.isAudio())
					{
						track = t;
						break;
					}
				}
		}
		return track;
	}

	/**
	 * Same search as getAudioTrack but for video tracks.
	 */
	public RTPTrack getVideoTrack()
	{
		RTPTrack track=null;
		synchronized (streamLock)
		{
		Collection<RTPTrack> ts = tracks.values();
		Iterator<RTPTrack> i = ts.iterator();
		while(i.hasNext())
			{
				RTPTrack t = i.next();
				if (t.isVideo())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}

	/**
	 * Returns the combined stream track that describe and switchSetupToMPEGTS create for MPEG-TS
	 * output, or null when there is none.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack track=null;
		synchronized (streamLock)
		{
			Collection<RTPTrack> ts = tracks.values();
			Iterator<RTPTrack> i = ts.iterator();
			while(i.hasNext())
			{
				RTPTrack t = i.next();
				if (t.isStreamTrack())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}

	public void addStreamInfo(String key, String value)
	{
		synchronized (streamLock)
		{
			streamInfo.put(key, value);
		}
	}

	public String getStreamInfo(String key)
	{
			String value = null;
		synchronized (streamLock)
		{
				value = streamInfo.get(key);
		}
			return value;
	}

	public void addStreamAttribute(String key, String value)
	{
		synchronized (streamLock)
		{
				streamAttributes.put(key, value);
		}
	}

	/**
	 * Resolves through the session, so it returns null until setSession has been called.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession session = null;
		synchronized (streamLock)
		{
			session = this.session;
		}
		if (session != null)
		{
			vhost = session.getVHost();
		}
		return vhost;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean streamExists()
	{
		boolean exists = false;
		synchronized (streamLock)
		{
			exists = this.stream != null;
		}
		return exists;
	}

	/**
	 * Returns true at once when no media caster type is configured, and for non-live streams. For
	 * live streams it needs the application instance and a published stream of this name, else
	 * false. A stream older than streamReadyTimeout counts as ready. Otherwise the stream must
	 * report ready and the newest packets must include audio and video as required by the two wait
	 * flags.
	 */
	public boolean isPublishStreamReady()
	{
		boolean retValue = false;
		
		String mediaCasterType = getMediaCasterType();
		if(mediaCasterType == null)
		{
			retValue = true;
		}
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean live = isLive();

				if (!live)
				{
					retValue = true;
				}
				else
				{
					
					IMediaStream stream = null;
		
					IMediaReader mediaReader = null;
					if (live)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream==null)
							return retValue;
					}
					else
					{
						mediaReader = this.mediaReader; 
						if(mediaReader == null)
							return retValue;
					}
					
					// The timeout shortcut applies only when the limit is positive; zero means
					// wait for the packets alone.
					if(streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout)
						retValue = true;
					else if (stream.isPublishStreamReady(waitForAudioPacket, waitForVideoPacket))
					{
						AMFPacket[] lastPackets = getLastPacketsByType(stream);
						AMFPacket audioPacket = lastPackets[0];
						AMFPacket videoPacket = lastPackets[1];
				
						// With waitForAudioPacket false and waitForVideoPacket true, a stream
						// holding only audio packets gives false and one holding a video packet
						// gives true.
						retValue = (waitForAudioPacket ? audioPacket != null : true) && (waitForVideoPacket ? videoPacket!= null : true);
					}
				}
			}
		}
		return retValue;
	}
	
	/**
	 * On its first call, and only when a media caster type is configured, acquires a media caster
	 * stream item per source and keeps them for unlockRepeaterStreams. It also refreshes the two
	 * wait flags from the media caster definition and then the application's media caster
	 * properties.
	 */
	public void lockRepeaterStreams(List<String> sources)
	{
		synchronized (repeaterStreamNames)
		{
			if(!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;
			
				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType != null)
				{

					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();

					MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
					MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);

					// Name mapping is on only when the definition exists and its boolean property
					// is true; it defaults to false.
					boolean mapMediaCaster = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(Base64.lastIndexOf(29 * 5, ""),false);

					if (mediaCasterDef == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.lastIndexOf(40 + 62, "")+mediaCasterType);
					}
					else
					{
						// Definition value first, then the application value, each defaulting to
						// the current flag, so the application setting wins when both exist.
						waitForAudioPacket = mediaCasterDef.getProperties().getPropertyBoolean(JSON.indexOf("", 63 * 27), waitForAudioPacket);
						waitForAudioPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.indexOf("", -23 - 23), waitForAudioPacket);

						waitForVideoPacket = mediaCasterDef.getProperties().getPropertyBoolean(JSON.indexOf("", 737 / 222), waitForVideoPacket);
						waitForVideoPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.indexOf("", 777 / 143), waitForVideoPacket);
						
						// All acquisitions happen under the map's write lock; finally releases it
						// even after an exception, and the info logging runs after release.
						WMSReadWriteLock srclock = mediaCasterStreamMap.getLock();
						srclock.writeLock().lock();
						try
						{
	
							for (String source : sources)
							{
								if (mapMediaCaster)
								{
									// Each source is renamed through the media caster mapping and
									// the stream name follows it; with several sources the stream
									// name ends up as the last mapped one.
									source = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, source);	
									setStreamName(source);
								}
	
								// A null result from acquire is skipped, so only real items are
								// released later.
								MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(source, mediaCasterDef);
								if (mediaCasterStreamItem != null)
									mediaCasterStreamItems.add(mediaCasterStreamItem);
							}
	
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(1617 / 232, ""), e);
						}
						finally
						{
							srclock.writeLock().unlock();
						}			
	
						for (String source : sources)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.lastIndexOf(33 - 15, "")+source);
						}				
					}
				}
			}
		}
	}
	
	/**
	 * Releases every acquired item under the media caster map's write lock, collects their ids,
	 * and logs them after the lock is released. Nothing happens unless lockRepeaterStreams ran and
	 * acquired at least one item.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (repeaterStreamNames)
		{
			if (repeaterStreamsLocked && mediaCasterStreamItems.size() > 0)
			{
					IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					List<String> releasedStreams = new ArrayList<String>();
					
					WMSReadWriteLock srlock = appInstance.getMediaCasterStreams().getLock();
					srlock.writeLock().lock();
					try
					{
						for (MediaCasterStreamItem item : mediaCasterStreamItems)
						{
							if (item == null)
								continue;
						
							item.release();
							releasedStreams.add(item.getMediaCasterId());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(9 * 59, ""),e);
					}
					finally
					{
						srlock.writeLock().unlock();
					}
						
					for (String streamName : releasedStreams)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.indexOf("", 55 + 63)+streamName);
					}	
				}
			}
		}
	}

	/**
	 * Uses this stream's type or else the application's default type, looks up its definition in
	 * the vhost, and reads the media caster type from it, letting the application's stream
	 * properties override. Returns null when no application instance or stream definition is
	 * found, which callers treat as no media caster.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamTypeName = getStreamType();
			if (streamTypeName == null)
			{
				streamTypeName = appInstance.getStreamType();
			}
	
			IVHost vhost = appInstance.getVHost();
	
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeName);
			if (streamItem != null)
			{
				mediaCasterType = streamItem.getProperties().getPropertyStr(Base64.lastIndexOf(61 * 19, ""), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(JSON.indexOf("", 13 - 4), mediaCasterType);
			}
		}
		return mediaCasterType;
	}
	
	/**
	 * Gets a reader for the extension from the vhost's reader list, initializes it with the
	 * application's storage path, and opens it only when asked. Any exception is logged, and
	 * whatever reader was obtained, possibly not initialized or not opened, is returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean open)
	{
		IMediaReader mediaReader = null;

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
	
			if (mediaReader != null)
			{
				String srcPath = appInstance.getStreamStoragePath();
	
				mediaReader.init(appInstance, stream, streamExt, srcPath, streamName);
	
					if (open)
						mediaReader.open(srcPath, streamName);
			}
		}
		catch (Exception e)
		{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(23 * 27, ""), e);
		}
		
		return mediaReader;
	}

	public boolean createStream(RTPRequestStatus status)
	{
		return createStream(status, null);
	}

	/**
	 * Creates the server stream once: returns false if one exists, if no application instance
	 * resolves, or if the stream map gives none. A passed application instance is used directly
	 * and its properties are loaded, otherwise getAppInstance resolves it.
	 */
	public boolean createStream(RTPRequestStatus status, IApplicationInstance newAppInstance)
	{
		boolean result = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream != null)
					return result;

				IApplicationInstance appInstance = null;
				if (newAppInstance == null)
					appInstance = getAppInstance();
				else
				{
					appInstance = newAppInstance;
					initProperties(newAppInstance);
				}

				if (appInstance != null)
				{
					// These application values replace the field defaults every time a stream is
					// created.
					setAVSyncMethod(appInstance.getRTPAVSyncMethod());
					setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

					MediaStreamMap streams = appInstance.getStreams();
					int streamIndex = streams.getNextStreamIndex();

					String streamTypeName = getStreamType();
					if (streamTypeName == null)
					{
						streamTypeName = appInstance.getStreamType();
					}

					// Play mode and unknown mode both take a fixed stream type instead of the
					// configured one; only publish mode keeps it.
					if (!isModePublish())
					{
						streamTypeName = JSON.indexOf("", 379 / 82);
					}

					stream = streams.getStreamClientless(streamIndex, streamTypeName);
					if (stream == null)
					{
						// Clears the cache so later getAppInstance calls resolve by name again.
						appInstanceRef.set(null);
					}
					else
					{
						// Caches the instance that owns the new stream's map, which may differ
						// from the one resolved above.
						appInstanceRef.set(stream.getStreams().getAppInstance());

						stream.setRTPStream(this);

						// Gives the internal player the same monitor, so player work and calls on
						// this object exclude each other.
						RTPPlayer rtpPlayer = getInternalRTPPlayer();
						if (rtpPlayer != null)
							rtpPlayer.setLock(streamLock);

						appInstance.getModFunctions();
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-7 - 39, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1015 / 198, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 37 * 49), appInstance.getName());
						WMSLoggerFactory.getLogger(null).info(null, stream, JSON.indexOf("", 75 + 59), "", 200, JSON.indexOf("", 41 * 57)+streamTypeName+JSON.indexOf("", 660 / 182)+streamIndex);
						// VOD needs a reader opened now; if VOD is disabled or opening fails,
						// mediaReader stays null and describe later answers 404.
						if (rtspVodEnabled && !this.isLive())
							this.mediaReader = this.openMediaReader(appInstance,this.stream,getStreamName(),getStreamExt(),true);
						
						result = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.indexOf("", 27 * 9), e);
			result = false;
		}
		return result;
	}

	/**
	 * Releases repeater streams first, outside streamLock, then under the lock shuts down tracks,
	 * closes the reader, closes and unregisters the stream, and unbinds UDP. Each step has its own
	 * try so a failure is logged and the rest still run. Afterwards the references are nulled, so
	 * createStream can build a new stream.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();

		try
		{
			synchronized (streamLock)
			{
					// Iterates a copy so track shutdowns that change the map cannot break the
					// loop; the map is cleared at the end.
					List<RTPTrack> tracks = new ArrayList<RTPTrack>();
					tracks.addAll(this.tracks.values());

					// Local copies fix what the log text describes and what gets closed, whatever
					// later code sets.
					IMediaReader mediaReader = this.mediaReader;
					IMediaStream stream = this.stream;
					IUDPTransport udpTransport = this.udpTransport;
					IApplicationInstance appInstance = this.getAppInstance();
		
					String loginfo = JSON.indexOf("", 55 * 3)+mediaReader+Base64.lastIndexOf(5 * 55, "")+stream+Base64.lastIndexOf(1095 / 173, "")+udpTransport+Base64.lastIndexOf(-58 - 25, "")+appInstance+"";
		
					Iterator<RTPTrack> iter = tracks.iterator();
					while (iter.hasNext())
					{
						RTPTrack track = iter.next();
			
						try
						{
							track.shutdown(status);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(11 * 3, "")+loginfo+JSON.indexOf("", 39 - 37), e);
						}
					}

					if (mediaReader != null)
					{
						try
						{
							mediaReader.close();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(49 * 41, "")+loginfo+Base64.lastIndexOf(-15 - 39, ""), e);
						}
					}
		
					if (stream != null)
					{
						try
						{
							if (appInstance != null)
							{
								WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(18 + 51, ""), appInstance.getVHost().getName());
								WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(122 - 2, ""), appInstance.getApplication().getName());
								WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 133 / 39), appInstance.getName());
							}				
		
							if (stream.isPlay())
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 43 - 34), "", 200, stream.getName());
							else
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 29 * 33), "", 200, stream.getName());
		
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.indexOf("", 15 - 12)+loginfo+JSON.indexOf("", 279 / 83), e);
						}
		
						try
						{
							stream.close();
		
							// Play streams are removed from the application's play list; publish
							// streams are put through publish and then stopPublishing.
							if (stream.isPlay())
							{
								if (appInstance != null)
									appInstance.removePlayStreamByName(stream);
							}
							else
							{
								stream.publish();
								stream.stopPublishing();
							}
		
							if (stream.isPlay())
							{
								// The flag is cleared before notifying, so the stop event is sent
								// at most once per play session.
								if (stream.isSendPlayStopLogEvent())
								{
									stream.setSendPlayStopLogEvent(false);
									stream.notifyActionStop();
								}
							}
							else
							{
								stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
							}
						}
						catch (Exception e)
						{
							// The log names the class, method, file and line of the first stack
							// frame of the cause, or of the exception itself when it has no cause.
							Throwable cause = (e.getCause() != null) ? e.getCause() : e;
							String src = Base64.lastIndexOf(-14 - -40, "");
							StackTraceElement[] stackTraceElements = cause.getStackTrace();
							if (stackTraceElements != null && stackTraceElements.length > 0)
								src = stackTraceElements[0].getClassName() + "" + stackTraceElements[0].getMethodName() + "" + stackTraceElements[0].getFileName() + "" + stackTraceElements[0].getLineNumber() + "";
							WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.indexOf("", 11 * 35)+loginfo+"" + src + Base64.lastIndexOf(1149 / 191, ""), e);
						}
						
						try
						{
							// Unregisters by the stream's source name so the map no longer holds
							// the closed stream.
							if(appInstance != null)
								appInstance.getStreams().removeStream(stream.getSrc());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(19 * 21, "")+loginfo+Base64.lastIndexOf(65 + 69, ""), e);
						}
					}
		
					try
					{
						if (udpTransport != null)
							udpTransport.unbindAll();
		
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(4 - 32, "")+loginfo+Base64.lastIndexOf(19 + 93, ""), e);
					}
		
					// Clearing these lets streamExists report false and createStream build anew;
					// appInstanceRef is cleared so the next lookup resolves by name.
					this.mediaReader = null;
					this.stream = null;

					this.appInstanceRef.set(null);

					this.udpTransport = null;
					this.tracks.clear();
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.indexOf("", 350 / 61), e);
		}
	}

	/**
	 * Applies configuration once per instance. It builds a context from the application's RTSP
	 * settings and overlays its RTP properties, then applies it. The per-stream context, if any,
	 * is applied next and wins. Last, the live flag is taken from the stream type definition when
	 * that property is present.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		if (appInstance != null)
		{			
			// The flag is set before the work, so if an exception interrupts loading it is not
			// retried on later calls.
			if(initialized.getAndSet(true) == false)		
			{
				try
				{
					synchronized (streamLock)
					{
						RTPStreamContext combinedContext = new RTPStreamContext();
		
						combinedContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
						combinedContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
						combinedContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
						combinedContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
						combinedContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
						combinedContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
						combinedContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
	
						combinedContext.loadSettings(appInstance.getRTPProperties());
						applyContext(combinedContext);
		
						RTPStreamContext instanceContext = getRTPStreamContext();
						applyContext(instanceContext);
		
						String streamTypeName = getStreamType();
						if (streamTypeName == null)
							streamTypeName = appInstance.getStreamType();
						StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamTypeName);
						if (streamItem != null)
						{
							WMSProperties props = streamItem.getProperties();
							// Checking for the key first leaves a live value set through setLive
							// untouched when the definition does not mention it.
							if (props.containsKey(Base64.lastIndexOf(63 - 26, "")))
							{
								this.live = props.getPropertyBoolean(JSON.indexOf("", 907 / 148), this.live);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.indexOf("", -12 - -44), e);
				}
			}
		}
	}

	/**
	 * Each get returns the context's value when it holds one and otherwise the current field, so a
	 * null context or unset entries change nothing. Applying two contexts in order lets the second
	 * override the first. The bind address goes through its setter so an empty string becomes
	 * null.
	 */
	private final void applyContext(RTPStreamContext context)
	{
		if(context == null)
			return ;
		
		setRTSPBindIpAddress(context.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		rtspConnectionIpAddress = context.rtspConnectionIpAddress.get(rtspConnectionIpAddress);
		rtspConnectionAddressType = context.rtspConnectionAddressType.get(rtspConnectionAddressType);
		rtspOriginIpAddress = context.rtspOriginIpAddress.get(rtspOriginIpAddress);
		rtspOriginAddressType = context.rtspOriginAddressType.get(rtspOriginAddressType);
		rtspMaximumPendingWriteBytes = context.rtspMaximumPendingWriteBytes.get(rtspMaximumPendingWriteBytes);
		rtspSessionTimeout = context.rtspSessionTimeout.get(rtspSessionTimeout);
		streamReadyTimeout = context.streamReadyTimeout.get(streamReadyTimeout);
		metadataProviderClassName = context.rtpMetadataProviderPath.get(metadataProviderClassName);
		
		forceMPEGTSOut = context.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = context.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		udpManagedDeliveryDelay = context.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = context.udpManagedDeliveryCount.get(udpManagedDeliveryCount);

		rtspSessionName = context.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = context.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = context.sendSDESEvents.get(sendSDESEvents);
		
		rtspVodEnabled = context.enableRTSPVOD.get(rtspVodEnabled);
		rtspAlwaysUseSDPPorts = context.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);

		rtpIgnoreProfileLevelId = context.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = context.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		resyncAudioVideoOnSR = context.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		blockUDPOut = context.blockUDPOut.get(blockUDPOut);
		refuseIncomingUDPConnections = context.refuseIncomingUDPConnections.get(refuseIncomingUDPConnections);
		refuseOutgoingUDPConnections = context.refuseOutgoingUDPConnections.get(refuseOutgoingUDPConnections);
	}
	
	/**
	 * Returns the cached instance when present; otherwise looks up the application and then the
	 * instance by name under the vhost's application write lock. The result is not cached here;
	 * only createStream fills the cache. Returns null without a session, with a null name, or when
	 * the application is missing, which is logged. Each non-null result also runs initProperties,
	 * which does work only the first time.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		appInstance = appInstanceRef.get();
		if (appInstance == null)
		{
			IVHost vhost = getVHost();
			if (vhost != null && appName != null && appInstanceName != null)
			{
				WMSReadWriteLock vhostLock = vhost.getApplicationLock();

				vhostLock.writeLock().lock();

				try
				{
					IApplication app = vhost.getApplication(appName);
					if (app != null)
						appInstance = app.getAppInstance(appInstanceName);
					else
						WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.indexOf("", -32 - 4) + appName + Base64.lastIndexOf(13 - 7, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.lastIndexOf(-61 - -7, ""), e);
				}
				finally
				{
					vhostLock.writeLock().unlock();
				}
			}
		}

		if(appInstance != null)
			initProperties(appInstance);
		
		return appInstance;
	}

	public boolean isPaused()
	{
		boolean paused = false;

		synchronized(streamLock)
		{
			paused = this.paused;
		}
		
		return paused;
	}

	/**
	 * Converts the reader's duration from milliseconds to seconds, e.g. 90500 becomes 90.5;
	 * returns -1.0 without a reader or when the duration is zero or negative.
	 */
	public double getDuration()
	{
		double retDuration = -1.0;
		synchronized(streamLock)
		{
			if(mediaReader != null)
			{
				long mediaReaderDuration = mediaReader.getDuration();
				if(mediaReaderDuration > 0)
					retDuration = mediaReaderDuration/1000.0;
			}
		}
		
		return retDuration;
	}

	public boolean isResetPlayStream()
	{
		boolean resetPlayStream = false;
		synchronized(streamLock)
		{
			resetPlayStream = this.resetPlayStream;
		}
		
		return resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Returns the player inside the stream only when the stream's player is a MediaStreamRTPPlay;
	 * otherwise null.
	 */
	private final RTPPlayer getInternalRTPPlayer()
	{
		RTPPlayer internalPlayer = null;
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}

		if(stream != null)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null && player instanceof MediaStreamRTPPlay)
			{
				internalPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
			}
		}
		
		return internalPlayer;
	}
	
	/**
	 * Shared body of play and record. It fixes the mode on first use and records or reports the
	 * play range in the session. For play without a destination it positions the VOD reader and
	 * builds RTP-Info. It then sets up the stream once and fires the play, seek or publish
	 * notifications. Errors are logged and the result built so far is returned.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int mode, double start, double end)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(start);
		result.setRangeStop(end);
		
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		
		if(stream == null)
			return result;
		
		try
		{
			String rtpInfo = null;
			RTPInfo outRTPInfo = null;
	
			synchronized (streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
	
				// A negative start (the no-range overloads pass -1.0) on a non-live stream means
				// resume from the reader's current position instead of repositioning it.
				boolean seek = start < 0.0 && !isLive();
	
				paused = false;
	
				// A second request after start that is not a resume marks the play stream for
				// reset.
				if(streamStarted && !seek)
					resetPlayStream = true;
	
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
	
				RTPSession rtpSession = getSession();
	
				// Without a range the result reports the session's previous range; with one, the
				// session stores it for later requests.
				if (start < 0.0)
				{
					result.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					result.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(start);
					rtpSession.setRTSPPlayRangeStop(end);
				}
	
				boolean isRecord = false;
				boolean isAppend = stream.isAppend();
				String play_start = null;
	
				if (this.mode == MODE_PLAY)
				{
					if (rtpDestination == null)
					{
						if (!isLive() && !seek)
						{
							vodPlayLen = 0;
							vodStartTimeTC = 0;
		
							IMediaReader mediaReader = getMediaReader();
		
							if (mediaReader != null)
							{
								long start_time=0;
								long end_time=0;
								if (start >= 0)
								{
									// Seconds to rounded milliseconds: start 12.3456 gives 12346.
									start_time = Math.round((double)start * 1000.0);
									end_time = Math.round((double)end * 1000.0);
									
									// The play length is set only when the requested end is within
									// 2 ms of the file duration: duration 60000 with end 59.999
									// gives 59999; end 30.0 leaves it 0.
									if (end_time > 0 && (Math.abs(mediaReader.getDuration() - end_time) <= 2))
										vodPlayLen = end_time;

									if (start_time>0)
									{
										long startTC = 0;
										// A null seek result falls back to playing from the
										// beginning.
										PlaylistSeekResult seekResult = mediaReader.seek(start_time, 3);
										if (seekResult == null)
										{
											vodStartTimeTC = 0;
											mediaReader.rewind();
										}
										else
										{
											switch (1)
											{
												case 1:
													// When the seek found a valid video position,
													// playback starts there and uses the video timecode;
													// otherwise it uses the combined position and
													// timecode.
													if(seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid())
													{
														startTC = seekResult.getResultVideoTimecode();
														mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
													}
													else
													{
														startTC = seekResult.getResultTimecode();
														mediaReader.setStreamPosition(seekResult.getStreamPos());
													}
													break;
												case 3:
													startTC = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
													break;
												case 4:
													startTC = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
													break;
												default:
													break;
											}	
											
											vodStartTimeTC = startTC;
										}
									}
									else
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							// Playback progress starts at the chosen start timecode.
							vodLastTimeTC = vodStartTimeTC;
						}
	
						// Sequence numbers default to 1 when there is no internal player.
						int audioPacketNextSeq = 1;
						int videoPacketNextSeq = 1;
						RTPPlayer rtpPlayer = getInternalRTPPlayer();
						if (rtpPlayer != null)
						{
							videoPacketNextSeq = rtpPlayer.getNextVideoSequence();
							audioPacketNextSeq = rtpPlayer.getNextAudioSequence();
						}
	
						if(seek)
						{
							long timecode = -1;
							List<AMFPacket> packets = null;
							
							// Peeks upcoming packets over growing windows of 1000, 2000, up to
							// 8000 and takes the absolute timecode of the first audio (type 8) or
							// video (type 9) packet as the resume point.
							for(int i=0;i<8;i++)
							{
								packets = rtpPlayer.peekVODPackets(this, (i+1)*1000);
								for(AMFPacket packet : packets)
								{
									int packetType = packet.getType();
									if(packetType == 8 || packetType == 9)
									{
										timecode = packet.getAbsTimecode();
										break;
									}
								}
								
								if(timecode >= 0)
									break;
							}
							
							if(timecode >= 0)
							{
								// A resume timecode of 45250 reports a range start of 45.25
								// seconds and restarts the player's VOD throttling from there.
								result.setRangeStart(timecode/1000.0);
								rtpInfo = formatRTPInfo(timecode, videoPacketNextSeq, audioPacketNextSeq);
								rtpPlayer.resetVODThrottling(timecode);
							}
						}
						else
						{
							outRTPInfo = getRTPInfo(start, videoPacketNextSeq, audioPacketNextSeq);
							if(outRTPInfo != null)
								rtpInfo = outRTPInfo.rtpInfoString;
						}
						
						result.setRTPInfo(rtpInfo);
					}
				}

				// The stream's own monitor is taken inside streamLock, so the lock order here is
				// streamLock first and then the stream.
				synchronized(stream)
				{
				
					// Stream setup runs only on the first call; later calls only log and notify.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							// Publish path: open and name the stream, tell the stream map about
							// the publish, then start publishing.
							stream.setOpen(true);
							stream.setRecord(isRecord);
							stream.setAppend(isAppend);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
		
							streams.notifyPlayPublish(stream);
		
							stream.startPublishing();
						}
						else
						{
							// Play path: open the stream for playback by name, then reset,
							// interrupt and restart its player so delivery starts fresh.
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, play_start, streamExt, streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);
	
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 46 + 124), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 978 / 249), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(17 * 63, ""), appInstance.getName());
		
					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 17 + 99), "", 200, streamName);
		
						if (isRecord)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 816 / 148), "", 200, streamName);
						}
						getSession().clearLoggingValues();
		
						stream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
						// A second start of a VOD stream counts as a seek: it is logged as such
						// and listeners get notifyActionSeek with the new start timecode instead
						// of a play notification.
						boolean seekPlayback = streamStarted && !isLive();
						
						getSession().updateLoggingValues();
		
						if(seek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 21 * 27), "", 200, streamName);
						else if(seekPlayback)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(49 + 64, ""), "", 200, streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(704 / 148, ""), "", 200, streamName);
						}
						getSession().clearLoggingValues();
		
						stream.setSendPlayStopLogEvent(true);
						// The RTP session is registered with the application only on the first
						// start.
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);
	
						if(seekPlayback)
						{
							stream.notifyActionSeek(vodStartTimeTC);
						}
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}
	
				IMediaStream playStream = getStream();
				// The player is given target sequence numbers only when getRTPInfo found packets;
				// values of -1 are skipped.
				if (outRTPInfo != null)
				{
					if (playStream != null)
					{
						IMediaStreamPlay player = playStream.getPlayer();
						if (player != null && player instanceof MediaStreamRTPPlay)
						{
							if (outRTPInfo.audioPacketSeq >= 0)
								((MediaStreamRTPPlay)player).setRTPTargetAudioPacketSeq(outRTPInfo.audioPacketSeq);
							if (outRTPInfo.videoPacketSeq >= 0)
								((MediaStreamRTPPlay)player).setRTPTargetVideoPacketSeq(outRTPInfo.videoPacketSeq);
						}
					}
				}
	
				// With one track or none, the first start switches A/V sync to the system clock,
				// replacing the value createStream copied.
				if(tracks.size() <= 1)
				{
					if(!streamStarted)
						this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}
				
				// Marks the stream started so later calls skip setup and count as restarts or
				// seeks.
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(53 - -41, ""), e);
		}
		
		return result;
	}

	/**
	 * Record without a range; -1.0 makes startPlayback keep the session's existing range.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status, -1.0, -1.0);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double start, double end)
	{
		return startPlayback(status, MODE_PUBLISH, start, end);
	}

	/**
	 * Play without a range; on a VOD stream this resumes from the reader's current position.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1.0, -1.0);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double start, double end)
	{
		return startPlayback(status, MODE_PLAY, start, end);
	}

	/**
	 * Passes the session to every track under streamLock; detachFromWMSSession below mirrors it.
	 */
	public void attachToWMSSession(RtmpSessionInfo wmsSession)
	{
		synchronized (streamLock)
		{
			Collection<RTPTrack> ts=tracks.values();
			Iterator<RTPTrack> i =ts.iterator();
			while(i.hasNext())
			{
				RTPTrack track=i.next();
				track.attachToWMSSession(wmsSession);	
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo wmsSession)
	{
		synchronized (streamLock)
		{
			Collection<RTPTrack> ts=tracks.values();
			Iterator<RTPTrack> i =ts.iterator();
			while(i.hasNext())
			{
				RTPTrack track=i.next();
				track.detachFromWMSSession(wmsSession);	
			}
		}
	}

	/**
	 * Marks the stream paused, logs it if a stream exists, and pauses each track, stopping at the
	 * first track that leaves status not good. Exceptions are logged and not rethrown.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized (streamLock)
			{
				paused = true;
		
					IMediaStream stream =getStream();
					if (stream != null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 20 - 41), "", 200, this.streamName);
					}
		
					Collection<RTPTrack> ts=tracks.values();
					Iterator<RTPTrack> i =ts.iterator();
					while(i.hasNext())
					{
						RTPTrack track=i.next();
						track.pause(status);	
						if(!status.isGood())
						break;
					}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.indexOf("", 40 + 126), e);
		}
		
	}

	/**
	 * Unlike pause, it iterates the tracks without streamLock; it also stops at the first track
	 * that leaves status not good.
	 */
	public void announce(RTPRequestStatus status)
	{
		Collection<RTPTrack> ts=tracks.values();
		Iterator<RTPTrack> i =ts.iterator();
		while(i.hasNext())
		{
			RTPTrack track=i.next();
			track.announce(status);	
			if(!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR() {
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean flag) {
		this.resyncAudioVideoOnSR = flag;
	}

	/**
	 * Builds a serialized AMF data list: a name item followed by a mixed array of per-track
	 * entries, audio and video properties, and a nested object of stream info and attributes.
	 * Codec ids come from the stream, or default to 7 and 10 without one; 10 is the id whose
	 * config is decoded as AAC below. Returns null if anything throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaDataBytes = null;
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
	
			IMediaStream stream = getStream();
			int videoCodecId = 7;
			int audioCodecId = 10;
			
			if(stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
	
			AMFDataArray trackData = new AMFDataArray();
	
			// Internal tracks take priority; the public tracks are used only when no internal
			// track exists.
			Iterator<RTPTrack> iter = internalTracks.size() > 0 ? internalTracks.values().iterator() : tracks.values().iterator();
			while(iter.hasNext())
			{
				RTPTrack track = iter.next();
				AMFDataObj trackDataObj = new AMFDataObj();
				trackDataObj.put(JSON.indexOf("", 344 / 97), new AMFDataItem(track.getTimescale()));
				trackDataObj.put(JSON.indexOf("", 705 / 200), new AMFDataItem(JSON.indexOf("", 742 / 181)));
				AMFDataArray trackDataArr = new AMFDataArray();
				
				AMFDataObj trackDataArrObj = new AMFDataObj();
				trackDataArrObj.put(Base64.lastIndexOf(1246 / 231, ""), new AMFDataItem(track.getSampleType()));
				trackDataArr.add(trackDataArrObj);
				
				trackDataObj.put(JSON.indexOf("", 127 + 32), trackDataArr);
	
				int bitrate =  track.getBitrate();
				byte[] configBuffer = track.getCodecConfig();
				
				if(track.isAudio()) 
				{
					trackDataObj.put(Base64.lastIndexOf(42 - -53, ""), "");
				
							// Track values are defaults; a decodable AAC config replaces them,
							// e.g. a config of 2 channels at 44100 Hz overrides what the track
							// reported.
							int channelCount = track.getChannelCount();
							int sampleRate = track.getTimescale();
				
							if(configBuffer != null)
							{
								trackDataObj.put(JSON.indexOf("", -10 - -41), BufferUtils.encodeHexString(configBuffer));
				
								if (audioCodecId == 10)
								{
						
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBuffer, 0);
									
						
									if(aacFrame != null)
									{
									trackDataObj.put(JSON.indexOf("", 846 / 237), aacFrame.toString());
									channelCount = aacFrame.getChannels();
									sampleRate = aacFrame.getSampleRate();
								}
							}
						}
				
						String audioCodec =  FLVUtils.audioCodecToMetaDataString(audioCodecId);
				
						metaData.put(JSON.indexOf("", 62 - -27),	new AMFDataItem(channelCount));
						metaData.put(JSON.indexOf("", 450 / 65), new AMFDataItem(sampleRate));
						metaData.put(JSON.indexOf("", 813 / 146), new AMFDataItem(audioCodec));
				
						if (bitrate > 0)
						{
							// Bitrate is divided by 1024 with integer division: 128000 gives 125.
							metaData.put(Base64.lastIndexOf(941 / 146, ""), new AMFDataItem(bitrate / 1024));
						}
				}
	
				if(track.isVideo())
				{
					trackDataObj.put(Base64.lastIndexOf(52 - -47, ""), "");
					
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
					
					int width = track.getFrameWidth();
					int height = track.getFrameHeight();
					int encodedWidth = track.getDisplayWidth();
					int encodedHeight = track.getDisplayHeight();
					double frameRate = 0.0;
					
					if(configBuffer != null)
					{
						// Profile level id and parameter sets are added only when the config
						// splits into its H.264 parts.
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(configBuffer, 0, configBuffer.length);
						if (configParts != null)
						{
							String profileLevelId = configParts.getProfileLevelIdStr();
							String spropParameterSets = configParts.getSpropParameterSetsStr();
							trackDataObj.put(Base64.lastIndexOf(34 - -39, ""), profileLevelId);
							trackDataObj.put(JSON.indexOf("", 61 - 9), spropParameterSets);
						}
	
						ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, configBuffer);
						if(codecConfigInfoVideo != null)
						{
							trackDataObj.put(Base64.lastIndexOf(-63 - -46, ""), codecConfigInfoVideo.toString());
	
							// Codec-config dimensions are used only when the track reports neither
							// a positive width nor a positive height.
							if(displayWidth <= 0 && displayHeight <= 0)
							{
								displayWidth = codecConfigInfoVideo.getDisplayWidth();
								displayHeight = codecConfigInfoVideo.getDisplayHeight();
								width = codecConfigInfoVideo.getFrameWidth();
								height = codecConfigInfoVideo.getFrameHeight();
								encodedWidth = codecConfigInfoVideo.getDisplayWidth();
								encodedHeight = codecConfigInfoVideo.getDisplayHeight();
							}
							
							frameRate = codecConfigInfoVideo.getFrameRate();
						}
					}
					
					String videoCodec = FLVUtils.videoCodecToMetaDataString(videoCodecId);
	
					metaData.put(JSON.indexOf("", 45 - -24), new AMFDataItem(videoCodec));
					
					// Dimension keys are written only when both display width and height are
					// positive.
					if(displayWidth > 0 && displayHeight > 0)
					{
						metaData.put(JSON.indexOf("", -27 - -5), new AMFDataItem(displayWidth));
						metaData.put(Base64.lastIndexOf(35 * 51, ""), new AMFDataItem(displayHeight));
						metaData.put(JSON.indexOf("", 114 + 103), new AMFDataItem(width));
						metaData.put(JSON.indexOf("", 109 + 60), new AMFDataItem(height));
						metaData.put(Base64.lastIndexOf(33 - 17, ""), new AMFDataItem(encodedWidth));
						metaData.put(JSON.indexOf("", 22 + 36), new AMFDataItem(encodedHeight));
					}
					
					if (frameRate > 0.0)
						metaData.put(JSON.indexOf("", 1593 / 253), new AMFDataItem(frameRate));
					
					if (bitrate > 0)
						metaData.put(JSON.indexOf("", 18 - 1), new AMFDataItem(bitrate / 1024));
	
				}
	
				trackData.add(trackDataObj);
			}
	
			metaData.put(Base64.lastIndexOf(9 * 25, ""), trackData);
	
			AMFDataObj streamInfoObj = new AMFDataObj();

			// Null values in both maps are skipped, so every written entry has a value.
			Iterator<String> iterator = streamInfo.keySet().iterator();
			while(iterator.hasNext())
			{
					String name = iterator.next();
					String value = streamInfo.get(name);
					if(value == null)
						continue;
					
					streamInfoObj.put(name, new AMFDataItem(value));
			}
			
			AMFDataObj rtspInfoObj = new AMFDataObj();
			iterator = streamAttributes.keySet().iterator();
			while(iterator.hasNext())
			{
					String name = iterator.next();
					String value = streamAttributes.get(name);
					if(value == null)
						continue;
					rtspInfoObj.put(name, new AMFDataItem(value));
			}
	
			streamInfoObj.put(JSON.indexOf("", 29 - 43), rtspInfoObj);
	
			metaData.put(Base64.lastIndexOf(49 * 11, ""), streamInfoObj);
	
			AMFDataList metaDataList = new AMFDataList();
	
			metaDataList.add(new AMFDataItem(Base64.lastIndexOf(-19 - -60, "")));
			metaDataList.add(metaData);
	
			metaDataBytes = metaDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(27 * 35, ""), e);
		}
		return metaDataBytes;

	}

	/**
	 * Instantiates the configured class by reflection on every call; returns null when no class
	 * name is set, no application instance resolves, or loading, instantiation or the cast fails,
	 * which is logged. sendMetadata then falls back to getMetadataPacket.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		IApplicationInstance appInstance = getAppInstance();
		if(appInstance != null)
		{
			if(metadataProviderClassName != null)
			{
				try
				{
					Class<?> metadataProviderClass = Class.forName(metadataProviderClassName);
					if(metadataProviderClass != null)
					{
						provider = (IRTPMetadataProvider) metadataProviderClass.newInstance();
		
						if(provider == null)
							WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.indexOf("", -21 - -44)+metadataProviderClassName);
					}
					else
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf(35 * 47, "")+metadataProviderClassName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.indexOf("", 63 * 47), e);
				}
			}
		}
		
		return provider;
	}

	/**
	 * Gets metadata bytes from the provider or the built-in builder and writes them to the stream
	 * as one data packet (type 18) at the given timecode. Type, timecode and size are set before
	 * startDataPacket and the bytes are added after it. Nothing is written when there are no bytes
	 * or no stream.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
	
			byte[] metadataBytes = null;
			
			if(metadataProvider != null)
				metadataBytes =  metadataProvider.getMetadataPacket(this);
			else
				metadataBytes = getMetadataPacket();
			
			IMediaStream stream = null;
			
			synchronized (streamLock)
			{
				stream = this.stream;
			}

			if (metadataBytes != null && stream != null)
			{
				stream.setDataType(18);
				stream.setDataTC(timecode,true);
				stream.setDataSize(metadataBytes.length);
				stream.startDataPacket();
				stream.addDataData(metadataBytes, 0, metadataBytes.length);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.indexOf("", 125 - 83), e);
		}
	}

	public void resetSentMetadataFlag()
	{
		synchronized (streamLock)
		{
			sentMetadataTracks.clear();
		}
	}

	/**
	 * Sends metadata at most once per track id. The id is recorded even if sending failed, since
	 * sendMetadata catches its own exceptions. Sending runs while streamLock is held.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized (streamLock)
		{
			String trackId = track.getTrackId();
			if (!sentMetadataTracks.contains(trackId))
			{
				sendMetadata(timecode);
				sentMetadataTracks.add(trackId);
			}
		}
	}

	/**
	 * Delegates to every track without streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		Collection<RTPTrack> ts=tracks.values();
		Iterator<RTPTrack> i =ts.iterator();
		while(i.hasNext())
		{
			RTPTrack track=i.next();
			track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return this.streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport lazily and keeps it. It tries a class named in a stream property
	 * (separate keys for multicast and unicast), then the server's shared UDP port manager, then a
	 * built-in multicast or unicast transport. Once created, later calls return it whatever
	 * multicast flag they pass.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String udpTransportClass = null;
			IMediaStream stream = getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();

				udpTransportClass = props.getPropertyStr(multicast ? Base64.lastIndexOf(-51 - -10, "") : JSON.indexOf("", 916 / 233), udpTransportClass);
			}

			if (udpTransportClass != null)
			{
				try
				{
					// A failed load or instantiation is logged and resolution moves on to the next
					// source.
					Class<?> udpTransportClz = Class.forName(udpTransportClass);
					if (udpTransportClz != null)
						udpTransport = (IUDPTransport) udpTransportClz.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.indexOf("", 33 - -60) + udpTransportClass + Base64.lastIndexOf(41 * 7, ""), e);
				}

				if (udpTransport == null)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.indexOf("", 55 * 33) + udpTransportClass);
				}
			}

			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(multicast);
			}

			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}

			if (udpTransport != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					udpTransport.setLoggingContextStr(appInstance.getContextStr());
			}
		}
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public boolean isAVSyncNonSR()
	{
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK) || (avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy, so changes by the caller do not affect the stream.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> newStreamInfo = new HashMap<String, String>();
		synchronized(streamLock)
		{
			newStreamInfo.putAll(streamInfo);
		}
		return newStreamInfo;
	}
	
	public Map<String, String> getStreamAttributes()
	{

		Map<String, String> newStreamAttrs = new HashMap<String, String>();
		synchronized(streamLock)
		{
			newStreamAttrs.putAll(streamAttributes);
		}
		return newStreamAttrs;
	}

	/**
	 * Matches case-insensitively on the name's prefix and returns UNKNOWN when none matches; name
	 * must not be null.
	 */
	public static int avSyncNameToId(String name)
	{
		int id = AVSYNCMETHODS_UNKNOWN;
		if (name.toLowerCase().startsWith(JSON.indexOf("", 88 - 60)))
			id = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(JSON.indexOf("", 55 * 59)))
			id = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.lastIndexOf(1399 / 225, "")))
			id = AVSYNCMETHODS_RTPTIMECODE;
		return id;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String audioLanguage)
	{
		this.mpegtsAudioLanguage = audioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int programID)
	{
		this.mpegtsProgramID = programID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

    public String getStreamQueryStr()
    {
		return streamQueryStr;
	}

    public void setStreamQueryStr(String streamQueryStr)
    {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

    public String getOutHost()
    {
		return outHost;
	}

    public void setOutHost(String outHost)
    {
		this.outHost = outHost;
	}

    /**
     * Called periodically. With a session and a positive timeout, if no touch arrived for longer
     * than the timeout it logs, closes the session and any tunneling POST sessions, and returns.
     * Otherwise, for a stream not in publish mode that is playing with a player and no fixed
     * destination, it pumps the player. stage records the step reached so a failure log shows
     * where it stopped.
     */
    public void idle(IoSession session, RtmpResponseMessage responseMessage)
	{
		String contextStr = JSON.indexOf("", -32 - -53);
		int stage = 0;

		try
		{
			synchronized (streamLock)
			{
					if (session != null)
					{
						stage = 1;
						int timeout = getRTSPSessionTimeout();
					
						if (timeout > 0)
						{
							long ts = System.currentTimeMillis();
							// The first check only records a baseline, so a timeout needs at least
							// two idle calls.
							boolean timedOut = isTimeout(ts, timeout);
					
							stage = 2;
							if (timedOut)
							{
								RTPSession rtpSession = getSession();
								if (rtpSession != null)
									contextStr = rtpSession.getSessionId() + "";
					
								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null)
									contextStr += appInstance.getContextStr() + "";
					
								IMediaStream stream = getStream();
								if (stream != null)
									contextStr += stream.getName();
					
								stage = 3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(119 - 118, "")+contextStr+Base64.lastIndexOf(93 + 4, "")+timeout);
					
								try
								{
									session.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.indexOf("", 1040 / 171) + contextStr + Base64.lastIndexOf(45 * 23, ""), e);
								}
					
								stage = 4;
					
								// close all resources for tunnels
								if (rtpSession != null)
								{
									// Tunnel sessions are found through the vhost's RTP context by
									// the RTSP tunneling session id.
									String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
					
									if (rtspTunnelingSessionId != null && vhost != null)
									{
										RTPContext rtpContext = vhost.getRTPContext();
					
										RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
										if (tunnelSession != null)
										{
											try
											{
												tunnelSession.closeAllPOSTSessions();
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.indexOf("", 1169 / 206) + contextStr + Base64.lastIndexOf(37 - 6, ""), e);
											}
										}
									}
								}
					
								stage = 5;
								return;
							}
						}
					}
					
					stage = 6;
					if (!isModePublish())
					{
						stage = 7;
						IMediaStream stream = getStream();
						if (stream != null)
						{
					
							stage = 8;
					
							if (stream.isPlaying())
							{
								stage = 9;
					
								IMediaStreamPlay player = stream.getPlayer();
								if (player != null)
								{
									stage = 10;
					
									if (rtpDestination == null)
									{
										// Scratch array the player fills; a null responseMessage
										// makes the player get a null output stream.
										long[] outActualStartTime = new long[8];
										player.play((responseMessage == null ? null : responseMessage.getOutputStream()), null, null, null, outActualStartTime);
					
										stage = 11;
									}
								}
							}
						}
					}
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf(1310 / 200, "")+contextStr+""+stage+Base64.lastIndexOf(17 * 63, ""), e);
		}
	}

	/**
	 * Scans the stream's play packets from newest to oldest and returns {audio, video,
	 * audioConfig, videoConfig}, with null where nothing was found. Audio needs at least 2 bytes
	 * and, for codec 10, a second byte of 1; video must not be a codec config packet. The config
	 * packets are the stream's configs valid at the chosen packets' timecodes. The scan stops once
	 * both audio and video are found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
			int type = 0;
		AMFPacket packet = null;
		AMFPacket videoPacket = null;
		AMFPacket audioPacket = null;
		AMFPacket videoConfigPacket = null;
		AMFPacket audioConfigPacket = null;
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
				
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets != null && playPackets.size() > 0)
		{
					int size = playPackets.size();
					AMFPacket packets[] = null;
	
					// Working on an array copy keeps the scan stable if the list grows during it.
					packets = playPackets.toArray(new AMFPacket[0]);
					for (int i = size - 1; i >= 0; i--)
					{
							packet = packets[i];
							
					type = packet.getType();
					if (type == 8)
					{
						if (audioPacket == null)
						{
							if (packet.getSize() >= 2)
							{
									int secondByte = packet.getSecondByte();
		
								if (audioCodecId != 10 ||
													secondByte == 1)
								{
									audioPacket = packet;
									audioConfigPacket = stream.getAudioCodecConfigPacket(audioPacket.getAbsTimecode());
								}
								// skip audio config for now
							}
						}
					}
					else if (type == 9)
					{
						if (videoPacket == null)
						{
							if (packet.getSize() >= 2)
							{
									int secondByte = packet.getSecondByte();
		
								if (!FLVUtils.isVideoCodecConfig(packet))
								{											
									videoPacket = packet;
									videoConfigPacket = stream.getVideoCodecConfigPacket(videoPacket.getAbsTimecode());
								}
	
							}
						}
					}
	
					if (videoPacket != null && audioPacket != null)
						break;
					}
		}
	
			lastPackets[0] = audioPacket;
			lastPackets[1] = videoPacket;
			lastPackets[2] = audioConfigPacket;
			lastPackets[3] = videoConfigPacket;
	
		return lastPackets;
	}
	
	/**
	 * Reads forward from the reader's current position in windows that grow by 1000 from start,
	 * where a negative start counts as 0, up to 12 windows. Start 5.0 gives windows ending at
	 * 6000, 7000 and so on to 17000. It keeps the first audio and video media packets and the
	 * config packets seen before them, then restores the reader's position. The array order
	 * matches the live variant.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double start)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket videoCodecConfigPacket = null;
		AMFPacket audioCodecConfigPacket = null;

		// generate a cursor for the next set of packets
		PlaylistCursor pc = new PlaylistCursor();
		long outActualStartTime[] = new long[8];

		PlaylistWriteControl pwc = pc.getWriteControl();
		PlaylistReaderWriteResults prwr = pc.getWriteResults();
		
		List<AMFPacket> amfDeliverList = new ArrayList<AMFPacket>();
		
		long stepTC = 1000;
		long startTC = (start < 0 ? 0 : Math.round((double)start * 1000.0));
		long endTC = startTC + (stepTC * 12);
		long maxTC = startTC + stepTC;
	
		
		IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
		
		do
		{
			amfDeliverList.clear();
			pwc.setMaxTC(maxTC);
			
			mediaReader.writePackets(amfDeliverList, pc, pwc, prwr, outActualStartTime, null);

			for (int i = 0; i < amfDeliverList.size(); i++)
			{
				AMFPacket p = amfDeliverList.get(i);			
				int type = p.getType();
			
				
				if (type == 8)
				{
					if (audioPacket == null)
					{
						if (p.getSize() >= 2)
						{
							int secondByte = p.getSecondByte();
							// Here the codec comes from the packet itself: for codec 10 a second
							// byte of 1 marks media and 0 marks config, and other values are
							// ignored; other audio codecs count as media.
							if (FLVUtils.getAudioCodec(p) != 10 ||
								secondByte == 1)
								audioPacket = p;
							else if (secondByte == 0)
								audioCodecConfigPacket = p;
						}
					}
				}
				
				
				else if (type == 9)
				{
					if (videoPacket == null)
					{
						if (p.getSize() >= 2)
						{
							int secondByte = p.getSecondByte();
								int videoCodecId = FLVUtils.getVideoCodec(p);
								if (FLVUtils.isVideoCodecConfig(p))
							{
									if (secondByte == 0)
							videoCodecConfigPacket = p;
								}
							else
								videoPacket = p;
						
						}
					}

				}
				
				if (videoPacket != null && audioPacket != null)
					break;
			}
		
			if (videoPacket != null && audioPacket != null)
				break;

			maxTC += stepTC;
		}
		while(maxTC <= endTC);

		// Restoring the position keeps this scan from moving where playback will start.
		mediaReader.setStreamPosition(streamPosition);
		
		lastPackets[0] = audioPacket;
		lastPackets[1] = videoPacket;
		lastPackets[2] = audioCodecConfigPacket;
		lastPackets[3] = videoCodecConfigPacket;
		
		return lastPackets;
	}
	
	/**
	 * Passing 0 lets forceMPEGTSOut decide MPEG-TS output unless an RTP destination overrides it.
	 */
	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session, 0, status);
	}

	/**
	 * A non-empty template has vhost, home path, application, instance and stream names
	 * substituted; if the template or its expansion is null or empty, the stream name is used
	 * instead.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String rtspSessionName = this.rtspSessionName;
		if(rtspSessionName != null && !rtspSessionName.isEmpty())
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.lastIndexOf(-59 - -20, ""), appInstance.getVHost().getName());
			envMap.put(Base64.lastIndexOf(98 - 92, ""), appInstance.getVHost().getHomePath());
			envMap.put(JSON.indexOf("", 5 * 47), appInstance.getApplication().getName());
			envMap.put(Base64.lastIndexOf(55 * 13, ""), appInstance.getName());
			envMap.put(JSON.indexOf("", 514 / 114), getStreamName());
			
			rtspSessionName = SystemUtils.expandEnvironmentVariables(rtspSessionName, envMap);
		}
		
		if(rtspSessionName == null || rtspSessionName.isEmpty())
			rtspSessionName = getStreamName();
		
		return rtspSessionName;
	}
	
	/**
	 * Expanded like the session name; null stays null, and describe then emits no description
	 * line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String rtspSessionDescription = this.rtspSessionDescription;
		if(rtspSessionDescription != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.lastIndexOf(-51 - -44, ""), appInstance.getVHost().getName());
			envMap.put(JSON.indexOf("", 44 + 41), appInstance.getVHost().getHomePath());
			envMap.put(JSON.indexOf("", 37 * 51), appInstance.getApplication().getName());
			envMap.put(JSON.indexOf("", 11 * 7), appInstance.getName());
			envMap.put(Base64.lastIndexOf(-55 - -21, ""), getStreamName());
			
			rtspSessionDescription = SystemUtils.expandEnvironmentVariables(rtspSessionDescription, envMap);
		}
		
		return rtspSessionDescription;
	}
	
	/**
	 * Used when MPEG-TS output is on: drops all public tracks and builds one stream track whose
	 * packetizer takes both audio and video from the newest packets. It returns silently when
	 * there is no application instance, no live stream of this name, or no reader.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if(appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			if(mpegtsOut)
			{
				clearTracks();
		
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				boolean isLive = isLive();
			
				if (isLive)
				{
					MediaStreamMap streams = appInstance.getStreams();
					stream = streams.getStream(getStreamName());
					if(stream == null)
						return;
				}
				else
				{
					mediaReader = getMediaReader();
					
					if(mediaReader == null)
						return;
				}
			
				IRTPPacketizer packetizer = null;
				
				AMFPacket[] lastPackets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1.0);
						
				AMFPacket audioPacket = lastPackets[0];
				AMFPacket videoPacket = lastPackets[1];
				AMFPacket audioConfigPacket = lastPackets[2];
				AMFPacket videoConfigPacket = lastPackets[3];
			
					int streamType = 0;
					// The packetizer definition comes from the RTP context here, while describe
					// gets it through the session.
					RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamType);
					if (packetizerItem == null)
					{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.indexOf("", 495 / 72) + streamType);
					}
					else
					{
						packetizer = packetizerItem.getInstance(appInstance, getSession());
						if (packetizer == null)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.indexOf("", 13 + 87) + streamType);
						}
						else
						{
							String sdpTypeId = Base64.lastIndexOf(769 / 116, "");

							RTPTrack track = new RTPTrack(JSON.indexOf("", 11 * 29));
							
							addTrack(track);
							track.setTrackType(0);
						
							packetizer.extractStreamInfo(track, audioPacket, audioConfigPacket);
							packetizer.extractStreamInfo(track, videoPacket, videoConfigPacket);
						
							RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, -1);
							
							int timescale = describeInfo.getTimescale();
							
							track.setRTPPacketizer(packetizer);
							track.setTimescale(timescale);
						}
					}
			
			}
		}
	}

	/**
	 * Builds the SDP session description and registers one track per emitted media section.
	 * Without an application instance the status is 403 and no source gives 404; both return null.
	 * With MPEG-TS output one combined section is emitted; otherwise an audio section, then a
	 * video section, for each codec that has a packetizer. Returns null when nothing was appended.
	 */
	public String describe(RTPSession session, int mpegtsRequested, RTPRequestStatus status)
	{
		StringBuffer describeStr = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else
		{

			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			boolean isMulticast = false;

			String hostType = rtspOriginAddressType;
			String host = rtspConnectionIpAddress;
			String audioHost = null;
			String videoHost = null;
			int ttl = -1;

			int streamPort = 0;
			int videoPort = 0;
			int audioPort = 0;

			// A destination decides MPEG-TS itself (1 for a stream destination, -1 otherwise); for
			// multicast it also supplies host type, hosts, TTL and any positive ports.
			if (rtpDestination != null)
			{
				mpegtsRequested = rtpDestination.isStream() ? 1 : -1;
				isMulticast = rtpDestination.isMulticast();
				

				if (isMulticast)
				{
					hostType = rtpDestination.getHostType();
					host = rtpDestination.getHost();
					audioHost = rtpDestination.getAudioHost();
					videoHost = rtpDestination.getVideoHost();
					ttl = rtpDestination.getTTL();
					if (rtpDestination.getAudioPort() > 0)
						audioPort = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort() > 0)
						videoPort = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort() > 0)
						streamPort = rtpDestination.getStreamPort();
				}
			}
			
			// Positive forces MPEG-TS, negative forbids it, zero uses forceMPEGTSOut; the result
			// is kept in mpegtsOut for isMPEGTSOut and transportFindBestMatch.
			if (mpegtsRequested > 0)
				mpegtsOut = true;
			else if (mpegtsRequested < 0)
				mpegtsOut = false;
			else
				mpegtsOut = forceMPEGTSOut;

			boolean isLive = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (isLive)
			{
				MediaStreamMap streams = appInstance.getStreams();
				stream = streams.getStream(getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(status, 404);
					// Nothing has been appended yet at this point, so these early exits return
					// null.
					if (describeStr.length() == 0)
						return null;
					else
						return describeStr.toString();
				}
			}
			else
			{
				mediaReader = getMediaReader();
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(status, 404);
					if (describeStr.length() == 0)
						return null;
					else
						return describeStr.toString();
				}
			}

			String addressType = Base64.lastIndexOf(113 - 104, "");
			String ttlStr = "";
			if (isMulticast)
			{
				// TTL is added only for multicast with a positive TTL.
				if (ttl > 0)
					ttlStr = ""+ttl;
			}

			String duration = Base64.lastIndexOf(1377 / 248, "");
			
			// VOD duration comes from the reader in milliseconds and is written in seconds: 125000
			// gives 125.0.
			if (!isLive)
				duration = JSON.indexOf("", 16 + 60) + (mediaReader.getDuration() / 1000.0);
			

			String sessionID = session.getSessionId();
			// "v=0" CRLF
			// "o=" username session-id session-version nettype addrtype unicast-address CRLF
			// "s=" session-name CRLF
			// ["i=" session-description CRLF]
			// ["c=" nettype addrtype connection-address CRLF]
			// ["u=" uri CRLF]
			//["e" email-address CRLF]
			//["p" phone-number CRLF]
			//["c=" nettype addrtype connection-address CRLF]
			//["b=" bwtype bandwidth CRLF]
			// *["k=" method CRLF]
			// ;One or more time descriptions ("t=" and "r=" lines; see below)
			// [ "z=" time adjustments CRLF]
			// *( "a=" attribute CRLF)
			// [ *media-descriptions]

			String sessionName = expandSessionName(appInstance);
			String sessionDescription = expandSessionDescription(appInstance);
			
			describeStr.append(JSON.indexOf("", 37 * 41)); 
			// The session id is used as both the session id and version fields of the origin line,
			// followed by the configured origin address type and address.
			describeStr.append(Base64.lastIndexOf(37 * 41, "")+sessionID+" "+sessionID+JSON.indexOf("", 74 + 70)+rtspOriginAddressType +" "+rtspOriginIpAddress +JSON.indexOf("", -31 - 37)); 
			describeStr.append(Base64.lastIndexOf(354 / 68, "")+sessionName+JSON.indexOf("", 831 / 207)); 
			
			if (sessionDescription != null)
				describeStr.append(Base64.lastIndexOf(-59 - 13, "")+sessionDescription+Base64.lastIndexOf(367 / 88, "")); 
			
			// The session-level connection line is written only when a host is known.
			if (host != null)
				describeStr.append(JSON.indexOf("", 19 * 11) + hostType + " " + host + ttlStr +JSON.indexOf("", 33 - -58)); 
			
			describeStr.append(Base64.lastIndexOf(-20 - -21, "")); 
			describeStr.append(JSON.indexOf("", 114 - 42) + sdpLang +JSON.indexOf("", 55 * 39)); 
			describeStr.append(JSON.indexOf("", 110 - 81) + duration +Base64.lastIndexOf(1061 / 224, "")); 
			describeStr.append(Base64.lastIndexOf(55 - -4, "")); 

			// Session-level extra lines follow the fixed session block and come before any media
			// section.
			if(rtspExtraLines.size() > 0)
			{
				for (RTSPExtraLine extraLine : rtspExtraLines)
				{
					if(extraLine.trackType != SDPLOCATION_STREAM)
						continue;
					
					describeStr.append(extraLine.text+Base64.lastIndexOf(536 / 96, ""));
				}
			}
			
			// "m=" media " " port " RTP/AVP" " " payload
			// [ "i=" session-description CRLF]
			// ["c=" nettype addrtype " " connection-address CRLF]
			// ["b=" bwtype " " bandwidth CRLF]
			// ["k=" method CRLF]
			// *("a=" attribute CRLF)

			AMFPacket[] lastPackets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1.0);
			
			AMFPacket audioPacket = lastPackets[0];
			AMFPacket videoPacket = lastPackets[1];
			AMFPacket audioConfigPacket = lastPackets[2];
			AMFPacket videoConfigPacket = lastPackets[3];
			
			// -1 means no packet of that kind, which skips its media section below.
			int audioCodecId = -1;
			if(audioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(audioPacket);
			
			int videoCodecId = -1;
			if(videoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(videoPacket);
						
			int timescale = -1;
			IRTPPacketizer mpegtsPacketizer = null;

			if (mpegtsOut)
			{
				int streamType = 0;
				RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance,streamType);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.indexOf("", 13 - 8) + streamType);
				}
				else
				{
					IRTPPacketizer streamPacketizer = packetizerItem.getInstance(appInstance, session);
					if (streamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(-62 - 37, "") + streamType);
					}
					else
					{
						String sdpTypeId = JSON.indexOf("", 705 / 220);

						// One track of type 0 carries both media, so its packetizer gets both the
						// audio and the video packets.
						RTPTrack rtpTrack = new RTPTrack(Base64.lastIndexOf(46 + 5, ""));
						
						addTrack(rtpTrack);
						rtpTrack.setTrackType(0);
						
						streamPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
						streamPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);
						
						RTPDescribeInfo describeInfo = streamPacketizer.getDescribeInfo(rtpTrack, stream, null, null, 0, timescale);
						
						timescale = describeInfo.getTimescale();
						mpegtsPacketizer = streamPacketizer;
						rtpTrack.setRTPPacketizer(streamPacketizer);
						rtpTrack.setTimescale(timescale);
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

						// The MPEG-TS media line uses streamPort, which is 0 unless a multicast
						// destination supplied one; extra lines marked VIDEO go into this section.
						describeStr.append(JSON.indexOf("", -39 - 60)+streamPort+" " + addressType + " "+describeInfo.getSDPTypeId()+Base64.lastIndexOf(25 * 55, "")); 
						describeStr.append(describeInfo.getSDPStr());

						if(rtspExtraLines.size() > 0)
						{
							for (RTSPExtraLine extraLine : rtspExtraLines)
							{
								if(extraLine.trackType != SDPLOCATION_VIDEO)
									continue;
								
								describeStr.append(extraLine.text+JSON.indexOf("", 44 + 36));
							}
						}

						describeStr.append(Base64.lastIndexOf(116 + 46, "")+sdpTypeId+JSON.indexOf("", 3 * 53)); 
					}
				}
			}

			// Track ids are numbered in the order emitted: with audio and video, audio gets 1 and
			// video 2; with video only, video gets 1.
			int streamTypeId = 1;
			if (!mpegtsOut && audioCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.indexOf("", -43 - -34) + audioCodecId + Base64.lastIndexOf(37 + 70, "") + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					IRTPPacketizer audioPacketizer = packetizerItem.getInstance(appInstance, session);
					if (audioPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(59 * 63, "") + audioCodecId + JSON.indexOf("", 23 * 51) + FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						String sdpTypeId = Base64.lastIndexOf(1331 / 219, "") + streamTypeId++;

						RTPTrack rtpTrack = new RTPTrack(sdpTypeId);
						
						addTrack(rtpTrack);
						// Audio tracks take type 8 and video tracks type 9, the same values the
						// packet scanners treat as audio and video.
						rtpTrack.setTrackType(8);
						
						audioPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
						RTPDescribeInfo describeInfo = audioPacketizer.getDescribeInfo(rtpTrack, stream, audioPacket, audioConfigPacket, 0, timescale);

						if (mpegtsPacketizer != null)
							rtpTrack.setRTPPacketizer(mpegtsPacketizer);
						else
						rtpTrack.setRTPPacketizer(audioPacketizer);
						
						rtpTrack.setTimescale(describeInfo.getTimescale());
						rtpTrack.setChannelCount(describeInfo.getChannels());

						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

						if(mpegtsPacketizer == null)
						{
							// The audio media line uses audioPort, 0 unless a multicast
							// destination supplied one; a per-media connection line follows only
							// when an audio host is set.
							describeStr.append(Base64.lastIndexOf(1202 / 244, "")+audioPort+" " + addressType + " "+describeInfo.getSDPTypeId()+JSON.indexOf("", 73 - 58)); 
	
							if (audioHost != null)
								describeStr.append(Base64.lastIndexOf(-7 - -52, "") + hostType + " " + audioHost + ttlStr+JSON.indexOf("", 25 * 49)); 
	
							describeStr.append(describeInfo.getSDPStr());
	
							if(rtspExtraLines.size() > 0)
							{
								for (RTSPExtraLine extraLine : rtspExtraLines)
								{
									if(extraLine.trackType != SDPLOCATION_AUDIO)
										continue;
									
									describeStr.append(extraLine.text+JSON.indexOf("", 26 - 22));
								}
							}

							describeStr.append(JSON.indexOf("", 22 + 18)+ sdpTypeId + Base64.lastIndexOf(62 - -51, "")); 
						}
					}
				}
			}
			if (!mpegtsOut && videoCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(18 + 21, "") + videoCodecId + Base64.lastIndexOf(41 * 53, "") + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					IRTPPacketizer videoPacketizer = packetizerItem.getInstance(appInstance, session);
					if (videoPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.indexOf("", 104 + 52) + videoCodecId + JSON.indexOf("", 33 * 37) + FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						String sdpTypeId = JSON.indexOf("", 55 + 64) + streamTypeId++;

						RTPTrack rtpTrack = new RTPTrack(sdpTypeId);
						
						addTrack(rtpTrack);
						rtpTrack.setTrackType(9);
						
						videoPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);
						
						RTPDescribeInfo describeInfo = videoPacketizer.getDescribeInfo(rtpTrack, stream, videoPacket, videoConfigPacket, 0, timescale);
						
						if(mpegtsPacketizer != null)
							rtpTrack.setRTPPacketizer(mpegtsPacketizer);
						else
							rtpTrack.setRTPPacketizer(videoPacketizer);
						
						rtpTrack.setTimescale(describeInfo.getTimescale());

						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						if(mpegtsPacketizer == null)
						{
							// The video section mirrors the audio one: video port, optional video
							// host line, packetizer SDP, extra lines marked VIDEO, then the
							// track's control line.
							describeStr.append(JSON.indexOf("", 47 * 13)+videoPort+" " + addressType + " "+describeInfo.getSDPTypeId()+Base64.lastIndexOf(12 - -9, "")); 
	
							if (videoHost != null)
								describeStr.append(Base64.lastIndexOf(34 - 22, "") + hostType + " " + videoHost + ttlStr+JSON.indexOf("", 114 - 78)); 
	
							describeStr.append(describeInfo.getSDPStr());
	
							if(rtspExtraLines.size() > 0)
							{
								for (RTSPExtraLine extraLine : rtspExtraLines)
								{
									if(extraLine.trackType != SDPLOCATION_VIDEO)
										continue;
									
									describeStr.append(extraLine.text+JSON.indexOf("", 45 * 21));
								}
							}
							describeStr.append(JSON.indexOf("", 9 - -55)+sdpTypeId+JSON.indexOf("", 265 / 69)); 
						}
					}
				}
			}
		}

		if (describeStr.length() == 0)
			return null;
		else
			return describeStr.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int modeType)
	{
		this.mode = modeType;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transport)
	{
		this.transportMode = transport;
	}

	/**
	 * The first timestamp becomes the base and each later one is shifted onto the construction
	 * time before NTP conversion. Built at 1,000,000 ms with a first ts of 5000, ts 7000 maps to
	 * 1,002,000 ms.
	 */
	public long getNormalizedNTPTimecode(long ts)
	{
		long normalizedTC = 0;
		
		synchronized (streamLock)
		{
			// set base timecode
			if (baseNtpTimecode == -1)
				baseNtpTimecode = ts;

			// reset timecodes
			ts = startTimeMillis + (ts - baseNtpTimecode);
			normalizedTC = SystemUtils.toNTPTime(ts);
		}
		
		return normalizedTC;
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Returns an empty result (null string, -1 sequences) when an MPEG-TS stream track exists, the
	 * source is missing, or no packet is found. Otherwise it takes the start timecode from the
	 * newest live packets, or from the reader's first packets at start, and formats RTP-Info with
	 * the given next sequence numbers. Exceptions are logged and the partial result is returned.
	 */
	public RTPInfo getRTPInfo(double start, int videoPacketNextSeq, int audioPacketNextSeq)
	{
		RTPInfo outRTPInfo = new RTPInfo();
		long startTC = -1;

		try
		{
			boolean isStreamTrack = getStreamTrack() != null;
			if(!isStreamTrack)
			{
				IApplicationInstance appInstance = getAppInstance();
				if(appInstance != null)
				{
					boolean isLive = isLive();
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					if (isLive)
					{
						MediaStreamMap streams = appInstance.getStreams();
						stream = streams.getStream(getStreamName());
						if(stream == null)
							return outRTPInfo;
					}
					else
					{
						mediaReader = getMediaReader();
						
						if(mediaReader == null)
							return outRTPInfo;
					}

					AMFPacket[] lastPackets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, start);
							
					AMFPacket audioPacket = lastPackets[0];
					AMFPacket videoPacket = lastPackets[1];
					if(audioPacket != null || videoPacket != null)
					{
						// Audio, when present, overrides video as the start timecode: video 10040
						// and audio 10000 give 10000.
						if(videoPacket != null)
							startTC = videoPacket.getAbsTimecode();
						if(audioPacket != null)
							startTC = audioPacket.getAbsTimecode();
						
						if(startTC >= 0)
						{
							outRTPInfo.rtpInfoString = formatRTPInfo(startTC, videoPacketNextSeq, audioPacketNextSeq);
							if(audioPacket != null)
								outRTPInfo.audioPacketSeq = audioPacket.getSeq();
							if(videoPacket != null)
								outRTPInfo.videoPacketSeq = videoPacket.getSeq();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(45 * 5, ""), e);
		}

		return outRTPInfo;
	}
	
	/**
	 * Adds one entry per track, in map order, using its setup URL or else its id, the next
	 * sequence number for its kind, and the start timecode in its timescale. Returns null when
	 * there are no tracks.
	 */
	public String formatRTPInfo(long startTC, int videoPacketNextSeq, int audioPacketNextSeq)
	{
		String rtpInfo = null;
	
		Iterator<String> iter = tracks.keySet().iterator();
		while(iter.hasNext())
		{
			String trackId = iter.next();
			RTPTrack track = tracks.get(trackId);
			if(track == null)
				continue;
			
			String fullTrackId = trackId;
			String rtspSetupURL = track.getRTSPSetupURL();
			if(rtspSetupURL != null)
				fullTrackId = rtspSetupURL;
			
			int rtpSeq = track.isVideo() ? videoPacketNextSeq : audioPacketNextSeq; 
			// Milliseconds to RTP clock, wrapped to 32 bits: startTC 10000 at timescale 90000
			// gives 900000, and values at 2^32 or above wrap to the remainder.
			long rtpTime = (startTC * track.getTimescale()) / 1000;
			rtpTime = rtpTime % 4294967296L;
		
			rtpInfo = (rtpInfo == null ? "" : rtpInfo+"")+JSON.indexOf("", 25 - 21)+fullTrackId+Base64.lastIndexOf(317 / 69, "")+rtpSeq+JSON.indexOf("", 9 * 61)+rtpTime;
		}
		
		return rtpInfo;
	}
	
	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean sendSDESEvents = false;
		synchronized(streamLock)
		{
			sendSDESEvents = this.sendSDESEvents;
		}
		
		return sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean mpegtsOut = false;
		synchronized(streamLock)
		{
			mpegtsOut = this.mpegtsOut;
		}
		
		return mpegtsOut;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Chooses one alternative from a client transport header. It splits the header into trimmed
	 * alternatives, keys each by its first two fields, then tries a fixed preference list of keys
	 * ending in the multicast or unicast suffix, with a different list for MPEG-TS output. It next
	 * scans for any key with the right prefix and suffix, then falls back to the first
	 * alternative, then to the input itself.
	 */
	public String transportFindBestMatch(String transport)
	{
		String bestMatch = transport;

		if (transport.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transports = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();

				String[] t1 = transport.split(JSON.indexOf("", -42 - 25));

				for (int tx = 0; tx < t1.length; tx++)
				{
					String s1 = t1[tx];
					s1 = s1.trim();
					if (s1.length() > 0)
					{
						transportList.add(s1);

						try
						{
							String[] t2 = s1.split(JSON.indexOf("", -26 - 5));
							// Alternatives with fewer than two fields stay in the list but cannot
							// be matched by key.
							if (t2.length >= 2)
							{
								transports.put(t2[0] + "" + t2[1], s1);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 308 / 97) + transport + " ", e);
						}
					}
				}

				boolean mpegtsOut = isMPEGTSOut();

				boolean isMulticast = false;
				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();

				String matchStr = isMulticast ? JSON.indexOf("", 27 * 63) : JSON.indexOf("", 33 * 55);

				bestMatch = null;

				if (mpegtsOut)
				{
					bestMatch = transports.get(Base64.lastIndexOf(1021 / 180, "") + matchStr);
					if (bestMatch == null)
					{
						bestMatch = transports.get(Base64.lastIndexOf(63 * 63, "") + matchStr);
						if (bestMatch == null)
						{
							bestMatch = transports.get(JSON.indexOf("", 45 - -45) + matchStr);
							if (bestMatch == null)
							{
								bestMatch = transports.get(Base64.lastIndexOf(415 / 86, "") + matchStr);
								if (bestMatch == null)
								{
									bestMatch = transports.get(JSON.indexOf("", 47 - 21) + matchStr);
									if (bestMatch == null)
									{
										bestMatch = transports.get(Base64.lastIndexOf(981 / 170, "") + matchStr);
										if (bestMatch == null)
										{
											// When several keys qualify, HashMap order decides
											// which one wins.
											for (String key : transports.keySet())
											{
												if (key.startsWith(JSON.indexOf("", 281 / 73)) && key.indexOf(matchStr) >= 0)
												{
													bestMatch = transports.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					bestMatch = transports.get(JSON.indexOf("", -52 - -64) + matchStr);
					if (bestMatch == null)
					{
						bestMatch = transports.get(JSON.indexOf("", 7 + 19) + matchStr);
						if (bestMatch == null)
						{
							bestMatch = transports.get(Base64.lastIndexOf(61 * 41, "") + matchStr);
							if (bestMatch == null)
							{
								bestMatch = transports.get(JSON.indexOf("", 5 * 15) + matchStr);
								if (bestMatch == null)
								{
									for (String key : transports.keySet())
									{
										if (key.startsWith(Base64.lastIndexOf(1209 / 254, "")) && key.indexOf(matchStr) >= 0)
										{
											bestMatch = transports.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}

				if (bestMatch == null)
				{
					if (transportList.size() > 0)
						bestMatch = transportList.get(0);
					else
						bestMatch = transport;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.indexOf("", 30 + 48) + bestMatch);
			}
			catch (Exception e)
			{
				// On an exception the warning is logged and bestMatch is returned as it stood,
				// which may be the input or null.
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(1173 / 222, "") + transport + " ", e);
			}
		}

		return bestMatch;
	}

	/**
	 * Hands out 0, 2, 4 and so on to successive callers under streamLock; the odd number after
	 * each value is never returned here.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int newPort = 0;
		
		synchronized(streamLock)
		{	
			newPort = nextInterleavePort;
			nextInterleavePort += 2;
		}
		
		return newPort;
	}

	public boolean isLive()
	{
		return live;
	}

	/**
	 * The argument is stored as the live flag as given: true means live.
	 */
	public void setLive(boolean vod)
	{
		this.live = vod;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspTimeout)
	{
		this.rtspSessionTimeout = rtspTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	/**
	 * Timed out only when touchCount did not change since the last check and more than timeout has
	 * passed since the change was recorded. With a timeout of 90000 and no touches, a check at
	 * 1000 sets the baseline and a check at 91001 gives 90001, so true; any touch in between
	 * resets the baseline at the next check.
	 */
	public boolean isTimeout(long ts, int timeout)
	{
		boolean timeOutFlag = false;
		
		long localTouchCount = 0;
		synchronized(touchLock)
		{
			localTouchCount = touchCount;
		
			if (lastTouchCount < 0 || localTouchCount != lastTouchCount)
			{
				lastTouchCount = localTouchCount;
				lastTouchTime = ts;
			}
			else
			{
				long td = ts - lastTouchTime;
				if (td > timeout)
					timeOutFlag = true;
			}	
		}
		
		return timeOutFlag;
	}

	/**
	 * Records activity for isTimeout; only the count changes, and the time is taken at the next
	 * check.
	 */
	public void touch()
	{
		synchronized(touchLock)
		{
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	/**
	 * An empty address is stored as null so it means no bind address.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		long vodStartTime_TC = -1;
		
		synchronized(streamLock)
		{
			vodStartTime_TC = this.vodStartTimeTC;
		}
		
		return vodStartTime_TC;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}
	
	public long getVODLastTimeTC()
	{
		long vodLastTimeTC = -1;
		
		synchronized(streamLock)
		{
			vodLastTimeTC = this.vodLastTimeTC;
		}
		
		return vodLastTimeTC;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long vodPlayLen = -1;
		
		synchronized(streamLock)
		{
			vodPlayLen = this.vodPlayLen;
		}
		
		return vodPlayLen;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean streamStartedFlag = false;
		synchronized(streamLock)
		{
			streamStartedFlag = this.streamStarted;
		}
		
		return streamStartedFlag;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean rtspAlwaysUseSDPPorts = false;
		synchronized(streamLock)
		{
			rtspAlwaysUseSDPPorts = this.rtspAlwaysUseSDPPorts;
		}
		
		return rtspAlwaysUseSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines are kept in insertion order without removing duplicates, and describe emits them in
	 * that order within their section.
	 */
	public void putRTSPSessionExtraLine(int trackType, String extraLine)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(trackType,extraLine));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy so callers can iterate without holding streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			extraLines.addAll(rtspExtraLines);
		}
		
		return extraLines;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDestinationRet = null;
		synchronized(streamLock)
		{
			rtpDestinationRet = rtpDestination;
		}
		
		return rtpDestinationRet;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	public String getSDPLang()
	{
		synchronized(streamLock)
		{
			return sdpLang;
		}
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}
	
	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}
	
	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int audioBitrate)
	{
		this.mpegtsAudioBitrate = audioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int videoBitrate)
	{
		this.mpegtsVideoBitrate = videoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	/**
	 * Read by initProperties; set it before the first getAppInstance or createStream call, because
	 * configuration is applied only once.
	 */
	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext context = null;
		
		synchronized(streamLock)
		{
			context = rtpStreamContext;
		}
		
		return context;
	}

	public void setRTPStreamContext(RTPStreamContext rtpContext)
	{
		synchronized(streamLock)
		{
			this.rtpStreamContext = rtpContext;
		}
	}
	
	public boolean isRefuseIncomingUDPConnections()
	{
		return refuseIncomingUDPConnections;
	}

	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
	{
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}
	
	
	public boolean isRefuseOutgoingUDPConnections()
	{
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections) 
	{
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}
}
