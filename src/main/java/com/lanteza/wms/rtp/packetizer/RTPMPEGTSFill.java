package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * MPEG-TS stuffing bytes (0xFF), enough to fill a whole 188 byte TS packet.
 */
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
