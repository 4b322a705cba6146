package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/** Writes the HLS segments that CupertinoPacketHandler cuts a live stream into. */
public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, long startTimecode, long streamStartTimecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void endChunk(long endTimecode);
	public void resetStream();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	/** HLS segments carry every track; a writer for fewer says so here. */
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
