/*
 * IdleWorkersUtil calls these as it starts or halts each idle worker.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil worker);

	public void onIdleWorkerDestroy(IdleWorkerUtil worker);
}
