/*
 * Encodes integers in one to four bytes, and decodes strings whose header's low bit selects inline
 * UTF-8 bytes or an index into the strings already recorded in the context.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF3 variable length integers (U29) and strings.
 */
public class AMF3Utils
{
	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		// After three bytes with the high bit set, the fourth byte supplies a full 8 bits; for
		// example, 0x81 0x00 decodes as 128.
		return (value << 8) | (buffer.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream os, int value) throws IOException
	{
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			os.write(value);
		else if (value < 0x4000)
		{
			os.write(0x80 | (value >> 7));
			os.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			os.write(0x80 | (value >> 14));
			os.write(0x80 | ((value >> 7) & 0x7F));
			os.write(value & 0x7F);
		}
		else
		{
			// In the four-byte form the last byte carries 8 bits, so the shifts are 22, 15 and 8;
			// for example, 0x200000 is written as 0x80 0xC0 0x80 0x00.
			os.write(0x80 | (value >> 22));
			os.write(0x80 | ((value >> 15) & 0x7F));
			os.write(0x80 | ((value >> 8) & 0x7F));
			os.write(value & 0xFF);
		}
	}

	/**
	 * Reads a string, or a reference to one read before in the same context.
	 */
	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		int header = deserializeInt(buffer);
		if ((header & 1) == 0)
			return ctx.getString(header >> 1);
		byte[] bytes = new byte[header >> 1];
		buffer.get(bytes);
		String str = new String(bytes, StandardCharsets.UTF_8);
		// Empty strings are never recorded, so reference indexes count only non-empty strings.
		if (bytes.length > 0)
			ctx.addString(str);
		return str;
	}

	public static void serializeZeroLengthString(DataOutputStream os) throws IOException
	{
		os.write(0x01);
	}
}
