/*
 * Utilities for the RTP layer. decodeStreamInfo and decodeRangeHeader parse SDP and RTSP Range
 * text into RTPStream tracks and second offsets, and updateSDPDestination rewrites SDP ports and
 * hosts. The writeCodecConfig overloads all end in writePacket, which pushes one
 * header-plus-config packet into the track's media stream. startRTPPull builds a play session, its
 * stream and tracks aimed at an RTPDestination, then registers the session's idle handler with the
 * vhost's idle workers. stopRTPPull undoes those steps, so the two are used as a pair on the
 * returned RTPPushPublishSession.
 */
package com.lanteza.wms.util;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public class RTPUtils
{
	/**
	 * Same parse without a stream context.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamId, String sdp)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamId, sdp);
	}

	/**
	 * Parses an SDP (RFC 4566) into a stream with one track a media (m=) line: the port and payload type of the
	 * m= line (RTCP on the next port, or on the port of a=rtcp), the codec, clock rate and channels of a=rtpmap,
	 * the parameters of a=fmtp and the a=control name.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext streamContext, RTPContext rtpContext, String streamId, String sdp)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamId);
		if (streamContext != null)
			rtpStream.setRTPStreamContext(streamContext);

		RTPTrack track = null;
		int trackIndex = 0;
		// Splitting on an optional carriage return accepts both CRLF and LF line endings.
		for (String line : sdp.split("\r?\n"))
		{
			line = line.trim();
			// Blank lines and any line whose second character is not '=' are skipped.
			if (line.length() < 2 || line.charAt(1) != '=')
				continue;
			// Lines are dispatched by their type letter. m, c, a and session-level o lines are
			// parsed. Any other letter (v=, s=, t=, ...) is kept as stream info only before the
			// first m= line and is dropped after it.
			char type = line.charAt(0);
			String value = line.substring(2).trim();
			if (type == 'm')
			{
				// "video 5004 RTP/AVP 96" yields track "trackID=1" of type 9, RTP port 5004, RTCP
				// port 5005 and map type 96. Only the first payload type is read, and a "5004/2"
				// port keeps just 5004.
				String[] parts = value.split("\\s+");
				track = new RTPTrack("trackID=" + (++trackIndex));
				rtpStream.addTrack(track);
				track.setTrackType(parts[0].equalsIgnoreCase("audio") ? 8 : (parts[0].equalsIgnoreCase("video") ? 9 : 0));
				if (parts.length > 1)
					track.setRTPInPortNum(Integer.parseInt(parts[1].split("/")[0]));
				// The next-port default is set only for a positive port; a later a=rtcp line in
				// the same section replaces it.
				if (track.getRTPInPortNum() > 0)
					track.setRTCPInPortNum(track.getRTPInPortNum() + 1);
				if (parts.length > 3)
					track.setRTPMapType(Integer.parseInt(parts[3]));
			}
			else if (type == 'c')
			{
				String[] parts = value.split("\\s+");
				String host = parts[parts.length - 1].split("/")[0];
				if (track == null)
					rtpStream.setHost(host);
				else
					track.setHost(host);
			}
			else if (type == 'o' && track == null)
			{
				String[] parts = value.split("\\s+");
				if (parts.length > 5 && parts[1].matches("\\d{1,18}") && parts[2].matches("\\d{1,18}"))
				{
					rtpStream.setStreamSessionId(Long.parseLong(parts[1]));
					rtpStream.setStreamSessionVersion(Long.parseLong(parts[2]));
					rtpStream.setStreamSessionIp(parts[5]);
				}
			}
			else if (type == 'a')
			{
				// The name is the text before the first colon and the value the rest; a flag
				// attribute such as "recvonly" gets an empty value.
				int colon = value.indexOf(':');
				String name = colon < 0 ? value : value.substring(0, colon);
				String attr = colon < 0 ? "" : value.substring(colon + 1).trim();
				// Every attribute before the first m= line belongs to the stream.
				if (track == null)
				{
					rtpStream.addStreamAttribute(name, attr);
					continue;
				}
				if (name.equalsIgnoreCase("rtpmap"))
				{
					// "96 H264/90000" sets sample type H264 and timescale 90000, and "97
					// MPEG4-GENERIC/44100/2" also sets 2 channels. Without a space, indexOf gives
					// -1, so the whole value is read.
					String[] codec = attr.substring(attr.indexOf(' ') + 1).trim().split("/");
					track.setSampleType(codec[0]);
					// An MP2T payload resets the track type to 0, whatever the m= line said.
					if (codec[0].equalsIgnoreCase("MP2T"))
						track.setTrackType(0);
					if (codec.length > 1)
						track.setTimescale(Integer.parseInt(codec[1]));
					if (codec.length > 2)
						track.setChannelCount(Integer.parseInt(codec[2]));
					track.addTrackInfo(name, attr);
				}
				else if (name.equalsIgnoreCase("fmtp"))
				{
					// "96 packetization-mode=1;mode=AAC-hbr" adds keys "packetization-mode" and
					// "mode". Keys are lower-cased, and a part with no '=' or an empty name is
					// skipped.
					String params = attr.substring(attr.indexOf(' ') + 1);
					for (String param : params.split(";"))
					{
						int eq = param.indexOf('=');
						if (eq > 0)
							track.addTrackInfo(param.substring(0, eq).trim().toLowerCase(), param.substring(eq + 1).trim());
					}
				}
				else if (name.equalsIgnoreCase("rtcp"))
					track.setRTCPInPortNum(Integer.parseInt(attr.split("\\s+")[0]));
				else if (name.equalsIgnoreCase("control"))
				{
					// "trackID=3", or any path ending in it, becomes id "trackID=3". The track is
					// removed and added back so the stream files it under the new id, and the full
					// control value is mapped to that id.
					String trackName = attr;
					rtpStream.removeTrack(track.getTrackId());
					track.setTrackId(trackName.substring(trackName.lastIndexOf('/') + 1));
					rtpStream.addTrack(track);
					rtpStream.addTrackId(trackName, track.getTrackId());
				}
				else
					track.addTrackInfo(name, attr);
			}
			else if (track == null)
				rtpStream.addStreamInfo(String.valueOf(type), value);
		}
		// Runs once, after every track has all its attributes.
		rtpStream.extractCodecConfigFromTrackInfo();
		return rtpStream;
	}

	/**
	 * The RTSP Range header "npt=start-[end]" (each in seconds or hh:mm:ss[.fraction]): {start, end}, in seconds;
	 * end is -1 where it is open.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		// Defaults: start 0 and end -1, returned unchanged for "npt=now-".
		double[] range = new double[] { 0, -1 };
		String value = rangeHeader.trim();
		int eq = value.indexOf('=');
		// Text up to '=' is dropped, and anything after ';' is cut off; a value without '=' is
		// read as the range itself.
		if (eq >= 0)
			value = value.substring(eq + 1);
		int semi = value.indexOf(';');
		if (semi >= 0)
			value = value.substring(0, semi);
		int dash = value.indexOf('-');
		String start = (dash < 0 ? value : value.substring(0, dash)).trim();
		String end = dash < 0 ? "" : value.substring(dash + 1).trim();
		// "npt=10-30.5" gives {10, 30.5}, and "npt=0:01:05.5-" gives {65.5, -1}.
		if (start.length() > 0 && !start.equalsIgnoreCase("now"))
			range[0] = decodeNPT(start);
		if (end.length() > 0)
			range[1] = decodeNPT(end);
		return range;
	}

	/**
	 * Each colon-separated field shifts the total by 60: "1:02:03.5" gives (1*60+2)*60+3.5 =
	 * 3723.5. A non-numeric field throws NumberFormatException to the caller.
	 */
	private static double decodeNPT(String npt)
	{
		double seconds = 0;
		for (String part : npt.split(":"))
			seconds = seconds * 60 + Double.parseDouble(part);
		return seconds;
	}

	/**
	 * Wraps the SPS and the PPS list into a config info and lets H264Utils build the AVCC record
	 * with the profile-level id.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppss, byte[] profileLevelId)
	{
		RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
		configInfo.sps = sps;
		configInfo.ppss = ppss;
		return H264Utils.codecConfigInfoToAVCC(configInfo, profileLevelId);
	}

	/**
	 * Writes a codec config packet to the track's stream: for an audio track an AAC sequence header, for a video
	 * track an H.264 one.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] config)
	{
		// An audio track goes straight to writePacket with a two-byte header. Any other track goes
		// through the codec overload with codec 7.
		if (track.isAudio())
			writePacket(track, 8, timecode, new byte[] { (byte)0xaf, 0x00 }, config);
		else
			writeCodecConfig(track, 7, timecode, config);
	}

	/**
	 * Only the argument order differs from the overload below.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] config, int codec)
	{
		writeCodecConfig(track, codec, timecode, config);
	}

	public static void writeCodecConfig(RTPTrack track, int codec, long timecode, byte[] config)
	{
		// The first header byte ORs 0x10 with the codec (codec 7 gives 0x17), and the header is
		// five bytes, so the packet size is 5 plus the config length.
		writePacket(track, 9, timecode, new byte[] { (byte)(0x10 | codec), 0x00, 0x00, 0x00, 0x00 }, config);
	}

	/**
	 * Packet type 8 takes the audio path; any other type is written as video.
	 */
	private static void writePacket(RTPTrack track, int type, long timecode, byte[] header, byte[] config)
	{
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream == null ? null : rtpStream.getStream();
		// Nothing is written when the track has no RTP stream, the stream has no media stream, or
		// the config is null.
		if (stream == null || config == null)
			return;
		// Holding the stream lock keeps the timecode, size, start and both data parts together as
		// one packet.
		synchronized (rtpStream.getStreamLock())
		{
			if (type == 8)
			{
				stream.setAudioTC(timecode, true);
				// The size is set to header plus config, matching the two adds that follow.
				stream.setAudioSize(header.length + config.length);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(config, 0, config.length);
			}
			else
			{
				stream.setVideoTC(timecode, true);
				stream.setVideoSize(header.length + config.length);
				stream.startVideoPacket();
				stream.addVideoData(header, 0, header.length);
				stream.addVideoData(config, 0, config.length);
			}
		}
	}

	/**
	 * Checks that the vhost's RTP config file at the given URL can be read and parsed as XML; true when it can.
	 * No setting is taken from it.
	 */
	public static boolean loadConfigFile(RTPContext rtpContext, String configURL)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Both external entity features are turned off, so the parse reads no outside
			// entities.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.newDocumentBuilder().parse(configURL);
			return true;
		}
		catch (Exception e)
		{
			// A failure is only logged at debug level, and the method returns false.
			WMSLoggerFactory.getLogger(RTPUtils.class).debug("RTPUtils.loadConfigFile: cannot read " + configURL + ": " + e.toString());
		}
		return false;
	}

	/**
	 * Starts sending a stream of the application instance over RTP to the destination: a play session whose
	 * SDP describes the destination's hosts and ports.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{
		IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		// The session takes the next id from the context's session list, and stopRTPPull removes
		// it from that list.
		RTPSession rtpSession = new RTPSession(rtpContext.getSessions().getNextSessionId());
		rtpSession.setVHost(vhost);
		rtpSession.setAppInstance(appInstance);

		RTPStream rtpStream = new RTPStream(rtpContext, streamName);
		rtpStream.setRTPDestination(rtpDestination);
		// Play mode: the stream is sent out to the destination, not received.
		rtpStream.setMode(RTPStream.MODE_PLAY);
		rtpStream.setAppName(appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(appInstance.getName());
		rtpStream.setStreamName(streamName);
		rtpStream.setStreamNameLogging(streamName);
		rtpSession.addRTSPStream(rtpStream);
		rtpContext.getSessions().addSession(rtpSession);

		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.createStream(status, appInstance);
		// The SDP built here is returned in the RTPPushPublishSession.
		String sdpData = rtpStream.describe(rtpSession, status);
		// the destination serves the SDP; its host and ports go to the tracks below, and the stream's idle pass
		// plays no stream that keeps one (an RTSP play whose tracks join a push's destination)
		rtpStream.setRTPDestination(null);
		for (String trackName : rtpStream.getTrackNames())
		{
			RTPTrack rtpTrack = rtpStream.getTrack(trackName);
			if (rtpTrack == null)
				continue;
			// In stream mode every track uses the stream host and port. Otherwise video tracks use
			// the video host and port and every other track the audio ones, with RTCP one port up
			// (video port 5004 gives RTCP 5005).
			int port = rtpDestination.isStream() ? rtpDestination.getStreamPort() : (rtpTrack.isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort());
			rtpTrack.setOutHost(rtpDestination.isStream() ? rtpDestination.getHost() : (rtpTrack.isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost()));
			rtpTrack.setRTPOutPortNum(port);
			rtpTrack.setRTCPOutPortNum(port + 1);
			// Each track is set up and played before the stream itself plays.
			rtpTrack.setup(status, null);
			rtpTrack.play(status, false);
		}
		rtpStream.play(status);
		// The handler is registered with the vhost's idle workers so the session gets periodic
		// onIdle calls; stopRTPPull unregisters this same handler.
		rtpSession.setIdleHandler(new RTPIdleHandler(rtpSession));
		vhost.getIdleWorkers().registerIdleClient(rtpSession.getIdleHandler());
		return new RTPPushPublishSession(rtpSession, rtpStream, sdpData);
	}

	public static void stopRTPPull(RTPPushPublishSession pushPublishSession)
	{
		// Unregistered before shutdown, so later idle passes skip the session; it is then shut
		// down and dropped from the context's session list.
		pushPublishSession.getRTPSession().getVHost().getIdleWorkers().unregisterIdleClient(pushPublishSession.getRTPSession().getIdleHandler());
		pushPublishSession.getRTPSession().shutdown(new RTPRequestStatus());
		pushPublishSession.getRTPStream().getRTPContext().getSessions().removeSession(pushPublishSession.getRTPSession());
	}

	/**
	 * The SDP with its connection (c=) lines and the ports of its media (m=) lines pointed at the destination.
	 */
	public static String updateSDPDestination(RTPDestination rtpDestination, String sdpData)
	{
		// Each line is rewritten on its own, and media tracks the type of the latest m= line.
		StringBuffer ret = new StringBuffer();
		String media = null;
		for (String line : sdpData.split("\r?\n"))
		{
			if (line.startsWith("m="))
			{
				// "video 5004 RTP/AVP 96" splits into video, 5004 and "RTP/AVP 96". Only the port
				// is replaced, and only when the chosen destination port is positive.
				String[] parts = line.substring(2).split(" ", 3);
				media = parts[0];
				// In stream mode the stream port is used. Otherwise audio takes the audio port,
				// video the video port, and any other media the stream port.
				int port = rtpDestination.isStream() ? rtpDestination.getStreamPort() : media.equalsIgnoreCase("audio") ? rtpDestination.getAudioPort() : (media.equalsIgnoreCase("video") ? rtpDestination.getVideoPort() : rtpDestination.getStreamPort());
				if (port > 0 && parts.length == 3)
					line = "m=" + parts[0] + " " + port + " " + parts[2];
			}
			else if (line.startsWith("c="))
			{
				// Before any m= line the destination host is used. In an audio or video section
				// the matching host is used, falling back to the destination host when that is
				// null.
				String host = media == null ? rtpDestination.getHost() : (media.equalsIgnoreCase("audio") ? rtpDestination.getAudioHost() : (media.equalsIgnoreCase("video") ? rtpDestination.getVideoHost() : null));
				if (host == null)
					host = rtpDestination.getHost();
				String[] parts = line.substring(2).split(" ");
				if (host != null && parts.length == 3)
				{
					String ttl = parts[2].indexOf('/') >= 0 ? parts[2].substring(parts[2].indexOf('/')) : "";
					line = "c=" + parts[0] + " " + parts[1] + " " + host + ttl;
				}
			}
			// Every output line ends in CRLF, even when the input used bare LF.
			ret.append(line + "\r\n");
		}
		return ret.toString();
	}
}
