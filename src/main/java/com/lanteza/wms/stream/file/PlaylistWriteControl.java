package com.lanteza.wms.stream.file;

/** What the player allows a media reader to write in one round: up to which timecode, which frames, in what chunk size. */
public class PlaylistWriteControl
{
	private int chunkSize = 128;
	private long maxTC = 0;
	// video frame filter: bit 0 key frames, bit 1 inter frames, bit 2 disposable inter frames (7: all, 0: none)
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	public void reset()
	{
		this.maxTC = 0;
		this.videoFilter = 7;
		this.audioFilter = false;
		this.skipAudio = false;
		this.writeGeneratedKeyFrameSendSeekFrame = false;
	}

	/** Whether the filter lets a video frame through, by the FLV frame type in its first byte. */
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = (firstByte >> 4) & 0x03;
		if (frameType < 1)
			return this.videoFilter != 0;
		return (this.videoFilter & (1 << (frameType - 1))) != 0;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}
}
