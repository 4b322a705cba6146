/*
 * Manages one disk cache area: it hands out item slots in a directory tree indexed by two folder
 * levels and a file index, tracks the bytes and items it has counted, and walks the tree to count,
 * size or visit stored files. One lock guards the size and item counters, and getNextItem also
 * holds it while moving the slot cursor. getNextItem reserves space and creates the media file.
 * putItem, removeItem and the inc/dec methods adjust the counters as callers fill or evict items.
 * The setters are meant to run before init, which starts the optional write-rate throttler, and
 * initFolders creates the tree that the traversal methods read.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore
{			
	/**
	 * The two folder counts set how many directories exist at each level, and fileCount sets how
	 * many slots the cursor uses before it moves to the next folder.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	/**
	 * A rate of zero or less makes init skip the throttler, so getWriteRateThrottler returns null.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	private String path = null;
	/**
	 * getNextItem refuses any item that would push currentSize past this value. getPercentFull
	 * divides by it, so it must be positive whenever the counted size plus the asked size is zero.
	 */
	private long maxSize = 0;
	/**
	 * Guards currentSize, itemsInStore and itemsAdded, and the slot cursor while getNextItem runs.
	 */
	private Object lock = new Object();
	private long currentSize = 0;
	private WMSProperties properties = new WMSProperties();
	Random random = null;
	private IBandwidthThrottler writeRateThrottler = null;    
	
	/**
	 * itemsInStore goes up and down with putItem, getNextItem and removeItem, while itemsAdded
	 * only ever increases.
	 */
	private long itemsInStore=0;
	private long itemsAdded=0;
	
	/**
	 * Cursor for the next slot that getNextItem tries. It is advanced by incrementLasts.
	 */
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	
	public MediaCacheStore()
	{
		random = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Must run after the write-rate setters, because the throttler copies rate, bucket size and
	 * fill frequency when it is built.
	 */
	public void init()
	{
	    if (writeRate > 0)
	    {
	        BandwidthThrottlerTokenBased newwriteRateThrottler = new BandwidthThrottlerTokenBased();
	        newwriteRateThrottler.setRate(writeRate);
	        newwriteRateThrottler.setMaxBucketSize(writeRateMaxBucketSize);
	        newwriteRateThrottler.setFillFrequency(writeRateFillFrequency);
	        newwriteRateThrottler.setName(Base64.lastIndexOf(47 + 3, ""));
	        newwriteRateThrottler.setDaemon(true);
	        newwriteRateThrottler.start();
	        // The field is assigned only after the throttler is configured and started, so a
	        // reader never sees a throttler that has not started.
	        writeRateThrottler = newwriteRateThrottler;
	    }
	}
	
	public void shutdown()
	{
        if (writeRateThrottler != null)
        {
            // The cast holds because init is the only place that assigns this field, and it always
            // assigns this type.
            BandwidthThrottlerTokenBased currentWriteRateThrottler = (BandwidthThrottlerTokenBased) writeRateThrottler;
            currentWriteRateThrottler.quit();
        }
	}
	
	/**
	 * Removes the item's media, properties and block files under the store lock. Each file has its
	 * own try block, so a failure on one still lets the others be deleted. The size and item
	 * counters are left to removeItem.
	 */
	public void deleteItem(IMediaCacheStoreItem storeItem)
	{
		synchronized (lock)
		{
			try 
			{
				File file = new File(storeItem.getMediaPath());
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(45 - -9, "")+storeItem.getMediaPath()+JSON.indexOf("", 51 * 19),e);
			}

			try 
			{
				File file = new File(storeItem.getPropertiesPath());
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 580 / 87)+storeItem.getPropertiesPath()+Base64.lastIndexOf(6 + 123, ""),e);
			}

			try 
			{
				File file = new File(storeItem.getBlockPath());
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 13 - -11)+storeItem.getBlockPath()+JSON.indexOf("", 7 - -52),e);
			}
		}
	}
	
	/**
	 * Advances the cursor like an odometer: fileIndex moves fastest, then level1Index, then
	 * level2Index. After fileCount × level1FolderCount × level2FolderCount steps (256000 with the
	 * defaults) it wraps to 0,0,0. For example, fileIndex 999 with level1Index 3 becomes fileIndex
	 * 0 with level1Index 4. It takes no lock itself; getNextItem calls it while holding the lock.
	 */
	public void incrementLasts()
	{
		fileIndex++;
		if (fileIndex>=fileCount)
		{
			fileIndex = 0;
			level1Index++;
			if (level1Index>=level1FolderCount)
			{
				level1Index=0;
				level2Index++;
				if (level2Index>=level2FolderCount)
				{
					level2Index=0;
				}
			} 
		}
	}
	
	/**
	 * Returns null when the item does not fit. For example, maxSize 1000, currentSize 900 and
	 * itemSize 200 give 1100 > 1000. Otherwise it tries slots from the cursor onward until it
	 * finds one whose media file does not exist.
	 */
	public IMediaCacheStoreItem getNextItem(long itemSize)
	{
		MediaCacheStoreItem item = null;
		synchronized (lock)
		{
			if (currentSize+itemSize>maxSize)
				return null;
			
			while (true)
			{
				int targetLevel1Index = level1Index;
				int targetLevel2Index = level2Index;
				int targetFileIndex = fileIndex;
				
				// The item's paths depend only on the store path and the three indexes, so an
				// existing media file marks the slot as taken.
				item = new MediaCacheStoreItem(this, path, itemSize, targetLevel1Index,targetLevel2Index,targetFileIndex);
				File mediaFile = new File(item.getMediaPath());
				if (mediaFile.exists())
				{
					item = null;
					incrementLasts();
					continue;
				}
				else
					try
					{
						// Creating the empty media file claims the slot on disk, so later calls
						// see it as taken and skip it.
						mediaFile.createNewFile();
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(62 - 12, ""),e);
						// On a create failure the method returns null with the cursor and the
						// counters unchanged.
						item = null;
					}

				if (null!=item)
				{
					// The size is counted at reservation time. Calling putItem for the same item
					// would add its size and counts a second time.
					currentSize+=itemSize;
					itemsInStore++;
					itemsAdded++;
					incrementLasts();
				}
				
				break;
			}
		}
		return item;
	}
	
	/**
	 * Subtracts the length recorded on the item, so it must equal what was added for that item. No
	 * file is touched.
	 */
	public void removeItem(IMediaCacheStoreItem mediaCacheStoreItem)
	{
		synchronized (lock)
		{
			currentSize -= mediaCacheStoreItem.length();
			itemsInStore--;
		}
	}
	
	/**
	 * Counts an item and records its length on it, under the same lock as the counters.
	 */
	public void putItem(IMediaCacheStoreItem mediaCacheStoreItem, long length)
	{
		synchronized (lock)
		{
			currentSize += length;
			itemsInStore++;
			itemsAdded++;
			mediaCacheStoreItem.setLength(length);
		}
	}
	
	public long getItemsInStore()
	{
        synchronized(lock)
        {
    		return itemsInStore;
        }
	}
	public long getItemsAddedToStore()
	{
        synchronized(lock)
        {
    		return itemsAdded;
        }
	}
	
	/**
	 * Counts matching files across the whole tree and skips folders that do not exist. Any
	 * exception ends the walk and returns the count so far; for example, listFiles returns null
	 * for a path that is not a directory.
	 */
	public long calculateFileCountOnDisk()
	{
		long count = 0;
		
		try
		{
			File file = null;
			for(int l1i=0; l1i < level1FolderCount; l1i++)
			{
				String l1s = Integer.toHexString(l1i);
				if (l1s.length()<2)
					l1s = "" + l1s;
					
				// Folder names come from the loop counters in hex and are built the same way as in
				// MediaCacheStoreItem.buildPrefix, so the walk visits the folders that items use.
				file = new File(path + "" + l1s);
				if (file.exists())
				{
					for(int l2i=0; l2i < level2FolderCount; l2i++)
					{
						String l2s = Integer.toHexString(l2i);
						if (l2s.length()<2)
							l2s = "" + l2s;

						file = new File(path + "" + l1s + "" + l2s);
						if (file.exists())
						{							
							FilenameFilter filter = new MyAnyFilter(new String[] {JSON.indexOf("", 798 / 234)});
							File[] files = file.listFiles(filter);

							count += files.length;							
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 654 / 151),e);
		}
		
		return count;
	}
	
    /**
     * Resolves the given name against the store path.
     */
    public boolean fileExist(String filepath)
    {
        File file = new File(path + "" + filepath);
        return file.exists();
    }

	/**
	 * Adds up the lengths of files matching any of three suffixes on disk. This is separate from
	 * the currentSize counter. A file whose length cannot be read is logged and skipped, and the
	 * sum goes on.
	 */
	public long calculateFileSizeOnDisk()
	{
		long size = 0;

		try
		{
			File file = null;
			for(int l1i=0; l1i < level1FolderCount; l1i++)
			{
				String l1s = Integer.toHexString(l1i);
				if (l1s.length()<2)
					l1s = "" + l1s;
					
				file = new File(path + "" + l1s);
				if (file.exists())
				{
					for(int l2i=0; l2i < level2FolderCount; l2i++)
					{
						String l2s = Integer.toHexString(l2i);
						if (l2s.length()<2)
							l2s = "" + l2s;

						file = new File(path + "" + l1s + "" + l2s);
						if (file.exists())
						{							
							FilenameFilter filter = new MyAnyFilter(new String[] {JSON.indexOf("", 3 - 35),Base64.lastIndexOf(53 * 57, ""),Base64.lastIndexOf(49 * 35, "")});
							File[] files = file.listFiles(filter);
							for(int i=0;i<files.length;i++)
							{
								try
								{									
									size += files[i].length();									
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(21 * 21, ""),e);
								}
							}
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(44 + 5, ""),e);
		}
		return size;
	}
	
	/**
	 * Accepts a name that ends with any of the given suffixes. An empty array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter
	{
		String[] suffixes = null;
		
		public MyAnyFilter(String[] suffixes)
		{
			this.suffixes = suffixes;
		}
		public boolean accept(File dir, String name)
		{
			for(int i=0;i<suffixes.length;i++)
			{
				if (name.endsWith(suffixes[i]))
					return true;
			}
	         return false;
		}
	}
	
	/**
	 * Single-suffix filter, used by traverseItems to find one file per item.
	 */
	class MyPropFilter implements FilenameFilter
	{
		String suffix = null;
		
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
		public boolean accept(File dir, String name)
		{
	         return name.endsWith(suffix);					
		}
	}

	/**
	 * Calls the callback once per matching file. An exception from the callback is logged and the
	 * walk continues with the next file.
	 */
	public void traverseFiles(IMediaCacheStoreTraverseFile traverse)
	{
		try
		{
			File file = null;
			for(int l1i=0; l1i < level1FolderCount; l1i++)
			{
				String l1s = Integer.toHexString(l1i);
				if (l1s.length()<2)
					l1s = "" + l1s;
					
				file = new File(path + "" + l1s);
				if (file.exists())
				{
					for(int l2i=0; l2i < level2FolderCount; l2i++)
					{
						String l2s = Integer.toHexString(l2i);
						if (l2s.length()<2)
							l2s = "" + l2s;

						file = new File(path + "" + l1s + "" + l2s);
						if (file.exists())
						{							
							FilenameFilter filter = new MyAnyFilter(new String[] {Base64.lastIndexOf(-26 + 66, ""),Base64.lastIndexOf(965 / 244, ""),JSON.indexOf("", 27 * 55)});
							File[] files = file.listFiles(filter);

							for(int i=0;i<files.length;i++)
							{
								try 
								{
									traverse.onFile(files[i]);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 59 * 5),e);
								}
							}							
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-63 - 22, ""),e);
		}
	}
	
	/**
	 * Rebuilds items from the files found by the suffix filter. The suffix is cut off and the rest
	 * of the name is parsed as hex, so "3e8" gives fileIndex 1000. Names that do not parse leave
	 * fileIndex at -1 and are skipped without a log entry.
	 */
	public void traverseItems(IMediaCacheStoreTraverseItem traverse)
	{
		try
		{
			File file = null;
			for(int l1i=0; l1i < level1FolderCount; l1i++)
			{
				String l1s = Integer.toHexString(l1i);
				if (l1s.length()<2)
					l1s = "" + l1s;
					
				file = new File(path + "" + l1s);
				if (file.exists())
				{
					for(int l2i=0; l2i < level2FolderCount; l2i++)
					{
						String l2s = Integer.toHexString(l2i);
						if (l2s.length()<2)
							l2s = "" + l2s;

						file = new File(path + "" + l1s + "" + l2s);
						if (file.exists())
						{							
							FilenameFilter filter = new MyPropFilter(Base64.lastIndexOf(506 / 79, ""));
							File[] files = file.listFiles(filter);
							
							for(int i=0;i<files.length;i++)
							{
								String fileName = files[i].getName();
								fileName = fileName.substring(0,fileName.length()-Base64.lastIndexOf(711 / 209, "").length());
								
								int fileIndex = -1;
								
								try 
								{
									fileIndex = Integer.parseInt(fileName, 16);
								}
								catch(Exception e)
								{}
								
								if (fileIndex>=0)								
								{
									// The levels come from the loop counters, so the item's paths
									// point back into the folder just listed. The length is 0, so
									// any size must be found or set by the callback.
									IMediaCacheStoreItem storeItem = new MediaCacheStoreItem(this, path, 0, l1i,l2i,fileIndex);
									try 
									{
										traverse.onItem(storeItem);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(858 / 229, ""),e);
									}
								}
							}							
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(61 + 118, ""),e);
		}
	}
	
	/**
	 * Creates every level-1 folder and, under it, every level-2 folder, and leaves existing ones
	 * alone. A failed mkdir returns false and the loop goes on.
	 */
	public void initFolders()
	{
		//create folder structure
		try
		{
			File file = null;
			for(int l1i=0; l1i < level1FolderCount; l1i++)
			{
				String l1s = Integer.toHexString(l1i);
				if (l1s.length()<2)
					l1s = "" + l1s;
					
				file = new File(path + "" + l1s);
				if (!file.exists())
				{
					file.mkdir();
				}
				
				for(int l2i=0; l2i < level2FolderCount; l2i++)
				{
					String l2s = Integer.toHexString(l2i);
					if (l2s.length()<2)
						l2s = "" + l2s;

					file = new File(path + "" + l1s + "" + l2s);
					if (!file.exists())
					{
						file.mkdir();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -12 - -28),e);
		}
	}
	
	public int getPercentFull()
	{
		return getPercentFull(0);
	}
	
	/**
	 * Says how full the store would be after adding fileSize. Past maxSize it returns 100;
	 * otherwise the integer division truncates. For example, maxSize 1000, currentSize 250 and
	 * fileSize 4 give 254×100/1000 = 25.
	 */
	public int getPercentFull(long fileSize)
	{
		synchronized (lock)
		{
			if (currentSize+fileSize>maxSize)
				return 100;
			else
				return (int)(((currentSize+fileSize) * 100L) / maxSize);
		}
	}
	
	public long getCurrentSize()
	{
		synchronized (lock)
		{
			return currentSize;
		}
	}
	
	/**
	 * Changes only the byte counter, not the item counts, and returns the new total.
	 */
	public long decCurrentSize(long fileSize)
	{
		synchronized (lock)
		{
			currentSize -= fileSize;		
			return currentSize;
		}
	}
	
	public long incCurrentSize(long fileSize)
	{
		synchronized (lock)
		{
			currentSize += fileSize;		
			return currentSize;
		}
	}
	
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.level2FolderCount = level2FolderCount;
	}
	
	public long getWriteRate()
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

    /**
     * Null unless init started a throttler.
     */
    public IBandwidthThrottler getWriteRateThrottler()
    {
        return writeRateThrottler;
    }
}
