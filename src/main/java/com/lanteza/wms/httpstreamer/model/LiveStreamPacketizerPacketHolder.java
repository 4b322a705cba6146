package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet on its way into a live chunk: type (8 audio, 9 video, 18 data), codec, timecodes and codec info.
 * A group holder (made without a packet) gathers several audio holders that go into a chunk together.
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean isConfig = false;
	private boolean isKey = false;
	private long timecode = 0;
	private long ptsTimecode = 0;
	private MediaCodecInfoBase codecInfo = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean isConfig, long timecode, long ptsTimecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isConfig = isConfig;
		this.timecode = timecode;
		this.ptsTimecode = ptsTimecode;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
	}

	/** The holders of a group; a plain holder is a group of itself. */
	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		if (holders != null)
			return holders;
		List<LiveStreamPacketizerPacketHolder> self = new ArrayList<LiveStreamPacketizerPacketHolder>();
		self.add(this);
		return self;
	}

	public int getPacketCount()
	{
		return holders == null ? (packet == null ? 0 : 1) : holders.size();
	}

	/** The packet, or a group's first packet. */
	public AMFPacket getPacket()
	{
		if (packet == null && holders != null && holders.size() > 0)
			return holders.get(0).getPacket();
		return packet;
	}

	/** The time a group spans from its first to its last packet; zero for a single packet. */
	public long getDuration()
	{
		if (holders == null || holders.size() < 2)
			return 0;
		return holders.get(holders.size() - 1).getTimecode() - holders.get(0).getTimecode();
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isConfig()
	{
		return isConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getPTSTimecode()
	{
		return ptsTimecode;
	}

	public MediaCodecInfoBase getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
