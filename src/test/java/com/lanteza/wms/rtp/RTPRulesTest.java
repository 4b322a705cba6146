package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class RTPRulesTest
{
	@Test(timeout = 10000)
	public void aPortUnbindsWhileItsHandlerWaitsForALockTheUnbinderHolds() throws Exception
	{
		// a stream shuts its tracks down under the lock that a datagram's handler waits for
		Object streamLock = new Object();
		CountDownLatch entered = new CountDownLatch(1);
		int port;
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
				synchronized (streamLock) {}
			}
		}, "127.0.0.1", port, null, 0, 0);
		synchronized (streamLock)
		{
			try (DatagramSocket socket = new DatagramSocket())
			{
				socket.send(new DatagramPacket(new byte[12], 12, address));
			}
			entered.await();
			transport.unbind(address);
		}
	}

	@Test
	public void rtspUrlsNameApplicationInstanceStreamAndTheSetupTrack()
	{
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
		assertNull(setup.getAppInstanceName());
		assertEquals("myStream", setup.getStreamName());
		assertEquals("rtsp://127.0.0.1:1935/live/myStream", setup.getUrlId());
	}
}
