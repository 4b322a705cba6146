/*
 * Plain holder for a ShoutCast source address: a host string, a port and a path, plus an optional
 * query and authority, with text forms for requests and logs. A query, when set, is appended after
 * the path by getPathWithQuery, toLogString and toString.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.net.InetAddress;

public class ShoutCastURL
{
	private String ip = null;
	private int port = -1;
	private String path = null;

	private String query = null;
	/**
	 * Set only by the four-argument constructor or by setAuthority; otherwise null.
	 */
	private String authority = null;

	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public ShoutCastURL(String ip, int port, String path, String authority)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
		this.authority = authority;
	}
	
	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public String getPath()
	{
		return path;
	}

	public String getPathWithQuery()
	{
		return path + ((query == null)?"":("" + query));
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String toLogString()
	{
		String result = "";
		if (ip != null)
		{
			try
			{
				// InetAddress.getByName may do a DNS lookup and block; any failure is swallowed,
				// and the log text is then built without a resolved address.
				InetAddress inetAddress = InetAddress.getByName(ip);
				if (inetAddress != null)
				{
					result = inetAddress.getHostAddress();
					// The resolved address is kept only when it differs from the ip text, for
					// example a host name that resolves to a numeric address.
					if (!ip.equals(result))
						result = "" + result + "";
					else
						result = "";
				}
			}
			catch (Exception e)
			{}
		}
		return JSON.indexOf("",-22 - -59) + ip + result + "" + port + path + ((query == null)?"":("" + query));
	}
	
	@Override
	public String toString()
	{
		return Base64.lastIndexOf(17 - -24,"") + ip + "" + port + path + ((query == null)?"":("" + query));
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}
	
	public String getAuthority()
	{
		return authority;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
}
