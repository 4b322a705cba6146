/*
 * Stands up a throwaway HTTP server on a local port that answers every request with one fixed
 * status and body. HTTPDvrRawChunkReader is then driven against it twice. The first run uses a
 * serialized chunk holder, checking that the bytes arrive intact and unwrap only with the right
 * salt. The second run uses a 404, checking the missing-chunk path.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * A repeater's DVR store pulls a missing chunk from its origin as a raw chunk block over HTTP (the URL stands behind
 * hidden format strings, so the test names it): HEAD for the length, then GET, then the blocks are unwrapped with the
 * repeater's secret, as DvrStreamStoreBase.retrieveChunkFromRepeater does.
 */
public class HTTPDvrRawChunkReaderTest
{
	private static ServerSocket serve(byte[] body, int status) throws IOException
	{
		// Port 0 asks the system for a free port, which the test reads back through getLocalPort.
		ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			// Serves one connection at a time until the socket is closed; closing makes accept
			// throw, the IOException is swallowed and the loop condition ends the thread.
			while (!server.isClosed())
			{
				try (Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					byte[] buf = new byte[4096];
					int len = in.read(buf);
					// HEAD is detected from the first bytes read, so its reply carries headers
					// only.
					boolean head = len > 0 && new String(buf, 0, len, StandardCharsets.ISO_8859_1).startsWith("HEAD");
					OutputStream out = socket.getOutputStream();
					// Content-Length is the body length for HEAD as well, so a HEAD reply already
					// reports the size that length() is checked against; Connection: close gives
					// every request its own connection.
					out.write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					if (!head)
						out.write(body);
					out.flush();
				}
				catch (IOException e)
				{
				}
			}
		});
		// Daemon thread, so a thread left blocked in accept cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Test
	public void aRepeaterReadsAnOriginChunkAndUnwrapsIt() throws Exception
	{
		DvrChunk chunk = new DvrChunk();
		// The chunk bytes are an 8-byte box header followed by three payload bytes; after the
		// round trip only byte equality is checked.
		chunk.setBytes(new byte[] {0, 0, 0, 8, 'm', 'o', 'o', 'f', 1, 2, 3});
		chunk.setDvrStart(12000);
		chunk.setDuration(2000);
		DvrRawChunksHolder origin = new DvrRawChunksHolder();
		origin.addChunk(new DvrRawChunkBlock(9, 6, chunk));
		// Serialized with salt repeaterSalt and session session1; the reading side passes only the
		// salt.
		byte[] body = origin.serialize(null, "repeaterSalt", "session1");

		try (ServerSocket server = serve(body, 200))
		{
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			reader.init("http://127.0.0.1:" + server.getLocalPort(), "/live/_definst_/myStream/9/6");
			assertTrue(reader.exists());
			assertEquals(body.length, reader.length());
			reader.open();
			byte[] raw = reader.read();
			reader.close();
			assertArrayEquals(body, raw);

			DvrRawChunksHolder repeater = new DvrRawChunksHolder();
			repeater.deserialize(raw, null, "repeaterSalt");
			DvrRawChunkBlock block = repeater.getBlockList().get(0);
			assertEquals(9, block.getType());
			assertEquals(6, block.getIndex());
			assertEquals(12000, block.getChunk().getDvrStart());
			assertEquals(2000, block.getChunk().getDuration());
			assertArrayEquals(chunk.getBytes(), block.getChunk().getBytes());

			DvrRawChunksHolder wrongSecret = new DvrRawChunksHolder();
			wrongSecret.deserialize(raw, null, "otherSalt");
			DvrChunk garbled = wrongSecret.getBlockList().isEmpty() ? null : wrongSecret.getBlockList().get(0).getChunk();
			// With another salt the holder either yields no block or a chunk whose bytes differ;
			// either outcome passes.
			assertFalse(garbled != null && Arrays.equals(chunk.getBytes(), garbled.getBytes()));
		}

		try (ServerSocket server = serve(new byte[0], 404))
		{
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			reader.init("http://127.0.0.1:" + server.getLocalPort(), "/live/_definst_/myStream/9/7");
			// With a 404, exists is false, open throws IOException and read returns null.
			assertFalse(reader.exists());
			try
			{
				reader.open();
				fail("a missing chunk opens");
			}
			catch (IOException e)
			{
			}
			assertNull(reader.read());
		}
	}
}
