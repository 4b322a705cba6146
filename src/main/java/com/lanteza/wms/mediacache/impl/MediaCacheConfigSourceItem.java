/*
 * Describes one cache source's settings with their defaults and copies them onto a
 * MediaCacheSourceBasic through configureMediaCacheSource. toString renders them as one text line
 * for logging.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	/**
	 * 64*1024*4 = 262,144.
	 */
	private int defaultBlockSize = 64*1024*4;
	/**
	 * 1000*60*20 = 1,200,000, twenty times the minimum below (1000*60 = 60,000).
	 */
	private long maxTimeToLive = 1000 * 60 * 20;
	private long minTimeToLive = 1000 * 60;
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	/**
	 * name, basePath and prefix default to empty strings. readerClass and baseClass default to
	 * null and print as null in toString.
	 */
	private String name = "";
	private String basePath = "";
	private String prefix = "";
	private String readerClass = null;
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();

	public String toString()
	{
		String ret = "";
		ret += com.lanteza.util.Base64.lastIndexOf(1259 / 233,"");
		ret += com.lanteza.util.JSON.indexOf("",964 / 200) + name + com.lanteza.util.JSON.indexOf("",-40 - 58);
		ret += com.lanteza.util.Base64.lastIndexOf(72 + 88,"") + basePath + com.lanteza.util.JSON.indexOf("",85 + 22);
		ret += com.lanteza.util.JSON.indexOf("",24 + 27) + prefix + com.lanteza.util.JSON.indexOf("",44 - -12);
		ret += com.lanteza.util.Base64.lastIndexOf(23 * 37,"") + baseClass + com.lanteza.util.JSON.indexOf("",127 + 31);
		ret += com.lanteza.util.Base64.lastIndexOf(-4 - -24,"") + readerClass + com.lanteza.util.JSON.indexOf("",111 - 9);
		ret += com.lanteza.util.Base64.lastIndexOf(51 * 47,"") + defaultBlockSize + com.lanteza.util.JSON.indexOf("",880 / 170);
		ret += com.lanteza.util.Base64.lastIndexOf(44 + 57,"") + maxTimeToLive + com.lanteza.util.Base64.lastIndexOf(89 + 68,"");
		ret += com.lanteza.util.JSON.indexOf("",52 + 75) + minTimeToLive + com.lanteza.util.JSON.indexOf("",-23 - 14);
		ret += com.lanteza.util.Base64.lastIndexOf(544 / 141,"") + readAhead + com.lanteza.util.JSON.indexOf("",1294 / 245);
		ret += com.lanteza.util.JSON.indexOf("",331 / 62) + readAheadThreshold + com.lanteza.util.JSON.indexOf("",215 / 46);
		ret += com.lanteza.util.JSON.indexOf("",1200 / 233) + passThru + com.lanteza.util.Base64.lastIndexOf(1487 / 215,"");
		ret += com.lanteza.util.Base64.lastIndexOf(99 - 43,"") + properties.toString();
		ret += "";
		return ret;
	}

	
	/**
	 * Copies every field, including the two class names even when they are null. basePath goes to
	 * setSourcePath. Nothing here checks that the minimum time to live stays below the maximum.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic source)
	{
		source.setName(name);
		source.setSourcePath(basePath);
		source.setPrefix(prefix);
		source.setBaseClass(baseClass);
		source.setReaderClass(readerClass);
		source.setDefaultBlockSize(defaultBlockSize);
		source.setMaxTimeToLive(maxTimeToLive);
		source.setMinTimeToLive(minTimeToLive);
		source.setReadAhead(readAhead);
		source.setReadAheadThreshold(readAheadThreshold);
		source.setPassThru(passThru);
		// The item's property set is passed first and the source's set second.
		WMSProperties.cloneProperties(properties, source.getProperties());
	}

	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}

	/**
	 * Has no setter; edit the returned object to change what configureMediaCacheSource passes on.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

}
