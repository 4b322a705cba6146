/*
 * A sending UDP connection: it sends datagram bytes and reports whether it is open or multicast.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buffer, int offset, int length);
	public boolean isOpen();
	public boolean isMulticast();
}
