/*
 * Holds two connection settings with defaults: a processor count of 2 and a HostPortConfig created
 * empty here.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/** A vhost's settings for the connections its media casters open. */
public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = 2;
	/**
	 * There is no setter for this field; callers change the returned HostPortConfig in place.
	 */
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
