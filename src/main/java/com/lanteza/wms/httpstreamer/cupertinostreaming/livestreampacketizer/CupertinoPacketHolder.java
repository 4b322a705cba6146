package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoBase;

/**
 * A packet on its way into an HLS segment: type (8 audio, 9 video, 18 data), codec, timecode in
 * milliseconds and in 90kHz units. A group holder (made without a packet) gathers audio holders
 * that go into one PES packet together.
 */
public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean codecConfig = false;
	private boolean key = false;
	private long timecode = 0;
	private long timecode90 = 0;
	private MediaCodecInfoBase codecInfo = null;
	private List<CupertinoPacketHolder> holders = null;
	private boolean fromPacket = false;

	public CupertinoPacketHolder()
	{
	}

	/** A holder of a file's packet at a 90kHz time: codec and flags come from the packet's bytes when first asked for. */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.type = packet.getType();
		this.timecode = timecode90 / 90L;
		this.timecode90 = timecode90;
		this.fromPacket = true;
	}

	private void derive()
	{
		if (!fromPacket || packet.getSize() <= 0)
			return;
		fromPacket = false;
		if (type == 9)
		{
			codec = FLVUtils.getVideoCodec(packet.getFirstByte());
			codecConfig = FLVUtils.isVideoCodecConfig(packet);
			key = key || FLVUtils.isVideoKeyFrame(packet);
		}
		else if (type == 8)
		{
			codec = FLVUtils.getAudioCodec(packet.getFirstByte());
			codecConfig = FLVUtils.isAudioCodecConfig(packet);
		}
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
	}

	/** The holders of a group; a plain holder is a group of itself. */
	public List<CupertinoPacketHolder> getHolders()
	{
		if (holders != null)
			return holders;
		List<CupertinoPacketHolder> self = new ArrayList<CupertinoPacketHolder>();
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

	/** The payload bytes the holder carries (all of a group's). */
	public int getDataLen()
	{
		if (holders != null)
		{
			int len = 0;
			for (CupertinoPacketHolder holder : holders)
				len += holder.getDataLen();
			return len;
		}
		return packet == null ? 0 : packet.getSize();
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

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		derive();
		return codec;
	}

	public boolean isCodecConfig()
	{
		derive();
		return codecConfig;
	}

	public boolean isKey()
	{
		derive();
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

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public MediaCodecInfoBase getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoBase codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
