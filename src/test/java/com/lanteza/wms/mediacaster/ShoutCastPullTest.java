package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Shoutcast pull started by name: the receiver connects to an ICY source on loopback, finds the MP3 frames and
 * publishes them, four to a packet, as audio packets of its stream. A live stream's receiver takes packets in only
 * under a licence, which stays in force: the stream type here keeps the packets as a licensed receiver would.
 * The receiver reads every name as JSON settings (the prefix it checks for is hidden), so a plain URL fails to parse:
 * the name here resolves, as a stream alias, to the JSON form. Its request line, header names and character encoding
 * are hidden, so its request holds only the path and address and no header is read: the source answers whatever arrives.
 */
public class ShoutCastPullTest
{
	public static class Pulled extends MediaStreamDisconnected
	{
		public final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		private AMFPacket packet = null;

		public void startAudioPacket()
		{
			packet = new AMFPacket(8, getSrc(), getAudioSize());
			packet.setAbsTimecode(getAudioTC());
		}

		public void addAudioData(byte[] data, int offset, int len)
		{
			if (packet.addData(data, offset, len) == 0)
				synchronized (packets)
				{
					packets.add(packet);
				}
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void framesOfAnICYSourceReachTheStreamAsAudioPackets() throws Exception
	{
		// MPEG-1 layer III, 128 kbps, 44.1 kHz, stereo: 417 bytes a frame, 1152 samples
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int f = 0; f < 40; f++)
		{
			byte[] frame = new byte[417];
			java.util.Arrays.fill(frame, (byte)f);
			System.arraycopy(new byte[] {(byte)0xFF, (byte)0xFB, (byte)0x90, 0x00}, 0, frame, 0, 4);
			frames.write(frame);
		}
		ServerSocket source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		Thread server = new Thread(() -> {
			try (Socket socket = source.accept())
			{
				InputStream in = socket.getInputStream();
				byte[] buf = new byte[1024];
				request.write(buf, 0, in.read(buf));
				socket.getOutputStream().write("ICY 200 OK\r\ncontent-type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1"));
				socket.getOutputStream().write(frames.toByteArray());
				while (in.read(buf) >= 0);
			}
			catch (Exception e)
			{
			}
		});
		server.start();

		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(tmp.newFolder("home").getPath());
		vhost.getStreamTypes().getStreamDefs().put("pulled", new StreamItem("pulled", Pulled.class.getName(), null));
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", ShoutCastReceiver.class.getName(), "pulled"));
		IApplicationInstance appInstance = new Application("radio", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());
		String settings = "{\"uri\": \"http://127.0.0.1:" + source.getLocalPort() + "/live.mp3\"}";
		appInstance.setStreamNameAliasProvider(new IMediaStreamNameAliasProvider()
		{
			public String resolvePlayAlias(IApplicationInstance appInstance, String name)
			{
				return name;
			}

			public String resolveStreamAlias(IApplicationInstance appInstance, String name)
			{
				return name.equals("station") ? settings : name;
			}
		});
		try
		{
			assertTrue(appInstance.startMediaCasterStream("station", "", "shoutcast"));
			IMediaStream stream = appInstance.getMediaCasterStreams().getMediaCaster("station").getMediaCaster().getStream();
			List<AMFPacket> packets = ((Pulled)stream).packets;
			long deadline = System.currentTimeMillis() + 5000;
			while (packets.size() < 9 && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			assertTrue(new String(request.toByteArray(), "ISO-8859-1").startsWith("/live.mp3"));
			assertEquals("station", stream.getName());

			// 39 frames whole (the last waits for the next header): nine packets of four, in order, timed by samples
			synchronized (packets)
			{
				assertEquals(9, packets.size());
				for (int p = 0; p < 9; p++)
				{
					AMFPacket packet = packets.get(p);
					byte[] data = packet.getData();
					assertEquals(1 + 4 * 417, packet.getSize());
					assertEquals(0x2F, data[0] & 0xFF);
					for (int f = 0; f < 4; f++)
					{
						assertEquals(0xFB, data[1 + f * 417 + 1] & 0xFF);
						assertEquals(p * 4 + f, data[1 + f * 417 + 4]);
					}
					assertEquals(p * 4 * 1152 * 1000L / 44100, packet.getAbsTimecode());
				}
			}

			// stopped, it closes its connection and drops its stream
			appInstance.stopMediaCasterStream("station");
			server.join(2000);
			assertFalse(server.isAlive());
			assertNull(appInstance.getStreams().getStream("station"));
		}
		finally
		{
			source.close();
			vhost.shutdown();
		}
	}
}
