/*
 * Chunk index entry that adds a first and last video sample number, both starting at 0 and freely
 * settable, to the index number and start and stop timecodes it inherits.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase {

	private long startVideoSample = 0L;
	private long lastVideoSample = 0L;
	

	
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
	public String toString() {
        // The inherited index, start and stop timecodes, then the two sample bounds, are passed in
        // that order into a format pattern obtained from Base64.lastIndexOf.
        return String.format(Base64.lastIndexOf(901 / 141, ""),getIndex(),getStartTimecode(),getStopTimecode(),startVideoSample, lastVideoSample);
	}
	 
}
