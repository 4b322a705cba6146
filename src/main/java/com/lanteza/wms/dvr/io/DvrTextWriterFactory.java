/*
 * Builds a DVR text writer by reflection from a class name and initialises it with the
 * application, stream, file system and subdirectory. It returns null when the class cannot be
 * loaded or instantiated, or does not implement IDvrTextWriter.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance,IMediaStream stream,String className,IDvrFileSystem fileSystem,String subDir)
	{
		IDvrTextWriter dvrTextWriter = null;
		
		try
		{
			Object obj = Class.forName(className).newInstance();
			// A class of the wrong type is logged and set to null, which makes the cast below
			// succeed and skips init.
			if (!(obj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-61 - -4, "")+className+JSON.indexOf("", 117 + 81));
				obj=null;
			}
			dvrTextWriter = (IDvrTextWriter)obj;
			
			if (dvrTextWriter != null)
				dvrTextWriter.init(appInstance, stream,fileSystem,subDir);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(1 + 27, ""), e);
		}

		return dvrTextWriter;
	}
}
