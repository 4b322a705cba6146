package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of packet fragments (size() is the sum of their lengths), with the start time
 * and duration of the media they hold.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		if (list != null)
			addPacketFragments(list.getFragments());
	}

	public void addPacketFragments(List<? extends IPacketFragment> list)
	{
		if (list != null)
		{
			for (IPacketFragment fragment : list)
				addPacketFragment(fragment);
		}
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		return toByteArray(true);
	}

	/**
	 * The bytes of all fragments; without copy, a list of one fragment that fills its whole buffer
	 * hands back that buffer itself.
	 */
	public byte[] toByteArray(boolean copy)
	{
		if (!copy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		byte[] out = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), out, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return out;
	}
}
