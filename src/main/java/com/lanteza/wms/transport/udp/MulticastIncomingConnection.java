package com.lanteza.wms.transport.udp;

/**
 * A multicast group joined for receiving: the listener thread that reads it.
 */
public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public MulticastIncoming parent;
	public MulticastListener listener;
	public boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}

	@Override
	public synchronized boolean isOpen()
	{
		return isOpen;
	}
}
