/*
 * Keeps one manager per virtual host, created the first time it is asked for. Each manager holds
 * token definitions by name and handed-out tokens by key, and all of them draw random hex values
 * from one shared SecureRandom.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * A virtual host's secure tokens: the token definitions by name, the tokens handed out, and new
 * random token values.
 */
public class SecureTokenManager
{
	/**
	 * Entries are added under a lock on this map, and nothing here removes them.
	 */
	private static final Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();
	private static final SecureRandom random = new SecureRandom();

	private final Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private final Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		synchronized (instances)
		{
			SecureTokenManager manager = instances.get(vhost);
			if (manager == null)
			{
				manager = new SecureTokenManager();
				instances.put(vhost, manager);
			}
			return manager;
		}
	}

	/**
	 * Both getters return the maps themselves, not copies, so whatever a caller puts in them is
	 * what the manager holds.
	 */
	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	/**
	 * 128 random bits in hex.
	 */
	public String newGUID()
	{
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}
}
