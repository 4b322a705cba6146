/*
 * Holds what is shared while one MP4 file is written. Tracks are looked up or created by type, and
 * the start offsets of open atoms are kept as a stack so that nested atoms close in reverse order.
 * The movie duration is computed from the tracks' durations and what was read of a file being
 * appended to. Also kept here are the output path, the work file, a scratch buffer and the file
 * brands.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The state of one MP4 file being written: its tracks, the movie timescale, the start offsets of
 * the atoms still open, the work (temp) file that holds the full blocks of the sample tables, and
 * what was read of a file being appended to.
 */
public class QTWriterContext
{
	// seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01
	private static final long EPOCH1904OFFSET = 2082844800L;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	/**
	 * A small scratch buffer shared by whoever holds this context.
	 */
	private byte[] workBuffer = new byte[16];
	private long createTimeMillis = System.currentTimeMillis();
	private long timescale = 1000;
	/**
	 * This is the highest atom version written so far. updateHighestAtomVersion only ever raises
	 * it.
	 */
	private int highestAtomVersion = 0;
	private Deque<Long> startLocs = new ArrayDeque<Long>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();

	private String majorBrand = "isom";
	private int majorBrandVersion = 512;
	private String[] compatibleBrands = {"isom", "iso2", "avc1", "mp41"};

	private long mdatLocation = 0;
	private boolean isAppend = false;
	private long appendDuration = 0;
	/**
	 * A value of -1 means not set. isMoovAboveMDat needs both offsets to be set.
	 */
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private QTWriterTmpItem moovAtomTmpItem = null;

	/** The track of the type (0 video, 1 audio, 2 data), added when there is none yet. */
	private QTWriterContextTrack getTrack(int trackType, long defaultTimescale)
	{
		// Only one track of a type is kept, and the first match is returned. A new video track
		// starts at timescale 90000; a new audio or data track starts at 1000.
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		track.setTimescale(defaultTimescale);
		addTrack(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0, 90000);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1, 1000);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(2, 1000);
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void flush(RandomAccessFile fd)
	{
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}

	/** Movie duration in the movie timescale: the longest track. */
	public long getDuration()
	{
		long duration = appendDuration;
		// Each track's duration is requested in the movie timescale. The appended duration is a
		// floor, so appending never shortens the movie.
		for (QTWriterContextTrack track : tracks)
			duration = Math.max(duration, track.getDuration(timescale));
		return duration;
	}

	public int getNextTrackId()
	{
		// Only tracks that have samples are counted. Example: video with samples and an empty
		// audio track give 2.
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count+1;
	}

	/** Creation time in seconds since 1904-01-01. */
	public long getTime()
	{
		// Example: a creation time of 0 ms gives 2082844800.
		return createTimeMillis/1000+EPOCH1904OFFSET;
	}

	public long getCreateTimeMillis()
	{
		return createTimeMillis;
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}

	public long popStartLoc()
	{
		// ArrayDeque.pop throws NoSuchElementException when no start is pushed, so each pop needs
		// an earlier push.
		return startLocs.pop();
	}

	public void updateHighestAtomVersion(int atomVersion)
	{
		highestAtomVersion = Math.max(highestAtomVersion, atomVersion);
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public boolean isMoovAboveMDat()
	{
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public long getAppendDurationMillis()
	{
		// Integer division truncates. For example, 1500 units at timescale 90000 gives 16 ms.
		return appendDuration*1000/timescale;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
