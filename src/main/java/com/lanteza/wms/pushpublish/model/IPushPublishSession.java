/*
 * A push publish session record: type number, publisher implementation, stream, profile name and a
 * context string; type and context string are read-only.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSession
{
	public int getType();

	public IPushPublish getPushPublishImpl();

	public void setPushPublishImpl(IPushPublish pushPublishImpl);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public String getProfile();

	public void setProfile(String profile);

	public String getContextStr();
}
