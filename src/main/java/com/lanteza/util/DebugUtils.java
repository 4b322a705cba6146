package com.lanteza.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hex dumps, stack traces and times formatted for logs.
 */
public class DebugUtils
{
	public static String formatBytes(byte[] buf)
	{
		return buf == null ? "null" : formatBytes(buf, 0, buf.length);
	}

	/**
	 * A hex dump of 16 bytes a line, each line led by its offset.
	 */
	public static String formatBytes(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if ((i % 16) == 0)
				sb.append(i == 0 ? "" : "\n").append(String.format("%08x: ", i));
			sb.append(String.format("%02x ", buf[offset + i] & 0xFF));
		}
		return sb.toString();
	}

	public static String formatBytesShort(byte[] buf)
	{
		return buf == null ? "null" : formatBytesShort(buf, 0, buf.length);
	}

	/**
	 * The bytes in hex on one line, separated by spaces.
	 */
	public static String formatBytesShort(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02x", buf[offset + i] & 0xFF));
		}
		return sb.toString();
	}

	public static String formatUtcTime(long utcTime)
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		fmt.setTimeZone(SystemUtils.gmtTimeZone);
		return fmt.format(new Date(utcTime));
	}

	public static String stackTraceToString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * The throwable and at most maxFrames of its frames on one line.
	 */
	public static String stackTraceToSingleLineString(Throwable t, int maxFrames)
	{
		StringBuilder sb = new StringBuilder(t.toString());
		StackTraceElement[] frames = t.getStackTrace();
		for (int i = 0; i < frames.length && i < maxFrames; i++)
			sb.append(" | ").append(frames[i].toString());
		return sb.toString();
	}
}
