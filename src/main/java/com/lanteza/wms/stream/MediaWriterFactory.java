/*
 * Turns a lower-cased writer name into an instance of the defined class, given its definition and
 * parent stream; unlike reader creation, it sets no properties and tells no application. An
 * unknown or null name, a null list or any exception is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

/** Creates the media writer that a vhost's writer list names for a stream extension. */
public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String name, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		MediaWriterItem item = (mediaWriters == null || name == null) ? null : mediaWriters.getMediaWriterDef(name.toLowerCase());
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance: no media writer defined: " + name);
			return null;
		}

		try
		{
			mediaWriter = (IMediaWriter)Class.forName(item.getBaseClass()).newInstance();
			mediaWriter.setMediaWriterItem(item);
			mediaWriter.setParent(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance: " + item.getBaseClass(), e);
			mediaWriter = null;
		}
		return mediaWriter;
	}
}
