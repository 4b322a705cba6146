/*
 * Serves a cached media item from a file on disk. init builds the file path from the item path and
 * the cache source's source path and prefix. It then opens the file once to read its length and
 * last-modified time, closes it, and records whether the open worked. Each acquired reader gets
 * its own ReaderData, whose file is opened lazily on the first read and guarded by that
 * ReaderData's lock. read retries short reads, and after a reader is released any later read
 * reopens the file and then closes it again.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem 
{	
	
	/**
	 * Per-reader file state; mediaLock serializes open, close and read on mediaFile, and
	 * MediaCache.openFileCount tracks how many handles are currently open.
	 */
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;
		public Object mediaLock = new Object();
		/**
		 * Set once the reader is released; from then on, any file that read reopens is closed
		 * again by closeIfClose.
		 */
		public boolean isClose = false;
		
		public boolean isOpen() 
		{
			synchronized(mediaLock)
			{
				return (mediaFile != null);
			}
		}

		public Object getLock()
		{
			return mediaLock;
		}

		/**
		 * Rebuilds the same path as init. When the source path is non-empty, the first
		 * prefix-length characters of path are replaced by it: prefix "cache/" and source path
		 * "/data/" turn "cache/a.mp4" into "/data/a.mp4". A source that is not
		 * MediaCacheSourceBasic has an empty prefix, so its source path is simply prepended.
		 */
		public File getFile() 
		{
			IMediaCacheSource mediaCacheSource = MediaCacheItemFileImpl.this.getMediaCacheSource();
			MediaCacheSourceBasic mediaCacheSourceBasic = null;
			if (mediaCacheSource instanceof MediaCacheSourceBasic)
				mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
			
			String sourcePath = mediaCacheSource.getSourcePath();
			String sourcePrefix = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
			
			String testPath = MediaCacheItemFileImpl.this.path;
			if (sourcePath != null && sourcePath.length()>0)
				testPath = sourcePath + MediaCacheItemFileImpl.this.path.substring(sourcePrefix.length());
			File testFile = new File(testPath);
			return testFile;
		}

		/**
		 * Closes any handle already open before opening a new one, so each open handle is counted
		 * exactly once. If opening fails, the error is logged and mediaFile stays null, so isOpen
		 * reports false.
		 */
		public void open(File testFile) 
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(27 + 72, "")+ testFile.getAbsolutePath());
			
			synchronized(mediaLock)
			{
				// clean up existing file before opening a new one
				if (mediaFile != null)
					closeInternal();
				
				try
				{
					mediaFile = new WowzaRandomAccessFile(testFile, "");
					// Incremented only after the file opened, matching the decrement in
					// closeInternal.
					MediaCache.openFileCount.incrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -62 - 20) + testFile + Base64.lastIndexOf(720 / 175, ""), e);
				}
			}
		}

		public void closeInternal()
		{
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					try 
					{
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch (Exception e1) 
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 61 - 38),e1);
					}
				}
				
				// Cleared even when close threw, so a later open starts from no handle.
				mediaFile = null;
			}
		}

		public void close()
		{
			synchronized(mediaLock)
			{
				closeInternal();
				isClose = true;
			}
		}

		public void closeIfClose() 
		{
			synchronized(mediaLock)
			{
				if (isClose)
				{
					closeInternal();
				}				
			}
		}
		
		/**
		 * Seeks to pos, then reads into buf at off until len bytes are copied, a read returns 0 or
		 * less, or a read throws. It returns the bytes copied, or 0 when no file is open or the
		 * seek fails. Example: len 100, first read gives 60 and second gives 40, so length reaches
		 * 0 and 100 is returned. off and len are cast to int.
		 */
		public long read(long pos, byte[] buf, long off, long len) 
		{
			int value = -1;
			int offset = 0;
			int length	= (int)len;
			
			boolean getMore = length > 0;
			
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					try 
					{
						mediaFile.seek(pos);
					}
					catch (Exception e) 
					{
						return offset;
					}
					
					do 
					{
						value = -1;
						try 
						{
							value = mediaFile.read(buf, (int) (off+offset), length);
						}
						catch (Exception e) 
						{
							// a failed read ends the loop below
						}
						
						// -1 at end of file, a zero-length read and an exception all land here, so
						// the loop cannot spin.
						if (value <= 0)
							break;
						
						offset += value;
						length -= value;
						
						if (length <= 0)
							getMore = false;
						
					} while (getMore);
				}
			}
			
			return offset;
		}
		
	}
	
	private String	path = null;
	private boolean fileExists = false;
	/**
	 * Attempts per read; defaults to 3 and can be overridden from the source's properties.
	 */
	private int retryCount = 3; 
	
	/**
	 * Path resolution matches ReaderData.getFile. The result is true only if the file opened and
	 * the base init succeeds.
	 */
	public boolean init(String path, IMediaCacheStoreItem mediaCacheStoreItem) 
	{
		this.path = path;
	
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
		WMSProperties props = mediaCacheSource.getProperties();
		if (props != null)
			retryCount = props.getPropertyInt(Base64.lastIndexOf(-52 - 57, ""), retryCount);
		
		String sourcePath = mediaCacheSource.getSourcePath();
		String sourcePrefix = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
		
		String testPath = path;
		if (sourcePath != null && sourcePath.length()>0)
			testPath = sourcePath + path.substring(sourcePrefix.length());
		
		boolean result = false;
		
		WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("",13*33)+ testPath);
		File testFile = new File(testPath);
		RandomAccessFile mediaFile = null;
		try 
		{
			mediaFile = new WowzaRandomAccessFile(testFile, "");
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("",797 / 222) + testFile + JSON.indexOf("", 108 + 70) ,e);
		}
		
		// Inherited fields; -1 marks a file that could not be opened.
		length = -1;
		lastModified = -1;
		
		if (mediaFile != null)
		{
			// Taken from the File, not from the probe handle, which is only used to prove the file
			// can be opened.
			length = testFile.length();
			lastModified = testFile.lastModified();	
			result = fileExists = true;
		}
		
		if (mediaFile != null)
		{
			try 
			{
				mediaFile.close();
			}
			catch (Exception e1) 
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(59 + 32, "") + testFile + Base64.lastIndexOf(326 / 85, ""),e1);
			}
		}
		
		// super.init runs whether or not the file opened.
		return super.init(path, mediaCacheStoreItem) && result;
	}
	
	public boolean exists() 
	{
		return fileExists;
	}

	/**
	 * The fresh ReaderData has no open file; the file opens on the first read.
	 */
	public IMediaCacheReader acquireReader() 
	{
		IMediaCacheReader reader = super.acquireReader();
		reader.setOpaqueObject(new ReaderData());
		return reader;
	}

	public boolean releaseReader(IMediaCacheReader mcr) 
	{
		ReaderData rd = ((ReaderData)mcr.getOpaqueObject());
		if (rd != null)
			rd.close();
		
		return super.releaseReader(mcr);
	}
		
    /**
     * Allocates len bytes; readResult.len may be smaller than the buffer, or -1 on failure.
     */
    public MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len)
    {
    	MediaCacheReadResult readResult = new MediaCacheReadResult();
    	readResult.buffer = new byte[(int) len];
    	readResult.len = read(readContext, offset, readResult.buffer, 0, len);
    	return readResult;
    }	
	
	/**
	 * Returns -1 when the reader or its ReaderData is missing or something unexpected throws;
	 * otherwise it returns the count from the last read attempt.
	 */
	public long read(MediaCacheReadContext readContext, long pos, byte[] buf, long off, long len) 
	{
		long readCount = -1;
		
		try {
			IMediaCacheReader mcr = readContext.getReader();
			if (mcr == null)
				return -1;
			
			ReaderData rd = ((ReaderData)mcr.getOpaqueObject());
			if (rd == null)
				return -1;
			
			File file = rd.getFile();
			if (file == null)
				return -1;
			
			// Holding the lock across open, read and closeIfClose stops releaseReader's close from
			// interleaving; Java monitors are reentrant, so ReaderData's own synchronized blocks
			// still work here.
			synchronized (rd.getLock())
			{
				long value = 0;
				
				if (!rd.isOpen())
					rd.open(file);										
				
				if (rd.isOpen())				
				{
					// Each attempt re-seeks to pos and rereads the full len, so a retry replaces
					// the earlier attempt rather than appending. Example: retryCount 3, first
					// attempt 50 of 100, second 100, so the loop breaks and returns 100.
					for (int i = 0; i < retryCount; ++i) 
					{
						try 
						{
							value = rd.read(pos, buf, off, len);
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(483 / 96, "")+path+JSON.indexOf("",43*9)+pos+Base64.lastIndexOf(11+123, "")+len+Base64.lastIndexOf(508 / 119, "")+i+JSON.indexOf("",21*51)+ e.toString());
						}
						if (value >= len)
							break;
					}
				}				
				
				rd.closeIfClose();
				readCount = value;
			}						
						
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("",485 / 159) + path + Base64.lastIndexOf(95 - 51, ""),e);
		}
		
		return readCount;
	}

	
}
