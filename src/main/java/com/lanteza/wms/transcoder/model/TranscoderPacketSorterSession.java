/*
 * Buffers audio, video and data packets per named stream and releases them in timecode order from
 * a background thread. The add*SubmitTimecode methods record timecodes. Each add*Packet call maps
 * the packet's timecode through the matching SorterTimecodeMap, appends the packet to its stream's
 * list and keeps that list's submitTimecode non-decreasing. run calls flush every flushInterval
 * milliseconds until shutdown. flush merges the list heads by packetTimecode while any head is
 * older than bufferSize milliseconds, sends them, and lets the session's sort adder workers run.
 * lock guards the lists and addIndex; each timecode map has its own monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Defaults: 500 entries kept per timecode map, 750 ms hold before packets can be flushed, and
	 * 75 ms of sleep between flushes.
	 */
	public static final int		TIMECODEMAPCOUNT			= 500;
	public static final int		DEFAULTBUFFERSIZE			= 750;
	public static final int		DEFAULTFLUSHINTERVAL		= 75;
	
	/**
	 * Pairs one packet list of one stream with a kind tag, so flush can treat every list of every
	 * stream as one flat set of queues; packets is the stream's live list, not a copy.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		int kind = 0;

		public SorterListHolder(SorterStream stream, int kind, LinkedList<TranscoderPacketSorterHolder> packets)
		{
			this.stream = stream;
			this.kind = kind;
			this.packets = packets;
		}
	}
	
	class SorterItemHolder
	{
		SorterListHolder list = null;
		TranscoderPacketSorterHolder packet = null;
		
		public SorterItemHolder(SorterListHolder list, TranscoderPacketSorterHolder packet)
		{
			this.list = list;
			this.packet = packet;
		}
	}
	
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String name = null;

		SorterStream(String name)
		{
			this.name = name;
		}

		/**
		 * The clone gets new lists holding the same packet objects, so later adds or removals on
		 * either stream leave the other's lists unchanged.
		 */
		public SorterStream clone()
		{
			SorterStream sorterStream = new SorterStream(this.name);

			if (audioPackets != null)
			{
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				sorterStream.audioPackets.addAll(this.audioPackets);
			}

			if (videoPackets != null)
			{
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				sorterStream.videoPackets.addAll(this.videoPackets);
			}

			if (dataPackets != null)
			{
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				sorterStream.dataPackets.addAll(this.dataPackets);
			}

			return sorterStream;
		}
	}

	/**
	 * Remembers recent submit timecodes together with the wall-clock time each was recorded.
	 * Because this is an inner class, its limit is the session's timcodeMapCount, and changing
	 * that field affects all three maps.
	 */
	class SorterTimecodeMap
	{
		List<Long> submitTimecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object monitor = new Object();
		boolean debug = false;

		final void addTimecode(long inputTimecode)
		{
			long sysTime = System.currentTimeMillis();
			Long packetTimeCodeObj = new Long(sysTime);
			Long longTimecode = new Long(inputTimecode);

			if (debug)
				System.out.println(Base64.lastIndexOf(33*39, "") + longTimecode.longValue() + Base64.lastIndexOf( 49+7, "") + packetTimeCodeObj.longValue());

			synchronized (monitor)
			{
				// submitTimecodes keeps arrival order, so trimming always drops the earliest
				// recorded entry first.
				submitTimecodes.add(longTimecode);
				timecodeMap.put(longTimecode, packetTimeCodeObj);

				// delete old timecode objects
				while (timecodeMap.size() > timcodeMapCount)
				{
					Long timecodeObj = submitTimecodes.remove(0);
					timecodeMap.remove(timecodeObj);
				}
			}
		}

		/**
		 * Returns -1 only when the map is empty. An exact match returns the stored wall-clock
		 * time. Otherwise the neighbouring key nearest the input is returned: with keys 100 and
		 * 140, input 125 picks 140 (15 away versus 25), and a tie picks the lower key.
		 */
		final long findTimecode(long inputTimecode)
		{
			long result = -1;
			Long timecode = null;
			Long timecodeObj = new Long(inputTimecode);
			synchronized (monitor)
			{
				timecode = timecodeMap.get(timecodeObj);
				
				if (timecode == null && timecodeMap.size() > 0)
				{
					// headMap holds keys strictly below the input and tailMap holds keys at or
					// above it; with no exact match, the tail starts strictly above.
					SortedMap<Long, Long> tail = timecodeMap.tailMap(timecodeObj);
					SortedMap<Long, Long> head = timecodeMap.headMap(timecodeObj);
					
					if (head.size() <= 0)
						timecode = tail.firstKey();
					else if(tail.size() <= 0)
						timecode = head.lastKey();
					else
					{
						Long midHead = head.lastKey();
						Long midTail = tail.firstKey();
						
						if (Math.abs(inputTimecode - midTail) < Math.abs(inputTimecode - midHead))
							timecode = midTail;
						else
							timecode = midHead;
					}
				}
			}
			if (timecode != null)
				result = timecode;
			return result;
		}
	}

	/**
	 * Keyed by stream name; the first packet for a name creates the entry, and nothing here
	 * removes entries.
	 */
	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();

	protected Object lock = new Object();
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Stamped on each packet when it is added and incremented once per flush, so packets added
	 * between two flushes share one value.
	 */
	protected long addIndex = 0;
	protected TranscoderSession transcoderSession = null;

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.debug = false;
	}

	/**
	 * Only clears the flag. The thread exits at its next check in run, and no final flush is made
	 * for packets still buffered.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	public void addVideoSubmitTimecode(long inputTimecode)
	{
		videoTimecodeMap.addTimecode(inputTimecode);
	}
	
	public void addAudioSubmitTimecode(long inputTimecode)
	{
		audioTimecodeMap.addTimecode(inputTimecode);
	}
	
	public void addDataSubmitTimecode(long inputTimecode)
	{
		dataTimecodeMap.addTimecode(inputTimecode);
	}
	
	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder packet)
	{
		
		// The lookup runs before lock is taken because the map has its own monitor; when the map
		// is empty, the caller's submitTimecode is kept.
		long newTimecode = videoTimecodeMap.findTimecode(packet.packetTimecode);
		if (newTimecode >= 0)
			packet.submitTimecode = newTimecode;
		
		synchronized (lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.videoPackets == null)
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.videoPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastPacket = sorterStream.videoPackets.get(sorterStream.videoPackets.size()-1);
				// The clamp keeps each list's submitTimecode non-decreasing, which flush relies on
				// when it checks only the head. For example, a packet at 480 added after one at
				// 500 is raised to 500.
				if (packet.submitTimecode < lastPacket.submitTimecode)
					packet.submitTimecode = lastPacket.submitTimecode;
			}
			
			packet.addIndex = addIndex;
			sorterStream.videoPackets.add(packet);
		}
	}
	
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder packet)
	{

		long newTimecode = audioTimecodeMap.findTimecode(packet.packetTimecode);
		if (newTimecode >= 0)
			packet.submitTimecode = newTimecode;
		
		synchronized (lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.audioPackets == null)
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.audioPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastPacket = sorterStream.audioPackets.get(sorterStream.audioPackets.size()-1);
				// Same clamp as for video, applied to this stream's audio list.
				if (packet.submitTimecode < lastPacket.submitTimecode)
					packet.submitTimecode = lastPacket.submitTimecode;
			}

			packet.addIndex = addIndex;
			sorterStream.audioPackets.add(packet);
		}
	}

	public void addDataPacket(String streamName, TranscoderPacketSorterHolder packet)
	{

		long newTimecode = dataTimecodeMap.findTimecode(packet.packetTimecode);
		if (newTimecode >= 0)
			packet.submitTimecode = newTimecode;
		
		synchronized (lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.dataPackets == null)
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();

			if (sorterStream.dataPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastPacket = sorterStream.dataPackets.get(sorterStream.dataPackets.size()-1);
				// Same clamp again, applied to the data list.
				if (packet.submitTimecode < lastPacket.submitTimecode)
					packet.submitTimecode = lastPacket.submitTimecode;
			}

			packet.addIndex = addIndex;
			sorterStream.dataPackets.add(packet);
		}
	}

	/*
	 * getter and setters
	 */

	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void flush()
	{
		// Packets become eligible once their submitTimecode is more than bufferSize ms in the
		// past: at 10,000 ms with the default 750, anything below 9,250 qualifies.
		long cutoff = System.currentTimeMillis() - bufferSize;

		long timecode = -1;

		long addIndexNow = 0;
		LinkedList<SorterListHolder> sorterLists = new LinkedList<SorterListHolder>();
		synchronized (lock)
		{
			// The snapshot keeps references to the live lists, so packets appended during this
			// flush can still be drained now. Streams or kinds created afterwards wait for the
			// next flush. Per stream, the order is data, then audio, then video.
			for (SorterStream sorterStream : sorterStreams.values())
			{
				if (sorterStream.dataPackets != null)
					sorterLists.add(new SorterListHolder(sorterStream, 18, sorterStream.dataPackets));
				if (sorterStream.audioPackets != null)
					sorterLists.add(new SorterListHolder(sorterStream, 8, sorterStream.audioPackets));
				if (sorterStream.videoPackets != null)
					sorterLists.add(new SorterListHolder(sorterStream, 9, sorterStream.videoPackets));
			}
			addIndexNow = addIndex;
			addIndex++;
		}
		
		if (sorterLists.size() <= 0)
			return;
		
		LinkedList<SorterItemHolder> sortedItems = new LinkedList<SorterItemHolder>();

		while (true)
		{
			boolean gotItem = false;

			synchronized (lock)
			{
				// A round goes ahead only while at least one list head is older than the cutoff.
				for (SorterListHolder sorterList : sorterLists)
				{
					if (sorterList.packets.size() > 0)
					{
						TranscoderPacketSorterHolder packetHolder = sorterList.packets.peek();
						if (packetHolder.submitTimecode < cutoff)
						{
							gotItem = true;
							break;
						}
					}
				}
			}
		
			if (!gotItem)
				break;
			
			timecode = -1;
			LinkedList<SorterListHolder> gotList = new LinkedList<SorterListHolder>();

			synchronized (lock)
			{
				// get lowest timecode from the heads of all lists
				for (SorterListHolder sorterList : sorterLists)
				{
					if (sorterList.packets.size() > 0)
					{
						TranscoderPacketSorterHolder packetHolder = sorterList.packets.peek();
						// Every head sharing the lowest packetTimecode is collected, so equal
						// timecodes leave together in snapshot list order. The packets removed
						// need not be past the cutoff themselves; one eligible head anywhere is
						// enough to start a round.
						if (timecode < 0 || packetHolder.packetTimecode < timecode)
						{
							timecode = packetHolder.packetTimecode;
							gotList.clear();
						}
						if (packetHolder.packetTimecode == timecode)
							gotList.add(sorterList);
					}
				}
			}

			if (gotList.size() <= 0)
				break;
			
			// lock is released between the check, the search and the removal, so adders can append
			// in between; only this method removes from the lists.
			synchronized (lock)
			{
				for (SorterListHolder sorterList : gotList)
				{
					TranscoderPacketSorterHolder packetHolder = sorterList.packets.remove();
					sortedItems.add(new SorterItemHolder(sorterList, packetHolder));
				}
				gotList.clear();
			}
		}

		// Sending happens outside lock so adders are not blocked, and packets go out in the merge
		// order built above.
		if (sortedItems.size() > 0)
		{
			// send out all packets
			for (SorterItemHolder sortedItem : sortedItems)
			{
				sortedItem.packet.send();
			}
			
			// let the sort adder workers run if they need to
			for (TranscoderWorkerSortAdder worker : transcoderSession.getSortAdderWorkers())
			{
				worker.runIfNeeded();
			}
		}
	}

	/**
	 * Exceptions from flush are logged and the loop keeps going. running is checked both before
	 * and after the sleep, so shutdown stops the thread within about one flushInterval; an
	 * interrupt during the sleep is ignored.
	 */
	public void run()
	{
		boolean doLoop = true;
		while (doLoop)
		{
			try
			{
				flush();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(JSON.indexOf("", -34-(6))+sorterName+Base64.lastIndexOf(1152/234, "")+ex.toString());
			}

			synchronized (lock)
			{
				if (!running)
					break;
			}

			try
			{
				Thread.sleep(flushInterval);
			}
			catch (Exception ex)
			{
			}

			synchronized (lock)
			{
				if (!running)
					break;
			}
		}
	}

}
