package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A client's stream of the live type plays a live stream through MediaStreamLivePlay (LivePlayer) into the client's
 * output. A live stream's receiver takes packets in only under a licence, which stays in force: the stream played
 * here holds the packets a licensed receiver would hand on. The vhost's stream type list comes from a config whose
 * tags are hidden: the test adds the types.
 */
public class LiveStreamPlayTest
{
	/** A published stream with the packets its receiver has taken in. */
	public static class Source extends MediaStreamDisconnected
	{
		public final List<AMFPacket> packets = new ArrayList<AMFPacket>();

		public List<AMFPacket> getPlayPackets()
		{
			synchronized (packets)
			{
				return new ArrayList<AMFPacket>(packets);
			}
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aClientStreamPlaysTheLiveStreamsPacketsOnce() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("source", new StreamItem("source", Source.class.getName(), null));
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());
		Source source = (Source)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "source");
		source.setOpen(true);
		source.setName("cam");

		Client client = new Client(vhost, 7);
		client.init(appInstance);
		client.setStreamType("live");
		IMediaStream viewer = appInstance.getStreams().getStream(client, 1, true);
		assertTrue(viewer.getPlayer() instanceof MediaStreamLivePlay);
		viewer.setOpen(true);
		viewer.setPlay(true);
		viewer.setName("cam", null, viewer.getExt(), "", -2, -1, 1);
		client.addPlayStreams(viewer);
		viewer.getPlayer().startPlay();
		assertTrue(viewer.getPlayer().play());

		// MP3 audio packets: the codec byte, the frame header, then the frame's number
		for (int f = 0; f < 10; f++)
		{
			AMFPacket packet = new AMFPacket(8, 1, 100);
			byte[] frame = new byte[100];
			java.util.Arrays.fill(frame, (byte)f);
			System.arraycopy(new byte[] {0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0x04}, 0, frame, 0, 5);
			packet.addData(frame, 0, 100);
			packet.setAbsTimecode(1000 + f * 26L);
			packet.setSeq(f);
			source.packets.add(packet);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = viewer.getPlayer().play(out, viewer.getRespAMFAudioObj(), viewer.getRespAMFVideoObj(), viewer.getRespAMFDataObj(), new long[8]);
		assertEquals(out.size(), written);
		// each packet's payload in order (a chunk of the client's size holds a whole packet)
		byte[] bytes = out.toByteArray();
		int at = 0;
		for (int f = 0; f < 10; f++)
		{
			at = indexOf(bytes, new byte[] {0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0x04, (byte)f, (byte)f}, at);
			assertTrue("frame " + f, at >= 0);
		}
		// the next round sends nothing it has sent
		assertEquals(0, viewer.getPlayer().play(new ByteArrayOutputStream(), viewer.getRespAMFAudioObj(), viewer.getRespAMFVideoObj(), viewer.getRespAMFDataObj(), new long[8]));
	}

	@Test
	public void aStreamsSendReachesItsCallbacksAsADataMessage() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("source", new StreamItem("source", Source.class.getName(), null));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		IMediaStream source = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "source");
		final List<Integer> types = new ArrayList<Integer>();
		source.registerCallback("onText", new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
			{
				types.add(function.getType());
			}
		});
		source.send("onText", "hi"); // AMF0 parameters: an AMF0 data message (18)
		source.sendAMF3("onText", "hi"); // an AMF3 data message (15), read past its format byte
		assertEquals(java.util.Arrays.asList(18, 15), types);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
