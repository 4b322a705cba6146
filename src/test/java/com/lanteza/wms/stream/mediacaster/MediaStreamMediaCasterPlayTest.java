package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LiveStreamPlayTest;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;

import org.apache.mina.common.IoSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A client's stream of a media caster type: its player (MediaStreamMediaCasterPlay) starts the media caster of the
 * stream's name through the application's media caster streams, plays what the caster publishes and lets it go
 * when it closes. The media caster type a stream type names comes from a property whose name and default are
 * hidden, and the lists come from configs whose tags are hidden: the vhost's lists hold the items under those
 * names. The caster here publishes a stream holding packets, as a pull would (a live stream's receiver takes them
 * in only under a licence, which stays in force).
 */
public class MediaStreamMediaCasterPlayTest
{
	static final StringBuffer players = new StringBuffer();

	public static class Caster extends MediaCaster
	{
		public void registerPlayer(IMediaStreamPlay player)
		{
			players.append("+").append(getMediaCasterId());
			if (getStream() != null)
				return;
			MediaStreamMap streams = getAppInstance().getStreams();
			LiveStreamPlayTest.Source source = (LiveStreamPlayTest.Source)streams.getStreamClientless(streams.getNextStreamIndex(), "source");
			source.setOpen(true);
			source.setName(getMediaCasterId());
			AMFPacket packet = new AMFPacket(8, 1, 6);
			packet.addData(new byte[] {0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0x04, 0x55}, 0, 6);
			packet.setAbsTimecode(500);
			source.packets.add(packet);
			setStream(source);
		}

		public void unregisterPlayer(IMediaStreamPlay player)
		{
			players.append("-").append(getMediaCasterId());
		}

		public void shutdown(boolean immediate)
		{
		}

		public void sessionOpened(IoSession session)
		{
		}

		public void sessionClosed(IoSession session)
		{
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void playsWhatTheStreamsMediaCasterPublishes() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("source", new StreamItem("source", LiveStreamPlayTest.Source.class.getName(), null));
		vhost.getStreamTypes().getStreamDefs().put("caster", new StreamItem("caster", MediaStreamLive.class.getName(), MediaStreamMediaCasterPlay.class.getName()));
		String casterType = new MediaStreamMediaCasterPlay().mediaCasterType;
		vhost.getMediaCasterList().getMediaCasterDefs().put(casterType, new MediaCasterItem(casterType, Caster.class.getName(), "caster"));
		IApplicationInstance appInstance = new Application("caster", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());

		Client client = new Client(vhost, 7);
		client.init(appInstance);
		client.setStreamType("caster");
		IMediaStream viewer = appInstance.getStreams().getStream(client, 1, true);
		assertTrue(viewer.getPlayer() instanceof MediaStreamMediaCasterPlay);
		viewer.setOpen(true);
		viewer.setPlay(true);
		viewer.setName("cam", null, viewer.getExt(), "", -2, -1, 1);
		client.addPlayStreams(viewer);
		viewer.getPlayer().startPlay();
		assertEquals("+cam", players.toString());
		assertTrue(viewer.getPlayer().play());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		viewer.getPlayer().play(out, viewer.getRespAMFAudioObj(), viewer.getRespAMFVideoObj(), viewer.getRespAMFDataObj(), new long[8]);
		String sent = new String(out.toByteArray(), "ISO-8859-1");
		assertTrue(sent.contains(new String(new byte[] {0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0x04, 0x55}, "ISO-8859-1")));

		viewer.getPlayer().close();
		assertEquals("+cam-cam", players.toString());
	}
}
