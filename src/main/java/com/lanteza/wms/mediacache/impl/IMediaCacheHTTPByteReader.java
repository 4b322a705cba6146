/*
 * Reads byte ranges or headers of a remote media file over HTTP; its factory makes every setter
 * call and addProperties before init, then read or head, and close at the end.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaCacheHTTPByteReader
{
	public void init();

	public void addProperties(WMSProperties properties);

	public void setDestinationAddress(String address, int port);

	public void setProxyAddress(String address, int port);

	public void setMaxRetries(int maxRetries);

	public void setReadTimeout(int readTimeout);

	public void setRequestFullURL(boolean requestFullURL);

	public void setConnectionTimeout(int connectionTimeout);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	public MediaCacheHTTPByteReaderResult read(String reqPath, long pos, int len);

	public MediaCacheHTTPByteReaderResult head(String reqPath);

	public void close();
}
