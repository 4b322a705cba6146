package com.lanteza.wms.rest.restserver;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/**
 * Lets through only the clients whose address is on the list (an entry ending in '*' matches a prefix).
 */
public class IPWhiteListFilter extends Filter
{
	private final List<String> allowedAddresses = new ArrayList<String>();

	public IPWhiteListFilter(Context context)
	{
		super(context);
	}

	public List<String> getAllowedAddresses()
	{
		return allowedAddresses;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		if (IPBlackListFilter.matches(allowedAddresses, request.getClientInfo().getAddress()))
			return CONTINUE;
		response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
		return STOP;
	}
}
