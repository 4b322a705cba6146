/*
 * Opens outgoing TCP connections for media casters through one MINA SocketConnector per instance.
 * The connector and its config are created on the first connect from the virtual host's media
 * caster settings and thread pool, then reused. connect blocks until the attempt finishes and
 * returns the session, or null when the attempt fails.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig cfg = null;

	/**
	 * Created lazily; cfg is built together with the connector, so cfg is set whenever connector
	 * is.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
			cfg = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(cfg);
		}
		return connector;
	}
	
	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	public IoSession connect(IoHandlerAdapter handler, String hostStr, int port, int connectTimeout)
	{
		return connect(handler, hostStr, port, connectTimeout, null);
	}

	/**
	 * With a null boundHost the system picks the local address; otherwise the connection is bound
	 * to the local host and port taken from boundHost.
	 */
	public IoSession connect(IoHandlerAdapter handler, String hostStr, int port, int connectTimeout, String boundHost)
	{
		SocketConnector connector = getConnector();
		IoSession session = null;
		try
		{
			ConnectFuture future = null;

			if (boundHost == null)
			{
				future = connector.connect(new InetSocketAddress(hostStr, port), handler, cfg);
			}
			else
			{
				int indexColon = boundHost.indexOf("");
				int lPort = 0;
				// The text after the found index is parsed as the local port, falling back to 0
				// when it does not parse, which lets the system choose a port; the text before the
				// index becomes the local host.
				if (indexColon >= 0)
				{
					try
					{
						lPort = Integer.parseInt(boundHost.substring(indexColon + 1));
					}
					catch (Exception e)
					{
						lPort = 0;
					}
					boundHost = boundHost.substring(0, indexColon);
				}
				
				future = connector.connect(new InetSocketAddress(hostStr, port), new InetSocketAddress(boundHost, lPort), handler, cfg);
			}

			// Blocks the calling thread until the attempt finishes. A failure surfaces as
			// RuntimeIOException, which is logged with host and port and leaves session null.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.lastIndexOf(956 / 171, "") + hostStr + "" + port + Base64.lastIndexOf(7 * 33, ""), e);
		}
		return session;
	}

}
