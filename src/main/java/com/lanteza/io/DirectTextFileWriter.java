/*
 * Writes characters to a text file named by a base directory and a media name through a
 * FileWriter, either truncating the file or appending to it. init builds the File and its path.
 * setAppend must be called before open, because the flag is read only when the FileWriter is
 * created. All text writes are routed through the two offset overloads, which hold fileLock and
 * log failures instead of throwing them, while open and close pass IOException up. Writes made
 * while closed are dropped.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance= null;
	protected IMediaStream stream= null;
	protected String basePath= null;
	protected String mediaName= null;
	protected File file= null;
	protected String fullPath= null;
	protected Object fileLock= new Object();
	protected FileWriter fileWriter= null;
	/**
	 * false makes open truncate the file; true keeps existing content and writes after it.
	 */
	protected boolean append = false;
	
	public DirectTextFileWriter()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance= appInstance;
		this.stream= stream;
		this.basePath= basePath;
		this.mediaName= mediaName;

		file= new File(basePath, mediaName);
		fullPath= file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null) close();
			// append is read only here, so changing it while open has no effect until the next
			// open.
			fileWriter= new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void write(byte[] b, int off, int len)
	{
	}

	@Override
	public void write(char cbuf[]) throws IOException
	{
		// A null array throws NullPointerException here, outside the try that logs other failures.
		write(cbuf, 0, cbuf.length);
	}

	@Override
	public void write(char cbuf[], int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				// Nothing here flushes, so written text may stay in the FileWriter's buffer until
				// close.
				if (fileWriter != null) fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 441 / 118),e);
		}
	}

	@Override
	public void write(String str) throws IOException
	{
		// Writes the whole string; for example "abc" becomes write("abc", 0, 3).
		write(str, 0, str.length());
	}

	@Override
	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null) fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 218 / 50),e);
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null) fileWriter.close();
			// If fileWriter.close throws, this line is skipped and isOpen still reports true.
			fileWriter= null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileWriter != null ? true : false;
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 46 + 105),e);
		}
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 65 + 73),e);
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	@Override
	public boolean isAppend()
	{
		return append;
	}

	@Override
	public void setAppend(boolean append)
	{
		this.append = append;
	}

}
