/*
 * Checks SCTE-35 splice_info_section parsing, first from one section held in memory and then from
 * MPEG-TS packets fed to MPEG2MPTS. Both paths parse the same bytes and run the same assertions,
 * so the transport test adds only reassembly cases. These are a section split across packets,
 * another pid's packet between its parts, a continuity gap that drops a partial section, and a
 * stopped monitor.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;

public class SpliceInformationTableTest
{
	// splice_info_section: splice_insert of event 0x4800008f, out of network, at PTS 0x100001234, 30 s break with auto return;
	// a segmentation descriptor (tag 2) that cancels segmentation event 1
	private static byte[] spliceInsertSection()
	{
		String hex = "fc3030" + "00" + "0000000000" + "ff" + "fff014" + "05"
				+ "4800008f" + "7f" + "ef" + "ff00001234" + "fe002932e0" + "0001" + "00" + "00"
				+ "000b" + "0209" + "43554549" + "00000001" + "ff";
		byte[] body = BufferUtils.decodeHexString(hex);
		// Four extra bytes hold the big-endian CRC32 of the body, so the hex can be edited without
		// working out the CRC by hand.
		byte[] section = new byte[body.length + 4];
		System.arraycopy(body, 0, section, 0, body.length);
		BufferUtils.intToByteArray(TransportStreamUtils.crc32(body, 0, body.length), section, body.length, 4);
		return section;
	}

	private static void assertSpliceInsert(SpliceInformationTable sit)
	{
		assertTrue(sit.command instanceof SpliceInsertCommand);
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(0x4800008f, event.eventID);
		assertTrue(event.outOfNetwork);
		assertTrue(event.programSplice);
		assertEquals(0x100001234L, event.spliceTime.ptsTime);
		assertTrue(event.breakDuration.autoReturn);
		// PTS runs at 90 kHz, so 30 s is 2700000 ticks.
		assertEquals(30 * 90000L, event.breakDuration.duration);
		assertEquals(1, event.programID);
		// The descriptor map is keyed by tag, and this descriptor stays a plain Descriptor rather
		// than a subclass.
		assertEquals(Descriptor.class, sit.spliceDescriptors.get(2).getClass());
	}

	@Test
	public void spliceInsertCueBuiltAndParsed() throws Exception
	{
		MPEG2Section mpeg2Section = new MPEG2Section();
		mpeg2Section.write(spliceInsertSection());
		SpliceInformationTable sit = new SpliceInformationTable(mpeg2Section);

		assertEquals(0xff, sit.cwIndex);
		assertSpliceInsert(sit);
	}

	// one TS packet on pid: an adaptation field stuffs it so that the payload is exactly the given bytes
	private static byte[] tsPacket(int pid, boolean pusi, int cc, byte[] payload, int from, int len)
	{
		byte[] packet = new byte[MPEG2MPTS.TS_PACKETLEN];
		// The 0xff fill makes the unused adaptation-field bytes stuffing.
		Arrays.fill(packet, (byte)0xff);
		// One extra payload byte is needed for the pointer field when a section starts in this
		// packet.
		int payloadLen = len + (pusi ? 1 : 0);
		// The adaptation field takes whatever the payload leaves after the 4 header bytes and its
		// own length byte. With 188-byte packets, len 20 and pusi: 188-4-21-1 = 162, so the
		// pointer field sits at 167. len must keep this at 0 or more.
		int adaptationLen = MPEG2MPTS.TS_PACKETLEN - 4 - payloadLen - 1;
		packet[0] = 0x47;
		// Bit 0x40 is payload_unit_start and the pid's high bits follow it, so pid must fit in 13
		// bits.
		packet[1] = (byte)((pusi ? 0x40 : 0) | (pid >> 8));
		packet[2] = (byte)pid;
		// 0x30 marks both an adaptation field and a payload; cc fills the low 4 bits.
		packet[3] = (byte)(0x30 | cc);
		packet[4] = (byte)adaptationLen;
		// All adaptation flags are clear, so the field is pure stuffing.
		packet[5] = 0;
		int pos = 5 + adaptationLen;
		if (pusi)
			packet[pos++] = 0; // pointer field
		System.arraycopy(payload, from, packet, pos, len);
		return packet;
	}

	@Test
	public void spliceCueAssembledFromTransportStreamPackets() throws Exception
	{
		final List<SpliceInformationTable> sits = new ArrayList<SpliceInformationTable>();
		final List<String> logs = new ArrayList<String>();
		// Collects the cues and keeps the log messages, so a failed assertion prints them.
		IMPEG2StreamListener listener = new IMPEG2StreamListener()
		{
			public void sitAvailable(SpliceInformationTable sit) { sits.add(sit); }
			public void patAvailable(ProgramAssociationTable pat) {}
			public void pmtAvailable(ProgramMapTable pmt) {}
			public void adaptationFieldAvailable(AdaptationField adaptationField) {}
			public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader) {}
			public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader) {}
			public boolean logThrottleDoLog() { return true; }
			public void logFatal(String msg) { logs.add(msg); }
			public void logError(String msg) { logs.add(msg); }
			public void logError(String msg, Exception ex) { logs.add(msg); }
			public void logWarn(String msg) { logs.add(msg); }
			public void logInfo(String msg) {}
			public void logDebug(String msg) {}
		};

		// what the MPEG-TS depacketizer does when the PMT names a stream with a cue identifier descriptor
		int pid = 0x1f0;
		MPEG2MPTS transportStream = new MPEG2MPTS();
		transportStream.listen(listener);
		// Turns on cue parsing for this pid; stopStreamSCTE below turns it off again.
		transportStream.startStreamSCTE(pid);

		// the cue section split over two packets, with a packet of another pid between them
		byte[] section = spliceInsertSection();
		byte[] stream = new byte[3 * MPEG2MPTS.TS_PACKETLEN];
		System.arraycopy(tsPacket(pid, true, 0, section, 0, 20), 0, stream, 0, MPEG2MPTS.TS_PACKETLEN);
		// The same first bytes on pid 0x100 with pusi set; this packet must not disturb the
		// section being built on pid.
		System.arraycopy(tsPacket(0x100, true, 0, section, 0, 20), 0, stream, MPEG2MPTS.TS_PACKETLEN, MPEG2MPTS.TS_PACKETLEN);
		// Counter 1 follows 0 on pid, so the two halves join into one section.
		System.arraycopy(tsPacket(pid, false, 1, section, 20, section.length - 20), 0, stream, 2 * MPEG2MPTS.TS_PACKETLEN, MPEG2MPTS.TS_PACKETLEN);
		transportStream.processNewBuffer(stream, 0, stream.length);
		assertEquals(logs.toString(), 1, sits.size());
		assertSpliceInsert(sits.get(0));

		// a continuity count skipped inside the section drops it; the next whole one comes through
		transportStream.processNewBuffer(tsPacket(pid, true, 2, section, 0, 20), 0, MPEG2MPTS.TS_PACKETLEN);
		transportStream.processNewBuffer(tsPacket(pid, false, 4, section, 20, section.length - 20), 0, MPEG2MPTS.TS_PACKETLEN);
		assertEquals(1, sits.size());
		// A whole section in one packet with pusi and counter 5 is parsed on its own.
		transportStream.processNewBuffer(tsPacket(pid, true, 5, section, 0, section.length), 0, MPEG2MPTS.TS_PACKETLEN);
		assertEquals(2, sits.size());
		assertSpliceInsert(sits.get(1));

		// once the monitor stops, cues on the pid are no longer read
		transportStream.stopStreamSCTE(pid);
		// Counter 6 follows 5 correctly, so only the stopped monitor keeps this section out.
		transportStream.processNewBuffer(tsPacket(pid, true, 6, section, 0, section.length), 0, MPEG2MPTS.TS_PACKETLEN);
		assertEquals(2, sits.size());
	}
}
