/*
 * Reads a stored chunk from a local file whose absolute path the file system derives from the
 * media name at init; open must precede read, as read uses the stream that open creates.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a DVR chunk from a file of the store's file system.
 */
public class DvrChunkFileReader implements IDvrChunkReader
{
	protected String mediaName = null;
	protected File file = null;
	protected RandomAccessFile in = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.mediaName = mediaName;
		this.file = new File(fileSystem.getAbsolutePath(mediaName));
	}

	public String getMediaName()
	{
		return this.mediaName;
	}

	public void open() throws IOException
	{
		this.in = new RandomAccessFile(this.file, "r");
	}

	/**
	 * Works without open; a missing file reports 0.
	 */
	public long length()
	{
		return this.file.length();
	}

	/**
	 * Loops because one RandomAccessFile.read may return fewer bytes than asked; returns less than
	 * len only at end of file, and 0 rather than -1 there.
	 */
	public int read(byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int n = this.in.read(buf, off + total, len - total);
			if (n < 0)
				break;
			total += n;
		}
		return total;
	}

	public void close() throws IOException
	{
		if (this.in != null)
			this.in.close();
		this.in = null;
	}
}
