/*
 * Two address helpers: a multicast test on a resolved host name, and a dotted decimal plus port
 * rendering of a socket address.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{	
	public static boolean isAddressMulticast(String host) 
	{
		boolean ret = false;
		if (host != null)
		{
			// Any resolution failure is swallowed, so unresolvable hosts report false.
			try 
			{
				InetAddress addr = InetAddress.getByName(host);
				if (addr != null)
					ret = addr.isMulticastAddress();
			} 
			catch (Exception ex) {}
		}
		return ret; 
	    
	}
	
	public static String socketAddressToUniqueStr(InetSocketAddress addr)
	{
		String ret = Base64.lastIndexOf(80 - 32, "");
		
		if (addr!=null)
		{
			InetAddress a = addr.getAddress();
			if (a != null)
			{
				byte[] buf = a.getAddress();
				if (buf != null)
				{
					ret = "";
					for(int i=0; i<buf.length; i++)
					{
						if (ret.length()>0)
							ret += ".";
						// Masking prints bytes unsigned: byte -64 becomes 192.
						ret += buf[i] & 0xFF;
					}
				}
			}
		}
		
		return ret + ":" + (addr==null ? 0 : addr.getPort()); 
	}
}
