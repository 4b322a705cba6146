/*
 * Buffers sample-to-chunk table rows for a track. Each addChunk call packs three 4-byte values
 * into the inherited block at the current row, then hands off to the base class's nextRow. The
 * three append fields are plain state kept alongside the table and are read and written only
 * through their accessors.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR  = "stsc";

	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack ctx)
	{
		super(ctx,ROWSPERBLOCK,BYTESPERROW);
	}
	
	public void addChunk(long firstChunk,long samplesPerChunk,long sampleDescriptionIndex)
	{

        // Each 12-byte row holds firstChunk at offset 0, samplesPerChunk at offset 4 and
        // sampleDescriptionIndex at offset 8. For example, row 3 starts at byte 36, so its index
        // field is written at byte 44.
        BufferUtils.longToByteArray(firstChunk, block,currRow*bytesPerRow+0,4);
        BufferUtils.longToByteArray(samplesPerChunk, block,currRow*bytesPerRow+4,4);
        BufferUtils.longToByteArray(sampleDescriptionIndex, block,currRow*bytesPerRow+8,4);

        nextRow(Base64.lastIndexOf(59*55,"~z|s"));
	}

    public long getAppendSamplesAccountedFor() 
    {
    	return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor) 
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk() 
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk) 
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk() 
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk) 
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
