/*
 * Holds an inclusive range of datagram ports, whichever order its ends are given in, or a range
 * flagged to accept any port number.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 0;
	private boolean allPorts = false;

	public DatagramPortRange(int startPort, int endPort)
	{
		// Swapped ends are allowed: (6000, 5000) stores 5000 to 6000.
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		DatagramPortRange range = new DatagramPortRange(0, 65535);
		range.allPorts = true;
		return range;
	}

	public boolean isValid(int port)
	{
		return allPorts || (port >= startPort && port <= endPort);
	}
}
