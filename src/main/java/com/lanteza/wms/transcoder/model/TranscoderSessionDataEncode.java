/*
 * Carries a destination name and a lock object that its owner may replace with setLock, so several
 * encodes can share one lock.
 */
package com.lanteza.wms.transcoder.model;

/** The data encode of one destination. */
public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
