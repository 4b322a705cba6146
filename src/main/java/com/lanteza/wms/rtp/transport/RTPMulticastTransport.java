/*
 * bind records one Binding per returned address, joining a multicast group through the incoming
 * transport and connecting to one through the outgoing transport, each only when that address is
 * multicast and its port positive. The handler is told of the outgoing session at bind and of its
 * close at unbind. The bindings map, locked on itself, is the only shared state; entries are
 * removed under the lock and released outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.IUDPTransportIncomingConnection;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Multicast UDP for RTP tracks: joins the group a track receives from, and sends to the group it is played to,
 * through the vhost's multicast transports.
 */
public class RTPMulticastTransport extends UDPTransportBase
{
	/**
	 * What one bind call set up, kept so unbind can release exactly that; either connection may be
	 * null.
	 */
	private static class Binding
	{
		IUDPTransportIncomingConnection incoming;
		IUDPTransportOutgoingConnection outgoing;
		IUDPMessageHandler handler;
		IUDPTransportSession session;
	}

	/**
	 * Adapts an outgoing multicast connection to the session interface; the address argument is
	 * ignored because the connection already targets its group.
	 */
	private static class OutgoingSession implements IUDPTransportSession
	{
		private IUDPTransportOutgoingConnection connection;

		OutgoingSession(IUDPTransportOutgoingConnection connection)
		{
			this.connection = connection;
		}

		@Override
		public void write(byte[] buffer, int offset, int length, SocketAddress address)
		{
			connection.sendMessage(buffer, offset, length);
		}
	}

	private Map<InetSocketAddress, Binding> bindings = new HashMap<InetSocketAddress, Binding>();

	private final UDPTransportManager getTransportManager()
	{
		return rtpContext == null ? null : rtpContext.getUDPTransportManager();
	}

	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String inAddress, int inPort, String outAddress, int outPort, int direction)
	{
		// The map key comes from the inbound address and port even when nothing is joined, so
		// unbind must be given the returned value.
		InetSocketAddress address = inAddress == null ? new InetSocketAddress(inPort) : new InetSocketAddress(inAddress, inPort);
		UDPTransportManager manager = getTransportManager();
		// Without a manager nothing is bound or recorded, yet the address is still returned; a
		// later unbind of it finds no entry and does nothing.
		if (manager == null)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error("RTPMulticastTransport.bind[" + loggingContextStr + "]: no UDP transport manager");
			return address;
		}

		Binding binding = new Binding();
		binding.handler = messageHandler;
		// A null or unicast inbound address joins nothing here.
		if (inAddress != null && NetworkUtils.isAddressMulticast(inAddress) && inPort > 0)
			binding.incoming = manager.getMulticastIncoming().bind(config, messageHandler, inAddress, inPort);
		if (outAddress != null && NetworkUtils.isAddressMulticast(outAddress) && outPort > 0)
		{
			binding.outgoing = manager.getMulticastOutgoing().connect(config, outAddress, outPort);
			// sessionOpened is called only when connect gave a connection, and unbind calls
			// sessionClosed only in that same case, so opens and closes pair up.
			if (binding.outgoing != null)
			{
				binding.session = new OutgoingSession(binding.outgoing);
				messageHandler.sessionOpened(binding.session);
			}
		}
		synchronized (bindings)
		{
			// A second bind on the same address replaces the earlier entry; only the latest
			// binding is released by unbind.
			bindings.put(address, binding);
		}
		return address;
	}

	private final void unbind(Binding binding)
	{
		UDPTransportManager manager = getTransportManager();
		// With no manager, nothing is released.
		if (binding == null || manager == null)
			return;
		if (binding.incoming != null)
			manager.getMulticastIncoming().unbind(binding.incoming);
		if (binding.outgoing != null)
		{
			manager.getMulticastOutgoing().disconnect(binding.outgoing);
			binding.handler.sessionClosed(binding.session);
		}
	}

	@Override
	public void unbind(InetSocketAddress address)
	{
		Binding binding;
		// Removing under the lock and releasing outside it keeps network calls and handler
		// callbacks from running while the map is locked.
		synchronized (bindings)
		{
			binding = bindings.remove(address);
		}
		unbind(binding);
	}

	@Override
	public void unbindAll()
	{
		Binding[] all;
		synchronized (bindings)
		{
			// Copying then clearing in one locked step means each binding is released once, even
			// if unbind runs at the same time.
			all = bindings.values().toArray(new Binding[0]);
			bindings.clear();
		}
		for (Binding binding : all)
			unbind(binding);
	}
}
