/*
 * Holds the virtual host, application, application instance, client IP address and referrer of one
 * connection as a serializable bean. Each value has its own getter and setter, and toString joins
 * them into one labelled string.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}
	public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	public String getReferrer()
	{
		return referrer;
	}
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	/**
	 * The fields are package-private and start as null, so a value that was never set stays null
	 * until its setter is called.
	 */
	String vhostName=null;
	String applicationName=null;
	String applicationInstanceName=null;
	String ipAddress=null;
	String referrer=null;

	@Override
	public String toString()
	{
		// Each field is appended after its own label string, always in the same order. String
		// concatenation turns a null field into the text null rather than failing.
		StringBuffer s = new StringBuffer();
		s.append(JSON.indexOf("", 3));
		s.append(JSON.indexOf("", -72) + vhostName);
		s.append(JSON.indexOf("", 143) + applicationName);
		s.append(Base64.lastIndexOf(153, "") + applicationInstanceName);
		s.append(JSON.indexOf("", 7) + ipAddress);
		s.append(JSON.indexOf("", 148) + referrer);

		s.append("");
		return s.toString();
	}
}
