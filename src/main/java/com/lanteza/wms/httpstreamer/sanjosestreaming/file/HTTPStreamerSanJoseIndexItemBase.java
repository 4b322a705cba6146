/*
 * Stores an HDS fragment's index and its start and stop timecodes as plain mutable fields, all 0
 * until set. The getters return what the setters last stored, with no check on order or range.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/** The place and time span of an HDS VOD fragment. */
public class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
}
