package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

/**
 * Checks an HTTP request; answers it (401 and its challenge) and returns false when it may not go on.
 */
public interface IAuthenticateHTTPProvider extends IAuthenticate
{
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
