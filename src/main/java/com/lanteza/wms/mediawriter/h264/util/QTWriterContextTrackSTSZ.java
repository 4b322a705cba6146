/*
 * Buffers per-sample sizes for a track as 4-byte rows, while tracking whether every size seen so
 * far is equal. The first size becomes fixedSize, and any later mismatch clears allSameSize. The
 * append fields are plain state exposed through accessors.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR  = "stsz";
	
	private boolean allSameSize = true;
	private long fixedSize = -1;
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack ctx)
	{
		super(ctx,ROWSPERBLOCK,BYTESPERROW);
	}

    public boolean isAllSameSize()
    {
    	// A fixedSize of -1 means no size has been added yet, so an empty table reports false even
    	// though allSameSize starts true.
    	return allSameSize && fixedSize != -1;
    }
    
    public long getFixedSize()
    {
    	return fixedSize;
    }
    
    public void addSize(long size)
    {
    	// For sizes 100, 100, 120, fixedSize stays 100 and allSameSize turns false on the third
    	// call. The row is written in every case.
    	if(fixedSize == -1)
    		fixedSize = size;
    	else if(fixedSize != size)
    		allSameSize = false;
    	
    	BufferUtils.longToByteArray(size, block,currRow*bytesPerRow,bytesPerRow);
    	nextRow(JSON.indexOf("eckc",109+41));
    }

	/**
	 * This sets the flag directly and leaves fixedSize untouched.
	 */
	public void setIsAllSameSize(boolean allSameSize) 
    {
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize() 
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize) 
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand() 
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand) 
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
