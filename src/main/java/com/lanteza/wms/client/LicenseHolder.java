package com.lanteza.wms.client;

/**
 * The license one user of a license counter holds: grabbed once, accepted or rejected, released once.
 * Only a license that a counter accepted (and that is not released yet) is valid.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * @return {was grabbed, was accepted}
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] status = {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return status;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
