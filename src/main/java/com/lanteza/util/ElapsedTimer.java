package com.lanteza.util;

import org.apache.commons.lang.time.FastDateFormat;

import java.util.Date;

/**
 * Measures the time since it was made (or last reset).
 */
public class ElapsedTimer
{
	private long startTime = System.currentTimeMillis();

	public void reset()
	{
		startTime = System.currentTimeMillis();
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return StringUtils.stampToString(getTime());
	}

	public String getDateString()
	{
		return FastDateFormat.getInstance("EEE, MMM d yyyy HH:mm:ss Z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date(startTime));
	}
}
