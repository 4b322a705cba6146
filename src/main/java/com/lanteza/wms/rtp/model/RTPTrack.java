package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public final static String STREAMINFO_SAMPLETYPE = "";
	public final static String STREAMINFO_TIMESCALE = "";
	public final static String STREAMINFO_CHANNELCOUNT = "";
	public final static String STREAMINFO_PARAMETERSETS = "";
	public final static String STREAMINFO_CLIPRECT = "";
	public final static String STREAMINFO_CONFIG = "";
	public final static String STREAMINFO_CONFIGURATION = "";
	public final static String STREAMINFO_PROFILELEVELID = "";
	public final static String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public final static String STREAMINFO_AUXILIARYDATASIZELENGTH = "";
	public final static String STREAMINFO_CONSTANTSIZE = "";
	public final static String STREAMINFO_CONSTANTDURATION = "";
	public final static String STREAMINFO_MAXDISPLACEMENT = "";
	public final static String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "";
	public final static String STREAMINFO_SIZELENGTH = "";
	public final static String STREAMINFO_INDEXLENGTH = "";
	public final static String STREAMINFO_INDEXDELTALENGTH = "";
	public final static String STREAMINFO_CTSDELTALENGTH = "";
	public final static String STREAMINFO_DTSDELTALENGTH = "";
	public final static String STREAMINFO_RANDOMACCESSINDICATION = "";
	public final static String STREAMINFO_STREAMSTATEINDICATION = "";
	
	/**
	 * Starting value of samplesPerFrame; a track keeps it until setSamplesPerFrame is called.
	 */
	public final static int SAMPLES_PERFRAME = 1024;
	public final static int RTPMAPTYPE_MP3 = 14;
	// values 96-127 are dynamic
	public final static int RTPMAPTYPE_H264 = 96;
	public final static int RTPMAPTYPE_AAC = 97;
	
	/**
	 * Receives inbound RTP data for this track, from an RTPPort after bind or from the session
	 * after attachToWMSSession. It reads dePacketizer from the enclosing RTPTrack, while the
	 * stream lock and counters come from the track passed in; both are the same object here
	 * because the track creates its handlers with itself.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{		
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track) {
			this.track = track;
		}
		
		@Override
		public void handleMessage(SocketAddress addr, byte[] data, int offset, int length)
		{
			RTPStream rstream = track.getRTPStream();
			Object streamLock = rstream.getStreamLock();
			
			// Touching the stream and depacketizing under the stream lock orders this with setup,
			// which assigns dePacketizer while holding the same lock.
			synchronized(streamLock)
			{
				rstream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(addr, track, data, offset, length);
			}
			
			// Counters are updated after the lock is released, and they count every packet,
			// including those that arrive while no depacketizer exists.
			rstream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			
			IMediaStream stream = rstream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);				
				// The cast requires the published stream to be a MediaStream.
				if (((MediaStream)stream).isSendDirectMessages())
				{
					// The lock is taken again just for the direct-message flush, so other threads
					// may run between depacketizing and flushing.
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
				
			}		
		}
	}

	/**
	 * Same flow as HandleRTPMessage, but the data goes to the depacketizer's RTCP entry point and
	 * is counted the same way.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		@Override
		public void handleMessage(SocketAddress addr, byte[] data, int offset, int length)
		{
			RTPStream rstream = track.getRTPStream();
			Object streamLock = rstream.getStreamLock();
			
			synchronized(streamLock)
			{
				rstream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(addr, track, data, offset, length);
			}

			rstream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			
			IMediaStream stream = rstream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}				
		}
	}
		
	
	/**
	 * The only constructor shown overwrites this starting value with its argument.
	 */
	private String trackId = Base64.lastIndexOf(45 * 17, "");
	private RTPStream stream = null;
	private Map<String, String> trackInfo = new HashMap<String, String>();
	/**
	 * Encodes the media kind tested by the predicates below: 0 is a stream track, 8 audio, 9
	 * video.
	 */
	private int trackType = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Created once per track and reused on every bind and every session attach, so re-binding does
	 * not change the handler identity.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	/**
	 * Created by setup only in publish mode, used by both handlers and cleared by shutdown; while
	 * it is null, handlers still count packets but decode nothing.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * Chooses between two paths: when true, bind opens no UDP ports and both send methods write
	 * framed data to the supplied OutputStream; setup sets it from the transport header or from
	 * auto-allocation.
	 */
	private boolean interleaved = false;
	private boolean interleaveAutoAllocated = false;
	/**
	 * The codec configuration, SPS and PPS are set together by setCodecConfig or
	 * extractCodecConfigFromTrackInfo; the dimension getters parse codecConfig lazily.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * setup overrides this for RTSP publishing, keeping it true only for non-interleaved multicast
	 * input.
	 */
	private boolean waitForFirstEnd = true;
	private String host = null;
	private String outHost = null;
	/**
	 * Assigned from the shared generator in the constructor; getTransportStr reports it in mode 1.
	 */
	private long ssrc = 0;
	
	private int maxPacketSize = 1438;
	/**
	 * Both map types stay -1 until set by a caller.
	 */
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;
	
	/**
	 * Each flag limits error logging to the first failed interleaved send; bind sets both back to
	 * true.
	 */
	private boolean logRtpSendErrors = true;
	private boolean logRtcpSendErrors = true;
	
	private RTPPort rtpPort = null;		// track may or may not have an assigned RTP destination... depends on if it uses interleaved protocol
	private RTPPort rtcpPort = null;		// track may or may not have an assigned RTCP destination... depends on if it uses interleaved protocol
	/**
	 * Destination side: UDP destination ports in unicast play, or the channel numbers written into
	 * the interleave header; -1 until setup parses them.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	/**
	 * Local receive ports drawn from RTPContext as a pair with RTCP one above RTP; -1 means none,
	 * and setup may set 0 so that addPorts allocates a new pair.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Default multicast TTL, replaced by the connection data, a TTL token in the transport, or a
	 * matched destination's TTL.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	/**
	 * Address counts come only from the third sub-field of the connection data in
	 * extractCodecConfigFromTrackInfo.
	 */
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	private boolean rtcpEnabled = true;
	private boolean rtpWrapped = true;
	/**
	 * True when setup matched the stream's preconfigured RTPDestination; bind then opens no ports
	 * and getTransportStr reports that destination.
	 */
	private boolean rtpDestinationSet = false;
	private String rtspSetupUrl = null;
	/**
	 * Built lazily and cached once; changing the out host or port numbers afterwards has no effect
	 * on an already built address.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer rtpPacketizer = null;
	/**
	 * Cleared on the first successful profile-level-id decode, so its checks and warnings run at
	 * most once per track.
	 */
	private boolean checkProfileLevelId = true;
	private long rtpInfoSeq = -1;
	private long rtpInfoNtpTime = -1;
	
	/**
	 * Draws a fresh SSRC for every track; stream stays null until setStream, and every method that
	 * locks on it would throw before then.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}
	
	public void setStream(RTPStream stream) {
		this.stream = stream;
	}

	/**
	 * A per-track out host overrides the stream's; with none set, the stream's value is used.
	 */
	public String getOutHost()
	{
		return outHost != null ? (outHost) : (getRTPStream().getOutHost());
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Falls back to the stream's host when no per-track host is set.
	 */
	public String getHost()
	{
		return host != null ? (host) : (stream.getHost());
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	
	public boolean isStreamTrack()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = trackType == 0;
		}
		
		return result;
	}

	public boolean isAudio()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = trackType == 8;
		}
		
		return result;
	}

	public boolean isVideo()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = trackType == 9;
		}
		
		return result;
	}
	
	public int getTrackType()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			result = trackType;
		}
		
		return result;
	}

	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}
	
	/**
	 * Returns a copy of the keys taken under the lock, so callers can iterate without holding the
	 * lock while other threads add entries.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			keys.addAll(trackInfo.keySet());
		}
		return keys;
	}
	
	public void addTrackInfo(String key, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}
	
	public String getTrackInfo(String key)
	{
		String result = null;

		synchronized(stream.getStreamLock())
		{
			result = trackInfo.get(key);
		}
		
		return result;
	}
	
	/**
	 * Returns -1 when no media stream is attached, and updateVideoDimensions passes that value on
	 * to the parser.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		IMediaStream stream_ = stream.getStream();
		if (stream_ != null)
			codecId = stream_.getPublishVideoCodecId();
		
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream stream_ = stream.getStream();
		if (stream_ != null)
			codecId = stream_.getPublishAudioCodecId();
		
		return codecId;
	}

	/**
	 * Fills all four dimensions from the current codec configuration using the published video
	 * codec id. It returns without change for non-video tracks, when there is no configuration, or
	 * when parsing gives null. The getters call it while already holding the stream lock; Java
	 * monitors are reentrant, so the nested locks here and in isVideo do not block.
	 */
	private final void updateVideoDimensions()
	{
		if (!isVideo() || codecConfig == null)
			return;
	
		ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
		if (videoInfo == null)
			return;
		
		synchronized(stream.getStreamLock())
		{		
			frameWidth = videoInfo.getFrameWidth();
			frameHeight = videoInfo.getFrameHeight();
			displayWidth = videoInfo.getDisplayWidth();
			displayHeight = videoInfo.getDisplayHeight();
		}
	}
	
	/**
	 * Parses lazily only while displayWidth is not positive, then falls back to frameWidth; a
	 * config giving frame width 1920 and display width 0 returns 1920.
	 */
	public int getDisplayWidth()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			if (displayWidth <= 0)
				updateVideoDimensions();
				
			result = displayWidth > 0 ? displayWidth : frameWidth;
		}
		
		return result;
	}
	
	/**
	 * Parses lazily only while frameWidth is not positive; after a parse that yields 0, each call
	 * tries again.
	 */
	public int getFrameWidth()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			if (frameWidth <= 0)
				updateVideoDimensions();
			
			result = frameWidth;
		}
		
		return result;
	}
	
	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}
	
	/**
	 * Same lazy parse and fallback as getDisplayWidth: a display height of 0 with frame height
	 * 1080 returns 1080.
	 */
	public int getDisplayHeight()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			if (displayHeight <= 0)
				updateVideoDimensions();
			
			result = displayHeight > 0 ? displayHeight : frameHeight;
		}
		
		return result;
	}

	public int getFrameHeight()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			if (frameHeight <= 0)
				updateVideoDimensions();
			
			result = frameHeight;
		}
		
		return result;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}
	
	public boolean isCodecConfig()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = codecConfig != null;
		}
		
		return result;
	}
	
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getSPS()
	{
		byte[] result = null;
		synchronized(stream.getStreamLock())
		{
			result = sps;
		}
		
		return result;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it reach the track.
	 */
	public List<byte[]> getPPS()
	{
		List<byte[]> result = null;
		synchronized(stream.getStreamLock())
		{
			result = pps;
		}
		
		return result;
	}

	public byte[] getCodecConfig()
	{
		byte[] result = null;
		synchronized(stream.getStreamLock())
		{
			result = codecConfig;
		}
		
		return result;
	}
	
	/**
	 * Clears SPS and PPS first, so a configuration that does not split as AVCC, or null, leaves
	 * both null. The split runs for every non-null configuration whatever the track type. The
	 * stored dimensions are not reset, so the dimension getters keep earlier positive values
	 * rather than reparsing.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			pps = null;
			sps = null;

			if (codecConfig != null)
			{
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
				if (configParts != null)
				{
					pps = configParts.ppss;
					sps = configParts.sps;
				}
			}
		}
	}
	
	/**
	 * Hex-decodes one track info entry; returns null when the entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] result = null;
		
		String configStr = getTrackInfo(Base64.lastIndexOf(41 + 113, ""));
		if (configStr != null)
			result = BufferUtils.decodeHexString(configStr);
		
		return result;
	}
	
	
	/**
	 * Decodes the profile-level-id entry from hex unless the stream ignores it, returning null
	 * when the entry is missing, ignored or undecodable. On the first successful decode the bytes
	 * are checked and problems are only logged; the decoded bytes are returned either way.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] result = null;
		String profileLevelId = getTrackInfo(JSON.indexOf("", 25 - 58));
		RTPStream rtpStream = getStream();
		boolean isIgnore = false;
		
		if (rtpStream != null)
			isIgnore = rtpStream.isRTPIgnoreProfileLevelId();

		if (!isIgnore && profileLevelId != null)
		{
			try
			{
				result = BufferUtils.decodeHexString(profileLevelId.replace("", "").replace("", ""));
			}
			catch (Exception e)
			{
				result = null;
			}
			
			if (result != null && checkProfileLevelId)
			{
				// Cleared before validating, so an invalid value is reported once and never
				// checked again for this track.
				checkProfileLevelId = false;
				
				if (result.length == 3)
				{
					// Masking turns the signed byte into 0..255, so hex 42001e gives profileIdc 66
					// and levelIdc 30, while a byte 0xE0 gives 224 instead of -32.
					int profileIdc = ((int) result[0]) & 0xff;
					int levelIdc = ((int) result[2]) & 0xff;
					
					boolean validProfile = H264Utils.isValidProfile(profileIdc);
					boolean validLevel = H264Utils.isValidLevel(levelIdc);
					
					if (!validProfile)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.indexOf("", 53 * 7)+profileIdc+Base64.lastIndexOf(32 + 94, "")+BufferUtils.encodeHexString(result));
					
					if (!validLevel)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.indexOf("", 537 / 92)+levelIdc+Base64.lastIndexOf(87 - 58, "")+BufferUtils.encodeHexString(result));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.indexOf("", 101 + 20)+BufferUtils.encodeHexString(result));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Rebuilds the codec configuration from track info, then reads host, TTL and address count
	 * from connection data. Video uses the parameter-sets entry; audio decodes a Base64 entry when
	 * the protocol entry matches, and a hex entry, when present, replaces that result. The
	 * configuration is replaced only when a new one was built, while video SPS/PPS are always
	 * overwritten, with null when none were found.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] sps = null;
		List<byte[]> pps = null;
		
		//
		// sps/pps
		//
		
		if (isVideo())
		{
			if (codecConfig == null)
			{
				String spropParameterSets = getTrackInfo(Base64.lastIndexOf(5 * 61, ""));
				
				// When the stream ignores parameter sets, nothing below runs, and the existing
				// configuration is kept while SPS/PPS become null.
				if (stream.isRTPIgnoreSPropParameterSets())
					spropParameterSets = null;
				
				if (spropParameterSets != null)
				{
					String nals[] = spropParameterSets.split(Base64.lastIndexOf(19 * 25, ""));
					// Counts PPS units added, so a positive count means the list exists and is not
					// empty.
					int ppsId = 0;

					for(int n = 0;n < nals.length;n++)
					{
						// Blank pieces are skipped, and a piece that does not decode (null) is
						// ignored without a warning.
						if (nals[n].trim().length() > 0)
						{
							byte[] nal = Base64.decode(nals[n].trim());
							if (nal != null)
							{							
								// The NAL type is the low five bits of the first byte: 0x67 & 0x1f
								// = 7 gives an SPS, 0x68 & 0x1f = 8 a PPS; a later SPS replaces an
								// earlier one, while every PPS is kept in order.
								int type = nal[0] & 0x1f;
								// 7 = SPS, 8 = PPS
								if (type == 7)
									sps = nal; 							
								else if (type == 8)
								{
									if (pps == null)
										pps = new ArrayList<byte[]>();
									
									pps.add(nal);
									ppsId++;
								}
							}
						}
					}
					
					// Both an SPS and at least one PPS are needed; a formatting exception is
					// logged and leaves codecConfig null, so the track keeps its earlier
					// configuration.
					if (sps != null && ppsId > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.indexOf("", -51 - 51),e);
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.indexOf("", -8 + 82));
						
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(115 - 85, ""));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(39 * 5, ""));
					}
				}
			}
		}
		else if (isAudio())
		{
			String audioProtocol = getTrackInfo(Base64.lastIndexOf(61 * 57, ""));
			if (audioProtocol != null && audioProtocol.equalsIgnoreCase(JSON.indexOf("", 245 / 79)))
			{
				String config = getTrackInfo(Base64.lastIndexOf(23 + 28, ""));

				if (config != null)
				{
					codecConfig = Base64.decode(config);
				}
			}
			
			// A hex entry, when present, takes precedence over the Base64 configuration decoded
			// above.
			String aacConfigStr = getTrackInfo(JSON.indexOf("", 21 + 94));
			if (aacConfigStr != null)
				codecConfig = BufferUtils.decodeHexString(aacConfigStr);
		}
		
		
		
		//
		// save values
		//
		
		if (codecConfig != null)
			this.codecConfig = codecConfig;
		
		// Unlike codecConfig, these are replaced even with null, so a failed extraction discards
		// earlier SPS/PPS.
		if (isVideo())
		{
			this.sps = sps;
			this.pps = pps;
		}
		
		//
		// get host address:
		//
		
		String cstr = getTrackInfo(Base64.lastIndexOf(12 + 51, ""));
		
		// A track without its own connection data uses the stream-level entry.
		if (cstr == null)
		{
			cstr = getStream().getStreamInfo(Base64.lastIndexOf(74 - 7, ""));
		}
		
		if (cstr != null)
		{
			// Needs at least three fields; the third holds the address, which may carry TTL and
			// address-count sub-fields after the host.
			String sdata[] = cstr.split(JSON.indexOf("", 17 * 63));
			if (sdata.length >= 3)
			{
				String addressStr = sdata[2];
				String ip = null;
				
				if (addressStr.indexOf("") >= 0)
				{
					String[] addressStrSplit = addressStr.split("");
					if (addressStrSplit.length > 0)
						host = addressStrSplit[0];
					
					
					// A TTL that fails to parse or is negative leaves both TTLs unchanged; a valid
					// one sets RTP and RTCP alike.
					if (addressStrSplit.length > 1)
					{
						int ttl = -1;

						try
						{
							ttl = Integer.parseInt(addressStrSplit[1]);
						}
						catch (Exception e)
						{
							ttl = -1;
						}
						
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					
					// The address count follows the same rule: only a parsed, non-negative value
					// replaces both counts.
					if (addressStrSplit.length > 2)
					{
						int acc = -1;

						try
						{
							acc = Integer.parseInt(addressStrSplit[2]);
						}
						catch (Exception e)
						{
							acc = -1;
						}
						
						if (acc >= 0)
						{
							rtpAddressCount = acc;
							rtcpAddressCount = acc;
						}
					}
				}
				else
				{
					host = addressStr;
				}
			}
		}		
	}
	
	/**
	 * These port accessors lock the track's own monitor rather than the stream lock, and setup
	 * writes the fields directly without either.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}
	
	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no virtual host; bind, addPorts and unbind use the result
	 * without checking it.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
		{
			return vhost.getRTPContext();
		}
		
		return null;
	}
	
	
	/**
	 * Opens the UDP ports for non-interleaved transport that has no preset destination. The
	 * packetizer gets the wrapping choice made in setup before anything else. Multicast is judged
	 * by the bind address when receiving and by the out host when sending, and only unicast
	 * allocates a fresh port pair here; multicast keeps the ports already set.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);
	
		if (!rtpDestinationSet && !interleaved)
		{
			String bindAddress = getBindAddress();

			String outHost = getOutHost();
			
			if (outHost == null)
				outHost = getRTPStream().getOutHost();
			
			boolean isMulticast = false;
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isMulticast = NetworkUtils.isAddressMulticast(outHost);
			
			
			// Allocates only when no port was chosen; setup's reset to 0 does not match here
			// because addPorts has already allocated by then.
			if (!isMulticast && rtpInPortNum < 0)
			{
				rtpInPortNum = -1;
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}
	
			// 1 = receive (publish), 2 = send (play)
			int rtspMode = getRTPStream().isModePublish() ? 1 : 2;
			
			// Ports are created once and reused, so a later change of bind address or port numbers
			// takes effect only after unbind or clearPorts drops them; handler, TTL and address
			// count are reapplied on every bind.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, outHost, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(rtspMode);
			}
	
			// No RTCP port is opened when setup disabled RTCP after a transport gave only one
			// port.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, outHost, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
	
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(rtspMode);
				}
			}
		}

		logRtpSendErrors = true;
		logRtcpSendErrors = true;

	}
	
	/**
	 * Shuts down both ports and returns positive inbound ports to the context, then marks them
	 * unset. An even RTP port with RTCP exactly one above is released once as a pair, e.g.
	 * 6970/6971; otherwise each number is released separately, so 6971/6972 produces two releases.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;

		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			
			// release as a pair when the ports are an even/odd consecutive pair
			if ((rtpInPortNum % 2) == 0 && (rtpInPortNum+1) == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}
	

	/**
	 * Unbinds the ports first, then shuts down and drops the depacketizer; handlers that run
	 * afterwards see null and skip decoding.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}

	/**
	 * A multicast host is bound directly so the group address is used; a unicast RTSP stream binds
	 * to the stream's RTSP address, and any other case uses the host.
	 */
	private final String getBindAddress()
	{
		String bindAddress = null;
		
		boolean isAddrMulticast = false;
		String hostAddress = getHost();
		if (hostAddress != null && hostAddress.length() > 0)
			isAddrMulticast = NetworkUtils.isAddressMulticast(hostAddress);
		
		if (!isAddrMulticast && stream.isRTSP())
			bindAddress = stream.getRTSPBindIpAddress();
		else
			bindAddress = getHost();
		
		return bindAddress;
	}
	
	/**
	 * Allocates only when neither port is positive, so a port preset by setRTPInPortNum or SDP is
	 * kept; RTCP always takes the next number.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = -1;
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}

	public void setRTPInPortNum(int portNum)
	{
		this.rtpInPortNum = portNum;
	}
	
	public void setRTCPInPortNum(int portNum)
	{
		this.rtcpInPortNum = portNum;
	}
	
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	
	/**
	 * Interleaved packets are routed by channel, so the handlers are registered under the out port
	 * numbers that setup parsed as channels.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	
	/**
	 * Record and play behave the same: they bind UDP ports only for non-interleaved transport and
	 * ignore the status.
	 */
	public void record(RTPRequestStatus status, boolean isInterleaved)
	{
		if (!isInterleaved)
			bind();
	}
	
	public void play(RTPRequestStatus status, boolean isInterleaved)
	{
		if (!isInterleaved)		// if this is a non-interleaved connection, we need to bind it
			bind();
	}
	
	public void pause(RTPRequestStatus status)
	{
	}
	
	public int getTimescale()
	{
		int result = 0;
		
		synchronized(stream.getStreamLock())
		{
			result = timescale;
		}
		
		return result;
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}
	
	public int getChannelCount()
	{
		int result = 0;
		
		synchronized(stream.getStreamLock())
		{
			result = channelCount;
		}
		
		return result;
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}
	
	public String getSampleType()
	{
		String result = null;
		
		synchronized(stream.getStreamLock())
		{
			result = sampleType;
		}
		
		return result;
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}
	
	
	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references without shutting them down or releasing their numbers, unlike
	 * unbind.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Applies one transport header to the track and prepares it for record or play. Tokens, split
	 * on a separator, are recognized by prefix: a multicast flag that is set or cleared, a
	 * destination ports token, a TTL token and an interleave token. Then, under the stream lock,
	 * publish mode creates and starts the depacketizer, while play mode matches a preset
	 * destination or chooses wrapping and auto-interleaving. Non-interleaved tracks without a
	 * destination finally get inbound ports. Exceptions after parsing are swallowed; earlier ones
	 * are logged.
	 */
	public void setup(RTPRequestStatus status, String transport)
	{
		try
		{
			String transportType = null;
			boolean foundMulticast = false;
			if (transport != null)
			{
				RTPStream rtpStream = getRTPStream();
				
				transport = rtpStream.transportFindBestMatch(transport);
				
				String[] tokens = transport.split(Base64.lastIndexOf(-33 - -24, ""));

				for(int t = 0;t < tokens.length;t++)
				{
					String token = tokens[t].trim();
					if (token.length() > 0)
					{
						// Only the token at index 0 can become the transport type; if it is blank,
						// transportType stays null and the play branch below is skipped.
						if (t == 0)
							transportType = token;
						
						if (token.startsWith(Base64.lastIndexOf(42 - 32, "")))
							foundMulticast = true;
						else if (token.startsWith(Base64.lastIndexOf(113 + 111, "")))
							foundMulticast = false;
						else if (token.startsWith(JSON.indexOf("", 36 + 76)))
						{
							String rtpDest = token;
							// The token is cut at one separator, then the value after either key
							// separator is split into port numbers.
							int ix = rtpDest.indexOf("");
							if (ix >= 0)
								rtpDest = rtpDest.substring(0, ix);
							
							ix = rtpDest.indexOf("");
							if (ix < 0)
								ix = rtpDest.indexOf("");
							
							if (ix >= 0)
							{
								rtpDest = rtpDest.substring(ix+1);
								String ports[] = rtpDest.split(Base64.lastIndexOf(77 + 52, ""));
								
								// With two ports, RTP and RTCP take them in order; if the second
								// fails to parse, the RTP port is already updated and the RTCP
								// port keeps its old value.
								if (ports.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (ports.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
							
						}
						else if (token.startsWith(Base64.lastIndexOf(5 * 21, "")))
						{
							int ix = token.indexOf("");
							if (ix >= 0)
							{
								token = token.substring(ix+1);
								
								int ttl = -1;
								
								try
								{
									ttl = Integer.parseInt(token);
								} catch (Exception ignore)
								{
								}
								
								// Only a positive TTL is applied; zero or an unparsable value
								// leaves both TTLs unchanged.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (token.startsWith(Base64.lastIndexOf(-19 - -6, "")))
						{
							// Interleaving is enabled as soon as the token is seen, even if its
							// channel numbers fail to parse.
							interleaved = true;
		
							int ix = token.indexOf("");
							if (ix < 0)
								ix = token.indexOf("");
							
							if (ix >= 0)
							{
								token = token.substring(ix+1);
								
								String ports[] = token.split(JSON.indexOf("", 35 * 63));
								if (ports.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (ports.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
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
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			
			try
			{
				// Holding the stream lock for all of this keeps the packet handlers from running
				// against a depacketizer that is still being created.
				synchronized(stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						// Looks up the depacketizer chosen by announce; a null name or an unknown
						// one yields no item.
						RTPDePacketizerItem item = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);						
						IApplicationInstance appInst = getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean isMulticast = false;
							String bindAddress = getBindAddress();

							if (bindAddress != null)
								isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
							
							// Only a non-interleaved track whose bind address is multicast waits
							// for the first end.
							this.setWaitForFirstEnd(!isInterleaved() && isMulticast);
						}

						if (item != null)
						{
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, item, appInst);
						}
						else
						{
							// Without a matching item the depacketizer is left as it was and a
							// warning names the sample type.
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(617 / 106, "")+getSampleType()+"");
						}
						
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if (transportType != null)
					{
						RTPStream rtpStream = getRTPStream();
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						
						if (rtpDestination != null)
						{
							// A preset destination applies only when its multicast flag matches
							// the transport; on a mismatch it is removed from the stream, so the
							// track falls through to the interleave and port handling.
							if (foundMulticast == rtpDestination.isMulticast())
							{
								rtpDestinationSet = true;
								
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
								rtpStream.setRTPDestination(null);
						}
						
						if (!rtpDestinationSet)
						{
							// For MPEG-TS output the transport type's prefix chooses whether
							// packets are RTP-wrapped.
							if (rtpStream.isMPEGTSOut())
							{
								if (transportType.startsWith(Base64.lastIndexOf(36 - -34, "")))
									rtpWrapped = false;
								else if (transportType.startsWith(JSON.indexOf("", 1040 / 185)))
									rtpWrapped = true;
							}	
							
							// Auto-interleaving takes the RTP channel from the stream and uses the
							// next one for RTCP, e.g. 4 and 5.
							if (transportType.endsWith(JSON.indexOf("", 117 / 38)) && !interleaved)
							{
								int rtpPort = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								interleaveAutoAllocated = true;
								rtpOutPortNum = rtpPort;
								rtcpOutPortNum = rtpPort + 1;
							}
						}
					}
					
					if (!rtpDestinationSet && !interleaved)
					{
						boolean isAddrMulticast = false;
						String hostAddress = getHost();
						if (hostAddress != null && hostAddress.length() > 0)
							isAddrMulticast = NetworkUtils.isAddressMulticast(hostAddress);
						
						// Unicast RTSP that does not insist on SDP ports resets both ports to 0 so
						// addPorts always allocates a fresh pair; otherwise existing ports are
						// kept.
						if (!isAddrMulticast && stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}						

						addPorts();
					}
				}
			}
			catch (Exception ignore)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", -25 - -19),e);
		}			
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer result = null;
		
		synchronized(stream.getStreamLock())
		{
			result = dePacketizer;
		}
		
		return result;
	}

	public String getRTPDePacketizerName()
	{
		String result = null;
		
		synchronized(stream.getStreamLock())
		{
			result = dePacketizerName;
		}
		
		return result;
	}

	public void setRTPDePacketizerName(String name)
	{
		dePacketizerName = name;
	}

	
	/**
	 * Picks a depacketizer name from the context when none is set; if none fits, the request
	 * status is set to 461 so the session can refuse the track.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
			{
				RTPContext rtpContext = getRTPStream().getRTPContext();
				dePacketizerName = rtpContext.getDePacketizerName(this);
			}
			
			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, JSON.indexOf("", 602 / 146));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.indexOf("", 120 - 27),e);
		}
	}
	
	
	/**
	 * Builds the transport reply: the stream's best-matching transport plus a destination part. A
	 * preset destination contributes its host, port, port plus one and TTL; auto-interleaving
	 * contributes the channels; plain UDP contributes the client address and the local ports.
	 * Explicit interleaving adds nothing beyond the matched transport.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream rtpStream = getRTPStream();
		String transportStr = rtpStream.transportFindBestMatch(transport);
		
		String transportSSRC = "";
		// Only in mode 1 is the track's SSRC added, rendered as uppercase hex after a prefix.
		if (rtpStream.getMode() == 1)
		{
			String ssrcString = Long.toHexString(this.getSSRC());
			while (ssrcString.length() < 8)
				ssrcString = "" + ssrcString;
			
			transportSSRC = ssrcString.toUpperCase();
			transportSSRC = Base64.lastIndexOf(-10 - 42, "") + transportSSRC;
		}
	
		
		if (rtpDestinationSet)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				// A stream-wide destination supplies one host and port for all tracks; otherwise
				// the video or audio entry is used, e.g. video port 5000 is reported with RTCP
				// 5001.
				String rtspDestinationHost = rtpDestination.isStream() ? rtpDestination.getHost() : (isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost());
				int rtspDestinationPort = rtpDestination.isStream() ? rtpDestination.getStreamPort() : (isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort());
				
				transportStr += JSON.indexOf("", 476 / 69) + rtspDestinationHost + Base64.lastIndexOf(-17 - -12, "") + rtspDestinationPort + "" + (rtspDestinationPort + 1) + JSON.indexOf("", -60 - -53) + rtpDestination.getTTL() + transportSSRC;
			}
		}
		else
		{
			if (interleaveAutoAllocated)
				transportStr += Base64.lastIndexOf(1258 / 195, "") + rtpOutPortNum + ((isRTCP()) ? ("" + rtcpOutPortNum) : "") + transportSSRC;
			else if (!interleaved)
			{
				// The RTSP connection address is used unless it is missing or equals a specific
				// value, in which case the track host is reported instead.
				String destinationIpAddress = getStream().getRTSPConnectionIpAddress();
				
				if (destinationIpAddress == null)
					destinationIpAddress = getHost();
				else if (destinationIpAddress.equals(JSON.indexOf("", -52 - -46)))
					destinationIpAddress = getHost();
				
				transportStr += Base64.lastIndexOf(603 / 90, "") + destinationIpAddress + JSON.indexOf("", 55 - -30) + getRTPInPortNum() + ((isRTCP()) ? ("" + getRTCPInPortNum()) : "") + transportSSRC;
			}
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.lastIndexOf(24 - -20, "") + transportStr);
		
		return transportStr;
	}
	
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = interleaved;
		}
		
		return result;
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	/**
	 * Delegates to the stream, which receives this track along with the timecode.
	 */
	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}

	public void setMMapType(int mapType)
	{
		mMapType = mapType;
	}

	/**
	 * A positive MPEG-TS bitrate from the stream overrides the stored value for the matching media
	 * kind: stored 128000 with stream audio bitrate 96000 returns 96000, while a stream value of 0
	 * returns 128000.
	 */
	public int getBitrate()
	{
		int result = bitrate;

		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			if (isAudio())
			{
				int audioBitrate = stream.getMPEGTSAudioBitrate();
				
				if (audioBitrate > 0)
					result = audioBitrate;
			}
			else if (isVideo())
			{
				int videoBitrate = stream.getMPEGTSVideoBitrate();
				
				if (videoBitrate > 0)
					result = videoBitrate;
			}
		}
		
		return result;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Stays null, and is retried on each call, while the out port is not positive; once built it
	 * is cached and never rebuilt.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String outHost = getOutHost();
			int rtpNum = getRTPOutPortNum();
			
			if (rtpNum > 0)
				rtpOutAddress = new InetSocketAddress(outHost, rtpNum);
		}
		
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outHost = getOutHost();
			int rtcpNum = getRTCPOutPortNum();
			
			if (rtcpNum > 0)
				rtcpOutAddress = new InetSocketAddress(outHost, rtcpNum);
		}
		
		return rtcpOutAddress;
	}
	

	/**
	 * Interleaved data is framed as a 4-byte header, the '$' marker, the channel masked to 7 bits
	 * and a 2-byte length, followed by the payload; a channel of 130 is written as 2. UDP data is
	 * sent only once an out address exists. The counters are raised by length even when the send
	 * failed or was skipped.
	 */
	public void sendRTPMessage(OutputStream outStream, byte[] data, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				byte[] header = new byte[4];
				
				// '$' interleave marker, channel, 2-byte length
				header[0] = 36;
				header[1] = (byte)(rtpOutPortNum & 0x7F);
				
				int intVal = length;
				BufferUtils.intToByteArray(intVal, header, 2, 2);			
	
				outStream.write(header, 0, header.length);
				outStream.write(data, offset, length);
			}
			catch (Exception e)
			{
				// Only the first failure after a bind is logged; later failures are dropped until
				// bind resets the flag.
				if (logRtpSendErrors)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.indexOf("", 41 - 63),e);
				}
				
				logRtpSendErrors = false;
			}
		}
		else
		{
			InetSocketAddress rtpOutAddress = getRTPOutAddress();
			if (rtpOutAddress != null)
			{
				RTPPort rtpPort = getRTPPort();
				rtpPort.sendResponse(data, offset, length, rtpOutAddress);
			}
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);		
		
	}
	
	/**
	 * Same framing and fallback as sendRTPMessage, using the RTCP channel and port. The return
	 * value counts bytes written only for a successful interleaved send, e.g. 100 payload bytes
	 * return 104; the UDP path and failures return 0.
	 */
	public int sendRCTPMessage(OutputStream outStream, byte[] data, int offset, int length)
	{
		int result = 0;
		
		if (interleaved)
		{
			try
			{
				byte[] header = new byte[4];
				
				// '$' interleave marker, channel, 2-byte length
				header[0] = 36;
				header[1] = (byte)(rtcpOutPortNum & 0x7F);
				
				int intVal = length;
				BufferUtils.intToByteArray(intVal, header, 2, 2);			
	
				outStream.write(header, 0, header.length);
				outStream.write(data, offset, length);
				
				result += header.length + length;
			}
			catch (Exception e)
			{
				if (logRtcpSendErrors)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.lastIndexOf(294 / 94, ""), e);
				}
				
				logRtcpSendErrors = false;
			}
		}
		else
		{
			InetSocketAddress rtcpOutAddress = getRTCPOutAddress();
			if (rtcpOutAddress != null)
			{
				RTPPort rtcpPort = getRTCPPort();
				rtcpPort.sendResponse(data, offset, length, rtcpOutAddress);
			}
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);		

		return result;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	/**
	 * Enabled by default; setup turns it off when a transport lists just one port.
	 */
	public boolean isRTCP()
	{
		return rtcpEnabled;
	}

	public void setRTCP(boolean rtcpEnabled)
	{
		this.rtcpEnabled = rtcpEnabled;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Forwards the codec id to the attached media stream; does nothing when no RTP stream or media
	 * stream is present.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.setPublishVideoCodecId(videoCodecId);
			}
		}
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.setPublishAudioCodecId(audioCodecId);
			}
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		rtpTTL = ttl;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		rtcpTTL = ttl;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupUrl;
	}
	
	public void setRTSPSetupURL(String setupURL)
	{
		rtspSetupUrl = setupURL;
	}
	
	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}
	
	public void setRTPInfoSeq(long seq)
	{
		this.rtpInfoSeq = seq;
	}

	public long getRTPInfoNTPTime()
	{
		return rtpInfoNtpTime;
	}
	
	public void setRTPInfoNTPTime(long ntpTime)
	{
		this.rtpInfoNtpTime = ntpTime;
	}
}
