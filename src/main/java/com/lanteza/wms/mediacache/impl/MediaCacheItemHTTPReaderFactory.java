/*
 * Holds HTTP connection settings for one cache item and creates configured byte readers from them.
 * Setters and addProperties only store values; each create call builds a new
 * MediaCacheHTTPByteReader, copies the current settings into it and initializes it. Settings
 * changed later affect only readers created afterward.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

public class MediaCacheItemHTTPReaderFactory implements IMediaCacheItemHTTPReaderFactory
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected boolean requestFullURL = false;
	protected int readTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	protected int connectionTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	protected int readRetries = 3;
	protected int sendBufferSize = MediaCacheHTTPByteReader.SENDBUFFERSIZE;
	protected int receiveBufferSize = MediaCacheHTTPByteReader.RECEIVEBUFFERSIZE;
	protected WMSProperties properties = new WMSProperties();

	public void init()
	{
	}

	public IMediaCacheHTTPByteReader create() throws Exception
	{
		IMediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
		reader.setDestinationAddress(host, port);
		// With no proxy host set, the proxy address falls back to the destination host and port,
		// so a reader always gets a proxy address.
		reader.setProxyAddress(proxyHost == null ? host : proxyHost, proxyHost == null ? port : proxyPort);
		reader.setRequestFullURL(requestFullURL);
		reader.setReadTimeout(readTimeout);
		reader.setConnectionTimeout(connectionTimeout);
		reader.setMaxRetries(readRetries);
		reader.setSendBufferSize(sendBufferSize);
		reader.setReceiveBufferSize(receiveBufferSize);
		reader.addProperties(properties);
		// Runs after every setting and property is copied in, so init sees the full configuration.
		reader.init();
		return reader;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setProxyAddress(String host, int port)
	{
		this.proxyHost = host;
		this.proxyPort = port;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadRetries(int readRetries)
	{
		this.readRetries = readRetries;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void addProperties(WMSProperties properties)
	{
		// Copies the entries into the factory's own properties object rather than keeping the
		// caller's.
		this.properties.putAll(properties);
	}
}
