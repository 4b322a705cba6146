/*
 * Reader for one timed-text source of a stream. init supplies the application, stream, reader
 * name, base path and media name, and properties and a reader item configure it. exists, open and
 * close manage the source, and getTimedText returns its content as a TimedTextRepresentation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName);
	public void setProperties(WMSProperties props);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public boolean exists();
	public void open();
	public void close();
	public boolean isOpen();
	public boolean hasValidContents();
	public String getPath();
	public String getMediaExtension();
	public TimedTextRepresentation getTimedText();
}
