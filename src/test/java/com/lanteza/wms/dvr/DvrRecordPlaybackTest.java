package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.dvr.impl.DvrStartDurationPlaylistRequestDelegate;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 10: a live stream's DVR recording in an application, as the DVR recorder hands its chunks to the stream's DVR
 * manager, and a playlist request by start and duration answered from the store. The recorder itself stands behind
 * the licence, which stays in force. The config is hidden: the test adds the store, manager and recorder definitions
 * and the storage folder; the store's class name settings all read one hidden key, which the test gives the file
 * system class. An archived recording (whose loader class name is hidden) is loaded as the loader would, and the
 * recording goes on in it. Chunks aren't written (the MP4 atom names are hidden), so the manifest holds the time map
 * the store made; the test adds the chunk entries the store would have made for them.
 */
public class DvrRecordPlaybackTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static DvrPacketHolder chunk(int type, long start, long utc)
	{
		DvrPacketHolder group = new DvrPacketHolder();
		group.setType(type);
		group.setPacketTimecode(start);
		group.setUtcTimecode(utc);
		for (int i = 0; i < 2; i++)
		{
			AMFPacket packet = new AMFPacket(type, 1000, 16);
			packet.addData(new byte[16], 0, 16);
			group.addHolder(new DvrPacketHolder(new DvrAMFPacket(packet, utc + i * 1000), type, type == 9 ? 7 : 10, false, start + i * 1000, (start + i * 1000) * 90));
		}
		return group;
	}

	/** a live application with a DVR store, packetizer and recorder in a temporary folder */
	private IApplicationInstance dvrAppInstance()
	{
		VHost vhost = new VHost("_defaultVHost_");
		DvrStoreItem storeItem = new DvrStoreItem("dvrstore");
		storeItem.getProperties().setProperty("", DvrDefaultFileSystem.class.getName());
		vhost.getDvrStoreList().addDvrStoreDef(storeItem);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("dvrstreamingpacketizer", new LiveStreamPacketizerItem("dvrstreamingpacketizer", DvrLiveStreamManager.class.getName()));
		vhost.getDvrRecorderList().getDvrRecorderDefs().put("dvrrecorder", new DvrRecorderItem("dvrrecorder", LiveStreamDvrRecorder.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.getDvrApplicationContext().setStorageDir(tmp.getRoot().getPath());
		appInstance.getDvrApplicationContext().setStoreName("dvrstore");
		appInstance.setDvrRecorderList("dvrrecorder");
		return appInstance;
	}

	@Test
	public void aLiveStreamIsRecordedIntoItsStoreAndAPlaylistIsAnsweredFromIt() throws Exception
	{
		IApplicationInstance appInstance = dvrAppInstance();

		// the recorder list creates no unlicensed recorder
		assertNull(appInstance.getStreams().getDvrRecorder("cam", "dvrrecorder", true));

		// the recorder's DVR manager, with the application's DVR folder
		IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, "dvrstreamingpacketizer", "cam", true);
		assertTrue(manager instanceof DvrLiveStreamManager && manager.canRecord());
		assertTrue(new File(tmp.getRoot(), appInstance.getContextStr()).isDirectory());
		DvrManifestHolder archived = new DvrManifestHolder();
		archived.setProperty("", "true");
		IDvrStreamStore store = manager.loadArchivedStore("cam.0", archived);
		assertSame(store, manager.getStreamStore("cam.0"));
		assertTrue(new File(tmp.getRoot(), appInstance.getContextStr() + File.separator + "cam.0").isDirectory());

		// recording goes on in the archived store; three 2 s chunks of video and audio
		assertSame(store, manager.startRecording());
		assertTrue(store.isRecording() && store.isLive());
		long utc = 1700000000000L;
		for (int c = 0; c < 3; c++)
			assertEquals(-1, manager.storeChunks(2000, chunk(9, 10000 + c * 2000, utc + c * 2000), 2000, chunk(8, 10000 + c * 2000, utc + c * 2000), -1, null).index);
		IDvrTimeMap timeMap = store.getManifest().getTimeMap();
		assertEquals(1, timeMap.getTimeMap().size());
		assertEquals(4000, timeMap.toDvr(14000, DvrTimeScale.PACKET_TIME));
		assertEquals(4000, timeMap.toDvr(utc + 4000, DvrTimeScale.UTC_TIME));

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int c = 0; c < 3; c++)
			for (int type = 8; type <= 9; type++)
				entries.add(new DvrManifestChunkEntry(type, c, c * 2000, c * 2000 + 2000, 10000 + c * 2000, utc + c * 2000, new DvrChunkArtifact("0", type + "_" + c, 100)));
		manager.addManifestEntries("cam.0", entries, null);

		// a jump in the packet times maps the next chunk to where the recording ends
		manager.storeChunks(2000, chunk(9, 50000, utc + 60000), 2000, chunk(8, 50000, utc + 60000), -1, null);
		assertEquals(2, timeMap.getTimeMap().size());
		assertEquals(7000, timeMap.toDvr(51000, DvrTimeScale.PACKET_TIME));
		assertEquals(3000, timeMap.toDvr(13000, DvrTimeScale.PACKET_TIME));

		// start and duration read one hidden query key: a value N asks for [N, 2N]
		DvrStartDurationPlaylistRequestDelegate delegate = new DvrStartDurationPlaylistRequestDelegate();
		Map<String, String> query = Collections.singletonMap("", "2000");
		DvrPlaylistRequest live = delegate.getDvrPlaylistRequest(null, store, query);
		assertEquals(2000, live.getPlaylistStart());
		assertEquals(4000, live.getPlaylistEnd());

		// once stopped, the recording bounds the request
		assertSame(store, manager.stopRecording());
		assertFalse(store.isLive());
		DvrPlaylistRequest recorded = delegate.getDvrPlaylistRequest(null, store, Collections.singletonMap("", "4000"));
		assertEquals(4000, recorded.getPlaylistStart());
		assertEquals(6000, recorded.getPlaylistEnd());
		recorded = delegate.getDvrPlaylistRequest(null, store, Collections.<String, String>emptyMap());
		assertEquals(0, recorded.getPlaylistStart());
		assertEquals(6000, recorded.getPlaylistEnd());

		// a stopped recording with no entries yet has no default range, which the request keeps as the default delegate does
		List<IDvrStreamStore> empty = Collections.singletonList(manager.loadArchivedStore("cam.1", archived));
		assertNull(new DvrBasePlaylistRequestDelegate().getDvrPlaylistRequest(null, empty, query));
		assertNull(delegate.getDvrPlaylistRequest(null, empty, query));
	}

	@Test
	public void theTimeMapTakesItsUtcTimeFromTheVideoChunk() throws Exception
	{
		IApplicationInstance appInstance = dvrAppInstance();
		IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, "dvrstreamingpacketizer", "cam", true);
		DvrManifestHolder archived = new DvrManifestHolder();
		archived.setProperty("", "true");
		IDvrStreamStore store = manager.loadArchivedStore("cam.0", archived);
		assertSame(store, manager.startRecording());

		// the audio starts 10 ms before the video and carries a UTC time 500 ms off the video's
		long utc = 1700000000000L;
		manager.storeChunks(2000, chunk(9, 10000, utc), 2000, chunk(8, 9990, utc + 500), -1, null);
		TimeMapRecord record = store.getManifest().getTimeMap().getTimeMap().get(0);
		assertEquals(9990, record.getPacketTimecode());
		assertEquals(utc - 10, record.getUtcTimecode());
	}

	@Test
	public void aStreamWithAc3AudioIsRecordedWithItsAudio() throws Exception
	{
		IMediaStream stream = new MediaStreamLive();
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(1);

		// the recorder stands behind the licence: a chunk writer that keeps the packets the handler hands it
		final List<DvrPacketHolder> added = new ArrayList<DvrPacketHolder>();
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(new IDvrPacketWriter()
		{
			public boolean canRecordAudio() { return true; }
			public boolean canRecordVideo() { return true; }
			public boolean canRecordData() { return true; }
			public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo) { }
			public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo) { }
			public void startChunk(int msgType, int videoCodecId, int audioCodecId, long pts, long dts) { }
			public void addToChunk(DvrPacketHolder holder) { added.add(holder); }
			public void endChunk(long videoTime, long audioTime) { }
			public void sendOnMetadata(long pts, AMFPacket metadata) { }
		});
		handler.initCapabilities(true, true, true);
		handler.startStream(stream);

		// 6 s: H.264 at 25 fps with a key frame every 2 s, AC-3 frames of 32 ms (48 kHz, 1536 samples)
		byte[] ac3 = {0x1F, 0x0B, 0x77, 0, 0, 0x0A, 0x40, 0x40, 0, 0, 0, 0};
		for (int f = 0, a = 0; f < 150; f++)
		{
			for (; a * 32 <= f * 40; a++)
				handler.handlePacket(stream, avPacket(8, a * 32, 32, ac3));
			handler.handlePacket(stream, avPacket(9, f * 40, 40, new byte[] {(byte)(f % 50 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 1, 0x41}));
		}
		int audio = 0;
		for (DvrPacketHolder holder : added)
			audio += holder.getType() == 8 ? holder.getPacketCount() : 0;
		assertTrue("audio packets " + audio, audio >= 100);
	}

	private static DvrAMFPacket avPacket(int type, long time, long duration, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		packet.setTimecodes(duration, time);
		return new DvrAMFPacket(packet, 1700000000000L + time);
	}
}
