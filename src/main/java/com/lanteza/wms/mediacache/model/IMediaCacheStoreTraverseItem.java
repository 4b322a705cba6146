/*
 * Callback that receives one store item per call, for visiting the items of a media cache store.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreTraverseItem
{
	public void onItem(IMediaCacheStoreItem item);
}
