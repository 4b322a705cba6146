package com.lanteza.wms.client;

/**
 * The start value of a vhost's client ids.
 */
public class ClientID
{
	private int nextId = 0;

	public ClientID(int startId)
	{
		this.nextId = startId;
	}
}
