package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/** Writes the HDS fragments that SanJosePacketHandler cuts a live stream into. */
public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long timecode);
	public void addToChunk(SanJosePacketHolder holder);
	public void endChunk(long timecode);
	public void resetStream();
	public void setMetaData(SanJosePacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	/** HDS fragments carry every track; a writer for fewer says so here. */
	default boolean isPacketizeAudio()
	{
		return true;
	}

	default boolean isPacketizeVideo()
	{
		return true;
	}

	default boolean isPacketizeData()
	{
		return true;
	}
}
