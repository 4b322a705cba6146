/*
 * Drives one IQTMediaCursor per track and interleaves them by asking getCurrentType, on every
 * call, which live track holds the next packet; no current track is stored. The per-track at-end
 * flags and the direction field are the shared state: moveNextSample and movePrevSample set
 * direction, step only the chosen cursor and flag it when it cannot move. Per-track getters,
 * setters and timecode conversions forward to the matching cursor, with fixed defaults when a
 * track is absent. getCurrentPosition and setCurrentPosition save and restore the whole state.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of an MP4 file's video, audio and data tracks as one sequence of packets: the current
 * packet is the earliest sample of the tracks that have not run past their end (data before video before
 * audio at the same time), or, for cursor type 1, the one that lies first in the file. The current type
 * is 8 (audio), 9 (video) or 18 (data).
 */
public class H264Cursor
{
	/**
	 * When cursorType equals this, packets are ordered by file location instead of by time.
	 */
	public static final int CURSORTYPE_FILEORDER = 1;

	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;
	protected IQTMediaCursor vCursor = null;
	protected IQTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;
	/**
	 * Set when a track's cursor could not move; a flagged track is left out of selection until it
	 * is reset, a setXSample call succeeds or a saved position clears it.
	 */
	protected boolean vAtEnd = false;
	protected boolean aAtEnd = false;
	protected boolean dAtEnd = false;
	/**
	 * Handed to every track cursor; 2 is the value the three-argument constructor passes.
	 */
	protected int cursorType = 2;
	/**
	 * 1 after moveNextSample and -1 after movePrevSample; decides whether selection takes the
	 * smallest or the largest key.
	 */
	protected int direction = 1;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 2);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.videoTrackAtom = videoTrak;
		this.audioTrackAtom = audioTrak;
		this.dataTrackAtom = dataTrak;
		this.cursorType = cursorType;
		initVideoCursor();
		initAudioCursor();
		initDataCursor();
	}

	/**
	 * Returns null for a missing trak; the accessors below then answer with fixed defaults: -1 for
	 * sample numbers and file locations, otherwise 0 or false.
	 */
	protected IQTMediaCursor createCursor(QTAtomtrak trak)
	{
		if (trak == null)
			return null;
		IQTMediaCursor cursor = new QTMediaCursor(trak);
		cursor.setCursorType(cursorType);
		return cursor;
	}

	protected void initVideoCursor()
	{
		vCursor = createCursor(videoTrackAtom);
		vAtEnd = false;
	}

	protected void initAudioCursor()
	{
		aCursor = createCursor(audioTrackAtom);
		aAtEnd = false;
	}

	protected void initDataCursor()
	{
		dCursor = createCursor(dataTrackAtom);
		dAtEnd = false;
	}

	/**
	 * A cursor with no samples counts as absent, so an empty track is never selected and containsX
	 * reports false for it.
	 */
	private static boolean contains(IQTMediaCursor cursor)
	{
		return cursor != null && cursor.getSampleCount() > 0;
	}

	public boolean containsVideo()
	{
		return contains(vCursor);
	}

	public boolean containsAudio()
	{
		return contains(aCursor);
	}

	public boolean containsData()
	{
		return contains(dCursor);
	}

	private boolean isLive(IQTMediaCursor cursor, boolean atEnd)
	{
		return contains(cursor) && !atEnd;
	}

	/**
	 * 9, 8 or 18 for the track of the current packet, -1 at the end.
	 */
	public int getCurrentType()
	{
		int type = -1;
		long best = 0;
		// Order matters on ties: a later type replaces the choice only with a strictly better key,
		// so equal keys keep data over video over audio in either direction.
		int[] types = {18, 9, 8};
		for (int t : types)
		{
			IQTMediaCursor cursor = cursorOf(t);
			if (!isLive(cursor, atEndOf(t)))
				continue;
			// Example going forward: with video at 1000 ms, audio at 980 and data flagged at end,
			// audio is picked; with the same positions and direction -1, video is picked.
			long key = cursorType == CURSORTYPE_FILEORDER ? cursor.getFileLoc() : cursor.getTimeMillis();
			// best is only read once a type has been chosen, so its starting 0 never wins a
			// comparison.
			if (type < 0 || (direction >= 0 ? key < best : key > best))
			{
				type = t;
				best = key;
			}
		}
		return type;
	}

	private IQTMediaCursor cursorOf(int type)
	{
		return type == 9 ? vCursor : (type == 8 ? aCursor : (type == 18 ? dCursor : null));
	}

	private boolean atEndOf(int type)
	{
		return type == 9 ? vAtEnd : (type == 8 ? aAtEnd : dAtEnd);
	}

	private void setAtEnd(int type, boolean atEnd)
	{
		if (type == 9)
			vAtEnd = atEnd;
		else if (type == 8)
			aAtEnd = atEnd;
		else if (type == 18)
			dAtEnd = atEnd;
	}

	protected IQTMediaCursor getCurrentCursor()
	{
		return cursorOf(getCurrentType());
	}

	public boolean isAtEnd()
	{
		return getCurrentType() < 0;
	}

	public boolean moveNextSample()
	{
		direction = 1;
		int type = getCurrentType();
		if (type < 0)
			return false;
		// Only the chosen track's cursor steps; if it cannot, that track alone is flagged and the
		// others still compete.
		if (!cursorOf(type).moveNextSample())
			setAtEnd(type, true);
		// True while some track is still live, so false means every track is empty or flagged.
		return !isAtEnd();
	}

	public boolean movePrevSample()
	{
		// Setting direction first makes selection pick the latest packet; flags set while moving
		// forward are not cleared here, so a track that ran out stays excluded.
		direction = -1;
		int type = getCurrentType();
		if (type < 0)
			return false;
		if (!cursorOf(type).movePrevSample())
			setAtEnd(type, true);
		return !isAtEnd();
	}

	/**
	 * Reads whichever track is current at the time of the call; at the end this returns 0, and
	 * getSample and getFileLoc return -1.
	 */
	public long getTimeMillis()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? 0 : cursor.getTimeMillis();
	}

	public long getSample()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? -1 : cursor.getSample();
	}

	public long getSize()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? 0 : cursor.getSize();
	}

	public long getFileLoc()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? -1 : cursor.getFileLoc();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? 0 : cursor.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor != null && cursor.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? 0 : cursor.getCTTSMillis();
	}

	/**
	 * Snapshots each cursor's sample number (-1 for an absent track), the flags and direction; the
	 * current track is not stored because it follows from these.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition pos = new H264CursorPosition();
		pos.videoSample = vCursor == null ? -1 : vCursor.getSample();
		pos.audioSample = aCursor == null ? -1 : aCursor.getSample();
		pos.dataSample = dCursor == null ? -1 : dCursor.getSample();
		pos.videoAtEnd = vAtEnd;
		pos.audioAtEnd = aAtEnd;
		pos.dataAtEnd = dAtEnd;
		pos.direction = direction;
		return pos;
	}

	public void setCurrentPosition(H264CursorPosition pos)
	{
		if (pos == null)
			return;
		// Negative sample numbers, as saved for absent tracks, leave that cursor where it is; the
		// flags and direction below are restored in every case.
		if (vCursor != null && pos.videoSample >= 0)
			vCursor.moveToSample(pos.videoSample);
		if (aCursor != null && pos.audioSample >= 0)
			aCursor.moveToSample(pos.audioSample);
		if (dCursor != null && pos.dataSample >= 0)
			dCursor.moveToSample(pos.dataSample);
		vAtEnd = pos.videoAtEnd;
		aAtEnd = pos.audioAtEnd;
		dAtEnd = pos.dataAtEnd;
		direction = pos.direction;
	}

	// video

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	/**
	 * The flag follows moveToSample: set when it fails and cleared when it succeeds, so a
	 * successful seek brings video back into selection.
	 */
	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vAtEnd = !vCursor.moveToSample(sample);
	}

	public void resetVideoAtEnd()
	{
		vAtEnd = false;
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timecode);
	}

	/**
	 * direction here is the key search mode of findKeySample (1 back, 2 forward, 3 nearest), not
	 * the stepping direction field.
	 */
	public long videoFindKeySample(long sample, int direction)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, direction);
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int keySampleNumber)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(keySampleNumber);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	// audio

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aAtEnd = !aCursor.moveToSample(sample);
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = false;
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timecode);
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	// data

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dAtEnd = !dCursor.moveToSample(sample);
	}

	/**
	 * Takes the data track out of selection without moving its cursor.
	 */
	public void setDataAtEnd()
	{
		dAtEnd = true;
	}

	public void resetDataAtEnd()
	{
		dAtEnd = false;
	}

	/**
	 * Also true when there is no data track or it has no samples.
	 */
	public boolean isAtDataEnd()
	{
		return dAtEnd || !containsData();
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}

	/**
	 * Closes each cursor that exists and skips absent tracks.
	 */
	public void close()
	{
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
	}
}
