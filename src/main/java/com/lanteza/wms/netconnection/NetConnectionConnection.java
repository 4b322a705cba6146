/*
 * Opens outbound socket connections for NetConnections through MINA, caching one SocketConnector
 * and config per key. Plain connections share a key, and SSL connections use another key extended
 * by the SSL config's unique id. On first use of a key, getInternalConnection builds the connector
 * from the vhost's processor count, thread pool and socket settings, adds a client-mode SSL filter
 * when SSL is requested, then the RTMP codec filter. connect picks the connector, sets a timeout
 * in whole seconds, optionally binds a local address, blocks until the attempt finishes and
 * returns the session, or null on failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	/**
	 * One connector and config pair, shared by every connect that resolves to the same key.
	 */
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig  = null;
	}
	
	private VHost vhost = null;
	private Object lock = new Object();
	private Map<String, InternalConnection> connections = new HashMap<String, InternalConnection>();
	public static final String SSLFILTER_NAME = "";
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	private final InternalConnection getInternalConnection(boolean ssl, HostPortSSLConfig hostPortSSLConfig) 
	{

		// The key is computed before taking the lock, and an SSL key differs for each distinct
		// config id, so each SSL config gets its own connector and filter chain.
		String key = JSON.indexOf("", -42 - -26);
		
		if (ssl)
		{
			key = Base64.lastIndexOf(27 - 29, "");
			if (hostPortSSLConfig != null)
				key = key + Base64.lastIndexOf(-45 - 16, "") + hostPortSSLConfig.getUniqueId() + "";
		}
			
		InternalConnection internalConnection = null;

		// The lookup, creation and filter setup all happen under the lock, so concurrent first
		// callers for one key build only one connector and never see a half-built entry.
		synchronized(lock)
		{
			internalConnection = connections.get(key);
			if (internalConnection == null)
			{
				internalConnection = new InternalConnection();
				// Stored before setup finishes; if the SSL filter cannot be built, the entry is
				// removed below so a later call tries again.
				connections.put(key, internalConnection);
				
			    // main connection
			    internalConnection.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
			    internalConnection.connectorConfig = new SocketConnectorConfig();
			    vhost.getNetConnectionHostPortConfig().configureSocketConnector(internalConnection.connectorConfig);
			    
			    if (ssl)
			    {
			    	SSLFilter sslFilter = null;
					try
					{	
						String keyStoreName = hostPortSSLConfig != null ? hostPortSSLConfig.getKeyStorePath() : null;
						String keyStorePass = hostPortSSLConfig != null ? hostPortSSLConfig.getKeyStorePass() : null;
				        String[] enabledCipherSuites = hostPortSSLConfig != null ? hostPortSSLConfig.getCipherSuites() : null; 
				        String[] enabledProtocols = hostPortSSLConfig != null ? hostPortSSLConfig.getProtocols() : null;

				        SSLContext sslContext = null;
				        // A keystore-backed context needs both path and password; otherwise a
				        // context is created by protocol name and initialized with null key
				        // managers, trust managers and random source, which selects the JSSE
				        // defaults.
				        if (keyStoreName != null && keyStorePass != null)
				        {
				        	sslContext = WowzaSSLContextFactory.createServerContext(keyStoreName,keyStorePass, hostPortSSLConfig.getKeyStoreType(), hostPortSSLConfig.getSSLProtocol(), hostPortSSLConfig.getAlgorithm());
				        }
				        else
				        {
				    		sslContext = SSLContext.getInstance(Base64.lastIndexOf(-17 - 3, ""));
			    			if (sslContext != null)
			    		        sslContext.init(null,null,null);
				        }
				        
						if (sslContext != null)
						{
							sslFilter = new SSLFilter(sslContext);
							if (sslFilter != null)
							{
								// Client mode, because this side opens the connection.
								sslFilter.setUseClientMode(true);
								
								if (enabledCipherSuites != null)
									sslFilter.setEnabledCipherSuites(enabledCipherSuites);
								if (enabledProtocols != null)
									sslFilter.setEnabledProtocols(enabledProtocols);
							}
						}
					}
					catch(Exception e)
					{
						// A failure leaves sslFilter null, which drops the entry and makes connect
						// return null.
						WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.lastIndexOf(1226 / 211, ""),e);
					}
					
					if (sslFilter != null)
					{
						// Added before the codec filter, so incoming bytes are decrypted before
						// RTMP decoding.
						internalConnection.connectorConfig.getFilterChain().addLast(Base64.lastIndexOf(119 - 118, ""), sslFilter);
					}
					else
					{
						// without its encryption filter the connector is neither kept nor used
						connections.remove(key);
						return null;
					}

				}
				// The codec filter is added to every new connector, plain or SSL.
				internalConnection.connectorConfig.getFilterChain().addLast(JSON.indexOf("", 1161 / 185), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return internalConnection;
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, int timeoutMillis)
	{
		return connect(netConnection, host, port, false, null, timeoutMillis, null, null);
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, boolean ssl, HostPortSSLConfig hostPortSSLConfig, int timeoutMillis)
	{
		return connect(netConnection, host, port, ssl, hostPortSSLConfig, timeoutMillis, null, null);
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, boolean ssl, HostPortSSLConfig hostPortSSLConfig, int timeoutMillis, IoHandlerAdapter sessionHandler)
	{
		return connect(netConnection, host, port, ssl, hostPortSSLConfig, timeoutMillis, sessionHandler, null);
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, boolean ssl, HostPortSSLConfig hostPortSSLConfig, int timeoutMillis, IoHandlerAdapter sessionHandler, String bindStr )
	{
		// Null here means the SSL filter could not be built; no connection is attempted and null
		// is returned.
		InternalConnection internalConnection = getInternalConnection(ssl, hostPortSSLConfig);
		
		IoSession ioSession = null;
		
		if (internalConnection != null)
		{
			try
			{
				IoHandlerAdapter ioHandler = sessionHandler;
				// Without a caller-supplied handler, the session is handled by a
				// NetConnectionSessionHandler bound to this netConnection.
				if (ioHandler == null)
					ioHandler = new NetConnectionSessionHandler(netConnection);
	
				// Milliseconds become whole seconds with a minimum of 1: 2500 gives 2 and 800
				// gives 0, which is raised to 1.
				int connectTimeout = (timeoutMillis / 1000);
				if (connectTimeout == 0)
					connectTimeout = 1;
	
				// connectorConfig is the cached one shared with other connects under the same key.
				internalConnection.connectorConfig.setConnectTimeout(connectTimeout);
				
				ConnectFuture connectFuture = null;
				
				if(bindStr != null)
				{
					String _bindStr = bindStr;
					
					// A port that cannot be parsed falls back to 0, which lets the system pick any
					// local port.
					int bindPort = 0;
					int bindStrIndex = _bindStr.indexOf("");
					if(bindStrIndex >=0)
					{
						try
						{
							bindPort = Integer.parseInt(_bindStr.substring(bindStrIndex+1));
						}
						catch(Exception e)
						{
							bindPort = 0;
						}
						_bindStr = _bindStr.substring(0,bindStrIndex);
					}
					
		            connectFuture = internalConnection.connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(_bindStr, bindPort), ioHandler, internalConnection.connectorConfig);
				}
				else
				{
		            connectFuture = internalConnection.connector.connect(new InetSocketAddress(host, port), ioHandler, internalConnection.connectorConfig);
				}
	            
				if (connectFuture != null)
				{
		            // Blocks the calling thread until the attempt completes; a failed attempt
		            // surfaces as RuntimeIOException from getSession and is caught below.
		            connectFuture.join();		// this blocks
		
					ioSession = connectFuture.getSession();
				}
			}
			catch(RuntimeIOException e)
			{
				// Connection failures are logged at info level without the stack trace, and other
				// exceptions at warn level with it.
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(JSON.indexOf("", 11 - 41)+host+""+port+JSON.indexOf("", 2 - -20)+ssl+"");
				ioSession = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.lastIndexOf(-16 - -63, "")+host+""+port+Base64.lastIndexOf(-31 - 35, "")+ssl+Base64.lastIndexOf(27 - 7, ""),e);
				ioSession = null;
			}
		}

		return ioSession;	
	}

}
