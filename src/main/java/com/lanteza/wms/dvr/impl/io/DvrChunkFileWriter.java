package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a DVR chunk to a file of the store's file system (the media name is its path within the stream's folder).
 */
public class DvrChunkFileWriter implements IDvrChunkWriter
{
	protected File file = null;
	protected OutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.file = new File(fileSystem.getAbsolutePath(mediaName));
	}

	public void open() throws IOException
	{
		this.out = new BufferedOutputStream(new FileOutputStream(this.file));
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		this.out.write(buf, off, len);
	}

	public void close() throws IOException
	{
		if (this.out != null)
			this.out.close();
		this.out = null;
	}
}
