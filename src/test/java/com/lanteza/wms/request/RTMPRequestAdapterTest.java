package com.lanteza.wms.request;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionAdapter;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * RTMP through the server's own request path: the handshake, a call the server makes and the client's
 * answer read back in chunks. The vhost is made as VHostSingleton makes it; no socket is needed, the
 * requests are what the RTMP decoder hands RTMPRequestAdapter.
 */
public class RTMPRequestAdapterTest
{
	static class Results implements IModuleCallResult
	{
		List<AMFDataList> params = new ArrayList<AMFDataList>();
		List<Long> timecodes = new ArrayList<Long>();

		public void onResult(IClient client, RequestFunction function, AMFDataList params)
		{
			this.params.add(params);
			timecodes.add(function.getTimecode());
		}
	}

	static byte[] service(String vhostName, int clientId, int type, byte[] body)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhostName, 1, false);
		request.setType(type);
		request.setClientId(clientId);
		request.setBody(ByteBuffer.wrap(body));
		request.setHeaderLength(0);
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

	/** a "_result" for callId as a client writes it, on the given chunk stream */
	static ResponseFunction result(AMFObj chunkStream, double callId, String value, long timecode)
	{
		ResponseFunction function = new ResponseFunction((IClient)null, chunkStream);
		function.createDefaultMessage("_result", callId);
		function.addBody(new AMFDataItem(value));
		function.setTimecode(timecode);
		return function;
	}

	static String repeat(char c, int count)
	{
		char[] chars = new char[count];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	@Test
	public void handshakeThenACallAndItsChunkedResult() throws Exception
	{
		String vhostName = "rtmpTestVHost";
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		// the class of the vhost's response buffers is named in its config (a hidden tag): set as the config gives it
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		int clientId = java.nio.ByteBuffer.wrap(service(vhostName, -1, 1, new byte[0])).getInt();
		Client client = (Client)vhost.getClient(clientId);
		assertNotNull(client);

		// C0 C1 -> S0 S1 S2: version 3, the server's block, and C1 echoed
		byte[] c0c1 = new byte[1537];
		new Random(1).nextBytes(c0c1);
		c0c1[0] = 3;
		Arrays.fill(c0c1, 1, 9, (byte)0);
		byte[] s0s1s2 = service(vhostName, clientId, 2, c0c1);
		assertEquals(3073, s0s1s2.length);
		assertEquals(3, s0s1s2[0]);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1537, 3073));

		// the server calls the client; C2 and a set chunk size (64) complete the handshake, the call goes out
		Results results = new Results();
		client.callInternal("onTest", results, new AMFData[] {new AMFDataItem("hello")});
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(s0s1s2, 1, 1536);
		ResponseFunction chunkSize = new ResponseFunction((IClient)null, new AMFObj(2));
		chunkSize.createBroadcastMessage(java.nio.ByteBuffer.wrap(new byte[] {0, 0, 0, 64}));
		chunkSize.setType(1);
		chunkSize.write(in, 128);
		byte[] call = service(vhostName, clientId, 2, in.toByteArray());
		assertEquals(64, client.getReceiveChunkSize());
		assertEquals(4, call[0]); // chunk stream 4, full header
		assertEquals(20, call[7]); // AMF0 command
		int size = ((call[4] & 0xff) << 16) | ((call[5] & 0xff) << 8) | (call[6] & 0xff);
		assertEquals(12 + size, call.length);
		AMFDataList callParams = new AMFDataList(call, 12, size);
		assertEquals("onTest", callParams.getString(0));
		assertEquals(1.0, callParams.getDouble(1), 0);
		assertEquals("hello", callParams.getString(3));

		// the client's answer, 300 characters long, goes in as 64 byte chunks and reaches the call's handler
		in.reset();
		String answer = repeat('a', 300);
		result(new AMFObj(3), 1, answer, 0).write(in, 64);
		service(vhostName, clientId, 2, in.toByteArray());
		assertEquals(1, results.params.size());
		assertEquals("_result", results.params.get(0).getString(0));
		assertEquals(answer, results.params.get(0).getString(3));

		// behind connect (licence): the client's application instance and stream type, ModuleCore's createStream
		// registered as the module list would; the call is answered with the new stream's id
		IApplicationInstance appInstance = new Application("rtmpTest", vhost).getAppInstance("_definst_");
		client.setAppInstance(appInstance);
		client.setStreamType("live");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance.getModFunctions().add("createStream", new ModuleFunction(ModuleCore.class,
			ModuleCore.class.getMethod("createStream", IClient.class, RequestFunction.class, AMFDataList.class), "createStream", new ModuleCore()));
		in.reset();
		ResponseFunction createStream = new ResponseFunction((IClient)null, new AMFObj(3));
		createStream.createDefaultMessage("createStream", 2);
		createStream.write(in, 64);
		byte[] reply = service(vhostName, clientId, 2, in.toByteArray());
		assertEquals(3, reply[0]);
		AMFDataList replyParams = new AMFDataList(reply, 12, reply.length - 12);
		assertEquals("_result", replyParams.getString(0));
		assertEquals(2.0, replyParams.getDouble(1), 0);
		assertEquals(1.0, replyParams.getDouble(3), 0);
		assertNotNull(appInstance.getStreams().getStream(client, 1));
		vhost.removeClient(clientId);
	}

	/** HMAC-SHA256 of the block less the 32 bytes at skip (skip = the block's length: all of it) */
	static byte[] hmac(byte[] key, int keyLength, byte[] block, int skip) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 0, keyLength, "HmacSHA256"));
		mac.update(block, 0, skip);
		if (skip < block.length)
			mac.update(block, skip + 32, block.length - skip - 32);
		return mac.doFinal();
	}

	/** where the digest of a versioned handshake block lies: the four offset bytes before base summed */
	static int digestAt(byte[] block, int base)
	{
		return base + ((block[base - 4] & 0xff) + (block[base - 3] & 0xff) + (block[base - 2] & 0xff) + (block[base - 1] & 0xff)) % 728;
	}

	@Test
	public void versionedC1GetsS1AndS2WithDigests() throws Exception
	{
		String vhostName = "rtmpTestVHost";
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());

		// the protocol's public keys: the player's text (C1), the server's text and 32 constant bytes (S1, S2)
		byte[] playerKey = "Genuine Adobe Flash Player 001".getBytes();
		byte[] serverKey = Arrays.copyOf("Genuine Adobe Flash Media Server 001".getBytes(), 68);
		System.arraycopy(com.lanteza.util.BufferUtils.decodeHexString("f0eec24a8068bee82e00d0d1029e7e576eec5d2d29806fab93b8e636cfeb31ae"), 0, serverKey, 36, 32);

		// C1 with a version field and its digest where its offset bytes point: those at 8, then those at 772
		for (int base = 12; base <= 776; base += 764)
		{
			int clientId = java.nio.ByteBuffer.wrap(service(vhostName, -1, 1, new byte[0])).getInt();
			byte[] c1 = new byte[1536];
			new Random(2).nextBytes(c1);
			Arrays.fill(c1, 0, 4, (byte)0);
			c1[4] = 10;
			int c1At = digestAt(c1, base);
			System.arraycopy(hmac(playerKey, 30, c1, c1At), 0, c1, c1At, 32);
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			System.arraycopy(c1, 0, c0c1, 1, 1536);
			byte[] s0s1s2 = service(vhostName, clientId, 2, c0c1);
			assertEquals(3073, s0s1s2.length);

			// the client checks S1's digest where S1's own offset bytes (same layout) point, and S2's last 32 bytes
			byte[] s1 = Arrays.copyOfRange(s0s1s2, 1, 1537);
			byte[] s2 = Arrays.copyOfRange(s0s1s2, 1537, 3073);
			assertNotEquals(0, s1[4] | s1[5] | s1[6] | s1[7]);
			int s1At = digestAt(s1, base);
			assertArrayEquals(hmac(serverKey, 36, s1, s1At), Arrays.copyOfRange(s1, s1At, s1At + 32));
			byte[] s2Key = hmac(serverKey, 68, Arrays.copyOfRange(c1, c1At, c1At + 32), 32);
			assertArrayEquals(hmac(s2Key, 32, s2, 1504), Arrays.copyOfRange(s2, 1504, 1536));
			vhost.removeClient(clientId);
		}
	}

	@Test
	public void chunkHeadersShortenAndReadBackAcrossReads() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("rtmpTestVHost", true);
		Client client = (Client)vhost.getClient(-1, true);
		Results results = new Results();
		for (int i = 0; i < 3; i++)
			client.callInternal("onTest", results, null);

		// chunk stream 70 needs a two byte basic header; the second message keeps size and type (type 2
		// header: only the time delta), the third has a timecode past 24 bits (full header, extended timestamp)
		AMFObj chunkStream = new AMFObj(70);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String value = repeat('b', 200);
		result(chunkStream, 1, value, 1000).write(out, 128);
		int second = out.size();
		result(chunkStream, 2, value, 1040).write(out, 128);
		int third = out.size();
		result(chunkStream, 3, value, 0x2000000L).write(out, 128);
		byte[] bytes = out.toByteArray();
		assertEquals(0, bytes[0]);
		assertEquals(6, bytes[1]);
		assertEquals((byte)0x80, bytes[second]);
		assertEquals(6, bytes[second + 1]);
		assertEquals(0, bytes[third]); // a full header again: 0xFFFFFF in it, the timecode follows
		assertEquals((byte)0xFF, bytes[third + 2]);

		// read in two parts, cut inside the second message's first chunk
		int cut = second + 40;
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(Arrays.copyOf(bytes, cut)), 0, cut, functions);
		functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(Arrays.copyOfRange(bytes, cut, bytes.length)), 0, bytes.length - cut, functions);
		assertEquals(3, results.params.size());
		for (int i = 0; i < 3; i++)
		{
			assertEquals(i + 1.0, results.params.get(i).getDouble(1), 0);
			assertEquals(value, results.params.get(i).getString(3));
		}
		assertEquals(Arrays.asList(1000L, 1040L, 0x2000000L), results.timecodes);
		vhost.removeClient(client.getClientId());
	}

	/** a shared object message as a client sends it: name, version, flags, four spare bytes, then events */
	static byte[] soMessage(String name, byte[]... events) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (byte[] event : events)
			out.write(event);
		ResponseFunction function = new ResponseFunction((IClient)null, new AMFObj(3));
		function.createSOMessage(body.toByteArray(), 0);
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		function.write(chunks, 128);
		return chunks.toByteArray();
	}

	static byte[] soEvent(int type, String slot, AMFData value) throws Exception
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		if (slot != null)
			out.writeUTF(slot);
		if (value != null)
			out.write(value.serialize());
		ByteArrayOutputStream event = new ByteArrayOutputStream();
		DataOutputStream eventOut = new DataOutputStream(event);
		eventOut.writeByte(type);
		eventOut.writeInt(data.size());
		eventOut.write(data.toByteArray());
		return event.toByteArray();
	}

	static void feed(IVHost vhost, Client client, byte[] bytes)
	{
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(bytes), 0, bytes.length, new ArrayList());
	}

	@Test
	public void sharedObjectSetByOneClientReachesAnother() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("rtmpTestVHost", true);
		IApplicationInstance appInstance = new Application("soTest", vhost).getAppInstance("_definst_");
		Client writer = (Client)vhost.getClient(-1, true);
		Client reader = (Client)vhost.getClient(-1, true);
		writer.setAppInstance(appInstance);
		reader.setAppInstance(appInstance);

		feed(vhost, writer, soMessage("so1", soEvent(1, null, null), soEvent(3, "x", new AMFDataItem("v"))));
		feed(vhost, reader, soMessage("so1", soEvent(1, null, null)));
		ISharedObject so = appInstance.getSharedObjects(false).get("so1");
		assertEquals("v", so.getProperty("x").getValue());
		assertEquals(2, so.getRefCount());

		// the reader's first update: use success, clear, then the slot the writer set
		reader.getSharedObjectUpdates();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		reader.getRespFunctions().output(out, 4096);
		byte[] bytes = out.toByteArray();
		assertEquals(19, bytes[7]);
		byte[] change = soEvent(4, "x", new AMFDataItem("v"));
		assertArrayEquals(change, Arrays.copyOfRange(bytes, bytes.length - change.length, bytes.length));
		assertEquals(11, bytes[12 + 2 + 3 + 12]);

		// a release leaves the writer alone on it; when it is released too the shared object goes
		feed(vhost, reader, soMessage("so1", soEvent(2, null, null)));
		assertEquals(1, so.getRefCount());
		feed(vhost, writer, soMessage("so1", soEvent(2, null, null)));
		assertNull(appInstance.getSharedObjects(false).get("so1"));
		vhost.removeClient(writer.getClientId());
		vhost.removeClient(reader.getClientId());
	}

	@Test
	public void aSharedObjectMadeWithoutAParentTakesAClient() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("rtmpTestVHost", true);
		Client client = (Client)vhost.getClient(-1, true);
		SharedObject so = new SharedObject("own", false, null);
		so.addClient(client);
		assertTrue(so.isClient(client));
		assertEquals(1, so.getClients().size());
		vhost.removeClient(client.getClientId());
	}

	@Test
	public void callNothingHandlesGetsAnError() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("rtmpTestVHost", true);
		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(new Application("errorTest", vhost).getAppInstance("_definst_"));
		ResponseFunction call = new ResponseFunction((IClient)null, new AMFObj(3));
		call.createDefaultMessage("noSuchMethod", 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		call.write(out, 128);
		feed(vhost, client, out.toByteArray());

		out.reset();
		client.getRespFunctions().output(out, 4096);
		byte[] bytes = out.toByteArray();
		AMFDataList reply = new AMFDataList(bytes, 12, bytes.length - 12);
		assertEquals("_error", reply.getString(0));
		assertEquals(3.0, reply.getDouble(1), 0);
		assertEquals("error", ((AMFDataObj)reply.get(3)).getString("level"));
		vhost.removeClient(client.getClientId());
	}

	@Test
	public void requestDataQueuedOnAClientIsWorkedOff() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("rtmpTestVHost", true);
		Client client = (Client)vhost.getClient(-1, true);
		Results results = new Results();
		client.callInternal("onTest", results, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result(new AMFObj(3), 1, "queued", 0).write(out, 128);
		byte[] bytes = out.toByteArray();
		client.addRequestData(ByteBuffer.wrap(bytes), 0, bytes.length, null);
		long deadline = System.currentTimeMillis() + 5000;
		while ((client.getRequestDataSize() > 0 || results.params.isEmpty()) && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertEquals(1, results.params.size());
		assertEquals("queued", results.params.get(0).getString(3));
		assertNull(client.getNextRequestData());
		vhost.removeClient(client.getClientId());
	}

	static byte[] ncService(NetConnection nc, String vhostName, byte[] body)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(body));
		request.setContentLength(body.length);
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		NetConnectionAdapter.service(nc, request, response);
		ByteBuffer out = response.getBody();
		byte[] bytes = new byte[out == null ? 0 : out.remaining()];
		if (out != null)
			out.get(bytes);
		return bytes;
	}

	@Test
	public void netConnectionCallsBothWaysOverWOWZ() throws Exception
	{
		String vhostName = "rtmpTestVHost";
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		int clientId = java.nio.ByteBuffer.wrap(service(vhostName, -1, 1, new byte[0])).getInt();
		Client client = (Client)vhost.getClient(clientId);
		NetConnection nc = new NetConnection(new Application("ncTest", vhost).getAppInstance("_definst_"), 1);

		// both sides offer the WOWZ protocol in their handshake blocks and switch to it
		byte[] c0c1 = ncService(nc, vhostName, new byte[0]);
		assertEquals(1537, c0c1.length);
		assertEquals(WOWZUtils.VERSION, WOWZUtils.getWOWZClientVersion(c0c1, 1));
		byte[] s0s1s2 = service(vhostName, clientId, 2, c0c1);
		assertEquals(WOWZUtils.VERSION, WOWZUtils.getWOWZServerVersion(s0s1s2, 1));
		assertEquals(4, client.getProtocol());

		// when its handshake is done the net connection makes a call (the server has no handler for it)
		final List<AMFDataList> calls = new ArrayList<AMFDataList>();
		nc.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
			{
				netConnection.call("onClientReady", null);
			}
		});
		nc.registerCallback("onServer", new INetConnectionCallback()
		{
			public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params)
			{
				calls.add(params);
				ResponseFunction answer = new ResponseFunction(netConnection);
				answer.createDefaultMessage("_result", params.getDouble(1));
				answer.addBody(new AMFDataItem(params.getString(3) + "!"));
				netConnection.getRespFunctions().add(answer);
			}
		});
		Results results = new Results();
		client.callInternal("onServer", results, new AMFData[] {new AMFDataItem("ping")});
		byte[] c2 = ncService(nc, vhostName, s0s1s2);
		assertEquals(4, nc.getProtocol());
		byte[] call = service(vhostName, clientId, 2, c2);

		// the server's call reaches the net connection's callback, its answer the server's result handler
		byte[] answer = ncService(nc, vhostName, call);
		assertEquals(1, calls.size());
		assertEquals("ping", calls.get(0).getString(3));
		service(vhostName, clientId, 2, answer);
		assertEquals(1, results.params.size());
		assertEquals("ping!", results.params.get(0).getString(3));
		vhost.removeClient(clientId);
	}
}
