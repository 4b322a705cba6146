package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once an interval (10 seconds unless set).
 */
public class WMSLoggingThrottle
{
	private final long interval;
	private long lastLog = -1;

	public WMSLoggingThrottle()
	{
		this(10000);
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLog < 0 || now - lastLog >= interval)
		{
			lastLog = now;
			return true;
		}
		return false;
	}
}
