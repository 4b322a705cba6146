package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;

// The start positions of the boxes being written, innermost last
public class MP4FragmentWriterContext
{
	private ArrayDeque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int pos)
	{
		startLocs.push(pos);
	}

	public int popStartLoc()
	{
		return startLocs.pop();
	}
}
