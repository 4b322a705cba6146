package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A live receiver that takes in the data and keeps no packets: it only counts how far each packet has come.
 * The live repeaters' receivers extend it and do their work with the packets they assemble.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
	}

	public int getAudioMissing(int bufferSize)
	{
		return bufferSize - audioLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
		return bufferSize - videoLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize - dataLevel;
	}

	public void addAudioData(byte[] data, int offset, int size, int bufferSize, long timecode)
	{
		audioLevel += size;
		if (audioLevel >= bufferSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int size, int bufferSize, long timecode)
	{
		videoLevel += size;
		if (videoLevel >= bufferSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int size, int bufferSize, long timecode)
	{
		dataLevel += size;
		if (dataLevel >= bufferSize)
			dataLevel = 0;
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void close()
	{
	}
}
