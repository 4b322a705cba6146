package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderMP3SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.mediareader.MediaReaderTestSetup;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HDS: an MP3 file through an HDS session's index into F4F fragments (an mdat box of FLV tags), and a live
 * packetizer's bootstrap. The HTTP streamer and media reader definitions stand behind hidden config tags; the name
 * the index looks its reader up by is made of hidden strings too (it reads as ""), so the test sets the reader up
 * under that name, as the config would under the real one. The f4m manifest and the abst box name their parts
 * through hidden strings, so the test checks the abst box's size and flags and the fragments behind them. The live
 * packetizer's startChunk copies a box name from a hidden string, so the live case starts and ends its chunks
 * through startChunkTS and endChunkTS, which startChunk and endChunk call.
 */
public class SanJoseStreamingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class MP3SanJose extends MediaReaderMP3SanJose
	{
		public MP3SanJose()
		{
			randomAccessReaderClass = MediaReaderTestSetup.ReadableFile.class.getName();
		}
	}

	@Test
	public void anMP3FileIsServedAsFragmentsOfFLVTags() throws Exception
	{
		File dir = tmp.newFolder();
		MediaReaderMP3Test.writeMP3(new File(dir, "song.mp3"));
		VHost vhost = new VHost("_defaultVHost_");
		MediaReaderItem reader = new MediaReaderItem("", MP3SanJose.class.getName());
		reader.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("", reader);
		HTTPStreamerItem item = new HTTPStreamerItem();
		item.setName("sanjosestreaming");
		item.setBaseClass(HTTPStreamerAdapterSanJoseStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextSanJoseStreamer.class.getName());
		vhost.getHTTPStreamerList().addHTTPStreamerDef(item);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(dir.getPath());

		HTTPStreamerApplicationContextSanJoseStreamer context = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext("sanjosestreaming", true);
		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		IHTTPStreamerSanJoseIndex index = session.getIndex(context, session, "song", "", "song", 0, -1, 0, new TimedTextRequest(), null);
		assertNotNull(index);

		// the bootstrap: an abst box whose size counts the box
		byte[] abst = index.getABSTData(null);
		assertTrue(abst.length > 8);
		assertEquals(abst.length, ((abst[0] & 0xff) << 24) | ((abst[1] & 0xff) << 16) | ((abst[2] & 0xff) << 8) | (abst[3] & 0xff));

		// fragment 1: an mdat box whose size counts the box, holding FLV audio tags of the file's MP3 frames in order
		LiveStreamPacketizerSanJoseChunk chunk = index.getChunk(0, 1);
		assertNotNull(chunk);
		assertTrue(chunk.isFillSuccessful());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] f4f = out.toByteArray();
		assertEquals(f4f.length, ((f4f[0] & 0xff) << 24) | ((f4f[1] & 0xff) << 16) | ((f4f[2] & 0xff) << 8) | (f4f[3] & 0xff));
		assertEquals("mdat", new String(f4f, 4, 4));
		int tags = 0;
		long lastTime = -1;
		for (int pos = 8; pos < f4f.length; tags++)
		{
			assertEquals(8, f4f[pos]);
			int size = ((f4f[pos + 1] & 0xff) << 16) | ((f4f[pos + 2] & 0xff) << 8) | (f4f[pos + 3] & 0xff);
			long time = ((f4f[pos + 7] & 0xffL) << 24) | ((f4f[pos + 4] & 0xff) << 16) | ((f4f[pos + 5] & 0xff) << 8) | (f4f[pos + 6] & 0xff);
			assertTrue(time > lastTime);
			lastTime = time;
			assertEquals(0xff, f4f[pos + 11 + 1] & 0xff);
			assertEquals(tags, f4f[pos + 11 + 6]);
			int tagSize = ((f4f[pos + 11 + size] & 0xff) << 24) | ((f4f[pos + 12 + size] & 0xff) << 16) | ((f4f[pos + 13 + size] & 0xff) << 8) | (f4f[pos + 14 + size] & 0xff);
			assertEquals(11 + size, tagSize);
			pos += 11 + size + 4;
		}
		assertTrue(tags > MediaReaderMP3Test.FRAMES / 2);
	}

	@Test
	public void aLiveBootstrapSetsItsLiveAndUpdateFlags() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("sanjosestreamingpacketizer",
				new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)appInstance.getStreams().getLiveStreamPacketizer("cam", "sanjosestreamingpacketizer", true);

		// two 10 s chunks
		for (int i = 1; i <= 2; i++)
		{
			packetizer.startChunkTS(i, false, LiveStreamPacketizerSanJose.STREAMMODE_TS, 7, 10, (i - 1) * 10000L, "", null, null);
			packetizer.endChunkTS(i * 10000L);
		}

		// abst: size, type, version 1 and flags 0, the bootstrap version, then profile (2 bits), live, update and 4 reserved bits
		byte[] abst = packetizer.getABSTFullData();
		int version = packetizer.getABSTBoostrapVersion();
		byte[] head = {1, 0, 0, 0, (byte)(version >> 24), (byte)(version >> 16), (byte)(version >> 8), (byte)version};
		int at = 4;
		while (!Arrays.equals(head, Arrays.copyOfRange(abst, at, at + head.length)))
			at++;
		assertEquals(0x20 | 0x10, abst[at + head.length] & 0xff);
	}
}
