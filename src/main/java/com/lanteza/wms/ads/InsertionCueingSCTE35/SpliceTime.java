/*
 * Holds a splice time in one of two forms. The int constructor stores a fixed 32-bit value that is
 * always marked as specified. The buffer constructor reads the splice_time() form.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

public class SpliceTime
{
	boolean timeSpecified = false;
	boolean fixedValue = false;

	long ptsTime = 0L;

	public SpliceTime(int value)
	{
		timeSpecified = true;
		fixedValue = true;
		ptsTime = (long) value;
	}

	public SpliceTime(ByteBuffer bb)
	{
		// time_specified_flag
		// reserved 6 bits
		// pts_time 33 bits if time_specifiedflag

		byte b = bb.get();

		timeSpecified = ((b & 0x80) == 0x80);
		if (timeSpecified)
		{
			ptsTime = (((long) (b & 0x01)) << 32);
			// The mask keeps the int unsigned, so bit 32 survives. For example, b=0x81 followed by
			// 0x00000010 gives 0x100000010.
			ptsTime |= bb.getInt() & 0xFFFFFFFFL;
		}
	}

}
