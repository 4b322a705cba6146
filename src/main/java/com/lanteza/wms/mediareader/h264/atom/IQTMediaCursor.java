package com.lanteza.wms.mediareader.h264.atom;

/**
 * A cursor over the samples of one track: the current sample's number, time (in the track's timescale),
 * file location, size, sample description (0 based) and whether it is a key frame, and the conversions
 * between sample numbers, track time and milliseconds.
 */
public interface IQTMediaCursor
{
	public long getSampleCount();

	public long getSample();

	public long getTimescale();

	public long getTimeMillis();

	public long getFileLoc();

	public long getSize();

	public long getSampleDesc();

	public boolean isKeyFrame();

	public int getCTTS();

	public int getCTTSMillis();

	public boolean isSampleValid(long sample);

	public boolean moveToSample(long sample);

	public boolean moveNextSample();

	public boolean movePrevSample();

	public long sampleToTimecode(long sample);

	public long timecodeToSample(long timecode);

	public long timeMillisToTimecode(long timeMillis);

	public long timecodeToTimeMillis(long timecode);

	public long timecodeToTimeSL(long timecode);

	/**
	 * The key frame at or before sample (direction 1), at or after it (2) or nearest to it (3).
	 */
	public long findKeySample(long sample, int direction);

	public int getKeyFrameCount();

	public long getKeyFrameSample(int keySampleNumber);

	public long getTotalTrackSize();

	public void setCursorType(int cursorType);

	public void close();
}
