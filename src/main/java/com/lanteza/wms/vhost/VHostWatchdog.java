/*
 * Runs a loop on its own thread that calls doWatchdog on its host, counts each pass and sleeps
 * intervalMillis between passes until halt clears the running flag. The flag is checked only after
 * the sleep, so stopping can lag by up to one interval plus one watchdog pass. Any exception,
 * including an interrupt during the sleep, is caught and the loop goes on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int intervalMillis = 1000;
	private boolean running = true;
	private boolean debugEnabled = false;
	/**
	 * Incremented once per pass, even when vhost is null.
	 */
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int intervalMillis)
	{
        super(vhost);

		this.vhost = vhost;
		this.intervalMillis = intervalMillis;
	}

	synchronized public void halt()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(-38 - -17, ""));

		this.running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	public void run()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.indexOf("", 1566 / 248));

		while (true)
		{
			try
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(-26 - 21, "") + vhost);

				runCount++;
				if (vhost != null)
					vhost.doWatchdog();

				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(606 / 123, "") + intervalMillis);

				// An interrupt throws here, skips the running check below and is caught, so
				// interrupting the thread does not end the loop.
				Thread.sleep(intervalMillis);

				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.indexOf("", 1342 / 239) + running);

				// check to see if the watchdog should still be running
				synchronized(this)
				{
					// Read under the same lock that halt uses to write it, so this thread sees the
					// change.
					if (!this.running)
						break;
				}
			}
			catch (Exception e)
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.lastIndexOf(579 / 159, ""), e);
			}

		}

		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(59 * 37, ""));
	}
}
