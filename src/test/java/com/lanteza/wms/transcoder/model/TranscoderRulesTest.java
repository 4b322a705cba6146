package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class TranscoderRulesTest
{
	@BeforeClass
	public static void loadNativeStandIn()
	{
		// what the native library list of the native folder would have loaded (its file name is hidden)
		System.load(new File(Bootstrap.getNativeLibPath(), "libtranscoder-standin.so").getAbsolutePath());
	}

	private static TranscoderVideoFrameSizeHolder frameSize(int width, int height, int fitMode, int[] crop, int round, long sourceWidth, long sourceHeight)
	{
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(width, height, fitMode, crop, null, TranscoderStream.FOURCC_YV12, round));
		holder.calculateActualSize(sourceWidth, sourceHeight);
		return holder;
	}

	@Test
	public void frameSizesFollowTheFitModeCropRoundingAndLimits()
	{
		TranscoderVideoFrameSizeHolder holder = frameSize(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, 2, 1920, 800);
		assertEquals(864, holder.getActualWidth());
		assertEquals(360, holder.getActualHeight());

		// fit width, rounded to 4 (H.263): 426 x 239.6 becomes 428 x 240
		holder = frameSize(426, 0, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, 4, 1280, 720);
		assertEquals(428, holder.getActualWidth());
		assertEquals(240, holder.getActualHeight());

		// the crop (left, right, top, bottom) comes off the source first
		holder = frameSize(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, new int[] {160, 160, 0, 0}, 2, 1280, 720);
		assertEquals(480, holder.getActualWidth());

		holder = frameSize(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, null, 2, 1279, 719);
		assertEquals(1280, holder.getActualWidth());
		assertEquals(720, holder.getActualHeight());

		holder = frameSize(9000, 2, TranscoderStream.FRAMESIZE_FITMODE_STRETCH, null, 2, 640, 360);
		assertEquals(TranscoderVideoFrameSizeHolder.FRAMESIZE_MAX_WIDTH, holder.getActualWidth());
		assertEquals(TranscoderVideoFrameSizeHolder.FRAMESIZE_MIN_HEIGHT, holder.getActualHeight());
	}

	@Test
	public void parameterHoldersTurnTemplateValuesIntoNativeValues()
	{
		TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
		holder.settingIndex = 10003;
		holder.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
		TranscoderNativeParameterValue value = holder.toParamValue(" 0x1F ");
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_LONG, value.dataType);
		assertEquals(10003, value.settingIndex);
		assertEquals(31, value.lValue);
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN, holder.toParamValue("0xZZ").dataType);

		holder.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE;
		assertEquals(2.5, holder.toParamValue("2.5").dValue, 0.0);
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN, holder.toParamValue("fast").dataType);

		// a value to be read back keeps the setting index and, unless reset, the type
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE, holder.toParamValue(false).dataType);
		value = holder.toParamValue(true);
		assertEquals(10003, value.settingIndex);
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN, value.dataType);
	}

	private static TranscoderPacketSorterHolder packet(List<String> sent, String destination, int type, long timecode, long submitTime)
	{
		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(h -> sent.add(destination + "/" + h.packetType + "/" + h.packetTimecode), type, timecode, null);
		holder.addFragment(new byte[] {1, 2, 3}, 1, 2);
		holder.submitTimecode = submitTime;
		return holder;
	}

	@Test
	public void packetSorterSendsTheDestinationsPacketsInTimecodeOrderOnceTheyHaveWaited()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		sorter.setBufferSize(500);
		List<String> sent = new ArrayList<String>();
		long old = System.currentTimeMillis() - 1000;
		long young = System.currentTimeMillis() + 60000;

		sorter.addVideoPacket("360p", packet(sent, "360p", 9, 40, old));
		sorter.addAudioPacket("360p", packet(sent, "360p", 8, 23, old));
		sorter.addDataPacket("160p", packet(sent, "160p", 18, 40, old));
		// waited too little, but it is the lowest timecode while others are due, so it goes first
		sorter.addVideoPacket("160p", packet(sent, "160p", 9, 10, young));
		sorter.flush();
		assertEquals(4, sent.size());
		assertEquals(List.of("160p/9/10", "360p/8/23"), sent.subList(0, 2));
		assertEquals(Set.of("160p/18/40", "360p/9/40"), new HashSet<String>(sent.subList(2, 4)));

		// nothing goes while the head of every list is within the buffer time, and no packet may go before the one
		// ahead of it: it takes over that one's later submit time
		sent.clear();
		sorter.addAudioPacket("360p", packet(sent, "360p", 8, 46, young));
		TranscoderPacketSorterHolder audio69 = packet(sent, "360p", 8, 69, old);
		sorter.addAudioPacket("360p", audio69);
		sorter.flush();
		assertTrue(sent.isEmpty());
		assertEquals(young, audio69.submitTimecode);

		// a packet's submit time is that of the source packet of the nearest timecode
		TranscoderPacketSorterHolder holder = packet(sent, "360p", 9, 101, young);
		sorter.addVideoSubmitTimecode(80);
		sorter.addVideoSubmitTimecode(100);
		sorter.addVideoPacket("720p", holder);
		assertTrue(holder.submitTimecode <= System.currentTimeMillis());
	}
}
