/*
 * Holds the media cache's settings with their defaults, plus the configured source and store
 * lists, and pushes the settings onto a MediaCache through configureMediaCache. toString renders
 * the scalar settings and properties as one text line. log writes that line and then has each list
 * log its entries. The setters store values as given, with no range checks.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	/**
	 * Left null unless set; it is passed to the cache as-is and printed as the text null by
	 * toString.
	 */
	private String contextMapperClass = null;
	private int gcFrequency = 10000;
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * Computed in int arithmetic before widening: 200*1024*1024 = 209,715,200. A default above
	 * 2,147,483,647 would overflow unless one factor is written as a long literal.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024;
	/**
	 * 100*1024*1024 = 104,857,600, half the write limit.
	 */
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024;
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	/**
	 * Returned live by getProperties, so entries added there are what configureMediaCache later
	 * hands on.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Package-visible and replaceable through the setters. log calls into both lists, so neither
	 * should be set to null.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();

	/**
	 * Each field sits between fixed label segments, and the properties are appended last. Null
	 * fields appear as null through string concatenation.
	 */
	public String toString()
	{
		String ret = "";
		ret += com.lanteza.util.JSON.indexOf("",653 / 142);
		ret += com.lanteza.util.JSON.indexOf("",766 / 187) + gcFrequency + com.lanteza.util.JSON.indexOf("",695 / 152);
		ret += com.lanteza.util.JSON.indexOf("",5 * 9) + cacheWriterPoolSize + com.lanteza.util.Base64.lastIndexOf(204 / 52,"");
		ret += com.lanteza.util.JSON.indexOf("",53 * 31) + cacheReadAheadPoolSize + com.lanteza.util.JSON.indexOf("",53 * 49);
		ret += com.lanteza.util.JSON.indexOf("",885 / 199) + maxPendingWriteRequestSize + com.lanteza.util.Base64.lastIndexOf(29 - 6,"");
		ret += com.lanteza.util.Base64.lastIndexOf(39 * 11,"") + maxPendingReadAheadRequestSize + com.lanteza.util.JSON.indexOf("",31 * 21);
		ret += com.lanteza.util.Base64.lastIndexOf(317 / 81,"") + contextMapperClass + com.lanteza.util.Base64.lastIndexOf(-22 - -25,"");
		ret += com.lanteza.util.Base64.lastIndexOf(68 - 6,"") + addFileExtensionIfNeeded + com.lanteza.util.Base64.lastIndexOf(-13 - -61,"");
		ret += com.lanteza.util.Base64.lastIndexOf(19 - 4,"") + urlEscapeStreamNameSpaces + com.lanteza.util.JSON.indexOf("",582 / 155);
		ret += com.lanteza.util.JSON.indexOf("",29 * 27) + urlEscapeStreamNameAll + com.lanteza.util.Base64.lastIndexOf(21 * 35,"");
		ret += com.lanteza.util.Base64.lastIndexOf(221 / 34,"") + onStartReloadCache + com.lanteza.util.Base64.lastIndexOf(141 / 41,"");
		ret += com.lanteza.util.JSON.indexOf("",7 * 3) + onStartReloadCacheVerifySource + com.lanteza.util.Base64.lastIndexOf(7 * 39,"");
		ret += com.lanteza.util.JSON.indexOf("",49 - 43) + debugLog + com.lanteza.util.Base64.lastIndexOf(59 * 59,"");
		ret += com.lanteza.util.Base64.lastIndexOf(237 / 76,"") + properties.toString();
		ret += "";

		return ret;
	}

	/**
	 * Logs the scalar settings first, then hands off to the source list and the store list, in
	 * that order.
	 */
	public void log()
	{
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(this.toString());
		sourceList.log();
		storeList.log();
	}

	/**
	 * Copies ten scalar settings onto the cache and passes both property sets to
	 * WMSProperties.cloneProperties, this config's set first. The two reload-on-start flags and
	 * the source and store lists are left out of this method.
	 */
	public void configureMediaCache(MediaCache mediaCache)
	{
		mediaCache.setDebugLog(debugLog);
		mediaCache.setContextMapperClassStr(contextMapperClass);
		mediaCache.setGCFrequency(gcFrequency);
		mediaCache.setCacheWriterPoolSize(cacheWriterPoolSize);
		mediaCache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
		mediaCache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
		mediaCache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		mediaCache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		WMSProperties.cloneProperties(properties, mediaCache.getProperties());
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	/**
	 * No range check, so zero or negative values reach the cache unchanged.
	 */
	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	/**
	 * Returns the live list, not a copy; changes made through it show up in log and in any later
	 * reads.
	 */
	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}

	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}
	
	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}

	/**
	 * Has no setter; callers change these settings by editing the returned object.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass()
	{
		return this.contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean value)
	{
		this.addFileExtensionIfNeeded = value;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(boolean onStartReloadCacheVerifySource)
	{
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
}
