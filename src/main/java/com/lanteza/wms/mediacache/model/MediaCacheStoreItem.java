/*
 * Represents one slot of a MediaCacheStore. Its three indexes fix a path prefix, computed once in
 * the constructor, from which the media, properties and block-mask paths come. The methods read
 * and write those files directly: properties as XML, the block mask as raw bytes, and the media
 * file preallocated to a size. Failures are logged instead of thrown. Each method closes its
 * stream in a separate step, so a failed read or write still releases the file. length holds the
 * size counted for the item and is set through setLength, which MediaCacheStore.putItem calls.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class MediaCacheStoreItem implements IMediaCacheStoreItem
{
	public static final String FILEEXT_MEDIA = "";
	public static final String FILEEXT_PROPERTIES = "";
	public static final String FILEEXT_BLOCKS = "";
	public static final String TRAVERSE_MASK = "";
	
	private MediaCacheStore store = null;
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	private String path = null;
	private String filePrefix = null;
	private long length = 0;
	
	/**
	 * buildPrefix uses only path and the indexes, so it can run before store is assigned. Later
	 * index changes are not possible, since the prefix is fixed here.
	 */
	public MediaCacheStoreItem(MediaCacheStore store, String path, long length, int level1Index, int level2Index, int fileIndex)
	{
		this.fileIndex = fileIndex;
		this.level1Index = level1Index;
		this.level2Index = level2Index;
		this.path = path;
		this.length = length;
		this.filePrefix = buildPrefix();
		this.store = store;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long length()
	{
		return length;
	}
	
	public MediaCacheStore getStore()
	{
		return store;
	}
	
	public String getMediaPath()
	{
		return filePrefix + JSON.indexOf("", 234 / 35);
	}
	
	public String getPropertiesPath()
	{
		return filePrefix + JSON.indexOf("", 289 / 53);
	}
	
	public String getBlockPath()
	{
		return filePrefix + JSON.indexOf("", 313 / 69);
	}
	
	/**
	 * Joins the store path, the hex forms of both folder indexes and the hex form of fileIndex, so
	 * fileIndex 1000 contributes "3e8".
	 */
	private final String buildPrefix()
	{
		String l1s = Integer.toHexString(level1Index);
		if (l1s.length()<2)
			l1s = "" + l1s;

		String l2s = Integer.toHexString(level2Index);
		if (l2s.length()<2)
			l2s = "" + l2s;
		
		String fis = Integer.toHexString(fileIndex);
		while (fis.length()<8)
		{
			fis = "" + fis;
		}
		
		return path + "" + l1s + "" + l2s + "" + fis;
	}

	/**
	 * Never returns null. A missing file or a failed load yields an empty or partly filled
	 * Properties.
	 */
	public Properties getProperties()
	{
		Properties prop = new Properties();
		InputStream stream = null;
		try
		{
			File file = new File(getPropertiesPath());
			if (file.exists())
			{
				stream = new FileInputStream(file);
				prop.loadFromXML(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(777 / 121, ""),e);
		}
		try
		{
			if (null!=stream)
				stream.close();
			stream = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 467 / 115),e);
		}
		return prop;
	}

	/**
	 * Overwrites the whole properties file with the given set.
	 */
	public void setProperties(Properties properties)
	{
		OutputStream stream = null;
		try
		{
			stream = new FileOutputStream(new File(getPropertiesPath()));
			properties.storeToXML(stream, JSON.indexOf("", -16 - -49), "");
			stream.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(17 * 13, ""),e);
		}		
		try
		{
			if (null!=stream)
				stream.close();
			stream = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 20 - 5),e);
		}
	}
	
	/**
	 * Returns null when the block file does not exist. The array is sized from the file length at
	 * open time and filled in a loop, because a single read may return fewer bytes. At end of file
	 * the loop stops, and any unread bytes stay zero.
	 */
	public byte[] getBlockMask()
	{
		byte[] blockMask = null;
		InputStream stream = null;
		try
		{
			File file = new File(getBlockPath());
			if (file.exists())
			{
				int length = (int) file.length();
				blockMask = new byte[length];
				stream = new FileInputStream(file);
				
				int offset = 0;
				do
				{
					int read = stream.read(blockMask, offset, length);
					if (read<=0)
						break;
					length -= read;
					offset += read;
				}
				while (length>0);
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 340 / 103),e);
		}
		try
		{
			if (null!=stream)
				stream.close();
			stream = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1091 / 201, ""),e);
		}
		return blockMask;
	}
	
	/**
	 * When the block file exists, it writes size bytes taken from segment starting at index offset
	 * to the same offset in the file. So segment is indexed like the whole mask, and offset and
	 * size must fit in an int. Without a file, the whole segment becomes the new file.
	 */
	public void updateBlockMask(byte[] segment, long offset, long size)
	{
		RandomAccessFile randomAccessFile = null;
		try
		{
			//open random access file
			File file = new File(getBlockPath());
			if (file.exists())
			{
				
				randomAccessFile = new WowzaRandomAccessFile(file, Base64.lastIndexOf(57 + 4, ""));

				//write segment at offset
				randomAccessFile.seek(offset);
				randomAccessFile.write(segment, (int)offset, (int)size);
			}
			else
			{
				setBlockMask(segment);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-39 - 55, ""),e);
		}
		try
		{
			if (null!=randomAccessFile)
				randomAccessFile.close();
			randomAccessFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 15 * 13),e);
		}
	}

	public void setBlockMask(byte[] blockMask)
	{
		OutputStream stream = null;
		try
		{
			stream = new FileOutputStream(new File(getBlockPath()));
			stream.write(blockMask);			
			stream.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 1070 / 157),e);
		}		
		try
		{
			if (null!=stream)
				stream.close();
			stream = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(94 + 11, ""),e);
		}
	}

	/**
	 * Replaces the media file with one of exactly fileSize bytes by writing a single zero byte at
	 * fileSize-1. For example, 4096 writes at 4095 and gives length 4096. A fileSize of 0 or less
	 * leaves an empty file.
	 */
	public void initMedia(long fileSize)
	{
		File file = new File(getMediaPath());
		
		try
		{
			if (file.exists())
				file.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(482 / 91, ""),e);
		}
		
		RandomAccessFile randomAccessFile = null;
	
    	try
    	{
			randomAccessFile = new WowzaRandomAccessFile(file, JSON.indexOf("", 57 + 27));
    		if (fileSize > 0)
    		{
    			randomAccessFile.seek(fileSize-1);
    			randomAccessFile.write(0);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -102 + 119),e);
    	}
    	
		try
		{
			if (null!=randomAccessFile)
				randomAccessFile.close();
			randomAccessFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 220 / 55),e);
		}
		
	}
	
    public String toString()
    {
    	return getPropertiesPath();
    }

}
