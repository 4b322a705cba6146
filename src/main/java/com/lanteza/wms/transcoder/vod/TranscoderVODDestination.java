package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

/** A template destination a VOD stream is transcoded to, with the frame size worked out for the source (null when its video is not encoded). */
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination, TranscoderVideoFrameSizeHolder videoFrameSizeHolder)
	{
		this.streamDestination = streamDestination;
		this.videoFrameSizeHolder = videoFrameSizeHolder;
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	/** True when the destination sends no video. */
	public boolean isAudioOnly()
	{
		return streamDestination.getVideo() == null || streamDestination.getVideo().isDisable();
	}
}
