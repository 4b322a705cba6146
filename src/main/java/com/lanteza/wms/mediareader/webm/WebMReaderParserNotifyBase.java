package com.lanteza.wms.mediareader.webm;

/** Receives what a WebM parser finds; every method does nothing here, a listener overrides what it needs. */
public abstract class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUid, byte[] codecConfig, long defaultDurationNanoSeconds, String codecId, String trackName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long trackUid, long pixelWidth, long pixelHeight, long[] defaultDurationNanoSecondsArray, double videoFrameRate, boolean stereoModeIsSet)
	{
	}

	public void onTrackAudio(double outputSampleRate, double inputSampleRate, long channels, long bitDepth)
	{
	}
}
