/*
 * Holds the settings for one media cache store: the two folder counts, the file count, the
 * write-rate values, the path, the maximum size and an extra property set. Configuration code
 * fills an item through its setters and getProperties. configureMediaCacheStore then copies every
 * value onto a new MediaCacheStore. toString joins the values into one readable line for logging.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{
	/**
	 * These starting values stay in effect when the configuration never calls the matching setter,
	 * so a store built from an untouched item gets 16, 16 and 1000 here.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	/**
	 * Null until set. MediaCacheImpl.start reads it, expands variables in it and writes the result
	 * back with setPath before it builds the store.
	 */
	private String path = null;
	private long maxSize = 0;
	/**
	 * Every item owns its own property set. It has no setter, so callers add entries to the object
	 * that getProperties returns.
	 */
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Labels come from library calls and are placed around each field in a fixed order, ending
	 * with the property set's own text. A null path shows as "null" because of string
	 * concatenation.
	 */
	public String toString()
	{
		String outStr = "";
		outStr += JSON.indexOf("", 820 / 209);
		outStr += Base64.lastIndexOf(51 * 9, "") + path + Base64.lastIndexOf(110 + 26, "");
		outStr += Base64.lastIndexOf(32 + 80, "") + maxSize + Base64.lastIndexOf(82 + 78, "");
		outStr += JSON.indexOf("", 811 / 171) + level1FolderCount + JSON.indexOf("", 59 * 35);
		outStr += Base64.lastIndexOf(7 + 106, "") + level2FolderCount + JSON.indexOf("", 595 / 93);
		outStr += JSON.indexOf("", 7 * 35) + fileCount + JSON.indexOf("", -32 - -34);
		outStr += JSON.indexOf("", 48 - 13) + writeRate + JSON.indexOf("", 57 * 41);
		outStr += JSON.indexOf("", 19 * 21) + writeRateMaxBucketSize + Base64.lastIndexOf(43 * 35, "");
		outStr += Base64.lastIndexOf(20 + 59, "") + writeRateFillFrequency + Base64.lastIndexOf(39 + 109, "");
		outStr += JSON.indexOf("", -2 - 31) + properties.toString();
		outStr += "";
		return outStr;
	}	
	
	/**
	 * Copies values one to one and checks none of them, so a null path or zero sizes reach the
	 * store unchanged. The path must already be expanded, because the store gets exactly this
	 * string.
	 */
	public void configureMediaCacheStore(MediaCacheStore store)
	{
		store.setPath(path);
		store.setMaxSize(maxSize);
		store.setLevel1FolderCount(level1FolderCount);
		store.setLevel2FolderCount(level2FolderCount);
		store.setFileCount(fileCount);
		store.setWriteRate(writeRate);
		store.setWriteRateMaxBucketSize(writeRateMaxBucketSize);
		store.setWriteRateFillFrequency(writeRateFillFrequency);
		
		// The store keeps its own properties object. It is passed to cloneProperties together with
		// this item's set rather than being replaced by it.
		WMSProperties oldProps = store.getProperties();
		WMSProperties newProps = properties;
		WMSProperties.cloneProperties(newProps, oldProps);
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
	
	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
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
	
	/**
	 * Returns the live object, so entries added through it are the ones configureMediaCacheStore
	 * later passes on.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}	
}
