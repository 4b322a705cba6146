package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.transport.udp.MulticastIncoming;
import com.lanteza.wms.transport.udp.MulticastOutgoing;
import com.lanteza.wms.transport.udp.UnicastOutgoing;
import com.lanteza.wms.vhost.IVHost;

/**
 * The UDP transports of a vhost (multicast in and out, unicast out) and the number of processors each uses.
 */
public class UDPTransportManager
{
	private int unicastIncomingProcessorCount = 1;
	private int unicastOutgoingProcessorCount = 1;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private MulticastIncoming multicastIncoming = null;
	private MulticastOutgoing multicastOutgoing = null;
	private UnicastOutgoing unicastOutgoing = null;

	public synchronized void init(IVHost vhost)
	{
		multicastIncoming = new MulticastIncoming();
		multicastIncoming.init(multicastIncomingProcessorCount, vhost);
		multicastOutgoing = new MulticastOutgoing();
		multicastOutgoing.init(multicastOutgoingProcessorCount, vhost);
		unicastOutgoing = new UnicastOutgoing();
		unicastOutgoing.init(unicastOutgoingProcessorCount, vhost);
	}

	/**
	 * Called on the vhost's idle: the transports do their work on their own threads, so there is nothing to do here.
	 */
	public void doIdle()
	{
	}

	public synchronized MulticastIncoming getMulticastIncoming()
	{
		return multicastIncoming;
	}

	public synchronized MulticastOutgoing getMulticastOutgoing()
	{
		return multicastOutgoing;
	}

	public synchronized UnicastOutgoing getUnicastOutgoing()
	{
		return unicastOutgoing;
	}

	public void setUnicastIncomingProcessorCount(int count)
	{
		this.unicastIncomingProcessorCount = Math.max(1, count);
	}

	public void setUnicastOutgoingProcessorCount(int count)
	{
		this.unicastOutgoingProcessorCount = Math.max(1, count);
	}

	public void setMulticastIncomingProcessorCount(int count)
	{
		this.multicastIncomingProcessorCount = Math.max(1, count);
	}

	public void setMulticastOutgoingProcessorCount(int count)
	{
		this.multicastOutgoingProcessorCount = Math.max(1, count);
	}
}
