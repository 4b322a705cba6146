/*
 * Opens one connected datagram socket per destination and ties each connection to one of a fixed
 * set of shared UDPSenders, the one with the fewest live connections. sendMessage hands data to
 * that sender, and handleSendMessage writes it to the socket. The lock object guards the
 * connection list and the per-sender counts.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Datagram connections that send to one unicast address and port each, spread over a number of senders.
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	public static class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
	{
		public DatagramSocket socket;
		public UDPSender sender;
		/**
		 * Index into the parent's sender arrays; disconnect uses it to lower that sender's count.
		 */
		public int senderIndex;

		public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramSocket socket, UDPSender sender, int senderIndex)
		{
			this.parent = parent;
			this.socket = socket;
			this.sender = sender;
			this.senderIndex = senderIndex;
		}

		/**
		 * Shares the connection's monitor with disconnect's close, so a send either finishes
		 * before the close or sees isOpen false and is skipped. Send errors are logged, not
		 * thrown.
		 */
		@Override
		public synchronized void handleSendMessage(byte[] buffer, int offset, int length)
		{
			try
			{
				if (isOpen)
					socket.send(new DatagramPacket(buffer, offset, length));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoingConnection.handleSendMessage: " + e.toString(), e);
			}
		}

		@Override
		public void sendMessage(byte[] buffer, int offset, int length)
		{
			if (isOpen())
				sender.handleMessage(this, buffer, offset, length);
		}
	}

	/**
	 * Parallel arrays: senderCounts[i] is the number of live connections on senders[i]. init
	 * replaces both.
	 */
	private UDPSender[] senders = new UDPSender[1];
	private int[] senderCounts = new int[1];
	private Executor executor = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();

	@Override
	public void init(int connectors, IVHost vhost)
	{
		// A connector count of zero or less still gets one sender slot.
		int count = Math.max(1, connectors);
		senders = new UDPSender[count];
		senderCounts = new int[count];
		executor = vhost == null ? null : vhost.getTransportThreadPool().getExecutor();
	}

	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket();
			if (config != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setSendBufferSize(config.getSendBufferSize());
			}
			// Connecting fixes the destination, which is why handleSendMessage can send packets
			// built without an address.
			socket.connect(new InetSocketAddress(address, port));
			synchronized (lock)
			{
				int index = 0;
				// Takes the lowest count, keeping the earliest on ties: counts 2,1,1 give index 1.
				for (int i = 1; i < senders.length; i++)
				{
					if (senderCounts[i] < senderCounts[index])
						index = i;
				}
				// A sender is made only when its slot is first chosen.
				if (senders[index] == null)
					senders[index] = new UDPSender(executor);
				senderCounts[index]++;
				UnicastOutgoingConnection connection = new UnicastOutgoingConnection(this, socket, senders[index], index);
				connections.add(connection);
				return connection;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + address + ":" + port + ": " + e.toString(), e);
			// On any failure the socket is closed and null is returned.
			if (socket != null)
				socket.close();
		}
		return null;
	}

	@Override
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection found = null;
		synchronized (lock)
		{
			// Only a listed connection is removed, so disconnecting the same one twice lowers its
			// count once.
			if (connection instanceof UnicastOutgoingConnection && connections.remove(connection))
			{
				found = (UnicastOutgoingConnection)connection;
				senderCounts[found.senderIndex]--;
			}
		}
		if (found != null)
		{
			// Closed outside the list lock, so waiting for a send in progress does not hold up
			// connect or other disconnects.
			synchronized (found)
			{
				found.isOpen = false;
				found.socket.close();
			}
		}
	}

	@Override
	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connections.size();
		}
	}
}
