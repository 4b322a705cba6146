package com.lanteza.wms.rest.restserver;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;

/**
 * The filter every API request passes after the authenticator and the IP lists: the base filter lets each
 * request on to the routes; a REST application that must narrow the API puts its own filter here
 * (getAPIAuthorizationFilter).
 */
public class APIAuthorizationFilter extends Filter
{
	public APIAuthorizationFilter(Context context)
	{
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		return CONTINUE;
	}
}
