package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;

/**
 * Knows the password of a user name (null when the user is unknown).
 */
public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public void setClient(IClient client);
}
