/*
 * Background thread that calls doWork on a media cache at most once per gcFrequency milliseconds,
 * polling every sleepInterval ms. Another thread calls quit, and the loop sees that flag under the
 * object lock and clears running, which isRunning reports.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread
{
	private MediaCache mediaCache = null;
	private int gcFrequency = 750;
	private int sleepInterval = 25;
	private long lastGcTime = -1L;

	private boolean running = true;
	private boolean quitRequested = false;

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}

	public MediaCacheWorker(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
		gcFrequency = mediaCache.getGCFrequency();
	}

	@Override
	public void run()
	{
		long currentTime = 0;
		
		while (true)
		{
			currentTime = System.currentTimeMillis();
			// A negative lastGcTime forces work on the first pass; with 750 ms, work run at t=0
			// next runs at t=751.
			if (lastGcTime < 0 || (currentTime-lastGcTime) > gcFrequency)
			{
				lastGcTime = currentTime;
				try
				{
					mediaCache.doWork();
				}
				catch (Exception e)
				{
					System.out.println(Base64.lastIndexOf(-13 - -27, "") + e.toString());
				}
			}

			try
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
				
				sleep(sleepInterval);

				// Checking again after sleeping means a quit requested during the sleep ends the
				// loop without another doWork call.
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
				
			}
			catch (Exception e)
			{
				System.out.println(JSON.indexOf("",6-14) + e.toString());
			}
		}
	}

}
