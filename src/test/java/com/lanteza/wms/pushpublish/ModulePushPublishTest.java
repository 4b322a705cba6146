package com.lanteza.wms.pushpublish;

import static org.junit.Assert.*;

import com.lanteza.util.MultiMap;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEGTS;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.rtsp.RTSPPublishTest;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ModulePushPublish on an application instance: its stream watcher follows the instance's published streams and
 * starts the push sessions that the map file gives a stream. Its onAppStart is called as the module list would (the
 * module functions' names are hidden), and the map file's lines and keys are hidden, so the test puts the stream's
 * entry into the module's map and an RTP profile into the vhost's push publish context. The path stops in
 * startSessions: the entry's profile name is read under a hidden key, and PushPublishUtils finds no value under an
 * empty key, so the module warns and goes on; behind that, every push publisher's constructor (PushPublishBase)
 * reads a hidden system property and throws.
 */
public class ModulePushPublishTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@SuppressWarnings("unchecked")
	@Test
	public void thePublishedStreamsMapEntryIsTakenUpAndDroppedWithIt() throws Exception
	{
		File home = Files.createTempDirectory("vhost").toFile();
		IVHost vhost = VHostSingleton.getInstance("pushTestVHost", true);
		VHostSingleton.init("pushTestVHost", home.getPath());
		File appDir = new File(Application.getApplicationPath(vhost, "pushTestApp"));
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		ModulePushPublish module = new ModulePushPublish();
		IApplicationInstance appInstance = null;
		try
		{
			assertTrue(appDir.mkdirs());
			appInstance = vhost.getApplication("pushTestApp").getAppInstance("inst1");
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
			HashMap<String, String> profile = new HashMap<String, String>();
			profile.put("", PushPublishRTP.class.getName());
			vhost.getPushPublishContext().putProfileData("rtp", profile);
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("", "rtp");
			Object map = module.getMap("cam");
			Field aliasEntries = map.getClass().getDeclaredField("aliasEntries");
			aliasEntries.setAccessible(true);
			((MultiMap<String, HashMap<String, String>>)aliasEntries.get(map)).put("cam", entry);
			Field runningStreamsField = ModulePushPublish.class.getDeclaredField("runningStreams");
			runningStreamsField.setAccessible(true);
			Map<String, ?> runningStreams = (Map<String, ?>)runningStreamsField.get(module);

			module.onAppStart(appInstance);
			Publisher publisher = Publisher.createInstance(appInstance);
			publisher.setStreamType("live");
			publisher.publish("cam");
			String lookup = "WARN " + appInstance.getContextStr() + "cam\n"; // startSessions' warning: no profile name in the entry
			for (int i = 0; i < 100 && !log.toString().contains(lookup); i++)
				Thread.sleep(50);
			assertTrue(log.toString(), log.toString().contains(lookup));
			assertTrue(runningStreams.containsKey("cam"));
			assertNull(appInstance.getPushPublishSessions(publisher.getStream()));

			publisher.unpublish();
			for (int i = 0; i < 100 && runningStreams.containsKey("cam"); i++)
				Thread.sleep(50);
			assertFalse(runningStreams.containsKey("cam"));
			publisher.close();
		}
		finally
		{
			Logger.getRootLogger().removeAppender(appender);
			if (appInstance != null)
				module.onAppStop(appInstance);
			VHostSingleton.shutdown("pushTestVHost");
			for (File dir : new File[] {home, appDir})
			{
				if (dir.exists())
					Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	@Test
	public void theSDPFilePointsAtTheDestination()
	{
		// one MPEG-TS stream: the session's connection and the stream's port
		RTPDestination stream = new RTPDestination();
		stream.setHost("127.0.0.1");
		stream.setStreamPort(10000);
		assertEquals("v=0\r\nc=IN IP4 127.0.0.1\r\nm=video 10000 RTP/AVP 33\r\n",
			RTPUtils.updateSDPDestination(stream, "v=0\nc=IN IP4 0.0.0.0\nm=video 0 RTP/AVP 33\n"));

		// audio and video apart: each media line its port, each media's connection its host, a multicast TTL kept
		RTPDestination split = new RTPDestination();
		split.setAudioHost("239.1.1.1");
		split.setAudioPort(10002);
		split.setVideoHost("239.1.1.2");
		split.setVideoPort(10004);
		assertEquals("m=audio 10002 RTP/AVP 97\r\nc=IN IP4 239.1.1.1/63\r\nm=video 10004 RTP/AVP 96\r\nc=IN IP4 239.1.1.2/63\r\n",
			RTPUtils.updateSDPDestination(split, "m=audio 0 RTP/AVP 97\r\nc=IN IP4 0.0.0.0/63\r\nm=video 0 RTP/AVP 96\r\nc=IN IP4 0.0.0.0/63\r\n"));
	}

	/**
	 * A live stream pushed to an RTP destination, as PushPublishRTPRunner starts it once the stream is ready (no RTP
	 * publisher can be made: PushPublishBase's constructor reads a hidden system property): its video arrives at the
	 * destination's video port. The vhost's start would start its idle workers, and the config would give the
	 * packetizer and the stream types (their names are hidden); a live stream's receiver takes packets only under a
	 * licence, so the source is a stream that holds what it is given. The play begins at the last video packet, the one
	 * RTP-Info names; an MPEG-TS destination gets the same stream as TS packets.
	 */
	@Test
	public void aLiveStreamPushedToAnRTPDestinationArrivesThere() throws Exception
	{
		VHost vhost = new VHost("rtpPushTest");
		vhost.getIdleWorkers().start();
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", RTSPPublishTest.Published.class.getName(), null));
		vhost.getStreamTypes().getStreamDef("live").getProperties().setProperty("", true);
		vhost.getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamDisconnected.class.getName(), MediaStreamRTPPlay.class.getName()));
		vhost.getRTPContext().putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, RTPPacketizerRFC3984H264.class.getName()));
		IApplicationInstance appInstance = new Application("push", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());
		appInstance.setStreamType("live");
		RTSPPublishTest.Published source = (RTSPPublishTest.Published)appInstance.getStreams().getStreamClientless(1000, "live");
		source.setName("cam");
		// an AVC sequence header (SPS, PPS), six older frames (with PAT and PMT they fill a TS block), then a key frame of one IDR NAL unit
		byte[][] frames = {{0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80},
			{0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 0x33, 0x44}, {0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x11, 0x22}};
		for (int i = 0; i < 8; i++)
		{
			byte[] frame = frames[i == 0 ? 0 : i < 7 ? 1 : 2];
			AMFPacket packet = new AMFPacket(9, 1, frame.length);
			packet.addData(frame, 0, frame.length);
			packet.setSeq(i + 1);
			source.packets.add(packet);
		}

		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket tsSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(4000);
		tsSocket.setSoTimeout(4000);
		RTPDestination destination = new RTPDestination();
		destination.setHost("127.0.0.1");
		destination.setVideoPort(socket.getLocalPort());
		RTPDestination tsDestination = new RTPDestination();
		tsDestination.setHost("127.0.0.1");
		tsDestination.setStreamPort(tsSocket.getLocalPort());
		vhost.getRTPContext().putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, RTPPacketizerMPEGTS.class.getName()));
		RTPPushPublishSession push = RTPUtils.startRTPPull(appInstance, "cam", destination);
		RTPPushPublishSession tsPush = RTPUtils.startRTPPull(appInstance, "cam", tsDestination);
		try
		{
			DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
			socket.receive(received);
			assertEquals(0x80, received.getData()[0] & 0xC0);
			assertArrayEquals(new byte[] {0x65, 0x11, 0x22}, Arrays.copyOfRange(received.getData(), 12, received.getLength()));
			tsSocket.receive(received);
			assertEquals(0x47, received.getData()[12]); // a block of TS packets behind the RTP header
			assertEquals(12 + 7 * 188, received.getLength());
		}
		finally
		{
			RTPUtils.stopRTPPull(push);
			RTPUtils.stopRTPPull(tsPush);
			socket.close();
			tsSocket.close();
			vhost.getIdleWorkers().halt();
		}
	}
}
