package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Writes EBML elements (RFC 8794) as WebM uses them: the element id as given (its length marker included), the data
 * size as a variable size integer, then the data. Master elements opened with pushGroupStart get an 8 byte size
 * field that popGroupStart fills in.
 */
public class WebMWriterUtils
{
	public static final int GROUP_SIZE_LENGTH = 8;

	private static final Random random = new Random();

	public static void writeID(WebMWriterOutputStream out, long id)
	{
		int len = id > 0xFFFFFFL ? 4 : id > 0xFFFFL ? 3 : id > 0xFFL ? 2 : 1;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(id >> (8 * i)));
	}

	/** Writes a size as a variable size integer of the given length (1 to 8 bytes). */
	public static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)));
	}

	public static int sizeLength(long size)
	{
		int len = 1;
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		return len;
	}

	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		writeSize(out, size, sizeLength(size));
	}

	/** Starts an element of a known (or, with 0x00FFFFFFFFFFFFFF, unknown) size; its data follows. */
	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeID(out, id);
		writeSize(out, size, size >= (1L << 49) - 1 ? 8 : sizeLength(size));
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeID(out, id);
		WebMWriterGroupItem group = new WebMWriterGroupItem(id, out.getPosition());
		writeSize(out, 0, GROUP_SIZE_LENGTH);
		return group;
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem group)
	{
		int end = out.getPosition();
		out.setPosition(group.getSizePosition());
		writeSize(out, end - group.getSizePosition() - GROUP_SIZE_LENGTH, GROUP_SIZE_LENGTH);
		out.setPosition(end);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeID(out, id);
		writeSize(out, len);
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		writeUnsignedLong(out, id, value & 0xFFFFFFFFL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		writeID(out, id);
		writeSize(out, 8);
		long bits = Double.doubleToLongBits(value);
		for (int i = 7; i >= 0; i--)
			out.write((int)(bits >> (8 * i)));
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		writeBytes(out, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value)
	{
		writeID(out, id);
		writeSize(out, value.length);
		out.write(value, 0, value.length);
	}

	/** A random unique id of the given number of bytes (a segment UID is 16), its first byte not zero. */
	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		if (uuid.length > 0 && uuid[0] == 0)
			uuid[0] = 1;
		return uuid;
	}

	/** A random track UID (8 bytes). */
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}
}
