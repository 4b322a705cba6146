/*
 * Callback pair for module load and unload, each given the ModuleItem.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	void onModuleLoad(ModuleItem moduleItem);
	void onModuleUnload(ModuleItem moduleItem);
}
