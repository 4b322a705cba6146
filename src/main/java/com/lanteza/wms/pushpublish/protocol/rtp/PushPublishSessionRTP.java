/*
 * An RTP push publish session, set apart from others by type number 2.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

public class PushPublishSessionRTP extends PushPublishSessionBase
{
	public PushPublishSessionRTP()
	{
		this.type = 2;
	}
}
