/*
 * Carries one media packet to the HDS fragment builder, together with its FLV tag type, codec,
 * timecode and codec-config flag. Codec info and a metadata packet are attached later through
 * setters. The key-frame flag is worked out once at construction, and setKey can override it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;

/** A packet on its way into an HDS fragment: type (8 audio, 9 video, 18 data), codec, timecode and codec info. */
public class SanJosePacketHolder
{
	private AMFPacket packet;
	private int type;
	private int codec;
	private boolean codecConfig;
	private boolean key;
	private long timecode;
	private MediaCodecInfoBase codecInfo = null;
	private AMFPacket metaDataPacket = null;

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		// Only non-empty video packets (type 9) are tested for a key frame. Audio, data, null and
		// empty packets start as non-key.
		this.key = type == 9 && packet != null && packet.getSize() > 0 && FLVUtils.isVideoKeyFrame(packet);
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDataLen()
	{
		// A null packet counts as zero bytes, so callers can sum lengths without checking for
		// null.
		return packet == null ? 0 : packet.getSize();
	}

	/** An audio frame's duration in milliseconds from its codec info; zero when unknown or not audio. */
	public long getDuration()
	{
		if (type == 8 && codecInfo instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio info = (MediaCodecInfoAudio)codecInfo;
			// A missing samples-per-frame count falls back to 1024. With 1024 samples at 44100 Hz
			// the duration is 1024*1000/44100 = 23 ms, rounded down by integer division; a zero
			// frequency gives 0.
			int samples = info.getAudioSamplesPerFrame() > 0 ? info.getAudioSamplesPerFrame() : 1024;
			if (info.getAudioSampleFrequency() > 0)
				return samples * 1000L / info.getAudioSampleFrequency();
		}
		return 0;
	}

	public MediaCodecInfoBase getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoBase codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
}
