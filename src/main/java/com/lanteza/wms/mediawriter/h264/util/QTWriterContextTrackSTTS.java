/*
 * Builds a run-length time-to-sample table for a track. addDuration counts consecutive samples
 * that share a duration and writes an 8-byte row (count, then duration) only when the duration
 * changes. flush writes the run that is still open, so it must follow the last addDuration or the
 * final run is lost.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR  = "stts";
	
	/**
	 * This is true when no run is open, both before the first sample and again after flush.
	 */
	private boolean first = true;
	private long sampleDuration = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackSTTS(QTWriterContextTrack ctx)
	{
		super(ctx,ROWSPERBLOCK,BYTESPERROW);
	}

	@Override
	public void flush()
	{
		// With no open run there is nothing to write, so a second flush adds no empty row.
		if (first)
			return;
        BufferUtils.longToByteArray(sampleCount,    block,currRow*bytesPerRow+0,4);
        BufferUtils.longToByteArray(sampleDuration, block,currRow*bytesPerRow+4,4);
    	
        nextRow(Base64.lastIndexOf(55*55,"\"&\'\'"));
    	
    	first = true;
	}
    
    // Run-length encodes durations: a row is written only when the duration changes
    public void addDuration(long duration)
    {
    	if(first)
    	{
    		sampleDuration = duration;
    		sampleCount = 1;
    		first = false;
    	}
    	else
    	{
    		// For durations 10, 10, 20, the third call writes row (2, 10) and opens a new run of
    		// count 1 with duration 20.
    		if(duration != sampleDuration)
    		{
    	        BufferUtils.longToByteArray(sampleCount,    block,currRow*bytesPerRow+0,4);
    	        BufferUtils.longToByteArray(sampleDuration, block,currRow*bytesPerRow+4,4);
    	    	
    	        nextRow(Base64.lastIndexOf(40+80,"+-.("));
    	
    	        sampleDuration = duration;
        		sampleCount = 1;
    		}
    		else
    			sampleCount++;
    	}
    }

   	
}
