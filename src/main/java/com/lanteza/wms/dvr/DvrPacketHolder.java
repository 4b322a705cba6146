/*
 * Holds one media packet with its type, codec, timecodes and key and config flags. When built
 * without a packet, it acts as a group whose children are other holders. Packet count, duration
 * and first-packet lookup recurse through this tree; a holder with a packet is a leaf, and its
 * children are ignored. Each method that touches a child list synchronizes on that list, except
 * getHolders, which returns the list itself. Encryption info is gathered lazily into a
 * DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One packet on its way into a DVR chunk, or (without a packet of its own) a group of such holders that make one chunk of a track.
 */
public class DvrPacketHolder
{
	/**
	 * A null packet marks this holder as a group; isGroup and the recursive methods test this
	 * field, not the child list.
	 */
	private AMFPacket packet = null;
	private int type = -1;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	/**
	 * -1 means not set; only the constructor and the setters change these timecodes.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = null;
	/**
	 * Never null, so a group starts empty. A leaf can also hold children, but the recursive
	 * methods never visit them.
	 */
	private List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();

	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
	}

	/**
	 * Depth-first search: returns the holder's own packet, else the first non-null result from its
	 * children in list order. Returns null for a null holder or a group with no packets. Example:
	 * a group of [empty group, leaf P1, leaf P2] yields P1.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder == null)
			return null;
		if (holder.packet != null)
			return holder.packet;
		// Locks only this level's list; each child's list is locked in turn as the recursion
		// reaches it.
		synchronized (holder.holders)
		{
			for (DvrPacketHolder child : holder.holders)
			{
				AMFPacket first = getFirstPacket(child);
				if (first != null)
					return first;
			}
		}
		return null;
	}

	public boolean isGroup()
	{
		return packet == null;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		synchronized (holders)
		{
			holders.add(holder);
		}
	}

	public List<DvrPacketHolder> getHolders()
	{
		// Returns the live list, so a caller iterating it should synchronize on it as the other
		// methods here do.
		return holders;
	}

	/**
	 * @return 1 for a packet, the number of packets for a group
	 */
	public int getPacketCount()
	{
		if (packet != null)
			return 1;
		int count = 0;
		synchronized (holders)
		{
			for (DvrPacketHolder child : holders)
				count += child.getPacketCount();
		}
		return count;
	}

	/**
	 * @return the duration of the packet (its timecode delta), or the sum of the durations of a group
	 */
	public long getDuration()
	{
		// A leaf's duration is its packet's timecode, which the doc comment calls a delta. A group
		// sums its leaves; for example, packets of 33, 33 and 34 give 100.
		if (packet != null)
			return packet.getTimecode();
		long duration = 0;
		synchronized (holders)
		{
			for (DvrPacketHolder child : holders)
				duration += child.getDuration();
		}
		return duration;
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfos)
	{
		// Created on first use, so getEncryptions returns null until addEncryptions has been
		// called.
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encryptionInfos);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	public AMFPacket getPacket()
	{
		return packet;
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
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// getPacketCount walks and locks the whole tree each time this string is built.
		return "packetHolder{type:" + type + " codec:" + codec + " timecode:" + packetTimecode + " utc:" + utcTimecode + " key:" + isKey
				+ " config:" + isCodecConfig + " packets:" + getPacketCount() + "}";
	}
}
