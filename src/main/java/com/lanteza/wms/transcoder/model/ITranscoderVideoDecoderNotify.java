/*
 * Callback set with paired hooks around the decode step and then the scale step of a source frame;
 * each call gets the video session, the source and a frame count.
 */
package com.lanteza.wms.transcoder.model;

/** Told before and after each source frame is decoded and scaled (TranscoderSessionVideo.addFrameListener). */
public interface ITranscoderVideoDecoderNotify
{
	public void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	public void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	public void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
}
