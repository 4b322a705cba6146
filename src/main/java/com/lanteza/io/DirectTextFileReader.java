/*
 * Reads characters from a text file named by a base directory and a media name, through a
 * FileReader created on demand. init builds the File and its absolute path, open creates the
 * reader, and read and ready then delegate to it. Each of these calls holds fileLock, so opening,
 * closing and reading never interleave. Calls made while closed return 0 or false instead of
 * failing.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
	protected IApplicationInstance appInstance= null;
	protected IMediaStream stream= null;
	protected String basePath= null;
	protected String mediaName= null;

	protected File file= null;
	protected String fullPath= null;
	protected Object fileLock= new Object();
	protected FileReader fileReader= null;

	public DirectTextFileReader()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance= appInstance;
		this.stream= stream;
		this.basePath= basePath;
		this.mediaName= mediaName;

		// The path is joined directly from basePath and mediaName; the stream is kept but plays no
		// part in locating the file.
		file= new File(basePath, mediaName);
		fullPath= file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			// Reopening closes the current reader first, so at most one FileReader is held.
			if (fileReader != null) close();
			fileReader= new FileReader(file);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// A closed reader yields 0, while end of file on an open reader yields FileReader's
			// -1, so callers must handle the two results separately.
			if (fileReader == null) return 0;
			return fileReader.read(cbuf, off, len);
		}
	}

	@Override
	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null) return false;
			return fileReader.ready();
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null) fileReader.close();
			// If fileReader.close throws, this line is skipped and isOpen still reports true.
			fileReader= null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileReader != null ? true : false;
		}
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(691 / 169, ""),e);
		}
		// 0 on failure, the same value File.lastModified gives for a missing file.
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(56 - -22, ""),e);
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

}
