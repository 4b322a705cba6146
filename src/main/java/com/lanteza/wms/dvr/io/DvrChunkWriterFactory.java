/*
 * Builds a chunk writer by reflection from a class name and initialises it with the application,
 * stream, file system and subdirectory. It returns null when the class cannot be loaded or
 * instantiated, or does not implement IDvrChunkWriter.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance,IMediaStream stream,String className,IDvrFileSystem fileSystem,String subDir)
	{
		IDvrChunkWriter dvrChunkWriter = null;
		
		try
		{
			Object obj = Class.forName(className).newInstance();
			// A wrong type is logged and turned into null, so the cast below passes and init is
			// skipped.
			if (!(obj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(2 + 123, "")+className+JSON.indexOf("", 21 + 62));
				obj=null;
			}
			dvrChunkWriter = (IDvrChunkWriter)obj;
			
			if (dvrChunkWriter != null)
				dvrChunkWriter.init(appInstance, stream,fileSystem,subDir);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(122 - 70, ""), e);
		}

		return dvrChunkWriter;
	}
}
