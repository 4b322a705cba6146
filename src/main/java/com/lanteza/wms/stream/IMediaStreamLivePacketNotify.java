/*
 * Declares a listener handed a stream's live packets one at a time.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamLivePacketNotify
{
	public void onLivePacket(IMediaStream stream, AMFPacket packet);
}
