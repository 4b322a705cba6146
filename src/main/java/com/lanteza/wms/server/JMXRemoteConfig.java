/*
 * A plain settings holder for the remote JMX connector, with a getter and setter per field and no
 * checks on any value.
 */
package com.lanteza.wms.server;

/** The settings of the server's remote JMX connector (off unless the config turns it on). */
public class JMXRemoteConfig
{
	private boolean enabled = false;
	private boolean ssl = false;
	/**
	 * Authentication is on by default while SSL is off, and only the setters change either one.
	 */
	private boolean authenticate = true;
	private int rmiConnectionPort = 0;
	/**
	 * 1099 is the standard RMI registry port; the separate connection port defaults to 0.
	 */
	private int rmiRegistryPort = 1099;
	private String ipAddress = "localhost";
	/**
	 * The server host name starts as null but the two file paths start as empty strings, so an
	 * unset test differs between them.
	 */
	private String rmiServerHostName = null;
	private String passwordFile = "";
	private String accessFile = "";

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}
}
