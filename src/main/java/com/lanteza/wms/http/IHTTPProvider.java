/*
 * An HTTP handler bound to a vhost's host ports. onBind and onUnbind frame its binding,
 * onHTTPRequest answers each request, and its properties configure it.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	public void onBind(IVHost vhost, HostPort hostPort);
	public void onUnbind(IVHost vhost, HostPort hostPort);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
}
