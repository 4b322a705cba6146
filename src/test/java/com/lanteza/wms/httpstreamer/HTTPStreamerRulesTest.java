/*
 * Checks a set of HTTP streaming helpers, one area per test. The areas are Range header parsing
 * and the 206 it leads to, and DVR chunk URL parsing. Others are a DVR repeater message's
 * serialize and deserialize round trip, and the byte count of a DVR live repeater player. The rest
 * cover URL parameter encoding, encryption key files, repeater key wrapping, session ids with
 * their watchdog expiry, and which SMIL renditions a Smooth Streaming index opens. The DVR and
 * Smooth Streaming tests build their vhost definitions in code and keep their files in the
 * TemporaryFolder, which JUnit deletes after each test.
 */
package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrChunkFragmentId;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerSessionDvrChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessions;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.medialist.MediaListReaderSMIL;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void byteRangesTakeTheFirstRangeAndRejectWhatIsNotOne() throws Exception
	{
		// The end is inclusive, so 100-199 covers 199 - 100 + 1 = 100 bytes.
		HTTPStreamerByteRange range = HTTPStreamerByteRange.parse("bytes=100-199");
		assertEquals(100, range.getRangeStart());
		assertEquals(100, range.getRangeLen());
		// Spaces around the unit and the equals sign are tolerated, and an open end gives a length
		// of Long.MAX_VALUE.
		range = HTTPStreamerByteRange.parse(" bytes = 500- ");
		assertEquals(500, range.getRangeStart());
		assertEquals(Long.MAX_VALUE, range.getRangeLen());
		// A suffix range, the last 50 bytes, has no start, so the start comes back negative and
		// the count is kept in the length.
		range = HTTPStreamerByteRange.parse("bytes=-50");
		assertTrue(range.getRangeStart() < 0);
		assertEquals(50, range.getRangeLen());
		// Of several ranges only the first, 0-1, is read, giving a length of 2.
		assertEquals(2, HTTPStreamerByteRange.parse("bytes=0-1,10-20").getRangeLen());
		// Each of these yields null instead of throwing: no value, another unit, an end before the
		// start, a non-numeric start, a zero-length suffix and a value with no dash.
		for (String bad : new String[] {null, "items=0-1", "bytes=5-2", "bytes=x-3", "bytes=-0", "bytes=7"})
			assertNull(bad, HTTPStreamerByteRange.parse(bad));

		// a body sent for a range from byte 0 that ends early is partial content
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		// The anonymous subclass adds a package-level send so the test can reach setResponseBody.
		// A 10-byte body against the range 0-1 sends 2 bytes, and since those stop short of the
		// 10, the code is 206.
		int sent = new HTTPStreamerAdapterDvrChunkStreamer()
		{
			int send(HTTPStreamerByteRange range, HTTPStreamerResponse resp) throws IOException
			{
				return setResponseBody(new byte[10], range, resp);
			}
		}.send(HTTPStreamerByteRange.parse("bytes=0-1"), new HTTPStreamerResponse(response));
		assertEquals(2, sent);
		assertEquals(206, response.getResponseCode());
	}

	@Test
	public void dvrChunkRequestsNameTypesAndAnIndexRange()
	{
		// The path before chunk_ and the query after the question mark are both ignored. The t
		// part carries dash-separated types, s the start index and e the end index.
		DvrChunkFragmentId id = DvrChunkFragmentId.parseURL("dvr/myStream/chunk_t8-9_s12_e15.dvrc?x=1");
		assertEquals(Arrays.asList(8, 9), id.getTypes());
		assertEquals(12, id.getStartIndex());
		assertEquals(15, id.getEndIndex());
		// With no e part, the end index falls back to the start, 7.
		id = DvrChunkFragmentId.parseURL("chunk_t9_s7");
		assertEquals(7, id.getEndIndex());
		// A type that is not a number leaves the type list empty rather than failing the parse.
		assertTrue(DvrChunkFragmentId.parseURL("chunk_tx_s").getTypes().isEmpty());
	}

	@Test
	public void dvrEntriesRecordedOnTheOriginReachTheRepeater()
	{
		// entries a store records itself carry no origin context
		List<DvrManifestEntry> entries = Collections.<DvrManifestEntry>singletonList(new DvrManifestChunkEntry(9, 4, 8000, 10000, 18000, 1700000008000L, new DvrChunkArtifact("0", "9_4", 100)));
		DvrRepeaterHolder origin = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 3, "myStream.0", entries, null);
		DvrRepeaterHolderSerialized message = origin.serialize(null, null, null);
		assertNotNull(message.getHeader());
		// Deserialization reads only the header bytes from getHoffset for getHlen bytes. The type,
		// the versioned name and the entry's index and timecodes therefore all travel in the
		// header.
		DvrRepeaterHolder repeater = DvrRepeaterHolder.deserialize(message.getHeader(), message.getHoffset(), message.getHlen(), null, null);
		assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, repeater.getRepeaterType());
		assertEquals("myStream.0", repeater.getVersionedStreamName());
		assertNull(repeater.getOriginRepeaterContext());
		assertEquals(1, repeater.getManifestEntries().size());
		DvrManifestEntry entry = repeater.getManifestEntries().get(0);
		assertEquals(4, entry.getIndex());
		assertEquals(8000, entry.getStartTimecode());
		assertEquals(10000, entry.getStopTimecode());
	}

	@Test
	public void aDvrRepeaterPlayerCountsTheBytesItSends() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		DvrStoreItem storeItem = new DvrStoreItem("dvrstore");
		storeItem.getProperties().setProperty("", DvrDefaultFileSystem.class.getName());
		vhost.getDvrStoreList().addDvrStoreDef(storeItem);
		// The DVR store, packetizer, stream type, storage directory and recorder list are all set
		// in code, on the vhost and application. This lets getStreamManager build a recording
		// manager for cam without config files.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("dvrstreamingpacketizer", new LiveStreamPacketizerItem("dvrstreamingpacketizer", DvrLiveStreamManager.class.getName()));
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.getDvrApplicationContext().setStorageDir(tmp.getRoot().getPath());
		appInstance.getDvrApplicationContext().setStoreName("dvrstore");
		appInstance.setDvrRecorderList("dvrrecorder");
		IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, "dvrstreamingpacketizer", "cam", true);
		IDvrStreamStore store = manager.startRecording();
		assertTrue(store != null && store.canPlay());

		Client client = new Client(vhost, 7);
		client.init(appInstance);
		client.setStreamType("live");
		// The viewer is stream 1 of client 7, set to the same packetizer and stream name as the
		// recording.
		IMediaStream viewer = appInstance.getStreams().getStream(client, 1, true);
		viewer.setLiveStreamPacketizer("dvrstreamingpacketizer");
		viewer.setName("cam");
		DvrLiveRepeaterPlayer player = new DvrLiveRepeaterPlayer();
		player.init(viewer, appInstance.getStreams());

		// the first round sends the store's initial repeater items
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// play writes into out and returns the count it wrote, so the two must match. A non-empty
		// out shows the first round had items to send.
		int sent = player.play(out, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[8]);
		assertTrue(out.size() > 0);
		assertEquals(out.size(), sent);
	}

	@Test
	public void urlParamsKeyFilesAndRepeaterKeysRoundTrip() throws Exception
	{
		String value = "ngrp:my stream_all/a-b.c";
		String encoded = HTTPStreamerUtils.urlEncodeParam(value);
		// None of underscore, space or dot survives encoding, and decoding restores the original
		// value exactly.
		assertFalse(encoded.contains("_") || encoded.contains(" ") || encoded.contains("."));
		assertEquals(value, HTTPStreamerUtils.urlDecodeParam(encoded));
		// urlEncode writes a space as %20, not as the plus sign of form encoding.
		assertEquals("a%20b", HTTPStreamerUtils.urlEncode("a b"));
		assertEquals(8, HTTPStreamerUtils.getRandomString(8).length());

		File keyFile = tmp.newFile("stream.key");
		// The file holds a comment line, a colon-separated pair, an equals-separated pair and a
		// line with neither. The size check of 2 shows that only the two pairs are kept.
		Files.write(keyFile.toPath(), "# comment\ncenc-key-id: 0123\nURL=http://127.0.0.1:8080/key\nbroken\n".getBytes("UTF-8"));
		Map<String, String> keys = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		// The key written in lower case is found in upper case, and the one written in upper case
		// is found in lower case, so lookups ignore case.
		assertEquals("0123", keys.get("CENC-KEY-ID"));
		assertEquals("http://127.0.0.1:8080/key", keys.get("url"));
		assertEquals(2, keys.size());

		byte[] key = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		// The key is wrapped with a secret and a stream path. The same pair unwraps to the
		// original 16 bytes, while another path gives different bytes rather than an error.
		byte[] wrapped = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(key, "secret", "origin/app/stream");
		assertFalse(Arrays.equals(key, wrapped));
		assertArrayEquals(key, LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(wrapped, "secret", "origin/app/stream"));
		assertFalse(Arrays.equals(key, LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(wrapped, "secret", "other")));
		// With null as its second argument, repeaterKeyToEncryptionKey returns the key bytes
		// unchanged.
		assertArrayEquals(key, LiveRepeaterKey.repeaterKeyToEncryptionKey(key, null));
	}

	@Test
	public void sessionsGetUniqueIdsKeepOriginIdsAndTimeOut()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions();
		IHTTPStreamerSession session = new HTTPStreamerSessionDvrChunk();
		// A requested id not yet in use is granted as it is. Once a registered session holds it,
		// the same request yields a different id.
		session.setSessionId(sessions.getNextSessionId("123"));
		assertEquals("123", session.getSessionId());
		session.setSessionTimeout(1000);
		session.setTimeoutSession(true);
		sessions.addSession(session);
		assertNotEquals("123", sessions.getNextSessionId("123"));
		assertSame(session, sessions.getSession("123", false));

		// Origin ids map to session ids deterministically: the same origin id gives the same
		// result each time, and another stream's id gives another.
		String originId = sessions.httpOriginIdToSessionId("vhost/app/stream/cupertino");
		assertEquals(originId, sessions.httpOriginIdToSessionId("vhost/app/stream/cupertino"));
		assertNotEquals(originId, sessions.httpOriginIdToSessionId("vhost/app/other/cupertino"));

		// The session is touched at 10000 with a timeout of 1000. It survives a watchdog run at
		// 10500, 500 ms idle, and is removed and deactivated by one at 11001, 1001 ms idle.
		session.touch(10000);
		sessions.doWatchdog(10500);
		assertSame(session, sessions.getSession("123", false));
		sessions.doWatchdog(11001);
		assertNull(sessions.getSession("123", false));
		assertFalse(session.isActive());
	}

	@Test
	public void aSmoothStreamingPlaylistServesItsFirstAudioRendition() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		MediaReaderItem smil = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		smil.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", smil);
		HTTPStreamerItem item = new HTTPStreamerItem();
		item.setName("smoothstreaming");
		item.setBaseClass(HTTPStreamerAdapterSmoothStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextSmoothStreamer.class.getName());
		vhost.getHTTPStreamerList().addHTTPStreamerDef(item);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.getRoot().getPath());
		Files.writeString(new File(tmp.getRoot(), "clip.smil").toPath(), "<smil><head/><body><switch>"
				+ "<video src=\"clip_800\" system-bitrate=\"800000\"/>"
				+ "<audio src=\"clip_en\" system-bitrate=\"64000\" systemLanguage=\"en\"/>"
				+ "<audio src=\"clip_fr\" system-bitrate=\"64000\" systemLanguage=\"fr\"/>"
				+ "</switch></body></smil>");

		// the index as the session makes it; the entries it opens are noted as it opens them
		List<String> opened = new ArrayList<String>();
		// The subclass records each entry that indexEntry is asked to index, in order, then passes
		// it on unchanged to the base class.
		HTTPStreamerSmoothStreamerIndexPlaylist index = new HTTPStreamerSmoothStreamerIndexPlaylist()
		{
			protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
			{
				opened.add((entry.isAudio() ? "audio " : "video ") + entry.getStreamName());
				return super.indexEntry(entry);
			}
		};
		index.init(new HTTPStreamerSessionSmoothStreamer(), appInstance.getHTTPStreamerApplicationContext("smoothstreaming", true), "smil", "clip", 0, -1, 0, null);
		index.open();
		index.indexFile();
		// Of the three SMIL renditions, the index opens the video and the first audio, en. The
		// second audio, fr, is never opened.
		assertEquals(Arrays.asList("video clip_800", "audio clip_en"), opened);
	}
}
