/*
 * Pool factory that stores HTTP connection settings for one cache item and hands them to each byte
 * reader it creates; init is its setup step after the setters.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.IGenericPoolFactory;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

public interface IMediaCacheItemHTTPReaderFactory extends IGenericPoolFactory<IMediaCacheHTTPByteReader>
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String host, int port);

	public void setRequestFullURL(boolean requestFullURL);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	public void setReadRetries(int readRetries);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	/**
	 * These properties are passed on to every reader the factory creates.
	 */
	public void addProperties(WMSProperties properties);

	public void init();
}
