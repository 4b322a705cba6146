package com.lanteza.util;

import java.nio.charset.StandardCharsets;

/**
 * The Class Base64.
 * 
 * Base64 encoding and decoding of byte arrays, and the string helpers that the
 * code calls with its hidden strings (they hand back the string they are given).
 * 
 */
public class Base64
{
	/** No options. */
	public final static int NO_OPTIONS = 0;

	/** Do not break lines (otherwise a line break follows every 76 characters). */
	public final static int DONT_BREAK_LINES = 8;

	/** Use the URL and file name safe alphabet. */
	public final static int URL_SAFE = 16;

	/**
	 * Returns the passed-in string unchanged.
	 */
	public static String lastIndexOf(int key, String value)
	{
		return value;
	}

	/**
	 * Returns the passed-in string unchanged.
	 */
	public static String unscramble(int key, String value)
	{
		return value;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len)
	{
		return encodeBytes(source, off, len, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		java.util.Base64.Encoder encoder;
		if ((options & URL_SAFE) != 0)
			encoder = java.util.Base64.getUrlEncoder();
		else if ((options & DONT_BREAK_LINES) != 0)
			encoder = java.util.Base64.getEncoder();
		else
			encoder = java.util.Base64.getMimeEncoder(76, new byte[]{'\n'});
		return new String(encoder.encode(part), StandardCharsets.US_ASCII);
	}

	public static byte[] decode(String s)
	{
		return decode(s, NO_OPTIONS);
	}

	public static byte[] decode(String s, int options)
	{
		if ((options & URL_SAFE) != 0)
			return java.util.Base64.getUrlDecoder().decode(s.trim());
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
