/*
 * Holds the settings and state of one video encode output: its name, target width, height and
 * frame rate, frame-skipping values, codec info and a setup flag. These fields are read and
 * written under a lock object that defaults to a private one and can be replaced through setLock,
 * so several objects can share one monitor. Encoder listeners are kept in a separate set with its
 * own monitor. They are notified before and after each encoded frame from a snapshot, outside the
 * lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TranscoderSessionVideoEncode
{    		
	private String name = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	
	/**
	 * setLock replaces this field, and the field itself is read without synchronization. The swap
	 * therefore has to happen before other threads use the object, or threads may end up holding
	 * different monitors.
	 */
	private Object lock = new Object();
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;
	
	private MediaCodecInfoVideo codecInfo = null;
	private boolean setup = false;
	
	/**
	 * Guarded by its own monitor, separate from lock.
	 */
	private Set<ITranscoderVideoEncoderNotify> frameListeners = new HashSet<ITranscoderVideoEncoderNotify>();
	
	public void addFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(listener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(listener);
		}
	}
	
	/**
	 * Returns null when no listener is registered; the copy lets callbacks change the set while
	 * notifications run.
	 */
	private final List<ITranscoderVideoEncoderNotify> snapshotFrameListeners()
	{
		List<ITranscoderVideoEncoderNotify> newListenerNotifyList = null;
		
		synchronized(frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				newListenerNotifyList = new ArrayList<ITranscoderVideoEncoderNotify>();
				newListenerNotifyList.addAll(frameListeners);            		
			}	
		}
		
		return newListenerNotifyList;
	}
    	
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destVideo, long encoderFrameNumber)
	{
		List<ITranscoderVideoEncoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for(ITranscoderVideoEncoderNotify listener : l)
			{
				// A listener that throws is logged with its exception and does not stop the
				// remaining listeners.
				try
				{
					listener.onBeforeEncodeFrame(this, destVideo, encoderFrameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.lastIndexOf(793 / 149, ""), e);
				}
			}
		}
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destVideo, long encoderFrameNumber)
	{
		List<ITranscoderVideoEncoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for(ITranscoderVideoEncoderNotify listener : l)
			{
				try
				{
					listener.onAfterEncodeFrame(this, destVideo, encoderFrameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(JSON.indexOf("", 43 * 15), e);
				}
			}
		}
	}
	
	/**
	 * name is fixed here and has no setter, so getName reads it without the lock.
	 */
	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}
	
	/**
	 * Stores the monitor that all synchronized getters and setters below use from then on.
	 */
	public void setLock(Object lock) 
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}

    public int getEncoderWidth()
    {
    	synchronized(lock)
    	{
    		return this.encoderWidth;    		
    	}
    }

    public void setEncoderWidth(int encoderWidth)
    {
    	synchronized(lock)
    	{
    		this.encoderWidth = encoderWidth;    		
    	}
    }
    
    public int getEncoderHeight()
    {
    	synchronized(lock)
    	{
    		return this.encoderHeight;    		
    	}
    }

    public void setEncoderHeight(int encoderHeight)
    {
    	synchronized(lock)
    	{
    		this.encoderHeight = encoderHeight;    		
    	}
    }
	
    public double getEncoderFrameRate()
    {
    	synchronized(lock)
    	{
    		return this.encoderFrameRate;    		
    	}
    }

    public void setEncoderFrameRate(double encoderFrameRate)
    {
    	synchronized(lock)
    	{
    		this.encoderFrameRate = encoderFrameRate;    		
    	}
    }
	
	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized(lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}
	
	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}
	
	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	/**
	 * Only stores the flag; within this class, only isSetup reads it.
	 */
	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
}
