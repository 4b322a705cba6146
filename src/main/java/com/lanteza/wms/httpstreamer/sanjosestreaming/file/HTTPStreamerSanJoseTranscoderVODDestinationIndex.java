/*
 * Carries one rendition's track flags, profile, level, frame rate and frame size as public fields
 * that are read and written directly. Bitrate and the TranscoderVODDestination sit behind setters
 * instead. All values are 0, false or null until set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/** One rendition of a session's VOD transcoding as the HDS manifest lists it. */
public class HTTPStreamerSanJoseTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public boolean isAudio = false;
	public boolean isAudioTranscode = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0.0;
	public int width = 0;
	public int height = 0;
	/**
	 * Unlike the public fields, bitrate is reached only through getBitrate and setBitrate.
	 */
	private int bitrate = 0;
	private TranscoderVODDestination transcoderVODDestination = null;

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}
}
