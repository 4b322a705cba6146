package com.lanteza.wms.transcoder.model;

/** What the native VOD transcoder is asked to make of the source video: codec, profile, bitrate, frame size and rate. */
public class TranscoderNativeVODTranscoderSettings
{
	public int sourceCodec = -1;
	public byte[] sourceCodecConfig = null;
	public int codec = -1;
	public int implementation = 0;
	public long profile = 0;
	public long bitrate = 0;
	public long width = 0;
	public long height = 0;
	public int fitMode = 0;
	public double frameRate = 0;
	public long keyFrameInterval = 0;
}
