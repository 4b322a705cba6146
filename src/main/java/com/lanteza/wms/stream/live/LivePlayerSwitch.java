package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream. The player finds a key frame of the new stream (its sequence
 * and timecode, moved by the offset between the two streams' timecodes) and switches when the old stream reaches it.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String oldName = null;
	private int playerTransition = 0;

	// -1 not decided, 0 resume at the same timecodes, 1 move the timecodes by the offset
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.oldName = oldName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}

	public String toString()
	{
		return "LivePlayerSwitch[" + oldName + " -> " + name + ", transition: " + playerTransition + "]";
	}
}
