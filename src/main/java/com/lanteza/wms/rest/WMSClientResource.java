package com.lanteza.wms.rest;

import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Uniform;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * A REST client resource that signs in as its security asks: basic credentials up front, or a digest
 * answer to the server's challenge.
 */
public class WMSClientResource extends ClientResource
{
	protected WMSClientSecurity security;

	public WMSClientResource(String uri, WMSClientSecurity security)
	{
		super(uri);
		this.security = security;
		if (security != null && security.isBasicAuth() && !security.isDigest() && security.getUsername() != null)
			setChallengeResponse(ChallengeScheme.HTTP_BASIC, security.getUsername(), security.getPassword());
	}

	@Override
	protected void handle(Request request, Response response, List<Reference> references, int retryAttempt, Uniform next)
	{
		super.handle(request, response, references, retryAttempt, next);
		if (security == null || !security.isDigest() || security.getUsername() == null || request.getChallengeResponse() != null)
			return;
		if (!Status.CLIENT_ERROR_UNAUTHORIZED.equals(response.getStatus()))
			return;
		for (ChallengeRequest challengeRequest : response.getChallengeRequests())
		{
			if (ChallengeScheme.HTTP_DIGEST.equals(challengeRequest.getScheme()))
			{
				if (challengeRequest.getRealm() == null)
					challengeRequest.setRealm("");	// a challenge without a realm: the digest is taken over an empty one
				String password = security.getPassword() == null ? "" : security.getPassword();
				request.setChallengeResponse(new ChallengeResponse(challengeRequest, response, security.getUsername(), password.toCharArray()));
				super.handle(request, response, references, retryAttempt, next);
				break;
			}
		}
	}
}
