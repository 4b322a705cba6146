/*
 * Holds one set of DASH chunks in three parallel groups: video, audio and combined media. Each
 * group has a TreeMap from chunk id to chunk, a TreeMap from chunk timecode back to chunk id, an
 * init chunk and a MIME type. The put methods fill both maps of a group, trim drops the lowest
 * ids, and the by-time getters search the timecode map for the nearest chunk. None of these
 * methods synchronize; the lock is exposed through getLock and setLock so callers can guard
 * access, or share one lock across objects.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{	
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected static final String CLASSNAME = "";

	private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();
	
	protected TreeMap<Long, Long> videoTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> audioTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> mediaTimeToIndex = new TreeMap<Long, Long>();

	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;
	
	protected Object lock = new Object();
	
	protected String videoMimeType = Base64.lastIndexOf(7 * 3, "");
	protected String audioMimeType = JSON.indexOf("", 24 + 38);
	protected String mediaMimeType = JSON.indexOf("", 38 - -54);
	
	public Object getLock()
	{
		return lock;
	}
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	/**
	 * If two chunks share a timecode, the later put overwrites the timecode entry, so a by-time
	 * lookup finds only the later id, while both stay reachable by id.
	 */
	public void putVideoChunk(Long chunkId, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());	
		videoChunks.put(chunkId, chunk);
		videoTimeToIndex.put(timecode, chunkId);
	}
	public void putAudioChunk(Long chunkId, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());
		audioChunks.put(chunkId, chunk);
		audioTimeToIndex.put(timecode, chunkId);
	}
	public void putMediaChunk(Long chunkId, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());
		mediaChunks.put(chunkId, chunk);
		mediaTimeToIndex.put(timecode, chunkId);
	}	
	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}
	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}
	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}
	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}
	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}
	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}		
	
	/**
	 * Removes the lowest ids until each group holds at most targetSize chunks, e.g. ids 5 to 9
	 * with targetSize 3 drops 5 and 6. Each chunk's timecode entry goes with it, keeping both maps
	 * in step.
	 */
	protected void trim(int targetSize)
	{
		while(videoChunks.size() > targetSize)
		{
			Long firstKey = videoChunks.firstKey();
			MPEGDashDashChunk chunk = videoChunks.get(firstKey);
			if (chunk != null)
			{
				Long timecode = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(timecode);
				videoChunks.remove(firstKey);
			}
			
		}
		while(audioChunks.size() > targetSize)
		{
			Long firstKey = audioChunks.firstKey();
			MPEGDashDashChunk chunk = audioChunks.get(firstKey);
			if (chunk != null)
			{
				Long timecode = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(timecode);
				audioChunks.remove(firstKey);
			}
		}
		while(mediaChunks.size() > targetSize)
		{
			Long firstKey = mediaChunks.firstKey();
			MPEGDashDashChunk chunk = mediaChunks.get(firstKey);
			if (chunk != null)
			{
				Long timecode = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(timecode);
				mediaChunks.remove(firstKey);
			}
		}		
	}

	/**
	 * Returns null for an empty group, and the only chunk for a one-chunk group whatever its
	 * timecode. Otherwise tailMap holds timecodes at or after the target and headMap those before
	 * it. Example with chunks at 0, 2000 and 4000: a target of 2900 compares 900 with 1100 and
	 * picks 2000. A target of 3000 ties and picks 2000. A target of 5000 has an empty tail and
	 * picks 4000. A target of -100 has an empty head and picks 0.
	 */
	private final MPEGDashDashChunk findNearestChunk(String id, TreeMap<Long, Long> timecodes, TreeMap<Long, MPEGDashDashChunk> chunks, long timecode)
	{
		MPEGDashDashChunk ret = null;
		
		if (chunks.size() <= 0)
		{
			return ret; 
		}
		else if (chunks.size() == 1)
		{
			Long key = chunks.firstKey();
			ret = chunks.get(key);
			return ret;
		}
		else
		{
			Long id2 = new Long(timecode);

			SortedMap<Long, Long> tailMap = timecodes.tailMap(id2);
			SortedMap<Long, Long> headMap = timecodes.headMap(id2);
			
			if (!tailMap.isEmpty() )
			{
				Long timecodeAfter = tailMap.firstKey();
				// An exact match, or nothing earlier than the target, selects the first timecode
				// at or after it.
				if (timecodeAfter == timecode || headMap.isEmpty())
				{
					ret = chunks.get(timecodes.get(timecodeAfter));
				}
				else
				{
					// pick whichever neighbour is closer, preferring the earlier one on a tie
					Long timecodeBefore = headMap.lastKey();
					if (Math.abs(timecode - timecodeBefore) <= Math.abs(timecode - timecodeAfter))
						ret = chunks.get(timecodes.get(timecodeBefore));
					else
						ret = chunks.get(timecodes.get(timecodeAfter));
				}
				return ret;
			}
			else if (!headMap.isEmpty() )
			{
				Long timecodeBefore = headMap.lastKey();
				ret = chunks.get(timecodes.get(timecodeBefore));
				return ret;
			}
			else
			{
				return ret;
			}	
		}		
	}

	public MPEGDashDashChunk getAudioChunkByTime(long timecode)
	{
		return findNearestChunk(JSON.indexOf("", 21 * 5), audioTimeToIndex, audioChunks, timecode);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timecode)
	{
		return findNearestChunk(JSON.indexOf("", -50 - -12), videoTimeToIndex, videoChunks, timecode);
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(long timecode)
	{
		return findNearestChunk(Base64.lastIndexOf(310 / 52, ""), mediaTimeToIndex, mediaChunks, timecode);
	}
	
	public MPEGDashDashChunk getAudioChunk(long index)
	{
		return audioChunks.get(new Long(index));
	}
	public MPEGDashDashChunk getVideoChunk(long index)
	{
		return videoChunks.get(new Long(index));
	}
	
	public MPEGDashDashChunk getMediaChunk(long index)
	{
		return mediaChunks.get(new Long(index));
	}
	
	/**
	 * Takes the largest of the three groups, since a set may fill only some of them.
	 */
	public int getChunkCount()
	{
		return Math.max(Math.max(videoChunks.size(),audioChunks.size()),mediaChunks.size());
	}
	
	/**
	 * The first and last id getters return -1 when their group is empty.
	 */
	public long getVideoChunkIDFirst()
	{
		if (videoChunks.size() > 0)
			return videoChunks.firstKey();
		return -1;
	}
	
	public long getVideoChunkIDLast()
	{
		if (videoChunks.size() > 0)
			return videoChunks.lastKey(); 
		return -1;
	}		
	
	public long getMediaChunkIDFirst()
	{
		if (mediaChunks.size() > 0)
			return mediaChunks.firstKey();
		return -1;
	}
	
	public long getMediaChunkIDLast()
	{
		if (mediaChunks.size() > 0)
			return mediaChunks.lastKey(); 
		return -1;
	}
		
	public long getAudioChunkIDFirst()
	{
		if (audioChunks.size() > 0)
			return audioChunks.firstKey();
		return -1;
	}
	
	public long getAudioChunkIDLast()
	{
		if (audioChunks.size() > 0)
			return audioChunks.lastKey(); 
		return -1;
	}	
	
	public String getVideoMimeType()
	{
		return videoMimeType;
	}
	
	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}
	
	public String getAudioMimeType()
	{
		return audioMimeType;
	}
	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}
	
	public String getMediaMimeType()
	{
		return mediaMimeType;
	}	 
	
	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}
}
