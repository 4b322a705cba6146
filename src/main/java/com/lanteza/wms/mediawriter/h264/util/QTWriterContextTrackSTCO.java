/*
 * Each addChunkOffset puts one offset into the next 4-byte row of the base class's block, so 4096
 * offsets fill a block that then goes to the work file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

/**
 * Holds stco rows, each the 4-byte file offset of a chunk.
 */
public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR  = "stco";

	private boolean append64Bit = false;

	public QTWriterContextTrackSTCO(QTWriterContextTrack ctx)
	{
		super(ctx,ROWSPERBLOCK,BYTESPERROW);
	}

	public void addChunkOffset(long offset)
	{
		// The row starts currRow*4 bytes into the block, and nextRow then moves currRow on.
		BufferUtils.longToByteArray(offset, block, currRow*bytesPerRow, bytesPerRow);
		nextRow(TYPESTR);
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
}
