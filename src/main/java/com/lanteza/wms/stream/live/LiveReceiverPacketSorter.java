package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the packets of a live stream, which may arrive out of timecode order (audio and video by separate paths),
 * back in order: it holds each packet for sortTime (on the clock the caller passes) and hands the packets out
 * by timecode, those of equal timecodes in the order they came.
 */
public class LiveReceiverPacketSorter
{
	private class SortEntry
	{
		AMFPacket packet;
		long addTime;

		SortEntry(AMFPacket packet, long addTime)
		{
			this.packet = packet;
			this.addTime = addTime;
		}
	}

	private List<SortEntry> entries = new ArrayList<SortEntry>();

	public synchronized void addPacket(AMFPacket packet, long curTime)
	{
		long timecode = packet.getAbsTimecode();
		int index = entries.size();
		while (index > 0 && entries.get(index - 1).packet.getAbsTimecode() > timecode)
			index--;
		entries.add(index, new SortEntry(packet, curTime));
	}

	public void addAudio(AMFPacket packet, long curTime)
	{
		addPacket(packet, curTime);
	}

	public void addVideo(AMFPacket packet, long curTime)
	{
		addPacket(packet, curTime);
	}

	public void addData(AMFPacket packet, long curTime)
	{
		addPacket(packet, curTime);
	}

	/** The packets, in timecode order, from the first on as long as each has been held sortTime or longer. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends AMFPacket> List<T> getPackets(long curTime, long sortTime)
	{
		List<T> ready = new ArrayList<T>();
		int count = 0;
		while (count < entries.size() && curTime - entries.get(count).addTime >= sortTime)
			ready.add((T)entries.get(count++).packet);
		entries.subList(0, count).clear();
		return ready;
	}
}
