/*
 * Hand-built 188-byte MPEG-2 transport stream packets are fed to MPEG2MPTS, and each test checks
 * what reaches a recording listener: the PAT, the PMT with its descriptors, adaptation fields and
 * PES headers. Calls must follow the stream's own order: listen, then startStreamPAT, then the PAT
 * packet, whose program gives the PID that startStreamPMT needs; a video PID only reaches the
 * listener once startStream has registered an MPEG2VideoPacketProcessor for it.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MPEG2TransportStreamTest
{
	/**
	 * Keeps only the latest PAT, PMT and adaptation field, but every video PES header with its
	 * payload length; the other callbacks are ignored and logThrottleDoLog returning false keeps
	 * logging off.
	 */
	static class Listener implements IMPEG2StreamListener
	{
		ProgramAssociationTable pat;
		ProgramMapTable pmt;
		AdaptationField adaptationField;
		List<MPEG2PESPacket.PESHeader> headers = new ArrayList<MPEG2PESPacket.PESHeader>();
		List<Integer> payloadLengths = new ArrayList<Integer>();

		public void patAvailable(ProgramAssociationTable pat) { this.pat = pat; }
		public void pmtAvailable(ProgramMapTable pmt) { this.pmt = pmt; }
		public void sitAvailable(SpliceInformationTable sit) { }
		public void adaptationFieldAvailable(AdaptationField adaptationField) { this.adaptationField = adaptationField; }
		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader)
		{
			headers.add(pesHeader);
			payloadLengths.add(payloadLen);
		}
		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader) { }
		public boolean logThrottleDoLog() { return false; }
		public void logFatal(String msg) { }
		public void logError(String msg) { }
		public void logError(String msg, Exception ex) { }
		public void logWarn(String msg) { }
		public void logInfo(String msg) { }
		public void logDebug(String msg) { }
	}

	/**
	 * Header bytes: sync 0x47, the PUSI bit 0x40 with the top PID bits, the low PID byte, then
	 * adaptation control (1 payload only, 3 adaptation field plus payload) over the continuity
	 * counter; for PID 0x100 with PUSI that gives 47 41 00. The rest is 0xff stuffing, and the
	 * buffer is left at position 4 for the caller's payload.
	 */
	private static ByteBuffer packet(int pid, boolean pusi, int adaptationControl, int cc)
	{
		byte[] data = new byte[188];
		Arrays.fill(data, (byte)0xff);
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.put((byte)0x47).put((byte)((pusi ? 0x40 : 0) | (pid >> 8))).put((byte)pid).put((byte)((adaptationControl << 4) | cc));
		return bb;
	}

	/**
	 * Writes a 33-bit timestamp as five bytes: a 4-bit prefix, bits 32..30, then two 15-bit
	 * halves, each group ended by a marker bit; for 126000 with prefix 3 the first byte is 0x31.
	 */
	private static void putTimestamp(ByteBuffer bb, int prefix, long ts)
	{
		bb.put((byte)((prefix << 4) | (int)((ts >> 29) & 0x0e) | 1));
		bb.put((byte)(ts >> 22)).put((byte)(((ts >> 14) & 0xfe) | 1));
		bb.put((byte)(ts >> 7)).put((byte)(((ts << 1) & 0xfe) | 1));
	}

	@Test
	public void tablesAndPESHeadersAreParsedFromTransportStreamPackets() throws Exception
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		mpts.listen(listener);
		mpts.startStreamPAT();

		// PAT: program 1 on PMT PID 0x1000 (CRC not checked)
		ByteBuffer pat = packet(0, true, 1, 0);
		// Pointer 0, table id 0, section length 13 (5 header bytes, one 4-byte program entry, 4
		// CRC bytes); the entry 0xf0 0x00 keeps the low 13 bits, so PMT PID 0x1000.
		pat.put(new byte[] {0, 0x00, (byte)0xb0, 13, 0, 1, (byte)0xc1, 0, 0, 0, 1, (byte)0xf0, 0x00, 0, 0, 0, 0});
		mpts.processNewBuffer(pat.array(), 0, 188);
		assertEquals(0x1000, listener.pat.programs.get(1).pmtPID);
		mpts.startStreamPMT(listener.pat.programs.get(1));

		// PMT: PCR on 0x100, H.264 (0x1b) on 0x100 with a language descriptor, AAC (0x0f) on 0x101
		ByteBuffer pmt = packet(0x1000, true, 1, 0);
		// Section length 29 counts 5 header bytes, PCR PID and program info length (4), the H.264
		// entry with its 6-byte ES info (11), the AAC entry (5) and the CRC (4); descriptor tag 10
		// of length 4 holds the language code and one audio type byte.
		pmt.put(new byte[] {0, 0x02, (byte)0xb0, 29, 0, 1, (byte)0xc1, 0, 0, (byte)0xe1, 0x00, (byte)0xf0, 0,
				0x1b, (byte)0xe1, 0x00, (byte)0xf0, 6, 10, 4, 'e', 'n', 'g', 0,
				0x0f, (byte)0xe1, 0x01, (byte)0xf0, 0, 0, 0, 0, 0});
		mpts.processNewBuffer(pmt.array(), 0, 188);
		assertEquals(0x100, listener.pmt.PCR_PID);
		assertEquals(0x1b, listener.pmt.streams.get(0x100).streamType);
		LanguageDescriptor language = (LanguageDescriptor)listener.pmt.streams.get(0x100).descriptors.get(10).get(0);
		assertEquals("eng", language.codes.values().iterator().next().code);

		MPEG2VideoPacketProcessor video = new MPEG2VideoPacketProcessor(0x100, listener);
		// The adaptationField assertions below depend on this call.
		video.notifyAdaptationHeaders(true);
		mpts.startStream(0x100, video);

		// video PES in two packets: adaptation field with a PCR, then PTS 126000 and DTS 90000
		ByteBuffer first = packet(0x100, true, 3, 0);
		// Length 7 covers the flags byte 0x50 (random access 0x40, PCR 0x10) and six PCR bytes:
		// the 33-bit base, six reserved bits 0x7e and a zero 9-bit extension.
		first.put((byte)7).put((byte)0x50);
		long pcrBase = 90000;
		first.put((byte)(pcrBase >> 25)).put((byte)(pcrBase >> 17)).put((byte)(pcrBase >> 9)).put((byte)(pcrBase >> 1)).put((byte)(((pcrBase & 1) << 7) | 0x7e)).put((byte)0);
		// Stream id 0xe0, PES length 0, flags 0xc0 for both PTS and DTS, header data length 10 for
		// the two five-byte timestamps (1.4 s and 1.0 s at 90 kHz).
		first.put(new byte[] {0, 0, 1, (byte)0xe0, 0, 0, (byte)0x80, (byte)0xc0, 10});
		putTimestamp(first, 3, 126000);
		putTimestamp(first, 1, 90000);
		// The reported payload excludes every header: 4 + 8 + 9 + 10 = 31 bytes, so 157.
		int firstPayload = 188 - first.position();
		// Without PUSI the whole 184 bytes count as payload and the listener gets a null header.
		ByteBuffer second = packet(0x100, false, 1, 1);
		byte[] stream = new byte[376];
		System.arraycopy(first.array(), 0, stream, 0, 188);
		System.arraycopy(second.array(), 0, stream, 188, 188);
		mpts.processNewBuffer(stream, 0, stream.length);

		assertTrue(listener.adaptationField.randomAccess);
		assertEquals(90000, listener.adaptationField.pcrClock90);
		assertEquals(2, listener.headers.size());
		assertEquals(126000, listener.headers.get(0).PTS);
		assertEquals(90000, listener.headers.get(0).DTS);
		assertNull(listener.headers.get(1));
		assertEquals(firstPayload, (int)listener.payloadLengths.get(0));
		assertEquals(184, (int)listener.payloadLengths.get(1));
	}

	/**
	 * Registers video PID 0x100 directly, so these tests need no PAT or PMT.
	 */
	private static MPEG2MPTS videoStream(Listener listener)
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		MPEG2VideoPacketProcessor video = new MPEG2VideoPacketProcessor(0x100, listener);
		video.notifyAdaptationHeaders(true);
		mpts.startStream(0x100, video);
		return mpts;
	}

	@Test
	public void adaptationFieldPrivateDataAndExtensionAreReadAtTheirOffsets() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = videoStream(listener);

		// no splicing point: private data (3 bytes), then an extension with a piecewise rate and a seamless splice
		ByteBuffer pkt = packet(0x100, false, 3, 0);
		// Flags 0x03 (private data, extension) with no splicing point, so the private length byte
		// follows the flags at once; extension flags 0x60 select piecewise rate and seamless
		// splice, and the rate keeps 22 bits, so 0xea 0xbc 0xde gives 0x2abcde.
		pkt.put((byte)16).put((byte)0x03).put((byte)3).put(new byte[] {1, 2, 3});
		pkt.put((byte)9).put((byte)0x60).put((byte)0xea).put((byte)0xbc).put((byte)0xde);
		// The splice type travels as the prefix nibble of DTS_next_AU, which is why 2 comes back
		// as spliceType.
		putTimestamp(pkt, 2, 0x123456789L);
		mpts.processNewBuffer(pkt.array(), 0, 188);

		assertArrayEquals(new byte[] {1, 2, 3}, listener.adaptationField.privateData);
		assertEquals(0x2abcde, listener.adaptationField.piecewiseRate);
		assertEquals(2, listener.adaptationField.spliceType);
		assertEquals(0x123456789L, listener.adaptationField.dtsNextAU);
	}

	@Test
	public void pesHeaderExtensionWithPSTDBufferIsReadAtItsOffsets() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = videoStream(listener);

		// PES extension: P-STD buffer (scale 1024, size 16), then extension 2 with one byte
		byte[] pes = {0, 0, 1, (byte)0xe0, 0, 0, (byte)0x80, 0x01, 5, 0x11, 0x60, 0x10, (byte)0x81, 0x2a, 0x55};
		ByteBuffer pkt = packet(0x100, true, 1, 0);
		pkt.put(pes);
		mpts.processNewBuffer(pkt.array(), 0, 188);

		assertEquals(16384, listener.headers.get(0).PSTDBufferSize);
		assertArrayEquals(new byte[] {0x2a}, listener.headers.get(0).PESExt2Data);
		// Parsing the same bytes with a standalone PESHeader must give the same values as the
		// stream path.
		MPEG2PESPacket.PESHeader header = new MPEG2PESPacket().new PESHeader(ByteBuffer.wrap(pes));
		assertEquals(16384, header.PSTDBufferSize);
		assertArrayEquals(new byte[] {0x2a}, header.PESExt2Data);
	}

	@Test
	public void pesHeaderESCRBaseKeepsAll33Bits() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = videoStream(listener);

		long base = 0x123456789L;
		// Six bytes: two reserved bits, base bits 32..30, marker, bits 29..15, marker, bits 14..0,
		// marker, a zero 9-bit extension and a final marker; base 0x123456789 sets bit 32, so a
		// narrow read would lose it.
		long escr = (3L << 46) | ((base >> 30) << 43) | (1L << 42) | (((base >> 15) & 0x7fff) << 27) | (1L << 26) | ((base & 0x7fff) << 11) | (1L << 10) | 1;
		ByteBuffer pkt = packet(0x100, true, 1, 0);
		pkt.put(new byte[] {0, 0, 1, (byte)0xe0, 0, 0, (byte)0x80, 0x20, 6});
		// Writes the low 48 bits big-endian after flag 0x20 (ESCR) and header length 6.
		pkt.put((byte)(escr >> 40)).put((byte)(escr >> 32)).putInt((int)escr);
		mpts.processNewBuffer(pkt.array(), 0, 188);

		assertEquals(base, listener.headers.get(0).ESCRBase);
	}

	@Test
	public void sectionMissingItsLastByteWaitsForTheNextPacket() throws Exception
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		mpts.listen(listener);
		mpts.startStreamPAT();

		// PAT with 43 programs: 184 section bytes, the first packet carries all but the last one
		ByteBuffer first = packet(0, true, 1, 0);
		// Section length 181 is 5 header bytes, 43 four-byte entries and 4 CRC bytes; with the
		// table id, length bytes and pointer the section needs 185 bytes, one more than a packet
		// holds. Program n maps to PID 0x1000 | n, so 43 gives 0x102b.
		first.put(new byte[] {0, 0x00, (byte)0xb0, (byte)181, 0, 1, (byte)0xc1, 0, 0});
		for (int program = 1; program <= 43; program++)
			first.put((byte)0).put((byte)program).put((byte)0xf0).put((byte)program);
		first.put(new byte[] {0, 0, 0});
		ByteBuffer second = packet(0, false, 1, 1);
		second.put((byte)0);
		byte[] stream = new byte[376];
		System.arraycopy(first.array(), 0, stream, 0, 188);
		System.arraycopy(second.array(), 0, stream, 188, 188);
		mpts.processNewBuffer(stream, 0, stream.length);

		assertEquals(43, listener.pat.programs.size());
		assertEquals(0x102b, listener.pat.programs.get(43).pmtPID);
	}

	@Test
	public void programMapTableSectionLengthCountsTheBytesThatFollowIt()
	{
		ProgramMapTable pmt = new ProgramMapTable();
		pmt.PCR_PID = 0x100;
		ByteBuffer bb = ByteBuffer.allocate(32);
		pmt.toBin(bb);

		assertEquals(bb.position(), pmt.binarySize());
		// Section length is read from the low bits of bytes 1 and 2 and counts only what follows
		// them, so it is the total minus the table id and the two length bytes.
		assertEquals(bb.position() - 3, ((bb.get(1) & 0x03) << 8) | (bb.get(2) & 0xff));
	}
}
