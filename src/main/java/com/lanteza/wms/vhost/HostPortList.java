/*
 * Collects host ports under the list's own lock. getHostPorts returns a copy, so callers can
 * iterate while others add.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/** The host ports a vhost listens on. */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(hostPorts);
	}
}
