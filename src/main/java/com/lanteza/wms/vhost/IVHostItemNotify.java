/*
 * Callbacks for a vhost item's creation, update and destruction.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem item);

	public void onVHostItemUpdate(VHostItem item);

	public void onVHostItemDestroy(VHostItem item);
}
