/*
 * Declares a reader that opens a media list by base path and media name and returns it as a
 * MediaList. Its init ties it to the application instance, stream and HTTP session.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerName, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public MediaList getMediaList();
	public void close();
}
