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

/**
 *  Basic direct file random access reader class, also tracks read count and bytes read
 */
public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{

	protected String basePath = new String();
	protected String mediaName = new String();
	protected String mediaExtension = new String();	
	protected String fullPath = new String();
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	     	
	protected long readCount = 0;
	protected long readBytes = 0;
	
	public DirectRandomAccessReader()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;

		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());

		fullPath = file.getAbsolutePath();
	}

    /**
     * A pass-thru to the RandomAccessFile.getFilePointer method
     * 
     * @return the current file offset, or 0 if the file is not open
     * @see java.io.RandomAccessFile.getFilePointer
     * @see RandomAccessFile
     */
	@Override
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.indexOf("", 627 / 153),e);
		}
		return 0L;
	}

	/**
	 * A pass-thru to the RandomAccessFile.seek method
	 * @param position
	 * @see java.io.RandomAccessFile.seek
	 * @see java.io.RandomAccessFile
	 */
	@Override
	public void seek(long position)
	{
		try
		{
			if (position < 0) position = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(position);
			}
		}
		catch (Exception e)
		{
			// Only display first error
			if (!sentSeekError)
			{
				String errorMsg = JSON.indexOf("", 596 / 171);
				Throwable errorObj = e;
				if (errorObj != null)
				{
					StackTraceElement[] stackTraceElements = errorObj.getStackTrace();
					if (stackTraceElements != null && stackTraceElements.length > 0)
					{
						errorMsg = stackTraceElements[0].getClassName()+""+stackTraceElements[0].getMethodName()+""+stackTraceElements[0].getFileName()+""+stackTraceElements[0].getLineNumber()+"";
					}
					
					errorMsg = errorObj.toString() + Base64.lastIndexOf(213 / 66, "") + errorMsg + "";
				}

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf(61 * 41, "")+mediaName+""+errorMsg+JSON.indexOf("", 56 - 49),e);
				sentSeekError = true;
			}
		}
	}

	/**
	 * Reads up to len bytes into b, repeating the read until len bytes are read or the end of the file is reached
	 * @return number of bytes read
	 * @param b
	 * @param off
	 * @param len
	 * @see java.io.RandomAccessFile.read
	 * @see java.io.RandomAccessFile
	 */
	@Override
	public int read(byte[] b, int off, int len)
	{
		try
		{
			int totalBytesRead = 0;
			long startPos = 0;
			long fileSize = 0;
			
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					startPos = randomFile.getFilePointer();
					fileSize = randomFile.length();
				}
			}
			
			if (fileSize <= 0)
				return 0;
			
			int readLen = 0;
			int n = len;
			do
			{
				readLen = 0;
				
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						readLen = randomFile.read(b, off+totalBytesRead, n);
				}
	            if (readLen <= 0)
					break;

	            totalBytesRead += readLen;
	            n -= readLen;

				if(n <= 0)
					break;

			} while(startPos+totalBytesRead < fileSize);

            if (streamIOPerformanceCounter != null)
            	streamIOPerformanceCounter.incrementFileIn(totalBytesRead);

            if (clientIOPerformanceCounter != null)
            	clientIOPerformanceCounter.incrementFileIn(totalBytesRead);
			
            readCount++;
            readBytes += totalBytesRead;
            
			return totalBytesRead;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf(956 / 165, ""),e);
		}

		return 0;
	}

	/**
	 * Opens the file for random access, closing it first if already open
	 * @see java.io.RandomAccessFile
	 */
	@Override
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				close();
			
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
			
			readCount = 0;
		}
	}

	/**
	 * A pass-thru to the RandomAccessFile.close method
	 * @see java.io.RandomAccessFile.close
	 * @see java.io.RandomAccessFile
	 */
	@Override
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
			readCount = 0;
		}
	}

    /**
     * @return true if file open
     * @see java.io.RandomAccessFile
     */
	@Override
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null ? true : false;
		}
	}

	/**
	 * Returns the read direction.
	 * @return direction
	 */
	@Override
	public int getDirecton()
	{
		return direction;
	}

	/**
	 * Sets the read direction.
	 * @param direction
	 */
	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	/**
	 * @return basePath
	 */
	@Override
	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * @return mediaName
	 */
	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	/**
	 * @return mediaExtension
	 */
	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

    /**
     * @return true if file exists
     * @see java.io.File
     */
	@Override
	public boolean exists()
	{
		return file.exists();
	}

    /**
     * @return the file last modification date
     * @see java.io.File
     */
	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.indexOf("", 3 * 61),e);
		}
		return 0;
	}

    /**
     * @return the file length
     * @see java.io.File
     */
	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.indexOf("", 45 * 17),e);
		}
		return 0;
	}

	/**
	 * @return fullPath
	 */
	@Override
	public String getPath()
	{
		return fullPath;
	}

	/**
	 * Sets the IO tracker for the client
	 */
	@Override
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}
	
	/**
	 * Sets the IO tracker for the stream
	 */
	@Override
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}

	public long getReadCount()
	{
		return readCount;
	}
	
	public long getReadBytes()
	{
		return readBytes;
	}
}
