/*
 * Callbacks given a host port and a parameter map on acceptor creation and destruction.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map params);

	public void onAcceptorDestroy(HostPort hostPort, Map params);
}
