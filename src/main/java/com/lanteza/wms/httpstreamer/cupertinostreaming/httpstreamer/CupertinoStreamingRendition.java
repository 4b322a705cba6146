/*
 * Holds three track flags for one HLS rendition and folds them into one of four RENDITION_ codes,
 * with audio-only taking precedence over the other flags.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

/** Which tracks an HLS rendition carries: audio only, video only, key frames only, or audio and video. */
public class CupertinoStreamingRendition
{
	public static final int RENDITION_AUDIO = 1;
	public static final int RENDITION_VIDEO = 2;
	public static final int RENDITION_AUDIOVIDEO = 3;
	public static final int RENDITION_KEYFRAMEONLY = 4;

	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;

	public CupertinoStreamingRendition()
	{
	}

	public CupertinoStreamingRendition(boolean audioOnly, boolean videoOnly, boolean keyFrameOnly)
	{
		// Audio-only wins: videoOnly and keyFrameOnly are cleared when audioOnly is set, so (true,
		// true, true) yields a plain audio rendition.
		this.audioOnly = audioOnly;
		this.videoOnly = videoOnly && !audioOnly;
		this.keyFrameOnly = keyFrameOnly && !audioOnly;
	}

	public static CupertinoStreamingRendition createAudioVideoRendition()
	{
		return new CupertinoStreamingRendition();
	}

	public int getRendition()
	{
		// Key-frame-only is tested before video-only, so the flags (false, true, true) give
		// RENDITION_KEYFRAMEONLY (4), and toString reports "keyframes" for the same case.
		if (audioOnly)
			return RENDITION_AUDIO;
		if (keyFrameOnly)
			return RENDITION_KEYFRAMEONLY;
		if (videoOnly)
			return RENDITION_VIDEO;
		return RENDITION_AUDIOVIDEO;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	public boolean isAudioVideo()
	{
		return getRendition() == RENDITION_AUDIOVIDEO;
	}

	public String toString()
	{
		return audioOnly ? "audio" : (keyFrameOnly ? "keyframes" : (videoOnly ? "video" : "audiovideo"));
	}
}
