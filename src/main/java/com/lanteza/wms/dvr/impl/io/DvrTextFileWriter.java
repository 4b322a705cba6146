/*
 * Writes text to a local file resolved from the media name at init, encoding UTF-8 as
 * DvrTextFileReader decodes it.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes (or appends to) a text file of the store's file system, such as a manifest, in UTF-8.
 */
public class DvrTextFileWriter implements IDvrTextWriter
{
	protected File file = null;
	/**
	 * Read only by open, so it must be set before open; false truncates an existing file.
	 */
	protected boolean append = false;
	protected Writer out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.file = new File(fileSystem.getAbsolutePath(mediaName));
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		// FileOutputStream creates a missing file but not missing parent folders.
		this.out = new OutputStreamWriter(new FileOutputStream(this.file, this.append), StandardCharsets.UTF_8);
	}

	public void write(String text) throws IOException
	{
		// The writer buffers its encoded output, so text may reach the file only at close.
		this.out.write(text);
	}

	public void close() throws IOException
	{
		if (this.out != null)
			this.out.close();
		this.out = null;
	}
}
