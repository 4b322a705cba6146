/*
 * Builds a chunk reader by reflection from a class name and initialises it with the application,
 * stream, file system and subdirectory. When the reader also tracks I/O performance and a stream
 * is given, it is handed the stream's counter, plus the client's total counter if the stream has a
 * client.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> loggerClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance,IMediaStream stream,String className,IDvrFileSystem fileSystem,String subDir)
	{
		IDvrChunkReader dvrChunkReader = null;
		
		try
		{
			// Class.forName plus newInstance needs a public no-argument constructor. A missing
			// class or failed construction falls into the catch below, is logged, and leaves the
			// result null.
			Object obj = Class.forName(className).newInstance();
			// Setting obj to null lets the cast below succeed on null and skip init, so a class of
			// the wrong type yields null rather than a ClassCastException.
			if (!(obj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 1129 / 234)+className+JSON.indexOf("", 37 - 31));
				obj=null;
			}
			dvrChunkReader = (IDvrChunkReader)obj;
			
			if (dvrChunkReader != null)
			{
				dvrChunkReader.init(appInstance, stream,fileSystem,subDir);
				// Callers that pass a null stream, such as loadChunkBytes, get no trackers set.
				if (dvrChunkReader instanceof ITrackRandomAccessReaderPerformance && stream!=null)
				{
					((ITrackRandomAccessReaderPerformance)dvrChunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance)dvrChunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 50 - 24), e);
		}

		return dvrChunkReader;
	}
}
