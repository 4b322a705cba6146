package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Takes the datagrams (MINA ByteBuffers) that arrive on a bound port, and the sessions it can answer through.
 */
public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession transportSession);
	public void sessionClosed(IUDPTransportSession transportSession);
	public void handleMessage(SocketAddress address, Object message);
}
