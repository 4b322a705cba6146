/*
 * Parses a splice information section into fields. It reads the header, the PTS adjustment, the
 * command selected by its type byte, and a loop of descriptors keyed by tag. The command payload
 * and the descriptor loop are each copied into their own ByteBuffer, so a parser that misreads its
 * part cannot shift the section reads that follow. Unknown command types are kept as a plain
 * SpliceCommand that carries only the raw type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceInformationTable
{
	public static final int INVALID = -1;
	public static final int SIT_TABLE_ID = 0xFC;

	// splice_info_section() {
	public int protocolVersion = INVALID; // 8 bits
	public boolean encryptedPacket = false; // 1 bit
	public int encryptionAlgorithm = INVALID; // 6 bits
	public long ptsAdjustment = INVALID;// 33 bits
	public int cwIndex = INVALID; // 8 bits
	public SpliceCommand command = null;
	// descriptor_loop_length 16 unsigned bits
	// descriptor_loop
	public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();
	// } end splice info section

	public int encryptedCRC = INVALID;

	public SpliceInformationTable(MPEG2Section section)
	{
		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(Base64.lastIndexOf(203, "") + section.getTableID() + Base64.lastIndexOf(8, "") + SIT_TABLE_ID);

		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.indexOf("", 187) + section.getTableID());

		// Skips the three header bytes that come before protocol_version.
		section.skip(3);
		protocolVersion = section.read();
		int tmp8 = section.read();
		encryptedPacket = ((tmp8 & 0x80) == 0x80);
		// The byte is split into parts: bit 7 is the encryption flag, bits 6 to 1 are the
		// algorithm, and bit 0 is the top bit of the 33-bit PTS adjustment. For example, 0x83
		// gives encrypted true, algorithm 1 and a top PTS bit of 1.
		encryptionAlgorithm = (tmp8 & 0x7E) >> 1;
		ptsAdjustment = (((long) (tmp8 & 0x01)) << 32);
		ptsAdjustment |= section.readInt(4, INVALID);
		cwIndex = section.read();
		// Three bytes hold the tier and the command length, and the mask keeps only the low 12
		// bits. For example, bytes FF F0 05 give 0xFFF005 & 0xFFF = 5.
		int length = section.readInt(3, 0xFFF); // tier 12 bits, splice_command_length 12 bits
		int type = section.read();
		// With a length of 0, no payload is read and command stays null, even for a known type.
		if (length > 0)
		{
			byte[] commandData = new byte[length];
			section.readBytes(commandData, 0, length);
			ByteBuffer commandBytes = ByteBuffer.wrap(commandData);

			switch (type)
			{
				case SpliceCommand.SPLICE_COMMAND_NULL:
					command = new SpliceNullCommand();
					break;
				case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
					command = new SpliceBandwidthReservationCommand();
					break;
				case SpliceCommand.SPLICE_COMMAND_INSERT:
					command = new SpliceInsertCommand(commandBytes);
					break;
				case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
					command = new SpliceScheduleCommand(commandBytes);
					break;
				case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
					command = new SpliceTimeSignalCommand(commandBytes);
					break;
				default:
					command = new SpliceCommand();
					command.type = type;
					break;
			}
		}

		int descLen = section.readInt(2, 0xFFFF);
		if (descLen > 0)
		{
			byte[] data = new byte[descLen];
			section.readBytes(data, 0, descLen);

			ByteBuffer desc = ByteBuffer.wrap(data);
			// Descriptors are read until the loop buffer is used up. If a tag repeats, the later
			// descriptor replaces the earlier one in the map.
			while (desc.hasRemaining())
			{
				Descriptor descriptor = new Descriptor(desc);
				spliceDescriptors.put(descriptor.tag, descriptor);
			}
		}

		// The 16 is the sum of the fixed reads above: 3+1+1+4+1+3+1+2 bytes. For example, a
		// command length of 5 and a loop length of 10 give 31, or 35 with the encryption CRC.
		int bytesRead = descLen + (length + 16);

		if (encryptedPacket)
			bytesRead += 32 / 8;

		if (section.getSectionLength() > bytesRead)
			section.skip(bytesRead);

		// For unencrypted tables, encryptedCRC stays INVALID.
		if (encryptedPacket)
			encryptedCRC = section.readInt(4, INVALID);

	}

	/**
	 * Encryption details appear only for encrypted tables. Descriptors are listed in HashMap
	 * iteration order, not in stream order.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().toString() + "");
		if (encryptedPacket)
		{
			sb.append(Base64.lastIndexOf(62, ""));
			sb.append(encryptionAlgorithm);
			sb.append(JSON.indexOf("", 32) + cwIndex);
		}
		sb.append(String.format(Base64.lastIndexOf(3, ""), ptsAdjustment));
		if (command != null)
			sb.append(" " + command.toString());

		// descriptors
		for (Descriptor d : spliceDescriptors.values())
			sb.append(" " + d.toString());

		return sb.toString();
	}

}
