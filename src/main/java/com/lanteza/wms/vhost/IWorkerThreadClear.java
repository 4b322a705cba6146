/*
 * ThreadPool calls clear on a worker thread that implements this after each task it runs.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
