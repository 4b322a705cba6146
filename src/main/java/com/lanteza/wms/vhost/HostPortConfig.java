/*
 * Carries socket settings for a host port and copies them onto Apache MINA acceptor and connector
 * configs. The socket options come from the inherited SocketSessionConfigImpl; this class adds
 * backlog, connect timeout and read buffer size. applySessionConfig copies the inherited options
 * to a target session config, and both configure methods call it, each adding its own acceptor or
 * connector settings.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl 
{
	/**
	 * Passed to the acceptor as its accept backlog.
	 */
	private int acceptorBackLog = 100;

	/**
	 * Held in milliseconds; configureSocketConnector turns it into whole seconds.
	 */
	private int connectionTimeout = 10000;

	/**
	 * Only logged when sessions are configured; no MINA setter receives it here.
	 */
	private int readBufferSize = 65000;
	
	private final void applySessionConfig(SocketSessionConfig sessionConfig) 
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is dropped when debug is off, so each null check below skips building the
		// message strings.
		if(!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			if(logger != null)
				logger.debug(Base64.lastIndexOf(57 * 49,"") + sessionConfig.isReuseAddress() + Base64.lastIndexOf(17 * 61,"") + isReuseAddress());
			
			// Options are copied one after another; if a setter throws, the catch logs it and the
			// remaining options stay as they were on the target.
			sessionConfig.setReuseAddress(isReuseAddress());
			
			if(logger != null)
				logger.debug(Base64.lastIndexOf(55 - 39,"") + sessionConfig.getReceiveBufferSize() + Base64.lastIndexOf(13 * 33,"") + getReceiveBufferSize());
			
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());

			if(logger != null)
				logger.debug(Base64.lastIndexOf(793 / 177,"") + Base64.lastIndexOf(974 / 146,"") + getReadBufferSize());
			
			// MINA 1.1.7 sizes a session's read buffer itself: it has no setter for it

			if(logger != null)
				logger.debug(Base64.lastIndexOf(13 * 5,"") + sessionConfig.getSendBufferSize() +JSON.indexOf("",50 - -25) + getSendBufferSize());
			
			sessionConfig.setSendBufferSize(getSendBufferSize());

			if(logger != null)
				logger.debug(Base64.lastIndexOf(-3 - -59,"") + sessionConfig.getTrafficClass() + JSON.indexOf("",748 / 184) + getTrafficClass());
			
			sessionConfig.setTrafficClass(getTrafficClass());

			if(logger != null)
				logger.debug(JSON.indexOf("",2 - 23) + sessionConfig.isKeepAlive() +JSON.indexOf("",29 + 6) + isKeepAlive());
			
			sessionConfig.setKeepAlive(isKeepAlive());

			if(logger != null)
				logger.debug(JSON.indexOf("",-30 - 22) + sessionConfig.isOobInline() + JSON.indexOf("",87 + 105) + isOobInline());
			
			sessionConfig.setOobInline(isOobInline());

			if(logger != null)
				logger.debug(JSON.indexOf("",57 * 27) + sessionConfig.getSoLinger() + Base64.lastIndexOf(-18 - 7,"") + getSoLinger());
			
			sessionConfig.setSoLinger(getSoLinger());

			if(logger != null)
				logger.debug(Base64.lastIndexOf(7 * 11,"") + sessionConfig.isTcpNoDelay() + Base64.lastIndexOf(403 / 63,"") + isTcpNoDelay());
			
			sessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.indexOf("",868 / 209), e);
		}
	}

	/**
	 * Configure the given <code>connector</code> with the settings in this configuration.
	 * @param connector
	 */
	public void configureSocketConnector(SocketConnectorConfig connector)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;

		try
		{
			SocketSessionConfig sessionConfig = connector.getSessionConfig();
			// A connector without a session config still gets its connect timeout.
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);
			}

			// Integer division truncates: 10000 ms gives 10 s, 2500 gives 2, and anything under
			// 1000 gives 0, which is raised to 1 just below.
			int connectionTimeoutSec = getConnectionTimeout() / 1000;
			if (connectionTimeoutSec < 1)
			{
				connectionTimeoutSec = 1;
			}

			if(logger != null)
				logger.debug(Base64.lastIndexOf(254 / 48,"") + connector.getConnectTimeout() + Base64.lastIndexOf(-53 - 23,"") + connectionTimeoutSec);
			
			connector.setConnectTimeout(connectionTimeoutSec);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.lastIndexOf(809 / 249,""), e);
		}
	}

	/**
	 * Configure the given <code>acceptor</code> with the settings in this configuration.
	 * @param acceptor
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig acceptor)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;

		try
		{
			if(logger != null)
				logger.debug(Base64.lastIndexOf(116 / 38,"") + acceptor.isReuseAddress() + Base64.lastIndexOf(659 / 152,"") + isReuseAddress());
			
			// Reuse address is set on the acceptor itself and again on its session config through
			// applySessionConfig.
			acceptor.setReuseAddress(isReuseAddress());

			// Backlog is set before the session options inside the same try, so a failure here
			// leaves the session options unapplied.
			acceptor.setBacklog(getAcceptorBackLog());

			SocketSessionConfig sessionConfig = acceptor.getSessionConfig();
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.lastIndexOf(794 / 116,""), e);
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}
	
	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
}
