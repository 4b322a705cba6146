/*
 * Reads a text artifact from a local file resolved from the media name at init, decoding UTF-8;
 * exists and length look at the file without opening it.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a UTF-8 text file of the store's file system, such as a manifest.
 */
public class DvrTextFileReader implements IDvrTextReader
{
	protected File file = null;
	protected Reader in = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.file = new File(fileSystem.getAbsolutePath(mediaName));
	}

	public boolean exists()
	{
		return this.file.exists();
	}

	public long length()
	{
		// Bytes, not characters: multi-byte UTF-8 text decodes to fewer chars than this.
		return this.file.length();
	}

	public void open() throws IOException
	{
		this.in = new InputStreamReader(new FileInputStream(this.file), StandardCharsets.UTF_8);
	}

	/**
	 * One Reader.read: it may return fewer chars than len and -1 at end of file, so callers must
	 * loop.
	 */
	public int read(char[] buf, int off, int len) throws IOException
	{
		return this.in.read(buf, off, len);
	}

	public void close() throws IOException
	{
		if (this.in != null)
			this.in.close();
		this.in = null;
	}
}
