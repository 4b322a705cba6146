/*
 * Reads a media item directly from its local path through a random-access file, without any block
 * cache. open closes any previous handle and opens the file only if it exists; read seeks to pos,
 * fills the request and advances pos; close releases the handle. Each open and close adjusts
 * MediaCache.openFileCount.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderLocal extends MediaCacheReaderBase implements IMediaCacheReader 
{
	protected RandomAccessFile filePtr = null;
	protected File file = null;
	
	public MediaCacheReaderLocal()
	{
	}

	@Override
	public void open()
	{
		try
		{
			if (filePtr != null)
				close();

			String path = getMediaCacheItem().getLocalPath();
			file = new File(path);
			if (file.exists())
			{
				filePtr = new WowzaRandomAccessFile(file, "");
				MediaCache.openFileCount.incrementAndGet();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 25 * 9), e);
			file = null;
			filePtr = null;
		}
	}

	@Override
	public void close()
	{
		try
		{
			if (filePtr != null)
			{
				filePtr.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			filePtr = null;
			file = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 464 / 79), ex);
		}
	}

	@Override
	public long length()
	{
		// Both return 0 when open found no file or failed, and after close.
		return file == null ? 0 : file.length();
	}

	@Override
	public long lastModified()
	{
		return file == null ? 0 : file.lastModified();
	}

	/**
	 * Returns 0 until open has succeeded. I/O errors are swallowed, so the result is the bytes
	 * read before any failure, and end of file also ends the loop with a short count.
	 */
	@Override
	public int read(byte b[], int off, int len)
	{
		int len_read1 = 0;
		if (filePtr == null)
			return 0;
		int len_read = 0;

		MediaCache mediaCache = mediaCacheItem.getMediaCacheSource().getMediaCache();
		MediaCachePerformanceCounter mediaCacheCounter = mediaCache.getPerformanceCount();
		MediaCachePerformanceCounter mediaSourceCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

		int len_to_read = len;
		
		try
		{
			filePtr.seek(pos);
			while (true)
			{
				len_read1 = filePtr.read(b, off + len_read, len_to_read);
				if (len_read1 < 0)
					break;
				len_read += len_read1;
				len_to_read -= len_read1;
				if (len_to_read > 0)
					continue;
				break;
			}

		}
		catch (Exception e)
		{
		}

		pos += len_read;
		// Only bytes actually read are counted as cache reads.
		mediaCacheCounter.incReadCache(len_read);
		mediaSourceCounter.incReadCache(len_read);

		return len_read;
	}

}
