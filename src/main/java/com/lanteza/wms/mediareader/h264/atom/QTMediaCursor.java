/*
 * Walks the samples of one track from its sample tables and reports each sample's decode time,
 * file position, size, composition offset, sample description and key frame flag. moveToSample
 * finds the sample's place in the stts, ctts and stsc tables by walking them from the first entry,
 * then adds up the sizes of the earlier samples in its chunk to get the file position.
 * moveNextSample moves the same table positions forward by one step. Both methods then call
 * update, which derives the reported values from those positions. The time conversions and key
 * sample lookups do not use the cursor position.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * A cursor over the samples of one track, read from its sample tables: decode time to sample (stts),
 * sample sizes (stsz), sample to chunk (stsc), chunk offsets (stco/co64), sync samples (stss, none:
 * every sample is one) and composition offsets (ctts). Moving to the next sample steps through the
 * tables; moving to any other sample walks them from the start.
 */
public class QTMediaCursor implements IQTMediaCursor
{
	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer sampleSizes = null;
	/**
	 * Size of every sample; it is used only when there is no per-sample size table.
	 */
	private long fixedSampleSize = 0;
	private IFastIntBuffer sampleToChunk = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastLongBuffer syncSamples = null;
	private IFastIntBuffer cttsValues = null;
	/**
	 * Units per second of the track's time values; stays 1000 when the media timescale is not
	 * positive.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;

	// the current sample, and where it lies in each table
	private long sample = -1;
	private long timecode = 0;
	private int sttsIndex = 0;
	/**
	 * First sample of the stts entry at sttsIndex, and its decode time on the next line; together
	 * with the entry's delta they give the current sample's time.
	 */
	private long sttsFirstSample = 0;
	private long sttsFirstTimecode = 0;
	private int cttsIndex = 0;
	private long cttsFirstSample = 0;
	private int stscIndex = 0;
	private int chunk = 0;
	/**
	 * First sample of the chunk that holds the current sample.
	 */
	private long chunkFirstSample = 0;
	/**
	 * The value is -1 when the chunk number is outside the chunk offset table.
	 */
	private long fileLoc = -1;
	private long size = 0;
	private int ctts = 0;
	private long sampleDesc = 0;
	private boolean keyFrame = false;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtommdia mdia = trak == null ? null : trak.getMdiaAtom();
		QTAtomstbl stbl = (mdia == null || mdia.getMinfAtom() == null) ? null : mdia.getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			if (mdia.getTimescale() > 0)
				timescale = mdia.getTimescale();
			timeToSample = stbl.getTimeToSample();
			sampleSizes = stbl.getSampleSizes();
			fixedSampleSize = stbl.getSampleSize();
			sampleToChunk = stbl.getSampleToChunk();
			chunkOffsets = stbl.getChunkOffsets();
			syncSamples = stbl.getSyncSamples();
			cttsValues = stbl.getCttsValues();
			// The sample count comes from the size table, or else from the sum of the stts counts;
			// it is set to 0 when a table needed for moving is missing, so every move fails and
			// the cursor stays at sample -1.
			if (sampleSizes != null)
				sampleCount = sampleSizes.size();
			else if (timeToSample != null)
			{
				for (int i = 0; i < timeToSample.size(); i++)
					sampleCount += timeToSample.get(i, 0) & 0xFFFFFFFFL;
			}
			if (timeToSample == null || sampleToChunk == null || chunkOffsets == null || sampleToChunk.size() == 0)
				sampleCount = 0;
		}
		// This puts the cursor on the first sample, so the getters report sample 0 as soon as the
		// object is built.
		moveToSample(0);
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public int getCTTSMillis()
	{
		// The offset and the decode time are converted separately and then subtracted, so the
		// result follows the same rounding as getTimeMillis.
		return (int)(timecodeToTimeMillis(timecode + ctts) - timecodeToTimeMillis(timecode));
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public boolean moveToSample(long target)
	{
		if (!isSampleValid(target))
			return false;

		sttsIndex = 0;
		sttsFirstSample = 0;
		sttsFirstTimecode = 0;
		// With stts {(10 samples, delta 100), (5, 200)} and target 12, the loop passes the first
		// entry, giving sttsFirstSample 10 and sttsFirstTimecode 1000. It never moves past the
		// last entry.
		while (target >= sttsFirstSample + sttsCount(sttsIndex) && sttsIndex < timeToSample.size() - 1)
			nextSttsEntry();

		cttsIndex = 0;
		cttsFirstSample = 0;
		while (cttsValues != null && cttsIndex < cttsValues.size() - 1 && target >= cttsFirstSample + (cttsValues.get(cttsIndex, 0) & 0xFFFFFFFFL))
			cttsFirstSample += cttsValues.get(cttsIndex++, 0) & 0xFFFFFFFFL;

		stscIndex = 0;
		chunkFirstSample = 0;
		// Each stsc entry covers the chunks from its first chunk up to the next entry's first
		// chunk. With {(1, 10 per chunk), (3, 5 per chunk)} and target 23, the first entry covers
		// 20 samples, so stscIndex becomes 1 and chunkFirstSample becomes 20. chunksIn is then
		// (23-20)/5 = 0, which gives chunk 2 counted from 0. The position is that chunk's offset
		// plus the sizes of samples 20, 21 and 22.
		while (stscIndex < sampleToChunk.size() - 1)
		{
			long chunks = sampleToChunk.get(stscIndex + 1, 0) - sampleToChunk.get(stscIndex, 0);
			long samples = chunks * samplesPerChunk();
			if (target < chunkFirstSample + samples)
				break;
			chunkFirstSample += samples;
			stscIndex++;
		}
		long chunksIn = samplesPerChunk() > 0 ? (target - chunkFirstSample) / samplesPerChunk() : 0;
		// stsc chunk numbers count from 1, and chunk counts from 0.
		chunk = (int)(sampleToChunk.get(stscIndex, 0) - 1 + chunksIn);
		chunkFirstSample += chunksIn * samplesPerChunk();
		fileLoc = chunkOffset(chunk);
		for (long s = chunkFirstSample; s < target; s++)
			fileLoc += sampleToSize(s);

		sample = target;
		update();
		return true;
	}

	public boolean moveNextSample()
	{
		long next = sample + 1;
		// A next sample that is out of range, or a cursor that has not been placed yet, goes
		// through moveToSample. For an out-of-range sample that call returns false and leaves the
		// state unchanged.
		if (!isSampleValid(next) || sample < 0)
			return moveToSample(next);

		// This is the size of the sample being left. Within the same chunk, the next sample starts
		// right after it.
		long prevSize = size;
		while (next >= sttsFirstSample + sttsCount(sttsIndex) && sttsIndex < timeToSample.size() - 1)
			nextSttsEntry();
		while (cttsValues != null && cttsIndex < cttsValues.size() - 1 && next >= cttsFirstSample + (cttsValues.get(cttsIndex, 0) & 0xFFFFFFFFL))
			cttsFirstSample += cttsValues.get(cttsIndex++, 0) & 0xFFFFFFFFL;
		// When the next sample passes the end of the chunk, the cursor moves to the next chunk. It
		// moves to the next stsc entry when that entry's first chunk (counted from 1) is reached.
		if (next >= chunkFirstSample + samplesPerChunk())
		{
			chunkFirstSample += samplesPerChunk();
			chunk++;
			if (stscIndex < sampleToChunk.size() - 1 && chunk + 1 >= sampleToChunk.get(stscIndex + 1, 0))
				stscIndex++;
			fileLoc = chunkOffset(chunk);
		}
		else
			fileLoc += prevSize;

		sample = next;
		update();
		return true;
	}

	public boolean movePrevSample()
	{
		return moveToSample(sample - 1);
	}

	private void update()
	{
		// With the stts table above and sample 12, the time is 1000 + (12-10) * 200 = 1400.
		timecode = sttsFirstTimecode + (sample - sttsFirstSample) * sttsDelta(sttsIndex);
		size = sampleToSize(sample);
		ctts = (cttsValues != null && cttsIndex < cttsValues.size()) ? cttsValues.get(cttsIndex, 1) : 0;
		// stsc stores the description index counted from 1 in column 2; here it is changed to
		// count from 0 and never drops below 0.
		sampleDesc = Math.max(0, sampleToChunk.get(stscIndex, 2) - 1);
		keyFrame = isKeySample(sample);
	}

	private void nextSttsEntry()
	{
		long count = sttsCount(sttsIndex);
		sttsFirstTimecode += count * sttsDelta(sttsIndex);
		sttsFirstSample += count;
		sttsIndex++;
	}

	private long sttsCount(int index)
	{
		return timeToSample.get(index, 0) & 0xFFFFFFFFL;
	}

	private long sttsDelta(int index)
	{
		return timeToSample.get(index, 1) & 0xFFFFFFFFL;
	}

	private long samplesPerChunk()
	{
		return sampleToChunk.get(stscIndex, 1) & 0xFFFFFFFFL;
	}

	private long chunkOffset(int chunk)
	{
		return chunk >= 0 && chunk < chunkOffsets.size() ? chunkOffsets.get(chunk, 0) : -1;
	}

	public long sampleToSize(long sample)
	{
		if (sampleSizes != null)
			return isSampleValid(sample) ? sampleSizes.get((int)sample, 0) & 0xFFFFFFFFL : 0;
		return fixedSampleSize;
	}

	private boolean isKeySample(long sample)
	{
		if (syncSamples == null)
			return true;
		// stss lists sample numbers counted from 1, so the cursor's sample counts from 0 and is
		// increased by one before the lookup.
		int index = syncSamples.floorIndex(sample + 1);
		return index >= 0 && syncSamples.get(index, 0) == sample + 1;
	}

	// the decode time of a sample; the sample after the last gives the end of the track
	public long sampleToTimecode(long sample)
	{
		if (sampleCount <= 0)
			return 0;
		// Allowing sample == sampleCount gives the end time of the track. With the table above,
		// sample 15 is past the first entry and falls in the last one, giving 1000 + 5 * 200 =
		// 2000.
		sample = Math.max(0, Math.min(sample, sampleCount));
		long first = 0;
		long time = 0;
		for (int i = 0; i < timeToSample.size(); i++)
		{
			long count = sttsCount(i);
			if (sample < first + count || i == timeToSample.size() - 1)
				return time + (sample - first) * sttsDelta(i);
			first += count;
			time += count * sttsDelta(i);
		}
		return time;
	}

	public long timecodeToSample(long timecode)
	{
		if (sampleCount <= 0)
			return -1;
		long first = 0;
		long time = 0;
		// With the table above, time 1450 falls in the second entry, giving 10 + 450/200 = 12.
		// Times at or below 0 give sample 0; times past the end give the last sample.
		for (int i = 0; i < timeToSample.size() && timecode > 0; i++)
		{
			long count = sttsCount(i);
			long delta = sttsDelta(i);
			if (timecode < time + count * delta)
				return Math.min(sampleCount - 1, first + (delta > 0 ? (timecode - time) / delta : 0));
			first += count;
			time += count * delta;
		}
		return timecode <= 0 ? 0 : sampleCount - 1;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		// Example: at timescale 90000, 40 ms gives 3600.
		return Math.round((timeMillis * (double)timescale) / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((timecode * 1000.0) / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		// This converts to units of 100 nanoseconds, that is 10,000,000 per second.
		return Math.round((timecode * 10000000.0) / timescale);
	}

	public long findKeySample(long sample, int direction)
	{
		if (sampleCount <= 0)
			return -1;
		sample = Math.max(0, Math.min(sample, sampleCount - 1));
		if (syncSamples == null || syncSamples.size() == 0)
			return sample;
		int index = syncSamples.floorIndex(sample + 1);
		// before and after are the nearest key samples at or before and after the sample, counting
		// from 0. When the sample is itself a key sample, both equal it.
		long before = index >= 0 ? syncSamples.get(index, 0) - 1 : -1;
		long after = before == sample ? sample : (index + 1 < syncSamples.size() ? syncSamples.get(index + 1, 0) - 1 : -1);
		if (before < 0)
			return after;
		if (after < 0)
			return before;
		// Direction 2 takes the next key sample, and 3 takes the nearer one, with ties going to
		// before. Any other value takes the previous one. With key samples 0 and 30 and sample 20,
		// direction 3 picks 30, because 10 < 20.
		switch (direction)
		{
			case 2:
				return after;
			case 3:
				return (after - sample) < (sample - before) ? after : before;
			default:
				return before;
		}
	}

	public int getKeyFrameCount()
	{
		return syncSamples == null ? (int)sampleCount : syncSamples.size();
	}

	public long getKeyFrameSample(int keySampleNumber)
	{
		if (keySampleNumber < 0 || keySampleNumber >= getKeyFrameCount())
			return -1;
		// Without an stss table every sample is a key sample, so the key number is the sample
		// number.
		return syncSamples == null ? keySampleNumber : syncSamples.get(keySampleNumber, 0) - 1;
	}

	public long getTotalTrackSize()
	{
		if (sampleSizes == null)
			return fixedSampleSize * sampleCount;
		long total = 0;
		for (int i = 0; i < sampleCount; i++)
			total += sampleSizes.get(i, 0) & 0xFFFFFFFFL;
		return total;
	}

	/**
	 * One track's samples are walked alike for every cursor type; the type orders the tracks in H264Cursor.
	 */
	public void setCursorType(int cursorType)
	{
	}

	public void close()
	{
		// With a count of 0, every later move fails.
		sampleCount = 0;
		sample = -1;
	}
}
