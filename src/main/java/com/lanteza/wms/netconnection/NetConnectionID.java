package com.lanteza.wms.netconnection;

/**
 * Hands out the ids of a vhost's net connections.
 */
public class NetConnectionID
{
	private int id = 0;

	public NetConnectionID(int start)
	{
		this.id = start;
	}

	public synchronized int incNetConnectionID()
	{
		return id++;
	}
}
