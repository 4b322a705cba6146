package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

// the bytes of one VOD fragment (moof + mdat) as read from a file, and whether reading it succeeded
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	public boolean fillSuccessful = true;

	public SmoothStreamerFileFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
