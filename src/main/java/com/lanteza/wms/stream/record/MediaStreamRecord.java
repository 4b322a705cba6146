/*
 * Records a published stream by passing packet data, publishing control and codec settings to an
 * owned RecordReceiver. Each add*Data call reads the matching timecode and buffered size under the
 * inherited lock, then hands them to the receiver after the lock is released. init must run first:
 * it reads two boolean properties, sets them on the receiver, then calls receiver.init(). length
 * and size use the base class while playing and the receiver otherwise, and the play-side methods
 * do nothing.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	
	/**
	 * Created in the constructor and assigned nowhere else, so the delegating methods use it
	 * without a null check.
	 */
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		super();
		recordReceiver = new RecordReceiver(this);
	}

	public void init(MediaStreamMap streamMap, int uniqueId, WMSProperties props)
	{
		super.init(streamMap, uniqueId, props);
		// Both flags default to false when the property is absent; they are set before
		// recordReceiver.init() so initialization runs with them in place.
		boolean setVersionFileFlag = getProperties().getPropertyBoolean(JSON.indexOf("", 48 + 104), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.lastIndexOf(39 + 92, ""), false);
		recordReceiver.setVersionFile(setVersionFileFlag);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] data, int offset, int size)
	{
		long packetTime = 0;
		int bufferSize = 0;
		// Reads the video timecode and buffered size together under the lock so they form one
		// consistent pair; the receiver call runs after the lock is released.
		synchronized (lock)
		{
			packetTime = videoTC;
			bufferSize = videoSize;
		}
		recordReceiver.addVideoData(data, offset, size, bufferSize, packetTime);
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		long packetTime = 0;
		int bufferSize = 0;
		synchronized (lock)
		{
			packetTime = dataTC;
			bufferSize = dataSize;
		}
		recordReceiver.addDataData(data, offset, size, bufferSize, packetTime);
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
		long packetTime = 0;
		int bufferSize = 0;
		synchronized (lock)
		{
			packetTime = audioTC;
			bufferSize = audioSize;
		}
		recordReceiver.addAudioData(data, offset, size, bufferSize, packetTime);
	}
	
	/**
	 * Only the buffered audio size is read under the lock; the receiver works out the missing
	 * amount from it.
	 */
	public int getAudioMissing()
	{
		int bufferSize = 0;
		synchronized (lock)
		{
			bufferSize = audioSize;
		}		
		return recordReceiver.getAudioMissing(bufferSize);
	}

	public int getVideoMissing()
	{
		int bufferSize = 0;
		synchronized (lock)
		{
			bufferSize = videoSize;
		}		
		return recordReceiver.getVideoMissing(bufferSize);
	}

	public int getDataMissing()
	{
		int bufferSize = 0;
		synchronized (lock)
		{
			bufferSize = dataSize;
		}		
		return recordReceiver.getDataMissing(bufferSize);
	}
	
	/**
	 * The receiver publishes first, then the base-class reset runs; super is named explicitly
	 * because this class's own reset is empty.
	 */
	public void publish()
	{
        recordReceiver.publish();
        super.reset();
	}
	
	/**
	 * trim, resetNoLookup and reset are empty, and play always returns false for a record stream.
	 */
	public void trim()
	{
	}

	public boolean play()
	{
		return false;
	}
	
	public void resetNoLookup()
	{
	}
	
	public void reset()
	{
	}	
	
    public void updateLoggingValues()
    {
        super.updateLoggingValues();
        if (!isPlay())
        {
            recordReceiver.updateLoggingValues();
        }
    }	
    
    /**
     * Uses the base-class length while isPlay() is true and the receiver's recorded length
     * otherwise; size follows the same rule.
     */
    public double length() 
    {
        return isPlay() ? super.length() : recordReceiver.length();
    }
    
    public long size() 
    {
        return isPlay() ? super.size() : recordReceiver.size();
    }
    
    public void startPublishing()
    {
        recordReceiver.startPublishing();
    }
    
    public void stopPublishing()
    {
        recordReceiver.stopPublishing();
    }

    public void setVersionFile(boolean versionFile)
    {
    	recordReceiver.setVersionFile(versionFile);
    }

    public void startAudioPacket()
    {
        recordReceiver.startAudioPacket();
    }
    
    public void startVideoPacket()
    {
        recordReceiver.startVideoPacket();
    }

    public void startDataPacket()
    {
        recordReceiver.startDataPacket();
    }

    public int getPublishVideoCodecId()
    {
        return recordReceiver.getVideoCodecId();
    }

    public int getPublishAudioCodecId()
    {
        return recordReceiver.getAudioCodecId();
    }

    public void setPublishVideoCodecId(int cid)
    {
    	recordReceiver.setVideoCodecId(cid);
    }

    public void setPublishAudioCodecId(int cid)
    {
    	recordReceiver.setAudioCodecId(cid);
    }

}
