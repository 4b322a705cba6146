/*
 * Callbacks from a connection counter when it accepts, rejects or disconnects a held connection,
 * each with date and time.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long time);
	void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long time);
	void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean accepted, Date date, long time);
}
