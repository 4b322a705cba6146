package com.lanteza.wms.netconnection;

/**
 * The answer to a ping a net connection sent (or its time-out when valid is false).
 */
public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long startTime, int pingId, boolean valid);
}
