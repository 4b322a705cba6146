package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void holdsPacketsForTheSortTimeAndHandsThemOutInTimecodeOrder()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket video40 = packet(9, 40);
		AMFPacket audio23 = packet(8, 23);
		AMFPacket data40 = packet(18, 40);
		AMFPacket audio46 = packet(8, 46);
		sorter.addVideo(video40, 1000);
		sorter.addAudio(audio23, 1010);
		sorter.addData(data40, 1020);
		sorter.addPacket(audio46, 1100);

		// nothing has been held long enough yet
		assertTrue(sorter.getPackets(1050, 100).isEmpty());

		// by timecode, equal timecodes in the order they came; audio46 has not been held long enough
		List<AMFPacket> ready = sorter.getPackets(1120, 100);
		assertEquals(3, ready.size());
		assertSame(audio23, ready.get(0));
		assertSame(video40, ready.get(1));
		assertSame(data40, ready.get(2));

		// a later packet of a lower timecode goes before audio46 and holds it back until its own time is up
		AMFPacket audio44 = packet(8, 44);
		sorter.addAudio(audio44, 1150);
		assertTrue(sorter.getPackets(1210, 100).isEmpty());
		ready = sorter.getPackets(1250, 100);
		assertEquals(2, ready.size());
		assertSame(audio44, ready.get(0));
		assertSame(audio46, ready.get(1));
		assertTrue(sorter.getPackets(5000, 100).isEmpty());
	}
}
