package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/** The thread of a recording: has the recorder write the stream's new packets until it is told to quit, then close. */
public class LiveStreamRecorderWorker extends Thread
{
	public static final int WORK_INTERVAL = 50;

	private LiveStreamRecorderBase recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = false;

	public LiveStreamRecorderWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public synchronized void start()
	{
		running = true;
		super.start();
	}

	@Override
	public void run()
	{
		try
		{
			while (!quit)
			{
				recorder.work();
				if (!quit)
					Thread.sleep(WORK_INTERVAL);
			}
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run", e);
		}
		finally
		{
			try
			{
				recorder.workStop();
			}
			finally
			{
				running = false;
			}
		}
	}

	public void quit()
	{
		quit = true;
	}

	public boolean running()
	{
		return running;
	}
}
