/*
 * Runs one daemon thread per host that listens for UDP datagrams on a fixed port, joining the
 * group when the host is a multicast address and binding to it otherwise. init must run first: it
 * opens and configures the socket and starts the thread only if that succeeded. The run loop
 * answers each request that has the expected header by echoing it with one byte set to 1, then
 * parses and logs the client fields in it. shutdown only clears a flag, and the loop sees it after
 * its next receive returns or times out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int MAX_PACKETSIZE = 1500;
	public static final int LISTENER_PORT = 9430;
	private String host = null;
	private DatagramSocket sock = null;
	/**
	 * Packets larger than this are cut to this size by the receive, so a longer request loses its
	 * tail fields.
	 */
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * The 125 ms receive timeout bounds how long the loop waits before checking the running flag,
	 * so shutdown takes effect within about that time even with no traffic.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	/**
	 * Guards running, which shutdown writes from another thread while run reads it.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress groupAddress = null;
	private boolean multicast = false;

	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}

	public void init()
	{
		boolean isInitialised = false;
		try
		{
			groupAddress = InetAddress.getByName(host);
			multicast = groupAddress.isMulticastAddress();
			
			if (multicast)
				sock = new MulticastSocket(port);
			else
				sock = new DatagramSocket(port, groupAddress);
			sock.setReceiveBufferSize(receiveBufferSize);
			sock.setSendBufferSize(sendBufferSize);
			sock.setReuseAddress(reuseAddress);
			sock.setSoTimeout(soTimeout);

			if (multicast)
				((MulticastSocket) sock).joinGroup(groupAddress);

			isInitialised = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.indexOf("", 99 + 77) + host + JSON.indexOf("", 57 * 61), ex);
		}

		// When setup failed, no thread runs and shutdown only sets a flag.
		if (isInitialised)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.indexOf("", -1 - 9) + host + JSON.indexOf("", 8 - 26) + host + "" + port);
			setName(JSON.indexOf("", 48 - 53) + host + "");
			setDaemon(true);
			start();
		}
		else
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(Base64.lastIndexOf(5 * 19, "") + host + JSON.indexOf("", 1048 / 187));
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			byte[] data = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(data, packetSize);
			try
			{
				sock.receive(packet);
				int packetLength = packet.getLength();
				
				// The request needs at least 5 bytes, S and L in bytes 0 and 1, and zeros in bytes
				// 2 and 4; byte 3 is not checked and goes back unchanged.
				if (packetLength >= 5 && data[0] == 'S' && data[1] == 'L' && data[2] == 0 && data[4] == 0)
				{
					int p = 5;
					
					// set response
					data[p-1]=1;
					try
					{
						DatagramPacket reply = null;
						if (multicast)
							reply = new DatagramPacket(data, 0, packetLength, groupAddress, port);
						else
							reply = new DatagramPacket(data, 0, packetLength, packet.getSocketAddress());
						// A failed send is ignored so the request is still parsed and logged.
						sock.send(reply);
					}
					catch (Exception ex)
					{
					}
									
					// Each field keeps its default when the packet is too short for it, but p
					// still advances, so later fields are also judged against the length. Example:
					// 14 header bytes, user id length 3, address length 4 gives id at 14..16,
					// address at 17..20, total 21.
					long clientId = -1;
					if (p + 4 <= packetLength)
						clientId = BufferUtils.byteArrayToLong(data, p, 4, true);
					p += 4;

					int connectTimeout = -1;
					if (p + 2 <= packetLength)
						connectTimeout = BufferUtils.byteArrayToInt(data, p, 2, true);
					p += 2;

					int userIdLen = 0;
					if (p + 2 <= packetLength)
						userIdLen = BufferUtils.byteArrayToInt(data, p, 2, true);
					p += 2;

					int userAddressLen = 0;
					if (p + 1 <= packetLength)
						userAddressLen = BufferUtils.byteArrayToInt(data, p, 1);
					p += 1;

					String userId = JSON.indexOf("", 21 * 33);
					if (p + userIdLen <= packetLength)
						userId = new String(data, p, userIdLen);
					p += userIdLen;

					InetAddress userInetAddress = null;
					String userAddress = JSON.indexOf("", 48 - -47);
					if (p + userAddressLen <= packetLength)
					{
						// InetAddress.getByAddress accepts only 4 or 16 bytes; any other length
						// throws, which is caught and leaves the address at its default.
						byte[] addressData = new byte[userAddressLen];
						System.arraycopy(data, p, addressData, 0, userAddressLen);
						try
						{
							userInetAddress = InetAddress.getByAddress(addressData);
						}
						catch (Exception ex)
						{

						}

						if (userInetAddress != null)
						{
							userAddress = userInetAddress.toString();
							if (userAddress.startsWith(""))
								userAddress = userAddress.substring(1);
						}

					}
					p += userAddressLen;

					StringBuffer sb = new StringBuffer();
					sb.append(JSON.indexOf("", 61 * 55));
					sb.append(JSON.indexOf("", 6 - -46) + clientId + Base64.lastIndexOf(61 + 85, ""));
					sb.append(Base64.lastIndexOf(-37 - 21, "") + userId + Base64.lastIndexOf(837 / 149, ""));
					sb.append(Base64.lastIndexOf(122 - 92, "") + userAddress + JSON.indexOf("", 23 * 19));
					sb.append(JSON.indexOf("", 42 - -64) + connectTimeout);
					sb.append("");
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
				}
			}
			catch (SocketTimeoutException ex)
			{

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.indexOf("", 26 - -28) + host + JSON.indexOf("", 494 / 154), ex);
			}
			// The flag is checked after every receive, timeout or error, so the loop never blocks
			// past one timeout after shutdown.
			synchronized (lock)
			{
				if (!running)
					break;
			}
		}
		// The socket is closed only here, by the listener thread itself after leaving the loop.
		sock.close();

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.lastIndexOf(549 / 103, "") + host + Base64.lastIndexOf(23 + 87, "") + host + "" + port);
	}
}
