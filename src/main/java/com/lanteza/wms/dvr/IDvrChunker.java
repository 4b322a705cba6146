/*
 * Declares how timecodes map to chunk groups: a group identifier, a group time, and a settable
 * group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);
	public long calculateChunkGroupTime(long timecode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
