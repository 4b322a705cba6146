/*
 * Builds a DVR file system by reflection from a class name and initialises it with the application
 * and the root and content directories. It returns null when the class cannot be loaded or
 * instantiated, or does not implement IDvrFileSystem.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance,String className,String rootDir,String contentDir)
	{
		IDvrFileSystem dvrFileSystem = null;
		
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 47 * 35)+className+Base64.lastIndexOf(35 * 37, ""));
				obj=null;
			}
			dvrFileSystem = (IDvrFileSystem)obj;
			
			// Only an instance of the right type is initialised. A class of the wrong type was
			// already turned into null above.
			if (dvrFileSystem != null)
				dvrFileSystem.init(appInstance,rootDir,contentDir);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 57 * 29), e);
		}

		return dvrFileSystem;
	}

}
