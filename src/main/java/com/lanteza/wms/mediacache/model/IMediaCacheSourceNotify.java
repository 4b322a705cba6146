/*
 * Callbacks made when a media cache source is created or destroyed.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheSourceNotify
{
	public void onMediaCacheSourceCreate(IMediaCacheSource source);

	public void onMediaCacheSourceDestory(IMediaCacheSource source);
}
