/*
 * An RTP media caster pulls an SDP holding H.264 video and PCMA audio. A local UDP socket first
 * sends each track an RTCP sender report, then RTP packets to the ports the SDP names.
 * freePortPair picks the ports, senderReport and rtp build the raw datagrams, and Provider hands
 * the SDP to the caster. The reports must arrive before the RTP packets, because the published
 * packets' absolute timecodes are checked against the NTP time they carry.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.rtp.IRTPSessionDescriptionDataProvider;
import com.lanteza.wms.mediacaster.rtp.IRTPSessionDescriptionSessionHandler;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionData;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPPublishTest;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An RTP media caster pull of an SDP with a video and an audio track, each timed by the sender reports that come to
 * its RTCP port: the next port after its RTP port, or the one its a=rtcp line names. The data provider's class name
 * is read under a hidden key (and the basic provider reads its SDP through hidden strings), so the media caster's
 * properties name one that hands on the SDP; the depacketizer, stream type and media caster lists come from configs
 * whose tags are hidden, so the test adds the items.
 */
public class RTPMediaCasterPullTest
{
	public static class Provider implements IRTPSessionDescriptionDataProvider
	{
		/**
		 * Static, because the caster creates the provider from its class name, so the test can
		 * hand it no instance; it must be set before startMediaCasterStream.
		 */
		static String sdp;

		public void init(MediaCaster mediaCaster)
		{
		}

		public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int retryNumber, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
		{
			// The same SDP comes back for every stream name and retry number.
			RTPSessionDescriptionData data = new RTPSessionDescriptionData();
			data.setSessionDescriptionData(sdp);
			return data;
		}

		public boolean doIdle(MediaCaster mediaCaster)
		{
			return false;
		}

		public void sessionStart(RTPSession rtpSession)
		{
		}

		public void sessionStop(RTPSession rtpSession)
		{
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static int freePortPair() throws Exception
	{
		// Binds a random loopback UDP port and the port above it; if the upper one is taken the
		// SocketException is swallowed and another pair is tried. Both sockets are closed on
		// return, so the pair is only known to have been free at that moment.
		while (true)
		{
			try (DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket rtcp = new DatagramSocket(rtp.getLocalPort() + 1, InetAddress.getLoopbackAddress()))
			{
				return rtp.getLocalPort();
			}
			catch (SocketException e)
			{
			}
		}
	}

	/** A sender report of the SSRC: NTP second 10 at the RTP timestamp. */
	static byte[] senderReport(int ssrc, int timestamp)
	{
		byte[] sr = new byte[28];
		sr[0] = (byte)0x80;
		sr[1] = (byte)200;
		// Byte 0 is RTP version 2 and byte 1 is 200, the sender report type. The length is 6,
		// because 28 bytes are 7 words of 32 bits and the field holds that count minus one.
		sr[3] = 6;
		for (int i = 0; i < 4; i++)
		{
			sr[4 + i] = (byte)(ssrc >> (24 - 8 * i));
			sr[16 + i] = (byte)(timestamp >> (24 - 8 * i));
		}
		// Byte 11 is the low byte of the NTP seconds word, so the report says NTP 10 s with a zero
		// fraction. The packet and octet counts stay zero.
		sr[11] = 10;
		return sr;
	}

	static byte[] rtp(int payloadType, int seq, int timestamp, int ssrc, byte[] payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)(0x80 | payloadType);
		// Only the low byte of the sequence number is set; the highest used here is 3 * 49 + 2 =
		// 149, so it never wraps.
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, packet, 12, payload.length);
		return packet;
	}

	@Test
	public void bothTracksOfAnAudioVideoSDPAreTimedByTheirSenderReports() throws Exception
	{
		int video = freePortPair();
		int audio = freePortPair();
		// Audio's RTCP port is named by the a=rtcp line instead of being the next port, so both
		// ways of finding an RTCP port are exercised; video's RTCP is video + 1.
		int audioRTCP = freePortPair();
		Provider.sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=cam\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=video " + video + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
			+ "a=fmtp:96 packetization-mode=1;profile-level-id=42C01E;sprop-parameter-sets=Z0LAHtoFB+Q=,aM48gA==\r\na=control:trackID=1\r\n"
			+ "m=audio " + audio + " RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=rtcp:" + audioRTCP + "\r\na=control:trackID=2\r\n";
		VHost vhost = new VHost("rtpPullTest");
		vhost.getStreamTypes().getStreamDefs().put("rtpsink", new StreamItem("rtpsink", RTSPPublishTest.Published.class.getName(), null));
		MediaCasterItem caster = new MediaCasterItem("rtp", RTPMediaCaster.class.getName(), "rtpsink");
		// The provider's class name is stored under an empty key.
		caster.getProperties().setProperty("", Provider.class.getName());
		vhost.getMediaCasterList().getMediaCasterDefs().put("rtp", caster);
		RTPDePacketizerItem h264 = new RTPDePacketizerItem("rtp-h264", RTPDePacketizerRFC3984H264.class.getName());
		h264.setInstance(new RTPDePacketizerRFC3984H264());
		RTPDePacketizerItem pcma = new RTPDePacketizerItem("rtp-pcma", RTPDePacketizerG711ALaw.class.getName());
		pcma.setInstance(new RTPDePacketizerG711ALaw());
		vhost.getRTPContext().getDePacketizerList().addDePacketizerItem(h264);
		vhost.getRTPContext().getDePacketizerList().addDePacketizerItem(pcma);
		IApplicationInstance appInstance = new Application("pull", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());
		// Opens the incoming RTP datagram ports so the SDP's ports receive the packets sent below.
		appInstance.addRTPIncomingDatagramPortAll();

		assertTrue(appInstance.startMediaCasterStream("cam", "", "rtp"));
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try
		{
			IMediaCaster pull = appInstance.getMediaCasterStreams().getMediaCaster("cam").getMediaCaster();
			// Waits up to 100 × 20 ms = 2 s for the caster to create its stream.
			for (int i = 0; i < 100 && pull.getStream() == null; i++)
				Thread.sleep(20);
			RTSPPublishTest.Published stream = (RTSPPublishTest.Published)pull.getStream();
			InetAddress loopback = InetAddress.getLoopbackAddress();
			byte[] sr = senderReport(0x1111, 90000);
			socket.send(new DatagramPacket(sr, sr.length, loopback, video + 1));
			sr = senderReport(0x2222, 8000);
			socket.send(new DatagramPacket(sr, sr.length, loopback, audioRTCP));
			// Gives the reports time to arrive before any RTP packet, so the first packets are
			// already mapped to NTP time.
			Thread.sleep(100);
			// Sends up to 50 rounds, until list 8 (audio) has a packet and list 9 (video) has two.
			for (int i = 0; i < 50 && (stream.of(8).isEmpty() || stream.of(9).size() < 2); i++)
			{
				// Each round sends an SPS (0x67), a PPS (0x68) and an IDR slice (0x65) as single
				// NAL units with one timestamp. A step of 9000 at 90 kHz is 100 ms.
				for (byte[] packet : new byte[][] {rtp(96, 3 * i, 90000 + 9000 * i, 0x1111, new byte[] {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4}),
					rtp(96, 3 * i + 1, 90000 + 9000 * i, 0x1111, new byte[] {0x68, (byte)0xCE, 0x3C, (byte)0x80}),
					rtp(96, 3 * i + 2, 90000 + 9000 * i, 0x1111, new byte[] {0x65, (byte)0x88, (byte)0x84, 0x21})})
					socket.send(new DatagramPacket(packet, packet.length, loopback, video));
				// A step of 800 at 8000 Hz is also 100 ms, carrying 160 zero bytes of PCMA.
				byte[] packet = rtp(8, i, 8000 + 800 * i, 0x2222, new byte[160]);
				socket.send(new DatagramPacket(packet, packet.length, loopback, audio));
				Thread.sleep(20);
			}
			// both tracks timed from their sender reports: NTP second 10 at the first RTP timestamp, 100 ms a step
			List<AMFPacket> audioPackets = stream.of(8);
			List<AMFPacket> videoPackets = stream.of(9);
			assertFalse(audioPackets.isEmpty());
			assertTrue(videoPackets.size() >= 2);
			// Audio round i has RTP time 8000 + 800i, and the report maps 8000 to 10 s, giving
			// 10000 + 100i ms. The same holds for video from 90000, so each timecode is at least
			// 10000 and a multiple of 100 above it.
			for (AMFPacket packet : new AMFPacket[] {audioPackets.get(0), videoPackets.get(1)})
				assertTrue(packet.getAbsTimecode() >= 10000 && (packet.getAbsTimecode() - 10000) % 100 == 0);
		}
		finally
		{
			// Closing the sender and stopping the caster in finally frees the ports even when an
			// assertion fails.
			socket.close();
			appInstance.stopMediaCasterStream("cam");
		}
	}
}
