package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A live stream hands its packets to the packetizers its packetizer list names, through LiveStreamPacketizerRunner.
 * Its receiver does so only under a licence, which stays in force: the test hands the runner the packets as the
 * receiver would. The vhost's packetizer and stream type lists come from configs whose tags are hidden: the test
 * adds the items.
 */
public class LiveStreamPacketizerRunnerTest
{
	static final List<String> seen = new ArrayList<String>();

	/** Records what the runner hands it. */
	public static class RecordingPacketizer extends LiveStreamPacketizerBase
	{
		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
			add(packet.getType() + ":" + Integer.toHexString(packet.getData()[0] & 0xFF) + "/" + packet.getData()[1] + "@" + packet.getAbsTimecode());
		}

		public void internalStartStream(IMediaStream stream)
		{
			add("start");
		}

		public void internalResetStream(IMediaStream stream)
		{
			add("reset");
		}

		public long getRepeaterLastSeqence()
		{
			return -1;
		}

		private static void add(String event)
		{
			synchronized (seen)
			{
				seen.add(event);
			}
		}
	}

	private static String seenNow()
	{
		synchronized (seen)
		{
			return seen.toString();
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void thePacketizerGetsThePacketsAndIsResetWhenTheCodecChanges() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("p", new LiveStreamPacketizerItem("p", RecordingPacketizer.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("cam");
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		packetizers.put("p", null);
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(publisher.getStream(), vhost.getHandlerThreadPool());
		runner.setLiveStreamPacketizers(packetizers);

		// AAC: its config, two frames; then an MP3 frame (another codec), then AAC again
		int[][] packets = {{0xAF, 0, 0x12, 0x10, 0}, {0xAF, 1, 0x21, 0, 0}, {0xAF, 1, 0x21, 1, 23}, {0x2F, 0xFF, 0xFB, 0x90, 46}, {0xAF, 1, 0x21, 2, 70}};
		for (int[] bytes : packets)
		{
			AMFPacket packet = new AMFPacket(8, 1, 4);
			for (int i = 0; i < 4; i++)
				packet.addData(new byte[] {(byte)bytes[i]}, 0, 1);
			packet.setAbsTimecode(bytes[4]);
			runner.handlePacket(packet);
		}

		String expected = "[start, 8:af/0@0, 8:af/1@0, 8:af/1@23, reset, 8:2f/-1@46, 8:af/1@70]";
		long until = System.currentTimeMillis() + 3000;
		while (!expected.equals(seenNow()) && System.currentTimeMillis() < until)
			Thread.sleep(20);
		synchronized (seen)
		{
			assertEquals(expected, seen.toString());
		}
		assertTrue(appInstance.getStreams().getLiveStreamPacketizer("cam", "p", false) instanceof RecordingPacketizer);
	}
}
