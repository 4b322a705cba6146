/*
 * Keeps one track's live fragments in a TreeMap ordered by start time. Map access is guarded by
 * one lock object, which getLock also hands out. addFragment stores a fragment and remembers the
 * newest non-null audio and video media info. trim drops old entries against the buffer window.
 * The span and window queries supply manifest timing, and getFragmentBytes serves one fragment
 * whole or as its header only.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

// the live fragments of one track (8 audio, 9 video, 18 data) keyed by start time (100ns units), trimmed to the buffer window
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * Target durations are in milliseconds; trim multiplies the buffer target by
	 * MILLISTOSILVERLIGHT to compare it with the 100ns keys.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			// A fragment whose start time is already present replaces the earlier one.
			fragments.put(startTimecode, fragment);
			// Media info is only ever overwritten by a non-null value, so a fragment without info
			// keeps the last one seen.
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	// drops the oldest fragments that lie more than the buffer target behind latestTc (or this track's latest start), keeping the minimum count
	public void trim(long latestTc)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return;
			// A positive latestTc sets the reference time; zero or less falls back to this track's
			// last key.
			long latest = latestTc > 0 ? latestTc : fragments.lastKey();
			long window = smoothBufferTargetDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			// For example, with a minimum count of 4 and six fragments whose first two lie beyond
			// the window, both are removed. Once only four remain, nothing more goes, even if all
			// are old.
			while (fragments.size() > smoothBufferMinFragmentCount && latest - fragments.firstKey() > window)
				fragments.remove(fragments.firstKey());
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	// time from the first fragment's start to the last one's stop
	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Measured from the first key to the last fragment's stop, so any gaps between
			// fragments count toward the span.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey();
		}
	}

	// {first start, last stop, span of the last minCount fragments}, or null when there are none
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return null;
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			long stop = list.get(list.size() - 1).getStopTimecode();
			// For example, minCount 2 with starts 0, 20 and 40 and a last stop of 60 gives {0, 60,
			// 40}. A minCount of 0 or less counts as 1, and when there are fewer fragments than
			// minCount the first fragment is used.
			long minStart = list.get(Math.max(0, list.size() - Math.max(minCount, 1))).getStartTimecode();
			return new long[] { list.get(0).getStartTimecode(), stop, stop - minStart };
		}
	}

	// {start, stop} of the fragments inside the window [windowStart, windowStop] (a bound below 0 is open); at least the last minCount
	public List<long[]> getTimeInfo(long windowStart, long windowStop, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized (lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			int first = list.size();
			for (int i = 0; i < list.size(); i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				// The first fragment lying wholly inside the window sets the start. If none does,
				// first stays at the list size, which gives an empty walk unless minCount pulls it
				// back.
				if ((windowStart < 0 || fragment.getStartTimecode() >= windowStart) && (windowStop < 0 || fragment.getStopTimecode() <= windowStop))
				{
					first = i;
					break;
				}
			}
			// Pulling first back to size minus minCount ensures the last minCount fragments are
			// returned even when the window holds fewer; a minCount above the size starts at 0.
			first = Math.min(first, Math.max(0, list.size() - minCount));
			for (int i = first; i < list.size(); i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				// Fragments ending after windowStop are still added until ret holds minCount
				// entries. Because the list is sorted by start, nothing after first starts before
				// windowStart when that bound matched.
				if (windowStop >= 0 && fragment.getStopTimecode() > windowStop && ret.size() >= minCount)
					break;
				ret.add(new long[] { fragment.getStartTimecode(), fragment.getStopTimecode() });
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean firstFrame)
	{
		return getFragmentBytes(timecode, firstFrame, 0);
	}

	// the fragment starting at timecode, or the nearest one within toleranceMillis of it;
	// firstFrame (a fragment info request): its moof only, the header without the 8 byte mdat header that ends it
	public PacketFragmentList getFragmentBytes(long timecode, boolean firstFrame, int toleranceMillis)
	{
		SmoothStreamingFragment fragment = null;
		synchronized (lock)
		{
			// An exact start-time hit wins. The nearest-neighbour search runs only on a miss with
			// a positive tolerance.
			fragment = fragments.get(timecode);
			if (fragment == null && toleranceMillis > 0)
			{
				long tolerance = toleranceMillis * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
				Map.Entry<Long, SmoothStreamingFragment> below = fragments.floorEntry(timecode);
				Map.Entry<Long, SmoothStreamingFragment> above = fragments.ceilingEntry(timecode);
				Map.Entry<Long, SmoothStreamingFragment> nearest = below;
				// The floor entry is kept unless the ceiling entry is strictly closer, so a tie
				// picks the earlier fragment. For example, keys 100 and 300 with timecode 200 pick
				// 100, which must then lie within the tolerance converted to 100ns units.
				if (nearest == null || (above != null && above.getKey() - timecode < timecode - below.getKey()))
					nearest = above;
				if (nearest != null && Math.abs(nearest.getKey() - timecode) <= tolerance)
					fragment = nearest.getValue();
			}
		}
		// With no match the result is null. The whole case returns the fragment's own list object,
		// not a copy.
		if (fragment == null)
			return null;
		PacketFragmentList fragmentList = fragment.getFragmentList();
		if (!firstFrame || fragmentList.getFragments().isEmpty())
			return fragmentList;
		IPacketFragment first = fragmentList.getFragments().get(0);
		PacketFragmentList header = new PacketFragmentList();
		// Drops the final 8 bytes of the first piece, the mdat header, leaving the moof. A piece
		// shorter than 8 bytes yields length 0.
		header.addPacketFragment(new PacketFragment(first.getBuffer(), first.getOffset(), Math.max(0, first.getLen() - 8)));
		return header;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
