/*
 * Holds the configuration shared by cache sources and builds cache items from it. Setters store
 * values as given, with no checks; the defaults are 256 KiB blocks, a time-to-live range of one to
 * twenty minutes, and read-ahead on with threshold 50. loadCacheItem creates the item class named
 * by baseClass through reflection, links it to this source, and applies the optional length and
 * modification time. It then runs the item's init and copies the time-to-live limits onto it.
 * Subclasses must supply canHandle.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
	/**
	 * 262144 bytes.
	 */
	private int defaultBlockSize = 1024 * 256;
	/**
	 * In milliseconds: 1,200,000 here and 60,000 for the minimum; loadCacheItem copies both onto
	 * each item whose init succeeds.
	 */
	private long maxTimeToLive = 20 * 60 * 1000;
	private long minTimeToLive = 60 * 1000;
	private boolean readAhead = true;
	/**
	 * Passed unchanged by MediaCacheReaderCached to the item's isReadAheadTrigger check.
	 */
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String readerClass = null;
	private String sourcePath = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Null until setMediaCache runs; MediaCacheReaderCached.read dereferences it, so it must be
	 * set before items of this source are read.
	 */
	private MediaCache mediaCache = null;
	/**
	 * Per-source counters; readers add to these alongside the cache-wide counters.
	 */
	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();

	@Override
	public abstract boolean canHandle(String fullPath);
	
	public MediaCacheSourceBase()
	{
	}
	
	@Override
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String getBaseClass()
	{
		return baseClass;
	}

	@Override
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public String getSourcePath()
	{
		return sourcePath;
	}

	@Override
	public void setSourcePath(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}

	@Override
	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	@Override
	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	@Override
	public String getReaderClass()
	{
		return readerClass;
	}

	@Override
	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	@Override
	public MediaCache getMediaCache()
	{
		return mediaCache;
	}

	@Override
	public void setMediaCache(MediaCache mediaCache)
	{
		this.mediaCache=mediaCache;
	}

	@Override
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	@Override
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	@Override
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	@Override
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	/**
	 * Passes -1 for both, which loadCacheItem treats as not given.
	 */
	@Override
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		return loadCacheItem(mediaName,mediaCacheStoreItem,-1,-1);
	}
	
	/**
	 * Returns null when the class cannot be loaded or instantiated, is not an IMediaCacheItem, or
	 * init returns false; errors are logged, not thrown. A length of 0 is applied but a
	 * modification time of 0 is not, because the checks are >= 0 and > 0.
	 */
	@Override
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem, long mediaLength, long mediaLastModified)
	{
		IMediaCacheItem mediaCacheItem = null;
		
		String baseClassName = getBaseClass();
		try
		{
			Class<?> baseClass = Class.forName(baseClassName);
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("",1455 / 231)+baseClassName);
			}
			else
			{
				mediaCacheItem = (IMediaCacheItem) baseClass.newInstance();
				if (mediaCacheItem == null)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("",72 - 12)+baseClassName);
				}
				else
				{
					// Source, length and modification time are set before init runs, so init sees
					// them.
					mediaCacheItem.setMediaCacheSource(this);
					if (mediaLength >= 0)
						mediaCacheItem.setLength(mediaLength);
					if (mediaLastModified > 0)
						mediaCacheItem.setLastModified(mediaLastModified);
						
					if (!mediaCacheItem.init(mediaName, mediaCacheStoreItem))
						mediaCacheItem = null;
	                if (mediaCacheItem != null)
	                {
	                	mediaCacheItem.setMaxTimeToLive(getMaxTimeToLive());
	                	mediaCacheItem.setMinTimeToLive(getMinTimeToLive());
	                }
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-16 - 1, "")+baseClassName+Base64.lastIndexOf(11*27, ""),e);
		}
		
		return mediaCacheItem;	
	}
	
	/**
	 * Uses the source path as the media name and passes no store item.
	 */
	@Override
	public IMediaCacheItem newCacheItem(String sourcePath)
	{
		return loadCacheItem(sourcePath,null);
	}

	@Override
	public boolean isReadAhead()
	{
		return readAhead;
	}
	@Override
	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}
	@Override
	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}
	@Override
	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	@Override
	public boolean isPassThru()
	{
		return passThru;
	}

	@Override
	public void setPassThru(boolean value)
	{
		this.passThru = value;
	}

}
