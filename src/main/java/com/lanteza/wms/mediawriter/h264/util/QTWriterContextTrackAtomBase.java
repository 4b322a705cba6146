package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sample table of a track, kept as fixed-size rows. Full blocks of rows go to the end of the
 * work (temp) file; the rows of the block being filled stay in memory. Blocks of a file being
 * appended to are taken in place (insertBlock) from the copy of its moov atom in the work file.
 */
public class QTWriterContextTrackAtomBase
{
	protected QTWriterContextTrack ctx = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;

	private int appendCount = 0;
	private int appendBlockCount = 0;
	private List<QTWriterTmpItem> blocks = new ArrayList<QTWriterTmpItem>();

	public QTWriterContextTrackAtomBase(QTWriterContextTrack ctx, int rowsPerBlock, int bytesPerRow)
	{
		this.ctx = ctx;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock*bytesPerRow];
	}

	/** Writes what is still pending as rows (tables that gather runs override it). */
	public void flush()
	{
	}

	protected void nextRow(String typeStr)
	{
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			int blockCount = blocks.size();
			flushBlock(block, typeStr, currRow*bytesPerRow);
			if (blocks.size() > blockCount)
				currRow = 0;
			else if ((currRow+1)*bytesPerRow > block.length)
				block = Arrays.copyOf(block, block.length+rowsPerBlock*bytesPerRow);
		}
	}

	public void flushBlock(byte[] buffer, String typeStr, int size)
	{
		try
		{
			RandomAccessFile tmp = ctx.getContext().getTmpOut();
			long pos = tmp.getFilePointer();
			long offset = tmp.length();
			tmp.seek(offset);
			tmp.write(buffer, 0, size);
			tmp.seek(pos);
			blocks.add(new QTWriterTmpItem(typeStr, offset, size));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.flushBlock["+ctx.getContext().getOutPath()+"]: "+typeStr, e);
		}
	}

	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		blocks.add(index, new QTWriterTmpItem(typeStr, offset, size));
	}

	/** The blocks in the work file, then the rows still in memory as the last block. */
	public int getBlockCount()
	{
		return blocks.size() + (currRow > 0 ? 1 : 0);
	}

	public byte[] getBlock(int index)
	{
		if (index == blocks.size() && currRow > 0)
			return Arrays.copyOf(block, currRow*bytesPerRow);
		if (index < 0 || index >= blocks.size())
			return null;

		QTWriterTmpItem item = blocks.get(index);
		byte[] ret = new byte[item.getSize()];
		try
		{
			RandomAccessFile tmp = ctx.getContext().getTmpOut();
			long pos = tmp.getFilePointer();
			tmp.seek(item.getOffset());
			tmp.readFully(ret);
			tmp.seek(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.getBlock["+ctx.getContext().getOutPath()+"]: "+item, e);
			ret = null;
		}
		return ret;
	}

	public int getItemCount()
	{
		return count;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
