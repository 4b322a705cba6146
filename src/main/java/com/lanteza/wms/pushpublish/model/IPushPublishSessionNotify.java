/*
 * Listener told, with a name and the media stream, when a push publish session is created and when
 * it is destroyed.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String name, IMediaStream stream, IPushPublishSession session);

	public void onPushPublishSessionDestroy(String name, IMediaStream stream, IPushPublishSession session);
}
