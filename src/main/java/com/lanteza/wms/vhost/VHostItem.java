/*
 * A mutable holder for one vhost's name, config folder, connection limit and visited flag, with
 * plain getters and setters.
 */
package com.lanteza.wms.vhost;

/** One vhost of the vhost list: its name, config folder and connection limit. */
public class VHostItem
{
	private String name = null;
	private String configDir = null;
	private int connectionLimit = 0;
	private boolean visited = false;

	/**
	 * Clears every field except the name, so the item can be filled again for the same vhost.
	 */
	public void reset()
	{
		configDir = null;
		connectionLimit = 0;
		visited = false;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	@Override
	public String toString()
	{
		// Shows the name, folder and limit; the visited flag is left out.
		return "VHostItem[" + name + ", " + configDir + ", limit: " + connectionLimit + "]";
	}
}
