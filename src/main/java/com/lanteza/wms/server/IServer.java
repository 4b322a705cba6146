/*
 * The server as the rest of the program reaches it: its property sets, listener registration and
 * command interface handler. It also exposes the tuning handler, the handler and transport thread
 * pools, I/O performance and connection counters, and the default stream prefix and user agents.
 * Dynamic log settings, HTTP header strings, the UDP port manager and starting or stopping a
 * virtual host by name complete it.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();

	public WMSProperties getManagerProperties();

	/**
	 * Takes an IServerNotify, and an IServerNotify2 fits too because it extends that interface.
	 */
	public void addServerListener(IServerNotify listener);

	public List<String> getAdminInterfaceObjectList();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public void setCommandInterfaceHostPort(HostPort hostPort);

	public ServerTuningHandler getTuningHandler();

	/**
	 * The transport pool has both a getter and a setter for its core size, but the handler pool
	 * has only a setter.
	 */
	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int type);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int type);

	public String getDefaultStreamPrefix();

	public void setDefaultStreamPrefix(String defaultStreamPrefix);

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public boolean isDynamicLogContextLoaded(String context);

	public String getRTMPTHeaderServer();

	public String getHTTPHeaderServer();

	public boolean isAcceptWOWZConnections();

	public UDPPortManager getUDPPortManager();

	public void setRestServerEnabled(boolean restServerEnabled);

	/**
	 * Both methods take the vhost's name and report the outcome as a boolean.
	 */
	public boolean startVHost(String vhostName);

	public boolean stopVHost(String vhostName);
}
