/*
 * Supplies the secret a digest answer is checked against. When a wrapped verifier was given, the
 * Restlet base class asks it. Otherwise the secret is the private password of the user with that
 * identifier, taken from getUserSecret, which the basic verifier also calls.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.internal.HttpDigestVerifier;
import org.restlet.security.LocalVerifier;

/**
 * Checks digest-authentication answers against the REST users (the server's admin password file).
 */
public class HTTPVerifierWowzaDigest extends HttpDigestVerifier
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		super(digestAuthenticator, wrappedVerifier, wrappedAlgorithm);
	}

	@Override
	public char[] getWrappedSecret(String identifier)
	{
		if (getWrappedVerifier() != null)
			return super.getWrappedSecret(identifier);
		return getUserSecret(identifier);
	}

	static char[] getUserSecret(String identifier)
	{
		// A null identifier, an unknown user, or a user with no private password yields null
		// instead of throwing; otherwise each call returns a new char array.
		UserConfig user = identifier == null ? null : UsersConfig.getUser(identifier);
		if (user == null || user.getPrivatePassword() == null)
			return null;
		return user.getPrivatePassword().toCharArray();
	}
}
