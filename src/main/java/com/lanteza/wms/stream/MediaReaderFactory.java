/*
 * Turns a reader name into a configured reader: the lower-cased name selects a definition, whose
 * class is loaded and instantiated by name. The new reader is then given the definition and fresh
 * properties filled from it and from the application instance. An unknown or null name, a null
 * list or any exception is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/** Creates the media reader that a vhost's reader list names for a stream extension. */
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String name)
	{
		IMediaReader mediaReader = null;
		MediaReaderItem item = (mediaReaders == null || name == null) ? null : mediaReaders.getMediaReaderDef(name.toLowerCase());
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: no media reader defined: " + name);
			return null;
		}

		try
		{
			mediaReader = (IMediaReader)Class.forName(item.getBaseClass()).newInstance();

			WMSProperties props = new WMSProperties();
			WMSProperties.cloneProperties(item.getProperties(), props);
			if (appInstance != null)
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
			mediaReader.setMediaReaderItem(item);
			mediaReader.setProperties(props);

			// The notice comes after the item and properties are set, so whoever receives it sees
			// a fully configured reader.
			if (appInstance != null)
				appInstance.notifyMediaReaderCreate(mediaReader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + item.getBaseClass(), e);
			mediaReader = null;
		}
		return mediaReader;
	}
}
