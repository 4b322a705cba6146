package com.lanteza.wms.httpstreamer.mpegdashstreaming;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.MediaReaderMP3MPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.medialist.MediaListReaderSMIL;
import com.lanteza.wms.mediareader.MediaReaderTestSetup;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MPEG-DASH live: a published H.264 + AAC stream through the vhost's MPEG-DASH packetizer, its writer and the packet
 * handler that cuts it into chunks. The packetizer and stream type definitions and the application's packetizer list
 * stand behind hidden config tags, so the test sets up the definitions as the config would and hands the packets of
 * the published stream to the packetizer as its event runner does. The job stops where the writer makes the chunk's
 * MP4 boxes: MP4FragmentWriter names each box through a hidden string (an empty name it cannot copy), so no segment,
 * index or manifest follows; the test covers the chunk up to there as the writer keeps it for the live repeater.
 */
public class MPEGDashLiveTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// SPS (baseline, level 1.3, 320x240, POC type 2) and PPS, in an AVCDecoderConfigurationRecord
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xDA, 0x05, 0x07, (byte)0xE4};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	static AMFPacket packet(int type, long timecode, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	static byte[] avcConfig()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x0D, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length});
		out.writeBytes(SPS);
		out.writeBytes(new byte[] {1, 0, (byte)PPS.length});
		out.writeBytes(PPS);
		return out.toByteArray();
	}

	static byte[] videoFrame(boolean key, int n)
	{
		byte[] frame = new byte[5 + 4 + 40];
		frame[0] = (byte)(key ? 0x17 : 0x27);
		frame[1] = 1;
		frame[8] = 40;
		frame[9] = (byte)(key ? 0x65 : 0x41);
		frame[10] = (byte)n;
		return frame;
	}

	@Test
	public void aLiveStreamIsCutIntoChunksFromItsKeyFrames() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("mpegdashstreamingpacketizer",
				new LiveStreamPacketizerItem("mpegdashstreamingpacketizer", LiveStreamPacketizerMPEGDash.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.getRoot().getPath());
		appInstance.setStreamKeyDir(tmp.getRoot().getPath());

		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "live");
		stream.setName("cam");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)appInstance.getStreams().getLiveStreamPacketizer("cam", "mpegdashstreamingpacketizer", true);
		assertNotNull(packetizer);
		packetizer.internalStartStream(stream);

		// 31 s: video at 25 fps with a key frame every 2 s, AAC (44.1 kHz stereo) frames of 1024 samples
		packetizer.internalHandlePacket(stream, packet(9, 0, avcConfig()));
		packetizer.internalHandlePacket(stream, packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		long audioTime = 0;
		int audioFrame = 0;
		for (int f = 0; f < 31 * 25; f++)
		{
			long videoTime = f * 40L;
			for (; audioTime <= videoTime; audioTime = (++audioFrame * 1024L * 1000L) / 44100L)
			{
				byte[] aac = new byte[2 + 30];
				aac[0] = (byte)0xAF;
				aac[1] = 1;
				packetizer.internalHandlePacket(stream, packet(8, audioTime, aac));
			}
			packetizer.internalHandlePacket(stream, packet(9, videoTime, videoFrame(f % 50 == 0, f)));
		}
		// the writer holds packets for its sort time (wall clock); a later packet hands on the held ones
		Thread.sleep(700);
		packetizer.internalHandlePacket(stream, packet(9, 31 * 1000L, videoFrame(true, 0)));

		// what the writer took from the stream's codec config packets
		MediaCodecInfoVideo video = packetizer.getCodecInfoVideo();
		assertEquals(320, video.getVideoWidth());
		assertEquals(240, video.getVideoHeight());
		MediaCodecInfoAudio audio = packetizer.getCodecInfoAudio();
		assertEquals(44100, audio.getAudioSampleFrequency());
		assertEquals(2, audio.getAudioChannels());

		// the first chunk as the writer keeps it for the live repeater: its start, then the stream's packets from a key frame
		List<MPEGDashRepeaterHolder> items = new ArrayList<MPEGDashRepeaterHolder>();
		packetizer.getRepeaterItemsMPEGDash(items, -1);
		int at = 0;
		while (at < items.size() && items.get(at).getRepeaterType() != MPEGDashRepeaterHolder.REPEATER_START)
			at++;
		assertTrue(at < items.size());
		assertEquals(7, items.get(at).getVideoCodec());
		assertEquals(10, items.get(at).getAudioCodec());
		boolean[] types = new boolean[10];
		LiveStreamPacketizerPacketHolder firstVideo = null;
		long from = Long.MAX_VALUE, to = -1;
		for (int i = at + 1; i < items.size(); i++)
		{
			int repeaterType = items.get(i).getRepeaterType();
			if (repeaterType == MPEGDashRepeaterHolder.REPEATER_START || repeaterType == MPEGDashRepeaterHolder.REPEATER_END)
				break;
			if (repeaterType != MPEGDashRepeaterHolder.REPEATER_TS)
				continue;
			LiveStreamPacketizerPacketHolder holder = items.get(i).getHolder();
			types[holder.getType()] = true;
			if (firstVideo == null && holder.getType() == 9)
				firstVideo = holder;
			from = Math.min(from, holder.getTimecode());
			to = Math.max(to, holder.getTimecode());
		}
		assertTrue(types[8] && types[9]);
		assertTrue(firstVideo.isKey());
		assertTrue("chunk " + from + "-" + to, to - from >= 9000);
	}

	static byte[] wire(MPEGDashRepeaterHolderSerialized message)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(message.header, message.hoffset, message.hlen);
		if (message.data != null)
			out.write(message.data, message.doffset, message.dlen);
		return out.toByteArray();
	}

	@Test
	public void liveRepeaterMessagesSurviveTheirWireForm() throws Exception
	{
		// a media packet: its holder's time, type, codec, key flag and bytes
		AMFPacket amf = packet(9, 4000, videoFrame(true, 7));
		LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amf, 9, 7, false, 4000, 4000);
		holder.setKey(true);
		MPEGDashRepeaterHolderSerialized message = new MPEGDashRepeaterHolder(12, 3, holder).serialize();
		assertEquals(9, message.type);
		byte[] bytes = wire(message);
		MPEGDashRepeaterHolder received = MPEGDashRepeaterHolder.deserialize(bytes, 0, bytes.length);
		assertEquals(MPEGDashRepeaterHolder.REPEATER_TS, received.getRepeaterType());
		assertEquals(12, received.getSequence());
		assertEquals(4000, received.getHolder().getTimecode());
		assertEquals(9, received.getHolder().getType());
		assertEquals(7, received.getHolder().getCodec());
		assertTrue(received.getHolder().isKey());
		assertArrayEquals(amf.getData(), received.getHolder().getPacket().getData());

		// a chunk start: stream mode, codecs and the origin's context
		bytes = wire(new MPEGDashRepeaterHolder(13, 4, 1, 7, 10, 8000, "origin/live/cam", null).serialize());
		received = MPEGDashRepeaterHolder.deserialize(bytes, 0, bytes.length);
		assertEquals(MPEGDashRepeaterHolder.REPEATER_START, received.getRepeaterType());
		assertEquals(8000, received.getTimecode());
		assertEquals(1, received.getStreamMode());
		assertEquals(7, received.getVideoCodec());
		assertEquals(10, received.getAudioCodec());
		assertEquals("origin/live/cam", received.getOriginRepeaterContext());

		// a message whose length runs past the bytes received is not taken
		received = MPEGDashRepeaterHolder.deserialize(bytes, 0, bytes.length - 1);
		assertEquals(0, received.getRepeaterType());
	}

	@Test
	public void initSegmentTrackDefaultsMarkAudioSyncAndVideoNonSync()
	{
		// the trex box's last field: default sample flags for samples the run box gives none
		MP4FragmentWriterMedia audio = new MP4FragmentWriterMedia(), video = new MP4FragmentWriterMedia();
		audio.trackType = 8;
		byte[] a = new byte[64], v = new byte[64];
		int end = MP4FragmentWriter.writeAtomTREX(a, 0, null, audio);
		MP4FragmentWriter.writeAtomTREX(v, 0, null, video);
		assertArrayEquals(new byte[] {0, 0, 0, 0}, Arrays.copyOfRange(a, end - 4, end));
		assertArrayEquals(new byte[] {0, 1, 0, 0}, Arrays.copyOfRange(v, end - 4, end));
	}

	/** The MPEG-DASH MP3 reader on a random access reader that opens a file (see MediaReaderTestSetup). */
	public static class MP3Dash extends MediaReaderMP3MPEGDash
	{
		public MP3Dash()
		{
			randomAccessReaderClass = MediaReaderTestSetup.ReadableFile.class.getName();
		}
	}

	@Test
	public void aPlaylistRenditionIsFoundByItsBitrate() throws Exception
	{
		// a VOD SMIL playlist: the index item asks the vhost's list for the reader named by the rendition's
		// stream prefix, which the hidden prefix strings leave empty
		VHost vhost = new VHost("_defaultVHost_");
		MediaReaderItem mp3 = new MediaReaderItem("", MP3Dash.class.getName());
		mp3.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("", mp3);
		MediaReaderItem smil = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		smil.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", smil);
		HTTPStreamerItem item = new HTTPStreamerItem();
		item.setName("mpegdashstreaming");
		item.setBaseClass(HTTPStreamerAdapterMPEGDashStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextMPEGDashStreamer.class.getName());
		vhost.getHTTPStreamerList().addHTTPStreamerDef(item);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.getRoot().getPath());
		MediaReaderMP3Test.writeMP3(new File(tmp.getRoot(), "song.mp3"));
		Files.writeString(new File(tmp.getRoot(), "song.smil").toPath(), "<smil><head/><body><switch>"
				+ "<video src=\"song\" system-bitrate=\"128000\"><param name=\"audioBitrate\" value=\"128000\"/></video>"
				+ "</switch></body></smil>");
		IHTTPStreamerApplicationContext context = appInstance.getHTTPStreamerApplicationContext("mpegdashstreaming", true);

		// the index as a manifest request makes it, then its rendition by the bitrate it was indexed with
		HTTPStreamerSessionMPEGDash session = new HTTPStreamerSessionMPEGDash();
		HTTPStreamerMPEGDashIndex index = (HTTPStreamerMPEGDashIndex)session.getIndex(context, session, "song.smil", "smil", "song", 0, -1, 0, null, null);
		assertNotNull(index);
		assertEquals("song", index.bitrateStrToStreamName("128000"));
		assertEquals("song", index.bitrateAudioStrToStreamName("128000"));
		assertNull(index.bitrateStrToStreamName("64000"));
	}
}
