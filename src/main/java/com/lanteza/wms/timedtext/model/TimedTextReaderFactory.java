/*
 * Builds timed text readers from media reader definitions. The short getInstance looks a
 * definition up by name on the application's virtual host and delegates to the full one. The full
 * one instantiates the class named by the definition, gives it the definition and a merged
 * property set, then initializes it against a newly created disconnected media stream. A null
 * application, virtual host or definition, and a class that cannot be loaded or instantiated, all
 * lead to a null result.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> logClass = TimedTextReaderFactory.class;

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String basePath, String mediaName, String mediaReaderName)
	{
		ITimedTextReader ttr = null;
		if (appInstance != null && mediaReaderItem != null)
		{
			ttr = createReader(appInstance, mediaReaderItem);
			if (ttr != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// Each reader gets its own disconnected stream, which the reader base's init then
				// uses as its lock.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(mediaName, null, mediaReaderName, null, 0, -1, 1);
				ttr.init(appInstance, stream, mediaReaderName, basePath, mediaName);
			}
		}
		return ttr;
	}

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String mediaName, String mediaReaderName)
	{
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		
		// Null for an unknown reader name; the full getInstance then returns null without creating
		// anything.
		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(mediaReaderName);

		return getInstance(appInstance, mediaReaderItem, basePath, mediaName, mediaReaderName);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		ITimedTextReader ttr = null;
		try
		{
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(34 - -51, "") + mediaReaderItem);
				return ttr;
			}

			// Coerce to ensure we've got an ITimedTextReader
			Class<?> readerClass = Class.forName(mediaReaderItem.getBaseClass());
			ttr = (ITimedTextReader) readerClass.newInstance();
			if (ttr != null)
			{
				if (!(ttr instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 25 * 13) + readerClass + JSON.indexOf("", 45 * 49));
					return null;
				}

				WMSProperties mediaReaderProperties = new WMSProperties();
				// Merged into a new property set, with the definition's properties copied first
				// and the application-level media reader properties second.
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), mediaReaderProperties);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mediaReaderProperties);
				// Done here, before getInstance calls init, because init reads the file extension
				// from this item.
				ttr.setMediaReaderItem(mediaReaderItem);
				ttr.setProperties(mediaReaderProperties);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", -53 - -26) + readerClass + Base64.lastIndexOf(3 * 61, ""));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1246 / 200, ""), e);
		}
		return ttr;
	}
}
