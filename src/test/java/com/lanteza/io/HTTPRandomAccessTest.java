/*
 * Tests the HTTP-backed random-access readers against local servers. The first test serves DATA
 * from a loopback HttpServer that answers HEAD and single-range GET requests. It checks the
 * reader's length and time, reads through ScheduledRandomAccessReaderWrapper at several positions,
 * and indexes a sample table read remotely with FastLongBuffer. The second test controls the exact
 * bytes on the wire with a raw socket server, to check where readDirect finds the end of the
 * header.
 */
package com.lanteza.io;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.wms.application.IApplicationInstance;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class HTTPRandomAccessTest
{
	private static final byte[] DATA = new byte[5000];

	static
	{
		// i*7 cut to a byte repeats only every 256 bytes, so a read from a wrong offset fails the
		// comparisons.
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = (byte)(i * 7);
		for (int i = 0; i < 100; i++) // a sorted table of 100 four byte numbers at 1000
			BufferUtils.intToByteArray(i * 10, DATA, 1000 + i * 4, 4);
	}

	// answers HEAD and ranged GET (bytes=a-b) for one file
	private static void handle(HttpExchange ex) throws java.io.IOException
	{
		ex.getResponseHeaders().set("Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
		if (ex.getRequestMethod().equals("HEAD"))
		{
			// Set by hand because the length -1 below tells HttpServer to send no body.
			ex.getResponseHeaders().set("Content-Length", "" + DATA.length);
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		// substring(6) drops the "bytes=" prefix, and a range past the end is cut short: 4990-5089
		// yields 10 bytes.
		String[] range = ex.getRequestHeaders().getFirst("Range").substring(6).split("-");
		int start = Integer.parseInt(range[0]);
		int end = Math.min(Integer.parseInt(range[1]), DATA.length - 1);
		ex.sendResponseHeaders(206, end - start + 1);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(DATA, start, end - start + 1);
		}
	}

	@Test
	public void mediaBytesAreReadByRangeThroughTheReadAheadWrapperAndSampleTables() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/vod/", HTTPRandomAccessTest::handle);
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vod/sample.mp4";
			// Every call on this proxy instance returns null.
			IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, (p, m, a) -> null);
			HTTPDirectRandomAccessReader reader = new HTTPDirectRandomAccessReader();
			reader.init(appInstance, null, "vod", url, "sample.mp4");
			reader.open();
			assertTrue(reader.exists());
			assertEquals(DATA.length, reader.length());
			// The Last-Modified header's time, in milliseconds.
			assertEquals(784887151000L, reader.lastModified());

			ScheduledRandomAccessReaderWrapper in = new ScheduledRandomAccessReaderWrapper(null, reader, 1024, 512);
			in.open();
			byte[] b = new byte[3000];
			in.seek(1020);
			assertEquals(10, in.read(b, 0, 10)); // inside the first window
			assertArrayEquals(Arrays.copyOfRange(DATA, 1020, 1030), Arrays.copyOf(b, 10));
			in.seek(2040);
			assertEquals(20, in.read(b, 0, 20)); // runs past the window end
			assertArrayEquals(Arrays.copyOfRange(DATA, 2040, 2060), Arrays.copyOf(b, 20));
			assertEquals(2060, in.getFilePointer());
			in.seek(1500);
			assertEquals(3000, in.read(b, 0, 3000)); // larger than the window: read directly
			assertArrayEquals(Arrays.copyOfRange(DATA, 1500, 4500), b);
			in.seek(4990);
			// Only 10 of the 100 requested bytes remain before 5000, and the following single-byte
			// read reports end of file.
			assertEquals(10, in.read(b, 0, 100));
			assertEquals(-1, in.read());

			FastLongBuffer table = new FastLongBuffer();
			table.setEntrySize(4);
			table.setDataSize(4);
			table.setBufferSize(64);
			table.setRandomAccessReader(reader);
			table.setRandomAccessReaderStartPos(1000);
			// 400 bytes of 4-byte entries give the 100 entries asserted below.
			table.setTotalSize(400);
			table.allocateBuffer();
			table.generateIndex();
			assertEquals(100, table.size());
			assertEquals(570L, table.get(57, 0));
			// floorIndex gives the last entry not above the key: 575 lands on 570 at index 57,
			// 5000 on the last entry, and -1 falls before the first.
			assertEquals(57, table.floorIndex(575));
			assertEquals(99, table.floorIndex(5000));
			assertEquals(-1, table.floorIndex(-1));
			in.close();
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void headerEndIsTheFirstBlankLineWhenTheBodyHasOneToo() throws Exception
	{
		// This header is 51 bytes. The body below also holds CR LF CR LF, which must not be taken
		// as the end of the header.
		String header = "HTTP/1.1 206 Partial Content\r\nContent-Length: 8\r\n\r\n";
		byte[] answer = (header + "ab\r\n\r\ncd").getBytes(StandardCharsets.ISO_8859_1);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// one connection: each request is answered, the header-only one by the header alone
			Thread origin = new Thread(() -> {
				try (Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					byte[] request = new byte[4096];
					in.read(request);
					out.write(header.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					in.read(request);
					out.write(answer);
					out.flush();
					// Reads until the client closes, so the connection stays open while the reader
					// works.
					while (in.read(request) >= 0) { }
				}
				catch (IOException e)
				{
				}
			});
			origin.start();
			HTTPRandomAccessFile file = new HTTPRandomAccessFile();
			try
			{
				file.open("http://127.0.0.1:" + server.getLocalPort() + "/vod/sample.mp4");
			}
			catch (IOException e)
			{
				// the status line is read through hidden separators, so open finds no status; its connection stays
			}
			// The buffer has room for a full header plus the 8 body bytes; rr[0] must equal the
			// header length, 51.
			long[] rr = file.readDirect(new byte[8 + HTTPRandomAccessFile.MAXHEADERSIZE], 0, 8);
			assertEquals(header.length(), rr[0]);
			file.close();
			// A bounded wait, so a stuck server thread cannot hang the test.
			origin.join(5000);
		}
	}
}
