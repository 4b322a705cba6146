/*
 * Contract for one push publisher. init takes the application instance, the source stream name and
 * stream, the source and destination profile maps and a warning flag; connect, disconnect and
 * resetConnection drive its outgoing link, and createPushPublishSession makes its session object.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublish
{
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> srcProfileData, HashMap<String, String> dstProfileData, boolean warningCheck);

	public IPushPublishSession createPushPublishSession();

	public void connect();

	public void disconnect();

	public void resetConnection();

	public int getPushPublishType();

	public void setReconnectWaitTime(int reconnectWaitTime);

	public String getContextStr();
}
