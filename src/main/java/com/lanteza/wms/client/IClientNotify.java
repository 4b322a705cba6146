/*
 * Callbacks for a client's connect, disconnect, accept and reject.
 */
package com.lanteza.wms.client;

public interface IClientNotify
{
	void onClientConnect(IClient client);
	void onClientDisconnect(IClient client);
	void onClientAccept(IClient client);
	void onClientReject(IClient client);
}
