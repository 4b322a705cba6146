/*
 * Builds an HDS fragment as an ordered list of byte blocks. Callers append each FLV tag as a
 * header (addRTMPHeader), its data (addBlock) and a footer (addRTMPFooter), updating the counters
 * as they go. addMDATHeader runs last and puts the mdat box header in front, sized from every
 * block so far. It must come after all tag blocks and only once; calling it again would count the
 * first header too. getSize sums whatever blocks are present.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/** One HDS fragment: an mdat box of FLV tags as blocks, its timing, its key and what it holds. */
public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex;
	/**
	 * -1 means the start time has not been set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;
	private boolean cacheable = true;
	private boolean fillSuccessful = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Grows only through incDataSize and is kept apart from getSize, which measures the blocks.
	 */
	private long dataSize = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	private String encUrl = null;
	private byte[] encRepeaterBytes = null;

	private SanJoseTSHolder metaDataHolder = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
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



	public int getAudioCount()
	{
		return audioCount;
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

	public void incDataSize(long size)
	{
		dataSize += size;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		// Replaces the whole list, so blocks added before no longer count in getSize or in the
		// mdat size.
		this.blockList = blockList;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		// Each block records the buffer, offset and length it is given; the bytes are not written
		// out here.
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	/** The segment's size in bytes. */
	public int getSize()
	{
		// Example: one tag of 11 header bytes, 100 data bytes and a 4-byte footer gives 115. After
		// addMDATHeader the size is 123.
		int size = 0;
		for (LiveStreamingSanJoseBlock block : blockList)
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




	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}


	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}









	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	/** The 11-byte FLV tag header of a tag whose data follows. */
	public void addRTMPHeader(int type, int dataSize, long timecode)
	{
		byte[] header = new byte[11];
		// dataSize is the length of the tag's data that follows, not counting these 11 bytes.
		SanJoseUtilities.writeTagHeader(header, 0, type, dataSize, timecode);
		addBlock(header, 0, header.length);
	}

	/** The previous-tag-size field that ends an FLV tag. */
	public void addRTMPFooter(int dataSize)
	{
		byte[] footer = new byte[4];
		// The value written is dataSize exactly as the caller passes it.
		SanJoseUtilities.writeTagSize(footer, 0, dataSize);
		addBlock(footer, 0, footer.length);
	}

	/** Puts the header of the mdat box that holds the fragment's tags in front of them. */
	public void addMDATHeader()
	{
		// The box size counts its own 8-byte header. Example: 115 bytes of tags gives 123, written
		// big-endian as 00 00 00 7B before the four type bytes.
		int size = 8 + getSize();
		byte[] header = new byte[] {(byte)(size >>> 24), (byte)(size >>> 16), (byte)(size >>> 8), (byte)size, 'm', 'd', 'a', 't'};
		// Inserted at index 0 so that the header comes before every tag block.
		blockList.add(0, new LiveStreamingSanJoseBlock(header, 0, header.length));
	}
}
