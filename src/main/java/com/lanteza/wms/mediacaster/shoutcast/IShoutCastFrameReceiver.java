package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/** Receives what a Shoutcast decoder finds in the stream: HTTP/ICY headers, metadata and MP3/AAC frames. */
public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] buffer, byte[] mp3PacketHeader, byte[] trailer);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] buffer, long offset);
	public void onFrameAAC(AACFrame aacFrame, byte[] buffer, long offset);
	public void onTrim();
}
