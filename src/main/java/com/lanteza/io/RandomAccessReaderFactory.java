package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Makes the random access reader of the named class (DirectRandomAccessReader when none is named)
 * and initialises it for a media file, counting its reads for the stream and its client.
 */
public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			if (className == null || className.trim().length() == 0)
				reader = new DirectRandomAccessReader();
			else
				reader = (IRandomAccessReader)Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
			if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
			{
				((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
				IClient client = stream.getClient();
				if (client != null)
					((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance: " + className + ": " + mediaName, e);
			reader = null;
		}
		return reader;
	}
}
