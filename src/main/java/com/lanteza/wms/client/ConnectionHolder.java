package com.lanteza.wms.client;

/**
 * A connection counted by a connection counter: grabbed once, accepted or rejected, released once.
 */
public class ConnectionHolder extends LicenseHolder
{
	private IClient client = null;
	private int connectionType = 0;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
