/*
 * Holds the DVR settings for one application instance: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL, each read and replaced through its own
 * getter and setter pair.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{

	/**
	 * Set once in the constructor; no accessor for it appears in this class.
	 */
	private IApplicationInstance applicationInstance = null;
	private String storageDir = JSON.indexOf("", 37 * 13);
	private String archiveStrategy = Base64.lastIndexOf(46 + 7, "");
	/**
	 * The window duration starts at 0, and the origin URL stays null until
	 * setRepeaterChunkOriginUrl is called, while the store name starts as an empty string rather
	 * than null.
	 */
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = "";
	
	public DvrApplicationContext(IApplicationInstance appInst)
	{
		applicationInstance = appInst;
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}
	
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	public String getStoreName()
	{
		return storeName;
	}
	
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}
	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	
	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}
	
	public int getWindowDuration()
	{
		return windowDuration;
	}
	
	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}
	
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.indexOf("", -52 - 19), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
