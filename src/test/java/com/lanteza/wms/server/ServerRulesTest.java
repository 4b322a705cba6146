/*
 * Exercises three server helpers on their own: RtmpChunkedInfo following a chunked body over
 * several reads, AuthenticationUtils splitting an authentication header into a parameter map, and
 * IdleWorkersUtil calling registered idle clients from its worker threads until they are
 * unregistered. Each test builds its own object and shares no state with the others.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class ServerRulesTest
{
	private static ByteBuffer bytes(String str)
	{
		// ISO-8859-1 gives one byte per character, so offsets counted in the string match offsets
		// in the buffer.
		return ByteBuffer.wrap(str.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void chunkedRequestBodiesAreFollowedAcrossReads()
	{
		RtmpChunkedInfo chunked = new RtmpChunkedInfo();
		// The second argument 8 is where the body starts: HEAD, CRLF, CRLF is 4+2+2 bytes.
		assertEquals(2, chunked.processBytes(bytes("HEAD\r\n\r\n5\r"), 8)); // size line cut: nothing kept
		assertEquals(1, chunked.processBytes(bytes("HEAD\r\n\r\n5\r\nabc"), 8)); // inside the first chunk
		// Offset 0 because this buffer holds only body bytes; de completes the five-byte chunk.
		assertEquals(1, chunked.processBytes(bytes("de\r\n"), 0));
		assertEquals(0, chunked.processBytes(bytes("3;x=y\r\nfgh\r\n0\r\n\r\n"), 0));

		RtmpChunkedInfo trailer = new RtmpChunkedInfo();
		// A trailer line after the zero chunk, followed by bytes of another message, gives 3.
		assertEquals(3, trailer.processBytes(bytes("1\r\na\r\n0\r\nX-T: 1\r\n\r\nNEXT"), 0));
		assertEquals(2, new RtmpChunkedInfo().processBytes(bytes("0\r\nX-T: 1\r\n"), 0));
	}

	@Test
	public void authenticationHeaderValuesParseQuotedAndPlainParameters()
	{
		Map<String, String> values = AuthenticationUtils.parseAuthenticationValues("realm=\"Media, \\\"Server\\\"\", nonce=\"abc\" ,qop=auth, Stale=false");
		assertEquals("Media, \"Server\"", values.get("realm"));
		assertEquals("abc", values.get("nonce"));
		assertEquals("auth", values.get("qop"));
		assertEquals("false", values.get("stale"));
		assertEquals(4, values.size());
	}

	@Test
	public void idleWorkersCallTheirClientsUntilUnregistered() throws Exception
	{
		IdleWorkersUtil workers = new IdleWorkersUtil();
		workers.setWorkerCount(2);
		workers.setPollFreq(10);
		CountDownLatch early = new CountDownLatch(3);
		IIdleNotify registeredBeforeStart = elapsed -> early.countDown();
		workers.registerIdleClient(registeredBeforeStart);
		workers.start();
		try
		{
			assertTrue(early.await(2, TimeUnit.SECONDS));
			workers.unregisterIdleClient(registeredBeforeStart);
			// A one-element array lets the lambda change the count.
			long[] calls = new long[1];
			IIdleNotify counted = elapsed -> calls[0]++;
			workers.registerIdleClient(counted);
			Thread.sleep(200);
			workers.unregisterIdleClient(counted);
			long afterUnregister = calls[0];
			assertTrue(afterUnregister > 2);
			Thread.sleep(100);
			// No call lands once unregisterIdleClient has returned.
			assertEquals(afterUnregister, calls[0]);
		}
		finally
		{
			workers.halt();
		}
	}
}
