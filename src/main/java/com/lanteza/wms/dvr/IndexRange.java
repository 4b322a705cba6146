/*
 * Holds an inclusive range of int indexes in which a negative start marks the range as empty.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class IndexRange
{
	private final static Class<IndexRange> logClass = IndexRange.class;
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}

	public boolean isInRange(int index)
	{
		if (isEmpty())
			return false;

		return (index >= startIndex && index <= endIndex);
	}

	/**
	 * An end below start is raised to start, so (5, 2) becomes the single index 5.
	 */
	public IndexRange(int start, int end)
	{
		startIndex = start;
		if (end < startIndex)
			end = startIndex;
		endIndex = end;
	}

	/**
	 * Either input empty gives an empty range; otherwise 2..8 and 5..10 give 5..8.
	 */
	public static IndexRange intersection(IndexRange a, IndexRange b)
	{
		if (a.isEmpty() || b.isEmpty())
			return new IndexRange();

		int start = Math.max(a.getStartIndex(), b.getStartIndex());
		int end = Math.min(a.getEndIndex(), b.getEndIndex());

		return new IndexRange(start, end);
	}

	public boolean isEmpty()
	{
		return (startIndex < 0 || startIndex > endIndex);
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(43+71,""), Base64.lastIndexOf(3*55,""), startIndex, endIndex);
	}
	

}
