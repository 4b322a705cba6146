/*
 * Gives IHTTPProvider2 implementations their shared state: properties, request filters,
 * authentication method, and the vhost and host port from onBind. canHandle and getPath both test
 * the filters in order with matches, a '*' wildcard matcher. getPath cuts the matched filter's
 * fixed prefix off the path. doHTTPAuthentication returns whether the request may go on, and sets
 * 401 when no HTTP-capable authenticator exists for the configured method.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	public static final String AUTHENTICATION_NONE = "none";

	protected WMSProperties properties = new WMSProperties();
	/**
	 * The default filter "*" matches every path, the empty one included.
	 */
	protected String requestFilters = "*";
	protected String authenticationMethod = AUTHENTICATION_NONE;
	protected IVHost vhost = null;
	protected HostPort hostPort = null;
	protected String[] filters = {"*"};

	@Override
	public void init()
	{
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	@Override
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Properties are merged into the current set rather than replacing it; null is ignored.
		if (properties != null)
			this.properties.putAll(properties);
	}

	@Override
	public String getRequestFilters()
	{
		return requestFilters;
	}

	/** Filters are '|' separated patterns in which '*' matches any text. */
	@Override
	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
		// A null filter string leaves no filters, so canHandle then returns false for every path.
		this.filters = requestFilters == null ? new String[0] : requestFilters.split("\\|");
	}

	@Override
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	@Override
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	@Override
	public boolean canHandle(String path)
	{
		if (path == null)
			path = "";
		for (String filter : filters)
		{
			filter = filter.trim();
			if (filter.length() > 0 && matches(filter, path))
				return true;
		}
		return false;
	}

	public static boolean matches(String filter, String path)
	{
		// The -1 limit keeps empty trailing parts, so "abc*" splits into "abc" and "", and that
		// empty last part matches any tail.
		String[] parts = filter.split("\\*", -1);
		if (parts.length == 1)
			return filter.equals(path);
		if (!path.startsWith(parts[0]))
			return false;
		int pos = parts[0].length();
		// Middle parts are found leftmost, each after the previous one, which leaves the most room
		// for the rest.
		for (int i = 1; i < parts.length - 1; i++)
		{
			int idx = path.indexOf(parts[i], pos);
			if (idx < 0)
				return false;
			pos = idx + parts[i].length();
		}
		String last = parts[parts.length - 1];
		return path.length() - pos >= last.length() && path.endsWith(last);
	}

	/**
	 * The request path with its query string, or with extraPath the rest of it after the part that the
	 * request filter names (the text before its first '*'); callers take the one from the other for that part.
	 */
	protected String getPath(IHTTPRequest req, boolean extraPath)
	{
		String path = req.getPath();
		if (path == null)
			path = "";
		for (String filter : filters)
		{
			filter = filter.trim();
			if (filter.length() == 0 || !matches(filter, path))
				continue;
			int star = filter.indexOf('*');
			String base = star >= 0 ? filter.substring(0, star) : filter;
			return extraPath ? path.substring(base.length()) : path;
		}
		// When no filter matches, the extra path is empty and the full path is returned unchanged.
		return extraPath ? "" : path;
	}

	protected boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		String method = authenticationMethod;
		// A null or blank method, or "none" in any case with surrounding spaces, lets the request
		// through without checks.
		if (method == null || method.trim().length() == 0 || method.trim().equalsIgnoreCase(AUTHENTICATION_NONE))
			return true;

		// The authenticator is looked up with the vhost argument, not the bound field.
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, method.trim());
		if (authenticate instanceof IAuthenticateHTTPProvider)
			return ((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(vhost, req, resp);

		WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn("HTTP provider authentication method not found: " + method);
		resp.setResponseCode(401);
		return false;
	}
}
