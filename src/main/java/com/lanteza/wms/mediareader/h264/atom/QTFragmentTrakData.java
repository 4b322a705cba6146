package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The samples of one track gathered from all the movie fragments of a file, in order; toStbl turns
 * them into the sample tables a track of an unfragmented file has, so that cursors read both alike.
 * Each track run is one chunk.
 */
public class QTFragmentTrakData
{
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sizes = new ArrayList<Integer>();
	private List<Integer> ctts = new ArrayList<Integer>();
	private TreeSet<Long> syncSamples = new TreeSet<Long>();
	private List<int[]> chunks = new ArrayList<int[]>();
	private List<Long> chunkOffsets = new ArrayList<Long>();
	private List<Long> chunkSizes = new ArrayList<Long>();

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sizes.add(size);
	}

	public void addCTTS(int offset)
	{
		ctts.add(offset);
	}

	/**
	 * A sample (0 based) that no other depends on.
	 */
	public void addSyncSample(long sample)
	{
		syncSamples.add(sample);
	}

	/**
	 * A run of the last sampleCount samples added; its file offset follows (addChunkFileOffset) or is
	 * filled in from the media data that follows the fragment (fillChunkFileOffsets).
	 */
	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		long size = 0;
		for (int i = Math.max(0, sizes.size() - sampleCount); i < sizes.size(); i++)
			size += sizes.get(i) & 0xFFFFFFFFL;
		chunks.add(new int[] {sampleCount, sampleDescriptionIndex > 0 ? sampleDescriptionIndex : 1});
		chunkOffsets.add(-1L);
		chunkSizes.add(size);
	}

	public void addChunkFileOffset(long offset)
	{
		if (!chunkOffsets.isEmpty())
			chunkOffsets.set(chunkOffsets.size() - 1, offset);
	}

	/**
	 * Places the runs without a file offset one after the other from pos; returns the position after them.
	 */
	public long fillChunkFileOffsets(long pos)
	{
		for (int i = 0; i < chunkOffsets.size(); i++)
		{
			if (chunkOffsets.get(i) < 0)
			{
				chunkOffsets.set(i, pos);
				pos += chunkSizes.get(i);
			}
		}
		return pos;
	}

	public int getSampleCount()
	{
		return sizes.size();
	}

	/**
	 * Sets the track's sample tables from the fragments' samples.
	 */
	public void toStbl(QTAtomstbl stbl)
	{
		List<int[]> stts = runs(durations);
		byte[] buf = new byte[stts.size() * 8];
		for (int i = 0; i < stts.size(); i++)
		{
			BufferUtils.intToByteArray(stts.get(i)[0], buf, i * 8, 4);
			BufferUtils.intToByteArray(stts.get(i)[1], buf, i * 8 + 4, 4);
		}
		stbl.setTimeToSample(intTable(buf, 8));

		buf = new byte[sizes.size() * 4];
		for (int i = 0; i < sizes.size(); i++)
			BufferUtils.intToByteArray(sizes.get(i), buf, i * 4, 4);
		stbl.setSampleSizes(intTable(buf, 4));
		stbl.setSampleCount(sizes.size());

		buf = new byte[chunks.size() * 12];
		for (int i = 0; i < chunks.size(); i++)
		{
			BufferUtils.intToByteArray(i + 1, buf, i * 12, 4);
			BufferUtils.intToByteArray(chunks.get(i)[0], buf, i * 12 + 4, 4);
			BufferUtils.intToByteArray(chunks.get(i)[1], buf, i * 12 + 8, 4);
		}
		stbl.setSampleToChunk(intTable(buf, 12));

		buf = new byte[chunkOffsets.size() * 8];
		for (int i = 0; i < chunkOffsets.size(); i++)
			BufferUtils.longToByteArray(chunkOffsets.get(i), buf, i * 8, 8);
		IFastLongBuffer offsets = new FastLongDirect();
		offsets.setEntrySize(8);
		offsets.setDataSize(8);
		offsets.setData(buf);
		stbl.setChunkOffsets(offsets);

		// without sync information every sample is a sync sample
		if (!syncSamples.isEmpty())
		{
			buf = new byte[syncSamples.size() * 4];
			int i = 0;
			for (Long sample : syncSamples)
				BufferUtils.intToByteArray((int)(sample + 1), buf, 4 * i++, 4);
			IFastLongBuffer sync = new FastLongDirect();
			sync.setEntrySize(4);
			sync.setDataSize(4);
			sync.setData(buf);
			stbl.setSyncSamples(sync);
		}

		List<int[]> cttsRuns = runs(ctts);
		if (cttsRuns.size() > 1 || (cttsRuns.size() == 1 && cttsRuns.get(0)[1] != 0))
		{
			buf = new byte[cttsRuns.size() * 8];
			for (int i = 0; i < cttsRuns.size(); i++)
			{
				BufferUtils.intToByteArray(cttsRuns.get(i)[0], buf, i * 8, 4);
				BufferUtils.intToByteArray(cttsRuns.get(i)[1], buf, i * 8 + 4, 4);
			}
			stbl.setCttsValues(intTable(buf, 8));
		}
	}

	private static List<int[]> runs(List<Integer> values)
	{
		List<int[]> runs = new ArrayList<int[]>();
		for (Integer value : values)
		{
			int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
			if (last != null && last[1] == value)
				last[0]++;
			else
				runs.add(new int[] {1, value});
		}
		return runs;
	}

	private static IFastIntBuffer intTable(byte[] data, int entrySize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}
}
