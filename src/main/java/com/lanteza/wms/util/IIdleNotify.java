/*
 * Idle callback; the argument is milliseconds since this client's previous call or registration.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long elapsedTimeMills);
}
