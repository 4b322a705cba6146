/*
 * Builds a transcoder for one stream by loading the definition's class by name. It then sets the
 * type, raises the create event, calls init and raises the init event, in that order. Any failure
 * to load, construct or cast the class is logged and gives null, with no events raised.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/** Creates and starts the live stream transcoder a vhost's transcoder list names, for one stream. */
public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem item, int transcoderType)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		ILiveStreamTranscoder transcoder = null;
		try
		{
			// The cast is inside the try, so a class that is not an ILiveStreamTranscoder is
			// logged and returns null too.
			transcoder = (ILiveStreamTranscoder)Class.forName(item.getBaseClass()).newInstance();
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + appInstance.getContextStr() + "/" + stream.getName() + "]: " + item.getBaseClass(), e);
			return null;
		}

		transcoder.setTranscoderType(transcoderType);
		appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);
		// Init gets the definition's name as the transcoder name and the application's name, not
		// the instance's.
		transcoder.init(item.getName(), stream, appInstance.getApplication().getName(), appInstance, item);
		appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		return transcoder;
	}
}
