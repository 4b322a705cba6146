/*
 * Carries what a timed text read from a media source needs: the media reader, a random access
 * reader class name, the application instance, the media location split into base path, name and
 * extension, the stream and the request. The constructor copies these into public fields without
 * checking them. The class meets ITimedTextContext only through getAppInstance, which returns
 * whatever appInstance currently holds.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

public class TimedTextMediaReaderContext implements ITimedTextContext
{
	/**
	 * Every field is public, so callers may reassign it after construction or leave it null; no
	 * code here validates a field.
	 */
	public IMediaReader mediaReader = null;
	public String randomAccessReaderClass = null;
	public IApplicationInstance appInstance = null;
	public String basePath = null;
	public String mediaName = null;
	public String mediaExtension = null;
	public IMediaStream stream = null;
	public TimedTextRequest captionRequest = null;

	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension,
			IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
