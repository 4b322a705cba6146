/*
 * Collects H.264 SEI messages from a frame's SEI NAL units and writes them back as a single SEI
 * NAL unit. Parsing finds the length-prefixed NAL units with H264Utils.findNALUnits, removes
 * emulation prevention bytes and reads each message's type and size, both encoded as runs of 0xFF
 * bytes. Writing reverses those steps. injectSEIMessages rebuilds a frame's NAL units as
 * fragments, drops the original SEI units and places the merged unit before the first slice or SEI
 * unit. The modified flag is only stored here.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

public class H264SEIMessages
{
	public static final int NALTYPE_SEI = 6;

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public H264SEIMessages()
	{
	}

	// SEI messages of an FLV video packet (5 byte header, then length prefixed NAL units); null if the NAL units don't parse
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		// An FLV AVC packet starts with a 5-byte header, so a packet of 5 bytes or fewer has no
		// NAL data.
		if (packet == null || packet.getSize() <= 5)
			return null;
		return extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen);
	}

	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		List<int[]> nalUnits = H264Utils.findNALUnits(buffer, offset, len, nalUnitLen);
		if (nalUnits == null)
			return null;
		H264SEIMessages ret = new H264SEIMessages();
		// unitID counts SEI units only, so the second SEI unit's messages get ID 1 whatever NAL
		// units lie between.
		int unitID = 0;
		for (int[] nalUnit : nalUnits)
		{
			// nalUnit[0] points at the NAL header byte just after the length prefix and nalUnit[1]
			// is the unit's length; the low 5 bits of that byte give the type.
			if ((buffer[nalUnit[0]] & 0x1f) != NALTYPE_SEI)
				continue;
			ret.parseSEIUnit(unitID++, buffer, nalUnit[0], nalUnit[1]);
		}
		return ret;
	}

	// Adds the messages of one SEI NAL unit (after a NAL length prefix of nalUnitLen bytes, 0 for none)
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages seiMessages, int nalUnitLen, byte[] buffer, int offset, int len)
	{
		// The unit needs the prefix, the NAL header and at least one more byte; its messages
		// always get ID 0.
		if (len <= nalUnitLen + 1 || (buffer[offset + nalUnitLen] & 0x1f) != NALTYPE_SEI)
			return;
		seiMessages.parseSEIUnit(0, buffer, offset + nalUnitLen, len - nalUnitLen);
	}

	private void parseSEIUnit(int unitID, byte[] buffer, int offset, int len)
	{
		// Skips the NAL header byte and removes emulation prevention bytes, so payload sizes count
		// real payload bytes.
		byte[] rbsp = H264Utils.removeEmulationPrevention(buffer, offset + 1, len - 1);
		int pos = 0;
		// Ends at the rbsp trailing byte 0x80 when it is the last byte.
		while (pos < rbsp.length && !(pos == rbsp.length - 1 && (rbsp[pos] & 0xff) == 0x80))
		{
			int payloadType = 0;
			// Each 0xFF adds 255 and the first other byte ends the value; for example FF 05 gives
			// 260.
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
				payloadType += rbsp[pos++] & 0xff;
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;
			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
				payloadSize += rbsp[pos++] & 0xff;
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			// A payload that runs past the data drops that message and everything after it.
			if (pos + payloadSize > rbsp.length)
				break;
			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(unitID);
			messages.add(message);
			pos += payloadSize;
		}
	}

	// The SEI NAL unit (NAL header on) that carries all messages
	public byte[] toSEINALUnit()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			writeSEIValue(rbsp, message.getPayloadType());
			writeSEIValue(rbsp, message.getPayloadSize());
			rbsp.write(message.getPayload(), 0, message.getPayloadSize());
		}
		// Adds the rbsp trailing bits before emulation prevention is applied.
		rbsp.write(0x80);
		byte[] body = rbsp.toByteArray();
		byte[] escaped = H264Utils.addEmulationPrevention(body, 0, body.length);
		byte[] ret = new byte[escaped.length + 1];
		// Header byte 6: forbidden bit 0, nal_ref_idc 0 and type SEI.
		ret[0] = NALTYPE_SEI;
		System.arraycopy(escaped, 0, ret, 1, escaped.length);
		return ret;
	}

	private static void writeSEIValue(ByteArrayOutputStream out, int value)
	{
		// Mirrors the parsing: 260 is written as FF 05, and 255 as FF 00.
		while (value >= 255)
		{
			out.write(0xff);
			value -= 255;
		}
		out.write(value);
	}

	// Rebuilds the NAL units with the SEI units of the frame replaced by one that holds these messages
	public PacketFragmentList injectSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		PacketFragmentList ret = new PacketFragmentList();
		List<int[]> nalUnits = H264Utils.findNALUnits(buffer, offset, len, nalUnitLen);
		if (nalUnits == null)
		{
			// If the NAL units cannot be found, the data passes through unchanged as one fragment.
			ret.addPacketFragment(new PacketFragment(buffer, offset, len));
			return ret;
		}
		// With no messages nothing is inserted, so the frame's SEI units are simply removed.
		boolean injected = messages.isEmpty();
		for (int[] nalUnit : nalUnits)
		{
			int nalType = buffer[nalUnit[0]] & 0x1f;
			// The merged unit goes before the first SEI unit or slice (types 1 to 5), so any
			// parameter sets ahead of it keep their place.
			if (!injected && (nalType == NALTYPE_SEI || (nalType >= 1 && nalType <= 5)))
			{
				byte[] seiUnit = toSEINALUnit();
				byte[] sizeBytes = new byte[nalUnitLen];
				// The new unit gets a length prefix of the same width as the frame's other units.
				H264Utils.writeNALUnitSize(sizeBytes, 0, nalUnitLen, seiUnit.length);
				ret.addPacketFragment(new PacketFragment(sizeBytes, 0, nalUnitLen));
				ret.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
				injected = true;
			}
			// Original SEI units are dropped; every other unit is copied together with its length
			// prefix.
			if (nalType != NALTYPE_SEI)
				ret.addPacketFragment(new PacketFragment(buffer, nalUnit[0] - nalUnitLen, nalUnit[1] + nalUnitLen));
		}
		// A frame with no slice and no SEI unit gets the merged unit at its end.
		if (!injected)
		{
			byte[] seiUnit = toSEINALUnit();
			byte[] sizeBytes = new byte[nalUnitLen];
			H264Utils.writeNALUnitSize(sizeBytes, 0, nalUnitLen, seiUnit.length);
			ret.addPacketFragment(new PacketFragment(sizeBytes, 0, nalUnitLen));
			ret.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
		}
		return ret;
	}

	// Same for an FLV video packet: its data buffer is replaced
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		// Keeps the 5-byte FLV header and rebuilds only the NAL data behind it.
		byte[] nalUnits = injectSEIMessages(data, 5, packet.getSize() - 5, nalUnitLen).toByteArray();
		byte[] newData = new byte[5 + nalUnits.length];
		System.arraycopy(data, 0, newData, 0, 5);
		System.arraycopy(nalUnits, 0, newData, 5, nalUnits.length);
		packet.setDataBuffer(newData);
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public H264SEIMessage removeMessage(int index)
	{
		return messages.remove(index);
	}

	public List<H264SEIMessage> getMessages()
	{
		// Returns the internal list, so changes to it change this collection.
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
}
