/*
 * Builds a DVR text reader by reflection from a class name and initialises it with the
 * application, stream, file system and subdirectory. It returns null when the class cannot be
 * loaded or instantiated, or does not implement IDvrTextReader.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;
	
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String subDir, IMediaStream stream)
	{
		IDvrTextReader dvrTextReader = null;
		
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 40 + 103)+className+JSON.indexOf("", 45 + 33));
				obj=null;
			}
			dvrTextReader = (IDvrTextReader)obj;
			
			// The stream is the last factory parameter but the second init argument, so keep this
			// order when editing either signature.
			if (dvrTextReader != null)
				dvrTextReader.init(appInstance, stream, fileSystem, subDir);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 117 + 106), e);
		}

		return dvrTextReader;
	}
}
