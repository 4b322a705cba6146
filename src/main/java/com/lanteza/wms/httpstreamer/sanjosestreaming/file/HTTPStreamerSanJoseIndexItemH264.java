/*
 * Index item for H264 content that adds the first and last video sample numbers of its range to
 * the start and stop timecodes it inherits. toString reports the index, both timecodes and this
 * sample range.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;	

	public long getStartVideoSample()
	{
		return startVideoSample;
	}
	
	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}
	
	public long getLastVideoSample()
	{
		return lastVideoSample;
	}
	
	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(51 * 19, ""), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
	}
}
