package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The messages a DVR stream manager keeps for its repeaters, by sequence; a message that adds chunks carries the lowest
 * audio/video index it adds, so it can be dropped once those chunks are purged.
 */
public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> logClass = DvrRepeaterItemsHolder.class;

	private static class Item
	{
		long avIndex;
		DvrRepeaterHolder holder;

		Item(long avIndex, DvrRepeaterHolder holder)
		{
			this.avIndex = avIndex;
			this.holder = holder;
		}
	}

	private TreeMap<Long, Item> items = new TreeMap<Long, Item>();
	private long lastSequence = 0;
	private boolean debug = false;
	private String loggingContext = "";

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public synchronized long getNextRepeaterSequence()
	{
		return ++lastSequence;
	}

	public synchronized long getRepeaterLastSequence()
	{
		return lastSequence;
	}

	/**
	 * @param avIndex the lowest audio/video chunk index the message adds, -1 for a message that adds none
	 */
	public synchronized void addItem(long avIndex, DvrRepeaterHolder holder)
	{
		items.put(holder.getSequence(), new Item(avIndex, holder));
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("DvrRepeaterItemsHolder.addItem[" + loggingContext + "]: avIndex:" + avIndex + " " + holder);
	}

	/**
	 * Adds the messages after the given sequence, in order.
	 */
	public synchronized void getRepeaterItems(List<DvrRepeaterHolder> repeaterHolders, long sequence)
	{
		for (Item item : items.tailMap(sequence, false).values())
			repeaterHolders.add(item.holder);
	}

	/**
	 * Drops the messages adding chunks below the given index, and the messages older than the oldest one left that adds chunks.
	 */
	public synchronized void purgeItems(long minAVIndex)
	{
		if (minAVIndex < 0)
			return;
		long oldestKept = -1;
		for (Iterator<Map.Entry<Long, Item>> iter = items.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry<Long, Item> entry = iter.next();
			Item item = entry.getValue();
			if (item.avIndex < 0)
				continue;
			if (item.avIndex < minAVIndex)
				iter.remove();
			else if (oldestKept < 0)
				oldestKept = entry.getKey();
		}
		if (oldestKept >= 0)
			items.headMap(oldestKept, false).clear();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("DvrRepeaterItemsHolder.purgeItems[" + loggingContext + "]: minAVIndex:" + minAVIndex + " items:" + items.size());
	}

	/**
	 * @return the lowest audio/video index among the entries, -1 when there are none
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> entries)
	{
		long ret = -1;
		if (entries == null)
			return ret;
		for (DvrManifestEntry entry : entries)
		{
			if (entry.getType() != 8 && entry.getType() != 9)
				continue;
			if (ret < 0 || entry.getIndex() < ret)
				ret = entry.getIndex();
		}
		return ret;
	}

	/**
	 * @return the lowest audio/video index left after purging the ranges of the group, -1 when it purges no audio or video
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup rangeGroup)
	{
		long ret = -1;
		if (rangeGroup == null)
			return ret;
		for (DvrManifestEntryRange range : rangeGroup.getRanges())
		{
			if ((range.getType() != 8 && range.getType() != 9) || range.isEmpty())
				continue;
			long next = range.getEndIndex() + 1;
			if (ret < 0 || next < ret)
				ret = next;
		}
		return ret;
	}
}
