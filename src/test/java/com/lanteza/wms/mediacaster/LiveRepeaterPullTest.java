package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A live repeater pull from an origin that is this same server: the edge's receiver connects, shakes hands and
 * sends its connect, which reaches the origin's connect handling. Hidden strings and the licence stand in the way:
 * the receiver reads every name as JSON settings (the prefix it checks for is hidden) and LiveMediaStreamURL.decodeURL
 * splits a URL at hidden separators (every character a row), so no URL is found and the test gives the receiver the
 * URL decoded; a host port's ServerHandler stops at its licence check, so the origin's socket hands what arrives to
 * RTMPRequestAdapter as the host port does behind that check; and the connect object's hidden keys fall into one
 * entry, so the origin cannot read the application from it (ModuleConnect.connect) and the pull stops there.
 */
public class LiveRepeaterPullTest
{
	public static class Edge extends LiveMediaStreamReceiver
	{
		void pull(LiveMediaStreamURL origin)
		{
			synchronized (lock)
			{
				liveMediaStreamURL = new LiveMediaStreamURL[] {origin};
				tryConnect = true;
			}
			resetConnection(0);
		}
	}

	static byte[] service(String vhostName, int clientId, int type, byte[] body)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhostName, 1, false);
		request.setType(type);
		request.setClientId(clientId);
		request.setBody(ByteBuffer.wrap(body));
		request.setContentLength(body.length);
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RTMPRequestAdapter.service(request, response);
		if (clientId == -1)
			return java.nio.ByteBuffer.allocate(4).putInt(response.getClientId()).array();
		ByteBuffer out = response.getBody();
		byte[] bytes = new byte[out == null ? 0 : out.remaining()];
		if (out != null)
			out.get(bytes);
		return bytes;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theEdgeShakesHandsWithTheOriginAndItsConnectReachesIt() throws Exception
	{
		String vhostName = "repeaterTestVHost";
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, tmp.newFolder("home").getPath());
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		vhost.getStreamTypes().getStreamDefs().put("pulled", new StreamItem("pulled", MediaStreamDisconnected.class.getName(), null));
		vhost.getMediaCasterList().getMediaCasterDefs().put("liverepeater", new MediaCasterItem("liverepeater", Edge.class.getName(), "pulled"));
		List<AMFDataList> connects = Collections.synchronizedList(new ArrayList<AMFDataList>());
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
				connects.add(params);
			}

			public void onVHostCreate(IVHost vhost) { }
			public void onVHostInit(IVHost vhost) { }
			public void onVHostShutdownStart(IVHost vhost) { }
			public void onVHostShutdownComplete(IVHost vhost) { }
		};
		VHostSingleton.addVHostListener(listener);

		ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		byte[] c0c1 = new byte[1537];
		Thread hostPort = new Thread(() -> {
			try (Socket socket = origin.accept())
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				int clientId = java.nio.ByteBuffer.wrap(service(vhostName, -1, 1, new byte[0])).getInt();
				in.readFully(c0c1);
				out.write(service(vhostName, clientId, 2, c0c1));
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; )
					out.write(service(vhostName, clientId, 2, Arrays.copyOf(buf, n)));
			}
			catch (Exception e)
			{
			}
		});
		hostPort.start();

		IApplicationInstance appInstance = new Application("edge", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());
		try
		{
			assertTrue(appInstance.startMediaCasterStream("cam", "", "liverepeater"));
			Edge edge = (Edge)appInstance.getMediaCasterStreams().getMediaCaster("cam").getMediaCaster();
			assertEquals("cam", edge.getStream().getName());
			assertFalse(edge.isTryConnect());

			// rtmp://127.0.0.1:<port>/origin/_definst_/cam as decodeURL gives it
			LiveMediaStreamURL url = new LiveMediaStreamURL();
			url.setMethod("rtmp");
			url.setDomain("127.0.0.1");
			url.setPort(origin.getLocalPort());
			url.setApplication("origin");
			url.setAppInstance("_definst_");
			url.setStreamName("cam");
			edge.pull(url);
			long deadline = System.currentTimeMillis() + 5000;
			while (connects.isEmpty() && System.currentTimeMillis() < deadline)
				Thread.sleep(20);

			assertEquals(3, c0c1[0]);
			assertEquals(1, connects.size());
			assertEquals("connect", connects.get(0).getString(0));
			assertEquals(AMFData.DATA_TYPE_OBJECT, connects.get(0).get(2).getType());
			assertNotNull(edge.getNetConnection().getSession());
		}
		finally
		{
			appInstance.stopMediaCasterStream("cam");
			VHostSingleton.removeApplicationListener(listener);
			origin.close();
			VHostSingleton.shutdown(vhostName);
		}
	}
}
