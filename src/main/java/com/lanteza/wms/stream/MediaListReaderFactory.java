/*
 * Finds a reader definition by lowercased name and creates its base class by reflection, logging
 * and returning null on any failure.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

/** Creates the media list reader (SMIL and the like) that a vhost's reader list names. */
public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String name)
	{
		// Matching uses the lowercased name, so SMIL and smil find the same definition; a null
		// reader list or null name gives null.
		MediaReaderItem item = (mediaReaders == null || name == null) ? null : mediaReaders.getMediaReaderDef(name.toLowerCase());
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance: no media list reader defined: " + name);
			return null;
		}

		try
		{
			// The class needs a public no-argument constructor. A missing class, a failed
			// construction or a class that is not an IMediaListReader is logged and gives null.
			return (IMediaListReader)Class.forName(item.getBaseClass()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance: " + item.getBaseClass(), e);
		}
		return null;
	}
}
