/*
 * Checks several RTP and RTSP rules, each in isolation. The covered cases are a UDP port unbinding
 * while its handler is blocked, RTSP URLs splitting into application, instance, stream and track,
 * STUN attributes after a padded value, and delivery settings read as numbers. Further cases are a
 * SAP listener that cannot join its group, a redirected DESCRIBE and a tunneled POST split across
 * chunks. The two tests that block on threads carry a ten-second timeout, so a deadlock shows up
 * as a failure instead of a stuck run.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.STUNMessage;
import com.lanteza.wms.rtp.depacketizer.STUNMessageAttribute;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class RTPRulesTest
{
	@Test(timeout = 10000)
	public void aPortUnbindsWhileItsHandlerWaitsForALockTheUnbinderHolds() throws Exception
	{
		// a stream shuts its tracks down under the lock that a datagram's handler waits for
		Object streamLock = new Object();
		// Counted down by the handler, so the test knows the datagram is being handled before it
		// unbinds.
		CountDownLatch entered = new CountDownLatch(1);
		int port;
		// A socket on port 0 is opened and closed only to learn a free port number for the
		// transport to bind.
		try (DatagramSocket free = new DatagramSocket(0))
		{
			port = free.getLocalPort();
		}
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		InetSocketAddress address = transport.bind(null, new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession transportSession) {}
			public void sessionClosed(IUDPTransportSession transportSession) {}
			public void handleMessage(SocketAddress from, Object message)
			{
				entered.countDown();
				// Blocks here while the test holds streamLock, so the unbind below runs while this
				// handler waits.
				synchronized (streamLock) {}
			}
		}, "127.0.0.1", port, null, 0, 0);
		synchronized (streamLock)
		{
			try (DatagramSocket socket = new DatagramSocket())
			{
				// Twelve zero bytes, the length of an RTP fixed header.
				socket.send(new DatagramPacket(new byte[12], 12, address));
			}
			// Waits until the handler is inside and blocked on the lock. The unbind must then
			// return, or the timeout fails the test.
			entered.await();
			transport.unbind(address);
		}
	}

	@Test
	public void rtspUrlsNameApplicationInstanceStreamAndTheSetupTrack()
	{
		// false marks a URL other than a SETUP one; the path splits into application, instance and
		// the remaining parts as stream name, with the query kept apart.
		RTPUrl describe = new RTPUrl("rtsp://127.0.0.1:1935/live/_definst_/cams/front?token=1", false);
		assertEquals("127.0.0.1", describe.getHost());
		assertEquals("live", describe.getAppName());
		assertEquals("_definst_", describe.getAppInstanceName());
		assertEquals("cams/front", describe.getStreamName());
		assertEquals("token=1", describe.getQueryStr());

		// SETUP names the track after the stream URL, also after its query; both map to the stream of the DESCRIBE
		assertEquals(describe.getUrlId(), new RTPUrl("rtsp://127.0.0.1:1935/live/_definst_/cams/front?token=1/trackID=1", true).getUrlId());
		RTPUrl setup = new RTPUrl("rtsp://127.0.0.1:1935/live/myStream/trackID=0", true);
		assertEquals("live", setup.getAppName());
		// With only two path parts before the track, there is no instance name, and the URL id
		// drops the track part.
		assertNull(setup.getAppInstanceName());
		assertEquals("myStream", setup.getStreamName());
		assertEquals("rtsp://127.0.0.1:1935/live/myStream", setup.getUrlId());
	}

	@Test
	public void stunAttributesAfterAValuePaddedToFourBytesAreReadAndChecked()
	{
		STUNMessage message = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		// The username value has 9 bytes and is padded to 12, so the priority attribute that
		// follows starts at the padded offset and must be found there.
		message.addAttributeUsername("abcde:fgh");
		message.addAttributePriority(7);
		message.addAttributeFingerprint();
		byte[] data = message.serialize();
		List<STUNMessageAttribute> attributes = STUNMessage.parseSTUNMessage(data, 0, data.length).getAttributes();
		// Three attributes come back: username, priority and fingerprint, in that order.
		assertEquals(3, attributes.size());
		assertEquals(STUNMessage.STUN_ATTR_PRIORITY, attributes.get(1).getType());
		assertArrayEquals(message.getAttributes().get(1).getValue(), attributes.get(1).getValue());
		assertTrue(STUNMessage.isSTUNMessageValid(data, 0, data.length, null));
		// Flipping one bit of the last byte, inside the fingerprint, must make validation fail.
		data[data.length - 1] ^= 1;
		assertFalse(STUNMessage.isSTUNMessageValid(data, 0, data.length, null));
	}

	@Test
	public void udpManagedDeliveryDelayAndCountAreReadAsNumbersFromJSONSettings() throws Exception
	{
		// the settings' names are hidden strings that read "": the one entry answers each of them
		RTPStreamContext context = new RTPStreamContext();
		// A JSON number is given, and both settings read it as the integer 250 in their first
		// entry.
		context.loadSettings(new JSON("{\"\": 250}"));
		assertEquals(250, (int)context.udpManagedDeliveryDelay.get(0));
		assertEquals(250, (int)context.udpManagedDeliveryCount.get(0));
	}

	@Test(timeout = 10000)
	public void aSAPListenerWhoseGroupCannotBeJoinedEnds() throws Exception
	{
		// a unicast address is no multicast group to join
		RTPSAPListener listener = new RTPSAPListener();
		listener.setPort(0);
		listener.setAddress("127.0.0.1");
		// Daemon, so a listener that fails to end cannot keep the JVM alive.
		listener.setDaemon(true);
		listener.start();
		// Waits up to 2 s. isAlive is read before quit, so quit cannot be what ends the thread and
		// lets the check pass.
		listener.join(2000);
		boolean ended = !listener.isAlive();
		listener.quit();
		assertTrue(ended);
	}

	/**
	 * Wraps a body in an RTMP request message bound to the vhost, with the content length set to
	 * the body's length.
	 */
	static RtmpRequestMessage rtmpRequest(VHost vhost, RtmpSessionInfo info, byte[] body)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(info, vhost.getName(), 1, false);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(body));
		request.setContentLength(body.length);
		return request;
	}

	@Test
	public void aDescribeOfARedirectedSessionIsAnsweredOnce()
	{
		VHost vhost = new VHost("rtpRules");
		IApplicationInstance appInstance = new Application("rtsp", vhost).getAppInstance("_definst_");
		RTPSession session = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
		session.setAppInstance(appInstance);
		// The session is redirected with status 302 before DESCRIBE.
		session.redirectSession("rtsp://127.0.0.2:1935/rtsp/_definst_/cam", 302);
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("rtpRules"));
		RTSPCore.describe(session, new RTSPRequestMessage(rtmpRequest(vhost, new RtmpSessionInfo(false, "127.0.0.1"), new byte[0]), new byte[0], 0, 0), responses);
		// Exactly one message: DESCRIBE on a redirected session must not add a normal answer on
		// top of the redirect.
		assertEquals(1, responses.getMessageCount());
	}

	@Test
	public void aTunneledRequestWhosePOSTChunkHoldsUnderFourBase64CharactersIsDecoded()
	{
		VHost vhost = new VHost("rtpRules");
		List<RTSPRequestMessage> requests = new ArrayList<RTSPRequestMessage>();
		// The validator records each request that reaches it and returns false; the test only
		// counts what arrives.
		vhost.setRTSPRequestValidator(request -> {
			requests.add(request);
			return false;
		});
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		// A proxy IoSession. getAttribute returns the session info, hashCode and equals go by
		// identity, and every other call returns null.
		IoSession ioSession = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, (proxy, method, args) ->
			method.getName().equals("getAttribute") ? info : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : method.getName().equals("equals") ? proxy == args[0] : null);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(vhost.getRTPContext(), "tunnel");
		tunnel.setResponseSession(ioSession);
		String post = Base64.encodeBytes("OPTIONS rtsp://127.0.0.1:1935/rtsp/cam RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes(), Base64.DONT_BREAK_LINES);
		RtmpResponseMessage response = new RtmpResponseMessage("rtpRules");
		// The first chunk holds 2 characters, fewer than the 4 that make one Base64 group; the
		// second chunk carries the rest.
		tunnel.handleMessage(ioSession, rtmpRequest(vhost, info, post.substring(0, 2).getBytes()), response, false);
		tunnel.handleMessage(ioSession, rtmpRequest(vhost, info, post.substring(2).getBytes()), response, false);
		// Exactly one request is decoded from the two chunks taken together.
		assertEquals(1, requests.size());
	}
}
