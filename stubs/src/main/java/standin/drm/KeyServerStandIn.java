/*
 * Stands in for a DRM key server (the BuyDRM, EZDRM and Verimatrix key services that the drm.module modules fetch keys
 * from): a small HTTP server on a free loopback port that hands out one random 16-byte content key per resource path
 * (the same key each time that path is asked for again; 404 for the bare root).
 * Tests start it and send their key requests to getURL().
 */
package standin.drm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class KeyServerStandIn
{
	private HttpServer server = null;
	private Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public KeyServerStandIn() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getURL()
	{
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		exchange.getRequestBody().readAllBytes();
		byte[] key = null;
		synchronized (this)
		{
			if (path.length() > 1)
			{
				key = keys.get(path);
				if (key == null)
				{
					key = new byte[16];
					random.nextBytes(key);
					keys.put(path, key);
				}
			}
		}
		if (key == null)
			exchange.sendResponseHeaders(404, -1);
		else
		{
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, key.length);
			exchange.getResponseBody().write(key);
		}
		exchange.close();
	}
}
