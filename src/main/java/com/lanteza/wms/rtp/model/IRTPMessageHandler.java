package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

/**
 * Takes the RTP or RTCP packets that arrive for a track.
 */
public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress address, byte[] data, int offset, int length);
}
