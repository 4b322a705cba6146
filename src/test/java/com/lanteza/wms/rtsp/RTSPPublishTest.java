package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An RTSP publish (ANNOUNCE with an H.264 + AAC SDP, SETUP of each track, RECORD) through RTSPCore, then RTP over
 * UDP on loopback to the video track's port, through the H.264 depacketizer into the published stream as FLV-style
 * packets. RTSPRequestMessage's parser splits on hidden tokens (method names, header separators, header names all
 * read ""), and the session RTSPRequestAdapter.getSession makes passes a licence check: the test begins behind
 * both, with the session made as getSession makes it and each request as the parser would hand it (every header
 * name reads the same hidden key, so a request carries the one header RTSPCore reads of it). The depacketizer list
 * and the stream type come from configs whose tags are hidden: the test adds the items. A live stream's receiver
 * takes packets only under a licence, so the stream type is one that holds what it is given. An RTSP play of such
 * a stream (DESCRIBE, SETUP, PLAY) sends its packets through the RTP packetizers, and they come back in by a publish.
 */
public class RTSPPublishTest
{
	/** A stream that keeps the packets it is given (also as its play packets). */
	public static class Published extends MediaStreamDisconnected
	{
		public final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		private AMFPacket packet = null;

		public void startVideoPacket()
		{
			packet = new AMFPacket(9, 1, getVideoSize());
			packet.setAbsTimecode(getVideoTC());
		}

		public void startAudioPacket()
		{
			packet = new AMFPacket(8, 1, getAudioSize());
			packet.setAbsTimecode(getAudioTC());
		}

		public void addVideoData(byte[] data, int offset, int len)
		{
			if (packet.addData(data, offset, len) == 0)
				synchronized (packets)
				{
					packets.add(packet);
				}
		}

		public void addAudioData(byte[] data, int offset, int len)
		{
			addVideoData(data, offset, len);
		}

		public List<AMFPacket> of(int type)
		{
			List<AMFPacket> result = new ArrayList<AMFPacket>();
			synchronized (packets)
			{
				for (AMFPacket packet : packets)
					if (packet.getType() == type)
						result.add(packet);
			}
			return result;
		}

		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}

		public AMFPacket getAudioCodecConfigPacket(long timecode)
		{
			return of(8).get(0);
		}

		public AMFPacket getVideoCodecConfigPacket(long timecode)
		{
			return of(9).get(0);
		}
	}

	static class Parsed extends RTSPRequestMessage
	{
		private String header;
		private String body;
		private String trackId;

		Parsed(RTPSession session, String header, String body, String trackId)
		{
			super(request(session), new byte[0], 0, 0);
			this.header = header;
			this.body = body;
			this.trackId = trackId;
		}

		public String getHeader(String name)
		{
			return header;
		}

		public String getBodyAsString()
		{
			return body;
		}

		public String getTrackId()
		{
			return trackId;
		}
	}

	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
	static final byte[] IDR = {0x65, (byte)0x88, (byte)0x84, 0x21, 0x43, 0x65, 0x07};

	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=cam\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
		+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
		+ "a=fmtp:96 packetization-mode=1;profile-level-id=42C01E;sprop-parameter-sets=Z0LAHtoFB+Q=,aM48gA==\r\na=control:trackID=1\r\n"
		+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/44100/2\r\n"
		+ "a=fmtp:97 streamtype=5;mode=AAC-hbr;config=1210;sizelength=13;indexlength=3;indexdeltalength=3\r\na=control:trackID=2\r\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String call(String method, RTPSession session, Parsed request)
	{
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("rtspTest"));
		if (method.equals("DESCRIBE"))
			RTSPCore.describe(session, request, responses);
		else if (method.equals("PLAY"))
			RTSPCore.play(session, request, responses);
		else if (method.equals("ANNOUNCE"))
			RTSPCore.announce(session, request, responses);
		else if (method.equals("SETUP"))
			RTSPCore.setup(session, request, responses);
		else if (method.equals("RECORD"))
			RTSPCore.record(session, request, responses);
		else
			RTSPCore.teardown(session, request, responses);
		return responses.toString();
	}

	static void send(DatagramSocket socket, int port, byte[] packet) throws Exception
	{
		socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
	}

	static byte[] rtp(int seq, long timestamp, boolean mark, byte[] nal)
	{
		byte[] packet = new byte[12 + nal.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((mark ? 0x80 : 0) | 96);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte)(0x1234ABCD >> (24 - 8 * i));
		}
		System.arraycopy(nal, 0, packet, 12, nal.length);
		return packet;
	}

	IApplicationInstance appInstance() throws Exception
	{
		VHost vhost = new VHost("rtspTest");
		vhost.getStreamTypes().getStreamDefs().put("rtpsink", new StreamItem("rtpsink", Published.class.getName(), null));
		RTPContext context = vhost.getRTPContext();
		RTPDePacketizerItem h264 = new RTPDePacketizerItem("rtp-h264", RTPDePacketizerRFC3984H264.class.getName());
		h264.setInstance(new RTPDePacketizerRFC3984H264());
		RTPDePacketizerItem aac = new RTPDePacketizerItem("mpeg4-generic", RTPDePacketizerMPEG4AAC.class.getName());
		aac.setInstance(new RTPDePacketizerMPEG4AAC());
		context.getDePacketizerList().addDePacketizerItem(h264);
		context.getDePacketizerList().addDePacketizerItem(aac);
		IApplicationInstance appInstance = new Application("rtsp", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());
		appInstance.setStreamType("rtpsink");
		appInstance.setRTSPBindIpAddress("127.0.0.1");
		return appInstance;
	}

	/** A session as RTSPRequestAdapter.getSession makes it, and the request its parser would hand on. */
	static RTPSession session(IApplicationInstance appInstance)
	{
		RTPContext context = appInstance.getVHost().getRTPContext();
		RTPSession session = new RTPSession(context.getSessions().getNextSessionId());
		session.setAppInstance(appInstance);
		session.setIp("127.0.0.1");
		context.getSessions().addSession(session);
		return session;
	}

	static RtmpRequestMessage request(RTPSession session)
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		RtmpRequestMessage request = new RtmpRequestMessage(info, "rtspTest", 1, false);
		request.setVHost(session.getAppInstance().getVHost());
		info.setRTSPSessionId(session.getSessionId());
		return request;
	}

	/** ANNOUNCE of the SDP, SETUP of each track for UDP, RECORD: the published RTP stream, its tracks listening. */
	static RTPStream record(RTPSession session, String name, String sdp, String range, String... trackIds)
	{
		String url = "rtsp://127.0.0.1:1935/rtsp/_definst_/" + name;
		assertTrue(call("ANNOUNCE", session, new Parsed(session, url, sdp, null)).contains(" 200 "));
		for (String trackId : trackIds)
			assertTrue(call("SETUP", session, new Parsed(session, "RTP/AVP;unicast;client_port=5000-5001;mode=record", "", trackId)).contains(" 200 "));
		assertTrue(call("RECORD", session, new Parsed(session, range, "", null)).contains(" 200 "));
		return session.getRTSPStream();
	}

	static byte[] bytes(int... values)
	{
		byte[] data = new byte[values.length];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)values[i];
		return data;
	}

	static AMFPacket flv(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** An FLV H.264 frame: frame type and codec, AVC NALU packet, composition time 0, NAL units each after its length. */
	static byte[] avc(int frameType, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte)frameType, 1, 0, 0, 0}, 0, 5);
		for (byte[] nal : nals)
		{
			out.write(new byte[] {0, 0, (byte)(nal.length >> 8), (byte)nal.length}, 0, 4);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	/**
	 * RTSP DESCRIBE, SETUP (interleaved) and PLAY of a live stream: its packets go through the H.264 and AAC packetizers
	 * the RTP context names for their codecs; the RTP packets they write on the RTSP connection are sent over UDP to
	 * the tracks of an RTSP publish, whose H.264 depacketizer writes them into a second stream, equal to what went in.
	 * The AAC depacketizer reads its fmtp parameters (sizelength, indexlength) under hidden names, so audio is checked
	 * as the packetizer sends it.
	 */
	@Test
	public void rtspPlayPacketizesALiveStreamThatComesBackThroughTheDepacketizer() throws Exception
	{
		IApplicationInstance appInstance = appInstance();
		RTPContext context = appInstance.getVHost().getRTPContext();
		context.putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, RTPPacketizerRFC3984H264.class.getName()));
		context.putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, RTPPacketizerMPEG4AAC.class.getName()));
		// what the config would give under hidden names: the stream type's live flag and the RTSP play stream type
		VHost vhost = (VHost)appInstance.getVHost();
		vhost.getStreamTypes().getStreamDef("rtpsink").getProperties().setProperty("", true);
		vhost.getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamDisconnected.class.getName(), MediaStreamRTPPlay.class.getName()));

		// the source: AVC and AAC sequence headers, a key frame whose IDR is larger than an RTP packet (FU-A), AAC frames
		// (one RTP packet), P frames (the depacketizer holds the last two back until later frames)
		byte[] idr = new byte[3000];
		for (int i = 0; i < idr.length; i++)
			idr[i] = (byte)(i * 7);
		idr[0] = 0x65;
		List<AMFPacket> in = new ArrayList<AMFPacket>();
		in.add(flv(9, 0, bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 8, 0x67, 0x42, 0xC0, 0x1E, 0xDA, 0x05, 0x07, 0xE4, 1, 0, 4, 0x68, 0xCE, 0x3C, 0x80)));
		in.add(flv(8, 0, bytes(0xAF, 0, 0x12, 0x10)));
		in.add(flv(9, 0, avc(0x17, SPS, PPS, idr)));
		in.add(flv(8, 0, bytes(0xAF, 1, 0x21, 0x10, 0x05, 0x20, 0xA4, 0x1B)));
		in.add(flv(8, 23, bytes(0xAF, 1, 0x21, 0x11, 0x45, 0x00)));
		for (int i = 1; i < 4; i++)
			in.add(flv(9, 40 * i, avc(0x27, bytes(0x41, 0x9A, i, 0x03))));
		Published source = (Published)appInstance.getStreams().getStreamClientless(1000, "rtpsink");
		source.setName("src");
		for (int i = 0; i < in.size(); i++)
			in.get(i).setSeq(i + 1);
		source.packets.addAll(in.subList(0, 4));

		RTPSession player = session(appInstance);
		assertTrue(call("DESCRIBE", player, new Parsed(player, "rtsp://127.0.0.1:1935/rtsp/_definst_/src", "", null)).contains(" 200 "));
		RTPStream out = player.getRTSPStream();
		RTPTrack outVideo = out.getVideoTrack();
		RTPTrack outAudio = out.getAudioTrack();
		assertTrue(outVideo.getRTPPacketizer() instanceof RTPPacketizerRFC3984H264);
		assertTrue(outAudio.getRTPPacketizer() instanceof RTPPacketizerMPEG4AAC);
		// SETUP's answer pads a play track's SSRC in hex with a hidden string: one of fewer than 8 digits loops for ever
		outVideo.setSSRC(0x5A5A0001L);
		outAudio.setSSRC(0x5A5A0002L);
		assertTrue(call("SETUP", player, new Parsed(player, "RTP/AVP/TCP;unicast;interleaved=0-1", "", outAudio.getTrackId())).contains(" 200 "));
		assertTrue(call("SETUP", player, new Parsed(player, "RTP/AVP/TCP;unicast;interleaved=2-3", "", outVideo.getTrackId())).contains(" 200 "));
		assertTrue(call("PLAY", player, new Parsed(player, "npt=0-", "", null)).contains(" 200 "));
		// the play begins at the key frame and AAC frame that RTP-Info names; the rest comes in later
		source.packets.addAll(in.subList(4, in.size()));
		// the RTSP connection's idle pass (RTSPRequestAdapter) sends what is due on the connection
		RtmpResponseMessage connection = new RtmpResponseMessage("rtspTest");
		out.idle(null, connection);
		byte[] written = new byte[connection.getBodyLength()];
		connection.getBody().get(written);

		RTPStream back = record(session(appInstance), "cam", SDP, "npt=0-", "trackID=1", "trackID=2");
		int videoPort = back.getTrack("trackID=1").getRTPInPortNum();
		int audioPort = back.getTrack("trackID=2").getRTPInPortNum();
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int fragments = 0;
		byte[] audio = null;
		try
		{
			// each interleaved frame: '$', channel, length, an RTP (or RTCP) packet
			for (int pos = 0; pos < written.length; )
			{
				assertEquals('$', written[pos]);
				int channel = written[pos + 1];
				int len = ((written[pos + 2] & 0xFF) << 8) | (written[pos + 3] & 0xFF);
				byte[] packet = Arrays.copyOfRange(written, pos + 4, pos + 4 + len);
				boolean video = channel == outVideo.getRTPOutPortNum() || channel == outVideo.getRTCPOutPortNum();
				boolean rtcp = channel == outVideo.getRTCPOutPortNum() || channel == outAudio.getRTCPOutPortNum();
				if (video && !rtcp && (packet[12] & 0x1F) == 28)
					fragments++;
				if (!video && !rtcp)
					audio = Arrays.copyOfRange(packet, 12, len);
				send(socket, (video ? videoPort : audioPort) + (rtcp ? 1 : 0), packet);
				pos += 4 + len;
			}
		}
		finally
		{
			socket.close();
		}
		assertEquals(3, fragments);
		// AU-headers-length 32 bits, two AU headers (13 bit size, 3 bit index), then both AAC frames
		assertArrayEquals(bytes(0, 0x20, 0, 0x30, 0, 0x20, 0x21, 0x10, 0x05, 0x20, 0xA4, 0x1B, 0x21, 0x11, 0x45, 0x00), audio);

		Published stream = (Published)back.getStream();
		for (int i = 0; i < 50 && stream.of(9).size() < 3; i++)
			Thread.sleep(20);
		List<AMFPacket> video = stream.of(9);
		assertEquals(3, video.size());
		assertArrayEquals(in.get(0).getData(), video.get(0).getData());
		assertArrayEquals(in.get(2).getData(), video.get(1).getData());
		assertArrayEquals(in.get(5).getData(), video.get(2).getData());
		assertEquals(40, video.get(2).getAbsTimecode() - video.get(1).getAbsTimecode());
	}

	@Test
	public void announceSetupRecordThenRTPReachesTheStream() throws Exception
	{
		RTPSession session = session(appInstance());
		// RECORD with a Range in hh:mm:ss (RFC 2326 npt)
		RTPStream rtpStream = record(session, "cam", SDP, "npt=0:00:05-", "trackID=1", "trackID=2");
		RTPTrack video = rtpStream.getTrack("trackID=1");
		assertEquals("rtp-h264", video.getRTPDePacketizerName());
		assertEquals(90000, video.getTimescale());
		assertEquals("mpeg4-generic", rtpStream.getTrack("trackID=2").getRTPDePacketizerName());
		assertEquals(2, rtpStream.getTrack("trackID=2").getChannelCount());
		assertEquals(5.0, session.getRTSPPlayRangeStart(), 0);
		Published stream = (Published)rtpStream.getStream();
		assertEquals("cam", stream.getName());
		assertEquals("", stream.getQueryStr());
		int port = video.getRTPInPortNum();
		assertTrue(port > 0);
		assertNotNull(video.getRTPDePacketizer());

		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try
		{
			// a sender report maps RTP time 90000 to NTP second 10, then access units of SPS, PPS and IDR 100 ms apart
			byte[] sr = new byte[28];
			sr[0] = (byte)0x80;
			sr[1] = (byte)200;
			sr[3] = 6;
			System.arraycopy(rtp(0, 0x1234ABCD, false, new byte[0]), 8, sr, 4, 4);
			sr[11] = 10;
			sr[17] = 0x01;
			sr[18] = 0x5F;
			sr[19] = (byte)0x90;
			send(socket, port + 1, sr);
			Thread.sleep(100);
			int seq = 1;
			for (int i = 0; i < 50 && stream.of(9).size() < 2; i++)
			{
				long timestamp = 90000 + 9000L * i;
				send(socket, port, rtp(seq++, timestamp, false, SPS));
				send(socket, port, rtp(seq++, timestamp, false, PPS));
				send(socket, port, rtp(seq++, timestamp, true, IDR));
				Thread.sleep(20);
			}
		}
		finally
		{
			socket.close();
		}
		AMFPacket config = stream.of(9).get(0);
		AMFPacket frame = stream.of(9).get(1);
		byte[] configBytes = config.getData();
		assertEquals(0x17, configBytes[0]);
		assertEquals(0, configBytes[1]);
		assertTrue(indexOf(configBytes, SPS) > 0 && indexOf(configBytes, PPS) > 0);
		byte[] frameBytes = frame.getData();
		assertEquals(0x17, frameBytes[0]);
		assertEquals(1, frameBytes[1]);
		int at = indexOf(frameBytes, IDR);
		assertEquals(IDR.length, frameBytes[at - 1]);
		// timecodes from the sender report: NTP 10 s at RTP 90000, so the first frame is at 10000 ms or 100 ms steps on
		assertTrue(frame.getAbsTimecode() >= 10000 && (frame.getAbsTimecode() - 10000) % 100 == 0);

		call("TEARDOWN", session, new Parsed(session, null, "", null));
		assertNull(video.getRTPPort());
	}

	/** The SDP track of a publish, timed by its RTP timestamps. */
	static RTPTrack publishTrack(IApplicationInstance appInstance, String trackId)
	{
		RTPStream rtpStream = record(session(appInstance), "cam", SDP, "npt=0-", trackId);
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		return rtpStream.getTrack(trackId);
	}

	/** Feeds the track's depacketizer as its UDP port would; returns the packets of the type the stream got. */
	static List<AMFPacket> feed(RTPTrack track, int type, byte[]... packets)
	{
		for (byte[] packet : packets)
			track.getRTPDePacketizer().handleRTPPacket(null, track, packet, 0, packet.length);
		return ((Published)track.getRTPStream().getStream()).of(type);
	}

	/** An FU-A packet of the given FU header (start, end, NAL type) and 15 bytes of payload. */
	static byte[] fu(int header)
	{
		byte[] fu = new byte[17];
		fu[0] = 28;
		fu[1] = (byte)header;
		return fu;
	}

	@Test
	public void anH264FrameOverTheMaximumPacketSizeIsDroppedWithAllItsFragments() throws Exception
	{
		// a maximum packet size of 24 (under a hidden name); after a key frame a frame grows past it, P frames follow
		IApplicationInstance appInstance = appInstance();
		appInstance.getVHost().getRTPContext().getDePacketizerList().getDePacketizerItem("rtp-h264").getProperties().setProperty("", 24L);
		byte[] p = bytes(0x41, 0x9A, 1, 3);
		List<AMFPacket> video = feed(publishTrack(appInstance, "trackID=1"), 9, rtp(1, 0, false, SPS), rtp(2, 0, false, PPS), rtp(3, 0, true, IDR),
			rtp(4, 9000, false, fu(0x85)), rtp(5, 9000, false, fu(5)), rtp(6, 9000, false, fu(5)), rtp(7, 9000, true, fu(0x45)),
			rtp(8, 18000, true, p), rtp(9, 27000, true, p), rtp(10, 36000, true, p));
		assertEquals(3, video.size());
		assertArrayEquals(avc(0x27, p), video.get(2).getData());
	}

	@Test
	public void aScreenCodecFrameAfterALostPacketHoldsNothingOfTheFrameBefore() throws Exception
	{
		// the screen codec's depacketizer is the first to take a video track
		IApplicationInstance appInstance = appInstance();
		RTPDePacketizerItem screen = new RTPDePacketizerItem("rtp-h264", RTPDePacketizerScreenCodec.class.getName());
		screen.setInstance(new RTPDePacketizerScreenCodec());
		appInstance.getVHost().getRTPContext().getDePacketizerList().addDePacketizerItem(screen);
		// a frame's start, a lost packet, a whole frame (payload header: start, end, layer 1)
		List<AMFPacket> video = feed(publishTrack(appInstance, "trackID=1"), 9, rtp(1, 9000, false, bytes(0x48, 0, 7, 7)), rtp(3, 18000, true, bytes(0x68, 0, 9, 9)));
		assertEquals(1, video.size());
		assertArrayEquals(bytes(0x13, 9, 9), video.get(0).getData());
	}

	@Test
	public void aacFramesAfterAnAUHeadersLengthOver255BitsAreAllWritten() throws Exception
	{
		// the fmtp parameters are read under hidden names that all read "": with 16 for each, an AU header has 51 bits
		// (size, CTS or DTS delta, three flags, auxiliary size) and the frames begin 4 bytes after the AU headers;
		// six AUs (size 3) take an AU-headers-length of 306 bits
		byte[] aac = new byte[2 + 39 + 4 + 18];
		aac[0] = 1;
		aac[1] = 0x32;
		for (int i = 0; i < 6; i++)
		{
			aac[2 + (i * 51 + 14) / 8] |= 0x80 >> ((i * 51 + 14) % 8);
			aac[2 + (i * 51 + 15) / 8] |= 0x80 >> ((i * 51 + 15) % 8);
			Arrays.fill(aac, 45 + 3 * i, 48 + 3 * i, (byte)i);
		}
		RTPTrack track = publishTrack(appInstance(), "trackID=2");
		track.addTrackInfo("", "16");
		List<AMFPacket> audio = feed(track, 8, rtp(1, 0, true, aac));
		assertEquals(6, audio.size());
		assertArrayEquals(bytes(0xAF, 1, 5, 5, 5), audio.get(5).getData());
	}

	/** A session whose request waits, with a handler that counts the interleaved frames on channel 0, and a data message of one such frame. */
	static RtmpRequestMessage dataWhileARequestWaits(final List<Integer> frames)
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] data, int offset, int length)
			{
				frames.add(length);
			}
		});
		RtmpRequestMessage waiting = new RtmpRequestMessage(info, "rtspTest", 1, false);
		waiting.setBody(ByteBuffer.wrap("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes()));
		info.setPendingRequest(waiting);
		RtmpRequestMessage data = new RtmpRequestMessage(info, "rtspTest", 1, false);
		data.setType(2);
		data.setBody(ByteBuffer.wrap(bytes('$', 0, 0, 2, 7, 7)));
		return data;
	}

	@Test
	public void aDataMessageWhileAnRTSPRequestWaitsIsReadOnceWhenTheRequestIsDone() throws Exception
	{
		List<Integer> frames = new ArrayList<Integer>();
		RTSPRequestAdapter.service(null, dataWhileARequestWaits(frames), new RtmpResponseMessage("rtspTest"));
		assertEquals(Arrays.asList(2), frames);
	}

	@Test
	public void aDataMessageWhileASIPRequestWaitsIsReadOnceWhenTheRequestIsDone() throws Exception
	{
		List<Integer> frames = new ArrayList<Integer>();
		SIPRequestAdapter.service(null, dataWhileARequestWaits(frames), new RtmpResponseMessage("rtspTest"));
		assertEquals(Arrays.asList(2), frames);
	}

	static int indexOf(byte[] data, byte[] pattern)
	{
		outer:
		for (int i = 0; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
