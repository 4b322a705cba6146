/*
 * Provides the shared scheduling and state for transcoder workers that drain a queue defined by a
 * subclass, running on a pool thread. Subclasses report pending work through isWorkWaiting, and
 * runIfNeeded submits the worker itself as a Runnable, at most once until its run clears
 * isRunning. init must be called first: it binds the session and native handles and picks either
 * the virtual host's handler pool or a single-thread executor made on demand. The running flag,
 * active flag and frame counter are read and written under lock, which subclasses may replace with
 * a lock shared across the session.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	/**
	 * Guarded by lock; set in runIfNeeded at submission and cleared by the subclass's run loop, so
	 * only one submission is outstanding at a time.
	 */
	protected boolean																				isRunning = false;
	protected Object									 																	lock = new Object();
	protected ExecutorService 															threadPool = null;
	protected ThreadPool																		threadPoolVHost = null;
	/**
	 * Caps how many items a subclass run may handle before giving up its thread, for subclasses
	 * that check it.
	 */
	protected int																						maxCycleCount = 20;
	protected LiveStreamTranscoder 													liveStreamTranscoder = null;
	protected TranscoderSession															transcodingSession = null;
	protected TranscoderSessionNative 											nativeSession = null;
	protected long			  																	nativeObj = 0;
	protected boolean																		active = true;
	protected long																					frameCount = 0;
	protected String												  															contextStr = JSON.indexOf("", 63*57);
	protected boolean 																				useVHostThreadPool = false;

	public String getContextStr()
	{
		return contextStr;
	}

	protected abstract boolean isWorkWaiting();

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		// When the property is absent the current false default is kept; only when it is true is
		// the vhost pool captured, and runIfNeeded then prefers it over a private executor.
		useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(JSON.indexOf("", -63-32),useVHostThreadPool);
		if (useVHostThreadPool)
		{
			threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.indexOf("", 46+102) + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf(23*27, ""));
		}
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	public void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}

	public Object getLock()
	{
		return lock;
	}
	
	public boolean isRunning()
	{
		boolean running = false;
		synchronized(lock)
		{
			running = this.isRunning;
		}
		return running;
	}

	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			// Checking and setting isRunning within one lock hold stops two producers calling at
			// once from both submitting this worker.
			if (isRunning == false && isWorkWaiting())
			{
				isRunning = true;
				if (threadPoolVHost != null)
					threadPoolVHost.execute(this);
				else
				{
					// The private executor is created on first need and then reused; since it has
					// one thread, runs of this worker never overlap.
					if (threadPool == null)
						threadPool = Executors.newSingleThreadExecutor();
					threadPool.submit(this);
				}
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
	
	public boolean isActive()
	{
		boolean active = false;
		synchronized(lock)
		{
			active = this.active;
		}
		return active;
	}
	
	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.active = active;
		}
	}

	/**
	 * Clears active so that isWorkWaiting stops reporting work. Returns whether a run is still in
	 * progress, so the caller knows the worker may still be busy.
	 */
	public boolean deactivate()
	{
		boolean inUse = false;
		synchronized(lock)
		{
	        this.active = false;
	        inUse = isRunning;
	    }
		return inUse;
	}

	public void destroy()
	{
		try
		{
			synchronized(lock)
			{
				// Only the private executor is shut down; the vhost pool belongs to the virtual
				// host and is left running.
				if (threadPool != null)
					threadPool.shutdown();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.indexOf("", 408/104));
		}
	}
	
	public long incFrameCount()
	{
		long res = 0;
		synchronized(lock)
		{
			// Post-increment returns the count from before this call, so the first call returns 0
			// and leaves 1.
			res = frameCount++;
		}
		return res;
	}
	
	public long getFrameCount()
	{
		long res = 0;
		synchronized(lock)
		{
			res = frameCount;
		}
		return res;
	}

	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}
	}

	public boolean isEncoderInUse()
	{
		boolean res = false;
		synchronized(lock)
		{
			// Becomes true once any frame has been counted, for example after one incFrameCount or
			// after setFrameCount with a value above zero.
			res = frameCount > 0;
		}
		return res;
	}



}
