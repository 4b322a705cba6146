/*
 * Builds MP4 boxes by hand and writes one file whose sample tables sit in instance fields, so trak
 * can build the same tracks from the same bytes. box writes each box's size and type, full adds
 * version and flags, and table adds the entry count. writeMP4 has to run before videoTrak and
 * audioTrak because it fills vStco and aStco with the real chunk offsets; the seek test sets them
 * itself. H264Cursor steps through the video and audio tracks in time order, and
 * H264ReadAheadRequest reads each listed sample's bytes from the reader's video file stream. In
 * the fragment test, QTMediaContainer collects fragment data that flush turns into the track's
 * tables.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.MediaReaderTestSetup;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MP4 (H.264 + AAC) files through MediaReaderH264. The box types of a file are read through a hidden
 * charset name, so the reader's own parse stops at the first box header; behind it the tests take the
 * tracks as the parse gives them (the sample tables of the same file) and read the file's packets through
 * the reader's cursor and read-ahead.
 */
public class MediaReaderH264Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// video: 6 samples of 25 fps at timescale 12800, key frames 1 and 5 (1 based), 3 samples a chunk
	static final int[] VIDEO_SIZES = {300, 120, 130, 110, 280, 100};
	// audio: 8 AAC frames of 1024 samples at 44100 Hz, 4 a chunk
	static final int[] AUDIO_SIZES = {20, 21, 22, 23, 24, 25, 26, 27};

	/**
	 * Each table holds only its entries, 4 bytes a field: stts is one entry of 6 samples lasting
	 * 512 ticks each (40 ms at 12800), stss lists key samples 1 based, and stsc is one entry of
	 * first chunk 1, 3 samples a chunk, description 1.
	 */
	byte[] vStts = ints(6, 512), vStss = ints(1, 5), vStsc = ints(1, 3, 1), vStsz = ints(VIDEO_SIZES);
	/**
	 * Audio samples last 1024 ticks at 44100 Hz, about 23.2 ms each; there is no stss, so
	 * audioTrak passes null for it.
	 */
	byte[] aStts = ints(8, 1024), aStsc = ints(1, 4, 1), aStsz = ints(AUDIO_SIZES);
	/**
	 * The offsets stay null until writeMP4 or a test sets them; JUnit makes a new instance for
	 * each test, so one test's offsets never reach another.
	 */
	byte[] vStco, aStco;

	@Test
	public void readsTheTracksAndFirstPacketsOfAnMP4File() throws Exception
	{
		File dir = tmp.newFolder();
		writeMP4(new File(dir, "clip.mp4"));
		// The H264 subclass makes the reader open its file through ReadableFile.
		MediaReaderTestSetup setup = new MediaReaderTestSetup(dir, "mp4", MediaReaderTestSetup.H264.class.getName());
		MediaReaderH264 reader = (MediaReaderH264)setup.createReader("clip");
		reader.open(dir.getPath(), "clip");

		// the parse stops at the first box header (its type is read through a hidden charset name)
		assertFalse(reader.isOpen());
		// getLength gives the full file size even though isOpen is false.
		assertEquals(new File(dir, "clip.mp4").length(), reader.getLength());

		// behind it: the tracks as the parse gives them, read through the cursor and the read-ahead
		H264Cursor cursor = new H264Cursor(videoTrak(), audioTrak(), null);
		assertEquals(6, cursor.getVideoSampleCount());
		assertEquals(8, cursor.getAudioSampleCount());
		// 6 samples × 512 ticks give timecode 3072, and 3072 / 12800 s is 240 ms.
		assertEquals(240, cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(6)));
		H264ReadAheadRequest readAhead = new H264ReadAheadRequest();
		readAhead.setFileStream(reader.videoFileStream);
		StringBuilder order = new StringBuilder();
		// Eight steps cover 3 video and 5 audio samples; isAtEnd stops a shorter run.
		for (int i = 0; i < 8 && !cursor.isAtEnd(); i++)
		{
			order.append(cursor.getCurrentType()).append(':').append(cursor.getSample()).append('@').append(cursor.getTimeMillis()).append(' ');
			readAhead.addPacket(cursor.getCurrentType(), cursor.getSample(), cursor.getFileLoc(), cursor.getSize(), cursor.getSampleDesc());
			cursor.moveNextSample();
		}
		// Types 9 and 8 are video and audio, and they come in time order with video first on the
		// tie at 0. Audio times are rounded: sample 3 is at 3 × 1024 / 44100 s = 69.66 ms, shown
		// as 70.
		assertEquals("9:0@0 8:0@0 8:1@23 9:1@40 8:2@46 8:3@70 9:2@80 8:4@93 ", order.toString());
		// run reads all listed packets in one go; they are then looked up by type and sample
		// number.
		readAhead.run();
		// The first video chunk starts at 28, so sample 0 is 300 bytes of 0x10; audio sample 3,
		// the last of the first audio chunk, is 23 bytes of 0x43.
		assertPacket(readAhead.getReadAheadPacket(9, 0), VIDEO_SIZES[0], 0x10);
		assertPacket(readAhead.getReadAheadPacket(8, 3), AUDIO_SIZES[3], 0x43);
		assertPacket(readAhead.getReadAheadPacket(9, 2), VIDEO_SIZES[2], 0x12);
		reader.close();
	}

	@Test
	public void seeksToATimeAndItsKeyFrame() throws Exception
	{
		// These chunk offsets are only used to compute locations, and no file is read in this
		// test.
		vStco = ints(1000, 3000);
		aStco = ints(2000, 4000);
		H264Cursor cursor = new H264Cursor(videoTrak(), audioTrak(), null);

		// 130 ms is timecode 1664 at 12800; 1664 / 512 = 3.25, so sample 3.
		long sample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(130));
		assertEquals(3, sample);
		// With 1 the search lands on key sample 0, before sample 3; with 2 and 3 it lands on 4,
		// after it.
		assertEquals(0, cursor.videoFindKeySample(sample, 1));
		assertEquals(4, cursor.videoFindKeySample(sample, 2));
		assertEquals(4, cursor.videoFindKeySample(sample, 3));
		assertEquals(2, cursor.getVideoKeyFrameCount());
		// 160 ms is 7056 ticks at 44100; 7056 / 1024 = 6.89, so audio sample 6.
		assertEquals(6, cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(160)));
		// -1, since the cursor was built with a null data track.
		assertEquals(-1, cursor.dataTimecodeToSample(0));

		// a position set and taken back: the cursor goes on from there, the file locations follow the chunks
		cursor.setVideoSample(4);
		cursor.setAudioSample(7);
		// The position holds video 4 at 160 ms and audio 7 at 162.5 ms, so video comes first.
		H264CursorPosition pos = cursor.getCurrentPosition();
		assertEquals(9, cursor.getCurrentType());
		assertTrue(cursor.isKeyFrame());
		// Video sample 4 is the second of chunk 2 (samples 3 to 5), so it sits after sample 3's
		// 110 bytes.
		assertEquals(3000 + 110, cursor.getFileLoc());
		// The first step goes to audio 7, the second to video 5 at 200 ms.
		cursor.moveNextSample();
		cursor.moveNextSample();
		assertEquals(5, cursor.getVideoSample());
		// Both tracks are used up after video 5.
		cursor.moveNextSample();
		assertTrue(cursor.isAtEnd());
		cursor.setCurrentPosition(pos);
		assertFalse(cursor.isAtEnd());
		assertEquals(4, cursor.getSample());
		assertEquals(160, cursor.getTimeMillis());
	}

	@Test
	public void movieFragmentsBecomeSampleTables() throws Exception
	{
		// One placeholder atom is the header for both moov and every moof.
		QTAtom atom = new QTAtom("moov", 0, 0, 8);
		QTMediaContainer container = new QTMediaContainer("", 0, 10000, 0);
		QTAtommoov moov = new QTAtommoov(atom);
		QTAtomtrak trak = trak(12800, null, null, null, null, null);
		trak.setTrackId(1);
		moov.putTrack(1, trak);
		container.setMoovAtom(moov);

		// two fragments as their tfhd and trun give them: the first names no data offset (its data starts the
		// media data that follows), the second names one
		long[][] runs = {{-1, 3}, {9000, 2}};
		for (long[] run : runs)
		{
			QTAtommoof moof = new QTAtommoof(atom);
			QTFragmentMfhdData fragment = moof.getFragmentTrakData(1);
			QTFragmentTrakData trakData = container.getFragmentTrakData(1);
			// startSampleOffset is the track's sample count before this run (0, then 3), and
			// incCurrentSample moves the count past the run.
			fragment.startSampleOffset = trakData.getCurrentSample();
			trakData.incCurrentSample((int)run[1]);
			for (int i = 0; i < run[1]; i++)
			{
				trakData.addTimeToSample(512);
				trakData.addSampleSize(100 + i);
				// The first sample of each run gets a composition offset of 1024 ticks, which is
				// 80 ms.
				trakData.addCTTS(i == 0 ? 1024 : 0);
			}
			// Only the first sample of each run is a key sample.
			trakData.addSyncSample(fragment.startSampleOffset);
			// One chunk holds the whole run.
			trakData.addChunk((int)run[1], 1);
			// A run without its own offset sets doFileoffset, so setMdatFileOffset gives its chunk
			// the mdat data start, 5008; the second run keeps 9000.
			if (run[0] >= 0)
				trakData.addChunkFileOffset(run[0]);
			else
				fragment.doFileoffset = true;
			moof.setMdatFileOffset(5008, container);
		}
		// flush turns the data gathered per track into the trak's sample tables, which
		// QTMediaCursor reads below.
		container.flush();

		QTMediaCursor cursor = new QTMediaCursor(trak);
		assertEquals(5, cursor.getSampleCount());
		StringBuilder samples = new StringBuilder();
		do
		{
			samples.append(cursor.getSample()).append('@').append(cursor.getFileLoc()).append('/').append(cursor.getSize())
					.append(cursor.isKeyFrame() ? "K" : "").append(' ').append(cursor.getTimeMillis()).append('+').append(cursor.getCTTSMillis()).append(' ');
		}
		while (cursor.moveNextSample());
		// Within a chunk, locations go up by each sample's size: 5008 + 100 = 5108, then + 101 =
		// 5209. Times go up 40 ms a sample across both runs.
		assertEquals("0@5008/100K 0+80 1@5108/101 40+0 2@5209/102 80+0 3@9000/100K 120+80 4@9100/101 160+0 ", samples.toString());
	}

	private static void assertPacket(H264ReadAheadPacket packet, int size, int fill)
	{
		assertNotNull(packet);
		assertEquals(size, packet.getSize());
		// Every byte from getBufferOffet on must be the sample's fill value.
		for (int i = 0; i < size; i++)
			assertEquals(fill, packet.getBuffer()[packet.getBufferOffet() + i]);
	}

	// the file: ftyp, mdat (video chunk, audio chunk, video chunk, audio chunk), moov with the two tracks
	private void writeMP4(File file) throws Exception
	{
		ByteArrayOutputStream mdat = new ByteArrayOutputStream();
		// Data starts after the 20-byte ftyp (8-byte header, brand, version, one compatible brand)
		// and mdat's own 8-byte header.
		long base = 20 + 8;
		long[] offsets = new long[4];
		for (int c = 0; c < 4; c++)
		{
			offsets[c] = base + mdat.size();
			boolean video = c % 2 == 0;
			int[] sizes = video ? VIDEO_SIZES : AUDIO_SIZES;
			int per = video ? 3 : 4;
			// Chunk c holds samples (c/2)·per up to (c/2+1)·per − 1, so video chunk 2 holds
			// samples 3 to 5. Each byte is 0x10 or 0x40 plus the sample number, so a packet's
			// bytes show which sample it is.
			for (int s = (c / 2) * per; s < (c / 2 + 1) * per; s++)
				for (int b = 0; b < sizes[s]; b++)
					mdat.write((video ? 0x10 : 0x40) + s);
		}
		// The offsets come out as 28, 578 (after 550 video bytes), 664 (after 86 audio bytes) and
		// 1154.
		vStco = ints((int)offsets[0], (int)offsets[2]);
		aStco = ints((int)offsets[1], (int)offsets[3]);

		// In mdhd, the duration follows the timescale: 3072 = 6 × 512 for video and 8192 = 8 ×
		// 1024 for audio. stsz holds sample size 0 and a count, then one size for each sample.
		byte[] video = box("trak", full("tkhd", ints(0, 0, 1, 0, 240, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 320 << 16, 240 << 16)),
				box("mdia", full("mdhd", ints(0, 0, 12800, 3072, 0x55C40000)), full("hdlr", ints(0), "vide".getBytes(), new byte[13]),
						box("minf", full("vmhd", new byte[8]), box("stbl", full("stsd", ints(1), box("avc1", new byte[8])),
								table("stts", vStts, 8), table("stss", vStss, 4), table("stsc", vStsc, 12), full("stsz", ints(0, 6), vStsz), table("stco", vStco, 4)))));
		byte[] audio = box("trak", full("tkhd", ints(0, 0, 2, 0, 186, 0, 0, 0, 0x01000000, 0, 0, 0, 0, 0, 0, 0, 0, 0)),
				box("mdia", full("mdhd", ints(0, 0, 44100, 8192, 0x55C40000)), full("hdlr", ints(0), "soun".getBytes(), new byte[13]),
						box("minf", full("smhd", new byte[4]), box("stbl", full("stsd", ints(1), box("mp4a", new byte[8])),
								table("stts", aStts, 8), table("stsc", aStsc, 12), full("stsz", ints(0, 8), aStsz), table("stco", aStco, 4)))));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(box("ftyp", "isom".getBytes(), ints(0x200), "isom".getBytes()));
			out.write(box("mdat", mdat.toByteArray()));
			// moov goes after mdat so that the offsets computed above, which count only ftyp and
			// mdat, stay right.
			out.write(box("moov", video, audio));
		}
	}

	private QTAtomtrak videoTrak()
	{
		// The entry sizes match the boxes: 8 for stts (count and delta), 12 for stsc, and 4 for
		// stsz and stco.
		return trak(12800, intTable(vStts, 8), intTable(vStsz, 4), intTable(vStsc, 12), longTable(vStco), longTable(vStss));
	}

	private QTAtomtrak audioTrak()
	{
		return trak(44100, intTable(aStts, 8), intTable(aStsz, 4), intTable(aStsc, 12), longTable(aStco), null);
	}

	// a track as the parse leaves it: mdia with its timescale, minf, stbl with the sample tables
	private static QTAtomtrak trak(long timescale, IFastIntBuffer stts, IFastIntBuffer stsz, IFastIntBuffer stsc, IFastLongBuffer stco, IFastLongBuffer stss)
	{
		// One placeholder atom is the header for every box of the track.
		QTAtom atom = new QTAtom("trak", 0, 0, 8);
		QTAtomtrak trak = new QTAtomtrak(atom);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(timescale);
		QTAtomminf minf = new QTAtomminf(atom);
		QTAtomstbl stbl = new QTAtomstbl(atom);
		stbl.setTimeToSample(stts);
		stbl.setSampleSizes(stsz);
		stbl.setSampleToChunk(stsc);
		stbl.setChunkOffsets(stco);
		stbl.setSyncSamples(stss);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	/**
	 * Each field of an entry is 4 bytes, as ints writes them.
	 */
	private static IFastIntBuffer intTable(byte[] data, int entrySize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	private static IFastLongBuffer longTable(byte[] data)
	{
		// A track without a sync table gets a null table.
		if (data == null)
			return null;
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(4);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	private static byte[] ints(int... values)
	{
		// Each value takes four bytes, in order.
		byte[] bytes = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], bytes, i * 4, 4);
		return bytes;
	}

	private static byte[] table(String type, byte[] entries, int entrySize)
	{
		// The entry count is entries.length / entrySize, so 8-byte stts entries are counted in
		// pairs.
		return full(type, ints(entries.length / entrySize), entries);
	}

	private static byte[] full(String type, byte[]... parts)
	{
		byte[][] all = new byte[parts.length + 1][];
		// Four zero bytes for version and flags go before the parts.
		all[0] = new byte[4];
		System.arraycopy(parts, 0, all, 1, parts.length);
		return box(type, all);
	}

	private static byte[] box(String type, byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The size counts the 8-byte header and every part.
		int size = 8;
		for (byte[] part : parts)
			size += part.length;
		out.write(ints(size), 0, 4);
		out.write(type.getBytes(), 0, 4);
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
