package com.lanteza.wms.client;

/**
 * Common base of the connection and license counters.
 */
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();
	public abstract long getTotal();
	public abstract long getTotalAccepted();
	public abstract long getTotalRejected();
}
