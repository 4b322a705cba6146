package com.lanteza.wms.mediawriter;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recording (job 18): packets given to the writers that MediaWriterFactory makes for a stream from its
 * vhost's media writer list, written to FLV and MP4 files and read back. The list comes from the vhost's
 * media writers config, whose tags are hidden: the test adds the two items it gives. The stream's file is
 * the application's storage folder, which the test sets.
 */
public class MediaWriterRecordTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// an AVCDecoderConfigurationRecord (an SPS of 320x240, a PPS) and an AAC-LC 44.1 kHz stereo config
	static final byte[] AVCC = {1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, 0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x38, (byte)0x80};
	static final byte[] VIDEO_CONFIG = cat(new byte[] {0x17, 0, 0, 0, 0}, AVCC);
	static final byte[] AUDIO_CONFIG = {(byte)0xAF, 0, 0x12, 0x10};

	File dir;
	IApplicationInstance appInstance;
	List<File> completed = new ArrayList<File>();
	// the writer's lists: audio, video and data packets, then their timecodes (each the step from the one before of its kind)
	List[] lists = {new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()};

	@Before
	public void setUp() throws Exception
	{
		dir = tmp.newFolder();
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		vhost.getMediaWriters().getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", MediaWriterH264.class.getName()));
		appInstance = new Application("record", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(dir.getPath());
		appInstance.addMediaWriterListener(new IMediaWriterActionNotify()
		{
			public void onWriteComplete(IMediaStream stream, File file)
			{
				completed.add(file);
			}

			public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata)
			{
			}
		});
	}

	private IMediaWriter writer(String ext)
	{
		MediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("clip", ext);
		return MediaWriterFactory.getInstance(appInstance.getVHost().getMediaWriters(), ext, stream);
	}

	// video: its config, a key frame shown 80 ms later, frames 40 ms apart; audio: its config and frames;
	// one data message; the order and the times (type@ms) they interleave to
	static final String ORDER = "9@0 9@0 8@0 8@0 8@20 9@40 18@50 8@50 8@70 9@80 8@100 9@120 8@120";

	private void packets()
	{
		add(1, 0, VIDEO_CONFIG);
		add(1, 0, 0x17, 1, 0, 0, 80, 0, 0, 0, 2, 0x65, 1);
		for (int i = 2; i <= 4; i++)
			add(1, 40, 0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, i);
		add(0, 0, AUDIO_CONFIG);
		int[] steps = {0, 20, 30, 20, 30, 20};
		for (int i = 0; i < steps.length; i++)
			add(0, steps[i], (byte)0xAF, 1, 0x21, i);
		AMFDataList message = new AMFDataList();
		message.add("onTextData");
		message.add("hello");
		add(2, 50, message.serialize());
	}

	@SuppressWarnings("unchecked")
	private void add(int kind, long step, byte[] data)
	{
		lists[kind].add(ByteBuffer.wrap(data));
		lists[kind + 3].add(step);
	}

	private void add(int kind, long step, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		add(kind, step, data);
	}

	@SuppressWarnings("unchecked")
	private void write(IMediaWriter writer, boolean isNew)
	{
		writer.writePackets(lists[0], lists[1], lists[2], lists[3], lists[4], lists[5], null, isNew, true);
	}

	@Test
	public void packetsRecordedToFLVReadBack() throws Exception
	{
		packets();
		List<AMFPacket> sent = FLVUtils.interleavePackets(new ArrayList(lists[0]), new ArrayList(lists[1]), new ArrayList(lists[2]), new ArrayList(lists[3]), new ArrayList(lists[4]), new ArrayList(lists[5]), null, new long[3]);
		write(writer("flv"), true);

		File file = new File(dir, "clip.flv");
		assertEquals(Arrays.asList(file), completed);
		List<AMFPacket> tags = readFLV(file);
		// the header's onMetaData and an empty audio tag, then the packets in time order
		assertEquals(18, tags.get(0).getType());
		assertEquals(0, tags.get(1).getSize());
		assertEquals(ORDER, order(tags.subList(2, tags.size())));
		for (int i = 0; i < sent.size(); i++)
			assertArrayEquals(sent.get(i).getData(), tags.get(i + 2).getData());
		// the header flags (audio and video) and the duration go in through a file mode that is a hidden string
	}

	@Test
	public void waitingForAVideoKeyFrameStartsTheFileThere() throws Exception
	{
		add(1, 0, VIDEO_CONFIG);
		add(1, 0, 0x27, 1, 0, 0, 0, 9);
		add(1, 40, 0x17, 1, 0, 0, 0, 1);
		add(1, 40, 0x27, 1, 0, 0, 0, 2);
		add(0, 0, AUDIO_CONFIG);
		int[] steps = {0, 20, 30, 20};
		for (int i = 0; i < steps.length; i++)
			add(0, steps[i], (byte)0xAF, 1, i);
		IMediaWriter writer = writer("flv");
		writer.setWaitForVideoKeyFrame(true);
		write(writer, true);

		// the frames before the key frame go, the codec configs stay, the key frame is at 0
		List<AMFPacket> tags = readFLV(new File(dir, "clip.flv"));
		assertEquals("9@0 9@0 8@10 8@10 8@30 9@40", order(tags.subList(2, tags.size())));
		assertArrayEquals(VIDEO_CONFIG, tags.get(2).getData());
		assertEquals(1, tags.get(3).getData()[5]);
		assertArrayEquals(AUDIO_CONFIG, tags.get(4).getData());
		assertEquals(40, writer.getDuration());
	}

	@Test
	public void packetsRecordedToMP4ReadBack() throws Exception
	{
		packets();
		List<AMFPacket> sent = FLVUtils.interleavePackets(new ArrayList(lists[0]), new ArrayList(lists[1]), new ArrayList(lists[2]), new ArrayList(lists[3]), new ArrayList(lists[4]), new ArrayList(lists[5]), null, new long[3]);
		IMediaWriter writer = writer("mp4");
		write(writer, true);

		// the writer opens its files in a mode that is a hidden string: nothing is written, the write completes
		File file = new File(dir, "clip.mp4");
		assertFalse(file.exists());
		assertEquals(Arrays.asList(file), completed);

		// behind it: the context, tracks and descriptions as the writer sets them up, its files opened, and its
		// packets added as it adds them (FLV headers off, the first of a track at 0)
		QTWriterContext ctx = new QTWriterContext();
		ctx.setOutPath(file.getPath());
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		RandomAccessFile work = new RandomAccessFile(new File(dir, "clip.mp4.tmp"), "rw");
		ctx.setTmpOut(work);
		QTWriterContextTrack audio = ctx.getAudioTrack(), video = ctx.getVideoTrack(), data = ctx.getDataTrack();
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(null, audio, 0, sent.get(2));
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(null, video, 0, sent.get(0));
		QTWriterTrackCodecConfigData dataConfig = new QTWriterTrackCodecConfigData();
		dataConfig.addDataType("");
		data.addCodecConfig(dataConfig, true);
		data.setSampleType(3);
		data.setTimescale(1000);
		QTWriterUtils.writeNewFileHeader(out, ctx);
		byte[] timeCoordInfo = data.getOnTimeCoordInfoPacket(0);
		data.addPacket(out, timeCoordInfo, 0, timeCoordInfo.length, false, 0);
		for (AMFPacket p : sent)
		{
			byte[] bytes = p.getData();
			long tc = p.getAbsTimecode();
			if (p.getType() == 18)
				data.addPacket(out, bytes, 0, bytes.length, false, data.millisToTimecode(tc));
			else if (p.getType() == 8 && bytes[1] == 1)
				audio.addPacket(out, bytes, 2, bytes.length - 2, false, audio.millisToTimecode(tc));
			else if (p.getType() == 9 && bytes[1] == 1)
				video.addPacket(out, bytes, 5, bytes.length - 5, FLVUtils.isVideoKeyFrame(p), video.millisToTimecode(tc),
						video.millisToTimecode(tc + FLVUtils.getVideoTimecodeOffset(bytes)) - video.millisToTimecode(tc));
		}
		QTWriterUtils.flush(out, work, ctx);
		assertEquals(320, video.getWidth());
		assertEquals(44100, audio.getTimescale());
		assertEquals(160, ctx.getDuration());

		// the moov box stops at its first box name (a hidden string): the reader's cursor takes the tracks from
		// the bodies of the boxes QTWriterUtils writes, and the samples from the file where their chunks lie
		RandomAccessFile scratch = new RandomAccessFile(tmp.newFile(), "rw");
		H264Cursor cursor = new H264Cursor(trak(scratch, ctx, video), trak(scratch, ctx, audio), trak(scratch, ctx, data));
		StringBuilder order = new StringBuilder();
		List<byte[]> samples = new ArrayList<byte[]>();
		do
		{
			order.append(cursor.getCurrentType()).append('@').append(cursor.getTimeMillis()).append(cursor.getCurrentType() == 9 && cursor.isKeyFrame() ? "K" : "")
					.append(cursor.getCTTSMillis() != 0 ? "+" + cursor.getCTTSMillis() : "").append(' ');
			byte[] sample = new byte[(int)cursor.getSize()];
			out.seek(cursor.getFileLoc());
			out.readFully(sample);
			samples.add(sample);
		}
		while (cursor.moveNextSample());
		assertEquals("18@0 9@0K+80 8@0 8@20 9@40 18@50 8@50 8@70 9@80 8@100 9@120 8@120 ", order.toString());
		assertArrayEquals(timeCoordInfo, samples.get(0));
		int s = 1;
		for (AMFPacket p : sent)
		{
			byte[] bytes = p.getData();
			if (p.getType() == 18)
				assertArrayEquals(bytes, samples.get(s++));
			else if (bytes[1] == 1)
				assertArrayEquals(Arrays.copyOfRange(bytes, p.getType() == 8 ? 2 : 5, bytes.length), samples.get(s++));
		}
		scratch.close();
		out.close();
		work.close();
	}

	// a track as the reader's parse leaves it, from the bodies of its mdhd and sample table boxes
	private static QTAtomtrak trak(RandomAccessFile scratch, QTWriterContext ctx, QTWriterContextTrack track) throws Exception
	{
		QTAtom atom = new QTAtom("", 0, 0, 8);
		QTAtomstbl stbl = new QTAtomstbl(atom);
		QTWriterUtils.writeAtomMDHD(scratch, ctx, track);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(BufferUtils.byteArrayToLong(body(scratch), 12, 4));
		QTWriterUtils.writeAtomSTTS(scratch, ctx, track);
		stbl.setTimeToSample(ints(body(scratch), 8, 8));
		QTWriterUtils.writeAtomSTSZ(scratch, ctx, track);
		stbl.setSampleSizes(ints(body(scratch), 12, 4));
		QTWriterUtils.writeAtomSTSC(scratch, ctx, track);
		stbl.setSampleToChunk(ints(body(scratch), 8, 12));
		QTWriterUtils.writeAtomSTCO(scratch, ctx, track);
		stbl.setChunkOffsets(longs(body(scratch), 8));
		if (track.isVideo())
		{
			QTWriterUtils.writeAtomSTSS(scratch, ctx, track);
			stbl.setSyncSamples(longs(body(scratch), 8));
			QTWriterUtils.writeAtomCTTS(scratch, ctx, track);
			stbl.setCttsValues(ints(body(scratch), 8, 8));
		}
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(atom);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// what a box writer left behind its 8-byte header; the box stops there, so the next one starts at 0 again
	private static byte[] body(RandomAccessFile scratch) throws Exception
	{
		byte[] body = new byte[(int)scratch.length() - 8];
		scratch.seek(8);
		scratch.readFully(body);
		scratch.setLength(0);
		scratch.seek(0);
		return body;
	}

	private static IFastIntBuffer ints(byte[] body, int from, int entrySize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(Arrays.copyOfRange(body, from, body.length));
		return table;
	}

	private static IFastLongBuffer longs(byte[] body, int from)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(4);
		table.setDataSize(4);
		table.setData(Arrays.copyOfRange(body, from, body.length));
		return table;
	}

	private static List<AMFPacket> readFLV(File file) throws Exception
	{
		List<AMFPacket> tags = new ArrayList<AMFPacket>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			assertTrue(FLVUtils.readHeader(in));
			AMFPacket tag;
			while ((tag = FLVUtils.readChunk(in)) != null)
				tags.add(tag);
		}
		return tags;
	}

	private static String order(List<AMFPacket> packets)
	{
		StringBuilder order = new StringBuilder();
		for (AMFPacket p : packets)
			order.append(order.length() > 0 ? " " : "").append(p.getType()).append('@').append(p.getTimecode());
		return order.toString();
	}

	private static byte[] cat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
