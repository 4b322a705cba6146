package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * Told when a net connection's session opens, closes or has been idle.
 */
public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession session);
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
