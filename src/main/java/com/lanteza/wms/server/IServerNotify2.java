/*
 * Adds one callback, handed the IServer, to the four of IServerNotify.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
