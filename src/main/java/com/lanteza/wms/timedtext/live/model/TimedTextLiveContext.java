/*
 * Context handed to live caption providers, naming the application instance and the stream. Both
 * fields are public and can be changed directly.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextLiveContext implements ITimedTextContext
{
	public IApplicationInstance appInstance = null;
	public String streamName = null;

	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
