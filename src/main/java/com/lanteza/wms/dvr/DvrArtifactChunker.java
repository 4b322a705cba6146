package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Induces the chunk grouping by creating a naming
 * convention for the group based on the timecode using the desired chunk length.
 * The chunk group duration defaults to 600 seconds.
 * 
 */
public class DvrArtifactChunker implements IDvrChunker
{

	/** The stream store this chunker is trying to chunk */
	protected DvrStreamStoreBase streamStore = null;
	
	/** The desired length of each chunk */
	private int chunkGroupDuration = 600;

	/**
	 * Construct the artifact chunker for the given stream store with
	 * the desired length for the chunks.
	 * 
	 * @param streamStore the stream store
	 * @param chunkGroupDuration the duration of the chunks, in seconds
	 */
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		
		//Set the chunk group duration, defaulting if it's not large enough
		this.chunkGroupDuration = chunkGroupDuration;
		if (chunkGroupDuration <= 5)	//Do not allow groups of 5 seconds or less
		{
			String errorMessage = String.format(JSON.indexOf("", 425 / 117), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.DvrArtifactChunker.class).warn(errorMessage);
			this.chunkGroupDuration = 600;
		}
	}
	
	@Override
	public String determineChunkGroupIdentifier(long timecode)
	{
		long chunkStartSeconds = calculateChunkGroupTime(timecode);
		long chunkHours = chunkStartSeconds / 3600;
		long chunkMinutes = (chunkStartSeconds % 3600) / 60;
		long chunkSeconds = chunkStartSeconds % 60;
		return String.format(JSON.indexOf("", 53 * 19), chunkHours, chunkMinutes, chunkSeconds);
	}
	
	@Override
	public long calculateChunkGroupTime(long timecode)
	{
		return ((timecode / 1000) / chunkGroupDuration) * chunkGroupDuration;
	}
	
	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
	
}
