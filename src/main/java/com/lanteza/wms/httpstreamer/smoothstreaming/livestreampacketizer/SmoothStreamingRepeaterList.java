package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// the repeater steps of one track (8 audio, 9 video) kept for the repeater edges, numbered in order and trimmed by fragment
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 0;
	private long sequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized (lock)
		{
			item.setSequence(++sequence);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return sequence;
		}
	}

	// adds the steps numbered after lastSeq
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSeq)
	{
		synchronized (lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getSequence() > lastSeq)
					repeaterItems.add(item);
			}
		}
	}

	// drops the steps of the oldest fragments that start more than targetDuration (ms) before latestStartTimecode, keeping minFragmentCount fragments
	public void trim(int minFragmentCount, int targetDuration, long latestStartTimecode)
	{
		synchronized (lock)
		{
			long limit = latestStartTimecode < 0 ? Long.MIN_VALUE : latestStartTimecode - targetDuration * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			int fragmentCount = 0;
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getRepeaterType() == 1)
					fragmentCount++;
			}
			while (!items.isEmpty())
			{
				SmoothStreamingRepeaterHolder first = items.get(0);
				if (first.getRepeaterType() == 1)
				{
					if (fragmentCount <= minFragmentCount || first.getStartTime() >= limit)
						break;
					fragmentCount--;
				}
				items.remove(0);
			}
		}
	}

	public int getType()
	{
		return type;
	}
}
