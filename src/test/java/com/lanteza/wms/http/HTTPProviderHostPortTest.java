package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An HTTP provider on a host port of a started vhost. The host port, its providers and the vhost's response buffer
 * class stand behind hidden config tags, so the test sets them up as VHost.xml would.
 */
public class HTTPProviderHostPortTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Setup implements IVHostNotify
	{
		int port;
		HostPort hostPort;

		public void onVHostInit(IVHost vhost)
		{
			((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
			hostPort = new HostPort();
			hostPort.setIpAddress("127.0.0.1");
			hostPort.setPort(port);
			HTTPServerInfoXML serverInfo = new HTTPServerInfoXML();
			serverInfo.setRequestFilters("serverinfo*");
			hostPort.addHttpProvider(serverInfo);
			vhost.getHostPortsList().add(hostPort);
		}

		public void onVHostCreate(IVHost vhost) { }
		public void onVHostShutdownStart(IVHost vhost) { }
		public void onVHostShutdownComplete(IVHost vhost) { }
		public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) { }
	}

	/**
	 * An HTTP request on the host port as ServerHandler.dispatchRequest hands it on (protocol 32): the decoder's
	 * message, without the leading slash of the path. The socket path itself stops before, at the licence check of
	 * ServerHandler.handleMessage, so the test starts behind it.
	 */
	private static String request(IVHost vhost, HostPort hostPort, String path)
	{
		byte[] header = ("GET /" + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setMethod("GET");
		request.setPath(path);
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(request, response);
		ByteBuffer body = response.getBody();
		if (body == null)
			return "";
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void serverInfoAnswersOnTheHostPortForItsPathsOnly() throws Exception
	{
		Bootstrap.initLogging();
		Setup setup = new Setup();
		try (ServerSocket socket = new ServerSocket(0))
		{
			setup.port = socket.getLocalPort();
		}
		VHostSingleton.addVHostListener(setup);
		try
		{
			Server server = Server.getInstance();
			VHostItem item = new VHostItem();
			item.setName("httpTestVHost");
			item.setConfigDir(tmp.newFolder("vhost").getPath());
			server.getVHostList().getVHostMap().put(item.getName(), item);
			server.start();
			IVHost vhost = VHostSingleton.getInstance("httpTestVHost");

			try (Socket socket = new Socket("127.0.0.1", setup.port))
			{
				assertTrue(socket.isConnected());
			}
			String response = request(vhost, setup.hostPort, "serverinfo");
			assertTrue(response, response.contains("httpTestVHost"));
			assertEquals("", request(vhost, setup.hostPort, "other"));
		}
		finally
		{
			VHostSingleton.removeApplicationListener(setup);
			Server.getInstance().stop();
		}
	}
}
