/*
 * Holds the shared video state of one transcoding session: a bounded queue of incoming packets for
 * the decoder, a FIFO of decoded frames waiting for the scaler, per-frame countdowns for the
 * encoders, and the per-destination encode entries keyed by end point. Decoder and encoder
 * progress are each tracked as a pair of sent and current frame numbers. The next-frame and
 * work-waiting methods use each pair as a window that allows at most a total number of frames in
 * flight. Every field except the listener set is read and written under one monitor, which getLock
 * exposes so callers can group several calls atomically. Listener callbacks run on a snapshot,
 * outside any lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSessionVideo
{
	/**
	 * Countdown for one encoder frame: remainingCount starts at the number of encoders that must
	 * finish the frame, and markEncoderFrameDone decrements it.
	 */
	class EncoderFrameHolder
	{
		long frame = 0;
		int remainingCount = 0;
	}
	
	/**
	 * Values accepted by setDecoderFilter; only a change from KEY or NONE to ALL has an extra
	 * effect in this class.
	 */
	public static final int VIDEO_SEND_ALL = 0;
	public static final int VIDEO_SEND_KEY = 1;
	public static final int VIDEO_SEND_NONE = 255;
	
	/**
	 * Single monitor guarding all the state below except frameListeners; getLock hands it out.
	 */
	private Object lock = new Object();
	
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private ICodecConfigInfoVideo decoderConfigInfo = null;
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private boolean packetInProcess = false;
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Window size for the decoder: with the default of 1, getDecoderNextFrame lets only one frame
	 * be sent ahead of decoderCurrentFrame.
	 */
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;
	private List<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
	
	/**
	 * Keyed by encoder frame number; an entry lives until its remaining count reaches zero.
	 */
	private Map<Long, EncoderFrameHolder>encoderFrameHolders = new HashMap<Long, EncoderFrameHolder>();
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;

	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	
	private int decoderFilter = 0;
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = true;
	
    /**
     * Set after the full-queue warning is logged, so that warning is written once per overflow
     * run; cleared when a packet is accepted again.
     */
    private boolean packetsFullWarned = false;
    
    private TranscoderSession session = null;
    
	private Map<TranscoderVideoFrameSize,TranscoderVideoFrameSizeHolder>encoderFrameSizes = new HashMap<TranscoderVideoFrameSize,TranscoderVideoFrameSizeHolder>();
	private Map<String,TranscoderSessionVideoEncode>encodes = new HashMap<String,TranscoderSessionVideoEncode>();

	/**
	 * Guarded by its own monitor, not lock, so registering a listener never waits on frame
	 * processing.
	 */
	private Set<ITranscoderVideoDecoderNotify> frameListeners = new HashSet<ITranscoderVideoDecoderNotify>();
	
	public TranscoderSessionVideo(TranscoderSession session)
	{
		this.session = session;
	}
	
	public void addFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(listener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under their monitor and returns null, not an empty list, when none are
	 * registered, so callers skip the loop. Iterating the copy lets a callback add or remove
	 * listeners without a ConcurrentModificationException.
	 */
	private final List<ITranscoderVideoDecoderNotify> snapshotFrameListeners()
	{
		List<ITranscoderVideoDecoderNotify> newListenerNotifyList = null;
		
		synchronized(frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				newListenerNotifyList = new ArrayList<ITranscoderVideoDecoderNotify>();
				newListenerNotifyList.addAll(frameListeners);            		
			}	
		}
		return newListenerNotifyList;
	}
    	
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long decoderFrameNumber)
	{
		List<ITranscoderVideoDecoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for(ITranscoderVideoDecoderNotify listener : l)
			{
				// Each listener call is wrapped separately, so one that throws is logged with its
				// exception and the remaining listeners are still called.
				try
				{
					listener.onBeforeDecodeFrame(this, sourceVideo, decoderFrameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.indexOf("", 37 - -9), e);
				}
			}
		}
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long decoderFrameNumber)
	{
		List<ITranscoderVideoDecoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for(ITranscoderVideoDecoderNotify listener : l)
			{
				try
				{
					listener.onAfterDecodeFrame(this, sourceVideo, decoderFrameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.indexOf("", 31 * 3), e);
				}
			}
		}
	}
	
	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long decoderFrameNumber)
	{
		List<ITranscoderVideoDecoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for(ITranscoderVideoDecoderNotify listener : l)
			{
				try
				{
					listener.onBeforeScaleFrame(this, sourceVideo, decoderFrameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.indexOf("", 35 - 54), e);
				}
			}
		}
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long decoderFrameNumber)
	{
		List<ITranscoderVideoDecoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for(ITranscoderVideoDecoderNotify listener : l)
			{
				try
				{
					listener.onAfterScaleFrame(this, sourceVideo, decoderFrameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.lastIndexOf(944 / 177, ""), e);
				}
			}
		}
	}
	
	/**
	 * A second call with the same key replaces the earlier entry in the map; the returned object
	 * is the new one.
	 */
	public TranscoderSessionVideoEncode addEncodeSession(String endPointKey) 
	{    	
		TranscoderSessionVideoEncode encodeSession = new TranscoderSessionVideoEncode(endPointKey);
		synchronized(lock)
		{
			encodes.put(endPointKey, encodeSession);
		}
		return encodeSession;
	}

	public TranscoderSessionVideoEncode getEncode(String endPointKey) 
	{    	
		synchronized(lock)
		{
			return encodes.get(endPointKey);
		}
	}

	/**
	 * Returns a copy so callers can iterate without holding lock.
	 */
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> l = new ArrayList<TranscoderSessionVideoEncode>();
		
		synchronized(lock)
		{
			l.addAll(encodes.values());
		}
		return l;
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Starts the countdown for a frame; count is how many markEncoderFrameDone calls it takes to
	 * finish it. Calling again for the same frame replaces the holder and resets the count.
	 */
	public void addEncoderFrameCounter(long frame,int count)
	{
		synchronized(lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frame = frame;
			holder.remainingCount = count;
			encoderFrameHolders.put(new Long(frame),holder);
		}
	}
	
	/**
	 * Advances decoderCurrentFrame by one, which opens one slot in the decoder window checked by
	 * getDecoderNextFrame and isDecoderWorkWaiting; encoderCurrentFrame is left unchanged.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}

	/**
	 * A frame with no entry in encoderFrameHolders is ignored. Example: after
	 * addEncoderFrameCounter(7, 2), the first call leaves 1 remaining. The second reaches 0, bumps
	 * encoderCurrentFrame and drops the entry, so a third call does nothing.
	 */
	public void markEncoderFrameDone(long frame)
	{
		Long frameLong = new Long(frame);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrameHolders.get(frameLong);
			if (holder != null)
			{
				holder.remainingCount--;
				if (holder.remainingCount <= 0)
				{
					encoderCurrentFrame++;
					encoderFrameHolders.remove(frameLong);
				}
			}
		}
	}	
		
	/**
	 * Removes from the head, so frames leave in the order addScalerDecodedFrame queued them;
	 * returns null when the queue is empty.
	 */
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			if (this.scalerDecodedFrames.size() > 0)
				return this.scalerDecodedFrames.remove(0);
			return null;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			this.scalerDecodedFrames.add(decodedFrame);
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> l = new ArrayList<TranscoderVideoFrameSizeHolder>();
		
		synchronized (lock)
		{
			l.addAll(encoderFrameSizes.values());
		}

		return l;
	}
	
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			return encoderFrameSizes.get(frameSize);
		}
	}

	
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(frameSize);
			this.encoderFrameSizes.put(frameSize, holder);
		}
	}
		
	
	/**
	 * Returns decoderSentFrames while fewer than decoderTotalFrames frames are outstanding,
	 * otherwise -1. Example: with total 1, sent 5 and current 4, the difference is 1 and 1 >= 1,
	 * so -1 is returned; once current reaches 5 the difference is 0 and 5 is returned.
	 */
	public long getDecoderNextFrame() 
	{
		synchronized(lock)
		{
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	/**
	 * Same window test for the encoder side, using encoderSentFrames, encoderCurrentFrame and
	 * encoderTotalFrames.
	 */
	public long getEncoderNextFrame() 
	{
		synchronized(lock)
		{
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	
	/**
	 * True only when a decoded frame is queued and the encoder window has room, the same condition
	 * under which getEncoderNextFrame does not return -1.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			if (this.scalerDecodedFrames.size() > 0
					&& encoderSentFrames - encoderCurrentFrame < encoderTotalFrames)
				return true;
			return false;
		}
	}

	/**
	 * A packet counts as work while one is being processed or any are queued; the decoder window
	 * must also have room, as in getDecoderNextFrame.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			if ((this.packetInProcess || this.packets.size() > 0)
					&& decoderSentFrames - decoderCurrentFrame < decoderTotalFrames)
				return true;
			return false;
		}
	}
	
	/**
	 * The queue is bounded by the session's getMaxPacketsWaiting; a packet that arrives when the
	 * queue is full is dropped, not queued.
	 */
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
		    int packetCount = packets.size();
		    if (packetCount < this.session.getMaxPacketsWaiting())
		    {
		    	// Logs at info level that packets are accepted again, but only if a full-queue
		    	// warning was issued before.
		    	if (packetsFullWarned)
		    		WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info(Base64.lastIndexOf(368 / 122, "") + session.getContextStr() + Base64.lastIndexOf(673 / 173, "") + packetCount);
		    	packetsFullWarned = false;
		    	
		        this.packets.add(packet);
		    }
		    else if (!packetsFullWarned)
		    {
				// Warns only on the first dropped packet of a run; later drops are silent while
				// the flag stays set.
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn(Base64.lastIndexOf(388 / 67, "") + session.getContextStr() + JSON.indexOf("", 50 - 44) + packetCount + Base64.lastIndexOf(54 + 86, "") + session.getMaxPacketsWaiting());
	           	packetsFullWarned = true;
	        }
		}
	}
	
	/**
	 * Returns the head without removing it, while popPacket removes it; both return null on an
	 * empty queue.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			if (packets.size() > 0)
				return packets.get(0);
			return null;
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			if (packets.size() > 0)
				return packets.remove(0);
			return null;
		}
	}
	
	public int getPacketCount()
	{
		synchronized (lock)
		{
			return this.packets.size();
		}
	}
	
	public long getDecoderCurrentFrame()
    {
    	synchronized(lock)
    	{
    		return this.decoderCurrentFrame;
    	}
    }

	public void setDecoderCurrentFrame(long decoderCurrentFrame)
    {
    	synchronized(lock)
    	{
    		this.decoderCurrentFrame = decoderCurrentFrame;
    	}
    }
    
	/**
	 * Increments under lock and returns the new value, so concurrent callers each get a distinct
	 * number; the other inc methods work the same way.
	 */
	public long incDecoderCurrentFrame()
    {
    	synchronized(lock)
    	{
    		return ++this.decoderCurrentFrame;
    	}
    }

	public long getDecoderSentFrames()
    {
    	synchronized(lock)
    	{
    		return this.decoderSentFrames;
    	}
    }

	public void setDecoderSentFrames(long decoderSentFrames)
    {
    	synchronized(lock)
    	{
    		this.decoderSentFrames = decoderSentFrames;
    	}
    }

	public long incDecoderSentFrames()
    {
    	synchronized(lock)
    	{
    		return ++this.decoderSentFrames;
    	}
    }

	public long getDecoderTotalFrames()
    {
    	synchronized(lock)
    	{
    		return this.decoderTotalFrames;
    	}
    }
	
	/**
	 * A value of 0 or less makes getDecoderNextFrame return -1 whenever sent is not behind
	 * current.
	 */
	public void setDecoderTotalFrames(long decoderTotalFrames)
    {
    	synchronized(lock)
    	{
    		this.decoderTotalFrames = decoderTotalFrames;
    	}
    }

	public int getEncoderCount()
    {
    	synchronized(lock)
    	{
    		return this.encoderCount;
    	}
    }

	public void setEncoderCount(int encoderCount)
    {
    	synchronized(lock)
    	{
    		this.encoderCount = encoderCount;
    	}
    }

	public int getDecoderCodec()
    {
    	synchronized(lock)
    	{
    		return this.decoderCodec;
    	}
    }

	public void setDecoderCodec(int decoderCodec)
    {
    	synchronized(lock)
    	{
    		this.decoderCodec = decoderCodec;
    	}
    }

	public long getEncoderCurrentFrame()
    {
    	synchronized(lock)
    	{
    		return this.encoderCurrentFrame;
    	}
    }

	public void setEncoderCurrentFrame(long encoderCurrentFrame)
    {
    	synchronized(lock)
    	{
    		this.encoderCurrentFrame = encoderCurrentFrame;
    	}
    }
	
	public long incEncoderCurrentFrame()
    {
    	synchronized(lock)
    	{
    		return ++this.encoderCurrentFrame;
    	}
    }

	public long getEncoderSentFrames()
    {
    	synchronized(lock)
    	{
    		return this.encoderSentFrames;
    	}
    }

	public void setEncoderSentFrames(long encoderSentFrames)
    {
    	synchronized(lock)
    	{
    		this.encoderSentFrames = encoderSentFrames;
    	}
    }
	
	public long incEncoderSentFrames()
    {
    	synchronized(lock)
    	{
    		return ++this.encoderSentFrames;
    	}
    }
	
	public long getEncoderTotalFrames()
    {
    	synchronized(lock)
    	{
    		return this.encoderTotalFrames;
    	}
    }

	public void setEncoderTotalFrames(long encoderTotalFrames)
    {
    	synchronized(lock)
    	{
    		this.encoderTotalFrames = encoderTotalFrames;
    	}
    }
	
	public ICodecConfigInfoVideo getDecoderConfigInfo()
	{
		synchronized(lock)
		{
			return decoderConfigInfo;
		}
	}

	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public boolean isPacketInProcess()
    {
    	synchronized(lock)
    	{
    		return packetInProcess;
    	}
    }

	public void setPacketInProcess(boolean packetInProcess)
    {
    	synchronized(lock)
    	{
    		this.packetInProcess = packetInProcess;
    	}
    }

	public int getPassThroughCount()
    {
    	synchronized(lock)
    	{
    		return passThroughCount;
    	}
    }

	public void setPassThroughCount(int passThroughCount)
    {
    	synchronized(lock)
    	{
    		this.passThroughCount = passThroughCount;
    	}
    }

	public int getDecoderWidth()
    {
    	synchronized(lock)
    	{
    		return decoderWidth;
    	}
    }

	public void setDecoderWidth(int decoderWidth)
    {
    	synchronized(lock)
    	{
    		this.decoderWidth = decoderWidth;
    	}
    }

	public int getDecoderHeight()
    {
    	synchronized(lock)
    	{
    		return this.decoderHeight;
    	}
    }

	public void setDecoderHeight(int decoderHeight)
    {
    	synchronized(lock)
    	{
    		this.decoderHeight = decoderHeight;
    	}
    }

	public double getDecoderFrameRate()
    {
    	synchronized(lock)
    	{
    		return this.decoderFrameRate;
    	}
    }

	public void setDecoderFrameRate(double decoderFrameRate)
    {
    	synchronized(lock)
    	{
    		this.decoderFrameRate = decoderFrameRate;
    	}
    }

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
    {
    	synchronized(lock)
    	{
    		return this.decoderFilter;
    	}
    }

	/**
	 * Switching to VIDEO_SEND_ALL from VIDEO_SEND_KEY or VIDEO_SEND_NONE also sets
	 * waitForKeyFrame. Any other change only stores the new filter, and videoFilter is not
	 * range-checked.
	 */
	public void setDecoderFilter(int videoFilter)
    {
    	synchronized(lock)
    	{
    		if (videoFilter == TranscoderSessionVideo.VIDEO_SEND_ALL)
    		{
	    		if (decoderFilter == TranscoderSessionVideo.VIDEO_SEND_KEY || decoderFilter == TranscoderSessionVideo.VIDEO_SEND_NONE)
	    		{
	    			this.waitForKeyFrame = true;
	    		}
    		}
    		this.decoderFilter = videoFilter;
    	}
    }
		
	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return this.codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

}
