/*
 * Opens outbound TCP sessions through one shared Apache MINA SocketConnector and returns the
 * resulting IoSession, or null when the connection fails. getInstance hands out a single lazily
 * built instance. connect calls getConnector first, which creates the connector and its config
 * together, then sets the timeout and blocks until the connection attempt resolves.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * Lazily created singleton; getInstance builds it under the lock, so concurrent first callers
	 * still get the same object.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();

			return instance;
		}
	}

	private HostPortConfig hostPortConfig;

	/**
	 * Connector and config are created together by getConnector and reused by every connect call
	 * on this instance.
	 */
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	/**
	 * Reuse-address and keep-alive are only recorded here; they reach the socket config when
	 * getConnector first builds it.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig = new HostPortConfig();
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	// Creates the shared connector and its config on first use
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();	
			hostPortConfig.configureSocketConnector(connectorConfig);
		}

		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter adapter, String ipAddress, int port, int connectTimeout, String bindIp)
	{
		IoSession session = null;

		try
		{
			SocketConnector connector = getConnector();
			// This must come after getConnector, because connectorConfig is still null until then;
			// the timeout is written into the shared config, so the most recent call's value is
			// the one in effect.
			connectorConfig.setConnectTimeout(connectTimeout);

			ConnectFuture conFuture = null;
			
			// With a bind address the local port is 0, which lets the OS choose an ephemeral port
			// on that interface.
			if (bindIp != null)
				conFuture = connector.connect(new InetSocketAddress(ipAddress, port), new InetSocketAddress(bindIp, 0), adapter, connectorConfig);
			else
				conFuture = connector.connect(new InetSocketAddress(ipAddress, port), adapter, connectorConfig);

			// join blocks the caller until the connect attempt finishes; getSession throws
			// RuntimeIOException if it failed, which lands in the catch below.
			conFuture.join();
			session = conFuture.getSession();
		}
		catch (RuntimeIOException e)
		{
			// A failure is logged with the target address and port, and the caller receives null
			// instead of an exception.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.indexOf("", 7 + 76) + ipAddress + "" + port + Base64.lastIndexOf(80 - 30, ""), e);
			session = null;
		}
		
		return session;
		
	}

	

}
