package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/** One fragment of an HDS VOD index: its place and its time span. */
public interface IHTTPStreamerSanJoseIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
}
