/*
 * Runs a background thread that repeatedly calls the server's doWatchdog and then sleeps for the
 * interval. It exits only after halt has cleared the running flag.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	/**
	 * Milliseconds passed to Thread.sleep between watchdog passes.
	 */
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.lastIndexOf(-83 + 93, ""));
		this.server = server;
		this.interval = interval;
	}

	/**
	 * Synchronized with the check in run, so the cleared flag is seen there. The thread still
	 * finishes its current pass and sleep first, so stopping can take up to one interval.
	 */
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(1296 / 207, ""));
		running = false;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(-48 - -43, ""));

		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.indexOf("", 14 + 18) + this.server);
				if (this.server != null)
					((Server) this.server).doWatchdog();
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.indexOf("", 23 + 24) + interval);
				Thread.sleep(interval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(-37 - 11, "") + running);
				// The flag is checked only after the sleep returns normally.
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt skips the running check for that pass, so the loop goes on calling
				// doWatchdog. Only halt ends the thread.
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.indexOf("", 31 * 59), e);
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(79 + 41, ""));
	}
}
