/*
 * Listener told when an application is created or destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationNotify
{
	void onApplicationCreate(IApplication application);
	void onApplicationDestroy(IApplication application);
}
