/*
 * Declares the sink a DVR packet handler feeds. It reports which tracks it can record and takes
 * audio and video codec info. It receives chunk data through startChunk, addToChunk and endChunk,
 * and onMetaData packets through sendOnMetadata.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Where a DVR packet handler hands the packets of a stream, chunk by chunk.
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);
	public void startChunk(int msgType, int videoCodecId, int audioCodecId, long pts, long dts);
	public void addToChunk(DvrPacketHolder holder);
	public void endChunk(long videoTime, long audioTime);
	public void sendOnMetadata(long pts, AMFPacket metadata);
}
