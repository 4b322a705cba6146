/*
 * Holds the description of one live MPEG-DASH stream (dimensions, bitrates, timescales, frame and
 * sample rate, codec and encryption info) together with an ordered list of chunk index entries.
 * Chunk data is not kept here: indexStream and every init and chunk accessor forward to the
 * attached LiveStreamPacketizerMPEGDash. setLivePacketizer must therefore be called first. Until
 * then indexStream does nothing, and each accessor's call fails, is logged and yields null. Every
 * accessor swallows exceptions the same way, so callers get either a chunk or null and must check
 * for null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem {
	/**
	 * Logger key used by every accessor's catch block.
	 */
	protected static final Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
	protected static final String CLASSNAME = ""; 
	
	protected String metaData = null;
	/**
	 * Dimensions and duration start at -1, while the rate and timescale fields below start at 0.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0.0;
	protected int sampleRate = 0;

	protected long calculatedBitrate = 0;
	
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	
	protected String streamName = null;
	/**
	 * Starting value comes from JSON.indexOf; setMimeType replaces it.
	 */
	protected String mimeType = JSON.indexOf("", -48 - 19);
	
	/**
	 * Entries are kept in insertion order; an entry's position here is the number addIndexItem
	 * returned for it.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
		
	/**
	 * Owning live index, fixed by the constructor.
	 */
	protected HTTPStreamerMPEGDashLiveIndex index = null;
	
	/**
	 * The codec info objects are created here and returned by reference, so callers fill them in
	 * place rather than through a setter.
	 */
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected String audioLang = null;

	
	/**
	 * Stays null until setEncInfo is called.
	 */
	protected CencInfo encInfo = null;
	
	/**
	 * Null until setLivePacketizer; all chunk work depends on it being set.
	 */
	protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash;
	


	
	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
	{
		this.index = index;
	}
	
	/**
	 * Appends without checking for duplicates and returns the zero-based position, e.g. the first
	 * item added returns 0 and the third returns 2.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * Only the upper bound is checked: with 3 items, index 3 returns null, but index -1 reaches
	 * items.get and throws IndexOutOfBoundsException.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		if(index < items.size())
			return items.get(index);
		
		return null;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}
	
	public CencInfo getEncInfo()
	{
		return encInfo;
	}
	

	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}
	
	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}
	
	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}
	
	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}
	
	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}
	
	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}
	
	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}
	

	public LiveStreamPacketizerMPEGDash getLivePacketizer()
	{
		return livePacketizerMPEGDash;
	}
	
	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizer)
	{
		this.livePacketizerMPEGDash = livePacketizer;
	}
	
	

	/**
	 * Passes this item, not the session or file name, to the packetizer's indexStream; with no
	 * packetizer the call is skipped silently.
	 */
	public void indexStream(IHTTPStreamerSession httpSession, String mediaFileName) 
	{
		if (livePacketizerMPEGDash != null)
		{
			livePacketizerMPEGDash.indexStream(this);
		}
	}
	
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;

    /**
     * Each of the nine chunk accessors follows this pattern: delegate to the packetizer, and on
     * any exception, including the NullPointerException raised when no packetizer is attached, log
     * it and return null.
     */
    public MPEGDashDashChunk getMediaInit(int chunkIndex)
    {
    	MPEGDashDashChunk chunk = null;
    	try
        {
        	chunk = livePacketizerMPEGDash.getMediaInit(chunkIndex);
        }
        catch(Exception e)
        {
            // The exception is logged with its stack trace, and control falls through to return
            // the still-null chunk.
            WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-37 - -13, ""),e);
        }
    	return chunk;    	
    }

    /**
     * Looks up a combined media chunk by index and chunk timecode; getMediaChunkByTime passes a
     * time value instead, and how either is matched is decided by the packetizer.
     */
    public MPEGDashDashChunk getMediaChunk(int chunkIndex, long chunkTimecode)
    {
    	MPEGDashDashChunk chunk = null;
    	try
        {
        	chunk = livePacketizerMPEGDash.getMediaChunk(chunkIndex, chunkTimecode);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(21 * 7, ""),e);
        }
    	return chunk;    	
    }   

    public MPEGDashDashChunk getMediaChunkByTime(int chunkIndex, long time)
    {
    	MPEGDashDashChunk chunk = null;
    	try
        {
        	chunk = livePacketizerMPEGDash.getMediaChunkByTime(chunkIndex, time);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(59 + 122, ""),e);
        }
    	return chunk;    	
    }
    
    
    /**
     * The video accessors mirror the media ones but call the packetizer's video-specific init and
     * chunk methods.
     */
    public MPEGDashDashChunk getVideoInit(int chunkIndex)
    {
    	MPEGDashDashChunk chunk = null;
    	try
        {
        	chunk = livePacketizerMPEGDash.getVideoInit(chunkIndex);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 65 + 94),e);
        }
    	return chunk;    	
    }

    public MPEGDashDashChunk getVideoChunk(int chunkIndex, long chunkTimecode)
    {
    	MPEGDashDashChunk chunk = null;
    	try
        {
        	chunk = livePacketizerMPEGDash.getVideoChunk(chunkIndex, chunkTimecode);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 19 * 51),e);
        }
    	return chunk;    	
    }   

    public MPEGDashDashChunk getVideoChunkByTime(int chunkIndex, long time)
    {
    	MPEGDashDashChunk chunk = null;
    	try
        {
        	chunk = livePacketizerMPEGDash.getVideoChunkByTime(chunkIndex, time);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(445 / 103, ""),e);
        }
    	return chunk;    	
    }
    
    /**
     * The audio accessors likewise call the packetizer's audio-specific methods, with the same
     * null-on-failure result.
     */
    public MPEGDashDashChunk getAudioInit(int chunkIndex)
    {
    	MPEGDashDashChunk chunk = null;
    	try
        {
        	chunk = livePacketizerMPEGDash.getAudioInit(chunkIndex);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(465 / 113, ""),e);
        }
    	return chunk;    	
    }

    public MPEGDashDashChunk getAudioChunk(int chunkIndex, long chunkTimecode)
    {
    	MPEGDashDashChunk chunk = null;
    	try
        {
        	chunk = livePacketizerMPEGDash.getAudioChunk(chunkIndex, chunkTimecode);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(93 + 80, ""),e);
        }
    	return chunk;    	
    }   

    public MPEGDashDashChunk getAudioChunkByTime(int chunkIndex, long time)
    {
    	MPEGDashDashChunk chunk = null;
    	try
        {
        	chunk = livePacketizerMPEGDash.getAudioChunkByTime(chunkIndex, time);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 205 / 47),e);
        }
    	return chunk;    	
    }
    

		    
}
