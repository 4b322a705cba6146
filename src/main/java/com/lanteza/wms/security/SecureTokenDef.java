package com.lanteza.wms.security;

/**
 * A named kind of secure token and the secret its tokens are encrypted with.
 */
public class SecureTokenDef
{
	private String name;
	private String sharedSecret;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
