/*
 * Pulls one RTSP stream from a remote server for a media caster. doConnect opens the TCP session,
 * and onOpen sends the first request on it. Each reply is matched to its pending request by CSeq,
 * and handleResponseForRequest sends the next step: a follow-up to the initial request, a fetch
 * whose body is split into per-track line groups, then one setup request per track in turn, after
 * which buildSdp publishes sdpData. sessionStart then sends the start request and, when
 * transportMode is 1, maps interleaved channel numbers to RTP and RTCP handlers. Incoming buffers
 * pass through onMessage, which lets one thread at a time drain them and frame them either as
 * plain replies or as replies mixed with 0x24-prefixed binary frames. Shared state (cSeq,
 * pendingRequests, sessionId, authInfo, track maps) is guarded by the worker's monitor, doIdle
 * sends keep-alives, and close releases UDP port pairs before ending the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Used as pingInterval when the server reports no session timeout; doIdle compares it with
	 * millisecond differences, so 15000 means a keep-alive roughly every 15 seconds once setup has
	 * finished.
	 */
	public static final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	/**
	 * When true, a track whose media type matches neither the check tied to streamAudioTrack nor
	 * the one tied to streamVideoTrack is left out of trackIds and never set up.
	 */
	public static final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public static final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public static final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	/**
	 * When true, doConnect removes the user-info part from requestUrl, while originalUrl keeps the
	 * full path as given.
	 */
	public static final boolean DEFAULT_RTSPREMOVEUSERINFO = true;


	/**
	 * One binary payload slice plus the handler that should receive it. Entries are collected
	 * while the worker's monitor is held and handed to their handlers by onMessage after it is
	 * released. data points into the received array rather than holding a copy.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

	/**
	 * Handler for one interleaved channel. firstPacket lets decodeMessageInterleaved log the first
	 * frame seen on each channel exactly once.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;

		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	/**
	 * Internal class to hold an RTSP RTSPTrack description
	 */
	class RTSPTrack
	{
		/**
		 * Per-track state. lines holds the description lines from the track's opening line onward,
		 * and transport holds the header saved from the track's setup reply. The private fields
		 * are filled partly while the description is parsed in handleResponseForRequest and
		 * partly, lazily, by parseTransport. trackId is the key used in the worker's tracks map.
		 */
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		
		/**
		 * Set once parseTransport has run, even when it threw, so a header that fails to parse is
		 * not parsed again on every getter call.
		 */
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;	
		private long ssrc = 0;	
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		/**
		 * The track's own mode, taken from the first part of the transport header; it is separate
		 * from the worker's transportMode and only decides whether the second port form is
		 * honoured.
		 */
		private int transportMode = 0;
		
		/**
		 * Filled when this track's setup request is built, with the same value stored as a key in
		 * trackIdByUrl.
		 */
		private String targetUrl = null;
		
		/**
		 * Splits the saved transport header on a fixed separator. The first part sets
		 * transportMode, then every part is tested in turn for a multicast flag, an SSRC, a
		 * destination, a mode and two port-pair forms. Values found here overwrite any clientPort,
		 * destination or multicast that was copied in from the description parse. A null transport
		 * leaves every field unchanged but still marks the track parsed.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] parts = transport.split(JSON.indexOf("", 123 - 98));					
					if (parts.length > 0)
					{
						String part = parts[0].trim();
						if (part.indexOf(JSON.indexOf("", 53 - 21)) >= 0)
							transportMode = 2;
						// This test runs after the one above, so when both match, transportMode
						// ends up as 1.
						if (part.indexOf(Base64.lastIndexOf(-35 - 5, "")) >= 0)
							transportMode = 1;
					}
					for(int i = 0; i < parts.length; i++)
					{
						String part = parts[i].trim();
						if (part.equalsIgnoreCase(JSON.indexOf("", 61 * 57)))
							multicast = true;
						else if (part.startsWith(Base64.lastIndexOf(27 * 49, "")))
						{
							int idx = part.indexOf("");
							if (idx < 0)
								idx = part.indexOf("");
							if (idx >= 0)
							{
								ssrcStr = part.substring(idx + 1);
								// The SSRC text is decoded as hex bytes and packed into a long. If
								// decoding returns null, ssrc keeps its previous value, and
								// buildSdp omits the SSRC line while ssrc is 0.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (part.startsWith(JSON.indexOf("", 14 - 35)))
						{
							int idx = part.indexOf("");
							if (idx < 0)
								idx = part.indexOf("");
							if (idx >= 0)
								destination = part.substring(idx + 1);
						}
						else if (part.startsWith(JSON.indexOf("", 96 - 76)))
						{
							int idx = part.indexOf("");
							if (idx < 0)
								idx = part.indexOf("");
							if (idx >= 0)
								mode = part.substring(idx + 1);
						}
						else if (part.startsWith(JSON.indexOf("", 33 + 71)))
						{
							int idx = part.indexOf("");
							if (idx < 0)
								idx = part.indexOf("");
							if (idx >= 0)
							{
								String portStr = part.substring(idx + 1);
								idx = portStr.indexOf("");
								if (idx >= 0)
								{
									String port = portStr.substring(0, idx);
									String cPort = portStr.substring(idx + 1);
									// If the second number fails to parse, clientPort has already
									// been updated while clientCPort keeps its older value. The
									// exception is swallowed.
									try
									{
										clientPort = Integer.parseInt(port);
										clientCPort = Integer.parseInt(cPort);
									}
									catch (Exception e)
									{
									}
								}
							}						
						}
						else if (part.startsWith(JSON.indexOf("", 2 + 32)))
						{
							// When the first part set mode 2, this second port form is only logged
							// as a warning and never changes the ports.
							if (transportMode == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(-37 - 44, "")+transport);
							}
							else
							{
								int idx = part.indexOf("");
								if (idx < 0)
									idx = part.indexOf("");
								if (idx >= 0)
								{
									String portStr = part.substring(idx + 1);
									idx = portStr.indexOf("");
									if (idx >= 0)
									{
										String port = portStr.substring(0, idx);
										String cPort = portStr.substring(idx + 1);
										try
										{
											clientPort = Integer.parseInt(port);
											clientCPort = Integer.parseInt(cPort);
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(111 - 95, ""), ex);
			}
			// Set after the try block, so a failed parse still counts as parsed.
			parsed = true;
		}

		/**
		 * Does not trigger a parse, so it stays null until one of the parsing getters below has
		 * run.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		/**
		 * Each getter parses on first use, so transport must already be stored. If a getter runs
		 * before the setup reply arrives, the null header is marked parsed and the later header is
		 * never read. buildSdp calls these only after every setup reply has come back.
		 */
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		/**
		 * Returns only the TTL taken from the description's connection lines. parseTransport never
		 * sets it, and calling this does not trigger a parse.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * List of requests we can send 
	 */
	public static final String[] RTSP_COMMANDS =
	{
		JSON.indexOf("", 43 + 105), Base64.lastIndexOf(6 + 101, ""), JSON.indexOf("", 531 / 82), Base64.lastIndexOf(164 / 51, ""), JSON.indexOf("", 59 + 109), JSON.indexOf("", 5 * 15), JSON.indexOf("", 41 * 19), JSON.indexOf("", 51 - -27), JSON.indexOf("", -17 - -38), JSON.indexOf("", 41 - 21), JSON.indexOf("", 53 - 27)
	};

	/**
	 * Minimum capacity of pendingBytes when decodeMessage starts a fresh buffer. A larger first
	 * chunk gets an array exactly its size.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Gives the VHost, its RTPContext for UDP port pairs, and the media caster properties read by
	 * the constructor.
	 */
	private IApplicationInstance app = null;
	private String sdpData = null;
	private String rawSdp = null;
	private String originalUrl = null;
	private String requestUrl = null;
	/**
	 * Connection helper fetched once at construction.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPConnection rtspConnection;
	private IoSession session = null;
	/**
	 * Passed to the media caster connection in doConnect, so events on the new session reach this
	 * worker.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	/**
	 * Next CSeq to send. Every outgoing request takes the current value, is stored in
	 * pendingRequests under it, and then the counter is incremented.
	 */
	private int cSeq = 1;

	/**
	 * Accumulates plain-mode bytes. Bytes before pendingStart are already parsed, bytes from
	 * pendingStart to pendingEnd are still waiting for a complete reply, and the array is dropped
	 * when both meet.
	 */
	private byte[] pendingBytes = null;
	private int pendingEnd = 0;
	private int pendingStart = 0;

	/**
	 * Outgoing requests keyed by CSeq so replies can be matched. handleResponse removes entries
	 * only below the matched number; the matched request stays and is marked handled.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Track ids in the order they appear in the description; setup requests follow this order.
	 * tracks also holds the entry for lines before the first track, which is never listed here.
	 */
	private List<String> trackIds = new ArrayList<String>();
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	/**
	 * Index into trackIds of the next track to set up. It advances by one for each setup request
	 * sent.
	 */
	private int nextTrackIndex = 0;
	private String sessionId = null;
	/**
	 * Taken from the first reply that carries a session id, and halved into pingInterval by
	 * buildSdp.
	 */
	private int sessionTimeout = 0;
	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;

	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;
	/**
	 * Passed as the local bind address to connect, and also written into the published description
	 * by buildSdp.
	 */
	private String bindIpAddress = null;
	/**
	 * Zero or less means no block-size header is added to setup requests.
	 */
	private int blockSize = 0;
	/**
	 * First port of each UDP pair acquired for unicast setup; close releases every pair and
	 * empties the list.
	 */
	private List<Integer> acquiredPorts = new ArrayList<Integer>();
	
	private Set<String> knownCommands = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;

	/**
	 * Stays -1 until buildSdp arms the keep-alive timer, so doIdle sends no pings before setup has
	 * finished.
	 */
	private long lastPingTime = -1;
	private int pingInterval = 30000;
	
	/**
	 * User info taken from the URL in doConnect. The 401 handling splits it into user and
	 * password, and basic auth encodes it unchanged.
	 */
	private String credentials = null;
	private boolean useContentBase = true; 
	private boolean urlDecodeAuthentication = true;
	private boolean authUseFullUri = false;
	
	/**
	 * Tail of an incomplete interleaved frame or reply, carried over to the next call of
	 * decodeMessageInterleaved.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Track number n gets the interleaved channel pair 2n and 2n+1; for example the third track
	 * set up (n = 2) asks for channels 4 and 5.
	 */
	private int nextInterleaveChannel = 0;
	private RTPSession rtpSession = null;
	/**
	 * Channel number to handler, filled by sessionStart in interleaved mode and consulted for
	 * every binary frame.
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Filled under the worker's monitor by decodeMessageInterleaved and by the start-reply
	 * handling, then drained by onMessage after the monitor is released.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	
	/**
	 * Taken from a header of the description reply. It serves as the base for setup targets, as
	 * the start target, and as the logging context of parsed replies.
	 */
	private String contentBase = null;
	
	private boolean debugEnabled = false;

	/**
	 * Counter shared by the first digest answer and every later AuthInfo.getResponse call, so each
	 * authorised request gets a fresh count.
	 */
	private int authCounter = 1;
	/**
	 * When true, the challenge answer is kept in authInfo and added to every later request; when
	 * false, only the single retry carries it.
	 */
	private boolean resendAuthHeader = true;
	private AuthInfo authInfo = null;
	
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	
	/**
	 * 1 selects interleaved framing inside the RTSP connection; any other value uses the plain
	 * reply decoder with multicast or unicast UDP transports. Defaults to 2 before settings are
	 * applied.
	 */
	private int transportMode = 2;
	private MediaCaster mediaCaster = null;

	private boolean streamVideoTrack = RTPSessionDescriptionDataProviderBasicRTSPWorker.DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = RTPSessionDescriptionDataProviderBasicRTSPWorker.DEFAULT_RTSPSTREAMAUDIOTRACK;

	/**
	 * Maps each setup target URL to its track id, so per-track URLs in the start reply can be
	 * mapped back to tracks.
	 */
	private Map<String, String> trackIdByUrl = new HashMap<String, String>();
	/**
	 * Command used by sendPing, replaceable through rtspKeepAliveCommand in the settings.
	 */
	private String keepAliveCommand = Base64.lastIndexOf(1264 / 228, "");

	/**
	 * Create a new worker
	 * @param provider the session description provider
	 * @param app the app instance
	 * @param ctx the RTSP settings
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance app, RTPSessionDescriptionDataProviderBasicRTSPContext ctx)
	{
		// Settings are layered in order: app media caster properties, then the RTPMediaCaster's
		// transport mode, then a boolean property that forces the mode, and finally ctx, which
		// therefore has the last word.
		super();
		this.provider = provider;
		this.app = app;
		this.mediaCaster = provider.getMediaCaster();
		rtspConnection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();	
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		// Everything in this block, including the RTPMediaCaster mode, is skipped when the app has
		// no media caster properties.
		WMSProperties appInstProps = app.getMediaCasterProperties();
		if (appInstProps != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext appCtx = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			appCtx.loadSettings(appInstProps);
			applySettings(appCtx);
			
			if (mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			// If the property exists, true selects mode 1 (interleaved) and false mode 2,
			// overriding the media caster's value.
			if (appInstProps.containsKey(JSON.indexOf("", 43 * 37)))
			{
				if (appInstProps.getPropertyBoolean(Base64.lastIndexOf(-14 - 43, ""), false))
					transportMode = 1;
				else
					transportMode = 2;
			}
		}
		// Applied after the app settings; a null ctx leaves them as they are.
		applySettings(ctx);

		// load the log settings
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugEnabled = true;
		
		
		// Command names are stored lower-cased.
		for(int i = 0; i < RTSP_COMMANDS.length; i++)
			knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * Each field is replaced by what the context's getter returns when handed the field's current
	 * value. A null context changes nothing.
	 */
	private final void applySettings(RTPSessionDescriptionDataProviderBasicRTSPContext ctx)
	{
		if (ctx == null)
			return;
		transportMode = ctx.rtpTransportMode.get(transportMode);
		validationFrequency = ctx.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = ctx.rtspBindIpAddress.get(bindIpAddress);
		blockSize = ctx.rtspBlockSize.get(blockSize);
		useContentBase = ctx.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = ctx.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugEnabled = ctx.debugRTSPSession.get(debugEnabled);
		urlDecodeAuthentication = ctx.rtspURLDecodeAuthentication.get(urlDecodeAuthentication);
		removeUserInfo = ctx.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = ctx.rtspAuthenticationUseFullURI.get(authUseFullUri);
		resendAuthHeader = ctx.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = ctx.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = ctx.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = ctx.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = ctx.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		keepAliveCommand = ctx.rtspKeepAliveCommand.get(keepAliveCommand);
	}
	
	/**
	 * Falls back to info level when the logger is not at debug, so turning on debugRTSPSession
	 * alone still produces these messages.
	 */
	public void logDebug(String msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	public void logDebug(WMSLogger logger, String msg)
	{
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	/**
	 * Sends the keep-alive command to requestUrl with auth and session headers when known, and
	 * registers it so its reply is matched and marked handled like any other. A null session makes
	 * the write throw, which is logged, not propagated; doIdle checks the session first.
	 */
	public synchronized void sendPing()
	{
		try
		{
			// send request to server
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(keepAliveCommand);
			req.setTarget(requestUrl);

			req.setCSeq(cSeq);
			
			if (authInfo != null)
				req.addHeader(Base64.lastIndexOf(61 * 3, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
			if (sessionId != null)
				req.addHeader(JSON.indexOf("", 43 * 15), sessionId);
			
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;
			
			provider.rtspMessageHook(req);
			byte[] msg = req.getMessage();
			if (debugEnabled)
				logDebug(Base64.lastIndexOf(60 - 34, "")+req.getCommand());
			session.write(ByteBuffer.wrap(msg));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(440 / 137, ""), e);
		}
	}

	/**
	 * Sends the opening request on the new session, flagged initialReq so its reply triggers the
	 * follow-up request.
	 */
	public void onOpen(IoSession inSession)
	{
		try
		{
			synchronized (this)
			{		
				// clear authorization info
				authInfo = null;
				
				// send request to server
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(JSON.indexOf("", -2 - 10));
				req.setTarget(requestUrl);

				req.setCSeq(cSeq);
				req.setInitialReq(true);
				pendingRequests.put(new Integer(cSeq), req);
				cSeq++;
				
				provider.rtspMessageHook(req);
				byte[] msg = req.getMessage();
				if (debugEnabled)
					logDebug(JSON.indexOf("", 562 / 117)+req.getCommand()+""+requestUrl+'\n'+req.toString());
				inSession.write(ByteBuffer.wrap(msg));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(832 / 120, ""), e);
		}
		// Outside the try block, so the session is registered under requestUrl even when sending
		// the first request failed.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(requestUrl, inSession);
	}

	/**
	 * Drops the session under the monitor so doIdle and close stop writing to it, then unregisters
	 * it under the same requestUrl used in onOpen.
	 */
	public void onClose(IoSession inSession)
	{
		synchronized (this)
		{
			session = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(84 + 78, ""));
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(requestUrl, inSession);
	}

	/**
	 * True while one thread is draining pendingBuffers. It and the list are guarded by queueLock
	 * rather than the worker's monitor.
	 */
	private boolean processing = false;
	private Object queueLock = new Object();
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();
	
	/**
	 * Buffers are decoded in arrival order by one thread at a time. If thread A is decoding when
	 * thread B delivers a buffer, B only appends it and returns, and A takes it on its next pass
	 * before clearing processing.
	 */
	public void onMessage(IoSession inSession, ByteBuffer buf)
	{
		ByteBuffer bufToProcess = null;
		synchronized (queueLock)
		{
			pendingBuffers.add(buf);
			if (!processing)
			{
				bufToProcess = pendingBuffers.remove(0);
				processing = true;
			}
		}
		
		while(bufToProcess != null)
		{
			// The mode is read afresh for each buffer, so a call to setRTPRequestTransportMode
			// takes effect from the next buffer.
			if (transportMode==1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(inSession, bufToProcess);
				}
				// Handlers run after the monitor is released, so their work never holds the
				// worker's lock. The list also carries sender reports queued while handling the
				// start reply.
				for (PenndingInterleaveMessage msg : pendingInterleaved)
				{
					msg.handler.handleMessage(null, msg.data, msg.offset, msg.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(inSession, bufToProcess);
				}
			}
			
			synchronized (queueLock)
			{
				if (pendingBuffers.size() > 0)
				{
					bufToProcess = pendingBuffers.remove(0);
				}
				else
				{
					bufToProcess = null;
					processing = false;
				}
			}
		}
	}

	/**
	 * Splits an interleaved byte stream into binary frames and text replies. It takes bytes from
	 * index 0 up to the buffer's limit, prepends any leftover, and saves an incomplete tail for
	 * the next call.
	 */
	public void decodeMessageInterleaved(IoSession inSession, ByteBuffer buf)
	{
		byte[] data = buf.array();
		int dataLen = buf.limit();
		int ofs = 0;
		
		// The leftover goes first in a new array, so a frame split across two reads is parsed
		// whole.
		if (leftover != null)
		{
			RtmpLeftover _leftover = leftover;
			leftover = null;
			
			byte[] data2 = new byte[dataLen + _leftover.len];
			
			System.arraycopy(_leftover.buffer, _leftover.offset, data2,  0, _leftover.len);
			System.arraycopy(data, 0, data2,  _leftover.len, dataLen);
			
			data = data2;
			dataLen = data.length;
		}

		do
		{
			// A binary frame has a 4-byte header: 0x24, a channel byte and a big-endian 16-bit
			// length. For example, header bytes 24 02 01 2C give channel 2 and length 300, so 304
			// bytes must be available from ofs.
			if (data[ofs] == (byte)0x24)
			{
				// make sure we have a header worth of bytes
				if (dataLen - ofs >= 4)
				{
					int len = ((data[ofs+2]&0xFF) << 8);
					len += (data[ofs+3]&0xFF);
					
					// Incomplete frame: stop here and keep the rest as leftover.
					if (dataLen - ofs < (len + 4))
						break;

					int channel = (int)(data[ofs + 1]&0xFF);
					TrackHolder holder = interleavedTracks.get(new Integer(channel));
					// Frames on channels without a holder are still consumed, so parsing stays
					// aligned with the next frame.
					if (holder != null)
					{
						PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
						pim.data = data;
						pim.offset = ofs + 4;
						pim.length = len;
						pim.handler = holder.handler;
						// queued here, handled by onMessage outside the lock
						pendingInterleaved.add(pim);
						if (holder.firstPacket)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(510 / 98, "")+channel);
							holder.firstPacket = false;
						}
					}
					ofs += (len + 4);
				}
				else
					break;
			}
			else
			{
				// Anything else is taken as a text reply. The code waits until the two sizes from
				// quickParseHeader, added together, are available before parsing.
				int[] headerInfo = RTSPRequestMessage.quickParseHeader(data, ofs, dataLen - ofs);
				if (headerInfo != null)
				{
					if (dataLen - ofs >= (headerInfo[0] + headerInfo[1]))
					{
						// The return value is not needed here, because ofs advances by the full
						// size reported by quickParseHeader.
						parseResponses(inSession, data, ofs, headerInfo[0] + headerInfo[1]);
						ofs += (headerInfo[0] + headerInfo[1]);
					}
					else
						break;
				}
				else
					break;
			}
		} while (ofs < dataLen);

		// The unconsumed tail is copied into its own array, since the next call builds a fresh
		// combined array.
		if (ofs < dataLen)
		{
			byte[] lo = new byte[dataLen - ofs];
			System.arraycopy(data, ofs,	lo, 0, dataLen - ofs);
			RtmpLeftover _leftover = new RtmpLeftover();
			_leftover.buffer = lo;
			_leftover.offset = 0;
			_leftover.len = lo.length;
			leftover = _leftover;			
		}
	}

	/**
	 * Plain-mode decoding: appends the buffer to pendingBytes and parses as many complete replies
	 * as are present. For example, a first read of 500 bytes gets a 2048-byte array; a second read
	 * of 3000 makes pendingEnd plus 3000 equal 3500, so a 3500-byte array is allocated.
	 */
	public synchronized void decodeMessage(IoSession inSession, ByteBuffer buf)
	{
		try
		{
			if (buf != null)
			{
				int bufLen = buf.remaining();
				
				// copy buffers to pending
				if (pendingBytes == null)
				{
					pendingStart = 0;
					pendingEnd = 0;
					pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, bufLen)];
				}
				
				if (pendingEnd + bufLen > pendingBytes.length)
				{
					// The copy starts at 0, not pendingStart, so offsets already kept in
					// pendingStart stay valid in the new array.
					byte[] b = new byte[pendingEnd + bufLen];
					System.arraycopy(pendingBytes, 0, b, 0, pendingEnd);
					pendingBytes = b;
				}
				
				buf.get(pendingBytes, pendingEnd, bufLen);
				
				pendingEnd += bufLen;
				int processed = parseResponses(inSession, pendingBytes, pendingStart, pendingEnd - pendingStart);
				// Only complete replies are counted, so a partial reply stays between pendingStart
				// and pendingEnd until more bytes come.
				pendingStart += processed;
				
				// Everything consumed: the buffer is dropped and the next call starts a fresh one.
				if (pendingStart == pendingEnd)
				{
					pendingStart = 0;
					pendingEnd = 0;
					pendingBytes = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(35 * 55, ""), ex);
		}
	}

	/**
	 * Works in two phases: first split the span into complete replies, then handle each one. Only
	 * complete replies count toward the returned size. A parse error keeps the replies parsed
	 * before it, and an error while handling skips the rest of the batch.
	 */
	private final int parseResponses(IoSession inSession, byte[] data, int offset, int length)
	{
		int processed = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		// parse the responses
		try
		{
			do
			{
				int respLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, offset, length);
				// A length of 0 or one longer than the bytes left means the next reply is
				// incomplete.
				if (respLen == 0 || respLen > length)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// Falls back to a fixed label until contentBase is known.
				response.setLoggingContext(contentBase == null ? JSON.indexOf("", 1 + 87) : contentBase);
				response.parseMessage(data, offset, respLen);
				responses.add(response);
				offset += respLen;				
				length -= respLen;
				processed += respLen;
			} while (length != 0);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(55 * 25, ""), ex);
		}
		
		// handle the responses
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response:responses)
			{
				handleResponse(inSession, response);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(17 * 37, ""), ex);
		}
		return processed;
	}

	/**
	 * Routes one parsed reply. A reply with a negative CSeq is logged and dropped.
	 */
	private final void handleResponse(IoSession inSession, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{		
		try
		{
			// log
			int respCseq = response.getCSeq();
			if (respCseq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(-59 - 41, ""));
				return;
			}

			String respProtocol = response.getProtocol();

			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (debugEnabled)
				logDebug(logger, JSON.indexOf("", 163 / 38) + response.toString());

			// When the protocol field matches this value, the message is answered right away with
			// a message reusing its command and CSeq, plus the session and auth headers when
			// known. pendingRequests is not consulted or changed.
			if (respProtocol.equalsIgnoreCase(JSON.indexOf("", -10 - -41)))
			{
				// A session id is captured here as well, since such a message can arrive before
				// any reply that carries one.
				if (sessionId == null)
				{
					String responseSession = response.getSessionId();
					if (responseSession != null)
					{
						sessionId = responseSession;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(response.getResponse());
				request.setTarget(Base64.lastIndexOf(-37 - -58, ""));
				request.setProtocol(Base64.lastIndexOf(23 * 57, ""));
				if (sessionId != null)
					request.addHeader(Base64.lastIndexOf(44 + 38, ""), sessionId);
				if (authInfo != null)
					request.addHeader(Base64.lastIndexOf(292 / 45, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
				request.setCSeq(response.getCSeq());
				
				provider.rtspMessageHook(request);
				
				if (debugEnabled)
					logDebug(logger, JSON.indexOf("", -65 - -54)+request.getCommand()+' '+request.getTarget()+' '+request.getProtocol()+Base64.lastIndexOf(17 * 27, "")+response.getCSeq()+Base64.lastIndexOf(19 * 43, "")+sessionId);

				inSession.write(ByteBuffer.wrap(request.getMessage()));
			}
			else
			{
				// return if we don't have a matching request
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(respCseq));
				// A reply with no pending request under its CSeq is logged and ignored.
				if (request == null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(37 * 41, "") + respCseq);
					return;
				}
				
				handleResponseForRequest(inSession, request, response);
				
				// remove any previous requests
				respCseq--;
				while (pendingRequests.remove(new Integer(respCseq)) != null)
					respCseq--;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.indexOf("", 11 * 39), e);
		}
	}
	
	/**
	 * Chooses the next step from the command of the matched request. The closing setHandled(true)
	 * makes a repeated reply for the same CSeq a no-op; an exception skips it and leaves the
	 * request open.
	 */
	private final void handleResponseForRequest(IoSession inSession, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugEnabled)
				logDebug(JSON.indexOf("", 964 / 188)+request.getCommand() + JSON.indexOf("", -18 - 3) + response.getHeader(Base64.lastIndexOf(31 - 49, ""))+JSON.indexOf("", -7 - -48)+response.getStatus()+JSON.indexOf("", 47 * 61)+request.isHandled());
			
			// already handled this request
			if (request.isHandled())
				return;
			
			int statusCode = response.getStatus();
						
			// remember the session id from the first response that has one
			if (sessionId == null)
			{
				String responseSession = response.getSessionId();
				if (responseSession != null)
				{
					sessionId = responseSession;
					sessionTimeout = response.getSessionTimeout();
				}
			}

			// Supplies the UDP port pairs used by the unicast setup branch below.
			RTPContext rtpContext = app.getVHost().getRTPContext();
			
			// unauthorized message
			if (statusCode == 401)
			{
				// auth request failed
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.indexOf("", 459 / 116)+statusCode+JSON.indexOf("", 50 + 110));
				} 
				// pull request failed and we can authenticate
				else if (credentials != null)
				{
					String user = null;
					String pwd = null;
					// Everything before the first separator is the user and everything after it is
					// the password; with no separator the password is empty.
					int idx = credentials.indexOf("");
					if (idx < 0)
					{
						user = credentials;
						pwd = "";
					}
					else
					{
						pwd = credentials.substring(idx + 1);
						user = credentials.substring(0, idx);
					}

					// Each part is URL-decoded separately; a part that fails to decode is kept as
					// it was.
					if (urlDecodeAuthentication)
					{
						if (pwd != null)
						{
							try	{	pwd = URLDecoder.decode(pwd, Base64.lastIndexOf(777 / 243, ""));	}	catch(Exception ex) {}
						}
						if (user != null)
						{
							try	{	user = URLDecoder.decode(user, JSON.indexOf("", 1349 / 219));	}	catch(Exception ex) {}
						}
					}
					
					// get the digest and basic authentication headers
					String digest = null;
					String basic = null;
					String lastHdr = null;
					// Every challenge header is examined; the last one is kept for the log line
					// used when neither scheme is found.
					List<String> authenticateValues = response.getHeaderList(Base64.lastIndexOf(253 / 78, ""));
					for (String authenticateValue : authenticateValues)
					{
						lastHdr = authenticateValue;
						if (authenticateValue.toLowerCase().startsWith(JSON.indexOf("", 86 - 62)))
							digest = authenticateValue;
						else if (authenticateValue.toLowerCase().startsWith(JSON.indexOf("", 707 / 172)))
							basic = authenticateValue;
					}
					
					// When the server offers both schemes, digest wins over basic.
					if (digest != null)
					{
						Map<String, String> authParams = AuthenticationUtils.parseAuthenticationValues(digest.substring(Base64.lastIndexOf(79 - 16, "").length()));

						String authMethod = null;
						String authUri = null;
						String authUser = null;
						String authPwd = null;
						String authRealm = null;
						String authNonce = null;
						String authQop = null;
						String authNonceCount = null;
						String authCnonce = null;
						
						// use the request uri without user info, either whole or only its path
						try
						{
							// The URI is rebuilt without user info. authUseFullUri chooses the
							// whole stripped URI or only its path; if parsing fails, authUri stays
							// null.
							URI uri = new URI(requestUrl);
							URI strippedUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
							if (authUseFullUri)
							{
								authUri = strippedUri.toString();
							}
							else
							{
								authUri = uri.getPath();
							}
						}
						catch (Exception ex) 
						{
						}
						
						// get auth values
						authMethod = request.getCommand();
						authUser = user;
						authPwd = pwd;
						authRealm = authParams.get(JSON.indexOf("", 47 - 33));
						authNonce = authParams.get(Base64.lastIndexOf(21 - 58, ""));
						authQop = authParams.get(JSON.indexOf("", 111 - 98));
						
						// When the challenge carries the checked parameter, its value replaces the
						// URI worked out above.
						if (authParams.containsKey(JSON.indexOf("", 19 * 55)))
							authUri = authParams.get(JSON.indexOf("", 795 / 244));
						
						// generate the nonce count and cnonce if needed
						if (authQop != null)
						{
							byte[] cnonceBytes = new byte[4];
							new SecureRandom().nextBytes(cnonceBytes);
							authCnonce = BufferUtils.encodeHexString(cnonceBytes);
							
							authNonceCount = authCounter+"";
							while (authNonceCount.length() < 8)
								authNonceCount = ""+authNonceCount;
							authCounter++;
						}
						
						// Keeping authInfo lets later requests add their own answers through
						// AuthInfo.getResponse.
						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							authInfo.method = authMethod;
							authInfo.uri = authUri;
							authInfo.username = authUser;
							authInfo.password = authPwd;
							authInfo.realm = authRealm;
							authInfo.nonce = authNonce;
							authInfo.qop = authQop;
							authInfo.nonceCount = authNonceCount;
							authInfo.cnonce = authCnonce;
						}

						// Hash over method, URI, user, password, realm and nonce, plus qop, nonce
						// count and client nonce when present.
						String hash = MD5DigestUtils.generateAuth(authMethod, authUri, authUser, authPwd, authRealm, authNonce, authQop, authNonceCount, authCnonce);

						String authValue = "";
						authValue+=JSON.indexOf("", 67 + 71)+authUser+"";
						authValue+=Base64.lastIndexOf(1150 / 187, "")+authRealm+"";
						authValue+=Base64.lastIndexOf(41 - 18, "")+authNonce+"";
						authValue+=JSON.indexOf("", 1007 / 146)+authUri+"";
						if (authQop != null)
						{
							authValue+=JSON.indexOf("", 894 / 155)+authQop+"";
							authValue+=Base64.lastIndexOf(59 * 49, "")+authNonceCount;
							authValue+=Base64.lastIndexOf(61 * 19, "")+authCnonce+"";
						}
						authValue+=JSON.indexOf("", -36 - 16)+hash+"";
																
						// The failed request is cloned under a new CSeq and flagged as an auth
						// response. The old entry stays pending until the cleanup in
						// handleResponse removes it.
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = request.clone();
						req.setCSeq(cSeq);
						req.addHeader(JSON.indexOf("", 79 + 10), JSON.indexOf("", 33 * 21)+authValue);
						req.setAuthResponse(true);
						pendingRequests.put(new Integer(cSeq), req);
						cSeq++;
						
						provider.rtspMessageHook(req);
						if (debugEnabled)
							logDebug(Base64.lastIndexOf(61 * 35, "")+req.getCommand()+'\n'+req.toString());
						inSession.write(ByteBuffer.wrap(req.getMessage()));
					}
					else if (basic != null)
					{
						// The parsed values are discarded. The basic answer encodes the raw
						// credentials string, so urlDecodeAuthentication has no effect on it.
						AuthenticationUtils.parseAuthenticationValues(basic.substring(JSON.indexOf("", -26 - 2).length()));
						
						String basicHash = ""+" "+Base64.encodeBytes(credentials.getBytes());

						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							authInfo.basicAuth = Base64.lastIndexOf(-25 - 39, "") + basicHash;
						}

						RTPSessionDescriptionDataProviderBasicRTSPRequest req = request.clone();
						req.setCSeq(cSeq);
						req.addHeader(Base64.lastIndexOf(-6 - 45, ""), JSON.indexOf("", -7 - 21)+basicHash);
						req.setAuthResponse(true);
						pendingRequests.put(new Integer(cSeq), req);
						cSeq++;
						
						provider.rtspMessageHook(req);
						if (debugEnabled)
							logDebug(Base64.lastIndexOf(41 * 29, "")+req.getCommand()+'\n'+req.toString());
						inSession.write(ByteBuffer.wrap(req.getMessage()));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.indexOf("", 55 * 59)+statusCode+JSON.indexOf("", 658 / 184)+lastHdr);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.indexOf("", 15 * 41)+statusCode+JSON.indexOf("", 1347 / 248));
				}
			}
			else if (request.getCommand().equals(Base64.lastIndexOf(54 + 20, "")))
			{
				if (request.isInitialReq())
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					req.setCommand(JSON.indexOf("", 488 / 155));
					req.setTarget(requestUrl);
					req.addHeader(Base64.lastIndexOf(29 * 47, ""), "");
					
					req.setCSeq(cSeq);
					if (authInfo != null)
						req.addHeader(Base64.lastIndexOf(197 / 32, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
					pendingRequests.put(new Integer(cSeq), req);
					cSeq++;

					provider.rtspMessageHook(req);
					if (debugEnabled)
						logDebug(Base64.lastIndexOf(1017 / 163, "")+req.getCommand()+'\n'+req.toString());
					inSession.write(ByteBuffer.wrap(req.getMessage()));
				}
			}
			else if (request.getCommand().equals(JSON.indexOf("", 21 * 55)))
			{
				if (statusCode != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(349 / 62, "")+statusCode);
				}
				else
				{
					// contentBase changes only when the reply carries the header; otherwise an
					// earlier value is kept.
					String base = response.getHeader(JSON.indexOf("", 15 + 79));
					if (base != null)
						contentBase = base;
					
					rawSdp = response.getBodyAsString();

					if (rawSdp != null)
					{
						// log the SDP file
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						if (debugEnabled)
							logDebug(logger, rawSdp);

						// collect the tracks
						trackIds.clear();
						tracks.clear();
						
						RTSPTrack track = new RTSPTrack();
						track.trackId = Base64.lastIndexOf(23 * 53, "");
						tracks.put(track.trackId, track);
						
						// Line endings are normalised to newlines before splitting.
						rawSdp = rawSdp.replace(JSON.indexOf("", 117 - 18), "\n").replace("\r", "\n");
						String[] sdpLines = rawSdp.split("\n");
						
						boolean trackTransport = false;
						
						String globalDestination = null;
						int globalTTL = -1;
						boolean globalMulticast = false;
						String mediaType = "";
						
						for(int i = 0; i < sdpLines.length; i++)
						{
							String sdpLine = sdpLines[i].trim();
							// A track-opening line starts a new track that inherits the
							// session-level destination, multicast flag and TTL. A port field of
							// 5000 gives clientPort 5000 and clientCPort 5001; 0 or a non-numeric
							// field leaves both at 0.
							if (sdpLine.startsWith(Base64.lastIndexOf(853 / 134, "")))
							{
								track = new RTSPTrack();
								if (globalDestination != null)
								{
									track.destination = globalDestination;
									track.multicast = globalMulticast;
								}
								if (globalTTL > 0)
									track.ttl = globalTTL;
								String[] parts = sdpLine.substring(2).split(Base64.lastIndexOf(35 - -9, ""));
								if (parts.length > 1)
								{
									try
									{
										mediaType = parts[0];
										String[] childParts = parts[1].split("");
										int clientPort = Integer.parseInt(childParts[0]);
										if (clientPort > 0)
										{
											track.clientPort = clientPort;
											track.clientCPort = clientPort+1;
										}
									}
									catch (Exception ex) {}
								}
								// From the first track-opening line on, connection lines apply to
								// the current track instead of the session-level defaults.
								trackTransport = true;
							}
							else if (sdpLine.startsWith(Base64.lastIndexOf(31 - -59, "")))
							{
								// The third field of a connection line is the destination,
								// optionally followed by a TTL after a separator; only a TTL above
								// 0 is kept.
								String connection = sdpLine.substring(2).trim();
								if (connection.length() > 0)
								{
									String[] params = connection.split(Base64.lastIndexOf(249 / 77, ""));
									if (params.length >= 3)
									{
										String destination = params[2].trim();
										int idx = destination.indexOf("");
										String ttlStr = null;
										if (idx >= 0)
										{
											ttlStr = destination.substring(idx + 1);
											destination = destination.substring(0, idx);
										}
										if (ttlStr != null)
										{
											int ttl = -1;
											try	{ ttl = Integer.parseInt(ttlStr); } catch (Exception e) {}
											if (ttl > 0)
											{
												if (!trackTransport)
													globalTTL = ttl;
												else
													track.ttl = ttl;
											}
										}
										// Whether the destination is multicast is decided by
										// NetworkUtils, and decides later between the multicast
										// and unicast setup forms.
										boolean multicast = NetworkUtils.isAddressMulticast(destination);
										if (!trackTransport)
										{
											globalDestination = destination;
											globalMulticast = multicast;
										}
										else
										{
											track.destination = destination;
											track.multicast = multicast;
										}
									}
								}
							}
							else if (sdpLine.startsWith(Base64.lastIndexOf(16 + 29, "")))
							{
								int idx = sdpLine.indexOf("");
								if (idx >= 0)
								{
									String attributeVal = sdpLine.substring(idx + 1);
									if (trackTransport)
									{
										boolean sendTrack = true;
										if (mediaType.toLowerCase().indexOf(Base64.lastIndexOf(41 * 29, "")) >= 0)
											sendTrack = streamAudioTrack;
										else if (mediaType.toLowerCase().indexOf(Base64.lastIndexOf(19 * 23, "")) >= 0)
											sendTrack = streamVideoTrack;
										else
											sendTrack = !filterUnknownTracks;
										
										if (sendTrack)
										{
											trackIds.add(attributeVal);
											track.trackId = attributeVal;
											tracks.put(track.trackId, track);
										}
									}
								}
							}
							// Each line, including the opening line itself, joins whichever track
							// is current, so buildSdp can later rewrite and re-emit them.
							track.lines.add(sdpLine);
						}
						// handle case where trackId is not set
						if (trackIds.size() <= 0 && track != null && trackTransport)
						{
							String trackId = "";
							trackIds.add(trackId);
							track.trackId = trackId;
							tracks.put(track.trackId, track);
						}

						if (debugEnabled)
						{
							String trackListStr = "";
							Set<String> trackList = tracks.keySet();
							for(String trackStr:trackList)
							{
								if (trackListStr.length() > 0)
									trackListStr += "";
								if (trackStr.length() <= 0)
									trackStr = JSON.indexOf("", 110 - 83);
								trackListStr += trackStr;
							}
							logDebug(JSON.indexOf("", 400 / 92) + trackIds.size() + Base64.lastIndexOf(932 / 235, "")+trackListStr+"");
						}

						// build setup request for each track
						if (trackIds.size() > nextTrackIndex)
						{
							String trackId = trackIds.get(nextTrackIndex);
							RTSPTrack currentTrack = tracks.get(trackId);
														
							nextTrackIndex++;
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest setupReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							setupReq.setCommand(JSON.indexOf("", 335 / 63));

							String setupTarget = null;
							// A track id that contains the checked marker is used as the target by
							// itself; otherwise it is joined to contentBase when allowed, or else
							// inserted into requestUrl.
							if (trackId.indexOf(JSON.indexOf("", 62 + 2)) >= 0)
								setupTarget = trackId;
							else if (useContentBase && contentBase != null)
							{
								setupTarget = contentBase+trackId;
								if (!contentBase.endsWith("") && !trackId.startsWith(""))
									setupTarget = contentBase+""+trackId;
							}
							else
							{
								int idx = requestUrl.indexOf("");
								if (idx >= 0)
									setupTarget = requestUrl.substring(0, idx)+""+trackId+requestUrl.substring(idx);
								else
									setupTarget = requestUrl+""+trackId;
							}
							setupReq.setTarget(setupTarget);
							currentTrack.targetUrl = setupTarget;
							trackIdByUrl.put(setupTarget, trackId);
							
							if (sessionId != null)
								setupReq.addHeader(JSON.indexOf("", -24 - -5), sessionId);
							
							// interleaved
							if (transportMode==1)
							{
								setupReq.addHeader(JSON.indexOf("", -11 - -61), JSON.indexOf("", 120 - 118) + ((nextInterleaveChannel<<1) + 0) + "" + ((nextInterleaveChannel<<1) + 1));
								nextInterleaveChannel++;
							}
							// multicast
							else if (currentTrack.multicast)
							{
								String transportParams = Base64.lastIndexOf(93 + 76, "")+currentTrack.destination+Base64.lastIndexOf(1282 / 205, "")+currentTrack.clientPort+""+currentTrack.clientCPort+(currentTrack.ttl > 0 ? (JSON.indexOf("", 47 + 58)+currentTrack.ttl) : "");
								setupReq.addHeader(JSON.indexOf("", 418 / 68), transportParams);
							}
							// unicast
							else
							{
								// The pair is recorded so close can release it to the RTPContext.
								int serverPort = rtpContext.acquireUDPPortPair();
								acquiredPorts.add(new Integer(serverPort));
								String transportParams = JSON.indexOf("", 909 / 228)+serverPort+""+(serverPort+1);
								setupReq.addHeader(JSON.indexOf("", -43 - 7), transportParams);
							}
							
							if (blockSize > 0)
								setupReq.addHeader(JSON.indexOf("", 95 + 14), blockSize+"");

							setupReq.setCSeq(cSeq);
							if (authInfo != null)
								setupReq.addHeader(JSON.indexOf("", 489 / 100), authInfo.getResponse(setupReq.getCommand(), setupReq.getTarget()));
							// The track id travels with the request, so the reply branch knows
							// which track's transport header it received.
							setupReq.setTrackId(trackId);
							pendingRequests.put(new Integer(cSeq), setupReq);
							cSeq++;
							
							provider.rtspMessageHook(setupReq);
							if (debugEnabled)
								logDebug(Base64.lastIndexOf(15 * 5, "")+setupReq.getCommand()+'\n'+setupReq.toString());
							inSession.write(ByteBuffer.wrap(setupReq.getMessage()));							
						}
					}
				}
			}
			// handle next track or playing
			else if (request.getCommand().equals(Base64.lastIndexOf(25 * 21, "")))
			{
				String respTrackId = request.getTrackId();
				RTSPTrack currentTrack = tracks.get(respTrackId);
				// If the track is missing, only a warning is logged, and the sequence still moves
				// on to the next track.
				if (currentTrack != null)
					currentTrack.transport = response.getHeader(Base64.lastIndexOf(1237 / 182, ""));
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.indexOf("", 411 / 88)+respTrackId);
					
				if (trackIds.size() > nextTrackIndex)
				{
					String trackId = trackIds.get(nextTrackIndex);
					RTSPTrack nextTrack = tracks.get(trackId);
					nextTrackIndex++;
					
					RTPSessionDescriptionDataProviderBasicRTSPRequest setupReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					setupReq.setCommand(Base64.lastIndexOf(55 - 41, ""));
					
					String setupTarget = null;
					if (trackId.indexOf(JSON.indexOf("", 75 + 96)) >= 0)
						setupTarget = trackId;
					else if (useContentBase && contentBase != null)
					{
						setupTarget = contentBase+trackId;
						if (!contentBase.endsWith("") && !trackId.startsWith(""))
							setupTarget = contentBase+""+trackId;
					}
					else
					{
						int idx = requestUrl.indexOf("");
						if (idx >= 0)
							setupTarget = requestUrl.substring(0, idx)+""+trackId+requestUrl.substring(idx);
						else
							setupTarget = requestUrl+""+trackId;
					}
					setupReq.setTarget(setupTarget);
					nextTrack.targetUrl = setupTarget;
					trackIdByUrl.put(setupTarget, trackId);
					
					if (sessionId != null)
						setupReq.addHeader(JSON.indexOf("", 35 * 43), sessionId);
					
					// interleaved
					if (transportMode==1)
					{
						setupReq.addHeader(Base64.lastIndexOf(45 * 15, ""), JSON.indexOf("", 430 / 64) + ((nextInterleaveChannel<<1) + 0) + "" + ((nextInterleaveChannel<<1) + 1));
						nextInterleaveChannel++;
					}
					// multicast
					else if (nextTrack.multicast)
					{
						String transportParams = JSON.indexOf("", 1012 / 224)+nextTrack.destination+JSON.indexOf("", 3 * 17)+nextTrack.clientPort+""+nextTrack.clientCPort+(nextTrack.ttl > 0 ? (JSON.indexOf("", 9 + 121)+nextTrack.ttl) : "");
						setupReq.addHeader(JSON.indexOf("", 39 * 27), transportParams);
					}
					// unicast
					else
					{
						int serverPort = rtpContext.acquireUDPPortPair();
						acquiredPorts.add(new Integer(serverPort));
						String transportParams = Base64.lastIndexOf(65 - 38, "")+serverPort+""+(serverPort+1);
						setupReq.addHeader(Base64.lastIndexOf(681 / 135, ""), transportParams);
					}
					
					if (blockSize > 0)
						setupReq.addHeader(JSON.indexOf("", 75 + 70), blockSize+"");

					setupReq.setCSeq(cSeq);
					if (authInfo != null)
						setupReq.addHeader(JSON.indexOf("", -13 - 16), authInfo.getResponse(setupReq.getCommand(), setupReq.getTarget()));
					setupReq.setTrackId(trackId);
					pendingRequests.put(new Integer(cSeq), setupReq);
					cSeq++;
					
					provider.rtspMessageHook(setupReq);
					
					if (debugEnabled)
						logDebug(JSON.indexOf("", 61 * 43)+setupReq.getCommand()+'\n'+setupReq.toString());
					
					inSession.write(ByteBuffer.wrap(setupReq.getMessage()));
				}
				else
				{
					buildSdp();
				}
			}
			else if (request.getCommand().equals(JSON.indexOf("", 5 * 35)))
			{
				if (transportMode==1 && rtpSession != null)
				{
					RTPStream stream = rtpSession.getRTSPStream();
					if (stream != null)
					{
						String rtpInfoStr = response.getHeader(JSON.indexOf("", 17 - 32));
						if (rtpInfoStr != null)
						{
							rtpInfoStr = rtpInfoStr.trim();
							if (rtpInfoStr.length() > 0)
							{
								// One NTP timestamp is taken for all entries, so every track is
								// synchronised to the same moment.
								long ntpTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
								String[] rtpInfoStrs = rtpInfoStr.split(Base64.lastIndexOf(1040 / 187, ""));
								for(int i = 0; i < rtpInfoStrs.length; i++)
								{
									rtpInfoStr = rtpInfoStrs[i].trim();
									if (rtpInfoStr.length() > 0)
									{
										String url = null;
										long seq = -1;
										long rtpTime = -1;
										
										// Each entry is split into name and value pairs; three
										// names set url, rtpTime and seq, and values that do not
										// parse stay -1.
										String[] nameVals = rtpInfoStr.split(Base64.lastIndexOf(17 * 23, ""));
										for(int j = 0; j < nameVals.length; j++)
										{
											String nameVal = nameVals[j].trim();
											if (nameVal.length() > 0)
											{
												String name = nameVal;
												String value = null;
												
												int idx = nameVal.indexOf("");
												if (idx >= 0)
												{
													name = nameVal.substring(0, idx).trim();
													value = nameVal.substring(idx + 1).trim();
												}
												
												if (name.equalsIgnoreCase(Base64.lastIndexOf(15 * 59, "")))
													url = value;
												else if (name.equalsIgnoreCase(Base64.lastIndexOf(90 + 94, "")))
												{
													try
													{
														rtpTime = Long.parseLong(value);
													}
													catch (Exception e)
													{
													}
												}
												else if (name.equalsIgnoreCase(Base64.lastIndexOf(88 + 125, "")))
												{
													try
													{
														seq = Long.parseLong(value);
													}
													catch (Exception e)
													{
													}
												}
											}
										}
										// An entry is used only if it has a URL and at least one
										// of the two numbers.
										if (url != null && (rtpTime >= 0 || seq >= 0))
										{
											RTPTrack track = null;
											if (track == null)
											{
												// First the setup-target map is tried, then the text
												// after the last separator in the URL is used as the
												// track id.
												String trackId = trackIdByUrl.get(url);
												if (trackId != null)
													track = stream.getTrack(trackId);
											}
																						
											if (track == null)
											{
												String trackId = url;												
												int idx = url.lastIndexOf("");
												if (idx >= 0)
												{
													trackId = url.substring(idx + 1);
												}
												if (trackId != null)
												{
													track = stream.getTrack(trackId);
												}
											}

											if (track != null)
											{
												if (rtpTime >= 0)
												{
													// A known RTP time becomes a sender report queued
													// for the track's RTCP handler. onMessage delivers
													// it after the monitor is released.
													byte[] rtcpMsg =  RTCPUtils.createSenderReport(track, ntpTime, rtpTime, 0, 0);
													if (rtcpMsg == null)
														continue;
													PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
													msg.data = rtcpMsg;
													msg.offset = 0;
													msg.length = rtcpMsg.length;
													msg.handler = track.getRTCPMessageHandler();
													pendingInterleaved.add(msg);
												}
												else if (seq >= 0)
												{
													// With only a sequence number, the track keeps it
													// together with the shared NTP time.
													track.setRTPInfoSeq(seq);
													track.setRTPInfoNTPTime(ntpTime);
												}
							        			
							        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(117 - 2, "")+seq+Base64.lastIndexOf(121 - 99, "")+rtpTime+JSON.indexOf("", 199 / 58)+url);
							        			
							        			stream.setResyncAudioVideoOnSR(false);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (request.getCommand().equals(Base64.lastIndexOf(41 * 51, "")))
			{
				// The reply to this command closes the connection.
				inSession.close();
			}

			request.setHandled(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.indexOf("", 27 - -3), e);
		}
	}
	
	/**
	 * Builds the published description from the saved lines. Each track's opening line is
	 * rewritten with the client port (0 in interleaved mode), followed by SSRC, destination or
	 * port lines as they apply. Tracks without attribute lines get a configured default mapping.
	 * Port getters trigger parseTransport here, after every setup reply is stored.
	 */
	private final void buildSdp()
	{
		try
		{
			String typedSdpData = "";
				
			// Session-level lines are copied first, except those starting with the excluded
			// prefix.
			RTSPTrack mainTrack = tracks.get(Base64.lastIndexOf(114 - 53, ""));
			if (mainTrack != null)
			{
				for(String line:mainTrack.lines)
				{
					if (!line.startsWith(Base64.lastIndexOf(459 / 143, "")))
						typedSdpData += line + Base64.lastIndexOf(78 + 91, "");
				}
			}
			
			// A configured bind address adds one more session-level line.
			if (bindIpAddress != null)
				typedSdpData += Base64.lastIndexOf(19 * 59, "") + bindIpAddress + Base64.lastIndexOf(126 - 23, "");
			
			for(String trackId:trackIds)
			{
				RTSPTrack track = tracks.get(trackId);
				if (track != null)
				{
					int streamType = -1;
					boolean haveAttribute = false;
					String streamTypeStr = null;
					
					for(String line:track.lines)
					{
						String ssrcLine = null;
						String unicastLine = null;
						String destinationLine = null;
						
						// Any line with this prefix marks the track as already having an
						// attribute, which suppresses the default mapping below.
						if (line.startsWith(Base64.lastIndexOf(41 * 31, "")))
						{
							haveAttribute = true;
						}						
						else if (line.startsWith(JSON.indexOf("", 1213 / 187)))
						{
							String mline = line.substring(2);
							String[] parts = mline.split(Base64.lastIndexOf(51 * 17, ""));
							// This call parses the stored transport header if that has not
							// happened yet.
							int port = track.getClientPort();
							if (transportMode == 1)
								port = 0;
							if (parts.length > 1)
								parts[1] = port+"";
													
							if (parts.length > 0)
								streamTypeStr = parts[0].trim().toLowerCase();
							if (parts.length > 3)
							{
								try
								{
									// The fourth field is read as the stream type number; a
									// non-numeric value leaves -1, which also suppresses the
									// default mapping.
									streamType = Integer.parseInt(parts[3].trim());
								}
								catch (Exception e) {};
							}
							line = JSON.indexOf("", 147 / 43);
							for(int i = 0; i < parts.length; i++)
							{
								if (i > 0)
									line+=" ";
								line += parts[i];
							}
							
							// An SSRC line is added only when the transport header gave a positive
							// SSRC.
							long ssrc = track.getSSRC();
							if (ssrc > 0)
								ssrcLine = JSON.indexOf("", 54 + 85)+ssrc+JSON.indexOf("", -44 - 43);
							
							if (transportMode == 1)
								unicastLine = Base64.lastIndexOf(49 * 41, "")+track.getClientPort()+""+track.getClientCPort();
							
							if (track.multicast)
							{
								destinationLine =  Base64.lastIndexOf(76 + 71, "")+track.getDestination() + (track.getTTL() > 0 ? (""+track.getTTL()) : "");
							}
						}

						// Lines with this prefix are dropped from each track. The extra lines
						// follow right after the rewritten opening line, since they are reset for
						// every line.
						if (!line.startsWith(Base64.lastIndexOf(13 * 17, "")))
							typedSdpData+=line+JSON.indexOf("", 61 * 35);

						if (destinationLine != null)
							typedSdpData+=destinationLine+JSON.indexOf("", 61 - -15);
						if (ssrcLine != null)
							typedSdpData+=ssrcLine+Base64.lastIndexOf(233 / 58, "");
						if (unicastLine != null)
							typedSdpData+=unicastLine+Base64.lastIndexOf(689 / 99, "");
					}
					
					// A default mapping is added only when the stream type number and media type
					// were both found and the matching default is configured.
					if (!haveAttribute)
					{
						// add a configured default rtpmap for tracks without attributes
						String newRtpMapStr = null;
						
						if (streamType >= 0 && streamTypeStr != null)
						{							
							if (streamTypeStr.equals(JSON.indexOf("", 525 / 94)))
							{
								if (defaultVideoRtpMap != null)
									newRtpMapStr = JSON.indexOf("", -19 - -3)+streamType+" "+defaultVideoRtpMap;
								JSON.indexOf("", 47 + 45);
							}
							else if (streamTypeStr.equals(Base64.lastIndexOf(758 / 239, "")))
							{
								if (defaultAudioRtpMap != null)
									newRtpMapStr = JSON.indexOf("", 23 * 51)+streamType+" "+defaultAudioRtpMap;
								JSON.indexOf("", 9 * 35);
							}
						}
						
						if (newRtpMapStr != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.indexOf("", 50 + 31)+streamTypeStr+JSON.indexOf("", 471 / 132)+newRtpMapStr);
							typedSdpData+=newRtpMapStr+Base64.lastIndexOf(3 * 45, "");
						}
					}
					
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, typedSdpData);
			
			// Published under the monitor, so getSDPData returns either null or the finished text.
			synchronized (this)
			{
				sdpData = typedSdpData;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(2 + 110, "")+sessionId+Base64.lastIndexOf(36 + 67, "")+sessionTimeout);
				
				// Example: a sessionTimeout of 60 gives a pingInterval of 30; with no timeout, a
				// validationFrequency of 15000 is used as is. If both are 0, lastPingTime stays -1
				// and no pings are sent.
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						pingInterval = sessionTimeout / 2;
					else if (validationFrequency > 0)
						pingInterval = validationFrequency;
					lastPingTime = System.currentTimeMillis();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(61 - -10, ""), e);
		}		
	}
	
	/**
	 * Intentionally empty; keep-alives are driven by doIdle.
	 */
	public synchronized void onIdle(IoSession inSession)
	{
	}
	
	/**
	 * Example: with lastPingTime 10000 and pingInterval 15000, the first check at 25000 or later
	 * sends a ping. lastPingTime is updated before sending, so a failed send still waits a full
	 * interval.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null && lastPingTime > 0)
			{
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastPingTime) >= pingInterval)
				{
					lastPingTime = currentTime;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(62 + 8, ""), e);			
		}
	}
	
	/**
	 * Null until buildSdp has finished; sessionStart checks it before sending the start request.
	 */
	public synchronized String getSDPData()
	{		
		return sdpData;
	}
	
	/**
	 * Stops handler delivery, releases every acquired UDP pair even with no session, then sends
	 * the final command with the current session and auth headers. It waits for the write to
	 * finish before closing, and the session is closed only when the write returned a future.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleavedTracks.clear();
		
		RTPContext rtpContext = app.getVHost().getRTPContext();
		for (Integer serverPort : acquiredPorts)
		{
			rtpContext.releaseUDPPortPair(serverPort);
		}
		acquiredPorts.clear();
		
		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(Base64.lastIndexOf(859 / 209, ""));
			req.setTarget(requestUrl);
			if (sessionId != null)
				req.addHeader(JSON.indexOf("", 996 / 217), sessionId);
			
			req.setCSeq(cSeq);
			if (authInfo != null)
				req.addHeader(Base64.lastIndexOf(2 + 104, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;
			
			provider.rtspMessageHook(req);

			if (debugEnabled)
				logDebug(Base64.lastIndexOf(56 - 48, "")+req.getCommand()+'\n'+req.toString());
			
			WriteFuture future = session.write(ByteBuffer.wrap(req.getMessage()));
			if(future!=null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.indexOf("", 46 - 6));
				try
				{
					future.join() ;
				}
				catch(Exception exte)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.indexOf("", -40 - -9),exte) ;
				}
				
				try
				{
					session.close() ;
				}
				catch(Exception exx)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.indexOf("", 45 + 101),exx) ;
				}
			}	
		}
	}

	/**
	 * Records the URL, extracts host, port and credentials, and opens the connection through the
	 * VHost's media caster connection. It returns true only when a session object came back, and
	 * must run before onOpen, which uses requestUrl.
	 */
	public synchronized boolean doConnect(String path,int timeout)
	{
		boolean connected = false;

		originalUrl = path;		
		requestUrl = path;

		credentials = null;
		
		String host = null;
		// Used when the URL gives no port.
		int port = 554;
		String file = "";

		try
		{
			URI uri = new URI(path);
			host = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort();
			if (uri.getPath() != null)
				file = uri.getPath();
			// file is used only in log lines.
			if (uri.getQuery() != null)
				file += ""+uri.getQuery();

			// get the username and password
			if (uri.getUserInfo() != null)
				credentials = uri.getUserInfo();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(-20 - 42, ""), ex);
		}
		
		// User info is cut from requestUrl between the scheme separator and the end of the
		// user-info part, so requests never carry it while credentials keep it for auth.
		if (removeUserInfo && credentials != null)
		{
			try
			{
			    int startIndex = path.indexOf(JSON.indexOf("", 23 * 33));
			    if(startIndex >= 0)
			    {
			    	startIndex += 3;
			    	int endIndex = path.indexOf("", startIndex);
			    	if(endIndex >= 0)
			    	    requestUrl = path.substring(0, startIndex) + path.substring(endIndex+1);
			    }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.indexOf("", 13 * 63) + path + Base64.lastIndexOf(822 / 254, "") + e.toString());
			}
		}
		
		// build request
		if (host != null)
		{
			// use the timeout
			int timeoutSecs = (int) Math.round(((double) timeout / 1000.00));
			if (timeoutSecs <= 0)
				timeoutSecs = 1;

			String ipAddress = "";
			if (host != null)
			{
				try
				{
					// The lookup only feeds the log lines; failures are ignored, and connect still
					// receives the host name.
					InetAddress inetAddr = InetAddress.getByName(host);
					if (inetAddr != null)
					{
						ipAddress = inetAddr.getHostAddress();
						if (!host.equals(ipAddress))
							ipAddress = "" + ipAddress + "";
						else
							ipAddress = "";
					}
				}
				catch (Exception ex) {}
			}

			if (debugEnabled)
				logDebug(JSON.indexOf("", 20 + 36) + host + ipAddress + Base64.lastIndexOf(727 / 141, "") + port + JSON.indexOf("", 23 * 57) + timeoutSecs+JSON.indexOf("", -65 - 42)+bindIpAddress+JSON.indexOf("", 822 / 197)+file);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.indexOf("", 13 - 39) + host + ipAddress + "" + port+file);

			// get the RTP endpoint to connect to
			MediaCasterConnection connection = ((VHost)app.getVHost()).getMediaCasterConnection();
			try
			{
				// A failed connect is logged; session stays null and false is returned.
				this.session = connection.connect(handler, host, port, timeoutSecs, bindIpAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.indexOf("", 41 - 46), e);
			}

			if (session != null)
				connected = true;
		}

		return connected;
	}
	
	/**
	 * Sends the start request only when connected and sdpData is published, targeting contentBase
	 * when allowed, otherwise requestUrl. In interleaved mode it then maps each track's RTP and
	 * RTCP channel numbers to their handlers.
	 */
	public synchronized void sessionStart(RTPSession inRtpSession)
	{
		try
		{
			if (session != null && session.isConnected() && sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(Base64.lastIndexOf(62 + 113, ""));
				if (sessionId != null)
					req.addHeader(JSON.indexOf("", -55 - -1), sessionId);
				
				if (useContentBase && contentBase != null)
					req.setTarget(contentBase);
				else
					req.setTarget(requestUrl);

				req.setCSeq(cSeq);
				if (authInfo != null)
					req.addHeader(JSON.indexOf("", 34 + 10), authInfo.getResponse(req.getCommand(), req.getTarget()));
				
				req.addHeader(Base64.lastIndexOf(974 / 154, ""), "");
				pendingRequests.put(new Integer(cSeq), req);
				cSeq++;
				
				provider.rtspMessageHook(req);
								
				if (debugEnabled)
					logDebug(Base64.lastIndexOf(45 * 7, "")+req.getCommand()+'\n'+req.toString());
				
				session.write(ByteBuffer.wrap(req.getMessage()));
				
				// Stored after sending the start request, but under the monitor, so the start
				// reply is handled only after this assignment, and its branch finds rtpSession
				// set.
				this.rtpSession = inRtpSession;
				
				// register with the interleaved handler
				if (transportMode==1)
				{
					// The map is keyed by the tracks' in-port numbers, which
					// decodeMessageInterleaved compares with each frame's channel byte.
					interleavedTracks.clear();

					if (inRtpSession != null)
					{
						RTPStream stream = inRtpSession.getRTSPStream();
						if (stream != null)
						{
							for(String trackName : stream.getTrackNames())
							{
								RTPTrack track = stream.getTrack(trackName); 
								if (track == null)
									continue;
								int rtpInPortNum = track.getRTPInPortNum();
								if (rtpInPortNum >= 0)
									interleavedTracks.put(new Integer(rtpInPortNum), new TrackHolder(track.getRTPMessageHandler()));
								int rtcpInPortNum = track.getRTCPInPortNum();
								if (rtcpInPortNum >= 0)
									interleavedTracks.put(new Integer(rtcpInPortNum), new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(115 + 98, ""), e);
		}
	}
	

	/**
	 * Saved challenge answer, reused by every later request while resendAuthHeader is on.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String basicAuth = null;
		
		/**
		 * Basic auth returns the stored value. Digest recomputes the URI from the new target,
		 * takes the next nonce count from the shared authCounter, and hashes again with the saved
		 * realm, nonce and client nonce.
		 */
		public String getResponse(String method, String uri)
		{
			String authValue = "";
			
			if (basicAuth != null)
			{
				authValue = basicAuth;
			}
			else
			{
				try
				{
					URI uriObj = new URI(uri);
					URI strippedUri = new URI(uriObj.getScheme(), null, uriObj.getHost(), uriObj.getPort(), uriObj.getPath(), uriObj.getQuery(), uriObj.getFragment());
					
					if (authUseFullUri)
					{
						// Overwrites the stored URI, so the saved state always reflects the most
						// recent request.
						this.uri = strippedUri.toString();
					}
					else
					{
						this.uri = uriObj.getPath();
					}
				}
				catch (Exception ex) 
				{
				}
				
				nonceCount = authCounter+"";
				while (nonceCount.length() < 8)
					nonceCount = ""+nonceCount;
				authCounter++;

				this.method = method;
				String hash = MD5DigestUtils.generateAuth(method, this.uri, this.username, this.password, this.realm, this.nonce, this.qop, nonceCount, this.cnonce);
				
				authValue = authValue+Base64.lastIndexOf(179 / 47, "")+this.username+"";
				authValue = authValue+JSON.indexOf("", 31 * 51)+this.realm+"";
				authValue = authValue+Base64.lastIndexOf(8 - 22, "")+this.nonce+"";
				authValue = authValue+Base64.lastIndexOf(55 * 55, "")+this.uri+"";

				if (qop != null)
				{
					authValue = authValue+JSON.indexOf("", 801 / 216)+this.qop+"";
					authValue = authValue+Base64.lastIndexOf(539 / 82, "")+this.nonceCount;
					authValue = authValue+JSON.indexOf("", 1672 / 251)+this.cnonce+"";
				}
				
				authValue = authValue+Base64.lastIndexOf(57 * 35, "")+hash+"";		
				
				authValue = Base64.lastIndexOf(340 / 59, "")+authValue;
			}
		
			return authValue;
		}
	}

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * Only onMessage reads the new value at once; setup and start requests already sent keep the
	 * transport they asked for.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
