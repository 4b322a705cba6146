/*
 * Checks each request's client address against a list before passing the request on: a match stops
 * it with 403 Forbidden, and any other address continues. Callers fill the list through the live
 * list that getBlockedAddresses returns. The static matches method is shared with the white-list
 * filter.
 */
package com.lanteza.wms.rest.restserver;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/**
 * Turns away the clients whose address is on the list (an entry ending in '*' matches a prefix).
 */
public class IPBlackListFilter extends Filter
{
	private final List<String> blockedAddresses = new ArrayList<String>();

	public IPBlackListFilter(Context context)
	{
		super(context);
	}

	public List<String> getBlockedAddresses()
	{
		return blockedAddresses;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		if (!matches(blockedAddresses, request.getClientInfo().getAddress()))
			return CONTINUE;
		response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
		return STOP;
	}

	static boolean matches(List<String> addresses, String address)
	{
		// A request with no known client address never matches, so it passes the black list but is
		// refused by the white list.
		if (address == null)
			return false;
		for (String entry : addresses)
		{
			String item = entry.trim();
			// Entries are trimmed first. One ending in '*' matches as a prefix, so "x.y.*" matches
			// any address starting with "x.y." and a lone "*" matches every address. Other entries
			// must equal the address exactly.
			if (item.endsWith("*") ? address.startsWith(item.substring(0, item.length() - 1)) : address.equals(item))
				return true;
		}
		return false;
	}
}
