/*
 * Opens a media list through the media list reader chosen by name, either to return its parsed
 * contents or only to test whether it can be opened. Both methods build the same context before
 * the reader is used: a disconnected stream set up with the application's stream map and empty
 * properties, tied to the HTTP session and named after the list file. They then run the reader
 * through init, then open against the storage path, then close.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils 
{
	/**
	 * Returns null when the factory has no reader for readerName; otherwise returns whatever list
	 * the reader produced after open, which is read before the reader is closed. Exceptions from
	 * init, open or getMediaList are not caught here and reach the caller.
	 */
	static public MediaList parseMediaList(IApplicationInstance appInstance, String mediaListFile, String readerName, IHTTPStreamerSession httpSession)
	{
		MediaList result = null;
		IVHost vhost = appInstance.getVHost();
		MediaStreamMap streams = appInstance.getStreams();
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), readerName);
		if (mediaListReader != null)
		{
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setHTTPStreamerSession(httpSession);
			stream.setName(mediaListFile, null, readerName, null, 0, -1, 1);
	
			String storageDir = appInstance.getStreamStoragePath();
			mediaListReader.init(appInstance, stream, readerName, storageDir, mediaListFile, httpSession);
			mediaListReader.open(storageDir, mediaListFile);
			
			result = mediaListReader.getMediaList();
			
			mediaListReader.close();
		}
		return result;
	}
	
	/**
	 * Reports existence as whether the reader is open after open() is called, so a missing or
	 * unreadable list gives false. Any exception also gives false instead of propagating.
	 */
	static public boolean doesMediaListExist(IApplicationInstance appInstance, String mediaListFile, String readerName, IHTTPStreamerSession httpSession)
	{
		
		boolean result = false;
		IMediaListReader mediaListReader = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			MediaStreamMap streams = appInstance.getStreams();
			mediaListReader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), readerName);
			if (mediaListReader != null)
			{
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setHTTPStreamerSession(httpSession);
				stream.setName(mediaListFile, null, readerName, null, 0, -1, 1);
		
				String storageDir = appInstance.getStreamStoragePath();
				mediaListReader.init(appInstance, stream, readerName, storageDir, mediaListFile, httpSession);
				mediaListReader.open(storageDir, mediaListFile);
				
				result = mediaListReader.isOpen();
			}
			
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			// The finally block runs even after the early return in the catch, so the reader is
			// closed on every path once the factory has supplied one, including when open failed.
			if(mediaListReader!=null)
			{
				mediaListReader.close();
				mediaListReader=null;
			}
		}
		
		return result;
	}
}
