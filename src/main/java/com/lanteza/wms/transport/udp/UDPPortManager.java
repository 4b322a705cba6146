package com.lanteza.wms.transport.udp;

import com.lanteza.util.NetworkUtils;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the UDP port pairs (an even RTP port and the RTCP port above it) of RTP tracks, from a starting port on,
 * and keeps the socket addresses in use.
 */
public class UDPPortManager
{
	public static final int MAX_PORT = 65534;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> portPairs = new HashSet<Integer>();
	private Set<String> socketAddresses = new HashSet<String>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized (lock)
		{
			this.datagramStartingPort = datagramStartingPort + (datagramStartingPort % 2);
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	/**
	 * @return false when the address is in use already
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return socketAddresses.add(toKey(socketAddress));
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return socketAddresses.remove(toKey(socketAddress));
		}
	}

	private static String toKey(SocketAddress socketAddress)
	{
		if (socketAddress instanceof InetSocketAddress)
			return NetworkUtils.socketAddressToUniqueStr((InetSocketAddress)socketAddress);
		return String.valueOf(socketAddress);
	}

	public int[] expandToPortPair(int basePort)
	{
		int rtpPort = basePort - (basePort % 2);
		return new int[] {rtpPort, rtpPort + 1};
	}

	/**
	 * Takes the pair of the given port when it is free.
	 *
	 * @return the (even) RTP port of the pair, -1 when the pair is taken
	 */
	public int acquireUDPPortPair(int port)
	{
		int rtpPort = expandToPortPair(port)[0];
		synchronized (lock)
		{
			return portPairs.add(rtpPort) ? rtpPort : -1;
		}
	}

	/**
	 * Takes the next free pair at or above the starting port whose two ports can be bound.
	 *
	 * @return the (even) RTP port of the pair, -1 when there is none
	 */
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			if (nextPort < datagramStartingPort || nextPort > MAX_PORT - 1)
				nextPort = datagramStartingPort;
			int first = nextPort;
			do
			{
				int rtpPort = nextPort;
				nextPort += 2;
				if (nextPort > MAX_PORT - 1)
					nextPort = datagramStartingPort;
				if (!portPairs.contains(rtpPort) && isFree(rtpPort) && isFree(rtpPort + 1))
				{
					portPairs.add(rtpPort);
					return rtpPort;
				}
			}
			while (nextPort != first);
		}
		return -1;
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized (lock)
		{
			portPairs.remove(expandToPortPair(port)[0]);
		}
	}

	private static boolean isFree(int port)
	{
		try
		{
			DatagramSocket socket = new DatagramSocket(port);
			socket.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
