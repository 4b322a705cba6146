package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Told when the shared objects of an application instance are created, destroyed, connected to and left.
 */
public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);
	public void onSharedObjectDestroy(ISharedObject so);
	public void onSharedObjectConnect(ISharedObject so, IClient client);
	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
}
