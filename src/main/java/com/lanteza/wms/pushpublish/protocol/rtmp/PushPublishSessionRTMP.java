/*
 * An RTMP push publish session, set apart from others by type number 1.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	public PushPublishSessionRTMP()
	{
		this.type = 1;
	}
}
