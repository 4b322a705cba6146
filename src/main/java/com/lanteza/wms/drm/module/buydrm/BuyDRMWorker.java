/*
 * Runs ModuleDRMBuyDRM.doWork over and over on its own thread, sleeping interval milliseconds
 * between calls until stopWorker clears running. running is checked under the worker's own lock
 * before and after each call, so no further doWork starts after a stop. Exceptions from doWork are
 * logged and the loop goes on.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;
	
	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		super();
		this.module = module;
	}

	public void stopWorker()
	{
		synchronized(this)
		{
			running = false;
		}
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized(this)
			{
				if (!running)
					break;
			}
			
			try
			{
				module.doWork();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.lastIndexOf(84+1, ""), e);
			}
			
			synchronized(this)
			{
				if (!running)
					break;
			}
			
			try
			{
				// A stop that comes during this sleep takes effect only when the sleep ends.
				Thread.sleep(interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.indexOf("", 667/124), e);
			}
		}
	}

}
