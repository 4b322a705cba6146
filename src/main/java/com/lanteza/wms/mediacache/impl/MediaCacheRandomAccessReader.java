/*
 * Adapts a media cache reader to the random-access reader interface. init looks up the
 * application's media cache, maps the stream context to a cache media name, and acquires a cache
 * reader, keeping its item and length. open re-acquires the reader if needed and throws
 * IOException when there is no item or the item's file does not exist. Reads are clamped to the
 * length captured at acquisition and counted on the optional stream and client IO counters, and
 * close hands the reader back to the cache.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{

	private IOPerformanceCounter streamIOTracker = null;
	private IOPerformanceCounter clientIOTracker = null;
	
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";

	/**
	 * Only stored and returned; nothing here reads it.
	 */
	protected int direction = 1;
	protected MediaCache mediaCache = null;
	
	private IMediaCacheItem mediaCacheItem = null;
	private IMediaCacheReader mediaCacheReader = null;
	
	
	/**
	 * Set only by a successful open and cleared by close; read returns 0 while false.
	 */
	private boolean opened = false;
	/**
	 * Length captured when the reader was acquired; read clamps against this value, not against
	 * the current length().
	 */
	private long mediaLength = 0;
	private String cacheMediaName = null;
		
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExt;
		this.fullPath = this.basePath+""+this.mediaName;

		// Looked up only when unset, so a value assigned earlier, as the filter subclass does, is
		// reused.
		if (mediaCache == null)
			mediaCache = MediaCacheImpl.getMediaCache(appInstance);
		
		if (mediaCache != null)
		{
			cacheMediaName = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, mediaName, mediaExt);
			resolveReader();
		}
	}
	
	/**
	 * Does nothing without a resolved media name; when acquireReader returns null, the item and
	 * length keep their earlier values.
	 */
	private final void resolveReader()
	{
		if (cacheMediaName != null)
		{
			mediaCacheReader = mediaCache.acquireReader(cacheMediaName);
			
			if (mediaCacheReader != null)
			{
				mediaCacheItem = mediaCacheReader.getMediaCacheItem();
				mediaLength = mediaCacheReader.length();
			}
		}
	}	
		
	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#open()
	 */
	public void open() throws IOException
	{
		if (mediaCacheItem == null || mediaCacheReader == null)
		{
			resolveReader();
		}
		
		if (mediaCacheItem == null)
			throw new IOException(Base64.lastIndexOf(20 - 1, "")+mediaName);

		if (mediaCacheItem.exists() == false)
			throw new IOException(JSON.indexOf("",43*25)+mediaName);
		
		opened = true;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#close()
	 */
	public void close() throws IOException
	{
		// Releases only when both are held. Nulling them afterwards makes a later open re-acquire
		// through resolveReader.
		if (mediaCacheItem != null && mediaCacheReader != null)
		{
			mediaCache.releaseReader(mediaCacheReader);
		}
		
		mediaCacheItem = null;
		mediaCacheReader = null;
		opened = false;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#isOpen()
	 */
	public boolean isOpen() {
		return opened;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#exists()
	 */
	public boolean exists()
	{
		// Reports only whether a cache reader is held; whether the file exists is checked by open
		// through the item.
		return mediaCacheReader != null;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#getBasePath()
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#getDirecton()
	 */
	public int getDirecton()
	{
		return direction;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#setDirecton(int)
	 */
	public void setDirecton(int direction) {
		this.direction = direction;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#getMediaExtension()
	 */
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#getMediaName()
	 */
	public String getMediaName()
	{
		return mediaName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#getPath()
	 */
	public String getPath()
	{
		return fullPath;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#lastModified()
	 */
	public long lastModified()
	{
		return mediaCacheReader != null ? mediaCacheReader.lastModified() : 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#length()
	 */
	public long length()
	{
		return  mediaCacheReader != null ? mediaCacheReader.length() : 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#seek(long)
	 */
	public void seek(long pos)
	{
		// Negative positions are clamped to 0.
		if (pos < 0)
			pos = 0;

		if (mediaCacheReader != null)
			mediaCacheReader.seek(pos);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#getFilePointer()
	 */
	public long getFilePointer()
	{
		return mediaCacheReader != null ? mediaCacheReader.getFilePointer() : 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.IRandomAccessReader#read(byte[], int, int)
	 */
	public int read(byte[] buf, int off, int len)
	{
		if (!isOpen())
			return 0;
		
		int bytesRead = 0;
		
		if (mediaCacheReader != null)
		{

			// Example: mediaLength 1000, pointer 900, len 200 gives len 100. With the pointer at
			// or past the end, len drops to 0 or below and nothing is read.
			if ((mediaCacheReader.getFilePointer()+len) > mediaLength)
				len = (int) (mediaLength-mediaCacheReader.getFilePointer());
			
			if (len > 0)
			{
				bytesRead = mediaCacheReader.read(buf, off, len);
				
				if (streamIOTracker != null)
					streamIOTracker.incrementFileIn(bytesRead);

				if (clientIOTracker != null)
					clientIOTracker.incrementFileIn(bytesRead);
				
			}
		}
		
		return bytesRead;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.ITrackRandomAccessReaderPerformance#setClientIOTracker(com.lanteza.util.IOPerformanceCounter)
	 */
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter) {
		this.clientIOTracker = clientIOPerformanceCounter;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITrackRandomAccessReaderPerformance#setStreamIOTracker(com.lanteza.util.IOPerformanceCounter)
	 */
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter) {
		this.streamIOTracker = streamIOPerformanceCounter;
	}	

}
