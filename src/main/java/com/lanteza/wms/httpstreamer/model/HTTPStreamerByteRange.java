package com.lanteza.wms.httpstreamer.model;

/**
 * The first range of an HTTP Range header: a start and a length. A start below zero asks for the last rangeLen
 * bytes ("bytes=-500"); an open end ("bytes=500-") has the largest length.
 */
public class HTTPStreamerByteRange
{
	private long rangeStart = 0;
	private long rangeLen = Long.MAX_VALUE;

	public HTTPStreamerByteRange()
	{
	}

	public HTTPStreamerByteRange(long rangeStart, long rangeLen)
	{
		this.rangeStart = rangeStart;
		this.rangeLen = rangeLen;
	}

	/** Parses a Range header value; null when it is missing, not in bytes or malformed. */
	public static HTTPStreamerByteRange parse(String rangeHeader)
	{
		if (rangeHeader == null)
			return null;
		String value = rangeHeader.trim();
		int eq = value.indexOf('=');
		if (eq < 0 || !value.substring(0, eq).trim().equalsIgnoreCase("bytes"))
			return null;
		String range = value.substring(eq + 1);
		int comma = range.indexOf(',');
		if (comma >= 0)
			range = range.substring(0, comma);
		int dash = range.indexOf('-');
		if (dash < 0)
			return null;
		try
		{
			String startStr = range.substring(0, dash).trim();
			String endStr = range.substring(dash + 1).trim();
			if (startStr.length() == 0)
			{
				long suffix = Long.parseLong(endStr);
				return suffix > 0 ? new HTTPStreamerByteRange(-1, suffix) : null;
			}
			long start = Long.parseLong(startStr);
			if (start < 0)
				return null;
			if (endStr.length() == 0)
				return new HTTPStreamerByteRange(start, Long.MAX_VALUE);
			long end = Long.parseLong(endStr);
			if (end < start)
				return null;
			return new HTTPStreamerByteRange(start, end - start + 1);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}

	@Override
	public String toString()
	{
		return "bytes " + rangeStart + "+" + rangeLen;
	}
}
