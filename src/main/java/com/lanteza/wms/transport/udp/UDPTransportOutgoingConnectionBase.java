/*
 * Base state for an outgoing UDP connection: parent, open flag and multicast flag. isOpen() reads
 * the open flag under the connection's own lock.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	@Override
	public synchronized boolean isOpen()
	{
		return isOpen;
	}

	@Override
	public boolean isMulticast()
	{
		return isMulticast;
	}
}
