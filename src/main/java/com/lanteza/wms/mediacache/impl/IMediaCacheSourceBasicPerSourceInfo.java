/*
 * Per-source information of a basic media cache source, known by name.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfo
{
	public String getName();
}
