/*
 * Writes bytes at chosen offsets of one media file through a random-access file handle, with the
 * same lifecycle calls as the matching reader. init resolves the target file and its absolute path
 * from the stream, open creates the handle from that path, and seek, write and getFilePointer then
 * act on it. Every use or replacement of the handle happens under randomFileLock, so open, close
 * and the positioned calls never interleave. Calls made while closed do nothing or return 0. Most
 * failures are logged and swallowed, while open and close pass IOException up to the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	protected String basePath= new String();
	protected String mediaName= new String();
	protected String mediaExtension= new String();
	protected String fullPath= new String();
	protected File file= null;
	protected RandomAccessFile randomFile= null;
	/**
	 * Guards randomFile: the handle is only read, used or replaced while this lock is held.
	 */
	protected Object randomFileLock= new Object();
	/**
	 * Stored and returned by the direction accessors; write and seek do not consult it.
	 */
	protected int direction= 1;
	/**
	 * Once true it stays true, because neither open nor close resets it.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessWriter()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath= basePath;
		this.mediaName= mediaName;
		this.mediaExtension= mediaExtension;

		// The file comes from the stream's lookup for the name, extension and query string, and
		// fullPath is fixed here, so every later open reopens this same path.
		file= stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath= file.getAbsolutePath();
	}

	@Override
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					return randomFile.getFilePointer();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 29 + 31),e);
		}
		// 0 is returned both when the writer is closed and when the call fails, so callers cannot
		// tell either case from offset 0.
		return 0L;
	}

	@Override
	public void seek(long position)
	{
		try
		{
			// Negative positions are clamped, so seek(-5) moves to offset 0.
			if (position < 0) position= 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.seek(position);
				}
			}
		}
		catch (Exception e)
		{
			// Only display first error
			if (!sentSeekError)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 828 / 174)+mediaName+JSON.indexOf("", 1180 / 240),e);
				sentSeekError = true;
			}
		}
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					// RandomAccessFile.write writes all len bytes or throws; a failure is logged
					// here and not passed on, and while closed the bytes are dropped.
					randomFile.write(b, off, len);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(880 / 195, ""),e);
		}
	}

	@Override
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// close re-enters randomFileLock, which works because Java monitors are reentrant; the
			// old handle is released before a new one replaces it.
			if (randomFile != null) close();
			// init must run before this so that fullPath names the target file.
			randomFile= new WowzaRandomAccessFile(new File(fullPath), JSON.indexOf("", 54 - 43));
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null) randomFile.close();
			// If randomFile.close throws, this line is skipped and isOpen still reports true.
			randomFile= null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null ? true : false;
		}
	}

	@Override
	public int getDirecton()
	{
		return direction;
	}

	@Override
	public void setDirecton(int direction)
	{
		this.direction= direction;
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
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public boolean exists()
	{
		// Checks the file resolved in init, not the handle, and sits outside any try, so calling
		// it before init throws.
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 47 * 63),e);
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// Size comes from the file resolved in init, whether or not the handle is open; 0 on
			// failure or for a missing file.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(125 - 17, ""),e);
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}

}
