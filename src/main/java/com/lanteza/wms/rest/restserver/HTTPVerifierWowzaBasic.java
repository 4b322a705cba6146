package com.lanteza.wms.rest.restserver;

import org.restlet.security.LocalVerifier;

/**
 * Checks basic-authentication credentials against the REST users (the server's admin password file).
 */
public class HTTPVerifierWowzaBasic extends LocalVerifier
{
	@Override
	public char[] getLocalSecret(String identifier)
	{
		return HTTPVerifierWowzaDigest.getUserSecret(identifier);
	}
}
