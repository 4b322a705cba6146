/*
 * Writes chunks through startChunk, which takes the chunk type, codec ids, start timecode, origin
 * repeater context and encryption info, then addToChunk with packet holders and endChunk with a
 * closing timecode. The boolean queries report which packet kinds and codec ids the writer
 * accepts, and the two setters pass in audio and video codec details.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/** Writes the chunks that LiveStreamPacketizerPacketHandler cuts a live stream into. */
public interface ILiveStreamPacketizerChunkWriter
{
	public void startChunk(int chunkType, int videoCodecId, int audioCodecId, long timecode, String originRepeaterContext, CencInfo encInfo);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public void endChunk(long timecode);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public boolean isValidAudioCodec(int audioCodecId);
	public boolean isValidVideoCodec(int videoCodecId);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}
