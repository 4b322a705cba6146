/*
 * Bundles the video and audio decode settings with a property list for the template's source. init
 * reads four decoder frame-size limits and the video logging flag from those properties. Call init
 * after the properties are filled, since the getters return the TranscoderVideoFrameSizeHolder
 * defaults until then.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

/** The source part of a transcoder template: how the incoming video and audio are decoded. */
public class TranscoderStreamSource
{
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private WMSProperties properties = new WMSProperties();
	private int decoderFrameSizeWidthMax = TranscoderVideoFrameSizeHolder.FRAMESIZE_MAX_WIDTH;
	private int decoderFrameSizeHeightMax = TranscoderVideoFrameSizeHolder.FRAMESIZE_MAX_HEIGHT;
	private int decoderFrameSizeWidthMin = TranscoderVideoFrameSizeHolder.FRAMESIZE_MIN_WIDTH;
	private int decoderFrameSizeHeightMin = TranscoderVideoFrameSizeHolder.FRAMESIZE_MIN_HEIGHT;

	/** Takes the decoder settings from the template's source properties, once the template is loaded. */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Each property falls back to the field's current value, so a value set by a first init
		// survives a second init that lacks the property.
		decoderFrameSizeWidthMax = properties.getPropertyInt("decoderFrameSizeWidthMax", decoderFrameSizeWidthMax);
		decoderFrameSizeHeightMax = properties.getPropertyInt("decoderFrameSizeHeightMax", decoderFrameSizeHeightMax);
		decoderFrameSizeWidthMin = properties.getPropertyInt("decoderFrameSizeWidthMin", decoderFrameSizeWidthMin);
		decoderFrameSizeHeightMin = properties.getPropertyInt("decoderFrameSizeHeightMin", decoderFrameSizeHeightMin);
		// The logging flag is stored on the video settings object, so the property overrides
		// whatever that object already held.
		video.setLogDecodingParameters(properties.getPropertyBoolean("logDecodingParameters", video.isLogDecodingParameters()));
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDecoderFrameSizeWidthMax()
	{
		return decoderFrameSizeWidthMax;
	}

	public int getDecoderFrameSizeHeightMax()
	{
		return decoderFrameSizeHeightMax;
	}

	public int getDecoderFrameSizeWidthMin()
	{
		return decoderFrameSizeWidthMin;
	}

	public int getDecoderFrameSizeHeightMin()
	{
		return decoderFrameSizeHeightMin;
	}
}
