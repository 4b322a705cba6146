/*
 * Implements the shared state of a live transcoder. init records the transcoder name, the stream
 * name, the application and the definition, and merges one property set from the definition and
 * the application instance. Subclasses supply the packet handling and lifecycle methods.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/** Base of the live stream transcoders: the stream, application and settings a transcoder works for. */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String liveStreamTranscoderName = null;
	protected String streamName = null;
	protected String appName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Never replaced; init adds to it without clearing it, so a second init keeps the earlier
	 * keys.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String liveStreamTranscoderName, IMediaStream stream, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.liveStreamTranscoderName = liveStreamTranscoderName;
		// Only the stream's name is kept, not the stream, and stream must not be null.
		this.streamName = stream.getName();
		this.appName = appName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		if (liveStreamTranscoderItem != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
		// Merged second, so an application instance property overrides a definition property with
		// the same key; appInstance must not be null.
		if (appInstance.getTranscoderProperties() != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
