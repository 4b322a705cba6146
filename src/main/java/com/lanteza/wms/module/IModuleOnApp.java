/*
 * Callbacks for an application instance's start and stop, each given that instance.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

public interface IModuleOnApp
{
	void onAppStart(IApplicationInstance appInstance);
	void onAppStop(IApplicationInstance appInstance);
}
