/*
 * Checks bit-level writing and reading, counters that extend wrapping timestamps, and BufferUtils
 * integer and hex conversions, each by writing known values and reading them back.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class BitsAndCountersTest
{
	@Test
	public void bitFieldsReadAcrossByteBoundariesAndBackFromTheWriter()
	{
		byte[] buf = new byte[4];
		BitWriter bw = new BitWriter(buf);
		// The four fields take 3+7+5+17 = 32 bits, exactly the four bytes.
		bw.putInt(3, 5);
		bw.putInt(7, 0x55);
		bw.putInt(5, 0x1C); // -4 as a signed 5 bit field
		bw.putInt(17, 0x1ABCD);

		BitReader br = new BitReader(buf);
		assertEquals(5, br.getInt(3));
		assertEquals(0x55, br.getInt(7));
		assertEquals(-4, br.getIntSigned(5));
		// count is the bits consumed so far, 3+7+5 = 15; remaining is the 17 bits left.
		assertEquals(15, br.count());
		assertEquals(17, br.remaining());
		assertEquals(0x1ABCD, br.peekInt(17));
		assertEquals(0x1ABCD, br.getInt(17));

		BitReaderFast fast = new BitReaderFast(buf, 1, 3);
		fast.skip(2);
		// Byte 1 starts at bit 8, so skipping 2 reads bits 10 to 26, which are the low 17 bits of
		// a 19-bit read from that byte.
		assertEquals(new BitReader(buf, 1, 3).getInt(19) & 0x1FFFF, fast.getInt(17));
	}

	@Test
	public void rolloverLongCountsOnAcrossWrapsOfThirtyTwoAndThirtyThreeBits()
	{
		RolloverLong rtp = new RolloverLong(32);
		rtp.set(0xFFFFFF00L);
		// A drop from near 2^32 to a small value counts as a wrap and adds 2^32.
		rtp.set(0x10L);
		assertEquals(0x100000010L, rtp.get());
		rtp.set(0xFFFFFFF0L); // a late packet from before the wrap
		assertEquals(0xFFFFFFF0L, rtp.get());
		rtp.set(0x20L);
		assertEquals(0x100000020L, rtp.get());

		RolloverLong pts = new RolloverLong(33);
		pts.set(5);
		// 0x600000000 is 3 * 2^33, which sits above the 33 counted bits.
		pts.setHighBits(0x600000000L);
		assertEquals(0x600000005L, pts.get());
	}

	@Test
	public void integersAreWrittenBigOrLittleEndianAndReadBackUnsigned()
	{
		byte[] buf = new byte[8];
		BufferUtils.intToByteArray(0x123456, buf, 0, 3);
		BufferUtils.intToByteArray(0x0102, buf, 3, 2, true);
		// 0x0102 written little-endian gives 02 01, and bytes 5 and 6 stay zero.
		assertEquals("12345602010000", BufferUtils.encodeHexString(buf, 0, 7));
		assertEquals(0x123456, BufferUtils.byteArrayToInt(buf, 0, 3));
		assertEquals(0x0102, BufferUtils.byteArrayToInt(buf, 3, 2, true));
		// Four 0xFF bytes read as a long come back unsigned, not as -1.
		assertEquals(0xFFFFFFFFL, BufferUtils.byteArrayToLong(BufferUtils.intToByteArray(-1), 0, 4));
		assertArrayEquals(buf, BufferUtils.decodeHexString(BufferUtils.encodeHexString(buf)));
	}
}
