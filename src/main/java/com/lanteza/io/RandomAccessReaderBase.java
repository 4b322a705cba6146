/*
 * Keeps the state random access readers share, so subclasses only open, read and answer file
 * queries. init stores the application, stream and names, while seek and getFilePointer track the
 * read position. The two IO counters are set by RandomAccessReaderFactory after init.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * What random access readers share: the names they were made for, the read position and
 * direction, and the IO counters; subclasses do the opening and reading.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	protected int direction = 1;
	/**
	 * Null until set, and the factory sets these only when there is a stream or client, so
	 * subclasses must allow for null.
	 */
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long position)
	{
		// Negative positions clamp to 0; no upper bound is checked here.
		this.pos = position < 0 ? 0 : position;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// A null basePath gives mediaName alone; otherwise the two are joined with a slash, e.g.
		// base /media and name a.mp4 give /media/a.mp4.
		return basePath == null ? mediaName : basePath + "/" + mediaName;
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
