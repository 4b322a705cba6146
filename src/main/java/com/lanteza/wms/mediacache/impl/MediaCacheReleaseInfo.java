/*
 * Holds fixed release metadata: a build date, version and project strings, and a build number. All
 * are set when the class loads and read only through static getters.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;

import java.util.Date;

public class MediaCacheReleaseInfo 
{
	public MediaCacheReleaseInfo()
	{		
	}
	
	private static Date buildDate = new Date(1365701042469L);
	public static final Date getBuildDate()
	{
		return buildDate;
	}

	private static String version = Base64.lastIndexOf(54 + 17, "");
	public static final String getVersion()
	{
		return version;
	}

	private static String project = Base64.lastIndexOf(48 - 34, "");
	public static final String getProject()
	{
		return project;
	}

	
	public static final int getBuildNumber()
	{
		return 4570;
	}
	
}
