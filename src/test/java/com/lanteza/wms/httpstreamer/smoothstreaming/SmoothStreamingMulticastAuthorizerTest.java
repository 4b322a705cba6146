package com.lanteza.wms.httpstreamer.smoothstreaming;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

/**
 * The Smooth Streaming multicast authorizer that the module and the server listener start: it answers a client's
 * authorization request on its UDP port. The module and the listener read their host list through a hidden
 * property name and split it on a hidden separator, so the test acquires the authorizer for a host as they do
 * for each host of the list. The authorizer listens on its fixed port; the test is skipped when that port is taken.
 */
public class SmoothStreamingMulticastAuthorizerTest
{
	static boolean portFree()
	{
		try (DatagramSocket socket = new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT, InetAddress.getLoopbackAddress()))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// 'S' 'L' 0 <kind> 0 (request), client id (4, LE), connect timeout (2, LE), user id length (2, LE), address length (1), user id, address
	static byte[] request()
	{
		byte[] user = "viewer".getBytes();
		byte[] data = new byte[5 + 4 + 2 + 2 + 1 + user.length + 4];
		data[0] = 'S';
		data[1] = 'L';
		data[3] = 1;
		data[5] = 42;
		data[9] = 30;
		data[11] = (byte)user.length;
		data[13] = 4;
		System.arraycopy(user, 0, data, 14, user.length);
		System.arraycopy(new byte[] {127, 0, 0, 1}, 0, data, 14 + user.length, 4);
		return data;
	}

	static byte[] ask() throws Exception
	{
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			client.setSoTimeout(2000);
			byte[] data = request();
			client.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), SmoothStreamingMulticastAuthorizer.LISTENER_PORT));
			byte[] buf = new byte[1500];
			DatagramPacket reply = new DatagramPacket(buf, buf.length);
			client.receive(reply);
			return Arrays.copyOf(buf, reply.getLength());
		}
	}

	@Test
	public void theAuthorizerAnswersRequestsAndCanBeAcquiredAgainAfterRelease() throws Exception
	{
		assumeTrue(portFree());
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		long first = authorizers.acquireAuthorizer("127.0.0.1");
		long second = authorizers.acquireAuthorizer("127.0.0.1");
		try
		{
			// both holders share one authorizer; it answers with the request marked as a response
			assertSame(authorizers.getAuthorizer(first), authorizers.getAuthorizer(second));
			byte[] expected = request();
			expected[4] = 1;
			assertArrayEquals(expected, ask());

			// released by one holder it still runs; released by both it stops and frees its port
			assertTrue(authorizers.releaseAuthorizer(first));
			assertArrayEquals(expected, ask());
		}
		finally
		{
			authorizers.releaseAuthorizer(second);
		}
		assertFalse(authorizers.releaseAuthorizer(second));
		Thread.sleep(500);
		assertTrue(portFree());

		// an application that starts again acquires a working authorizer on the same port
		long again = authorizers.acquireAuthorizer("127.0.0.1");
		try
		{
			byte[] expected = request();
			expected[4] = 1;
			assertArrayEquals(expected, ask());
		}
		finally
		{
			authorizers.releaseAuthorizer(again);
		}
	}
}
