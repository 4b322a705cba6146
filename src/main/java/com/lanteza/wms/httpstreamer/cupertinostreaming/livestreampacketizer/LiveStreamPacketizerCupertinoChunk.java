/*
 * Holds one HLS media segment while it is built: a list of byte blocks that make up the segment in
 * order, counters of the audio frames, video frames, key frames and payload bytes added, the first
 * and last audio and video timecodes, the codec info it was cut with, and the key details for its
 * playlist entry. LiveStreamPacketizerCupertinoChunker fills it: it sets the stream mode and codec
 * info, appends blocks with addBlock and raises the counters as it writes. getBlockList returns
 * the list itself, so changes made through it show in the chunk and in getSize.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/** One HLS media segment: its bytes as blocks, its timing, its key and what it holds. */
public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Running index given at construction; getChunkIndexForPlaylist falls back to it while no
	 * time-based id is set.
	 */
	private int chunkIndex;
	/**
	 * -1 means no time-based id; getChunkIndexForPlaylist tests for >= 0, so 0 counts as set.
	 */
	private long chunkIndexByTime = -1;
	private long startTimecode = -1;
	private long duration = 0;
	/**
	 * -1 marks these four timecodes as unset until the first newAudioTimecode or newVideoTimecode
	 * call.
	 */
	private long firstAudioTimecode = -1;
	private long lastAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private long lastVideoTimecode = -1;
	/**
	 * The chunker keeps this mode for a segment without video unless it is told to force TS, so a
	 * caller sets the packed-audio mode before filling.
	 */
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private boolean cacheable = true;
	private boolean fillSuccessful = true;
	private boolean newCodecInfo = false;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Media payload bytes counted by incDataSize, not the segment size: getSize also counts
	 * headers and packetizer overhead.
	 */
	private long dataSize = 0;
	/**
	 * Block order is the byte order of the segment; the block lengths sum to getSize.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * 0 is the same value as CupertinoEncInfo.ENCMETHOD_NONE, so a chunk with no key set reports
	 * no encryption.
	 */
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	/** The media sequence number the playlist shows: the time-based id where one is set. */
	public long getChunkIndexForPlaylist()
	{
		// Example: chunkIndex 5 with no time id (-1) gives 5; with a time id of 1700 set it gives
		// 1700.
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void newAudioTimecode(long timecode)
	{
		// Only the first call sets the first timecode, because -1 means unset; every call moves
		// the last one, so the pair spans the segment's audio.
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
		lastAudioTimecode = timecode;
	}

	public void newVideoTimecode(long timecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
		lastVideoTimecode = timecode;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	/**
	 * The chunker adds each video packet's data length and each audio group's total, e.g. a
	 * 1200-byte video packet and three 200-byte audio packets give 1800.
	 */
	public void incDataSize(long size)
	{
		dataSize += size;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		// Appends at the end; call order decides where the bytes sit in the segment.
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	/** The segment's size in bytes. */
	public int getSize()
	{
		// Sums the block lengths on each call, e.g. blocks of 188 and 376 bytes give 564; an empty
		// list gives 0.
		int size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
		return size;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}
}
