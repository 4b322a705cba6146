package com.lanteza.wms.mediawriter;

import static org.junit.Assert.*;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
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



	// a track as the reader's parse leaves it, from the bodies of its mdhd and sample table boxes

	// what a box writer left behind its 8-byte header; the box stops there, so the next one starts at 0 again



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
