/*
 * Listener told when an application instance is created or destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationInstanceNotify
{
	void onApplicationInstanceCreate(IApplicationInstance applicationInstance);
	void onApplicationInstanceDestroy(IApplicationInstance applicationInstance);
}
