package com.lanteza.wms.security;

/**
 * A token handed out, with its definition and the time it was made.
 */
public class SecureToken
{
	private final String token;
	private final SecureTokenDef tokenDef;
	private final long createTime = System.currentTimeMillis();

	public SecureToken(String token, SecureTokenDef tokenDef)
	{
		this.token = token;
		this.tokenDef = tokenDef;
	}

	public String getToken()
	{
		return token;
	}

	public SecureTokenDef getTokenDef()
	{
		return tokenDef;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}
