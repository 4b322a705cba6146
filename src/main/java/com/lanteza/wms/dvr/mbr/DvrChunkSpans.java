/*
 * Collects the spans of one store in the order they were added, and its gaps sorted by start and
 * then end, and merges the two into one ordered list on request. The merge never sorts the spans,
 * so they must be added in rising start order in the scale later asked for. getSpans and getGaps
 * return the live collections, so changes made through them change this object.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The chunk spans of one store (one bitrate) and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		// A null bitrate is stored as 0.
		this.bitrate = bitrate == null ? 0 : bitrate.longValue();
	}

	/**
	 * Spans (DvrChunkSpan) and gaps (DvrSpanGap) together, in order of their start in the given time scale.
	 */
	public Collection<Object> getSpansAndGaps(DvrTimeScale timeScale)
	{
		List<Object> ret = new ArrayList<Object>(spans.size() + gaps.size());
		int si = 0;
		for (DvrSpanGap gap : gaps)
		{
			// Each gap goes after every not-yet-taken span starting at or before its start, so a
			// span and a gap with equal starts come span first. Example: spans starting at 0, 10
			// and 30 and a gap starting at 20 give span 0, span 10, the gap, span 30. Gaps are
			// compared by their own startTime, whatever scale they were made in.
			while (si < spans.size() && spans.get(si).getStartTime(timeScale) <= gap.startTime)
				ret.add(spans.get(si++));
			ret.add(gap);
		}
		while (si < spans.size())
			ret.add(spans.get(si++));
		return ret;
	}

	@Override
	public String toString()
	{
		return "spans{" + identifier + " bitrate:" + bitrate + " spans:" + spans.size() + " gaps:" + gaps.size() + "}";
	}
}
