package com.lanteza.wms.transcoder.model;

/** A decoded source frame: its time, frame type (1 key frame) and the decoder and encoder buffers it sits in. */
public class TranscoderDecodedFrame
{
	public long timecode = -1;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
