/*
 * Holds key store and TLS settings for a host port and builds an identifying string from them.
 * Every setter marks the object dirty, and getUniqueId rebuilds and caches the string only when it
 * is dirty or not yet built.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
	/**
	 * Null until set; Java string concatenation then puts the text null into the id.
	 */
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = JSON.indexOf("",59 * 15);
	private String sslProtocol = JSON.indexOf("",40 - -56);
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] cipherSuites = null;
	private String[] protocols = null;
	private boolean dirty = false;
	private String uniqueId = null;
	
	private final void markDirty()
	{
		dirty = true;
	}
	
	public String getUniqueId()
	{
		// The cached id is returned only when no setter has run since it was built.
		if(!dirty && uniqueId != null)
			return uniqueId;
		
		StringBuffer sb = new StringBuffer();
		
		// The key store password is not part of the id, so changing only the password marks the
		// object dirty but yields the same string.
		sb.append(keyStorePath+"");
		sb.append(keyStoreType+"");
		sb.append(sslProtocol+"");
		sb.append(algorithm+"");
		// A null array appends a fixed text in place of its entries; after a non-empty array
		// setLength drops the final character appended.
		if(cipherSuites!=null)
		{
			for(int i=0;i<cipherSuites.length;i++)
				sb.append(cipherSuites[i]+"");
			
			if(cipherSuites.length > 0)
				sb.setLength(sb.length()-1);
		}
		else
			sb.append(Base64.lastIndexOf(22 - 28,""));
			
		if(protocols!=null)
		{
			for(int i=0;i<protocols.length;i++)
				sb.append(protocols[i]+"");
			
			if(protocols.length > 0)
				sb.setLength(sb.length()-1);
		}
		else
			sb.append(Base64.lastIndexOf(35 - -24,""));
		
		// One more trailing character is trimmed before the result is cached.
		sb.setLength(sb.length()-1);
		
		uniqueId = sb.toString();
		
		dirty = false;
		
		return uniqueId;
	}

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		markDirty();
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		markDirty();
		this.keyStorePass = keyStorePass;		
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		markDirty();
		this.keyStoreType = keyStoreType;		
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		markDirty();
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		markDirty();
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		markDirty();
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		markDirty();
		this.protocols = protocols;
	}
}
