/*
 * Each run becomes an 8-byte row, a 4-byte sample count then a 4-byte offset, written into the
 * base class's current block; nextRow then moves to the next row and sends full 4096-row blocks to
 * the work file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

/**
 * Holds ctts rows (sample count, composition offset), run-length coded like stts: a row is written
 * when the offset changes or on flush.
 */
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR  = "ctts";

	/**
	 * This stays true until a nonzero offset arrives, and flush never resets it.
	 */
	private boolean allZero = true;
	private boolean first = true;
	private long sampleOffset = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack ctx)
	{
		super(ctx,ROWSPERBLOCK,BYTESPERROW);
	}

	public void addOffset(long offset)
	{
		if (offset != 0)
			allZero = false;

		// With offsets 0, 0, 2, the second 0 raises the count to 2, and the 2 writes row (2, 0)
		// and opens run (1, 2) for flush to write.
		if (!first && offset == sampleOffset)
		{
			sampleCount++;
			return;
		}

		if (!first)
			writeRow();
		sampleOffset = offset;
		sampleCount = 1;
		first = false;
	}

	@Override
	public void flush()
	{
		if (first)
			return;
		writeRow();
		// This stops a second flush from writing the same row again.
		first = true;
	}

	private void writeRow()
	{
		BufferUtils.longToByteArray(sampleCount, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(sampleOffset, block, currRow*bytesPerRow+4, 4);
		nextRow(TYPESTR);
	}

	public boolean isAllZero()
	{
		return allZero;
	}
}
