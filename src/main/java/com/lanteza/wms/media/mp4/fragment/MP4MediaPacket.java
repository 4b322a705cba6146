/*
 * A plain mutable media packet holding a timecode, a frame type, a type code, a composition time
 * offset and its payload as a PacketFragmentList. Every field has a default, so a new instance is
 * usable before any setter runs.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public class MP4MediaPacket implements IMP4MediaPacket
{
	private long timecode = 0;
	private int frameType = 2;
	private int type = 0;

	private PacketFragmentList fragmentList = new PacketFragmentList();
	private int ctts = 0; // composition time

	public MP4MediaPacket()
	{
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Delegates to whichever fragment list is current, so the value changes with any list
	 * installed through setFragmentList.
	 */
	public int getSize()
	{
		return fragmentList.size();
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

}
