package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sample tables of the MP4 writer as QTWriterUtils writes them into a track's boxes. The box names
 * are hidden strings, so each box stops at its header (QTWriterUtils.stopAtom); its body is read from a
 * scratch file.
 */
public class QTWriterSampleTablesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	RandomAccessFile out, work, scratch;
	QTWriterContext ctx = new QTWriterContext();

	@Before
	public void open() throws Exception
	{
		out = new RandomAccessFile(tmp.newFile(), "rw");
		work = new RandomAccessFile(tmp.newFile(), "rw");
		scratch = new RandomAccessFile(tmp.newFile(), "rw");
		ctx.setTmpOut(work);
	}

	@After
	public void close() throws Exception
	{
		out.close();
		work.close();
		scratch.close();
	}

	@Test
	public void runsOfDurationsAndOffsetsAndTablesLongerThanABlock() throws Exception
	{
		// 5000 samples 40 ms apart (the size table spills a block of 4096 rows into the work file), then one
		// 100 ms later, one whose timecode goes back (zero duration), and the last lasts until the next
		// timecode set from outside
		QTWriterContextTrack video = ctx.getVideoTrack();
		byte[] data = new byte[3];
		for (int i = 0; i < 5000; i++)
			video.addPacket(out, data, 0, 1 + i % 3, i % 100 == 0, video.millisToTimecode(i * 40L), i == 1 ? 3600 : 0);
		video.addPacket(out, data, 0, 1, false, video.millisToTimecode(200060));
		video.addPacket(out, data, 0, 1, false, video.millisToTimecode(200000));
		video.setLastSTTSAdded(video.millisToTimecode(200100));
		ctx.flush(out);

		assertArrayEquals(new long[] {4, 4999, 3600, 1, 9000, 1, 0, 1, 3600}, rows(body("stts", video), 0, 4));
		assertArrayEquals(new long[] {3, 1, 0, 1, 3600, 5000, 0}, rows(body("ctts", video), 0, 4));
		long[] sizes = rows(body("stsz", video), 4, 4);
		assertEquals(5003, sizes.length);
		assertEquals(5002, sizes[0]);
		assertEquals(2, sizes[1 + 4501]);
		assertEquals(1, sizes[5002]);
		long[] sync = rows(body("stss", video), 0, 4);
		assertEquals(51, sync.length);
		assertEquals(4901, sync[50]);
		assertArrayEquals(new long[] {1, 1, 5002, 1}, rows(body("stsc", video), 0, 4));
		assertArrayEquals(new long[] {1, 0}, rows(body("stco", video), 0, 4));
		assertEquals(200100 * 90, video.getDuration());
		assertEquals(200100, ctx.getDuration());
	}

	@Test
	public void chunksBreakWhereAnotherTrackWritesOrTheSampleDescriptionChanges() throws Exception
	{
		QTWriterContextTrack audio = ctx.getAudioTrack();
		QTWriterContextTrack video = ctx.getVideoTrack();
		audio.addCodecConfig(aac(0x12, 0x10), true); // 44100 Hz: the audio timescale
		byte[] data = new byte[10];
		long t = 0;
		for (int i = 0; i < 3; i++)
			audio.addPacket(out, data, 0, 10, false, audio.millisToTimecode(t += 20));
		video.addPacket(out, data, 0, 5, true, 0);
		audio.addPacket(out, data, 0, 10, false, audio.millisToTimecode(t += 20));
		audio.addCodecConfig(aac(0x11, 0x90), true); // 48000 Hz: a second description
		audio.addPacket(out, data, 0, 10, false, audio.millisToTimecode(t += 20));
		audio.addCodecConfig(aac(0x12, 0x10), true); // the first one again
		audio.addPacket(out, data, 0, 10, false, audio.millisToTimecode(t += 20));
		audio.addPacket(out, data, 0, 10, false, audio.millisToTimecode(t += 20));
		ctx.flush(out);

		assertEquals(44100, audio.getTimescale());
		assertEquals(2, audio.getCodecConfigCount());
		assertArrayEquals(new long[] {4, 0, 35, 45, 55}, rows(body("stco", audio), 0, 4));
		assertArrayEquals(new long[] {4, 1, 3, 1, 2, 1, 1, 3, 1, 2, 4, 2, 1}, rows(body("stsc", audio), 0, 4));
		assertArrayEquals(new long[] {1, 30}, rows(body("stco", video), 0, 4));
	}

	@Test
	public void chunkOffsetsOfAFileAppendedToStayFourBytesEach() throws Exception
	{
		// the chunk offsets of the file appended to, as its copy in the work file holds them: 32-bit for video,
		// 64-bit for audio; one new chunk each is written behind
		ctx.setIsAppend(true);
		out.seek(5000);
		QTWriterContextTrack video = ctx.getVideoTrack();
		QTWriterContextTrack audio = ctx.getAudioTrack();
		original(video, 4, 100, 2000);
		original(audio, 8, 1100, 3000);
		byte[] data = new byte[10];
		video.addPacket(out, data, 0, 10, true, 0);
		audio.addPacket(out, data, 0, 10, false, 0);
		ctx.flush(out);

		assertArrayEquals(new long[] {3, 100, 2000, 5000}, rows(body("stco", video), 0, 4));
		assertArrayEquals(new long[] {3, 1100, 3000, 5010}, rows(body("stco", audio), 0, 4));
	}

	private void original(QTWriterContextTrack track, int width, long... offsets) throws Exception
	{
		long pos = work.length();
		work.seek(pos);
		for (long offset : offsets)
			work.write(BufferUtils.longToByteArray(offset, width));
		track.getSTCO().insertBlock(0, "stco", pos, offsets.length * width);
		track.getSTCO().setAppendCount(offsets.length);
		track.getSTCO().setAppendBlockCount(1);
		track.getSTCO().setAppend64Bit(width == 8);
	}

	private static QTWriterCodecConfigAAC aac(int b0, int b1)
	{
		QTWriterCodecConfigAAC config = new QTWriterCodecConfigAAC();
		config.setAACCodecConfig(new byte[] {(byte)b0, (byte)b1});
		return config;
	}

	// the body of a table box behind its 8-byte header (version and flags included)
	private byte[] body(String box, QTWriterContextTrack track) throws Exception
	{
		scratch.setLength(0);
		scratch.seek(0);
		switch (box)
		{
		case "stts": QTWriterUtils.writeAtomSTTS(scratch, ctx, track); break;
		case "ctts": QTWriterUtils.writeAtomCTTS(scratch, ctx, track); break;
		case "stsz": QTWriterUtils.writeAtomSTSZ(scratch, ctx, track); break;
		case "stss": QTWriterUtils.writeAtomSTSS(scratch, ctx, track); break;
		case "stsc": QTWriterUtils.writeAtomSTSC(scratch, ctx, track); break;
		default: QTWriterUtils.writeAtomSTCO(scratch, ctx, track); break;
		}
		byte[] body = new byte[(int)scratch.length() - 8];
		scratch.seek(8);
		scratch.readFully(body);
		return body;
	}

	// the 4-byte values of a body from its entry count on (skip: bytes before it)
	static long[] rows(byte[] body, int skip, int width)
	{
		long[] values = new long[(body.length - 4 - skip) / width];
		for (int i = 0; i < values.length; i++)
			values[i] = BufferUtils.byteArrayToLong(body, 4 + skip + i * width, width);
		return values;
	}
}
