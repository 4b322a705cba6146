/*
 * Holds one output of a session's VOD transcoding for the Smooth Streaming manifest. It has public
 * flags for audio, video and transcoded video, the frame size and the codec private data. It also
 * holds a bitrate and the TranscoderVODDestination it was set with, both through accessors. Every
 * field starts at zero, false or null until it is set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

// one quality level of a session's VOD transcoding as the Smooth Streaming manifest lists it
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = null;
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
