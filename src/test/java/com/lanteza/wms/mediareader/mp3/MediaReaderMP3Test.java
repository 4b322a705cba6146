/*
 * Writes song.mp3 into a temporary folder (an ID3v2.3 tag, then 40 numbered frames) and reads it
 * with the MP3 reader built by MediaReaderTestSetup. Each writePackets call on a PlaylistCursor is
 * one round of the player, and the tests check the packets it lists, the counts it adds up and how
 * reading ends at an ID3v1 tag. One test parses an ID3 frame body without any file.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.mediareader.MediaReaderTestSetup;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MP3 files through MediaReaderMP3: an ID3v2.3 tag, 40 MPEG-1 layer III frames of 128 kbps at 44.1 kHz
 * (417 bytes, 1152 samples each; the bytes after each frame header hold the frame's number).
 */
public class MediaReaderMP3Test
{
	/**
	 * 417 is 144 × 128000 / 44100, rounded down; 40 frames × 1152 samples / 44100 Hz give 1.0449
	 * s, the 1.045 s and 1045 ms checked below.
	 */
	public static final int FRAMES = 40;
	public static final int FRAME_SIZE = 417;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsDurationTagsAndFirstPacketOfAnMP3File() throws Exception
	{
		MediaReaderTestSetup setup = setup();
		assertEquals(1.045, StreamUtils.getStreamLength(setup.stream), 0.0005);

		MediaReaderMP3 reader = (MediaReaderMP3)setup.createReader("song");
		reader.open(setup.dir.getPath(), "song");
		assertTrue(reader.isOpen());
		assertEquals(1045, reader.getDuration());

		// the ID3v2 frames by their ids, then the stream's duration and sample rate
		List metadata = reader.getMetadata();
		assertEquals(2, metadata.size());
		// Element 1 of the AMF list in the first metadata buffer holds the tags by frame id.
		AMFDataObj tags = (AMFDataObj)new AMFDataList(((ByteBuffer)metadata.get(0)).array()).get(1);
		assertEquals("Test Title", tags.getString("TIT2"));
		assertEquals("Tester", tags.getString("TPE1"));

		List<AMFPacket> packets = readPackets(reader);
		AMFPacket first = packets.get(0);
		assertEquals(8, first.getType());
		assertEquals(0, first.getAbsTimecode());
		assertFrame(first, 0);
		reader.close();
	}

	@Test
	public void deliversTheLastFrameBeforeAnID3v1Tag() throws Exception
	{
		MediaReaderTestSetup setup = setup();
		// Append mode puts the 128-byte ID3v1 tag ("TAG" plus 125 bytes) after the last frame.
		try (FileOutputStream out = new FileOutputStream(new File(setup.dir, "song.mp3"), true))
		{
			out.write("TAG".getBytes());
			out.write(new byte[125]);
		}
		MediaReaderMP3 reader = (MediaReaderMP3)setup.createReader("song");
		reader.open(setup.dir.getPath(), "song");

		// the player's rounds up to the end of the stream
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		// The size bound ends the loop if more than 40 packets come.
		while (!cursor.getWriteResults().isHitEnd() && packets.size() <= FRAMES)
			reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		// Exactly 40: the last frame comes out whole, and the tag makes no packet.
		assertEquals(FRAMES, packets.size());
		assertFrame(packets.get(FRAMES - 1), FRAMES - 1);
		reader.close();
	}

	@Test
	public void countsTheBytesOfTheListedPacketsOnce() throws Exception
	{
		MediaReaderTestSetup setup = setup();
		MediaReaderMP3 reader = (MediaReaderMP3)setup.createReader("song");
		reader.open(setup.dir.getPath(), "song");
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		// counts[0] sums the packet bytes and counts[1] the packets, here over three rounds.
		long[] counts = new long[8];
		for (int i = 0; i < 3; i++)
			reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), counts, null);
		assertEquals(3, counts[1]);
		// 1254 = 3 × 418, each packet being the codec byte plus one frame.
		assertEquals(3 * (1 + FRAME_SIZE), counts[0]);
		reader.close();
	}

	@Test
	public void id3BufferSizeFrameReadsTheOffsetThatEndsIt()
	{
		// 16384 byte buffer, info embedded, next tag 4096 bytes on
		byte[] rbuf = {0, 0x40, 0, 1, 0, 0, 0x10, 0};
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(rbuf, 0, rbuf.length);
		// Bytes 0 to 2 form 0x004000, byte 3 is the flag, and bytes 4 to 7 form 0x00001000.
		assertEquals(0x4000, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(0x1000, frame.getOffsetToNextTag());
	}

	// one round of the player: up to the first packet
	private static List<AMFPacket> readPackets(MediaReaderMP3 reader)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		return packets;
	}

	// codec byte (MP3, 44 kHz, 16 bit, stereo), the frame header, then the frame's bytes
	private static void assertFrame(AMFPacket packet, int frame)
	{
		byte[] data = packet.getData();
		assertEquals(1 + FRAME_SIZE, packet.getSize());
		assertEquals(0x2F, data[0] & 0xFF);
		assertEquals(0xFFFB9004, (int)com.lanteza.util.BufferUtils.byteArrayToLong(data, 1, 4));
		// From byte 5 on (after 1 codec byte and 4 header bytes), every byte is the frame number
		// the file was filled with.
		for (int i = 5; i < data.length; i++)
			assertEquals(frame, data[i]);
	}

	private MediaReaderTestSetup setup() throws Exception
	{
		File dir = tmp.newFolder();
		writeMP3(new File(dir, "song.mp3"));
		// withStream runs first so that createReader uses this stream instead of making another.
		return new MediaReaderTestSetup(dir, "mp3", MediaReaderTestSetup.MP3.class.getName()).withStream("song");
	}

	private static byte[] id3v2()
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", "Test Title");
		textFrame(frames, "TPE1", "Tester");
		int n = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Version 3, revision 0 and no flags come first. Then comes the tag size without the
		// 10-byte header, as four 7-bit bytes: 38 here (21 for TIT2, 17 for TPE1).
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte)((n >> 21) & 0x7F), (byte)((n >> 14) & 0x7F), (byte)((n >> 7) & 0x7F), (byte)(n & 0x7F)}, 0, 10);
		out.write(frames.toByteArray(), 0, n);
		return out.toByteArray();
	}

	private static int tagSize()
	{
		return id3v2().length;
	}

	private static void textFrame(ByteArrayOutputStream out, String id, String text)
	{
		// The frame size counts the text-encoding byte that comes before the text.
		int size = text.length() + 1;
		out.write(id.getBytes(), 0, 4);
		// Four size bytes, two flag bytes, then encoding byte 0.
		out.write(new byte[] {(byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size, 0, 0, 0}, 0, 7);
		out.write(text.getBytes(), 0, text.length());
	}

	public static void writeMP3(File file) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(id3v2());
			// Each frame is filled with its own number, then its 4-byte header is written over the
			// start.
			for (int f = 0; f < FRAMES; f++)
			{
				byte[] frame = new byte[FRAME_SIZE];
				java.util.Arrays.fill(frame, (byte)f);
				frame[0] = (byte)0xFF;
				frame[1] = (byte)0xFB;
				frame[2] = (byte)0x90;
				frame[3] = 0x04;
				out.write(frame);
			}
		}
	}
}
