package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a random access reader through a read-ahead buffer of readAheadSize bytes, as a random
 * access reader or as an input stream (which ends with -1). Reads of readAheadSize bytes or more go
 * to the reader directly; the buffer is refilled from the read position when a read runs past it.
 */
public class ScheduledRandomAccessReaderWrapper extends InputStream implements IRandomAccessReader
{
	private final IRandomAccessReader reader;
	private final byte[] buffer;
	private long bufferStart = 0;
	private int bufferLen = 0;
	private long pos = 0;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		// the buffer is filled on the reading thread, when a read needs it; readAheadTrigger is not used
		this.reader = reader;
		this.buffer = new byte[Math.max(readAheadSize, 1024)];
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	public void open() throws IOException
	{
		if (!reader.isOpen())
			reader.open();
		pos = reader.getFilePointer();
		bufferLen = 0;
	}

	public void close() throws IOException
	{
		bufferLen = 0;
		reader.close();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long position)
	{
		pos = position < 0 ? 0 : position;
	}

	public int read() throws IOException
	{
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
	}

	public int read(byte[] b, int off, int len)
	{
		if (len <= 0)
			return 0;
		int total = 0;
		while (total < len)
		{
			if (pos >= bufferStart && pos < bufferStart + bufferLen)
			{
				int n = (int)Math.min(len - total, bufferStart + bufferLen - pos);
				System.arraycopy(buffer, (int)(pos - bufferStart), b, off + total, n);
				pos += n;
				total += n;
				continue;
			}
			if (len - total >= buffer.length)
			{
				reader.seek(pos);
				int n = reader.read(b, off + total, len - total);
				if (n <= 0)
					break;
				pos += n;
				total += n;
				continue;
			}
			if (!fill())
				break;
		}
		return total > 0 ? total : -1;
	}

	private boolean fill()
	{
		reader.seek(pos);
		int n = reader.read(buffer, 0, buffer.length);
		bufferStart = pos;
		bufferLen = Math.max(n, 0);
		return bufferLen > 0;
	}

	public long skip(long n)
	{
		long skipped = Math.max(0, Math.min(n, length() - pos));
		pos += skipped;
		return skipped;
	}

	public int available()
	{
		return (int)Math.min(Integer.MAX_VALUE, Math.max(0, length() - pos));
	}

	public int getDirecton()
	{
		return reader.getDirecton();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
