/*
 * Keeps one bound socket per local address, keyed by its unique string, all on one acceptor made
 * on demand. bind adds a transport's handler to the shared port, and unbind removes it and unbinds
 * the socket once no handler is left. Both methods are synchronized, so the port map and the
 * acceptor change under one monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPTransportShared;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * Lets the tracks of several streams share one UDP port: the port is bound once and every datagram that arrives on
 * it goes to all the handlers bound to it (each depacketizer keeps to its own source).
 */
public class UDPPortSharingManager
{
	/**
	 * The adapter fans datagrams out to the handlers; the map records which handler each transport
	 * added, so that unbind removes the right one.
	 */
	private static class SharedPort
	{
		RTPUDPTransportMina.HandlerAdapter adapter;
		Map<UDPTransportShared, IUDPMessageHandler> handlers = new HashMap<UDPTransportShared, IUDPMessageHandler>();
	}

	private DatagramAcceptor acceptor = null;
	private Map<String, SharedPort> ports = new HashMap<String, SharedPort>();

	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}

	/**
	 * @return true when the port is left to the system to choose
	 */
	public boolean isPortAutoAssigned(int port)
	{
		return port <= 0;
	}

	public synchronized void bind(UDPTransportShared transport, InetSocketAddress address, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		String key = NetworkUtils.socketAddressToUniqueStr(address);
		SharedPort port = ports.get(key);
		if (port == null)
		{
			port = new SharedPort();
			port.adapter = new RTPUDPTransportMina.HandlerAdapter(messageHandler);
			try
			{
				// Made on the first bind with that call's executor; every later bind reuses it,
				// whatever executor it passes.
				if (acceptor == null)
					acceptor = executor == null ? new DatagramAcceptor() : new DatagramAcceptor(executor);
				acceptor.bind(address, port.adapter, RTPUDPTransportMina.createAcceptorConfig(config));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error("UDPPortSharingManager.bind: " + address + ": " + e.toString(), e);
				// On failure nothing is recorded, so the next bind for this address tries again.
				return;
			}
			ports.put(key, port);
		}
		else
			port.adapter.addHandler(messageHandler);
		port.handlers.put(transport, messageHandler);
	}

	public synchronized void unbind(UDPTransportShared transport, InetSocketAddress address)
	{
		String key = NetworkUtils.socketAddressToUniqueStr(address);
		SharedPort port = ports.get(key);
		if (port == null)
			return;
		IUDPMessageHandler handler = port.handlers.remove(transport);
		// The socket is unbound only when removeHandler returns 0; a transport with no handler
		// here changes nothing.
		if (handler != null && port.adapter.removeHandler(handler) == 0)
		{
			ports.remove(key);
			RTPUDPTransportMina.unbind(acceptor, address);
		}
	}
}
