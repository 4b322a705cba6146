/*
 * Feeds synthetic media packets and small files through the HLS packetizers, indexes and
 * encryptors, then takes the resulting segments apart byte by byte. Helpers at the top build the
 * packets: an AVC config record, video frames carrying a single NAL unit, and AAC frames. Other
 * helpers parse MPEG-TS: pes collects one PID's payloads, streamTypes reads the PMT entries and
 * pts reads a PES time stamp. The VOD tests share vodContext to stand up a vhost and application,
 * and the MP4 test routes a key callback into the static keyCalls list.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastBufferBase;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderMP3Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ICupertinoChunkWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListReaderSMIL;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.mediareader.MediaReaderTestSetup;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HLS: a live stream through the vhost's packetizer list into MPEG-TS segments (and the messages its live repeater
 * sends an edge); an MP3 file through an HLS
 * session's index into packed audio segments; the AES-128 segment key; the request paths. The packetizer, HTTP
 * streamer and media reader definitions stand behind hidden config tags, so the tests set them up as the config
 * would. The playlists' text is made of hidden strings, so the tests check the segments and indexes behind them.
 */
public class CupertinoStreamingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xDA, 0x0A, 0x0F, (byte)0xC8};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	/**
	 * Copies body into a new packet of the given type and gives both of its timecodes the same
	 * value.
	 */
	static AMFPacket packet(int type, long timecode, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	/**
	 * Each parameter set follows a two-byte length whose high byte is 0 and whose low byte is the
	 * array length cast to a byte, so SPS and PPS must each stay under 256 bytes.
	 */
	static byte[] avcConfig()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x0D, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length});
		out.writeBytes(SPS);
		out.writeBytes(new byte[] {1, 0, (byte)PPS.length});
		out.writeBytes(PPS);
		return out.toByteArray();
	}

	/**
	 * A frame is 409 bytes: 5 header bytes, then a 4-byte length of 0x190 = 400, then a 400-byte
	 * NAL unit. The NAL header is 0x65, an IDR slice, for a key frame and 0x41, a non-IDR slice,
	 * otherwise. Byte 10 holds n, truncated to a byte, and the rest stays zero.
	 */
	static byte[] videoFrame(boolean key, int n)
	{
		byte[] frame = new byte[5 + 4 + 400];
		frame[0] = (byte)(key ? 0x17 : 0x27);
		frame[1] = 1;
		frame[7] = 1;
		frame[8] = (byte)0x90;
		frame[9] = (byte)(key ? 0x65 : 0x41);
		frame[10] = (byte)n;
		return frame;
	}

	/**
	 * Joins the chunk's blocks in list order, giving the segment as one array.
	 */
	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/** The payloads of the PES packets (or sections) of a PID in a transport stream, and the random access flags of their starts. */
	static List<byte[]> pes(byte[] ts, int pid, List<Boolean> randomAccess)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		ByteArrayOutputStream current = null;
		int counter = -1;
		// Steps through fixed 188-byte transport packets, each of which must start with the sync
		// byte 0x47. The 13-bit PID is the low 5 bits of byte 1 plus all of byte 2.
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			assertEquals(0x47, ts[pos]);
			if ((((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff)) != pid)
				continue;
			// continuity counters count each PID's packets
			if (counter >= 0)
				assertEquals((counter + 1) & 0x0f, ts[pos + 3] & 0x0f);
			counter = ts[pos + 3] & 0x0f;
			int start = pos + 4;
			// When the adaptation field flag 0x20 is set, the field's length byte at pos + 4 and
			// that many bytes after it are skipped before the payload.
			boolean adaptation = (ts[pos + 3] & 0x20) != 0;
			if (adaptation)
				start += 1 + (ts[pos + 4] & 0xff);
			// The payload unit start bit (0x40 in byte 1) closes the payload being gathered and
			// opens a new one. The random access indicator is bit 0x40 of the adaptation flags at
			// pos + 5, read only when the adaptation field is present and non-empty.
			if ((ts[pos + 1] & 0x40) != 0)
			{
				if (current != null)
					list.add(current.toByteArray());
				current = new ByteArrayOutputStream();
				if (randomAccess != null)
					randomAccess.add(adaptation && ts[pos + 4] > 0 && (ts[pos + 5] & 0x40) != 0);
			}
			current.write(ts, start, pos + 188 - start);
		}
		if (current != null)
			list.add(current.toByteArray());
		return list;
	}

	/** The stream types and PIDs of a segment's PMT. */
	static String streamTypes(byte[] ts, int pmtPid)
	{
		// The section comes back with its pointer field at index 0. That puts the table id at 1,
		// the section length in the low 12 bits of bytes 2 and 3, and program_info_length in bytes
		// 11 and 12.
		byte[] pmt = pes(ts, pmtPid, null).get(0);
		String types = "";
		// The section length counts from byte 4 of this array and includes the 4-byte CRC, which
		// is subtracted so the loop stops before it.
		int sectionEnd = 4 + (((pmt[2] & 0x0f) << 8) | (pmt[3] & 0xff)) - 4;
		// Each entry is 5 bytes, holding the type, a 13-bit PID and a 12-bit descriptor length,
		// followed by its descriptors. The result reads like "1b:100 f:101 ", with type and PID in
		// hex.
		for (int p = 13 + (((pmt[11] & 0x0f) << 8) | (pmt[12] & 0xff)); p < sectionEnd; p += 5 + (((pmt[p + 3] & 0x0f) << 8) | (pmt[p + 4] & 0xff)))
			types += Integer.toHexString(pmt[p] & 0xff) + ":" + Integer.toHexString(((pmt[p + 1] & 0x1f) << 8) | (pmt[p + 2] & 0xff)) + " ";
		return types;
	}

	/**
	 * Reassembles the 33-bit PTS from bytes 9 to 13 of the PES header, dropping each part's marker
	 * bit; the value is in 90 kHz ticks.
	 */
	static long pts(byte[] pes)
	{
		return ((long)(pes[9] & 0x0e) << 29) | ((pes[10] & 0xff) << 22) | ((pes[11] & 0xfe) << 14) | ((pes[12] & 0xff) << 7) | ((pes[13] & 0xfe) >> 1);
	}

	@Test
	public void aLiveStreamIsCutIntoTransportStreamSegments() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("cupertinostreamingpacketizer",
				new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("cam");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		// The packetizer comes from the application's stream list through the vhost definition
		// added above. It is then driven directly through internalStartStream and
		// internalHandlePacket, with no publishing client.
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("cam", "cupertinostreamingpacketizer", true);
		assertNotNull(packetizer);
		packetizer.internalStartStream(stream);

		// 35 s: video at 25 fps with a key frame every 2 s, AAC (44.1 kHz stereo) frames of 1024 samples
		packetizer.internalHandlePacket(stream, packet(9, 0, avcConfig()));
		packetizer.internalHandlePacket(stream, packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		long audioTime = 0;
		int audioFrame = 0;
		for (int f = 0; f < 35 * 25; f++)
		{
			long videoTime = f * 40L;
			// Audio frame k is stamped k * 1024 * 1000 / 44100 ms, truncated, so frame 1 lands at
			// 23 and frame 43 at 998. All audio up to each video time is sent before that video
			// frame, which keeps the packets in time order.
			for (; audioTime <= videoTime; audioTime = (++audioFrame * 1024L * 1000L) / 44100L)
			{
				byte[] aac = new byte[2 + 30];
				aac[0] = (byte)0xAF;
				aac[1] = 1;
				packetizer.internalHandlePacket(stream, packet(8, audioTime, aac));
			}
			// f % 50 == 0 makes every 50th frame a key frame, one every 2 s at 40 ms per frame,
			// and the 875 frames cover 35 s.
			packetizer.internalHandlePacket(stream, packet(9, videoTime, videoFrame(f % 50 == 0, f)));
		}

		int first = packetizer.getFirstChunkId();
		assertTrue(first >= 0 && packetizer.getLastChunkId() > first);
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkById(first);
		// The first segment's duration is accepted anywhere from 9000 to 12000.
		assertTrue("duration " + chunk.getDuration(), chunk.getDuration() >= 9000 && chunk.getDuration() <= 12000);
		byte[] ts = bytes(chunk);
		assertEquals(0, ts.length % 188);

		// the segment starts with its PAT and PMT: program 1 with H.264 and AAC (ADTS)
		List<byte[]> pat = pes(ts, 0, null);
		assertEquals(1, pat.size());
		// The PMT's PID comes from the PAT's first program entry at payload bytes 11 and 12, and
		// the PMT's table id at index 1 must be 2.
		int pmtPid = ((pat.get(0)[11] & 0x1f) << 8) | (pat.get(0)[12] & 0xff);
		assertEquals(2, pes(ts, pmtPid, null).get(0)[1]);
		String types = streamTypes(ts, pmtPid);
		assertTrue(types, types.startsWith("1b:100 f:101 "));

		// video: access units in Annex B from a key frame (random access, SPS and PPS before the IDR slice), times in 90 kHz
		List<Boolean> randomAccess = new ArrayList<Boolean>();
		List<byte[]> video = pes(ts, 0x100, randomAccess);
		assertTrue(video.size() >= 200);
		assertTrue(randomAccess.get(0));
		byte[] au = video.get(0);
		assertEquals(0xe0, au[3] & 0xff);
		// The elementary stream starts after the 9 fixed PES header bytes plus the header data
		// length stored at byte 8. It must open with an access unit delimiter followed by the SPS.
		int es = 9 + (au[8] & 0xff);
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x09, (byte)0xf0, 0, 0, 0, 1, 0x67}, java.util.Arrays.copyOfRange(au, es, es + 11));
		// Consecutive frames 40 ms apart must differ by 40 * 90 = 3600 ticks.
		assertEquals(pts(video.get(1)) - pts(video.get(0)), 40 * 90);

		// audio: ADTS frames of AAC LC, 44.1 kHz, stereo
		byte[] audio = pes(ts, 0x101, null).get(0);
		es = 9 + (audio[8] & 0xff);
		assertEquals(0xff, audio[es] & 0xff);
		assertEquals(0xf1, audio[es + 1] & 0xff);
		assertEquals(0x50, audio[es + 2] & 0xff);
		// The 13-bit ADTS frame length spans bytes 3 to 5 and includes the 7-byte header, so a
		// 30-byte AAC payload gives 37.
		assertEquals(7 + 30, ((audio[es + 3] & 0x03) << 11) | ((audio[es + 4] & 0xff) << 3) | ((audio[es + 5] & 0xe0) >> 5));

		// what the live repeater sends an edge of the segment: its start, then its bytes as they went into it
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		packetizer.getRepeaterItems(items, -1);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		int starts = 0;
		for (CupertinoRepeaterHolder holder : items)
		{
			// Holders for other chunk ids are skipped. Each kept holder is serialized, and the
			// message must carry the holder's own type.
			if (holder.getChunkId() != first)
				continue;
			CupertinoRepeaterHolderSerialized message = holder.serialize();
			assertEquals(holder.getRepeaterType(), message.getType());
			if (holder.getRepeaterType() == 1)
				starts++;
			else if (holder.getRepeaterType() == 3)
				sent.write(message.getData(), message.getDoffset(), message.getDlen());
		}
		assertEquals(1, starts);
		assertArrayEquals(ts, sent.toByteArray());
	}

	@Test
	public void anAudioOnlyWriterGetsAudioOnlyChunksOfAnH264Stream() throws Exception
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		IMediaStream stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("cam");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		// a writer of the audio alone: the stream mode of each chunk it is asked to start
		List<Integer> modes = new ArrayList<Integer>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler();
		handler.setChunkWriter(new ICupertinoChunkWriter()
		{
			public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, long startTimecode, long streamStartTimecode)
			{
				modes.add(streamMode);
			}
			public void addToChunk(CupertinoPacketHolder packetHolder) {}
			public void endChunk(long endTimecode) {}
			public void resetStream() {}
			public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {}
			public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {}
			// Returning false here is what makes this an audio-only writer. Every stream mode it
			// receives must then be 3.
			public boolean isPacketizeVideo()
			{
				return false;
			}
		});
		handler.startStream(stream);

		// 12 s of H.264 at 25 fps (a key frame every 2 s) and AAC
		handler.handlePacket(stream, packet(9, 0, avcConfig()));
		handler.handlePacket(stream, packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		// Audio and video share the 40 ms times here, so 300 frames give 12 s, with key frames at
		// 0, 2000 and so on up to 10000.
		for (int f = 0; f < 12 * 25; f++)
		{
			byte[] aac = new byte[2 + 30];
			aac[0] = (byte)0xAF;
			aac[1] = 1;
			handler.handlePacket(stream, packet(8, f * 40L, aac));
			handler.handlePacket(stream, packet(9, f * 40L, videoFrame(f % 50 == 0, f)));
		}
		// At least one chunk must have started, so the mode check below cannot pass on an empty
		// list.
		assertFalse(modes.isEmpty());
		for (int mode : modes)
			assertEquals(3, mode);
	}

	/**
	 * Points the protected reader class name at the test setup's ReadableFile, so the MP3 reader
	 * opens files through it. vodContext names this class by its class name, so it keeps a public
	 * no-argument constructor.
	 */
	public static class MP3Cupertino extends MediaReaderMP3Cupertino
	{
		public MP3Cupertino()
		{
			randomAccessReaderClass = MediaReaderTestSetup.ReadableFile.class.getName();
		}
	}

	/** A VOD application whose files (in dir) of an extension the vhost's reader list reads with an HLS reader class. */
	static HTTPStreamerApplicationContextCupertinoStreamer vodContext(File dir, String ext, Class<?> readerClass)
	{
		VHost vhost = new VHost("_defaultVHost_");
		// The reader definition is named ext + "cupertino", for example mp3cupertino, and is bound
		// to the file extension. The HTTP streamer definition is looked up by the name
		// cupertinostreaming on the return line.
		MediaReaderItem reader = new MediaReaderItem(ext + "cupertino", readerClass.getName());
		reader.setFileExtension(ext);
		vhost.getMediaReaders().getMediaReaderDefs().put(ext + "cupertino", reader);
		HTTPStreamerItem item = new HTTPStreamerItem();
		item.setName("cupertinostreaming");
		item.setBaseClass(HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		vhost.getHTTPStreamerList().addHTTPStreamerDef(item);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(dir.getPath());
		return (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext("cupertinostreaming", true);
	}

	@Test
	public void anMP3FileIsServedAsPackedAudioSegments() throws Exception
	{
		File dir = tmp.newFolder();
		MediaReaderMP3Test.writeMP3(new File(dir, "song.mp3"));
		HTTPStreamerApplicationContextCupertinoStreamer context = vodContext(dir, "mp3", MP3Cupertino.class);
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		IHTTPStreamerCupertinoIndex index = session.getIndex(context, session, "song", "mp3", "song", 0, -1, 0, new TimedTextRequest(), null);
		assertNotNull(index);
		// A second getIndex call with the same arguments returns the same object, so the session
		// keeps the index it built.
		assertSame(index, session.getIndex(context, session, "song", "mp3", "song", 0, -1, 0, new TimedTextRequest(), null));
		// The file written by writeMP3 must index to 1.045 s, within 10 ms.
		assertEquals(1.045, index.getDuration(), 0.01);
		assertTrue(index.getIndexCount() >= 1);

		// the first segment: the ID3 tag with its 90 kHz start time, then the file's MP3 frames as they are
		CupertinoStreamingRendition audioOnly = new CupertinoStreamingRendition(true, false, false);
		LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_0.mp3", audioOnly, 0, true);
		assertTrue(chunk.isFillSuccessful());
		byte[] segment = bytes(chunk);
		assertEquals("ID3", new String(segment, 0, 3));
		// The ID3 size is a syncsafe integer, 7 bits per byte, in bytes 6 to 9, plus the 10-byte
		// tag header. The frame's owner string starts at 20, after the tag header and a 10-byte
		// frame header.
		int tagLen = 10 + ((segment[6] << 21) | (segment[7] << 14) | (segment[8] << 7) | segment[9]);
		assertEquals("com.apple.streaming.transportStreamTimestamp", new String(segment, 20, 44));
		for (int frame = 0; frame < 2; frame++)
		{
			// MP3 frames follow the tag back to back at FRAME_SIZE each and start with 0xff 0xfb.
			// Their fifth byte must read 0 and then 1.
			int at = tagLen + frame * MediaReaderMP3Test.FRAME_SIZE;
			assertEquals(0xff, segment[at] & 0xff);
			assertEquals(0xfb, segment[at + 1] & 0xff);
			assertEquals(frame, segment[at + 4]);
		}
		// Segments are numbered 0 to getIndexCount() - 1, so asking for the one after the last
		// returns null.
		assertNull(index.getChunk("media_" + index.getIndexCount() + ".mp3", audioOnly, 0, true));
	}

	@Test
	public void aSMILFileOfTwoRenditionsIsServedAsAMultiBitratePlaylist() throws Exception
	{
		File dir = tmp.newFolder();
		java.nio.file.Files.writeString(new File(dir, "clip.smil").toPath(), "<smil><head/><body><switch>"
				+ "<video src=\"mp4:clip_800.mp4\" system-bitrate=\"800000\" width=\"640\" height=\"360\" clipBegin=\"2.5\" clipEnd=\"10.0\">"
				+ "<param name=\"videoCodecId\" value=\"avc1.42c01e\" valuetype=\"data\"/></video>"
				+ "<audio src=\"mp4:clip_64.mp4\" system-bitrate=\"64000\" systemLanguage=\"en\" title=\"Main\"/>"
				+ "</switch></body></smil>");
		// Files with the smil extension are read by MediaListReaderSMIL, and the checks below show
		// the renditions indexed in document order.
		HTTPStreamerApplicationContextCupertinoStreamer context = vodContext(dir, "smil", MediaListReaderSMIL.class);
		IApplicationInstance appInstance = context.getAppInstance();
		MediaReaderItem reader = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		reader.setContentType(2);
		// A second SMIL definition, under the plain name smil with content type 2, joins the same
		// vhost reader list before the index and media list are read.
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("smil", reader);
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		// The file name clip.smil and the stream name clip are passed separately. The cast holds
		// because a SMIL source yields a playlist index.
		HTTPStreamerCupertinoIndexPlaylist index = (HTTPStreamerCupertinoIndexPlaylist)session.getIndex(context, session, "clip.smil", "smil", "clip", 0, -1, 0, new TimedTextRequest(), null);
		assertEquals(List.of("mp4:clip_800.mp4", "mp4:clip_64.mp4"), index.getStreamNamesRaw());
		assertEquals(List.of(800000L, 64000L), index.getStreamBitrates());
		assertEquals(640, index.getItemWidth(0));
		assertTrue(index.isAudioOnlyItem(1) && !index.isAudioOnlyItem(0));
		// Asking for 64000 with language en and title Main finds the audio rendition.
		assertEquals("mp4:clip_64.mp4", index.getStreamNameByBitrate(64000, "en", "Main"));
		MediaListRendition video = MediaListUtils.parseMediaList(appInstance, "clip", "smil", session).getFirstSegment().getRendition(0);
		assertEquals("avc1.42c01e", video.getVideoCodecId());
		assertEquals("avc1.42c01e", video.getProperties().getPropertyStr("videoCodecId"));
		// clipBegin 2.5 becomes a play start of 2500 ms, and the play duration reads 10000 for
		// clipEnd 10.0.
		assertEquals(2500, video.getPlayStart());
		assertEquals(10000, video.getPlayDuration());
		// A media list file that does not exist is reported as absent.
		assertFalse(MediaListUtils.doesMediaListExist(appInstance, "none", "smil", session));
	}

	@Test
	public void aMissingFileHasNoIndex() throws Exception
	{
		HTTPStreamerApplicationContextCupertinoStreamer context = vodContext(tmp.newFolder(), "mp3", MP3Cupertino.class);
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		// no index: the adapter's check for one answers the request with a 404
		assertNull(session.getIndex(context, session, "gone", "mp3", "gone", 0, -1, 0, new TimedTextRequest(), null));
	}

	/**
	 * The MP4 reader: the box types of a file are read through a hidden charset name, so its parse stops at the
	 * first box; the reader then takes the file's video track as the parse would give it: 12 H.264 samples of
	 * 1 s (timescale 1000) in one chunk at byte 8, key frames 0 and 10.
	 */
	public static class H264Cupertino extends MediaReaderH264Cupertino
	{
		public H264Cupertino()
		{
			randomAccessReaderClass = MediaReaderTestSetup.ReadableFile.class.getName();
		}

		public void open(String basePath, String mediaName)
		{
			// super.open runs first so the base reader sets up its file access; the container and
			// cursor are then replaced with the hand-built track.
			super.open(basePath, mediaName);
			QTAtom atom = new QTAtom("trak", 0, 0, 8);
			QTAtomstbl stbl = new QTAtomstbl(atom);
			// Time-to-sample uses 8-byte entries: one entry of 12 samples at 1000 each, which is
			// 12 s at timescale 1000.
			stbl.setTimeToSample(table(new FastIntDirect(), 8, 12, 1000));
			// Sample sizes use 4-byte entries: 12 sizes of 16, matching each sample in the file,
			// which is a 4-byte length of 12 plus a 12-byte NAL unit.
			stbl.setSampleSizes(table(new FastIntDirect(), 4, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16));
			// Sample-to-chunk has one 12-byte entry: first chunk 1, 12 samples per chunk,
			// description 1.
			stbl.setSampleToChunk(table(new FastIntDirect(), 12, 1, 12, 1));
			// There is one chunk offset, 8, just past the 8-byte mdat header.
			stbl.setChunkOffsets(table(new FastLongDirect(), 4, 8));
			// Sync sample numbers start at 1, so 1 and 11 mark frames 0 and 10 as key frames.
			stbl.setSyncSamples(table(new FastLongDirect(), 4, 1, 11));
			try
			{
				// what the parse sets from the sample description's type, whose names are hidden
				Field valid = QTAtomstbl.class.getDeclaredField("validVideoFormat");
				valid.setAccessible(true);
				valid.setBoolean(stbl, true);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			QTAtomminf minf = new QTAtomminf(atom);
			minf.setStblAtom(stbl);
			QTAtommdia mdia = new QTAtommdia(atom);
			mdia.setTimescale(1000);
			mdia.setDuration(12000);
			mdia.setMinfAtom(minf);
			QTAtomtrak trak = new QTAtomtrak(atom);
			trak.setMdiaAtom(mdia);
			QTAtommoov moov = new QTAtommoov(atom);
			moov.addTrak(trak);
			// The container's length is 8 + 12 * 16 = 200: the mdat header plus the twelve
			// samples.
			container = new QTMediaContainer("", 0, 8 + 12 * 16, 0);
			container.setMoovAtom(moov);
			// The new cursor walks the hand-built track rather than anything the parse produced.
			cursor = new H264Cursor(trak, null, null, getCursorType());
		}

		/** A sample table of 32-bit values as the parse reads it from its box. */
		static <T extends FastBufferBase> T table(T table, int entrySize, int... values)
		{
			// Each value takes 4 bytes through BufferUtils.intToByteArray, whatever the entry
			// size. An 8-byte entry therefore spans two values, such as a count and a delta.
			byte[] bytes = new byte[values.length * 4];
			for (int i = 0; i < values.length; i++)
				BufferUtils.intToByteArray(values[i], bytes, i * 4, 4);
			table.setEntrySize(entrySize);
			table.setDataSize(4);
			table.setData(bytes);
			return table;
		}
	}

	/**
	 * The list is static so the static callback can reach it. It fills only in the MP4 test, where
	 * that callback is registered.
	 */
	static List<String> keyCalls = new ArrayList<String>();

	/** A DRM module's VOD key callback: its kind and chunk number; the first chunk gets a key. */
	public static void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkNum, int kind)
	{
		// Only kind 2 for chunk 1 sets a URL and a 16-byte key. Every other call is just recorded
		// and leaves encInfo as it came.
		keyCalls.add(kind + ":" + chunkNum);
		if (kind == 2 && chunkNum == 1)
		{
			encInfo.setEncUrl("http://127.0.0.1/key");
			encInfo.setEncKeyBytes(new byte[16]);
		}
	}

	@Test
	public void anMP4SegmentEndsBeforeTheNextSegmentsKeyFrame() throws Exception
	{
		File dir = tmp.newFolder();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "clip.mp4")))
		{
			// The mdat box header: a big-endian size of 200 = 8 + 12 * 16, then the box type.
			out.write(new byte[] {0, 0, 0, (byte)(8 + 12 * 16), 'm', 'd', 'a', 't'});
			// Each sample is a 4-byte length of 12 and an IDR NAL header for i = 0 and 10, non-IDR
			// otherwise. Then come i itself and ten bytes of 1, 16 bytes in all.
			for (int i = 0; i < 12; i++)
				out.write(new byte[] {0, 0, 0, 12, (byte)(i % 10 == 0 ? 0x65 : 0x41), (byte)i, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
		}
		HTTPStreamerApplicationContextCupertinoStreamer context = vodContext(dir, "mp4", H264Cupertino.class);
		// a module's callbacks, under the name the hidden special function names read as
		context.getAppInstance().getModFunctions().addSpecial("", new ModuleFunction(getClass(), getClass().getMethod("onHTTPCupertinoEncryptionKeyVODChunk", HTTPStreamerSessionCupertino.class, IHTTPStreamerCupertinoIndex.class, CupertinoEncInfo.class, long.class, int.class), "", null));
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		IHTTPStreamerCupertinoIndex index = session.getIndex(context, session, "clip", "mp4", "clip", 0, -1, 0, new TimedTextRequest(), null);
		assertNotNull(index);
		// Key frames at 0 and 10 give two segments: frames 0 to 9 and frames 10 to 11.
		assertEquals(2, index.getIndexCount());

		// the first segment holds frames 0 to 9; frame 10, the key frame that starts the second, is the second's alone
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(false, false, false);
		LiveStreamPacketizerCupertinoChunk first = index.getChunk("media_0.ts", rendition, 0, false);
		assertEquals(10, first.getVideoCount());
		assertEquals(1, first.getVideoKeyCount());
		// The second segment holds the two frames 10 and 11.
		assertEquals(2, index.getChunk("media_1.ts", rendition, 0, false).getVideoCount());

		// the index once, then each chunk (counted from 1); the second keeps the first's key, fetched before each fill
		assertEquals(List.of("1:-1", "2:1", "2:2", "3:1", "3:2"), keyCalls);
	}

	@Test
	public void segmentsAreEncryptedWithTheKeyAndTheSequenceNumberAsIV() throws Exception
	{
		byte[] key = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		CupertinoEncInfo encInfo = new CupertinoEncInfo(LiveStreamPacketizerCupertinoUtils.class.getSimpleName(), key, "http://127.0.0.1/key");
		// The chunk index is 7, and init takes it from getChunkIndexForPlaylist as the sequence
		// number. That is why the IV built below is 7 in the last of its 16 bytes.
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(7);
		byte[] plain = new byte[188 * 3];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte)i;
		// Two blocks of 188 and 376 bytes, 564 in all. Decrypting their concatenation as one CBC
		// stream with PKCS5 padding shows the chunk is encrypted as a whole, padded to 576.
		chunk.addBlock(plain, 0, 188);
		chunk.addBlock(plain, 188, 376);
		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
		encryptor.init(encInfo, chunk.getChunkIndexForPlaylist());
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		byte[] iv = new byte[16];
		iv[15] = 7;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(plain, cipher.doFinal(bytes(chunk)));

		// a key's own IV is used as it is
		encInfo.setEncIVBytes(new byte[16]);
		// Once an IV is set on encInfo, init uses it in place of the sequence number. The 16 bytes
		// encrypted with true as the last argument decrypt under that IV.
		encryptor.init(encInfo, 7);
		byte[] cipherText = encryptor.encryptChunk(plain, 0, 16, true);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		assertArrayEquals(java.util.Arrays.copyOf(plain, 16), cipher.doFinal(cipherText));

		// method 101, as the BuyDRM module sets it: AES-128 keyed by the PlayReady content key
		PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
		byte[] contentKey = {16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
		playReadyKeyInfo.setContentKey(contentKey);
		encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		// With this method the chunk is encrypted under the content key from PlayReadyKeyInfo. It
		// decrypts with the zero IV set on encInfo above.
		encInfo.setEncMethod(CupertinoEncInfo.ENCMETHOD_PLAYREADY_AES128);
		chunk = new LiveStreamPacketizerCupertinoChunk(7);
		chunk.addBlock(plain, 0, plain.length);
		encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
		encryptor.init(encInfo, chunk.getChunkIndexForPlaylist());
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new IvParameterSpec(new byte[16]));
		assertArrayEquals(plain, cipher.doFinal(bytes(chunk)));

		// the key as the DVR store keeps it comes back whole
		CupertinoEncInfo stored = new CupertinoEncInfo(CupertinoEncInfo.ENCMETHOD_AES128, "0102", key, "http://127.0.0.1/key", "identity", "1", true);
		stored.setEncIVBytes(iv);
		// Serialized and read back through DvrEncryptionInfoFactory, the info equals the original
		// and stays valid, with its URL and key string intact.
		CupertinoEncInfo back = (CupertinoEncInfo)DvrEncryptionInfoFactory.deserialize(stored.serialize());
		assertEquals(stored, back);
		assertEquals("http://127.0.0.1/key", back.getEncUrl());
		assertEquals("0102", back.getEncKey());
		assertTrue(back.isValid());
	}

	/** The elementary stream of a segment's first PES packet on a PID. */
	static byte[] es(byte[] ts, int pid)
	{
		byte[] pes = pes(ts, pid, null).get(0);
		return java.util.Arrays.copyOfRange(pes, 9 + (pes[8] & 0xff), pes.length);
	}

	@Test
	public void sampleAESSegmentsDecryptToTheClearOnes() throws Exception
	{
		byte[] key = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		CupertinoEncInfo encInfo = new CupertinoEncInfo(CupertinoEncInfo.ENCMETHOD_SAMPLEAES, "0102", key, "http://127.0.0.1/key", null, null, false);
		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
		// Sequence number 7 again sets the IV that the checks below decrypt with.
		encryptor.init(encInfo, 7);
		assertTrue(encryptor.isSampleEncryptor());

		// the same packets through a packetizer in the clear and one that has the sample encryptor, as the live
		// packetizer hands it on: a key frame of an IDR slice of 400 bytes (an escaped zero at 60), and AAC frames
		// of 10, 40 and 100 bytes
		byte[] frame = videoFrame(true, 1);
		// 1 + i % 251 keeps every NAL byte non-zero, so the only zero run is the 00 00 03 00
		// written at frame bytes 69 to 72.
		for (int i = 10; i < frame.length; i++)
			frame[i] = (byte)(1 + i % 251);
		frame[69] = 0;
		frame[70] = 0;
		frame[71] = 3;
		frame[72] = 0;
		List<CupertinoPacketHolder> audio = new ArrayList<CupertinoPacketHolder>();
		// The first audio holder is the AAC config. It is followed by frames of 10, 40 and 100
		// payload bytes whose values vary with length and position.
		audio.add(new CupertinoPacketHolder(packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}), 0));
		for (int len : new int[] {10, 40, 100})
		{
			byte[] aac = new byte[2 + len];
			aac[0] = (byte)0xAF;
			aac[1] = 1;
			for (int i = 2; i < aac.length; i++)
				aac[i] = (byte)(len + i);
			audio.add(new CupertinoPacketHolder(packet(8, 0, aac), 0));
		}
		byte[][] ts = new byte[2][];
		// Packetizer 0 runs in the clear and packetizer 1 with the sample encryptor on the same
		// input, so the clear segment is what decryption must reproduce. The last getTSHeader
		// argument is true only for the encrypted one.
		for (int n = 0; n < 2; n++)
		{
			CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
			packetizer.setEncryptor(n == 0 ? null : encryptor);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(packetizer.getTSHeader(7, null, 10, null, n == 1));
			out.writeBytes(packetizer.videoPacketToTS(new CupertinoPacketHolder(packet(9, 0, frame), 0)));
			out.writeBytes(packetizer.audioPacketsToTS(audio));
			ts[n] = out.toByteArray();
		}
		// The encrypted segment's PMT declares types db and cf on the same PIDs 100 and 101 that
		// the clear one uses with 1b and f.
		assertTrue(streamTypes(ts[1], CupertinoTSPacketizer.PID_PMT).startsWith("db:100 cf:101 "));

		// the IV: the media sequence number; its CBC chain starts again for each NAL unit and each AAC frame
		byte[] iv = new byte[16];
		iv[15] = 7;
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		byte[] videoES = es(ts[1], 0x100);
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		// Every NAL unit is written back with a 4-byte start code, so the comparison also requires
		// the clear stream to use that form.
		for (int[] nal : H264Utils.findNALUnits(videoES, 0, videoES.length, 0))
		{
			// the slice without its emulation prevention: a leader of 32 bytes, then 1 block of 16 of each 160
			byte[] unit = H264Utils.removeEmulationPrevention(videoES, nal[0], nal[1]);
			if ((unit[0] & 0x1f) == 5)
			{
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				// The 400-byte IDR unit is 399 bytes once its escape is removed, so encrypted
				// blocks sit at 32, 192 and 352. The loop stops at 512, where no more than 16
				// bytes remain. Using update keeps one CBC chain across the unit's blocks.
				for (int pos = 32; unit.length - pos > 16; pos += 160)
					System.arraycopy(cipher.update(unit, pos, 16), 0, unit, pos, 16);
			}
			video.writeBytes(new byte[] {0, 0, 0, 1});
			// Escapes are removed before decryption and added back after, because they depend on
			// the bytes as they sit in the stream.
			video.writeBytes(H264Utils.addEmulationPrevention(unit, 0, unit.length));
		}
		assertArrayEquals(es(ts[0], 0x100), video.toByteArray());

		// the same audio as a VOD segment of packed AAC: its ID3 tag also carries the audio setup of the PMT's descriptor
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(7);
		chunk.setStreamMode(3);
		HTTPStreamerCupertinoIndexFile index = new HTTPStreamerCupertinoIndexFile();
		index.getCodecInfoAudio().setAudioSampleFrequency(44100);
		index.getCodecInfoAudio().setAudioChannels(2);
		// The same audio holders and encryptor go through fillChunk for an audio-only rendition,
		// so the packed segment must decrypt the same way as the TS one.
		new LiveStreamPacketizerCupertinoChunker().fillChunk(null, index, null, new CupertinoStreamingRendition(true, false, false), chunk, audio, -1, 10, null, null, encryptor, false);
		byte[] packed = bytes(chunk);
		// This tag's size fits in its last size byte, so 10 + packed[9] is the whole tag. The
		// description frame fills the tag's last 47 bytes.
		int tagLen = 10 + packed[9];
		assertEquals("com.apple.streaming.audioDescription\0zaac\0\0\1\2\u0012\u0010", new String(packed, tagLen - 47, 47, "ISO-8859-1"));

		// ADTS frames: the header and 16 bytes clear, then the whole blocks
		for (byte[] audioES : new byte[][] {es(ts[1], 0x101), java.util.Arrays.copyOfRange(packed, tagLen, packed.length)})
		{
			for (int pos = 0, len; pos < audioES.length; pos += len)
			{
				len = ((audioES[pos + 3] & 0x03) << 11) | ((audioES[pos + 4] & 0xff) << 3) | ((audioES[pos + 5] & 0xe0) >> 5);
				// Only whole blocks after the 7-byte header and 16 clear bytes are encrypted. 100
				// payload bytes give a length of 107 and (107 - 23) / 16 * 16 = 80 bytes. 40 give
				// 47 and 16. 10 give 17, and Java truncates -6 / 16 to 0, leaving that frame
				// clear.
				int blocks = (len - 7 - 16) / 16 * 16;
				if (blocks > 0)
				{
					cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
					System.arraycopy(cipher.doFinal(audioES, pos + 7 + 16, blocks), 0, audioES, pos + 7 + 16, blocks);
				}
			}
			// Once decrypted in place, both the TS audio stream and the packed audio after the tag
			// must equal the clear TS audio stream.
			assertArrayEquals(es(ts[0], 0x101), audioES);
		}
	}

	@Test
	public void requestPathsNameTheStreamAndTheFile()
	{
		// In chunklist_w1234_b800000_ao, w gives the session id 1234, b the bitrate 800000, and ao
		// marks audio only. The query keeps x=1, and the mp4: prefix and sub-path stay in the
		// stream name.
		CupertinoStreamingURL url = new CupertinoStreamingURL("http://127.0.0.1:1935/vod/_definst_/mp4:sub/clip.mp4/chunklist_w1234_b800000_ao.m3u8?x=1", true);
		assertEquals("vod", url.getAppName());
		assertEquals("_definst_", url.getAppInstanceName());
		assertEquals("mp4:sub/clip.mp4", url.getStreamName());
		assertEquals("x=1", url.getQueryStr());
		assertTrue(url.isChunkList());
		assertEquals("1234", url.getWowzaSessionId());
		assertEquals(800000, url.getBitrate());
		assertTrue(url.isAudioOnly());

		// A playlist file that is not a chunklist leaves isChunkList false, and with no instance
		// name in the path the stream name is still cam.
		url = new CupertinoStreamingURL("live/cam/playlist.m3u8", true);
		assertEquals("live", url.getAppName());
		assertEquals("cam", url.getStreamName());
		assertFalse(url.isChunkList());
		// With false as the second argument and no file part, the last path element is taken as
		// the stream name.
		url = new CupertinoStreamingURL("live/cam", false);
		assertEquals("cam", url.getStreamName());
	}
}
