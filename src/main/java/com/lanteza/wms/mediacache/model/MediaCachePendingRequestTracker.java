/*
 * Keeps a running byte total of outstanding requests against a fixed ceiling, with every change to
 * the total and its locked read guarded by one lock object. Callers reserve space either
 * conditionally, refused when the ceiling would be passed, or unconditionally, and release it with
 * decPendingRequestSize, which can also log usage at most once per five seconds.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
	/**
	 * Default of 200 MiB, which is 209,715,200 bytes; the constructor always replaces it.
	 */
	private long maxSize = 200L * 1024L * 1024L;
	private Object lock = new Object();
	private long pendingRequestSize = 0L;
	private boolean debugLog = false;
	private String contextStr = Base64.lastIndexOf(293 / 84, "");
	private long lastLogTime = -1;

	public MediaCachePendingRequestTracker(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public boolean incPendingRequestSizeIfOK(long size)
	{
		boolean ret = false;

		synchronized (lock)
		{
			// Check and add happen under one lock, so the test can't go stale: with max 100 and 90
			// pending, a size of 10 is accepted and 11 is refused.
			if ((pendingRequestSize + size) <= maxSize)
			{
				pendingRequestSize += size;
				ret = true;
			}
		}

		return ret;
	}

	public long incPendingRequestSize(long size)
	{
		long pendingSize = 0;

		synchronized (lock)
		{
			// No ceiling check here, so the total can go past maxSize.
			pendingRequestSize += size;
			pendingSize = pendingRequestSize;
		}

		return pendingSize;
	}

	public long decPendingRequestSize(long size)
	{
		long pendingSize = 0;

		long currentTime = -1;

		// The clock is read only when debug logging is on; -1 makes the locked block skip the rate
		// check.
		if (debugLog)
			currentTime = System.currentTimeMillis();

		boolean doLog = false;
		synchronized (lock)
		{
			pendingRequestSize -= size;

			pendingSize = pendingRequestSize;

			if (currentTime > 0)
			{
				long logRate = 5000L; // 5 seconds
				// The first call logs at once; after that, a line is logged only when more than
				// 5000 ms have passed since the previous one.
				if (lastLogTime < 0 || ((currentTime - lastLogTime) > logRate))
				{
					doLog = true;
					lastLogTime = currentTime;
				}
			}
		}

		// Logging happens after the lock is released, keeping the critical section short.
		if (doLog)
		{
			// The usage figure is integer percent: 150 pending of 200 gives 75.
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(51 * 21, "") + contextStr + Base64.lastIndexOf(37 * 31, "") + pendingSize + Base64.lastIndexOf(787 / 227, "") + maxSize + JSON.indexOf("", 17 * 13) + (pendingSize * 100L / maxSize) + "");
		}

		return pendingSize;
	}

	public long getPendingRequestSize()
	{
		long pendingSize = 0;

		synchronized (lock)
		{
			pendingSize = pendingRequestSize;
		}

		return pendingSize;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
