/*
 * Callbacks that receive, with their ShoutCastReceiver, header fields and metadata as string maps,
 * and the sample rate, channel count and samples per frame of MP3 or AAC.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int sampleRate, int channels, int samplesPerFrame);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int sampleRate, int channels, int samplesPerFrame);
}
