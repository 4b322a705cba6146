/*
 * Presents one language rendition of captions as a media cursor, where sample i is caption i.
 * Timecodes and sizes come from the rendition, and the timescale is fixed at 1000 units per
 * second, so timecodes are milliseconds. Moving the cursor through moveToSample, moveNextSample or
 * movePrevSample refreshes its timecode and size through updateCursor. Every caption reports as a
 * non-key frame with no composition offset or file location. The rendition and sample count are
 * loaded once in the constructor.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	/**
	 * Mutable position state read by the getters; only sample, timecode and sampleSize vary
	 * between captions.
	 */
	class Cursor
	{
		@Override
		public String toString()
		{
			String rc = "";
			rc +=  JSON.indexOf("", 11 - 9)+this.sample;
			rc +=  Base64.lastIndexOf(1152 / 232, "")+this.timecode;
			rc +=  JSON.indexOf("", 56 - 2)+this.fileLoc;
			rc +=  Base64.lastIndexOf(561 / 90, "")+this.isKeyFrame;
			return rc;
		}
		
		
		public long sample = 0l;
		public long timecode = 0l;
		public long fileLoc = 0l;
		public long sampleSize;
		public boolean isKeyFrame = false;
		public int ctts;
		public long sampleDesc = 0;
	}
	
	private ITimedTextProviderAMF provider;
	private String language = "";
	private TimedTextLanguageRenditionAMF rendition = null;
	private long timescale = 1000l;
	/**
	 * Number of captions in the rendition; zero when the provider or rendition is missing, which
	 * makes every move fail.
	 */
	private long sampleCount = 0l;
	
	Cursor cursor = new Cursor();
	public QTDataCursorCaptionProvider(String language, ITimedTextProviderAMF provider)
	{
		this.provider = provider;
		this.language = language;
		loadRendition();
		// The rendition must load first because moveToSample rejects every sample while
		// sampleCount is 0; with no captions the cursor stays at its defaults.
		moveToSample(0l);
	}
	
	private final void loadRendition()
	{
		if (this.provider != null)
		{
			rendition = this.provider.getLanguageRenditionAMF(language);
			if (rendition != null)
				sampleCount = rendition.getNumberCaptions();
		}
	}
	
	
	/**
	 * Sums the rendition's size for every caption, giving 0 without a rendition.
	 */
	public long getTotalTrackSize()
	{
		long totalSize = 0;
		if(this.rendition != null)
		{
			int sampleCount = this.rendition.getNumberCaptions();
			for (int i = 0; i < sampleCount; i++)
			{
				long chunkSize = this.rendition.sampleToSize(i);
				totalSize += chunkSize;
			}
		}
		return totalSize;
	}
	
	public int getCTTS()
	{
		return this.cursor.ctts;
	}

	
	public int getCTTSMillis()
	{
		
		// ctts is always set to 0 by updateCursor, so start and end round to the same value and
		// the result is 0.
		long startms = Math.round((cursor.timecode * 1000.0) / this.timescale);
		long endms = Math.round(((cursor.timecode + cursor.ctts) * 1000.0) / this.timescale);
		
		int rc = (int)(endms-startms);
		return rc;
	}

	public long getTimeMillis()
	{
		return Math.round((cursor.timecode * 1000.0) / this.timescale);
	}

	/**
	 * Converts to 100-nanosecond units, e.g. timecode 2500 gives 2500 * 10000000 / 1000 =
	 * 25,000,000.
	 */
	public long getTimeSL()
	{
		return (cursor.timecode * 10000000l) / this.timescale;
	}
	
	public long getTimeScaled(int timeBase)
	{
		return Math.round((double)(cursor.timecode * timeBase) / this.timescale);
	}
	
	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round((timeMillis * (double)this.timescale) / 1000.0f);
	}
	
	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((timecode * 1000.0) / this.timescale);
	}
	
	public long timecodeToTimeSL(long timecode)
	{
		return (timecode * 10000000l) / this.timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000); 
	}

	public int getKeyFrameCount()
	{
		return 0;
	}

	
	public long getKeyFrameSample(int keySampleNumber)
	{
		return -1l;
	}
	
	
	public long findKeySample(long sample, int direction)
	{
		return sample;
	}
	
	
	public int sampleToCTTS(long sample)
	{
		return 0;
	}

	
	public long sampleToTimecode(long sample)
	{
		long rc = 0l;
		if (sample >= 0 && rendition != null)
			rc = rendition.sampleToTimecode(sample);
		return rc;
	}

	
	public long sampleToSize(int sampleNumber)
	{
		long rc = 0l;
		if(sampleNumber >= 0 && this.rendition != null)
		{
			rc = this.rendition.sampleToSize(sampleNumber);
		}
		return rc;
	}
	
	public long timecodeToSample(long localTimecode)
	{
		long rc = 0l;
		// Only positive timecodes are looked up; zero or negative maps to sample 0.
		if (localTimecode > 0 && rendition != null)
			rc = rendition.timecodeToSample(localTimecode);
		return rc;
	}
	
	public long getAudioTime()
	{
		// Scales by 32000 per second, e.g. timecode 2500 gives 80,000.
		return (this.cursor.timecode * 8000l * 4l) / this.timescale;
	}

	public long get90HzTime()
	{
		// Converts to a 90 kHz clock, e.g. timecode 2500 gives 225,000.
		return Math.round((cursor.timecode * 90000.0) / this.timescale);
	}

	public double getSeekPoint()
	{
		return (double) cursor.timecode / this.timescale;
	}

	public long getFileLoc()
	{
		return -1l;
	}

	public long getSample()
	{
		return cursor.sample;
	}
	
	public long getSampleDesc()
	{
		// updateCursor stores -1 here, so this returns 0 for every positioned caption.
		if (cursor.sampleDesc >= 1l)
			return cursor.sampleDesc - 1l;
		return 0;
	}

	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	public long getSize()
	{
		return cursor.sampleSize;
	}

	/**
	 * Writes into this.cursor using the sample held by the argument; callers pass this.cursor
	 * itself.
	 */
	private final void updateCursor(Cursor cursor)
	{
		this.cursor.timecode = sampleToTimecode(cursor.sample);
		this.cursor.fileLoc = 0l;
		this.cursor.sampleSize = sampleToSize((int)cursor.sample);
		this.cursor.sampleDesc = -1l;
		this.cursor.isKeyFrame = false;
		this.cursor.ctts = 0;
	}

	
	public void setCursorType(int cursorType)
	{
		
	}

	
	public boolean isSampleValid(long sample)
	{
		boolean rc;
		// Valid samples are 0 to sampleCount - 1; with 3 captions, 3 is rejected.
		rc = !(sample < 0 || sample >= sampleCount);
		return rc;
	}

	
	public boolean moveToSample(long sample)
	{
		boolean rc = false;
		if (sample >= 0 && sample < sampleCount)
		{
			cursor.sample = sample;
			updateCursor(cursor);
			rc = true;
		}
		return rc;
	}

	
	public boolean movePrevSample()
	{
		boolean rc = false;

		// Returns false without moving when already at sample 0.
		if (cursor.sample <= 0)
			rc = true;
		else
		{
			cursor.sample--;
			updateCursor(cursor);
		}
		return !rc;
	}

	
	public boolean moveNextSample()
	{
		boolean rc = false;
		// Returns false at the last caption, e.g. sample 2 of 3; with no captions, sampleCount - 1
		// is -1, so it never moves.
		if (cursor.sample >= sampleCount-1)
			rc = true;
		else
		{
			cursor.sample++;
			updateCursor(cursor);
		}
		return !rc;
	}

	
	public long getSampleCount()
	{
		return sampleCount;
	}

	
	public long[] getKeyFrameTimecodes()
	{
		return null;
	}

	public long[] getKeyFrameTimesMillis()
	{
		return null;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void close()
	{
		// After close, sampleCount is 0 so no move succeeds, and time conversions divide by a zero
		// timescale, so they should not be called afterwards.
		timescale = 0l;
		sampleCount = 0l;
	}

	public int getTrackBiterate(long timecode)
	{
		return 0;
	}
}
