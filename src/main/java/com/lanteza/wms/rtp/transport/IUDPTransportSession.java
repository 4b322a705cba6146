package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Sends datagrams from a bound port; to the session's peer when the address is null.
 */
public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int length, SocketAddress address);
}
