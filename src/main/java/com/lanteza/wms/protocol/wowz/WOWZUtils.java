package com.lanteza.wms.protocol.wowz;

/**
 * The WOWZ protocol is offered in the RTMP handshake: a peer that speaks it puts a marker and its
 * protocol version in the version field (bytes 4 to 7) of its 1536 byte handshake block (C1 or S1).
 */
public class WOWZUtils
{
	public static final int VERSION = 1;

	private static final byte[] MARKER = {(byte)0xF7, (byte)0x5A, (byte)0xA5};

	/**
	 * Marks the handshake block at offset as coming from a peer speaking the given protocol version.
	 */
	public static void setWOWZVersion(byte[] handshake, int offset, int version)
	{
		System.arraycopy(MARKER, 0, handshake, offset + 4, MARKER.length);
		handshake[offset + 7] = (byte)version;
	}

	/**
	 * The protocol version in the handshake block at offset, or 0 when it carries no marker.
	 */
	public static int getWOWZVersion(byte[] handshake, int offset)
	{
		if (handshake == null || handshake.length < offset + 8)
			return 0;
		for (int i = 0; i < MARKER.length; i++)
		{
			if (handshake[offset + 4 + i] != MARKER[i])
				return 0;
		}
		return handshake[offset + 7] & 0xFF;
	}

	/**
	 * The version a client offers in its C1 block.
	 */
	public static int getWOWZClientVersion(byte[] data, int offset)
	{
		return getWOWZVersion(data, offset);
	}

	/**
	 * The version a server offers in its S1 block.
	 */
	public static int getWOWZServerVersion(byte[] data, int offset)
	{
		return getWOWZVersion(data, offset);
	}
}
